package authservice.sample.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class OtpRequest {

    /**
     * Only the first number is used.
     */
    private String[] phoneNo;
    /**
     * The code, when verifying.
     */
    private String message;
}
