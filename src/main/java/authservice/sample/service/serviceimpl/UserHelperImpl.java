/*
 * Implements UserHelper from Spring Security's thread-bound context: the caller's id comes from
 * the interface's default method, the user entity from UserService, the role from the granted
 * authorities and the locale from LocaleContextHolder. The role and locale lookups return null on
 * failure instead of throwing.
 */
package authservice.sample.service.serviceimpl;

import authservice.sample.model.User;
import authservice.sample.service.UserHelper;
import authservice.sample.service.UserService;

import java.util.Locale;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component
public class UserHelperImpl implements UserHelper {

    private static final Logger log = LoggerFactory.getLogger(UserHelperImpl.class);

    @Autowired
    private UserService userService;

    @Override
    public User getAuthenticatedUser(){
       Long userId = this.getAuthUserId();
        if(userId == null)return null;
        // Also null for a soft-deleted user, since findById filters those out.
        return userService.findById(userId);
    }

    @Override
    public String getUserRole(){
        try {
            Authentication auth = SecurityContextHolder.getContext().getAuthentication();
            // Takes the first authority in the collection's iteration order; with no
            // authentication or no authorities, the null access or get(0) throws and null is
            // returned.
            return auth.getAuthorities().stream()
                    .map(r -> r.getAuthority())
                    .collect(Collectors.toList())
                    .get(0);
        }catch (Exception e){
            return null;
        }
    }

    @Override
    public Locale getLocaleFromUser() {
        try{
            // Gives the locale bound to the current thread, or the system default when none is
            // bound.
            return LocaleContextHolder.getLocale();
        }catch (Exception e){
            return null;
        }
    }
}
