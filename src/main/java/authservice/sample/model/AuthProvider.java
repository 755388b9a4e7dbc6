/*
 * Lists the account providers; their lowercase names must match exactly when parsed with valueOf.
 */
package authservice.sample.model;

public enum AuthProvider {
    local,
    facebook,
    google,
    twitter,
    guest;

}
