/*
 * JPA entity for an account in table users: login name, password hash, sign-in provider, status
 * flags, a token and its roles. Deleting an account sets deleted and renames userId rather than
 * removing the row, as the service tests show.
 */
package authservice.sample.model;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "users")
public class User implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * The login name; phone numbers serve as userId for one-time passwords.
     */
    private String userId;
    /**
     * Holds the BCrypt hash, not the plain text, once the user is saved through the user service.
     */
    private String password;
    @Enumerated(EnumType.STRING)
    private AuthProvider provider;
    private String providerId;
    private Date createdDate;
    /**
     * enabled decides whether HTTP Basic login is accepted; guest-provider accounts start with
     * both enabled and active false.
     */
    private boolean enabled;
    private boolean active;
    private boolean deleted;
    /**
     * A per-user token string that is set by numeric id and read back in bulk for a list of ids.
     */
    private String token;

    /**
     * Eager, so the roles, and through them their permissions, are loaded with every fetched user.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "user_roles", joinColumns = @JoinColumn(name = "user_id"),
            inverseJoinColumns = @JoinColumn(name = "role_id"))
    private Set<Role> roles = new HashSet<>();
}
