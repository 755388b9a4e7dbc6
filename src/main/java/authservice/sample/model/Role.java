/*
 * JPA entity for a named role in table roles, carrying the set of permissions granted to it; users
 * reach their permissions through their roles.
 */
package authservice.sample.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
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
@Table(name = "roles")
public class Role implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * Looked up by name, for example to find the default role given to a new user, so the tests
     * give each role a unique name.
     */
    private String roleName;
    private String roleDescription;

    /**
     * The view role_permissions (schema.sql) joins this table to permissions for
     * PermissionRepository's native query.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "role_permission_links", joinColumns = @JoinColumn(name = "role_id"),
            inverseJoinColumns = @JoinColumn(name = "permission_id"))
    private Set<Permission> permissions = new HashSet<>();
}
