/*
 * Pushes a two-row sales order into manufacturing orders, with the manufacturing service replaced
 * by a stub registered through DispatchServiceHelper. setUp stores the base data and an order
 * whose rows both use STOCK_ORG. Each test then registers the stub with the answer it needs before
 * pushing. The stub records the options it was called with in asked, which starts empty because
 * JUnit makes a fresh instance per test.
 */
package kd.scmc.sm.formplugin.botp;

import static kd.scmc.sm.formplugin.botp.BotpData.bill;
import static kd.scmc.sm.formplugin.botp.BotpData.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.form.FormHost;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SalOrderToProductCovertPluginTest {
    private static final String SERVICE = "bd/mpdm/IMftOrderService/processData";
    /**
     * Filled by the stub from its second argument, so a test can check the options sent to the
     * service.
     */
    private final Map<String, Object> asked = new HashMap<>();
    private DynamicObject order;

    @BeforeEach
    void setUp() {
        BotpData.store();
        order = bill("sm_salorder", true,
                row("material", BotpData.PUMP, "qty", BigDecimal.TEN, "e_stockorg", BotpData.STOCK_ORG),
                row("material", BotpData.MOTOR, "qty", BigDecimal.ONE, "e_stockorg", BotpData.STOCK_ORG));
    }

    /** The manufacturing service numbers each order it is given, or answers with this code and message. */
    @SuppressWarnings("unchecked")
    private void service(String code, String message) {
        // Numbers the orders MO-1, MO-2 in list order, so the second row's order is MO-2; the
        // response code decides whether the push succeeds.
        DispatchServiceHelper.register(SERVICE, args -> {
            asked.putAll((Map<String, Object>) args[1]);
            List<DynamicObject> orders = (List<DynamicObject>) args[0];
            for (int i = 0; i < orders.size(); i++) {
                orders.get(i).set("billno", "MO-" + (i + 1));
            }
            Map<String, Object> result = new HashMap<>();
            result.put("responseCode", code);
            result.put("responseMsg", message);
            result.put("orderList", orders);
            return result;
        });
    }

    @Test
    void eachRowBecomesAnOrderOfTheProductionOrgMadeByTheService() {
        service("200", null);

        List<DynamicObject> orders = FormHost.push("sm_salorder_pom_mftorder", (Long) order.getPkValue());

        assertEquals(2, orders.size());
        // Rows at STOCK_ORG give orders of PROD_ORG, which shares ORG as parent, and the stock org
        // is kept as entryinwardept.
        assertEquals(BotpData.PROD_ORG, orders.get(0).getLong("org"));
        assertEquals(BotpData.STOCK_ORG, orders.get(1).getLong("entryinwardept"));
        assertEquals("MO-2", orders.get(1).get("billno"));
        // The option arrives as the string "true", not as a Boolean.
        assertEquals("true", asked.get("genEntryByBom"));
    }

    @Test
    void rowsWithoutAProductionOrgAreNamed() {
        service("200", null);
        // Org 30 has an inventory child 31 but no production org below it, so the second row,
        // moved to 31, has no org to be made in.
        BotpData.save("bos_org", "id", 30L, "number", "2001", "fisaccounting", true);
        BotpData.save("bos_org", "id", 31L, "number", "2002", "fisinventory", true, "parent", 30L);
        order.getDynamicObjectCollection("billentry").get(1).set("e_stockorg", 31L);
        SaveServiceHelper.save(new DynamicObject[] {order});

        KDBizException e = assertThrows(KDBizException.class,
                () -> FormHost.push("sm_salorder_pom_mftorder", (Long) order.getPkValue()));

        // The error is expected to name the failing row by its number 2 in quotes.
        assertTrue(e.getMessage().contains("“2”"), e.getMessage());
    }

    @Test
    void aFailureOfTheServiceIsShownWithItsMessage() {
        service("500", "物料没有BOM");

        KDBizException e = assertThrows(KDBizException.class,
                () -> FormHost.push("sm_salorder_pom_mftorder", (Long) order.getPkValue()));

        // With code 500 the exception carries the service's own message unchanged.
        assertEquals("物料没有BOM", e.getMessage());
    }
}
