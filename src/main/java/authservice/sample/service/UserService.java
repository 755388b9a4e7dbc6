/*
 * Contract for managing user accounts: lookups by string userId or database id, saving with a
 * default role, soft deletion, enabling and activating, role changes, password recovery and reset,
 * and sign-up through a provider.
 */
package authservice.sample.service;

import authservice.sample.dto.LoginRequest;
import authservice.sample.model.User;

import java.util.List;

import javax.validation.constraints.NotNull;

import org.springframework.transaction.annotation.Transactional;

public interface UserService {

    User findUserById(String userId);

    List<User> findAllUsers();

    User findById(Long id);

    @Transactional
    User saveUser(User user, String defaultRole);

    boolean deleteUserById(Long userId);

    @Transactional
    boolean deleteUser(@NotNull User user, boolean deleteProfile);
    User enableUser(String userId);

    User activateUser(String userId);

    public User setUserToken(Long userId, String token);


    boolean addRoleToUser(Long userId, Long roleId) throws Exception;

    boolean revokeRoleFromUser(Long userId, Long roleId);

    /**
     * Returns an int code; the shown implementation gives 1 on update, 0 for an unknown userId and
     * -1 on error.
     */
    public int recoverPassword(String userId,String password);

    public boolean resetPassword(String userId,String oldPassword,String newPassword);

    public boolean checkUserActivationStatus(Long userId);

    void updateUser(User user);

   void addProviderToUser(LoginRequest loginRequest, User user);

    public List<String> findTokensByUserIds(List<Long> userIdList);
}
