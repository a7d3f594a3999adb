// Stand-in's own runner of the platform's bill operations (no platform counterpart), as plain
// status changes saved to the store: save (status A when empty), submit A->B, unsubmit B->A,
// audit B->C, unaudit C->A, delete (only a bill not submitted), rowclose/rowunclose and
// rowterminate/rowunterminate (the given entry rows' rowclosestatus/rowterminatestatus B/A),
// bizclose/bizunclose (closestatus B/A). A bill in the wrong status fails validation. Other
// operations change nothing and succeed. A saved, audited or unaudited bill writes back to the
// source bills of its conversion links (ConvertServiceHelper.writeBack).
package kd.bos.mvc.bill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class BillOperations {
    private BillOperations() {
    }

    public static OperationResult run(String type, DynamicObject bill, List<DynamicObject> entryRows) {
        OperationResult result = new OperationResult();
        switch (type) {
            case "save":
                return change(result, type, bill, null, "A");
            case "submit":
                return change(result, type, bill, "A", "B");
            case "unsubmit":
                return change(result, type, bill, "B", "A");
            case "audit":
                return change(result, type, bill, "B", "C");
            case "unaudit":
                return change(result, type, bill, "C", "A");
            case "delete":
                if (!status(bill).isEmpty() && !"A".equals(status(bill))) {
                    return fail(result, type, bill);
                }
                MemoryStore.delete(bill.getDataEntityType().getName(), bill.getPkValue());
                result.getSuccessPkIds().add(bill.getPkValue());
                return result;
            case "rowclose":
            case "rowunclose":
                return rows(result, bill, entryRows, "rowclosestatus", "rowclose".equals(type) ? "B" : "A");
            case "rowterminate":
            case "rowunterminate":
                return rows(result, bill, entryRows, "rowterminatestatus", "rowterminate".equals(type) ? "B" : "A");
            case "bizclose":
            case "bizunclose":
                bill.set("closestatus", "bizclose".equals(type) ? "B" : "A");
                return save(result, bill);
            default:
                if (bill.getPkValue() != null) {
                    result.getSuccessPkIds().add(bill.getPkValue());
                }
                return result;
        }
    }

    private static String status(DynamicObject bill) {
        return bill.containsProperty("billstatus") ? bill.getString("billstatus") : "";
    }

    /** Moves billstatus from one status (null: not yet submitted) to another and saves. */
    private static OperationResult change(OperationResult result, String type, DynamicObject bill, String from, String to) {
        if (!bill.containsProperty("billstatus")) {
            return save(result, bill);
        }
        String status = status(bill);
        boolean allowed = from == null ? status.isEmpty() || "A".equals(status) : from.equals(status)
                || "A".equals(from) && status.isEmpty();
        if (!allowed) {
            return fail(result, type, bill);
        }
        bill.set("billstatus", to);
        save(result, bill);
        if ("save".equals(type) || "audit".equals(type) || "unaudit".equals(type)) {
            ConvertServiceHelper.writeBack(type, new DynamicObject[] {bill});
        }
        return result;
    }

    private static OperationResult rows(OperationResult result, DynamicObject bill, List<DynamicObject> rows,
            String field, String value) {
        for (DynamicObject row : rows) {
            row.set(field, value);
        }
        return save(result, bill);
    }

    private static OperationResult fail(OperationResult result, String type, DynamicObject bill) {
        result.getValidateResult().addValidateError(type,
                type + " is not allowed on a bill in status " + status(bill));
        return result;
    }

    private static OperationResult save(OperationResult result, DynamicObject bill) {
        SaveServiceHelper.save(new DynamicObject[] {bill});
        result.getSuccessPkIds().add(bill.getPkValue());
        return result;
    }
}
