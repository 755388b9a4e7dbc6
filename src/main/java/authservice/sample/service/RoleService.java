/*
 * Contract for role CRUD, lookup by name, and linking or unlinking permissions; the shown
 * implementation reports link failures as false instead of throwing.
 */
package authservice.sample.service;

import authservice.sample.model.Role;

import java.util.List;

public interface RoleService {

   Role findRoleById(Long id);

    List<Role> findAllRoles();
    Role saveRole(Role role);
    Role updateRole(Role role);

    void deleteRoleById(Long id);

    Role findRoleByRoleName(String roleName);

    boolean addPermissionToRole(Long permissionId, Long roleId) throws Exception;

    boolean revokePermissionFromRole(Long permissionId, Long roleId);
}
