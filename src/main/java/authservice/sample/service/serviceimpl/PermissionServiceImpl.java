/*
 * Implements PermissionService by delegating each call to PermissionRepository, which is injected
 * through the constructor. Lookups by id fail with an exception for unknown ids, while
 * updatePermission checks for the row first and signals a missing one with null. RoleServiceImpl
 * uses findPermissionById when linking permissions to roles.
 */
package authservice.sample.service.serviceimpl;

import authservice.sample.model.Permission;
import authservice.sample.repository.PermissionRepository;
import authservice.sample.service.PermissionService;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
public class PermissionServiceImpl implements PermissionService {

    private final PermissionRepository permissionRepository;

    @Override
    public Set<Permission> findPermissionsByRole(Long roleId){
       return permissionRepository.findPermissionsByRole(roleId);
    }

    @Override
    public Permission findPermissionById(Long permissionId){
        // Throws NoSuchElementException for an unknown id, as findRoleById does.
        return permissionRepository.findById(permissionId).get();
    }

    @Override
    public List<Permission> findAllPermission(){
        return permissionRepository.findAll();
    }

    @Override
    public void deletePermission(Long id){
        permissionRepository.deleteById(id);
    }
    @Override
    public Permission savePermission(Permission permission){
        return permissionRepository.save(permission);
    }

    @Override
    public Permission updatePermission(Permission permission) {
        // A null id makes findById throw IllegalArgumentException; an id with no row returns null
        // below instead of letting save insert a new row.
        Optional<Permission> fetchedPermission = permissionRepository.findById(permission.getId());
        if(fetchedPermission.isPresent()){
            return permissionRepository.save(permission);
        }
        return null;
    }

    public PermissionServiceImpl(final PermissionRepository permissionRepository) {
        this.permissionRepository = permissionRepository;
    }
}
