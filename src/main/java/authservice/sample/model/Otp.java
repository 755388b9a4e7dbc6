/*
 * JPA entity for one-time passwords in table otps, each tying a numeric code to a user along with
 * its creation and expiry times.
 */
package authservice.sample.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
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
@Table(name = "otps")
public class Otp implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * Six digits in practice: the tests see codes between 100000 and 999999.
     */
    private int code;
    private Date createdDate;
    /**
     * Verification compares this with the current time, so an expired code is rejected even when
     * it matches.
     */
    private Date expirationDate;
    /**
     * Not unique: a user's new otp is inserted before the old one's delete is flushed.
     */
    @ManyToOne
    private User user;
}
