// Stand-in for the platform's validation results of an operation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {
    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    public void addValidateError(String validatorKey, String message) {
        validateErrors.add(new ValidateResult(message));
    }

    public boolean isSuccess() {
        return validateErrors.isEmpty();
    }
}
