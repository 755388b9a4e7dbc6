/*
 * Mutable OTP operation result holding a code string, a message and an optional Otp, set through
 * the constructor or setters.
 */
package authservice.sample.dto;

import authservice.sample.model.Otp;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class OtpResponse {

    private String code;
    private String message;
    private Otp otp;

    public OtpResponse(String code, String message, Otp otp) {
        this.code = code;
        this.message = message;
        this.otp = otp;
    }

    public OtpResponse() {

    }
}
