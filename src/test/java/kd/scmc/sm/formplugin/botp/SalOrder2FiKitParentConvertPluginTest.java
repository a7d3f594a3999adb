/*
 * Pushes a sales order holding two kits into a target bill and checks how each kit parent row is
 * priced there. Kit 601 uses pricemodel B and takes its price, amount, tax and discount from its
 * two children. Kit 604 uses pricemodel A and keeps its own price.
 */
package kd.scmc.sm.formplugin.botp;

import static kd.scmc.sm.formplugin.botp.BotpData.bill;
import static kd.scmc.sm.formplugin.botp.BotpData.is;
import static kd.scmc.sm.formplugin.botp.BotpData.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormHost;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

class SalOrder2FiKitParentConvertPluginTest {

    @Test
    void kitPricedByItsChildrenIsInvoicedAtTheirAmountsAndOneByItsParentAsItIs() {
        BotpData.store();
        SystemParamServiceHelper.setAppParameter("sm", null, "kitsales", Boolean.TRUE);
        // Child totals of kit 601: motor 4 × 113 = 452 less a discount of 5 on each of 4 units,
        // 20; pump 2 × 56.5 = 113. That makes 565 before and 545 after discount.
        DynamicObject order = bill("sm_salorder", true,
                row("id", 601L, "material", BotpData.KIT, "qty", new BigDecimal(2), "producttype", "B", "pricemodel", "B",
                        "kitpid", 601L),
                row("material", BotpData.MOTOR, "qty", new BigDecimal(4), "producttype", "C", "pricemodel", "B",
                        "kitpid", 601L, "priceandtax", new BigDecimal(113), "discounttype", "B", "discountrate", new BigDecimal(5)),
                row("material", BotpData.PUMP, "qty", new BigDecimal(2), "producttype", "C", "pricemodel", "B",
                        "kitpid", 601L, "priceandtax", new BigDecimal("56.5")),
                row("id", 604L, "material", BotpData.KIT, "qty", BigDecimal.ONE, "producttype", "B", "pricemodel", "A",
                        "kitpid", 604L, "priceandtax", new BigDecimal(300)),
                row("material", BotpData.MOTOR, "qty", BigDecimal.ONE, "producttype", "C", "pricemodel", "A",
                        "kitpid", 604L, "priceandtax", new BigDecimal(113)));

        DynamicObject arBill = FormHost.push("1683415860846315520", (Long) order.getPkValue()).get(0);

        DynamicObjectCollection rows = arBill.getDynamicObjectCollection("entry");
        DynamicObject kit = rows.get(0);
        // Kit figures over its qty 2: priceandtax 565 / 2 = 282.5, price 282.5 / 1.13 = 250,
        // amount 545 / 1.13 = 482.30, tax 545 − 482.30 = 62.70, and curamount equals amount at
        // rate 1.
        assertTrue(is("250", kit.get("price")));
        assertTrue(is("282.5", kit.get("priceandtax")));
        assertTrue(is("545", kit.get("amountandtax")));
        assertTrue(is("62.70", kit.get("taxamount")));
        assertTrue(is("482.30", kit.get("amount")));
        assertTrue(is("482.30", kit.get("curamount")));
        // The children's discount of 20 lands on the kit as type B at 20 / 2 = 10 per kit.
        assertTrue(is("20", kit.get("discountamount")));
        assertTrue(is("10", kit.get("discountrate")));
        assertEquals("B", kit.get("discounttype"));
        // Index 3 is still kit 604, as the child rows of 601 stay in the target after their
        // parent.
        assertTrue(is("300", rows.get(3).get("priceandtax")), "a kit priced by its parent keeps its own price");
        assertTrue(is("300", rows.get(3).get("amountandtax")));
    }
}
