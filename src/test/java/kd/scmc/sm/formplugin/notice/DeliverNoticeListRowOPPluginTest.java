/*
 * Drives the row close and row unclose buttons of the delivery notice list and checks stored row
 * statuses, messages, the operation log, credit checks and the quantity given back to the source
 * order. click opens a fresh list, selects entry rows by bill and row index and clicks the toolbar
 * item. rowStatuses reloads the bill, so results are read from the store, not from the objects the
 * test holds. Credit answers come from stubs registered with DispatchServiceHelper before each
 * click.
 */
package kd.scmc.sm.formplugin.notice;

import static kd.scmc.sm.formplugin.notice.NoticeData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormHost;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

class DeliverNoticeListRowOPPluginTest {

    @AfterEach
    void reset() {
        NoticeData.reset();
    }

    @BeforeEach
    void data() {
        NoticeData.store();
    }

    /** Clicks the item on the list with these entry rows (bill, row index pairs) selected. */
    private static ListView click(String itemKey, Object... billAndRow) {
        // A new list on each call, so messages from an earlier click are not mixed into this one.
        ListView list = FormHost.openList("sm_delivernotice");
        for (int i = 0; i < billAndRow.length; i += 2) {
            DynamicObject bill = (DynamicObject) billAndRow[i];
            // The row index is cast to Integer, and the entry key is taken from the bill object
            // the test holds.
            Object entryPk = bill.getDynamicObjectCollection("billentry").get((Integer) billAndRow[i + 1]).getPkValue();
            list.getSelectedRows().add(new ListSelectedRow(bill.getPkValue(), entryPk));
        }
        FormHost.clickItem(list, "toolbarap", itemKey);
        return list;
    }

    private static List<String> rowStatuses(DynamicObject bill) {
        // Statuses in entry order, with A for an open row and B for a closed one, as the tests
        // read them.
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sm_delivernotice", null)
                .getDynamicObjectCollection("billentry").stream().map(r -> r.getString("rowclosestatus")).toList();
    }

    @Test
    void rowCloseTakesTheWholeKitAndReportsWhatFailed() {
        SystemParamServiceHelper.setAppParameter("sm", null, "kitsales", true);
        DynamicObject kitBill = notice(Map.of("billno", "FH-1"), Map.of("producttype", "B", "kittransfermodel", "A", "kitpid", 7L),
                Map.of("producttype", "C", "kittransfermodel", "A", "kitpid", 7L), Map.of("producttype", "A"));
        DynamicObject saved = notice(Map.of("billno", "FH-2", "billstatus", "A"), Map.of("producttype", "A"));

        // With nothing selected, the close only asks for a selection.
        assertEquals(List.of("message: 请选择要执行的数据。"), click("rowclose").getMessages());
        // Only the kit child, row 1, is picked, yet its parent row 0 closes with it while the
        // plain row 2 stays open; FH-2 has status A and fails.
        ListView list = click("rowclose", kitBill, 1, saved, 0);

        assertEquals(List.of("B", "B", "A"), rowStatuses(kitBill));
        assertEquals(List.of("A"), rowStatuses(saved));
        // Two rows succeed (the kit pair) and one fails (FH-2's row); the operation log records
        // the result under FH-1.
        assertEquals(List.of("message: 行关闭部分成功：成功2行，失败1行。 / FH-2: 单据状态必须为“已审核”才能进行操作。"), list.getMessages());
        assertEquals("[FH-1]:行关闭部分成功：成功2行，失败1行。",
                MemoryStore.all("bos_log_operation").get(0).getString("opdescription"));
    }

    @Test
    void creditErrorsStopTheCloseAndWarningsAskFirst() {
        // Credit checking is switched on, and each credit call below replaces the checkCredit stub
        // before the next click.
        DispatchServiceHelper.register("scmc/ccm/CreditService/needInvokeCredit", a -> true);
        DynamicObject bill = notice(Map.of("billno", "FH-1"), Map.of(), Map.of());

        credit("error");
        // An error stops the close at once with a tip and no confirm.
        assertEquals(List.of("tip: FH-1: 超出信用额度。"), click("rowclose", bill, 0).getMessages());
        credit("warning");
        ListView list = click("rowclose", bill, 0);
        // A warning asks Yes/No first, and no row is closed until it is answered.
        assertEquals(List.of("confirm: FH-1: 超出信用额度。 [YesNo]"), list.getMessages());
        assertEquals(List.of("A", "A"), rowStatuses(bill));
        FormHost.answerConfirm(list, MessageBoxResult.Yes);

        // Answering Yes closes only the selected row 0.
        assertEquals(List.of("B", "A"), rowStatuses(bill));
        assertEquals("success: 行关闭成功。", list.getMessages().get(list.getMessages().size() - 1));

        DynamicObject warned = notice(Map.of("billno", "FH-2"), Map.of());
        DispatchServiceHelper.register("scmc/ccm/CreditService/checkCredit",
                a -> List.of(Map.of("messageType", "error", "billno", "FH-1", "message", "超出信用额度。"),
                        Map.of("messageType", "warning", "billno", "FH-2", "message", "超出信用额度。")));
        // Mixed answers: FH-1's row 1 has an error and stays open, while FH-2's warning is
        // confirmed and its row closes.
        FormHost.answerConfirm(click("rowclose", bill, 1, warned, 0), MessageBoxResult.Yes);
        assertEquals(List.of("B", "A"), rowStatuses(bill));
        assertEquals(List.of("B"), rowStatuses(warned));
    }

    /**
     * Stubs the credit check with a single message of the given type for FH-1.
     */
    private static void credit(String messageType) {
        DispatchServiceHelper.register("scmc/ccm/CreditService/checkCredit",
                a -> List.of(Map.of("messageType", messageType, "billno", "FH-1", "message", "超出信用额度。")));
    }

    @Test
    void rowUncloseOpensTheRowAndTheBillAndTakesTheQuantityBackFromTheOrder() {
        // Turns on closetoupdate for SALES_ORG before any unclose.
        SystemParamServiceHelper.setAppParameter("sm", SALES_ORG, "closetoupdate", true);
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("sm_salorder");
        DynamicObject orderRow = order.getDynamicObjectCollection("billentry").addNew();
        orderRow.set("associatedqty", new BigDecimal(4));
        SaveServiceHelper.save(new DynamicObject[] {order});
        DynamicObject bill = notice(Map.of("closestatus", "B"), Map.of("rowclosestatus", "B", "srcbillentity", "sm_salorder",
                "srcbillid", order.getPkValue(), "srcbillentryid", orderRow.getPkValue(), "qty", BigDecimal.TEN));

        // Unclosing opens the row and the bill header, and the order row's associatedqty goes from
        // 4 to 4 + 10 = 14.
        ListView list = click("rowunclose", bill, 0);

        assertEquals(List.of("A"), rowStatuses(bill));
        assertEquals("A", BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sm_delivernotice", null).getString("closestatus"));
        assertEquals(0, new BigDecimal(14).compareTo(BusinessDataServiceHelper.loadSingle(order.getPkValue(), "sm_salorder", null)
                .getDynamicObjectCollection("billentry").get(0).getBigDecimal("associatedqty")));
        assertEquals(List.of("success: 行反关闭成功。"), list.getMessages());

        Map<String, Object> fromOrderRow = Map.of("rowclosestatus", "B", "srcbillentity", "sm_salorder",
                "srcbillid", order.getPkValue(), "srcbillentryid", orderRow.getPkValue(), "qty", new BigDecimal(3));
        // Two rows drawn from the same order row each add their qty: 14 + 3 + 3 = 20, so the
        // second must not overwrite the first.
        DynamicObject twoRows = notice(Map.of("closestatus", "B"), fromOrderRow, fromOrderRow);
        click("rowunclose", twoRows, 0, twoRows, 1);
        assertEquals(0, new BigDecimal(20).compareTo(BusinessDataServiceHelper.loadSingle(order.getPkValue(), "sm_salorder", null)
                .getDynamicObjectCollection("billentry").get(0).getBigDecimal("associatedqty")));
    }
}
