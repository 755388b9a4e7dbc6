/*
 * Reads the current caller's database id, user entity, first role and locale; only the id lookup
 * has a default body.
 */
package authservice.sample.service;

import authservice.sample.model.User;

import java.util.Locale;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public interface UserHelper {

    User getAuthenticatedUser();

    public default Long getAuthUserId(){
        try {
            Authentication auth = SecurityContextHolder.getContext().getAuthentication();
            // The details must print as a number, e.g. "42" gives 42; no authentication or any
            // other text ends in the catch and returns null.
            Long authUserId = Long.valueOf(auth.getDetails().toString());
            System.out.println("user id: "+authUserId);
            return authUserId;
        }catch (Exception e){
            return null;
        }
    }

    String getUserRole();
    Locale getLocaleFromUser();
}
