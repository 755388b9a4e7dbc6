/*
 * Integration tests for registration, HTTP Basic login against the running server, status flags,
 * tokens, role links, password recovery and reset, soft deletion, and sign-in through an external
 * provider. Users are registered through saveUser with a default role, and login sends real
 * requests to the random port. Profile events are read from a temporary RabbitMQ queue bound to
 * the profile exchange. The security context is cleared after each test, so an authentication set
 * in one test is not seen by the next.
 */
package authservice.sample.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import authservice.sample.ServiceTestBase;
import authservice.sample.dto.LoginRequest;
import authservice.sample.model.AuthProvider;
import authservice.sample.model.Role;
import authservice.sample.model.User;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

class UserServiceTest extends ServiceTestBase {

    @Autowired
    private UserService userService;
    @Autowired
    private RoleService roleService;
    @Autowired
    private UserHelper userHelper;
    @LocalServerPort
    private int port;
    @Autowired
    private AmqpAdmin amqpAdmin;
    @Autowired
    private RabbitTemplate rabbitTemplate;
    @Autowired
    private ObjectMapper objectMapper;

    private User register(AuthProvider provider) {
        // Defaults to ROLE_USER, the role most tests expect a new user to hold.
        return register(provider, "ROLE_USER");
    }

    private User register(AuthProvider provider, String defaultRole) {
        User user = new User();
        // Unique userId and password secret; a null provider is stored as local.
        user.setUserId(unique("user"));
        user.setPassword("secret");
        user.setProvider(provider);
        return userService.saveUser(user, defaultRole);
    }

    /** The HTTP status of a request to the started service with HTTP Basic credentials. */
    private int login(String userId, String password) throws Exception {
        // The HTTP Basic value is the Base64 of userId:password.
        String credentials = Base64.getEncoder().encodeToString((userId + ":" + password).getBytes());
        // The tests treat 404 as logged in and 401 as rejected: a request with accepted
        // credentials reaches the root path, which has nothing to serve.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/"))
                .header("Authorization", "Basic " + credentials).build();
        // A new client for each call; the body is discarded because only the status matters.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    /** A queue bound to the destination of profile-out-0 (declared as the binder declares it). */
    private String profileQueue() {
        // Declaring an exchange that already exists with the same settings changes nothing, so
        // this can run in every test.
        TopicExchange exchange = new TopicExchange("profile");
        amqpAdmin.declareExchange(exchange);
        // A server-named, exclusive, auto-delete queue, so each call gets its own empty queue that
        // is removed along with its connection.
        String queue = amqpAdmin.declareQueue().getName();
        // Binding with # matches every routing key, so every message sent to the exchange is
        // copied here.
        amqpAdmin.declareBinding(BindingBuilder.bind(new org.springframework.amqp.core.Queue(queue)).to(exchange).with("#"));
        return queue;
    }

    private JsonNode receiveProfile(String queue) throws Exception {
        // Waits up to ten seconds, then parses the body as JSON.
        Message message = rabbitTemplate.receive(queue, 10000);
        assertThat(message).isNotNull();
        return objectMapper.readTree(message.getBody());
    }

    @AfterEach
    void clearSecurityContext() {
        // Clears the thread-bound authentication, so later tests on this thread start
        // unauthenticated.
        SecurityContextHolder.clearContext();
    }

    @Test
    void registerEncodesPasswordAndGivesTheDefaultRoleCreatedOnFirstUse() {
        // A new role name shows that saveUser creates the default role when it is missing and
        // reuses it for the second user.
        String roleName = unique("ROLE_DEFAULT");
        User first = register(null, roleName);
        User second = register(null, roleName);

        User stored = userService.findUserById(first.getUserId());
        // The stored password is a BCrypt hash, recognised by its $2 prefix.
        assertThat(stored.getPassword()).startsWith("$2").isNotEqualTo("secret");
        assertThat(stored.getProvider()).isEqualTo(AuthProvider.local);
        assertThat(stored.isEnabled()).isTrue();
        Long roleId = roleService.findRoleByRoleName(roleName).getId();
        assertThat(stored.getRoles()).extracting(Role::getId).containsExactly(roleId);
        assertThat(userService.findUserById(second.getUserId()).getRoles()).extracting(Role::getId).containsExactly(roleId);

        // A guest-provider user starts disabled and inactive.
        User guest = userService.findById(register(AuthProvider.guest).getId());
        assertThat(guest.isEnabled()).isFalse();
        assertThat(guest.isActive()).isFalse();
        assertThat(userService.findAllUsers()).extracting(User::getId).contains(stored.getId(), guest.getId());
    }

    @Test
    void httpBasicLoginAcceptsOnlyEnabledUsersWithTheirPassword() throws Exception {
        User user = register(null);
        // The right password gives 404; a wrong password, an unknown user and a disabled guest all
        // give 401.
        assertThat(login(user.getUserId(), "secret")).isEqualTo(404);
        assertThat(login(user.getUserId(), "wrong")).isEqualTo(401);
        assertThat(login(unique("nobody"), "secret")).isEqualTo(401);
        assertThat(login(register(AuthProvider.guest).getUserId(), "secret")).isEqualTo(401);
    }

    @Test
    void enableAndActivateAreKept() {
        User guest = register(AuthProvider.guest);
        // A guest starts inactive; enabling and activating by userId set both flags, and enabling
        // an unknown userId returns null.
        assertThat(userService.checkUserActivationStatus(guest.getId())).isFalse();

        userService.enableUser(guest.getUserId());
        userService.activateUser(guest.getUserId());
        assertThat(userService.findById(guest.getId()).isEnabled()).isTrue();
        assertThat(userService.checkUserActivationStatus(guest.getId())).isTrue();
        assertThat(userService.enableUser(unique("nobody"))).isNull();
    }

    @Test
    void tokensAreSetAndReadForSeveralUsers() {
        User first = register(null);
        User second = register(null);
        // Tokens are set by numeric id and read back together in any order; setting one for an
        // unknown id returns null.
        userService.setUserToken(first.getId(), "token-a");
        userService.setUserToken(second.getId(), "token-b");

        assertThat(userService.findTokensByUserIds(List.of(first.getId(), second.getId())))
                .containsExactlyInAnyOrder("token-a", "token-b");
        assertThat(userService.setUserToken(-1L, "token-c")).isNull();
    }

    @Test
    void rolesAreAddedToAndRevokedFromAUser() throws Exception {
        User user = register(null);
        Role role = new Role();
        role.setRoleName(unique("ROLE_EXTRA"));
        role = roleService.saveRole(role);

        // Adding keeps the default role next to the new one; revoking removes only the added role.
        assertThat(userService.addRoleToUser(user.getId(), role.getId())).isTrue();
        assertThat(userService.findById(user.getId()).getRoles()).extracting(Role::getRoleName)
                .containsExactlyInAnyOrder("ROLE_USER", role.getRoleName());

        assertThat(userService.revokeRoleFromUser(user.getId(), role.getId())).isTrue();
        assertThat(userService.findById(user.getId()).getRoles()).extracting(Role::getRoleName).containsExactly("ROLE_USER");
    }

    @Test
    void addingOrRevokingAnUnknownRoleOrUserIsFalse() throws Exception {
        User user = register(null);
        // The role the user was registered with, used here as a known role id.
        Long roleId = user.getRoles().iterator().next().getId();
        // An unknown user id or role id gives false, and the user still has just its one role.
        assertThat(userService.addRoleToUser(user.getId(), -1L)).isFalse();
        assertThat(userService.addRoleToUser(-1L, roleId)).isFalse();
        assertThat(userService.revokeRoleFromUser(user.getId(), -1L)).isFalse();
        assertThat(userService.revokeRoleFromUser(-1L, roleId)).isFalse();
        assertThat(userService.findById(user.getId()).getRoles()).hasSize(1);
    }

    @Test
    void recoveredAndResetPasswordsLogIn() throws Exception {
        User user = register(null);
        // recoverPassword returns how many users were updated: 1 for a known userId, 0 for an
        // unknown one.
        assertThat(userService.recoverPassword(user.getUserId(), "recovered")).isEqualTo(1);
        assertThat(userService.recoverPassword(unique("nobody"), "recovered")).isEqualTo(0);

        // Reset needs the current password: the old one fails, the recovered one succeeds, and
        // afterwards only the new password logs in.
        assertThat(userService.resetPassword(user.getUserId(), "secret", "reset")).isFalse();
        assertThat(userService.resetPassword(user.getUserId(), "recovered", "reset")).isTrue();
        assertThat(login(user.getUserId(), "reset")).isEqualTo(404);
        assertThat(login(user.getUserId(), "recovered")).isEqualTo(401);
    }

    @Test
    void updateUserKeepsTheChanges() {
        User user = register(null);
        user.setProviderId("provider-42");
        // updateUser keeps changed fields on a user that is already stored.
        userService.updateUser(user);
        assertThat(userService.findById(user.getId()).getProviderId()).isEqualTo("provider-42");
    }

    @Test
    void deletingSoftDeletesRenamesAndPublishesTheProfile() throws Exception {
        User byId = register(null);
        // Soft delete by id: the finders by id and by userId return null, but the row stays in
        // findAllUsers with userId renamed to id#userId, for example 42#user123 for id 42.
        assertThat(userService.deleteUserById(byId.getId())).isTrue();
        assertThat(userService.findById(byId.getId())).isNull();
        assertThat(userService.findUserById(byId.getUserId())).isNull();
        assertThat(userService.findAllUsers()).extracting(User::getUserId).contains(byId.getId() + "#" + byId.getUserId());

        // The queue is bound before the delete, so the profile message cannot be missed.
        String queue = profileQueue();
        User user = register(null);
        String userId = user.getUserId();
        // deleteUser with true also publishes the profile with the user's id and deleted set to
        // true; the renamed userId is not found by the userId finder.
        assertThat(userService.deleteUser(user, true)).isTrue();
        assertThat(userService.findUserById(user.getId() + "#" + userId)).isNull();
        assertThat(userService.findAllUsers()).extracting(User::getUserId).contains(user.getId() + "#" + userId);
        JsonNode profile = receiveProfile(queue);
        assertThat(profile.get("userId").asLong()).isEqualTo(user.getId());
        assertThat(profile.get("deleted").asBoolean()).isTrue();
    }

    @Test
    void providerSignInCreatesAnActiveUserAndPublishesItsProfile() throws Exception {
        String queue = profileQueue();
        String userId = unique("google");
        // Signing in with a provider name and no existing user creates an enabled, active user
        // with that provider and ROLE_USER. It also publishes a profile whose createdBy is the
        // user's own id and whose first name comes from the request.
        userService.addProviderToUser(new LoginRequest(userId, "secret", "google", "Grace"), null);

        User user = userService.findUserById(userId);
        assertThat(user.getProvider()).isEqualTo(AuthProvider.google);
        assertThat(user.isEnabled()).isTrue();
        assertThat(user.isActive()).isTrue();
        assertThat(user.getRoles()).extracting(Role::getRoleName).containsExactly("ROLE_USER");
        JsonNode profile = receiveProfile(queue);
        assertThat(profile.get("userId").asLong()).isEqualTo(user.getId());
        assertThat(profile.get("createdBy").asLong()).isEqualTo(user.getId());
        assertThat(profile.get("firstName").asText()).isEqualTo("Grace");
        assertThat(profile.get("createdAt").isNull()).isFalse();

        // When an existing user is passed in, a second provider does not replace the first.
        userService.addProviderToUser(new LoginRequest(userId, "other", "facebook", "Other"), user);
        assertThat(userService.findUserById(userId).getProvider()).isEqualTo(AuthProvider.google);

        queue = profileQueue();
        // With a null password nothing is published within one second.
        userService.addProviderToUser(new LoginRequest(unique("twitter"), null, "twitter", "NoPassword"), null);
        assertThat(rabbitTemplate.receive(queue, 1000)).isNull();
    }

    @Test
    void providerSignInWithAnUnknownProviderSavesNothing() {
        String userId = unique("myspace");
        // A provider name that is not an AuthProvider constant throws IllegalArgumentException,
        // and no user is stored.
        assertThatThrownBy(() -> userService.addProviderToUser(new LoginRequest(userId, "secret", "myspace", "M"), null))
                .isInstanceOf(IllegalArgumentException.class);
        assertThat(userService.findUserById(userId)).isNull();
    }

    @Test
    void userHelperReadsTheAuthenticatedUser() {
        User user = register(null);
        UsernamePasswordAuthenticationToken auth = new UsernamePasswordAuthenticationToken(user.getUserId(), null,
                List.of(new SimpleGrantedAuthority("ROLE_USER")));
        // The details hold the numeric user id; the helper reads the user, role and locale from
        // the security and locale context holders.
        auth.setDetails(user.getId());
        SecurityContextHolder.getContext().setAuthentication(auth);
        // The locale is set on this thread and read back by the helper.
        LocaleContextHolder.setLocale(Locale.FRENCH);

        assertThat(userHelper.getAuthenticatedUser().getUserId()).isEqualTo(user.getUserId());
        assertThat(userHelper.getUserRole()).isEqualTo("ROLE_USER");
        assertThat(userHelper.getLocaleFromUser()).isEqualTo(Locale.FRENCH);

        // With no authentication the helper returns null for both the user and the role.
        SecurityContextHolder.clearContext();
        assertThat(userHelper.getAuthenticatedUser()).isNull();
        assertThat(userHelper.getUserRole()).isNull();
    }
}
