/*
 * Contract for sending and verifying OTPs from an OtpRequest, each in a blocking form and a form
 * returning a CompletableFuture.
 */
package authservice.sample.ismartsms;

import authservice.sample.dto.OtpRequest;
import authservice.sample.dto.OtpResponse;

import java.util.concurrent.CompletableFuture;

public interface OtpService {
    OtpResponse sendOtp(OtpRequest otpRequest);
    OtpResponse verifyOtp(OtpRequest otpRequest);

    CompletableFuture<OtpResponse> sendAsyncOtp(OtpRequest otpRequest);
    CompletableFuture<OtpResponse> verifyAsyncOtp(OtpRequest otpRequest);
}
