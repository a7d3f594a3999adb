/*
 * Drives the simulated-quote form sm_simulatequote through FormHost and checks what its plug-in
 * does. It covers header defaults, F7 lookup filters, customer defaults, confirmations on biz-type
 * and line-type changes, material defaults and the price built from cost and mark-up. It also
 * checks that cost detail rows in subentry roll up into the selected quote line. Every test starts
 * from QuoteData.store and reads back through the model, comparing reference fields by primary
 * key. Each new view shares only that stored data.
 */
package kd.scmc.sm.formplugin.quote;

import static kd.scmc.sm.formplugin.quote.QuoteData.is;
import static kd.scmc.sm.formplugin.quote.QuoteData.lastMessage;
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
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormHost;
import kd.bos.servicehelper.MemoryStore;

class SimulateQuotePluginTest {

    /**
     * Each test begins with QuoteData.store, which the QuoteData constants used below depend on.
     */
    @BeforeEach
    void setUp() {
        QuoteData.store();
    }

    /** A new simulated quote (quoted today) with one row of the material. */
    private static BillView quote(long material) {
        // The quote helper returns a new bill with exactly one billentry row at index 0, whose
        // material has been entered through the form so its change handling has run.
        BillView view = FormHost.openNew("sm_simulatequote");
        view.getModel().createNewEntryRow("billentry");
        FormHost.enter(view, "material", material, 0);
        return view;
    }

    private static Object id(Object value) {
        // An empty reference field stays null, so assertNull and list comparisons work without a
        // cast on null; any other value is taken to be a DynamicObject and reduced to its primary
        // key.
        return value == null ? null : ((DynamicObject) value).getPkValue();
    }

    @Test
    void newQuoteTakesTheOrgsCurrencyAndTheBillTypesBizTypeWithItsLineType() {
        BillView view = FormHost.openNew("sm_simulatequote");
        IDataModel model = view.getModel();
        // The four header defaults are compared as one list, so a single failure shows all of
        // them; the quote currency and the settlement currency both start as CNY.
        assertEquals(List.of(QuoteData.CNY, QuoteData.RATETABLE, QuoteData.BIZ_210, QuoteData.CNY), List.of(
                id(model.getValue("currency")), id(model.getValue("exratetable")), id(model.getValue("biztype")),
                id(model.getValue("settlecurrency"))));
        model.createNewEntryRow("billentry");
        // The first entry row takes the GOODS line type without any material being chosen.
        assertEquals(QuoteData.GOODS, id(model.getValue("linetype", 0)));
        view.invokeOperation("bizclose");
        // After the bizclose operation the whole billentry grid is disabled.
        assertFalse(view.isEnable("billentry"));
    }

    @Test
    void pickersNeedABillTypeAndOfferTheBizTypesLineTypesAndTheCustomersContacts() {
        BillView view = quote(QuoteData.PUMP);
        assertEquals("[id in [41]]", FormHost.clickF7(view, "biztype", 0).getListFilterParameter().toString());
        assertEquals("[id in [39]]", FormHost.clickF7(view, "linetype", 0).getListFilterParameter().toString());
        // The contact lookup opens nothing until a customer is chosen, and then it is limited to
        // that customer's contacts.
        assertNull(FormHost.clickF7(view, "linkman", 0));
        FormHost.enter(view, "customer", QuoteData.CUSTOMER, 0);
        assertEquals("[(customerid = [44] and id in [45])]",
                FormHost.clickF7(view, "linkman", 0).getListFilterParameter().toString());

        // With the bill type cleared, the material lookup is refused and the tip names the bill
        // type.
        FormHost.enter(view, "billtype", null, 0);
        assertNull(FormHost.clickF7(view, "material", 0));
        assertEquals("tip: 请选择单据类型。", lastMessage(view));
    }

    @Test
    void aCustomerBringsItsContactAddressAndSettlementCurrency() {
        BillView view = quote(QuoteData.PUMP);
        IDataModel model = view.getModel();
        // Clicking the address before a customer exists only gives a tip and opens no form.
        FormHost.click(view, "address");
        assertEquals("tip: 请选择订货客户。", lastMessage(view));

        FormHost.enter(view, "customer", QuoteData.CUSTOMER, 0);
        // Choosing the customer fills the contact, the address text and a settlement currency of
        // USD together.
        assertEquals(List.of(QuoteData.LINKMAN, "广州天河路1号", QuoteData.USD),
                List.of(id(model.getValue("linkman")), model.getValue("address"), id(model.getValue("settlecurrency"))));
        FormHost.click(view, "address");
        // After a customer is chosen, the address click opens a bd_address list, checked as the
        // last shown form.
        assertEquals("bd_address", ((ListShowParameter) view.getShownForms().get(view.getShownForms().size() - 1)).getBillFormId());
        // A second, valid address of the same customer is stored so that choosing it through
        // linkaddressf7 proves the address text is copied from detailaddress.
        DynamicObject other = QuoteData.save("bd_address", "customerid", QuoteData.CUSTOMER, "invalid", "0",
                "detailaddress", "深圳南山路2号");
        FormHost.enter(view, "linkaddressf7", other.getPkValue(), 0);
        assertEquals("深圳南山路2号", model.getValue("address"));

        // Clearing the customer sets the settlement currency back to CNY and empties the contact.
        FormHost.enter(view, "customer", null, 0);
        assertEquals(List.of(QuoteData.CNY), List.of(id(model.getValue("settlecurrency"))));
        assertNull(model.getValue("linkman"));
    }

    @Test
    void changingTheBizTypeAsksAndThenStartsTheLinesAgain() {
        BillView view = quote(QuoteData.PUMP);
        IDataModel model = view.getModel();
        FormHost.enter(view, "biztype", QuoteData.BIZ_220, 0);
        // Cancel on the confirmation puts back the old biz type and keeps the row's material.
        FormHost.answerConfirm(view, MessageBoxResult.Cancel);
        assertEquals(List.of(QuoteData.BIZ_210, QuoteData.PUMP), List.of(id(model.getValue("biztype")), id(model.getValue("material", 0))));

        FormHost.enter(view, "biztype", QuoteData.BIZ_220, 0);
        // OK rebuilds the entry: one row remains, with the new biz type's SERVICE line type and no
        // material.
        FormHost.answerConfirm(view, MessageBoxResult.OK);
        assertEquals(1, model.getEntryRowCount("billentry"));
        assertEquals(QuoteData.SERVICE, id(model.getValue("linetype", 0)));
        assertNull(model.getValue("material", 0));
    }

    @Test
    void aMaterialFillsUnitsAndTaxAndThePriceComesFromCostAndMarkUp() {
        BillView view = quote(QuoteData.VALVE);
        IDataModel model = view.getModel();
        // The VALVE row has no tax rate, while switching to PUMP brings unit, base unit and VAT13.
        assertNull(model.getValue("taxrateid", 0));
        FormHost.enter(view, "material", QuoteData.PUMP, 0);
        assertEquals(List.of(QuoteData.PCS, QuoteData.PCS, QuoteData.VAT13),
                List.of(id(model.getValue("unit", 0)), id(model.getValue("baseunit", 0)), id(model.getValue("taxrateid", 0))));
        // Quantity and base quantity both default to 1.
        assertTrue(is("1", model.getValue("qty", 0)) && is("1", model.getValue("baseqty", 0)));

        // The cost is set straight on the model so that the later entries of qty and costuprate
        // are the steps that recompute the price.
        model.setValue("quotecost", new BigDecimal("200"), 0);
        FormHost.enter(view, "qty", new BigDecimal("4"), 0);
        assertTrue(is("4", model.getValue("baseqty", 0)));
        FormHost.enter(view, "costuprate", new BigDecimal("10"), 0);
        // The price is consistent with cost 200 over qty 4, which is 50 a unit, raised by the 10
        // mark-up to 55; then 55 × 1.13 = 62.15 with tax.
        assertTrue(is("55", model.getValue("price", 0)) && is("62.15", model.getValue("priceandtax", 0)));
        FormHost.enter(view, "taxrateid", QuoteData.VAT9, 0);
        // Changing the tax rate reprices only the taxed price: 55 × 1.09 = 59.95.
        assertTrue(is("9", model.getValue("taxrate", 0)) && is("59.95", model.getValue("priceandtax", 0)));
    }

    @Test
    void aMaterialsTaxRateIsDroppedWhenNoRateIsValidOnTheQuoteDate() {
        // Both stored tax rates get an expiry date one second after the epoch, so neither is valid
        // on today's quote date.
        for (long rate : new long[] {QuoteData.VAT13, QuoteData.VAT9}) {
            QuoteData.save(MemoryStore.get("bd_taxrate", rate), "expdate", new Date(1000L));
        }
        IDataModel model = quote(QuoteData.PUMP).getModel();
        // The unit is still filled, showing that only the tax rate is dropped.
        assertEquals(QuoteData.PCS, id(model.getValue("unit", 0)));
        assertNull(model.getValue("taxrateid", 0));
    }

    @Test
    void changingTheLineTypeAsksBeforeClearingTheMaterial() {
        BillView view = quote(QuoteData.PUMP);
        IDataModel model = view.getModel();
        // Clearing the line type is ignored, and the row keeps GOODS.
        FormHost.enter(view, "linetype", null, 0);
        assertEquals(QuoteData.GOODS, id(model.getValue("linetype", 0)));
        FormHost.enter(view, "linetype", QuoteData.SERVICE, 0);
        // No on the confirmation keeps both the old line type and the material; Yes clears the
        // material.
        FormHost.answerConfirm(view, MessageBoxResult.No);
        assertEquals(List.of(QuoteData.GOODS, QuoteData.PUMP), List.of(id(model.getValue("linetype", 0)), id(model.getValue("material", 0))));
        FormHost.enter(view, "linetype", QuoteData.SERVICE, 0);
        FormHost.answerConfirm(view, MessageBoxResult.Yes);
        assertNull(model.getValue("material", 0));
    }

    @Test
    void costDetailRowsRollUpIntoTheQuoteLineInTheSettlementCurrency() {
        BillView view = quote(QuoteData.PUMP);
        IDataModel model = view.getModel();
        // Adding a cost detail row is refused until a quote line has been clicked.
        assertFalse(FormHost.clickItem(view, "detailtoolbar", "addsubrow"));
        assertEquals("tip: 请选择报价物料分录行。", lastMessage(view));
        FormHost.clickRow(view, "billentry", 0);
        // The mark-up is set before any cost rows so that the price is recomputed as the cost
        // changes.
        FormHost.enter(view, "costuprate", new BigDecimal("10"), 0);
        assertTrue(FormHost.clickItem(view, "detailtoolbar", "addsubrow"));
        model.createNewEntryRow("subentry");
        FormHost.enter(view, "submaterial", QuoteData.STEEL, 0);
        // The detail material brings its own unit, KG.
        assertEquals(QuoteData.KG, id(model.getValue("subunit", 0)));
        for (Object[] value : new Object[][] {{"subqty", "2.5"}, {"submaterialprice", "0.333"}, {"subworkhours", "2"},
                {"subworkprice", "30"}}) {
            FormHost.enter(view, (String) value[0], new BigDecimal((String) value[1]), 0);
        }
        // The material amount is 2.5 × 0.333 = 0.8325, kept as 0.83.
        assertTrue(is("2.5", model.getValue("subbaseqty", 0)) && is("0.83", model.getValue("submaterialamount", 0)));
        // The quote cost is that 0.83 plus 2 hours × 30 = 60.83, and the price is 60.83 × 1.1 =
        // 66.913 for the single unit.
        assertTrue(is("60.83", model.getValue("quotecost", 0)) && is("66.913", model.getValue("price", 0)));

        model.createNewEntryRow("subentry");
        FormHost.enter(view, "subqty", BigDecimal.ONE, 1);
        FormHost.enter(view, "subprocessprice", BigDecimal.TEN, 1);
        // A second detail row with process price 10 on qty 1 adds 10 to the process cost, giving
        // 70.83; deleting it takes the roll-up back to 60.83.
        assertTrue(is("10", model.getValue("processcost", 0)) && is("70.83", model.getValue("quotecost", 0)));
        model.deleteEntryRow("subentry", 1);
        assertTrue(is("0", model.getValue("processcost", 0)) && is("60.83", model.getValue("quotecost", 0)));

        FormHost.enter(view, "settlecurrency", QuoteData.USD, 0);
        // In USD the expected material cost carries three decimals, so the same 0.8325 becomes
        // 0.833 and the quote cost becomes 60.833.
        assertTrue(is("0.833", model.getValue("materialcost", 0)) && is("60.833", model.getValue("quotecost", 0)));
        // With the org cleared, saving is refused and a tip asks for the quote org.
        model.setValue("org", null);
        assertFalse(FormHost.clickItem(view, "entrytoolbar", "bar_save"));
        assertEquals("tip: 请选择报价组织。", lastMessage(view));
    }
}
