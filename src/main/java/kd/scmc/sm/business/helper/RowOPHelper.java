package kd.scmc.sm.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.business.helper.OperateLogHelper;
import kd.scmc.sm.business.pojo.RowCloseActionResult;
import kd.scmc.sm.enums.CloseStatusEnum;
import kd.scmc.sm.enums.RowCloseStatusEnum;
import kd.scmc.sm.enums.RowTerminateStatusEnum;
import kd.scmc.sm.enums.StatusEnum;
import kd.scmc.sm.formplugin.tpl.CreditTxListener;

/**
 * Row operations (row close, terminate and their undo) of sales bills: the bills, the credit
 * control of the credit app (scmc/ccm CreditService) and the app log.
 */
public class RowOPHelper {

    private static final Map<String, String[]> OP_NAMES = new HashMap<>();

    static {
        OP_NAMES.put("rowclose", new String[] {"行关闭", "RowOPHelper_0"});
        OP_NAMES.put("rowunclose", new String[] {"行反关闭", "RowOPHelper_1"});
        OP_NAMES.put("rowterminate", new String[] {"行终止", "RowOPHelper_2"});
        OP_NAMES.put("rowunterminate", new String[] {"行反终止", "RowOPHelper_3"});
        OP_NAMES.put("execute", new String[] {"执行", "RowOPHelper_12"});
    }

    private RowOPHelper() {
    }

    public static OperationResult createOperationResult() {
        return new OperationResult();
    }

    /** Writes the outcome of a row operation to the app log, and keeps it as the result's message. */
    public static void writeLog(OperationResult result, DynamicObject org, String opKey, String msg, String entityName) {
        result.setMessage(msg);
        String appId = MetadataServiceHelper.getDataEntityType(entityName).getAppId();
        OperateLogHelper.saveAppLog(Collections.singletonList(OperateLogHelper.buildAppLogInfo(
                Long.valueOf(RequestContext.get().getUserId()), appId, entityName,
                org == null ? null : (Long) org.getPkValue(), new Date(), getOpName(entityName, opKey), msg)));
    }

    /** Whether the credit app controls this operation on the bills of the entity. */
    public static boolean needInvokeCredit(String entityName, String opKey) {
        return Boolean.TRUE.equals(credit("needInvokeCredit", entityName, opKey));
    }

    /** The credit app's messages on the operation ({"message", "messageType"}); empty when it passes. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> checkCredit(String entityName, Set<Long> billIds, Set<Long> entryIds,
            String entryKey, String opKey) {
        Object result = credit("checkCredit", entityName, billIds, entryIds, entryKey, opKey);
        return result == null ? Collections.emptyList() : (List<Map<String, String>>) result;
    }

    /** Lets the credit app take the operation into account (made final when the transaction commits). */
    public static void updateCredit(String entityName, Set<Long> billIds, Set<Long> entryIds, String entryKey,
            String opKey) {
        credit("updateCredit", entityName, billIds, entryIds, entryKey, opKey);
    }

    private static Object credit(String method, Object... params) {
        return DispatchServiceHelper.invokeBizService("scmc", "ccm", "CreditService", method, params);
    }

    /** The bills with these ids as they are stored now; empty when they were deleted. */
    public static DynamicObject[] getBills(Set<Long> pks, String entityId) {
        return BusinessDataServiceHelper.load(entityId, "id", new QFilter[] {new QFilter("id", "in", pks)});
    }

    /** The name of the row operation as users see it. */
    public static String getOpName(String entityName, String opKey) {
        String[] name = OP_NAMES.get(opKey);
        return name == null ? opKey : ResManager.loadKDString(name[0], name[1], "scmc-sm-business");
    }

    // ---- row close and reopen of deliver notices ----

    private static final String DELIVER_NOTICE = "sm_delivernotice";
    private static final String SALORDER = "sm_salorder";

    /**
     * The deliver notices with these ids as they are stored now, with their rows when withEntries
     * (only the header statuses are read otherwise); empty when they were deleted.
     */
    public static DynamicObject[] getDeliverBills(Set<Long> billIds, boolean withEntries) {
        String fields = withEntries ? "billno,org,billstatus,closestatus,closer,closedate,billentry.producttype,billentry.kittransfermodel,"
                + "billentry.kitpid,billentry.rowclosestatus,billentry.rowterminatestatus,billentry.srcbillid,"
                + "billentry.srcbillentryid,billentry.srcbillentity,billentry.qty,billentry.baseqty,"
                + "billentry.associatedqty,billentry.associatedbaseqty" : "billstatus,closestatus";
        return BusinessDataServiceHelper.load(DELIVER_NOTICE, fields, new QFilter[] {new QFilter("id", "in", billIds)});
    }

    /**
     * Which of the chosen rows may be closed: rows of audited, unclosed bills that no saved or
     * submitted sales out bill was drawn from, not terminated and still open.
     */
    public static RowCloseActionResult checkRowClose(DynamicObject[] bills, List<Long> entryIds) {
        return checkRowOP(bills, entryIds, true);
    }

    /** Which of the chosen rows may be opened again: closed, not terminated rows of audited bills. */
    public static RowCloseActionResult checkRowUnClose(DynamicObject[] bills, List<Long> entryIds) {
        return checkRowOP(bills, entryIds, false);
    }

    private static RowCloseActionResult checkRowOP(DynamicObject[] bills, List<Long> entryIds, boolean close) {
        RowCloseActionResult result = new RowCloseActionResult();
        for (DynamicObject bill : bills) {
            String billNo = bill.getString("billno");
            if (!StatusEnum.AUDIT.getValue().equals(bill.getString("billstatus"))) {
                result.addErrorReslt(billNo + ": " + ResManager.loadKDString("单据状态必须为“已审核”才能进行操作。",
                        "RowOPHelper_4", "scmc-sm-business"));
                continue;
            }
            if (close && !CloseStatusEnum.UNCLOSED.getValue().equals(bill.getString("closestatus"))) {
                result.addErrorReslt(billNo + ": " + ResManager.loadKDString("单据关闭状态为“正常”才能操作。",
                        "RowOPHelper_5", "scmc-sm-business"));
                continue;
            }
            if (close && QueryServiceHelper.exists("im_saloutbill", new QFilter[] {
                    new QFilter("billentry.srcbillentity", "=", bill.getDataEntityType().getName()),
                    new QFilter("billentry.srcbillid", "=", bill.getPkValue()),
                    new QFilter("billstatus", "in", Arrays.asList(StatusEnum.SAVE.getValue(), StatusEnum.SUBMIT.getValue()))})) {
                result.addErrorReslt(billNo + ": " + ResManager.loadKDString("下游单据存在“保存”或“提交”状态，无法进行行关闭。",
                        "RowOPHelper_6", "scmc-sm-business"));
                continue;
            }
            boolean passed = false;
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                if (entryIds == null || !entryIds.contains(entry.getPkValue())) {
                    continue;
                }
                String terminate = entry.getString("rowterminatestatus");
                boolean notTerminated = terminate == null || terminate.isEmpty()
                        || RowTerminateStatusEnum.UNROWTERMINATE.getValue().equals(terminate);
                String expected = (close ? RowCloseStatusEnum.UNROWCLOSE : RowCloseStatusEnum.ROWCLOSE).getValue();
                if (notTerminated && expected.equals(entry.getString("rowclosestatus"))) {
                    result.addSuccessEntryID((Long) entry.getPkValue());
                    passed = true;
                } else {
                    result.addErrorReslt(String.format(close
                            ? ResManager.loadKDString("%1$s: 第%2$s行已关闭或已终止，不能行关闭。", "RowOPHelper_7", "scmc-sm-business")
                            : ResManager.loadKDString("%1$s: 第%2$s行未关闭或已终止，不能行反关闭。", "RowOPHelper_8", "scmc-sm-business"),
                            billNo, entry.getInt("seq")));
                }
            }
            if (passed) {
                result.addSuccessBillID((Long) bill.getPkValue());
            }
        }
        return result;
    }

    /**
     * Closes the passed rows of the bills in one transaction: the rows and, when no row is left
     * open, the bill; the quantities not yet delivered go back to the source sales orders (when
     * the org's parameter "closetoupdate" says so); the credit app and the reservations are told.
     * Returns the summary message.
     */
    public static String doRowClose(DynamicObject[] bills, RowCloseActionResult result, String entityName, boolean isCredit) {
        return doRowOP(bills, result, entityName, isCredit, "rowclose");
    }

    /** Opens the passed rows again, as doRowClose closes them; the sales orders take the quantities back. */
    public static String doRowUnClose(DynamicObject[] bills, RowCloseActionResult result, String entityName, boolean isCredit) {
        return doRowOP(bills, result, entityName, isCredit, "rowunclose");
    }

    private static String doRowOP(DynamicObject[] bills, RowCloseActionResult result, String entityName, boolean isCredit,
            String opKey) {
        String opName = getOpName(entityName, opKey);
        if (result.getSuccessBillID().isEmpty()) {
            return String.format(ResManager.loadKDString("%s失败。", "RowOPHelper_9", "scmc-sm-business"), opName);
        }
        boolean close = "rowclose".equals(opKey);
        RowCloseStatusEnum rowStatus = close ? RowCloseStatusEnum.ROWCLOSE : RowCloseStatusEnum.UNROWCLOSE;
        Set<Long> entryIds = result.getSuccessEntryID();
        try (TXHandle h = TX.required(RowOPHelper.class.getName() + opKey)) {
            try {
                List<DynamicObject> saved = new ArrayList<>();
                Set<Long> srcBillIds = new HashSet<>();
                Map<Long, BigDecimal> returnBaseQty = new HashMap<>();
                Map<Long, BigDecimal> returnQty = new HashMap<>();
                for (DynamicObject bill : bills) {
                    if (!result.getSuccessBillID().contains(bill.getPkValue())) {
                        continue;
                    }
                    boolean writeBack = Boolean.TRUE.equals(AppParameterHelper.getSmAppParameter(bill.getLong("org"), "closetoupdate"));
                    for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                        if (!entryIds.contains(entry.getPkValue())) {
                            continue;
                        }
                        entry.set("rowclosestatus", rowStatus.getValue());
                        if (writeBack && SALORDER.equals(entry.getString("srcbillentity")) && entry.getLong("srcbillid") != 0L
                                && entry.getLong("srcbillentryid") != 0L) {
                            srcBillIds.add(entry.getLong("srcbillid"));
                            returnQty.merge(entry.getLong("srcbillentryid"), entry.getBigDecimal("qty").subtract(entry.getBigDecimal("associatedqty")), BigDecimal::add);
                            returnBaseQty.merge(entry.getLong("srcbillentryid"),
                                    entry.getBigDecimal("baseqty").subtract(entry.getBigDecimal("associatedbaseqty")), BigDecimal::add);
                        }
                    }
                    boolean anyOpen = false;
                    for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                        anyOpen |= RowCloseStatusEnum.UNROWCLOSE.getValue().equals(entry.getString("rowclosestatus"));
                    }
                    bill.set("closestatus", (anyOpen ? CloseStatusEnum.UNCLOSED : CloseStatusEnum.CLOSED).getValue());
                    bill.set("closer", anyOpen ? null : Long.valueOf(RequestContext.get().getCurrUserId()));
                    bill.set("closedate", anyOpen ? null : TimeServiceHelper.now());
                    saved.add(bill);
                }
                SaveServiceHelper.update(saved.toArray(new DynamicObject[0]));
                if (!srcBillIds.isEmpty()) {
                    List<DynamicObject> salOrders = buildSalorders(srcBillIds, returnBaseQty, returnQty, rowStatus);
                    SaveServiceHelper.update(salOrders.toArray(new DynamicObject[0]));
                }
                if (isCredit) {
                    Set<Long> billIds = new HashSet<>(result.getSuccessBillID());
                    updateCredit(entityName, billIds, new HashSet<>(entryIds), "billentry", opKey);
                    TX.addCommitListener(CreditTxListener.create(billIds, opKey));
                }
                if (close) {
                    DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "MpsReserveService", "doReleaseReserveByEntryIds",
                            new Object[] {entityName, opKey, opKey, new HashSet<>(entryIds)});
                }
            } catch (RuntimeException e) {
                h.markRollback();
                result.addErrorReslt(opName + ": " + e.getMessage());
                result.getSuccessBillID().clear();
                result.getSuccessEntryID().clear();
                return String.format(ResManager.loadKDString("%s失败。", "RowOPHelper_9", "scmc-sm-business"), opName);
            }
        }
        if (result.getErrorReslt().isEmpty()) {
            return String.format(ResManager.loadKDString("%s成功。", "RowOPHelper_10", "scmc-sm-business"), opName);
        }
        return String.format(ResManager.loadKDString("%1$s部分成功：成功%2$s行，失败%3$s行。", "RowOPHelper_11", "scmc-sm-business"),
                opName, entryIds.size(), result.getErrorReslt().size());
    }

    /**
     * The source sales orders, with the quantities of their rows (by row id) given back: on a
     * row close the notice's quantity not yet delivered leaves the order rows' associated and
     * delivered quantities (never below 0); on a reopen it is added back. Only orders with a
     * changed row are returned.
     */
    public static List<DynamicObject> buildSalorders(Set<Long> srcBillIds, Map<Long, BigDecimal> returnBaseQty,
            Map<Long, BigDecimal> returnQty, RowCloseStatusEnum op) {
        int sign = op == RowCloseStatusEnum.ROWCLOSE ? -1 : 1;
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject order : BusinessDataServiceHelper.load(SALORDER,
                "billentry.associatedbaseqty,billentry.associatedqty,billentry.basedeliqty,billentry.deliqty",
                new QFilter[] {new QFilter("id", "in", srcBillIds)})) {
            boolean any = false;
            for (DynamicObject entry : order.getDynamicObjectCollection("billentry")) {
                BigDecimal qty = returnQty.get(entry.getPkValue());
                if (qty == null) {
                    continue;
                }
                BigDecimal baseQty = returnBaseQty.getOrDefault(entry.getPkValue(), BigDecimal.ZERO);
                addNotBelowZero(entry, "associatedqty", qty, sign);
                addNotBelowZero(entry, "deliqty", qty, sign);
                addNotBelowZero(entry, "associatedbaseqty", baseQty, sign);
                addNotBelowZero(entry, "basedeliqty", baseQty, sign);
                any = true;
            }
            if (any) {
                changed.add(order);
            }
        }
        return changed;
    }

    private static void addNotBelowZero(DynamicObject entry, String key, BigDecimal qty, int sign) {
        BigDecimal value = entry.getBigDecimal(key).add(sign < 0 ? qty.negate() : qty);
        entry.set(key, value.signum() < 0 ? BigDecimal.ZERO : value);
    }
}
