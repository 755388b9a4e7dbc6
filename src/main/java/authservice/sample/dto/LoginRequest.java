/*
 * Immutable login input: credentials, a provider name and display name.
 */
package authservice.sample.dto;

public record LoginRequest(
        String username,
        String password,
        String provider,
        String displayName
) {

}
