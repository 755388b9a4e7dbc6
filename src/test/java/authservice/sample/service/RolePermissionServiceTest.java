/*
 * Integration tests for creating, reading, updating and deleting roles and permissions, and for
 * linking permissions to roles. Each test creates roles and permissions with unique names, so
 * tests that share the database do not collide. It then checks reads, updates, deletes and the
 * boolean results of add and revoke.
 */
package authservice.sample.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import authservice.sample.ServiceTestBase;
import authservice.sample.model.Permission;
import authservice.sample.model.Role;

import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class RolePermissionServiceTest extends ServiceTestBase {

    @Autowired
    private RoleService roleService;
    @Autowired
    private PermissionService permissionService;

    /**
     * A unique ROLE_ name, so a lookup by name finds only this role.
     */
    private Role newRole() {
        Role role = new Role();
        role.setRoleName(unique("ROLE_"));
        return roleService.saveRole(role);
    }

    private Permission newPermission() {
        Permission permission = new Permission();
        permission.setPermissionName(unique("perm"));
        // The URL is the same for every permission; only the name has to be unique.
        permission.setPermissionUrl("/api/x");
        return permissionService.savePermission(permission);
    }

    @Test
    void rolesAreSavedFoundUpdatedAndDeleted() {
        Role role = newRole();
        assertThat(roleService.findRoleById(role.getId()).getRoleName()).isEqualTo(role.getRoleName());
        assertThat(roleService.findRoleByRoleName(role.getRoleName()).getId()).isEqualTo(role.getId());
        assertThat(roleService.findAllRoles()).extracting(Role::getId).contains(role.getId());

        role.setRoleDescription("changed");
        roleService.updateRole(role);
        assertThat(roleService.findRoleById(role.getId()).getRoleDescription()).isEqualTo("changed");

        // After deletion a lookup by name returns null while a lookup by id throws
        // NoSuchElementException, so the two finders report absence differently.
        roleService.deleteRoleById(role.getId());
        assertThat(roleService.findRoleByRoleName(role.getRoleName())).isNull();
        assertThatThrownBy(() -> roleService.findRoleById(role.getId())).isInstanceOf(NoSuchElementException.class);
    }

    @Test
    void updateRoleOfUnknownIdReturnsNullAndInsertsNothing() {
        // Id -1 never matches a generated identity; update returns null instead of inserting a new
        // row, which the name lookup confirms. The null permission set comes from the all-args
        // constructor.
        Role unknown = new Role(-1L, unique("ROLE_"), null, null);
        assertThat(roleService.updateRole(unknown)).isNull();
        assertThat(roleService.findRoleByRoleName(unknown.getRoleName())).isNull();
    }

    @Test
    void permissionsAreSavedFoundUpdatedAndDeleted() {
        Permission permission = newPermission();
        assertThat(permissionService.findPermissionById(permission.getId()).getPermissionName())
                .isEqualTo(permission.getPermissionName());
        assertThat(permissionService.findAllPermission()).extracting(Permission::getId).contains(permission.getId());

        permission.setPermissionUrl("/api/y");
        permissionService.updatePermission(permission);
        assertThat(permissionService.findPermissionById(permission.getId()).getPermissionUrl()).isEqualTo("/api/y");
        // Updating an unknown permission also returns null.
        assertThat(permissionService.updatePermission(new Permission(-1L, "none", null, null))).isNull();

        permissionService.deletePermission(permission.getId());
        // The deleted permission drops out of the full list, and a lookup by its id throws.
        assertThat(permissionService.findAllPermission()).extracting(Permission::getId).doesNotContain(permission.getId());
        assertThatThrownBy(() -> permissionService.findPermissionById(permission.getId()))
                .isInstanceOf(NoSuchElementException.class);
    }

    @Test
    void permissionsAreAddedToAndRevokedFromARole() throws Exception {
        Role role = newRole();
        Permission permission = newPermission();

        // Add returns true and leaves the role with exactly this permission; revoke returns true
        // and leaves it with none.
        assertThat(roleService.addPermissionToRole(permission.getId(), role.getId())).isTrue();
        assertThat(roleService.findRoleById(role.getId()).getPermissions()).extracting(Permission::getId)
                .containsExactly(permission.getId());

        assertThat(roleService.revokePermissionFromRole(permission.getId(), role.getId())).isTrue();
        assertThat(roleService.findRoleById(role.getId()).getPermissions()).isEmpty();
    }

    @Test
    void addingOrRevokingWithAnUnknownRoleOrPermissionIsFalse() throws Exception {
        Role role = newRole();
        Permission permission = newPermission();

        // Each of the four calls with one unknown id returns false instead of throwing, and the
        // role still has no permissions.
        assertThat(roleService.addPermissionToRole(permission.getId(), -1L)).isFalse();
        assertThat(roleService.addPermissionToRole(-1L, role.getId())).isFalse();
        assertThat(roleService.revokePermissionFromRole(permission.getId(), -1L)).isFalse();
        assertThat(roleService.revokePermissionFromRole(-1L, role.getId())).isFalse();
        assertThat(roleService.findRoleById(role.getId()).getPermissions()).isEmpty();
    }

    @Test
    void findPermissionsByRoleGivesOnlyThatRolesPermissions() throws Exception {
        // Two roles, each with its own permission, check that the lookup filters by role id rather
        // than returning every link.
        Role role = newRole();
        Role other = newRole();
        Permission given = newPermission();
        roleService.addPermissionToRole(given.getId(), role.getId());
        roleService.addPermissionToRole(newPermission().getId(), other.getId());

        // Compares id and name pairs, so the permissions found through the role also carry their
        // names.
        assertThat(permissionService.findPermissionsByRole(role.getId()))
                .extracting(Permission::getId, Permission::getPermissionName)
                .containsExactly(org.assertj.core.groups.Tuple.tuple(given.getId(), given.getPermissionName()));
    }
}
