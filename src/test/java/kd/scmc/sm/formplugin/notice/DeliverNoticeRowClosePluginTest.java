/*
 * Checks the deliver notice's row-close button: the refusals it gives, how closing rows of a
 * notice tied to a sales order gives the unused rest back to the order row, and how a credit
 * warning holds the close until the user answers. Each test runs on NoticeData's base data and
 * records each reservation-release call in calls; tests that need credit checks register their own
 * handlers for that service. Results are read back from the stored bills, not from the open view.
 */
package kd.scmc.sm.formplugin.notice;

import static kd.scmc.sm.formplugin.notice.NoticeData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

class DeliverNoticeRowClosePluginTest {

    /**
     * Filled by the registered service handlers with one entry per call and read to count calls;
     * each test gets a fresh instance and so a fresh list.
     */
    private final List<Object> calls = new ArrayList<>();

    @AfterEach
    void reset() {
        NoticeData.reset();
    }

    @BeforeEach
    void data() {
        NoticeData.store();
        // Records the fourth argument of each reservation-release call.
        DispatchServiceHelper.register("mpscmm/mscommon/MpsReserveService/doReleaseReserveByEntryIds", a -> calls.add(a[3]));
    }

    /**
     * Opens the stored bill, selects the given rows in the entry grid (focusing the first row
     * given, or row 0 when none are given), and clicks row close in the entry toolbar; the view is
     * returned for its messages and confirm answers.
     */
    private static BillView closeRows(DynamicObject bill, int... rows) {
        BillView view = FormHost.openBill("sm_delivernotice", bill.getPkValue());
        EntryGrid grid = view.getControl("billentry");
        grid.selectRows(rows, rows.length == 0 ? 0 : rows[0]);
        FormHost.clickItem(view, "tbmainentry", "rowclose");
        return view;
    }

    /**
     * Reloads the bill from the store, so the status read is the saved one and not the view's.
     */
    private static String rowStatus(DynamicObject bill, int row) {
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sm_delivernotice", null)
                .getDynamicObjectCollection("billentry").get(row).getString("rowclosestatus");
    }

    @Test
    void closingChecksTheBillTheSelectionAndTheSalesOutBills() {
        // Four refusals: a bill still saved (status A), no rows selected, a notice with a
        // sales-out bill in status A drawn from it, and a row already closed (B).
        DynamicObject saved = notice(Map.of("billstatus", "A"), Map.of());
        DynamicObject drawn = notice(Map.of(), Map.of());
        DynamicObject out = BusinessDataServiceHelper.newDynamicObject("im_saloutbill");
        out.set("billstatus", "A");
        DynamicObject outRow = out.getDynamicObjectCollection("billentry").addNew();
        outRow.set("srcbillentity", "sm_delivernotice");
        outRow.set("srcbillid", drawn.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {out});
        DynamicObject closed = notice(Map.of("billno", "FH-3"), Map.of("rowclosestatus", "B"));

        assertEquals(List.of("tip: 单据状态必须为“已审核”才能进行操作。"), closeRows(saved, 0).getMessages());
        assertEquals(List.of("tip: 请选择分录行。"), closeRows(notice(Map.of(), Map.of())).getMessages());
        assertEquals(List.of("tip: 下游单据存在“保存”或“提交”状态，无法进行行关闭。"), closeRows(drawn, 0).getMessages());
        assertEquals(List.of("tip: 选中的分录行不可关闭。"), closeRows(closed, 0).getMessages());
        // The refused close of FH-3 is also written to the operation log with its bill number.
        assertEquals("编号“FH-3”，“行关闭”失败。", MemoryStore.all("bos_log_operation").get(0).getString("opdescription"));
    }

    @Test
    void closingARowOfAPushedNoticeGivesTheRestBackToTheOrderAndReleasesItsReservation() {
        // Write-back to the order on close is switched on for the sales org.
        SystemParamServiceHelper.setAppParameter("sm", SALES_ORG, "closetoupdate", true);
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("sm_salorder");
        order.set("org", SALES_ORG);
        // Two order rows, each with 10 in every quantity.
        for (int i = 0; i < 2; i++) {
            DynamicObject orderRow = order.getDynamicObjectCollection("billentry").addNew();
            orderRow.set("material", MATERIAL);
            orderRow.set("rowclosestatus", "A");
            for (String key : new String[] {"qty", "baseqty", "associatedqty", "associatedbaseqty", "deliqty", "basedeliqty"}) {
                orderRow.set(key, BigDecimal.TEN);
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {order});
        DynamicObject bill = FormHost.pushAndSave("sm_salorder_sm_delivernotice", (Long) order.getPkValue()).get(0);
        DynamicObject pushed = bill.getDynamicObjectCollection("billentry").get(0);
        assertEquals("sm_salorder", pushed.getString("srcbillentity"));
        // The push leaves the notice row's associated quantity at 0; the test then audits the bill
        // and sets 4 of the row as associated.
        assertEquals(0, BigDecimal.ZERO.compareTo(pushed.getBigDecimal("associatedqty")));
        bill.set("billstatus", "C");
        pushed.set("associatedqty", new BigDecimal(4));
        pushed.set("associatedbaseqty", new BigDecimal(4));
        SaveServiceHelper.save(new DynamicObject[] {bill});

        // Only row 0 is closed, and row 1 stays open.
        BillView view = closeRows(bill, 0);

        assertEquals("B", rowStatus(bill, 0));
        assertEquals("A", rowStatus(bill, 1));
        DynamicObject row = BusinessDataServiceHelper.loadSingle(order.getPkValue(), "sm_salorder", null)
                .getDynamicObjectCollection("billentry").get(0);
        // With 4 associated, the order row's associated and base delivered quantities both drop
        // from 10 to 4, and one reservation release is made.
        assertEquals(0, new BigDecimal(4).compareTo(row.getBigDecimal("associatedqty")));
        assertEquals(0, new BigDecimal(4).compareTo(row.getBigDecimal("basedeliqty")));
        assertEquals(1, calls.size());
        assertTrue(view.getMessages().contains("success: 行关闭操作成功。"));
    }

    @Test
    void closingTwoRowsOfOneOrderRowGivesBackBothRests() {
        SystemParamServiceHelper.setAppParameter("sm", SALES_ORG, "closetoupdate", true);
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("sm_salorder");
        DynamicObject orderRow = order.getDynamicObjectCollection("billentry").addNew();
        orderRow.set("associatedqty", BigDecimal.TEN);
        SaveServiceHelper.save(new DynamicObject[] {order});
        // Two notice rows of 3 each come from the same order row, and neither has an associated
        // quantity.
        Map<String, Object> fromOrderRow = Map.of("srcbillentity", "sm_salorder", "srcbillid", order.getPkValue(),
                "srcbillentryid", orderRow.getPkValue(), "qty", new BigDecimal(3));
        DynamicObject bill = notice(Map.of(), fromOrderRow, fromOrderRow);

        closeRows(bill, 0, 1);

        // Both rests of 3 are given back together: 10 − 3 − 3 = 4.
        assertEquals(0, new BigDecimal(4).compareTo(BusinessDataServiceHelper.loadSingle(order.getPkValue(), "sm_salorder", null)
                .getDynamicObjectCollection("billentry").get(0).getBigDecimal("associatedqty")));
    }

    @Test
    void anOrderChangeMadeWhileTheCreditWarningIsOpenIsKept() {
        SystemParamServiceHelper.setAppParameter("sm", SALES_ORG, "closetoupdate", true);
        // Credit checks are forced on and answer with a warning, which opens a confirm before the
        // close goes on.
        DispatchServiceHelper.register("scmc/ccm/CreditService/needInvokeCredit", a -> true);
        DispatchServiceHelper.register("scmc/ccm/CreditService/checkCredit",
                a -> List.of(Map.of("messageType", "warning", "message", "超出信用额度。")));
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("sm_salorder");
        DynamicObject orderRow = order.getDynamicObjectCollection("billentry").addNew();
        orderRow.set("associatedqty", BigDecimal.TEN);
        SaveServiceHelper.save(new DynamicObject[] {order});
        DynamicObject bill = notice(Map.of(), Map.of("srcbillentity", "sm_salorder", "srcbillid", order.getPkValue(),
                "srcbillentryid", orderRow.getPkValue(), "qty", new BigDecimal(3)));

        BillView view = closeRows(bill, 0);
        // The order changes while the confirm is open; after Yes the rest of 3 comes off the new
        // 12, giving 9, so the order is read again and not taken from before the warning.
        orderRow.set("associatedqty", new BigDecimal(12));
        SaveServiceHelper.update(new DynamicObject[] {order});
        FormHost.answerConfirm(view, MessageBoxResult.Yes);

        assertEquals(0, new BigDecimal(9).compareTo(BusinessDataServiceHelper.loadSingle(order.getPkValue(), "sm_salorder", null)
                .getDynamicObjectCollection("billentry").get(0).getBigDecimal("associatedqty")));
    }

    @Test
    void aCreditWarningIsConfirmedAndTheWholeKitClosesAfterYes() {
        SystemParamServiceHelper.setAppParameter("sm", null, "kitsales", true);
        DispatchServiceHelper.register("scmc/ccm/CreditService/needInvokeCredit", a -> true);
        DispatchServiceHelper.register("scmc/ccm/CreditService/checkCredit",
                a -> List.of(Map.of("messageType", "warning", "message", "超出信用额度。")));
        DispatchServiceHelper.register("scmc/ccm/CreditService/updateCredit", a -> calls.add(a[2]));
        // Row 0 is a kit parent and row 1 its child, joined by kitpid 7.
        DynamicObject bill = notice(Map.of(), Map.of("producttype", "B", "kittransfermodel", "A", "kitpid", 7L),
                Map.of("producttype", "C", "kittransfermodel", "A", "kitpid", 7L));

        // Selecting only the child stops the close at the warning, and the parent is still open.
        BillView view = closeRows(bill, 1);
        assertEquals("A", rowStatus(bill, 0));
        FormHost.answerConfirm(view, MessageBoxResult.Yes);

        // After Yes both kit rows close, the header is closed as well, and the close date is
        // stored as a Date.
        assertEquals("B", rowStatus(bill, 0));
        assertEquals("B", rowStatus(bill, 1));
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sm_delivernotice", null);
        assertEquals("B", saved.getString("closestatus"));
        assertTrue(saved.get("closedate") instanceof Date, "the close date comes back from the page cache as a date");
        // Two calls are recorded, counted across the credit-update and reservation-release
        // handlers together.
        assertEquals(2, calls.size());
    }
}
