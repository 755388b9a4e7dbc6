/*
 * Implements RoleService over RoleRepository and uses PermissionServiceImpl to load permissions
 * when linking them to roles. Plain CRUD calls delegate to the repository; the two linking methods
 * run in a transaction, change the role's permission collection in memory, and turn any failure,
 * such as an unknown role or permission id, into false.
 */
package authservice.sample.service.serviceimpl;

import authservice.sample.model.Permission;
import authservice.sample.model.Role;
import authservice.sample.repository.RoleRepository;
import authservice.sample.service.RoleService;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RoleServiceImpl implements RoleService {

    private final RoleRepository roleRepo;
    private final PermissionServiceImpl permissionService;

    @Override
    public Role findRoleById(Long id) {
        // Optional.get throws NoSuchElementException for an unknown id; callers such as
        // addRoleToUser catch it.
        return roleRepo.findById(id).get();
    }

    @Override
    public List<Role> findAllRoles(){
        return  roleRepo.findAll();
    }

    @Override
    public Role saveRole(Role role) {
        return roleRepo.save(role);
    }

    @Override
    public Role updateRole(Role role) {
        // Checking first keeps save from inserting a role whose id has no row; null tells the
        // caller nothing was updated.
        Optional<Role> fetchedRole = roleRepo.findById(role.getId());
        if(fetchedRole.isPresent()){
            return roleRepo.save(role);
        }
        return null;
    }

    @Override
    public void deleteRoleById(Long id){
         roleRepo.deleteById(id);
    }

    @Override
    public Role findRoleByRoleName(String roleName){
        return roleRepo.findByRoleName(roleName);
    }

    @Override
    @Transactional
    public boolean addPermissionToRole(Long permissionId, Long roleId) throws Exception {
       try {
           // getReferenceById returns a lazy proxy, so an unknown roleId only fails when
           // getPermissions touches it, and the catch turns that into false.
           Role role = roleRepo.getReferenceById(roleId);
           Permission permission = permissionService.findPermissionById(permissionId);
           // Nothing is saved here; the new permission is persisted by dirty checking when this
           // method's transaction commits.
           role.getPermissions().add(permission);
           return true;
       }catch (Exception e){
           return false;
       }
    }

    @Override
    @Transactional
    public boolean revokePermissionFromRole( Long permissionId,Long roleId){
        try {
            Role role = roleRepo.getReferenceById(roleId);
            Permission permission = permissionService.findPermissionById(permissionId);
            // Permission keeps identity equals, so the filter drops the entry that is the same
            // instance as the loaded permission; within one transaction the persistence context
            // hands back one instance per row, so a linked permission matches. The filtered copy
            // replaces the role's collection.
            role.setPermissions(role.getPermissions().stream().filter(p->!p.equals(permission)).collect(Collectors.toSet()));
            return true;
        }catch (Exception e){
            return false;
        }

    }

    public RoleServiceImpl(final RoleRepository roleRepo, final PermissionServiceImpl permissionService) {
        this.roleRepo = roleRepo;
        this.permissionService = permissionService;
    }
}
