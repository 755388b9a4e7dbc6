/*
 * Contract for permission lookup and CRUD, including the permissions linked to one role id;
 * updatePermission's shown implementation returns null for unknown ids.
 */
package authservice.sample.service;

import authservice.sample.model.Permission;

import java.util.List;
import java.util.Set;

public interface PermissionService {

    public Set<Permission> findPermissionsByRole(Long roleId);

    Permission findPermissionById(Long permissionId);

    List<Permission> findAllPermission();

    void deletePermission(Long id);
    Permission savePermission(Permission permission);

    Permission updatePermission(Permission permission);


}
