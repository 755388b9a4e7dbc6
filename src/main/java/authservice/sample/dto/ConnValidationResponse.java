/*
 * Result of a connection check, created through its builder and read through getters: ids, granted
 * authorities and two boolean flags.
 */
package authservice.sample.dto;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

import org.springframework.security.core.GrantedAuthority;

@Builder
@Getter
@ToString
public class ConnValidationResponse {

    private Long id;
    private String userId;
    private List<GrantedAuthority> authorities;
    private boolean status;
    private boolean isAuthenticated;
}
