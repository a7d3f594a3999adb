/*
 * Pushes two sales orders into change orders and checks what each change order takes from its
 * source. It takes the row close and terminate statuses, the receipt plan and the per-row delivery
 * plan, but no profit center. The second order, which has no plan at all, must still convert.
 */
package kd.scmc.sm.formplugin.botp;

import static kd.scmc.sm.formplugin.botp.BotpData.bill;
import static kd.scmc.sm.formplugin.botp.BotpData.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormHost;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SalOrder2XOrderConvertPluginTest {

    @Test
    void changeOrderTakesTheRowStatusesAndPlansButNoProfitCenters() {
        BotpData.store();
        DynamicObject order = bill("sm_salorder", true,
                row("material", BotpData.PUMP, "qty", BigDecimal.TEN, "priceandtax", new BigDecimal(113),
                        "rowclosestatus", "A", "rowterminatestatus", "A", "profitcenter", BotpData.ORG),
                row("material", BotpData.PUMP, "qty", BigDecimal.ONE, "priceandtax", new BigDecimal(113),
                        "rowclosestatus", "B", "rowterminatestatus", "B", "profitcenter", BotpData.ORG));
        // Plan and delivery rows are added after BotpData.bill has already saved the order, so the
        // order is saved again to store them before pushing.
        DynamicObject plan = order.getDynamicObjectCollection("recplanentry").addNew();
        plan.set("r_recadvancerate", new BigDecimal(100));
        order.getDynamicObjectCollection("billentry").get(0).getDynamicObjectCollection("orderdeliverentry").addNew()
                .set("d_planqty", BigDecimal.TEN);
        SaveServiceHelper.save(new DynamicObject[] {order});
        DynamicObject noPlan = bill("sm_salorder", true, row("material", BotpData.PUMP, "qty", BigDecimal.ONE));

        // One change order is expected per source order, in the order the keys are passed.
        List<DynamicObject> changes = FormHost.push("sm_salorder_sm_xsalorder", (Long) order.getPkValue(),
                (Long) noPlan.getPkValue());

        DynamicObject change = changes.get(0);
        assertEquals(order.getPkValue(), change.get("srcid"));
        DynamicObjectCollection rows = change.getDynamicObjectCollection("billentry");
        assertEquals(2, rows.size());
        // Profit center is ORG on the source row but expected empty on the change row.
        assertNull(rows.get(0).get("profitcenter"));
        assertEquals("B", rows.get(1).get("rowclosestatus"));
        assertEquals("B", rows.get(1).get("rowterminatestatus"));
        // The change order's plan row links to the source plan row through srcbillrecentryid.
        assertEquals(plan.getPkValue(), change.getDynamicObjectCollection("recplanentry").get(0).get("srcbillrecentryid"));
        assertEquals(1, rows.get(0).getDynamicObjectCollection("orderdeliverentry").size());
        assertTrue(changes.get(1).getDynamicObjectCollection("recplanentry").isEmpty(), "an order without a plan converts too");
    }
}
