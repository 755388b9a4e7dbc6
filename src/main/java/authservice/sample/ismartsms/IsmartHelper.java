/*
 * Manages OTP records for the SMS service. It creates six-digit codes that are unique among stored
 * OTPs and gives them a one-day expiry. It checks a submitted code against its owner and expiry,
 * and deletes the OTP once it is accepted so it works only once. Class-level @Transactional runs
 * each public method called through the Spring proxy in a transaction. Failures are logged and
 * turned into null or false instead of being thrown, so callers must check those values.
 */
package authservice.sample.ismartsms;

import authservice.sample.model.Otp;
import authservice.sample.model.User;
import authservice.sample.repository.CustomOtpRepository;
import authservice.sample.repository.UserRepository;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.transaction.Transactional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Transactional
public class IsmartHelper {

    private static final Logger log = LoggerFactory.getLogger(IsmartHelper.class);

    @Autowired
    private UserRepository userRepository;
    @Autowired
    private CustomOtpRepository otpRepo;

    /**
     * Returns the stored list, whether empty or not; null only when the repository yields null or
     * throws.
     */
    public List<Otp> findAllOtps() {
        try {
            List<Otp> otps = otpRepo.findAll();
            if(otps != null) {
                if(otps.size() > 0) {
                    log.info("Otps have been successfully retrieved");
                    return otps;
                }
                log.info("empty otp list is returned");
                return otps;
            }
            log.info("couldn't find any otp");
            return null;
        } catch (Exception ex) {
            log.error("error while fetching all otps");
            ex.printStackTrace();
            return null;
        }
    }

    public boolean existsById(Long id) {
        return otpRepo.existsById(id);
    }

    public Otp findOtpById(Long id) {
        try {
            Optional<Otp> optionalOtp = otpRepo.findById(id);
            if(optionalOtp.isPresent()) {
                log.info("otp with id [" + id + "] has been successfully retrieved");
                return optionalOtp.get();
            }
            log.info("otp with id [" + id + "] is not present");
            return null;
        } catch (Exception ex) {
            log.error("error while fetching otp");
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Returns true when deleteById completes and false when it throws; the exception is logged,
     * not rethrown.
     */
    public boolean deleteOtpById(Long id) {
        try {
            otpRepo.deleteById(id);
            log.info("successfully deleted part type with id : " + id);
            return true;
        } catch (Exception ex) {
            log.error("error while deleting part type with id : " + id);
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Finds the OTP by code alone, then accepts it only if it is unexpired and owned by userId; an
     * accepted OTP is deleted so it cannot be verified twice. Any exception yields false.
     */
    public boolean verifyOtp(Long userId, int code) {
        try {
            Optional<Otp> otp = otpRepo.findByCode(code);
            if (otp.isPresent()) {
                if (isValidOtp(otp.get(), userId)){
                    if (otp.get().getCode() == code) {
                        log.info("successfully verified otp");
                        deleteOtpById(otp.get().getId());
                        return true;
                    } else {
                        log.info("otp does not match");
                        return false;
                    }
                } else {
                    log.info("invalid otp with id : " + code);
                    return false;
                }
            }
            log.info("There is no OTP with code: " + code);
            return false;
        } catch (Exception ex) {
            log.error("error verifying otp with id : " + code);
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Valid means the expiration is strictly later than now and the owner's id equals userId;
     * Objects.equals lets a null id match only a null userId. A null owner or expiry throws inside
     * and is reported as invalid.
     */
    public boolean isValidOtp(Otp otp, Long userId) {
        try {
            Date currentDate = new Date();
            if ((otp.getExpirationDate().after(currentDate)) && Objects.equals(otp.getUser().getId(), userId)){
                log.info("otp with id : " + otp.getId() + " is a valid otp");
                return true;
            }
            log.info("otp with id : " + otp.getId() + " is not invalid otp");
            return false;
        } catch (Exception ex) {
            log.error("error while validating otp with id : " + otp.getId());
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Builds an OTP with no owner and does not save it, so its code is unique only among OTPs
     * stored at the moment of the draw. Returns null on failure.
     */
    public Otp generateOtpForUser() {
        try {
            SecureRandom random = new SecureRandom();
            // nextInt(900000) gives 0..899999, so codes span 100000..999999; e.g. a draw of 42
            // gives 100042.
            int code;
            // draw six-digit codes until one is not already in use
            for(code = 100000 + random.nextInt(900000); otpRepo.existsByCode(code); code = 100000 + random.nextInt(900000)){}

            // Expiry is one calendar day after now, e.g. created at 10:15 on one day, it expires
            // at 10:15 the next.
            Calendar c = Calendar.getInstance();
            Date expireDate = new Date();
            c.setTime(expireDate);
            c.add(Calendar.DATE, 1);
            expireDate = c.getTime();
            return new Otp(null, code, new Date(), expireDate,null);

        } catch (Exception ex) {
            log.error("error generating a new otp");
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Same code and expiry rules, but the OTP is owned by user and persisted; null is returned if
     * saving yields null or anything throws.
     */
    public Otp generateOtpForUser(User user) {
        try {
            SecureRandom random = new SecureRandom();
            int code;
            // draw six-digit codes until one is not already in use
            for(code = 100000 + random.nextInt(900000); otpRepo.existsByCode(code); code = 100000 + random.nextInt(900000)){}

            Calendar c = Calendar.getInstance();
            Date expireDate = new Date();
            c.setTime(expireDate);
            c.add(Calendar.DATE, 1);
            expireDate = c.getTime();
            Otp otp = new Otp(null, code, new Date(), expireDate, user);
            // Clears OTPs held by this user before the new one is saved, so earlier codes stop
            // verifying.
            otpRepo.deleteByUser(user);
            if (otpRepo.save(otp) == null) {
                return null;
            }
            log.info("successfully generated new otp");
            return otp;
        } catch (Exception ex) {
            log.error("error generating a new otp");
            ex.printStackTrace();
            return null;
        }
    }


}
