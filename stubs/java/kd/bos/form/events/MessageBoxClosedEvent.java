// Stand-in for the platform's confirm-answered event: the call-back id, the user's answer and the
// custom value the confirm carried.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.MessageBoxResult;

public class MessageBoxClosedEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String callBackId;
    private final MessageBoxResult result;
    private final String customVaule;

    public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result, String customVaule) {
        super(source);
        this.callBackId = callBackId;
        this.result = result;
        this.customVaule = customVaule;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public MessageBoxResult getResult() {
        return result;
    }

    /** The answer's name, e.g. "Yes". */
    public String getResultValue() {
        return result.name();
    }

    public String getCustomVaule() {
        return customVaule;
    }
}
