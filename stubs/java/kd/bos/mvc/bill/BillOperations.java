// Stand-in's own runner of the platform's bill operations (no platform counterpart), as plain
// status changes saved to the store: save (status A when empty), submit A->B, unsubmit B->A,
// audit B->C, unaudit C->A, delete (only a bill not submitted), rowclose/rowunclose and
// rowterminate/rowunterminate (the given entry rows' rowclosestatus/rowterminatestatus B/A),
// bizclose/bizunclose (closestatus B/A), change (an audited sales order goes through the rule to
// its change bill, sm_xssalorder when the order's parameter enablexssalorderbill is on, else
// sm_xsalorder; the change bill is saved and the view opens it). A bill in the wrong status fails
// validation. Other operations change nothing and succeed. A saved, audited or unaudited bill
// writes back to the source bills of its conversion links (ConvertServiceHelper.writeBack).
package kd.bos.mvc.bill;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public final class BillOperations {
    private BillOperations() {
    }

    public static OperationResult run(String type, DynamicObject bill, List<DynamicObject> entryRows, FormView view) {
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
            case "change":
                return change(result, bill, view);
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

    private static OperationResult change(OperationResult result, DynamicObject bill, FormView view) {
        if (!"C".equals(status(bill))) {
            return fail(result, "change", bill);
        }
        String source = bill.getDataEntityType().getName();
        String target = Boolean.TRUE.equals(SystemParamServiceHelper.getBillParameter(source, "enablexssalorderbill"))
                ? "sm_xssalorder" : "sm_xsalorder";
        String ruleId = ConvertServiceHelper.findRuleId(source, target);
        List<DynamicObject> changeBills = ConvertServiceHelper.saveTargets(ruleId,
                ConvertServiceHelper.push(ruleId, List.of((Long) bill.getPkValue()), null));
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(target);
        parameter.setPkId(changeBills.get(0).getPkValue());
        parameter.setStatus(OperationStatus.EDIT);
        view.showForm(parameter);
        result.getSuccessPkIds().add(bill.getPkValue());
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
