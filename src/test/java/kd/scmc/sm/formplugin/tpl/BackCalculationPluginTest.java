/*
 * Drives a sales order with amount entry on and checks how the price with tax, net price, amounts,
 * tax and totals are back-calculated from the entered price-and-tax total, and which edits are
 * refused. amountOrder builds the starting row: 226 entered for 2 × C1 at 13 % tax. Tests then
 * change quantity, the tax switch, discount, currency or exchange rate. fullDiscount puts the row
 * into a state where back calculation is impossible, so the next edit is refused, reverted and
 * explained by a tip.
 */
package kd.scmc.sm.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormHost;

/** "Enter amounts" on a sales order (BackCalculationPlugin): a row of 2 × C1 at 13% tax. */
class BackCalculationPluginTest {

    private static BillView amountOrder() {
        KitData.store(false);
        BillView view = KitData.newOrder(true);
        IDataModel model = view.getModel();
        // The line type is set while the model is in init mode, unlike the values below, which are
        // set normally and drive the back calculation.
        model.beginInit();
        model.setValue("linetype", KitData.LINE_1001, 0);
        model.endInit();
        model.setValue("material", KitData.C1, 0);
        model.setValue("qty", new BigDecimal(2), 0);
        model.setValue("taxrateid", KitData.TAX, 0);
        // 226 over 2 gives a price with tax of 113; at 13 % that is a net price of 100, an amount
        // of 200 and tax of 26.
        model.setValue("amountandtax", new BigDecimal(226), 0);
        return view;
    }

    private static BigDecimal value(BillView view, String key, int row) {
        return (BigDecimal) view.getModel().getValue(key, row);
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        // compareTo ignores scale, so 226 and 226.00 count as equal.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }

    private static String lastMessage(BillView view) {
        // Throws if the view holds no messages.
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    /** A row that was saved with a full discount (rate 100%), which cannot be back-calculated. */
    private static void fullDiscount(IDataModel model) {
        // Set in init mode like the line type in amountOrder, so only the later edit is handled by
        // the plug-in.
        model.beginInit();
        model.setValue("discounttype", "A", 0);
        model.setValue("discountrate", new BigDecimal(100), 0);
        model.endInit();
    }

    @Test
    void onlyTheEnteredAmountIsEditable() {
        BillView view = amountOrder();
        assertTrue(view.isEnable("amountandtax", 0));
        assertFalse(view.isEnable("priceandtax", 0));
        view.getModel().setValue("inputamount", false);
        assertTrue(view.isEnable("priceandtax", 0));
        assertFalse(view.isEnable("amountandtax", 0));
    }

    @Test
    void anAmountPushedRightAfterTheSwitchIsUndone() {
        BillView view = amountOrder();
        view.getModel().setValue("inputamount", false);
        // With amount entry off, the total is no longer the entered field, and the 300 is reverted
        // to 226.
        view.getModel().setValue("amountandtax", new BigDecimal(300), 0);
        assertAmount("226", value(view, "amountandtax", 0));
    }

    @Test
    void aNewQuantityKeepsTheAmount() {
        BillView view = amountOrder();
        view.getModel().setValue("qty", new BigDecimal(4), 0);
        // The amount 226 is kept and spread over the new quantity: 226 / 4 = 56.5.
        assertAmount("56.5", value(view, "priceandtax", 0));
        assertAmount("226", value(view, "amountandtax", 0));
        fullDiscount(view.getModel());
        // With a 100 % discount the new quantity is refused and 4 is restored.
        view.getModel().setValue("qty", new BigDecimal(5), 0);
        assertAmount("4", value(view, "qty", 0));
        assertEquals("tip: 折扣方式为“折扣率(%)”时，单位折扣(率)为100，无法反算价格，请修改。", lastMessage(view));
    }

    @Test
    void anEnteredAmountGivesThePrices() {
        BillView view = amountOrder();
        assertAmount("113", value(view, "priceandtax", 0));
        assertAmount("100", value(view, "price", 0));
        assertAmount("200", value(view, "amount", 0));
        assertAmount("26", value(view, "taxamount", 0));
        assertAmount("226", (BigDecimal) view.getModel().getValue("totalallamount"));
        assertAmount("200", (BigDecimal) view.getModel().getValue("totalamount"));
        // A negative total is refused and the earlier 226 restored.
        view.getModel().setValue("amountandtax", new BigDecimal(-1), 0);
        assertAmount("226", value(view, "amountandtax", 0));
        assertEquals("tip: 物料分录第1行的价税合计不能小于0。", lastMessage(view));
    }

    @Test
    void withoutTaxTheAmountIsEntered() {
        BillView view = amountOrder();
        view.getModel().setValue("istax", false);
        assertTrue(view.isEnable("amount", 0));
        assertAmount("200", value(view, "amount", 0));
        assertAmount("100", value(view, "price", 0));
        fullDiscount(view.getModel());
        // With the full discount in place, switching tax back on is refused and istax stays false.
        view.getModel().setValue("istax", true);
        assertEquals(Boolean.FALSE, view.getModel().getValue("istax"));
    }

    @Test
    void aDiscountRateRaisesThePrice() {
        BillView view = amountOrder();
        view.getModel().setValue("discounttype", "A", 0);
        view.getModel().setValue("discountrate", BigDecimal.TEN, 0);
        // A 10 % rate raises the price with tax to 113 / 0.9 = 125.5556 at four decimals. The
        // discount is (125.5556 − 113) × 2 ≈ 25.11, so the total stays 226.
        assertAmount("125.5556", value(view, "priceandtax", 0));
        assertAmount("25.11", value(view, "discountamount", 0));
        assertAmount("226", value(view, "amountandtax", 0));
        // A rate above 100 is refused and 10 restored.
        view.getModel().setValue("discountrate", new BigDecimal(120), 0);
        assertAmount("10", value(view, "discountrate", 0));
    }

    @Test
    void withoutTaxRateTheWholeAmountIsNet() {
        BillView view = amountOrder();
        // Clearing the tax rate makes the rate 0, so all of 226 is net: 226 / 2 = 113.
        view.getModel().setValue("taxrateid", null, 0);
        assertAmount("0", value(view, "taxrate", 0));
        assertAmount("226", value(view, "amount", 0));
        assertAmount("113", value(view, "price", 0));
        assertAmount("0", (BigDecimal) view.getModel().getValue("totaltaxamount"));
    }

    @Test
    void anotherSettlementCurrencyRoundsToItsPrecision() {
        BillView view = amountOrder();
        view.getModel().setValue("qty", new BigDecimal(3), 0);
        // 226 / 3 = 75.3333 at four decimals. After the switch to USD it becomes 75.33, and the
        // discount rate column is set to two decimals.
        assertAmount("75.3333", value(view, "priceandtax", 0));
        view.getModel().setValue("settlecurrency", KitData.USD);
        assertAmount("75.33", value(view, "priceandtax", 0));
        assertTrue(view.getClientViewProxy().getCalls().contains("billentry.setColEditorProp[discountrate, sc, 2]"));
        fullDiscount(view.getModel());
        // With the full discount, the switch back to CNY is refused and USD stays.
        view.getModel().setValue("settlecurrency", KitData.CNY);
        assertEquals(KitData.USD, ((DynamicObject) view.getModel().getValue("settlecurrency")).getPkValue());
    }

    @Test
    void anExchangeRateChangesTheLocalAmounts() {
        BillView view = amountOrder();
        // 226 × 7 = 1582 in local currency, for both the row and the total.
        view.getModel().setValue("exchangerate", new BigDecimal(7), 0);
        assertAmount("1582", value(view, "curamountandtax", 0));
        assertAmount("1582", (BigDecimal) view.getModel().getValue("curtotalallamount"));
    }

    @Test
    void quotesAreRefusedWhileAmountsAreEntered() {
        BillView view = amountOrder();
        assertFalse(view.invokeOperation("quoteop").isSuccess());
        assertEquals("tip: 请将“录入金额”开关设置为“否”，再进行价格获取。", lastMessage(view));
    }

    @Test
    void aTotalDiscountIsSharedOverTheRows() {
        BillView view = amountOrder();
        view.invokeOperation("discountamount");
        FormShowParameter form = view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals(KitData.CNY, form.getCustomParams().get("currency"));
        // The child form is opened with CNY as its currency, and a negative total discount
        // returned from it is refused with a tip.
        FormHost.closeChild(view, form, Map.of("discountamount", -5));
        assertEquals("tip: 总折扣额必须为正数。", lastMessage(view));
        // A total discount of 26 on the single row sets discount type C and raises the price with
        // tax to (226 + 26) / 2 = 126, while the total stays 226.
        FormHost.closeChild(view, form, Map.of("discountamount", 26));
        assertEquals("C", view.getModel().getValue("discounttype", 0));
        assertAmount("26", value(view, "discountamount", 0));
        assertAmount("126", value(view, "priceandtax", 0));
        assertAmount("226", value(view, "amountandtax", 0));
    }
}
