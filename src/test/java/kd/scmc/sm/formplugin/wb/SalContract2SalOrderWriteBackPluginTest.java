/*
 * Checks how a sales order writes close data back to its sales contract. BotpData.store runs
 * before each test. contract saves a one-row contract, 10 × PUMP at price-and-tax 113, with the
 * given close status. reload reads the contract from the store on every call, so no stale object
 * is checked. A closed contract (B) gets closer and close date when its pushed order is saved. It
 * loses both when it is reopened (A) and the audited order is unaudited. An open contract gets
 * neither.
 */
package kd.scmc.sm.formplugin.wb;

import static kd.scmc.sm.formplugin.botp.BotpData.bill;
import static kd.scmc.sm.formplugin.botp.BotpData.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.sm.formplugin.botp.BotpData;

class SalContract2SalOrderWriteBackPluginTest {

    @BeforeEach
    void setUp() {
        BotpData.store();
    }

    private static DynamicObject contract(String closeStatus) {
        DynamicObject contract = bill("conm_salcontract", true,
                row("material", BotpData.PUMP, "qty", BigDecimal.TEN, "priceandtax", new BigDecimal(113)));
        contract.set("closestatus", closeStatus);
        SaveServiceHelper.save(new DynamicObject[] {contract});
        return contract;
    }

    private static DynamicObject reload(DynamicObject contract) {
        return BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "conm_salcontract", null);
    }

    @Test
    void closedContractGetsItsCloserWhenItsOrderIsSavedAndLosesItWhenReopenedAndTheOrderUnaudited() {
        DynamicObject contract = contract("B");

        // pushAndSave returns the saved target bills; the pk of the first one opens the order.
        Object pk = FormHost.pushAndSave("conm_salcontract_sm_salorder", (Long) contract.getPkValue()).get(0).getPkValue();

        // closer 1 matches the user id "1" that the request context starts with.
        assertEquals(1L, reload(contract).getLong("closer"));
        assertNotNull(reload(contract).get("closedate"));

        BillView view = FormHost.openBill("sm_salorder", pk);
        view.invokeOperation("submit");
        view.invokeOperation("audit");
        DynamicObject reopened = reload(contract);
        // The contract is reopened directly in the store between audit and unaudit, so unaudit
        // meets an open contract.
        reopened.set("closestatus", "A");
        SaveServiceHelper.save(new DynamicObject[] {reopened});
        view.invokeOperation("unaudit");

        assertNull(reload(contract).get("closer"));
        assertNull(reload(contract).get("closedate"));
    }

    @Test
    void openContractIsLeftAlone() {
        DynamicObject contract = contract("A");

        FormHost.pushAndSave("conm_salcontract_sm_salorder", (Long) contract.getPkValue());

        assertNull(reload(contract).get("closer"));
        assertNull(reload(contract).get("closedate"));
    }
}
