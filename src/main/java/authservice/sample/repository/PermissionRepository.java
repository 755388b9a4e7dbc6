/*
 * Spring Data repository for Permission entities, adding a native SQL query that reads the rows of
 * the role_permissions table for one role id.
 */
package authservice.sample.repository;

import authservice.sample.model.Permission;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface PermissionRepository extends JpaRepository<Permission, Long> {


    @Query(value = "select * from role_permissions where role_id = :roleId", nativeQuery = true)
    public Set<Permission> findPermissionsByRole(Long roleId);

}
