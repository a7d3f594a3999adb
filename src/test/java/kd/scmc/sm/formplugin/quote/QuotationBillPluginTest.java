/*
 * Tests the plug-ins of sm_quotationbill against the base data QuoteData.store() rebuilds before
 * each test. Most tests start from quote(), a new bill with biz type 210 and one row, and drive it
 * through FormHost entries, F7 clicks, confirm answers and operations. The tests check picker
 * filters, defaults on new and copied bills, line type switches, tax and discount rules on prices,
 * product configuration, header reactions to the customer and currency, close and unclose, and kit
 * parent/child rules.
 */
package kd.scmc.sm.formplugin.quote;

import static kd.scmc.sm.formplugin.quote.QuoteData.is;
import static kd.scmc.sm.formplugin.quote.QuoteData.lastMessage;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.AmountEdit;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

class QuotationBillPluginTest {

    @BeforeEach
    void setUp() {
        // Clears and refills the store, parameters and plug-in registry, so every test sees the
        // same ids and data.
        QuoteData.store();
    }

    /** A new quotation (of the user's org, quoted today) with one row. */
    private static BillView quote() {
        BillView view = FormHost.openNew("sm_quotationbill");
        // Entering biz type 210 is what gives the new row the GOODS line type through the biz
        // type's defaultlinetype.
        FormHost.enter(view, "biztype", QuoteData.BIZ_210, 0);
        view.getModel().createNewEntryRow("billentry");
        return view;
    }

    @Test
    void pickersNeedTheOrgAndOfferOnlySellingCustomersAndTodaysTaxRates() {
        BillView view = FormHost.openNew("sm_quotationbill");
        // Customers are filtered to bizfunction containing 1. Tax rates are filtered to ids 36 and
        // 37, VAT13 and VAT9, while VAT6, expired since its expdate, is left out. The price list
        // picker stays closed until a customer is chosen.
        assertEquals("[bizfunction like [%1%]]", FormHost.clickF7(view, "customer", 0).getListFilterParameter().toString());
        assertEquals("[id in [36, 37]]", FormHost.clickF7(view, "taxrateid", 0).getListFilterParameter().toString());
        assertNull(FormHost.clickF7(view, "pricelist", 0));
        assertEquals("tip: 请选择订货客户。", lastMessage(view));

        // With the org cleared, even the customer picker is refused, with the org tip.
        FormHost.enter(view, "org", null, 0);
        assertNull(FormHost.clickF7(view, "customer", 0));
        assertEquals("tip: 请选择销售组织。", lastMessage(view));
    }

    @Test
    void newQuoteExpiresInAMonthAndACopyDropsAnInvalidSalesperson() {
        BillView view = quote();
        IDataModel model = view.getModel();
        // A new quotation expires one month after today.
        assertEquals(LocalDate.now().plusMonths(1), model.getValue("expirydate"));

        // The invalid salesperson is loaded between beginInit and endInit, as stored data rather
        // than a user entry. After save, copy drops it and resets the expiry date that was moved
        // to today.
        DynamicObject operator = QuoteData.save("bd_operator", "invalid", true, "operatorid", QuoteData.ref("bos_user", 1L));
        model.beginInit();
        model.setValue("operator", operator.getPkValue());
        model.endInit();
        model.setValue("expirydate", LocalDate.now());
        view.invokeOperation("save");
        view.invokeOperation("copy");
        assertNull(model.getValue("operator"));
        assertEquals(LocalDate.now().plusMonths(1), model.getValue("expirydate"));
    }

    @Test
    void expandingKitsNeedsAQuoteDate() {
        BillView view = quote();
        // expandkit fails while bizdate is empty and succeeds once a date is set.
        view.getModel().setValue("bizdate", null);
        assertFalse(view.invokeOperation("expandkit").isSuccess());
        assertEquals("tip: 请维护“报价日期”字段。", lastMessage(view));

        view.getModel().setValue("bizdate", new Date());
        assertTrue(view.invokeOperation("expandkit").isSuccess());
    }

    @Test
    void newRowsTakeTheDefaultLineTypeAndAnotherAsksBeforeClearingTheMaterial() {
        BillView view = quote();
        IDataModel model = view.getModel();
        assertEquals(QuoteData.GOODS, ((DynamicObject) model.getValue("linetype", 0)).getPkValue());
        FormHost.enter(view, "material", QuoteData.PUMP, 0);

        // Clearing the line type restores GOODS. Switching to SERVICE asks first: No keeps GOODS,
        // and Yes clears the material entered above.
        FormHost.enter(view, "linetype", null, 0);
        assertEquals(QuoteData.GOODS, ((DynamicObject) model.getValue("linetype", 0)).getPkValue());
        FormHost.enter(view, "linetype", QuoteData.SERVICE, 0);
        FormHost.answerConfirm(view, MessageBoxResult.No);
        assertEquals(QuoteData.GOODS, ((DynamicObject) model.getValue("linetype", 0)).getPkValue());
        FormHost.enter(view, "linetype", QuoteData.SERVICE, 0);
        FormHost.answerConfirm(view, MessageBoxResult.Yes);
        assertNull(model.getValue("material", 0));
    }

    @Test
    void aMaterialBringsItsTaxRateAndPricesFollowTheTaxAndTheDiscountLimits() {
        BillView view = quote();
        IDataModel model = view.getModel();
        // The valve's master carries the expired VAT6, so no tax rate is brought in; the pump
        // brings VAT13.
        FormHost.enter(view, "material", QuoteData.VALVE, 0);
        assertNull(model.getValue("taxrateid", 0));
        FormHost.enter(view, "material", QuoteData.PUMP, 0);
        assertTrue(is("13", model.getValue("taxrate", 0)));

        // 113 including 13 % tax gives a price of 113 / 1.13 = 100.
        FormHost.enter(view, "priceandtax", new BigDecimal("113"), 0);
        assertTrue(is("100", model.getValue("price", 0)));
        FormHost.enter(view, "discounttype", "A", 0);
        // With type "A" the rate must lie in 0..100, so 120 is reset to 0 with the range tip.
        FormHost.enter(view, "discountrate", new BigDecimal("120"), 0);
        assertTrue(is("0", model.getValue("discountrate", 0)));
        assertEquals("tip: 折扣方式为“折扣率(%)”时，单位折扣(率)范围为：0≤单位折扣(率)≤100。", lastMessage(view));
        // Changing the rate to 9 % recomputes the price as 113 / 1.09 = 103.6697247706.
        FormHost.enter(view, "taxrateid", QuoteData.VAT9, 0);
        assertTrue(is("103.6697247706", model.getValue("price", 0)));

        // A unit discount of 105 is above the price the untaxed view would use, so turning istax
        // off is refused and istax stays true.
        FormHost.enter(view, "discounttype", "B", 0);
        FormHost.enter(view, "discountrate", new BigDecimal("105"), 0);
        FormHost.enter(view, "istax", false, 0);
        assertEquals(Boolean.TRUE, model.getValue("istax"));
        assertEquals("tip: “含税”切换为“否”时，物料明细第1行“单位折扣(率)”不能大于“单价”，请修改。", lastMessage(view));
        assertTrue(((AmountEdit) view.getControl("priceandtax")).isMustInput());
    }

    @Test
    void aConfiguredMaterialIsConfiguredInTheProductConfigurationForm() {
        BillView view = quote();
        // selconfig needs a selected material row first.
        assertFalse(FormHost.clickItem(view, "advcontoolbarap", "selconfig"));
        assertEquals("tip: 请选择一条物料分录，再进行选配。", lastMessage(view));

        FormHost.clickRow(view, "billentry", 0);
        FormHost.enter(view, "material", QuoteData.PUMP, 0);
        assertTrue(FormHost.clickItem(view, "advcontoolbarap", "selconfig"));
        // The last shown form is the configuration form, which receives the material's master key
        // as a string.
        FormShowParameter config = view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("pdm_productconfig", config.getFormId());
        DynamicObject master = ((DynamicObject) view.getModel().getValue("material", 0)).getDynamicObject("masterid");
        assertEquals(String.valueOf(master.getPkValue()), config.getCustomParam("material"));
        DynamicObject code = QuoteData.save("bd_configuredcode", "material", master);
        // Closing the child with a configCodeBack value puts that configured code on row 0.
        FormHost.closeChild(view, config, new HashMap<>(Map.of("configCodeBack", code.getPkValue())));
        assertEquals(code.getPkValue(), ((DynamicObject) view.getModel().getValue("configuredcode", 0)).getPkValue());
    }

    @Test
    void closingLocksTheRowsAndTheHeaderFollowsCustomerAndCurrency() {
        BillView view = quote();
        IDataModel model = view.getModel();
        // Entering a customer clears the price list chosen before.
        FormHost.enter(view, "pricelist", QuoteData.save("sm_salepricelist").getPkValue(), 0);
        FormHost.enter(view, "customer", QuoteData.CUSTOMER, 0);
        assertNull(model.getValue("pricelist"));
        FormHost.enter(view, "settlecurrency", QuoteData.USD, 0);
        List<String> calls = view.getClientViewProxy().getCalls();
        // USD has price precision 2, so choosing it sets the discountrate column's scale to 2.
        assertEquals("billentry.setColEditorProp[discountrate, sc, 2]", calls.get(calls.size() - 1));

        // bizclose locks the whole billentry grid, and bizunclose unlocks it.
        view.invokeOperation("bizclose");
        assertFalse(view.isEnable("billentry"));
        view.invokeOperation("bizunclose");
        assertTrue(view.isEnable("billentry"));
    }

    @Test
    void kitChildrenFollowTheirParentsDeliveryDaysAndQuantityAndKeepTheirLocks() {
        // Builds one kit of three rows: a parent of a kit material with a BOM, the pump child with
        // transfer model "A" (kit 3, parent 2) and the valve child with "B" (1, 1). Only the child
        // prices are editable. The pump child's qty and delivery days are locked, while the valve
        // child's delivery days stay open.
        SystemParamServiceHelper.setAppParameter("sm", null, "kitsales", true);
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sm_quotationbill");
        bill.set("org", QuoteData.ORG);
        DynamicObject kit = QuoteData.save("bd_materialsalinfo", "kitstructctl", "B");
        kitRow(bill, "B", kit.getPkValue(), "A", "0", "0").set("bom", QuoteData.save("bd_bom").getPkValue());
        kitRow(bill, "C", QuoteData.PUMP, "A", "3", "2");
        kitRow(bill, "C", QuoteData.VALVE, "B", "1", "1");
        SaveServiceHelper.save(new DynamicObject[] {bill});
        BillView view = FormHost.openBill("sm_quotationbill", bill.getPkValue());
        IDataModel model = view.getModel();
        assertEquals(List.of(false, true, false, false, true), List.of(view.isEnable("price", 0), view.isEnable("price", 1),
                view.isEnable("qty", 1), view.isEnable("delivdays", 1), view.isEnable("delivdays", 2)));

        // A negative delivery day count is refused and reset to 0. The later entry of 5 on the
        // parent is copied to both children.
        FormHost.enter(view, "delivdays", -1, 0);
        assertEquals(List.of("tip: 交货天数不能为负数。", 0), List.of(lastMessage(view), model.getValue("delivdays", 0)));
        FormHost.enter(view, "delivdays", 5, 0);
        assertEquals(List.of(5, 5), List.of(model.getValue("delivdays", 1), model.getValue("delivdays", 2)));
        // Entering 4 on the parent changes the children's quantities to the expected 15 and 10.
        FormHost.enter(view, "qty", new BigDecimal("4"), 0);
        assertTrue(is("15", model.getValue("qty", 1)) && is("10", model.getValue("qty", 2)));
    }

    /** A kit row (parent B or child C of kit 1, priced by the children) of 10 pcs in base units. */
    private static DynamicObject kitRow(DynamicObject bill, String type, Object material, String transfer, String kitQty,
            String parentQty) {
        // Every row belongs to kit 1 with price model "B" and 10 pcs in both units; decimals are
        // given as strings.
        DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
        for (Object[] value : new Object[][] {{"producttype", type}, {"kitpid", 1L}, {"pricemodel", "B"},
                {"material", material}, {"kittransfermodel", transfer}, {"kitqty", kitQty}, {"parentqty", parentQty},
                {"unit", QuoteData.PCS}, {"baseunit", QuoteData.PCS}, {"qty", "10"}, {"baseqty", "10"}}) {
            row.set((String) value[0], value[1]);
        }
        return row;
    }
}
