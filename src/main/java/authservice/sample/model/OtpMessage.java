/*
 * Embeddable value of payload, code and app hash, with Lombok-generated accessors and
 * constructors.
 */
package authservice.sample.model;

import javax.persistence.Embeddable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Embeddable
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OtpMessage {

    private String payload;
    private int code;
    private String appHash;

    /**
     * Renders as payload, " : ", code, a newline, then the app hash.
     */
    @Override
    public String toString() {
        return payload+" : "+code+"\n"+appHash;
    }
}
