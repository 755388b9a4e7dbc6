/*
 * Integration tests for sending and verifying OTPs for a freshly registered user whose userId is a
 * phone-like number. Sending stores a code through the helper and texts it through the SMS stub,
 * whose printed lines the tests read. Verification answers with the string codes 1, 0, -1 and -2.
 * The SMS queue is cleared after setup, so messages from earlier tests are not read.
 */
package authservice.sample.ismartsms;

import static org.assertj.core.api.Assertions.assertThat;

import authservice.sample.ServiceTestBase;
import authservice.sample.dto.IsmartOtpRequest;
import authservice.sample.dto.OtpRequest;
import authservice.sample.dto.OtpResponse;
import authservice.sample.model.Otp;
import authservice.sample.model.User;
import authservice.sample.repository.CustomOtpRepository;
import authservice.sample.service.UserService;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

class OtpServiceTest extends ServiceTestBase {

    @Autowired
    private OtpService otpService;
    @Autowired
    private IsmartHelper ismartHelper;
    @Autowired
    private UserService userService;
    @Autowired
    private CustomOtpRepository otpRepository;

    private User user;

    @BeforeEach
    void registerPhoneUser() {
        user = new User();
        // The phone number is the userId, so looking up OTPs by number finds this user.
        user.setUserId(unique("+880171"));
        user.setPassword("secret");
        user = userService.saveUser(user, "ROLE_USER");
        // Drops lines left over from earlier tests, so nextSms returns only this test's messages.
        smsLines.clear();
    }

    private static OtpRequest request(String phoneNo, String message) {
        // Builds an IsmartOtpRequest with one number; the message is null for sends and holds the
        // code for verifies.
        OtpRequest request = new IsmartOtpRequest();
        request.setPhoneNo(new String[] {phoneNo});
        request.setMessage(message);
        return request;
    }

    private List<Otp> otpsOf(User owner) {
        // Narrows all stored OTPs to those of one owner, skipping rows that have no user.
        return ismartHelper.findAllOtps().stream()
                .filter(otp -> otp.getUser() != null && otp.getUser().getId().equals(owner.getId()))
                .collect(Collectors.toList());
    }

    @Test
    void sendOtpStoresOneCodeAndTextsItThroughTheGateway() throws Exception {
        // Two sends in a row: the second replaces the first, so exactly one code remains for the
        // user.
        otpService.sendOtp(request(user.getUserId(), null));
        OtpResponse response = otpService.sendOtp(request(user.getUserId(), null));

        assertThat(response.getMessage()).isEqualTo("Success");
        assertThat(response.getCode()).contains("MessageId=");
        List<Otp> otps = otpsOf(user);
        assertThat(otps).hasSize(1);
        Otp otp = otps.get(0);
        assertThat(otp.getCode()).isBetween(100000, 999999);
        long validFor = otp.getExpirationDate().getTime() - System.currentTimeMillis();
        // Expiry lies about one day ahead; the one-hour window allows for time spent in the test.
        assertThat(validFor).isBetween(TimeUnit.HOURS.toMillis(23), TimeUnit.HOURS.toMillis(24));
        // Discards the SMS from the first send, so the next line carries the second, current code.
        nextSms();
        assertThat(nextSms()).contains(" to " + user.getUserId() + ": ")
                .contains(String.valueOf(otp.getCode())).endsWith("It is valid for one day.");
    }

    @Test
    void sendOtpToAnUnknownNumberOrAnUnreachableGatewayFails() {
        // A number with no matching user gets null, not an error response.
        assertThat(otpService.sendOtp(request(unique("0999"), null))).isNull();

        // Unwraps the proxy so the private URL field is changed on the real bean, where the method
        // reads it.
        Object target = AopTestUtils.getTargetObject(otpService);
        Object url = ReflectionTestUtils.getField(target, "ismartUrl");
        // Nothing listens on port 1, so the send fails and returns an error response whose code
        // starts with 400.
        ReflectionTestUtils.setField(target, "ismartUrl", "http://localhost:1/sms");
        try {
            OtpResponse response = otpService.sendOtp(request(user.getUserId(), null));
            assertThat(response.getCode()).startsWith("400");
            assertThat(response.getMessage()).isEqualTo("Error Sending OTP.");
        } finally {
            // Restores the URL even if an assertion fails, because later tests in the same context
            // share the bean.
            ReflectionTestUtils.setField(target, "ismartUrl", url);
        }
    }

    @Test
    void verifyOtpAcceptsTheCurrentCodeOnce() {
        otpService.sendOtp(request(user.getUserId(), null));
        String code = String.valueOf(otpsOf(user).get(0).getCode());

        // The current code gives 1 and Valid; the same code a second time gives 0, so each code
        // works only once.
        OtpResponse valid = otpService.verifyOtp(request(user.getUserId(), code));
        assertThat(valid.getCode()).isEqualTo("1");
        assertThat(valid.getMessage()).isEqualTo("Valid");
        assertThat(otpService.verifyOtp(request(user.getUserId(), code)).getCode()).isEqualTo("0");
    }

    @Test
    void verifyOtpRejectsWrongExpiredUnknownAndMalformedInput() {
        otpService.sendOtp(request(user.getUserId(), null));
        int code = otpsOf(user).get(0).getCode();
        // Changes the code by one and wraps 999999 to 100000, so the wrong code stays six digits
        // long.
        assertThat(otpService.verifyOtp(request(user.getUserId(), String.valueOf(code == 999999 ? 100000 : code + 1))).getCode())
                .isEqualTo("0");

        // Creates an OTP through the overload that takes no owner, backdates its expiry by one
        // second and attaches the user, so it is stored already expired.
        Otp expired = ismartHelper.generateOtpForUser();
        expired.setExpirationDate(new Date(System.currentTimeMillis() - 1000));
        expired.setUser(user);
        otpRepository.save(expired);
        assertThat(otpService.verifyOtp(request(user.getUserId(), String.valueOf(expired.getCode()))).getCode()).isEqualTo("0");

        // -1 for a number with no user, -2 for a code that is not a number.
        assertThat(otpService.verifyOtp(request(unique("0999"), String.valueOf(code))).getCode()).isEqualTo("-1");
        assertThat(otpService.verifyOtp(request(user.getUserId(), "abc")).getCode()).isEqualTo("-2");
    }

    @Test
    void asyncSendAndVerifyRunOnTheExecutor() throws Exception {
        // The async methods run on the executor only when called through the proxy.
        assertThat(AopUtils.isAopProxy(otpService)).isTrue();
        // Waits at most ten seconds on the future.
        OtpResponse sent = otpService.sendAsyncOtp(request(user.getUserId(), null)).get(10, TimeUnit.SECONDS);

        assertThat(sent.getMessage()).isEqualTo("Success");
        assertThat(sent.getCode()).startsWith("MessageId=");
        // The returned OTP carries the stored id and code, which match the row read back by id.
        assertThat(ismartHelper.findOtpById(sent.getOtp().getId()).getCode()).isEqualTo(sent.getOtp().getCode());
        assertThat(nextSms()).contains(" to " + user.getUserId() + ": ").contains(String.valueOf(sent.getOtp().getCode()));

        OtpResponse verified = otpService.verifyAsyncOtp(request(user.getUserId(), String.valueOf(sent.getOtp().getCode())))
                .get(10, TimeUnit.SECONDS);
        assertThat(verified.getCode()).isEqualTo("1");

        // For an unknown number the async send still returns a generated code, but one that was
        // never saved, so its id is null; the sync send returns null here instead.
        OtpResponse unknown = otpService.sendAsyncOtp(request(unique("0999"), null)).get(10, TimeUnit.SECONDS);
        assertThat(unknown.getOtp().getCode()).isBetween(100000, 999999);
        assertThat(unknown.getOtp().getId()).isNull();
    }

    @Test
    void helperFindsValidatesAndDeletesOtps() {
        Otp otp = ismartHelper.generateOtpForUser(user);
        assertThat(ismartHelper.findAllOtps()).extracting(Otp::getId).contains(otp.getId());
        assertThat(ismartHelper.findOtpById(otp.getId()).getCode()).isEqualTo(otp.getCode());
        assertThat(ismartHelper.existsById(otp.getId())).isTrue();
        // Valid only when checked against its owner's id; -1 matches no user.
        assertThat(ismartHelper.isValidOtp(otp, user.getId())).isTrue();
        assertThat(ismartHelper.isValidOtp(otp, -1L)).isFalse();

        // Delete reports true; afterwards the row is gone and lookup by id returns null rather
        // than throwing.
        assertThat(ismartHelper.deleteOtpById(otp.getId())).isTrue();
        assertThat(ismartHelper.existsById(otp.getId())).isFalse();
        assertThat(ismartHelper.findOtpById(otp.getId())).isNull();
    }
}
