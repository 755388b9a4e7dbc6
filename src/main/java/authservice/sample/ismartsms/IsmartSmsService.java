/*
 * Sends OTPs by SMS and checks them. A request's first phone number serves both as the user lookup
 * key and as the recipient, and the helper creates and stores the code. The code is then sent in a
 * GET request to the configured gateway URL, whose query carries the account credentials, number
 * and message plus fixed language and flash options. Verification parses the request message as
 * the code, delegates to the helper and maps the outcome to status strings. The async variants
 * return completed futures around the same steps.
 */
package authservice.sample.ismartsms;

import authservice.sample.dto.OtpRequest;
import authservice.sample.dto.OtpResponse;
import authservice.sample.model.Otp;
import authservice.sample.model.User;
import authservice.sample.service.UserService;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.springframework.web.util.UriUtils.encode;

import java.net.URI;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Service
public class IsmartSmsService implements OtpService {

    private static final Logger log = LoggerFactory.getLogger(IsmartSmsService.class);

    private String userId;
    private String password;

    @Autowired
    private UserService userService;
    @Autowired
    private IsmartHelper ismartHelper;
    @Autowired
    private RestTemplate restTemplate;
    private String otpMessage;
    private String ismartUrl;
    private String appHash;

    public IsmartSmsService(
            @Value("${otp.appHash}") String appHash,
            @Value("${sms-bulk.user-id}") String userId,
            @Value("${sms-bulk.user-password}")  String password,
            UserService userService,
            IsmartHelper ismartHelper,
            RestTemplate restTemplate,
            @Value("${sms-bulk.message}") String message,
            @Value("${sms-bulk.url}") String ismartUrl){

        this.appHash = appHash;
        this.userId = userId;
        this.password = password;
        this.restTemplate = restTemplate;
        this.otpMessage = message;
        this.ismartUrl = ismartUrl;
    }

    @Override
    public OtpResponse sendOtp(OtpRequest otpRequest) {
        try {
            int language = 0;
            String flashSms = "N";
            String phoneNo = Arrays.asList(otpRequest.getPhoneNo()).get(0);
            User user = userService.findUserById(phoneNo);
            if (user == null) {
                return null;
            }
            Otp otp = ismartHelper.generateOtpForUser(user);
            String message = "Your X LetsGo OTP is: " + otp.getCode() +" " + otpMessage;
            // Each value is percent-encoded in UTF-8 so spaces and symbols in the message or
            // credentials stay inside their parameter; language and flashSms are fixed literals
            // appended as is.
            ResponseEntity<String> ismartResponse = restTemplate.getForEntity(URI.create(ismartUrl + "?UserId=" + encode(userId, UTF_8)
                            + "&Password=" + encode(password, UTF_8)
                            + "&MobileNo=" + encode(phoneNo, UTF_8)
                            + "&Message=" + encode(message, UTF_8)
                            + "&Lang=" + language
                            + "&FLashSMS=" + flashSms
                            + "&AppHash=" + encode(appHash, UTF_8))
                    , String.class);

            OtpResponse response = new OtpResponse();
            response.setCode(ismartResponse.getBody());
            response.setMessage("Success");
            return response;
        } catch (RestClientException e) {
            e.printStackTrace();
            log.info("Error Inside IsmartService: " + e.getMessage());
            return new OtpResponse(String.valueOf(HttpStatus.BAD_REQUEST), "Error Sending OTP.", null);
        }
    }

    @Override
    public OtpResponse verifyOtp(OtpRequest otpRequest) {

        try {
            String phoneNo = Arrays.asList(otpRequest.getPhoneNo()).get(0);
            User fetchedUser = userService.findUserById(phoneNo);
            int code = Integer.valueOf(otpRequest.getMessage());
            if (fetchedUser != null) {
                if (ismartHelper.verifyOtp(fetchedUser.getId(), code)){
                    return new OtpResponse("1", "Valid", null);
                } else {
                    return new OtpResponse("0", "Not Valid", null);
                }
            } else {
                return new OtpResponse("-1", "Not Valid User", null);
            }
        }catch (Exception e) {
            log.info(e.getMessage());
            return new OtpResponse("-2", "Error Verifying OTP", null);
        }

    }

    @Override
    @Async
    public CompletableFuture<OtpResponse> sendAsyncOtp(OtpRequest otpRequest) {

        try {
            int language = 0;
            String flashSms = "N";
            Otp otp;
            String phoneNo = Arrays.asList(otpRequest.getPhoneNo()).get(0);
            User user = userService.findUserById(phoneNo);
            if (user != null) {
                otp = ismartHelper.generateOtpForUser(user);
            } else {
                otp = ismartHelper.generateOtpForUser();
            }
            String message = "Your LetsGo OTP is: " + otp.getCode() +" " + otpMessage;
            ResponseEntity<String> ismartResponse = restTemplate.getForEntity(URI.create(ismartUrl + "?UserId=" + encode(userId, UTF_8)
                            + "&Password=" + encode(password, UTF_8)
                            + "&MobileNo=" + encode(phoneNo, UTF_8)
                            + "&Message=" + encode(message, UTF_8)
                            + "&Lang=" + language
                            + "&FLashSMS=" + flashSms
                            + "&AppHash=" + encode(appHash, UTF_8))
                    , String.class);

            OtpResponse response = new OtpResponse();
            response.setCode(ismartResponse.getBody());
            response.setMessage("Success");
            response.setOtp(otp);
            return CompletableFuture.completedFuture(response);
        } catch (RestClientException e) {
            e.printStackTrace();
            log.info("Error Inside IsmartService: " + e.getMessage());
            return CompletableFuture.completedFuture(new OtpResponse(String.valueOf(HttpStatus.BAD_REQUEST), "Error Sending OTP.", null));
        }
    }

    @Override
    @Async
    public CompletableFuture<OtpResponse> verifyAsyncOtp(OtpRequest otpRequest) {
        return CompletableFuture.completedFuture(verifyOtp(otpRequest));
    }
}
