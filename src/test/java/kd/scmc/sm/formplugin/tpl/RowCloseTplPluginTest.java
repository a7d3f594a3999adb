/*
 * Runs rowunclose on a stored sales order whose two rows have row close status A and B, with the
 * credit and reservation services faked through DispatchServiceHelper. The fakes are registered
 * after new TplData(), whose constructor clears dispatch registrations. The test makes three
 * passes. Selecting only row 0 finds nothing to reopen. Selecting both rows makes the reservation
 * call fail: the operation throws, row 1 stays B, and the credit rollback gets "rowunclose" as its
 * second argument. Once the fake result is flipped to success, row 1 becomes A.
 */
package kd.scmc.sm.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

class RowCloseTplPluginTest {

    @Test
    void rowUncloseReopensClosedRowsAndRollsBackWhenReservationsFail() {
        TplData data = new TplData();
        List<Object[]> rolledBack = new ArrayList<>();
        DispatchServiceHelper.register("scmc/ccm/CreditService/needInvokeCredit", args -> Boolean.TRUE);
        DispatchServiceHelper.register("scmc/ccm/CreditService/rollbackCreditJournal", args -> rolledBack.add(args));
        OperationResult failed = new OperationResult();
        failed.setSuccess(false);
        failed.setMessage("预留已被占用");
        // The same OperationResult comes back on every call, so setting it to success later
        // changes what the next rowunclose sees.
        DispatchServiceHelper.register("mpscmm/mscommon/MpsReserveService/unDoReleaseReserveByEntryIds", args -> failed);
        DynamicObject bill = TplData.save("sm_salorder", "billno", "XSDD-02", "org", data.org, "billstatus", "C",
                "closestatus", "A");
        for (String status : new String[] {"A", "B"}) {
            DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
            row.set("material", data.pump);
            row.set("rowclosestatus", status);
            row.set("rowterminatestatus", "A");
        }
        BillView view = FormHost.openBill("sm_salorder", TplData.save(bill).getPkValue());
        EntryGrid grid = view.getControl("billentry");

        grid.selectRows(new int[] {0}, 0);
        assertTrue(FormHost.clickItem(view, "tbmainentry", "rowunclose"));
        assertEquals("tip: 选中的分录行中没有可反关闭的行。", view.getMessages().get(0));

        grid.selectRows(new int[] {0, 1}, 1);
        assertThrows(KDBizException.class, () -> FormHost.clickItem(view, "tbmainentry", "rowunclose"));
        assertEquals("B", rowCloseStatus(bill));
        assertEquals("rowunclose", rolledBack.get(0)[1]);

        failed.setSuccess(true);
        FormHost.clickItem(view, "tbmainentry", "rowunclose");
        assertEquals("A", rowCloseStatus(bill));
        assertEquals("success: 行反关闭操作成功。", view.getMessages().get(view.getMessages().size() - 1));
    }

    /**
     * Reads row 1 from the store rather than the view, so the check sees what was saved.
     */
    private static String rowCloseStatus(DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sm_salorder", null)
                .getDynamicObjectCollection("billentry").get(1).getString("rowclosestatus");
    }
}
