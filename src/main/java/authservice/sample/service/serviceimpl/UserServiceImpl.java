/*
 * Manages user accounts in the database and serves them to Spring Security as UserDetails. Each
 * public method runs in the class-level transaction, so the enable, activate, token, role and
 * password updates change managed entities that are written on commit without a save call. Lookups
 * by id hide soft-deleted users, deletion marks and renames rows instead of removing them, and
 * profile events go out through StreamBridge.
 */
package authservice.sample.service.serviceimpl;

import authservice.sample.dto.LoginRequest;
import authservice.sample.dto.Profile;
import authservice.sample.model.AuthProvider;
import authservice.sample.model.Role;
import authservice.sample.model.User;
import authservice.sample.repository.UserRepository;
import authservice.sample.service.RoleService;
import authservice.sample.service.UserService;

import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.stream.function.StreamBridge;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Service
@Transactional
public class UserServiceImpl implements UserDetailsService, UserService {

    private static final Logger log = LoggerFactory.getLogger(UserServiceImpl.class);

    private final PasswordEncoder passwordEncoder;
    private final RoleService roleService;
    private final UserRepository userRepo;
    /**
     * Field-injected, unlike the constructor-injected fields; publishes Profile messages.
     */
    @Autowired
    private StreamBridge streamBridge;


    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {

        // The username is matched against the string userId, so a soft-deleted account, whose
        // userId now has a prefix, is not found under its old name.
        Optional<User> optionalUser = userRepo.findByUserId(username);
        if (optionalUser.isEmpty()) {
            throw new UsernameNotFoundException("couldn't find user : " + username);
        }
        User user = optionalUser.get();
        // isEnabled feeds all four account flags, so a disabled user such as a new guest is
        // rejected; each role name becomes one authority.
        return new org.springframework.security.core.userdetails.User(user.getUserId(), user.getPassword(), user.isEnabled(),
                user.isEnabled(), user.isEnabled()
                , user.isEnabled()
                ,
               user.getRoles().stream().map(role -> new SimpleGrantedAuthority(role.getRoleName())).collect(Collectors.toSet()));
    }

    @Override
    public User findUserById(String userId) {
        // Returns null both for an unknown userId and for a soft-deleted user.
        return userRepo.findByUserId(userId).filter(u-> !u.isDeleted()).orElse(null);
    }

    @Override
    public List<User> findAllUsers() {
        // Includes soft-deleted users, unlike the two single-user lookups.
        return userRepo.findAll();
    }

    @Override
    public User findById(Long id) {
        return userRepo.findById(id).filter(u-> !u.isDeleted()).orElse(null);
    }

    @Override
    public User saveUser(User user, String defaultRole) {
        try {

            // Callers must pass the plain password, since it is encoded here.
            user.setPassword(passwordEncoder.encode(user.getPassword()));
            if (user.getProvider() == null) {
                user.setProvider(AuthProvider.local);
            }
            user.setCreatedDate(new Date());
            // Guest accounts start disabled and inactive, so loadUserByUsername rejects them;
            // every other provider is enabled and its active flag is left as given.
            if(user.getProvider().name().equals("guest")){
                user.setEnabled(false);
                user.setActive(false);
            }else {
                user.setEnabled(true);
            }

            // A missing default role is created and saved on first use; later calls with the same
            // name reuse it.
            Role role = roleService.findRoleByRoleName(defaultRole);
            if (role == null) {
                Role userRole = new Role();
                userRole.setRoleName(defaultRole);
                userRole.setRoleDescription("ROlE USER");
                user.getRoles().add(roleService.saveRole(userRole));
            } else {
                user.getRoles().add(role);
            }
            return userRepo.save(user);
        } catch (Exception exception) {
            log.info("UserService Error: " + exception.getMessage());
            return null;
        }

    }

    @Override
    public boolean deleteUserById(Long userId) {
        log.info("Show the status of transaction in UserService: "+ TransactionSynchronizationManager.isActualTransactionActive());
        // getReferenceById gives a proxy; an unknown id fails on first access instead of returning
        // false.
        User user = userRepo.getReferenceById(userId);
        // soft delete: mark as deleted and prefix the user id with the database id
        user.setDeleted(Boolean.TRUE);
        // For example, database id 7 with userId "alice" becomes "7#alice", which frees "alice"
        // for findByUserId and existsByUserId.
        if (user.getUserId() != null) user.setUserId(userId + "#" + user.getUserId());
        userRepo.save(user);
        return true;
    }

    @Override
    @Transactional
    public boolean deleteUser(@NotNull User user, boolean deleteProfile) {
        log.info("Show the status of transaction in UserService: "+ TransactionSynchronizationManager.isActualTransactionActive());
        // Same soft delete as deleteUserById, but on an entity the caller already holds, prefixed
        // with its own id.
        user.setDeleted(Boolean.TRUE);
        Long userId = user.getId();
        if (user.getUserId() != null) user.setUserId(userId + "#" + user.getUserId());
        userRepo.save(user);
        if (deleteProfile) {
            Profile profile = Profile.builder().userId(userId).deleted(true).build();
            streamBridge.send("profile-out-0", profile);
        }
        return true;
    }


    @Override
    public User enableUser(String userId) {
        Optional<User> user = userRepo.findByUserId(userId);
        // The entity is managed inside the transaction, so the flag is written on commit; unknown
        // userIds return null.
        if (user.isPresent()) {
            user.get().setEnabled(true);
            return user.get();
        }
        return null;
    }

    @Override
    public User activateUser(String userId) {
        Optional<User> user = userRepo.findByUserId(userId);
        if (user.isPresent()) {
            // Sets only active, not enabled; unknown userIds return null.
            user.get().setActive(true);
            return user.get();
        }
        return null;
    }

    @Override
    public User setUserToken(Long userId, String token) {
        try {
            // Looks up by database id, not userId; the token is written on commit.
            Optional<User> user = userRepo.findById(userId);
            if (!user.isPresent()) return null;
            user.get().setToken(token);
            return user.get();
        } catch (Exception exception) {
            log.info("Inside UserService, setUserToken Method:" + exception.getMessage());
            return null;
        }
    }

    @Override
    public boolean addRoleToUser(Long userId, Long roleId) {
        try {
            // An unknown role makes findRoleById throw, and a missing or soft-deleted user makes
            // findById return null so getRoles throws; both reach the catch and give false.
            Role role = roleService.findRoleById(roleId);
            User user = findById(userId);

            user.getRoles().add(role);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean revokeRoleFromUser(Long userId, Long roleId) {
        boolean revoked = false;
        try {
            User user = findById(userId);
            Role role = roleService.findRoleById(roleId);
            // A missing or soft-deleted user gives false without throwing; an unknown role id
            // throws in findRoleById and also gives false.
            if (user != null && role != null) {
                user.setRoles(user.getRoles().stream().filter(r -> !r.equals(role)).collect(Collectors.toSet()));
                revoked = true;
            }

            return revoked;
        } catch (Exception e) {
            return false;
        }
    }

    public int recoverPassword(String userId, String password) {
        // Result codes: 1 when the password was replaced, 0 when no account has that userId, -1
        // when any step threw.
        int result = 0;
        try {
            if (userRepo.existsByUserId(userId)) {
                User user = userRepo.getUserByUserId(userId);
                user.setPassword(passwordEncoder.encode(password));
                result = 1;
            }
        } catch (Exception e) {
            result = -1;
        }
        return result;
    }

    public boolean resetPassword(String userId, String oldPassword, String newPassword) {
        try {
            if (userRepo.existsByUserId(userId)) {
                User user = userRepo.getUserByUserId(userId);
                // The new password is set only when the old one matches the stored hash; a wrong
                // password, an unknown userId and an exception each give false, told apart only in
                // the logs.
                if (passwordEncoder.matches(oldPassword, user.getPassword())) {
                    user.setPassword(passwordEncoder.encode(newPassword));
                    log.info("successfully resat password for with id : " + userId);
                    return true;
                }
                log.info("unable to reset password for user with id : " + userId);
                return false;
            }
            log.info("user with id : " + userId + " was not found!!!");
            return false;
        } catch (Exception ex) {
            log.error("error while resetting password for user with id : " + userId);
            ex.printStackTrace();
            return false;
        }
    }

    // check activation status
    public boolean checkUserActivationStatus(Long userId) {
        // Takes the numeric database id, not the string userId.
        return userRepo.checkUserActivationStatus(userId);
    }

    public void updateUser(User user) {
        // Writes the whole passed entity through save, inserting it when it has no id and
        // otherwise overwriting the stored row with its values.
        userRepo.save(user);
    }

    @Override
    public void addProviderToUser(LoginRequest request,User user) {

        // Only the no-account case does anything; for an existing user the method returns without
        // changes.
        if (user == null) {
            // no existing user: create an enabled, active account for the requested provider
            user = new User();
            user.setUserId(request.username());
            // Stored raw here because saveUser encodes it.
            user.setPassword(request.password());
            // valueOf is case-sensitive, so "google" works but "GOOGLE" throws
            // IllegalArgumentException out of this method.
            AuthProvider provider = AuthProvider.valueOf(request.provider());
            user.setEnabled(true);
            user.setActive(true);
            Optional<AuthProvider> foundProvider = Stream.of(AuthProvider.values()).filter(p -> p.name().equals(provider.name())).findFirst();
            if (foundProvider.isPresent()) {
                user.setProvider(foundProvider.get());
                // saveUser returns null when the save failed; then no profile is published.
                if (saveUser(user,"ROLE_USER") == null) return;
            }

            // The ids come from the save above.
            Profile profile = Profile.builder().userId(user.getId()).createdBy(user.getId()).createdAt(LocalDateTime.now())
                    .firstName(request.displayName()).build();

            // Reached only after saveUser succeeded, since the lookup above always finds the
            // constant that valueOf returned.
            streamBridge.send("profile-out-0", profile);

        }

    }

    public List<String> findTokensByUserIds(List<Long> userIdList){
      return userRepo.findTokensByUserIds(userIdList);
    }

    public UserServiceImpl(final PasswordEncoder passwordEncoder, final RoleService roleService, final UserRepository userRepo) {
        this.passwordEncoder = passwordEncoder;
        this.roleService = roleService;
        this.userRepo = userRepo;
    }

}
