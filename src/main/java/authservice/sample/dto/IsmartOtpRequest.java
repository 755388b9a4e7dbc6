/*
 * OtpRequest extended with SMS language, scheduled send time and flash-SMS settings.
 */
package authservice.sample.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class IsmartOtpRequest extends OtpRequest{

    private int language;
    private String schedDateTime;
    private String flashSms;
}
