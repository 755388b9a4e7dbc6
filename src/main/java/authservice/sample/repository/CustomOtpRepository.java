/*
 * Spring Data repository for Otp entities, with derived queries that test for or fetch an OTP by
 * its numeric code and delete every OTP of one user.
 */
package authservice.sample.repository;

import authservice.sample.model.Otp;
import authservice.sample.model.User;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CustomOtpRepository extends JpaRepository<Otp, Long> {

    public boolean existsByCode(int code);

    public Optional<Otp> findByCode(int code);

    public void deleteByUser(User user);
}
