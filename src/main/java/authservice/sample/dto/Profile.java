/*
 * Mutable user profile data, made by builder or by all-args or no-args constructor, and used as
 * the body and result of the profile-creation call.
 */
package authservice.sample.dto;

import java.time.LocalDateTime;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class Profile {
    private Long id;
    private Long userId;
    private String firstName;
    private String lastName;
    private String displayName;
    private Date dob;
    private String email;
    private Long gender;
    private String bio;
    private Long createdBy;
    private LocalDateTime createdAt;
    @Builder.Default
    private Boolean deleted = false;

}
