// Stand-in for the platform's validation result of one check: its error messages.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class ValidateResult {
    private final String validatorKey;
    private final List<String> allErrorInfo = new ArrayList<>();

    public ValidateResult(String validatorKey, String message) {
        this.validatorKey = validatorKey;
        allErrorInfo.add(message);
    }

    public String getValidatorKey() {
        return validatorKey;
    }

    public List<String> getAllErrorInfo() {
        return allErrorInfo;
    }

    public String getMessage() {
        return String.join("; ", allErrorInfo);
    }

    @Override
    public String toString() {
        return getMessage();
    }
}
