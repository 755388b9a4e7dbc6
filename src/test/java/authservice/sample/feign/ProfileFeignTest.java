/*
 * Checks the profile Feign client against the kernel stub: two profiles are created, and each
 * comes back with its own non-null id and the fields that were sent.
 */
package authservice.sample.feign;

import static org.assertj.core.api.Assertions.assertThat;

import authservice.sample.ServiceTestBase;
import authservice.sample.dto.Profile;

import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ProfileFeignTest extends ServiceTestBase {

    @Autowired
    private ProfileFeign profileFeign;

    @Test
    void createProfileReturnsEachStoredProfileWithItsOwnId() {
        // A fixed timestamp, so the value that comes back through JSON can be compared for
        // equality.
        LocalDateTime createdAt = LocalDateTime.of(2026, 1, 2, 3, 4, 5);
        Profile first = profileFeign.createProfile(Profile.builder().userId(7L).firstName("Ada")
                .email("ada@example.org").createdBy(7L).createdAt(createdAt).deleted(false).build());
        // The second profile sets only two fields, showing that unset fields are accepted.
        Profile second = profileFeign.createProfile(Profile.builder().userId(8L).firstName("Alan").build());

        // Different ids show that the stub assigns a new id on each call instead of returning the
        // same value every time.
        assertThat(first.getId()).isNotNull().isNotEqualTo(second.getId());
        assertThat(second.getId()).isNotNull();
        assertThat(first.getUserId()).isEqualTo(7L);
        assertThat(first.getFirstName()).isEqualTo("Ada");
        assertThat(first.getEmail()).isEqualTo("ada@example.org");
        assertThat(first.getCreatedAt()).isEqualTo(createdAt);
        assertThat(first.getDeleted()).isFalse();
        assertThat(second.getUserId()).isEqualTo(8L);
        assertThat(second.getFirstName()).isEqualTo("Alan");
    }
}
