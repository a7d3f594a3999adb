/*
 * Feeds tax records to a sales order's tax fill-back and checks the row amounts, header totals and
 * receipt plan derived from them. Before each test an order is stored and opened. row1 and row2
 * keep the ids of its two entries so that records can point at them through bizbillentryid.
 */
package kd.scmc.sm.formplugin.taxc;

import static kd.scmc.sm.formplugin.botp.BotpData.bill;
import static kd.scmc.sm.formplugin.botp.BotpData.is;
import static kd.scmc.sm.formplugin.botp.BotpData.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.sm.formplugin.botp.BotpData;

class SmBillTradingTaxFillBackPluginTest {
    private BillView view;
    private long row1;
    private long row2;

    /** An order without tax in the price, 1000 + 200 before 13 % tax, to be received 30 % and 70 %. */
    @BeforeEach
    void setUp() {
        BotpData.store();
        DynamicObject order = bill("sm_salorder", false,
                row("material", BotpData.PUMP, "qty", BigDecimal.TEN, "price", new BigDecimal(100)),
                row("material", BotpData.MOTOR, "qty", new BigDecimal(5), "price", new BigDecimal(40)));
        order.set("ispayrate", true);
        DynamicObjectCollection plan = order.getDynamicObjectCollection("recplanentry");
        // Plan rows are added in order, so index 0 is the 30 % share and index 1 the 70 % share.
        plan.addNew().set("r_recadvancerate", new BigDecimal(30));
        plan.addNew().set("r_recadvancerate", new BigDecimal(70));
        SaveServiceHelper.save(new DynamicObject[] {order});
        row1 = order.getDynamicObjectCollection("billentry").get(0).getLong("id");
        row2 = order.getDynamicObjectCollection("billentry").get(1).getLong("id");
        view = FormHost.openBill("sm_salorder", order.getPkValue());
    }

    /**
     * The tax amount is passed as text so the BigDecimal holds exactly that value and scale.
     */
    private static DynamicObject record(long entryId, String taxType, String taxAmount) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("taxc_record");
        record.set("bizbillentryid", entryId);
        record.set("taxtype", taxType);
        record.set("taxamount", new BigDecimal(taxAmount));
        return record;
    }

    @Test
    void taxRecordsSetTheRowsTotalsAndPlanAndSeveralTaxesClearTheRates() {
        // Row 2 gets two records, VAT 20 and CT 4, and their sum 24 gives 200 + 24 = 224. The
        // totals are 1120 + 224 = 1344 and 120 + 24 = 144, and the plan splits 1344 into 30 % =
        // 403.20 and 70 % = 940.80. Row 0 had only VAT, yet both rows lose their tax rate.
        FormHost.taxFillBack(view, List.of(record(row1, "VAT", "120"), record(row2, "VAT", "20"),
                record(row2, "CT", "4")));

        IDataModel model = view.getModel();
        assertTrue(is("120", model.getValue("taxamount", 0)));
        assertTrue(is("1120", model.getValue("amountandtax", 0)));
        // 1120 over a quantity of 10.
        assertTrue(is("112", model.getValue("priceandtax", 0)));
        assertTrue(is("224", model.getValue("amountandtax", 1)));
        assertTrue(is("1344", model.getValue("totalallamount")));
        assertTrue(is("144", model.getValue("totaltaxamount")));
        assertTrue(is("403.20", model.getValue("r_recadvanceamount", 0)));
        assertTrue(is("940.80", model.getValue("r_recadvanceamount", 1)));
        assertTrue(is("940.80", model.getValue("r_unremainamount", 1)));
        assertNull(model.getValue("taxrateid", 0));
        assertNull(model.getValue("taxrateid", 1));
    }

    @Test
    void oneTaxKeepsTheRatesAndRecordsOfOtherBillsAreIgnored() {
        // The record for entry -1 matches no row of this order. Row 1 gets no record and keeps its
        // 13 % tax, 26 on 200, so the total is 1120 + 226 = 1346.
        FormHost.taxFillBack(view, List.of(record(row1, "VAT", "120"), record(-1L, "VAT", "99")));

        IDataModel model = view.getModel();
        assertTrue(is("1346", model.getValue("totalallamount")));
        assertTrue(is("26", model.getValue("taxamount", 1)));
        assertNotNull(model.getValue("taxrateid", 0));
        assertEquals(BotpData.VAT13, ((DynamicObject) model.getValue("taxrateid", 1)).getPkValue());
    }
}
