package kd.scmc.sm.business.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of generating target bills: whether it worked, the targets made (ids or bills), and on
 * failure a short message and the details.
 */
public class ReturnResultInfo {

    private boolean success;
    private final List<Object> successList = new ArrayList<>();
    private String message;
    private String detailMessage;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Object> getSuccessList() {
        return successList;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDetailMessage() {
        return detailMessage;
    }

    public void setDetailMessage(String detailMessage) {
        this.detailMessage = detailMessage;
    }
}
