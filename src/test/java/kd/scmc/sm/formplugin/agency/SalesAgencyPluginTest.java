/*
 * Checks the sales agency bill form against an in-memory store: each test opens the form through
 * FormHost, drives its model or its lookups, and asserts what the form is expected to set, lock or
 * filter. storeBaseData runs before every test. It empties the store and the system parameters,
 * then saves an org, a bill type, a unit, a material with its sales info and a 13 % tax rate.
 * Their new keys land in the fields the tests feed to the model, so a parameter set inside one
 * test is gone by the next.
 */
package kd.scmc.sm.formplugin.agency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

class SalesAgencyPluginTest {

    private static final String FORM = "sm_salesagency";

    /**
     * Primary keys returned by save; they are assigned anew on each run, so tests use these fields
     * rather than fixed ids.
     */
    private long org, billType, unit, mat, taxRate;

    @BeforeEach
    void storeBaseData() {
        // Clearing the store and the parameters first keeps records and settings of an earlier
        // test out of this one.
        MemoryStore.clear();
        SystemParamServiceHelper.clearParameters();
        org = save("bos_org", "number", "S1", "fissale", true);
        billType = save("bos_billtype", "number", "sm_salesagency_BT_S");
        unit = save("bd_measureunits", "number", "pcs", "precision", 0);
        // The sales info refers to its master material as an object, so the master is saved first
        // and reloaded by its returned key before being set as masterid; enablelot false is what
        // the lot test later relies on.
        mat = save("bd_materialsalinfo", "number", "M1", "masterid", BusinessDataServiceHelper.loadSingle(
                save("bd_material", "number", "M1", "name", "水泵", "enablelot", false), "bd_material", null));
        taxRate = save("bd_taxrate", "number", "V13", "taxrate", new BigDecimal("13"));
    }

    /**
     * Takes field and value in alternating pairs, so an odd count fails on values[i + 1]; the key
     * is read after the save and cast to Long.
     */
    private static long save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return (Long) obj.getPkValue();
    }

    /**
     * Fails on an empty list, so it is only called after an action that posts a message.
     */
    private static String last(List<String> messages) {
        return messages.get(messages.size() - 1);
    }

    @Test
    void bookDateFollowsTheBusinessDateAndIsLockedByTheParameter() {
        BillView view = FormHost.openNew(FORM);
        IDataModel model = view.getModel();
        // A new bill starts with the book date equal to the business date, and changing the
        // business date must carry over to the book date.
        assertEquals(model.getValue("bizdate"), model.getValue("bookdate"));
        assertTrue(view.isEnable("bookdate"));
        Date day = new Date(1700000000000L);
        model.setValue("bizdate", day);
        assertEquals(day, model.getValue("bookdate"));

        // The lock is checked on a freshly opened form after the parameter is set; the view opened
        // above is not checked again.
        SystemParamServiceHelper.setAppParameter("sm", null, "bookdateeqbizdate", true);
        assertFalse(FormHost.openNew(FORM).isEnable("bookdate"));
    }

    @Test
    void savedBillGetsItsTotalsOnOpenAndClosesWithoutChanges() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(FORM);
        bill.set("billno", "WT-1");
        bill.set("billstatus", "A");
        bill.set("istax", true);
        DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
        row.set("qty", 2);
        row.set("priceandtax", new BigDecimal("113"));
        row.set("taxrate", new BigDecimal("13"));
        SaveServiceHelper.save(new DynamicObject[] {bill});

        BillView view = FormHost.openBill(FORM, bill.getPkValue());
        DynamicObject shown = view.getModel().getDataEntity();
        // The bill is stored without totals: 2 × 113 tax included gives 226, and 226 / 1.13 gives
        // 200 before tax, both expected to be filled in when the bill opens.
        assertEquals(0, new BigDecimal("226").compareTo(shown.getBigDecimal("totalallamount")));
        assertEquals(0, new BigDecimal("200").compareTo(shown.getBigDecimal("totalamount")));
        // After closing, the total must not be flagged as a business change, so filling totals on
        // open leaves the bill unmodified.
        view.close();
        int ordinal = shown.getDataEntityType().getProperties().get("totalallamount").getOrdinal();
        assertFalse(shown.getDataEntityState().isBizChanged(ordinal));
    }

    @Test
    void rowsKeepUnverifiedQtyLockLotsOfMaterialsWithoutAndDropForeignTaxRates() {
        BillView view = FormHost.openNew(FORM);
        IDataModel model = view.getModel();
        model.setValue("org", org);
        model.setValue("billtype", billType);
        int row = model.createNewEntryRow("billentry");
        model.setValue("unit", unit, row);
        model.setValue("baseunit", unit, row);
        model.setValue("taxrateid", taxRate, row);
        // Choosing the material with this filter in the page cache is expected to drop the tax
        // rate set on the row just above.
        view.getPageCache().put("taxrate_filter", "[11_22]");
        model.setValue("material", mat, row);
        assertNull(model.getValue("taxrateid", row));

        // Quantity 5 must be copied into the unverified qty, and the base qty into its unverified
        // counterpart; the lot field stays locked because M1 was stored with enablelot false.
        model.setValue("qty", new BigDecimal("5"), row);
        assertEquals(0, new BigDecimal("5").compareTo((BigDecimal) model.getValue("entrustunverifyqty", row)));
        assertEquals(model.getValue("baseqty", row), model.getValue("entrustunverifybaseqty", row));
        assertFalse(view.isEnable("lotnumber", row));
    }

    @Test
    void lookupsNeedASalesOrgAndOfferConsignmentData() {
        BillView view = FormHost.openNew(FORM);
        IDataModel model = view.getModel();
        model.setValue("billtype", billType);
        // With no org, the stock org lookup is refused: no list opens and the last message is the
        // tip asking for a sales org.
        model.setValue("org", null);
        int row = model.createNewEntryRow("billentry");
        assertNull(FormHost.clickF7(view, "e_stockorg", row));
        assertEquals("tip: 请选择销售组织。", last(view.getMessages()));

        model.setValue("org", org);
        // Once the org is set, the customer lookup must carry a filter on consignment = true.
        assertTrue(FormHost.clickF7(view, "customer", 0).getListFilterParameter().toString().contains("consignment = [true]"));
    }
}
