/*
 * Declarative HTTP client for the service registered as kernel-service; createProfile POSTs a
 * Profile to the profile add endpoint and returns the JSON-decoded Profile.
 */
package authservice.sample.feign;

import authservice.sample.dto.Profile;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@FeignClient("kernel-service")
public interface ProfileFeign {

    @RequestMapping(method = RequestMethod.POST, value = "/kernel/api/v1/profile/add", produces = "application/json")
    Profile createProfile(Profile profile);
}
