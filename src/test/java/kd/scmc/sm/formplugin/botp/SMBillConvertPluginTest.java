/*
 * Pushes sales contracts and orders into orders and delivery notices through FormHost and checks
 * kit links, amounts, source links and delivering orgs on the results. setUp rebuilds the base
 * data and turns on kit sales before each test. kitBill builds the same three-row bill for either
 * source form: a kit parent, its child and a plain pump.
 */
package kd.scmc.sm.formplugin.botp;

import static kd.scmc.sm.formplugin.botp.BotpData.bill;
import static kd.scmc.sm.formplugin.botp.BotpData.is;
import static kd.scmc.sm.formplugin.botp.BotpData.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormHost;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

class SMBillConvertPluginTest {

    @BeforeEach
    void setUp() {
        BotpData.store();
        // Kit sales are on for every test here, since both kit tests depend on kit rows being
        // recognised.
        SystemParamServiceHelper.setAppParameter("sm", null, "kitsales", Boolean.TRUE);
    }

    /** A kit priced by its child, and a pump. */
    private static DynamicObject kitBill(String formId) {
        // Row 501 is both the parent's own id and the kitpid of both kit rows; BotpData.bill works
        // out the amounts before saving.
        return bill(formId, true,
                row("id", 501L, "material", BotpData.KIT, "qty", BigDecimal.ONE, "producttype", "B", "pricemodel", "B",
                        "kitpid", 501L, "priceandtax", new BigDecimal(500)),
                row("material", BotpData.MOTOR, "qty", new BigDecimal(2), "producttype", "C", "pricemodel", "B",
                        "kitpid", 501L, "priceandtax", new BigDecimal(113)),
                row("material", BotpData.PUMP, "qty", new BigDecimal(3), "priceandtax", new BigDecimal(226)));
    }

    @Test
    void contractPushedToOrderRelinksItsKitsAndWorksOutTheAmounts() {
        DynamicObject contract = kitBill("conm_salcontract");

        List<DynamicObject> orders = FormHost.push("conm_salcontract_sm_salorder", (Long) contract.getPkValue());

        DynamicObjectCollection rows = orders.get(0).getDynamicObjectCollection("billentry");
        // The order gives the parent row a new id, and both kit rows' kitpid must follow it
        // instead of keeping 501.
        long parentId = rows.get(0).getLong("id");
        assertNotEquals(501L, parentId);
        assertEquals(parentId, rows.get(0).getLong("kitpid"));
        assertEquals(parentId, rows.get(1).getLong("kitpid"));
        // Worked totals: kit 0, motor 2 × 113 = 226, pump 3 × 226 = 678, so the order total is 0 +
        // 226 + 678 = 904.
        assertTrue(is("0", rows.get(0).get("amountandtax")), "a kit priced by its children has no amount of its own");
        assertTrue(is("226", rows.get(1).get("amountandtax")));
        assertTrue(is("678", rows.get(2).get("amountandtax")));
        assertTrue(is("904", orders.get(0).get("totalallamount")));
        assertEquals(contract.getPkValue(), rows.get(2).get("srcbillid"));
    }

    @Test
    void deliverNoticeKeepsTheOrdersKitLinks() {
        DynamicObject order = kitBill("sm_salorder");

        List<DynamicObject> notices = FormHost.push("sm_salorder_sm_delivernotice", (Long) order.getPkValue());

        DynamicObjectCollection rows = notices.get(0).getDynamicObjectCollection("billentry");
        // Unlike the contract push, the notice keeps the order's row id 501 as kitpid, and each
        // row links back to the order through its billentry_lk rows.
        assertEquals(501L, rows.get(0).getLong("kitpid"));
        assertEquals(501L, rows.get(1).getLong("kitpid"));
        assertEquals(order.getPkValue(), rows.get(1).getDynamicObjectCollection("billentry_lk").get(0).get("billentry_lk_sbillid"));
    }

    @Test
    void deliverNoticeIsDeliveredByTheOrdersStockOrgWhoeverPushesIt() {
        DynamicObject order = bill("sm_salorder", true, row("material", BotpData.PUMP, "qty", BigDecimal.ONE,
                "e_stockorg", BotpData.ORG));
        // The request org is switched to the stock org before pushing, yet the header and row
        // delivering org must both be ORG, the e_stockorg of the order row.
        RequestContext.get().setOrgId(BotpData.STOCK_ORG);

        DynamicObject notice = FormHost.push("sm_salorder_sm_delivernotice", (Long) order.getPkValue()).get(0);

        assertEquals(BotpData.ORG, notice.getDynamicObject("deliverorg").getPkValue());
        assertEquals(BotpData.ORG, notice.getDynamicObjectCollection("billentry").get(0).getDynamicObject("e_deliverorg").getPkValue());
    }
}
