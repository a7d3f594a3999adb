// Stand-in for the platform's result of an operation: success, the pks it succeeded on, its
// message and its validation errors.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() {
        return success && validateResult.isSuccess();
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    @Override
    public String toString() {
        return (isSuccess() ? "success " + successPkIds : "failed " + validateResult.getValidateErrors())
                + (message == null ? "" : " " + message);
    }
}
