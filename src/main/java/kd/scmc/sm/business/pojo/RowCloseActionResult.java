package kd.scmc.sm.business.pojo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Outcome of a row close or reopen check over several bills: the bills and entries that may go
 * ahead, and one message per row or bill that may not.
 */
public class RowCloseActionResult {

    private final Set<Long> successBillID = new LinkedHashSet<>();
    private final Set<Long> successEntryID = new LinkedHashSet<>();
    private final List<String> errorReslt = new ArrayList<>();

    public void addSuccessBillID(Long billId) {
        successBillID.add(billId);
    }

    public void addSuccessEntryID(Long entryId) {
        successEntryID.add(entryId);
    }

    public void addErrorReslt(String message) {
        errorReslt.add(message);
    }

    public Set<Long> getSuccessBillID() {
        return successBillID;
    }

    public Set<Long> getSuccessEntryID() {
        return successEntryID;
    }

    public List<String> getErrorReslt() {
        return errorReslt;
    }

    /** The error messages, one a line. */
    public String getErrorMsg() {
        return String.join("\n", errorReslt);
    }

    @Override
    public String toString() {
        return "{successBillID=" + successBillID + ", successEntryID=" + successEntryID + ", errors=" + errorReslt + "}";
    }
}
