/*
 * Spring Data repository for Role entities; findByRoleName returns null when no role has that
 * name.
 */
package authservice.sample.repository;

import authservice.sample.model.Role;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface RoleRepository extends JpaRepository<Role, Long> {

    public Role findByRoleName(String roleName);

}
