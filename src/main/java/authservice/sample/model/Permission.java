/*
 * JPA entity for the permissions table: a name, URL and creation timestamp under a
 * database-generated key. Lombok adds only accessors and constructors here, so equals stays
 * identity-based.
 */
package authservice.sample.model;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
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
@Table(name = "permissions")
public class Permission implements Serializable {

    /**
     * Filled in by the database on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String permissionName;
    private String permissionUrl;
    private Timestamp createdAt;
}
