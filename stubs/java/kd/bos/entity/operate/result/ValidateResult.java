// Stand-in for the platform's validation result of one check: its error message.
package kd.bos.entity.operate.result;

public class ValidateResult {
    private final String message;

    public ValidateResult(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return getMessage();
    }
}
