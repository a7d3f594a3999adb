/*
 * Pushes a contract into a sales order and saves it, then reloads the stored order. The stored
 * order must have been completed before saving: status A though the contract is C, the row sales
 * org filled with ORG, and an exchange-rate date set.
 */
package kd.scmc.sm.formplugin.botp.ct;

import static kd.scmc.sm.formplugin.botp.BotpData.bill;
import static kd.scmc.sm.formplugin.botp.BotpData.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.sm.formplugin.botp.BotpData;

class CtSalOrderConvertPluginTest {

    @Test
    void orderSavedFromAContractIsCompletedFirst() {
        BotpData.store();
        DynamicObject contract = bill("conm_salcontract", true,
                row("material", BotpData.PUMP, "qty", BigDecimal.TEN, "priceandtax", new BigDecimal(113)));

        Object pk = FormHost.pushAndSave("conm_salcontract_sm_salorder", (Long) contract.getPkValue()).get(0).getPkValue();

        // Reloading checks what reached the store, not the pushed object held in memory.
        DynamicObject order = BusinessDataServiceHelper.loadSingle(pk, "sm_salorder", null);
        assertEquals("A", order.get("billstatus"));
        assertEquals(BotpData.ORG, order.getDynamicObjectCollection("billentry").get(0).getLong("salesorg"));
        assertNotNull(order.get("exratedate"));
    }
}
