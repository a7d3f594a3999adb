/*
 * Tests of the sales order form, run against an in-memory host. Each test opens or loads an order
 * through FormHost, enters values or clicks items as a user would, and then reads back the model,
 * page cache, messages or stored bill. A fresh TplData is built before each test and shared by its
 * helpers. The current org and one stored parameter are reset after each test so they do not carry
 * over. Services outside the form, such as reservation release and credit, are replaced through
 * DispatchServiceHelper so their calls can be counted.
 */
package kd.scmc.sm.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scmc.sm.helper.SmDbParamServiceHelper;
import kd.sdk.scmc.sm.extpoint.ICleanFieldsCasePlugin;

/**
 * Every test runs on a fresh TplData, and order() and storedOrder() both read it, so setUp must
 * run first.
 */
class BillTplPluginTest {

    private TplData data;

    @BeforeEach
    void setUp() {
        // This is rebuilt before each test, so records saved by one test are not reused by the
        // next through this field.
        data = new TplData();
    }

    /** A new order of the org with one row of the pump: qty and price with tax as given. */
    private BillView order(String qty, String priceAndTax) {
        // Each enter goes through the form's change handling, so every field is filled the way a
        // user would fill it. With the defaults used below (qty 10, price with tax 113, tax rate
        // 13), this gives price 100, amount 1000 and a total with tax of 1130.
        BillView view = FormHost.openNew("sm_salorder");
        FormHost.enter(view, "org", data.org.getPkValue(), 0);
        FormHost.enter(view, "billtype", data.billType.getPkValue(), 0);
        FormHost.enter(view, "customer", data.customer.getPkValue(), 0);
        FormHost.enter(view, "settlecurrency", data.cny.getPkValue(), 0);
        FormHost.enter(view, "material", data.pump.getPkValue(), 0);
        FormHost.enter(view, "qty", new BigDecimal(qty), 0);
        FormHost.enter(view, "priceandtax", new BigDecimal(priceAndTax), 0);
        return view;
    }

    private static void assertDec(String expected, Object actual) {
        // compareTo ignores scale, so "1130" matches 1130.00. A null actual throws, and an actual
        // that is not a BigDecimal fails the cast.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    @AfterEach
    void noCurrentOrg() {
        // Org 0 is written back because some tests set a current org, and the next test must not
        // inherit it.
        RequestContext.get().setOrgId(0L);
        // This overwrites the parameter that boundBillCachesUsableTaxRatesAndLocksAmounts sets to
        // "true", so other tests do not open bills with property changes disabled.
        SmDbParamServiceHelper.saveParam("sm_salorder_disablePropChange", "");
    }

    @Test
    void newOrderTakesTheCurrencyOfItsOrgAndTheDefaultsOfItsBillType() {
        // Org 1002 is saved with no further setup here, so a new order under it is expected to get
        // no currency.
        RequestContext.get().setOrgId((Long) TplData.save("bos_org", "number", "1002", "fissale", true).getPkValue());
        assertNull(FormHost.openNew("sm_salorder").getModel().getValue("currency"));

        // Only after the bill type is marked default does a new order pick it up, and with it the
        // business type and row line type asserted below.
        data.billType.set("isdefault", true);
        TplData.save(data.billType);
        RequestContext.get().setOrgId((Long) data.org.getPkValue());
        BillView view = FormHost.openNew("sm_salorder");
        IDataModel model = view.getModel();
        assertEquals(data.cny.getPkValue(), ((DynamicObject) model.getValue("currency")).getPkValue());
        assertEquals(data.bizType.getPkValue(), ((DynamicObject) model.getValue("biztype")).getPkValue());
        // A row added after opening gets its sales org from the head and its line type from the
        // business type's default.
        int row = model.createNewEntryRow("billentry");
        assertEquals(data.org.getPkValue(), ((DynamicObject) model.getValue("salesorg", row)).getPkValue());
        assertEquals(data.goods.getPkValue(), ((DynamicObject) model.getValue("linetype", row)).getPkValue());
    }

    @Test
    void saveNeedsABillTypeAndAnOrg() {
        BillView view = FormHost.openNew("sm_salorder");
        // The first save fails on the missing bill type. Once a bill type is entered, the second
        // save fails on the missing sales org. The view keeps both tips, in that order.
        assertFalse(FormHost.clickItem(view, "tbmain", "bar_save"));
        FormHost.enter(view, "billtype", data.billType.getPkValue(), 0);
        assertFalse(FormHost.clickItem(view, "tbmain", "bar_save"));
        assertEquals(List.of("tip: 请选择单据类型。", "tip: 请输入销售组织。"), view.getMessages());
        for (String form : List.of("sm_delivernotice", "sm_returnapply")) {
            // The other two forms are opened fresh, so their message lists hold only their own
            // single bill-type tip.
            view = FormHost.openNew(form);
            assertFalse(FormHost.clickItem(view, "tbmain", "bar_save"));
            assertEquals(List.of("tip: 请选择单据类型。"), view.getMessages());
        }
    }

    @Test
    void materialQtyUnitAndPriceGiveTheRowAndHeadAmounts() {
        BillView view = order("10", "113");
        IDataModel model = view.getModel();
        // The material name is filled from the material record when the material is entered.
        assertEquals("水泵", model.getValue("materialname", 0));
        assertDec("13", model.getValue("taxrate", 0));
        // The price with tax of 113 at a 13% rate gives a price of 100, so amount 1000, total with
        // tax 10 × 113 = 1130 and tax 130.
        assertDec("1000", model.getValue("amount", 0));
        assertDec("100", model.getValue("price", 0));
        assertDec("1130", model.getValue("totalallamount"));
        assertDec("130", model.getValue("totaltaxamount"));

        // Switching the unit to box turns qty 10 into a base qty of 100, so the box must convert
        // to 10 base units in TplData.
        FormHost.enter(view, "unit", data.box.getPkValue(), 0);
        assertDec("100", model.getValue("baseqty", 0));
    }

    @Test
    void giftRowsAndTaxRateChangesRecalculateTheRow() {
        BillView view = order("10", "113");
        IDataModel model = view.getModel();

        // Marking the row as a gift sets a discount of type "A" at 100%, which brings the amount
        // with tax to 0.
        FormHost.enter(view, "ispresent", true, 0);
        assertEquals("A", model.getValue("discounttype", 0));
        assertDec("100", model.getValue("discountrate", 0));
        assertDec("0", model.getValue("amountandtax", 0));

        FormHost.enter(view, "ispresent", false, 0);
        // Clearing the tax rate makes the whole 113 a net price, so the amount becomes 10 × 113 =
        // 1130 and the head total follows.
        FormHost.enter(view, "taxrateid", null, 0);
        assertDec("0", model.getValue("taxrate", 0));
        assertDec("1130", model.getValue("amount", 0));
        assertDec("1130", model.getValue("totalallamount"));
    }

    @Test
    void discountsOutOfRangeAreTakenBack() {
        BillView view = order("10", "113");
        IDataModel model = view.getModel();

        FormHost.enter(view, "discounttype", "A", 0);
        // A rate of 120 is outside 0..100 for type "A", so it is replaced by 0 and the first
        // message is raised.
        FormHost.enter(view, "discountrate", new BigDecimal("120"), 0);
        assertDec("0", model.getValue("discountrate", 0));
        FormHost.enter(view, "discountrate", new BigDecimal("10"), 0);
        // A rate of 10% gives 1130 × 0.9 = 1017.
        assertDec("1017", model.getValue("amountandtax", 0));

        FormHost.enter(view, "discounttype", "C", 0);
        // 2000 is more than qty × price with tax (10 × 113 = 1130), so it is taken back and the
        // second message is raised. 226 is then accepted.
        FormHost.enter(view, "discountamount", new BigDecimal("2000"), 0);
        FormHost.enter(view, "discountamount", new BigDecimal("226"), 0);
        // A discount amount of 226 over qty 10 gives a unit discount of 22.6, and 1130 − 226
        // leaves 904.
        assertDec("22.6", model.getValue("discountrate", 0));
        assertDec("904", model.getValue("amountandtax", 0));
        assertEquals("tip: 折扣方式为“折扣率(%)”时，单位折扣(率)范围为：0≤单位折扣(率)≤100。", view.getMessages().get(0));
        assertEquals("tip: 折扣方式为“折扣额”时，折扣额不能大于“数量”乘以“含税单价”。", view.getMessages().get(1));
    }

    @Test
    void exchangeRateAndTaxFlagRecalculateTheWholeBill() {
        BillView view = order("10", "113");
        IDataModel model = view.getModel();
        // An exchange rate of 7 turns 1130 into 7910 in the local currency fields, at both row and
        // head level.
        FormHost.enter(view, "exchangerate", new BigDecimal("7"), 0);
        assertDec("7910", model.getValue("curamountandtax", 0));
        assertDec("7910", model.getValue("curtotalallamount"));

        FormHost.enter(view, "discounttype", "B", 0);
        // Type "B" with 105 is a unit discount. It fits under the price with tax of 113 but not
        // under the net price of 100.
        FormHost.enter(view, "discountrate", new BigDecimal("105"), 0);
        // Turning tax off would leave a unit discount of 105 above the price of 100, so istax is
        // set back to true and the row-1 tip is shown.
        FormHost.enter(view, "istax", false, 0);
        assertEquals(Boolean.TRUE, model.getValue("istax"));
        assertTrue(view.getMessages().contains("tip: “含税”切换为“否”时，物料明细第1行“单位折扣(率)”不能大于“单价”，请修改。"));
    }

    @Test
    void totalDiscountIsSpreadOverTheRows() {
        BillView view = order("10", "113");
        IDataModel model = view.getModel();
        // A second row of 2 × 113 = 226 is added, so the bill's price total is 1130 + 226 = 1356.
        int row = model.createNewEntryRow("billentry");
        FormHost.enter(view, "material", data.pump.getPkValue(), row);
        FormHost.enter(view, "qty", new BigDecimal("2"), row);
        FormHost.enter(view, "priceandtax", new BigDecimal("113"), row);

        // The operation opens the sm_discountamount dialog, which is taken as the last shown form.
        // Its close callback is then driven twice.
        view.invokeOperation("discountamount");
        FormShowParameter dialog = view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("sm_discountamount", dialog.getFormId());
        // 5000 is more than 1356, so this first answer is refused with the tip checked at the end.
        FormHost.closeChild(view, dialog, Map.of("discountamount", "5000"));
        // 135.6 is 10% of 1356. It is spread by row value: 10% of 1130 is 113 and 10% of 226 is
        // 22.6. The total with tax becomes 1356 − 135.6 = 1220.4.
        FormHost.closeChild(view, dialog, Map.of("discountamount", "135.6"));

        // Spreading the total discount sets each row to discount type "C".
        assertEquals("C", model.getValue("discounttype", 1));
        assertDec("113", model.getValue("discountamount", 0));
        assertDec("22.6", model.getValue("discountamount", 1));
        assertDec("1220.4", model.getValue("totalallamount"));
        assertTrue(view.getMessages().contains("tip: 整单“价格合计+折扣额”大于0时，总折扣额必须大于0且小于等于整单“价格合计+折扣额”。（赠品除外）"));
    }

    @Test
    void boundBillCachesUsableTaxRatesAndLocksAmounts() {
        // The parameter is saved before the bill opens, so the form reads it on load and copies it
        // into the page cache.
        SmDbParamServiceHelper.saveParam("sm_salorder_disablePropChange", "true");
        // The stored order has status "C" and no material names, so the assertions below show what
        // the form fills in or locks when it loads.
        BillView view = FormHost.openBill("sm_salorder", storedOrder("C").getPkValue());

        // The usable tax rates are cached as a quoted id string under "taxrate_filter". Only the
        // 13% rate is listed.
        assertEquals("\"" + data.vat13.getPkValue() + "\"", view.getPageCache().get("taxrate_filter"));
        assertEquals("true", view.getPageCache().get("disablePropChange"));
        assertFalse(view.isEnable("amount", 0));
        assertEquals("水泵", view.getModel().getValue("materialname", 0));
        // The client proxy records the calls sent to the grid. This one sets the editor properties
        // of the discountrate column.
        assertTrue(view.getClientViewProxy().getCalls().contains("billentry.setColEditorProp[discountrate, sc, 4]"));
    }

    @Test
    void batchFillAndBusinessCloseKeepGiftRowsAndLockRows() {
        BillView view = order("10", "113");
        IDataModel model = view.getModel();
        int gift = model.createNewEntryRow("billentry");
        FormHost.enter(view, "material", data.pump.getPkValue(), gift);
        FormHost.enter(view, "priceandtax", new BigDecimal("113"), gift);
        FormHost.enter(view, "ispresent", true, gift);
        // The gift row's rate is set on the model directly and not through FormHost.enter, so it
        // is 5 before the batch fill.
        model.setValue("discountrate", new BigDecimal("5"), gift);
        EntryGrid grid = view.getControl("billentry");
        // Batch fill copies the focused cell, row 0's discountrate, down the column. The focus
        // must be set first so the operation knows what to copy.
        grid.getEntryState().setFocusField("discountrate");
        grid.getEntryState().setFocusRow(0);

        view.invokeOperation("batchfillentry");
        // The gift row ends at 100 and not at row 0's value or the 5 set above, so batch fill
        // leaves gift rows with a full discount.
        assertDec("100", model.getValue("discountrate", gift));

        view.invokeOperation("save");
        // The bill is saved before the business close, and after the close the whole entry grid is
        // disabled.
        view.invokeOperation("bizclose");
        assertFalse(view.isEnable("billentry"));
    }

    @Test
    void billTypeAndBizTypeChangesStartTheRowsAgain() {
        BillView view = order("10", "113");
        IDataModel model = view.getModel();
        // The new business type's default line type is the service line type. A reset row should
        // get this type.
        DynamicObject otherBizType = TplData.save("bd_biztype", "number", "2101", "defaultlinetype", data.service);

        Object owner = ((DynamicObject) model.getValue("owner", 0)).getPkValue();
        // A second open order takes the same business type change before the first is answered.
        // The first view's owner must not be affected by it.
        BillView another = order("1", "113"); // another user's bill switches its business type meanwhile
        another.getModel().setValue("owner", TplData.save("bos_org", "number", "A2").getPkValue(), 0);

        FormHost.enter(view, "biztype", otherBizType.getPkValue(), 0);
        FormHost.enter(another, "biztype", otherBizType.getPkValue(), 0);
        // Cancel on the confirm puts the old business type back and keeps the row, its material
        // and its owner as they were.
        FormHost.answerConfirm(view, MessageBoxResult.Cancel);
        assertEquals(data.bizType.getPkValue(), ((DynamicObject) model.getValue("biztype")).getPkValue());
        assertEquals("水泵", model.getValue("materialname", 0));
        assertEquals(owner, ((DynamicObject) model.getValue("owner", 0)).getPkValue());

        FormHost.enter(view, "biztype", otherBizType.getPkValue(), 0);
        // OK on the confirm clears the rows down to one empty row, with the new default line type
        // and supplytrans false.
        FormHost.answerConfirm(view, MessageBoxResult.OK);
        assertEquals(1, model.getEntryRowCount("billentry"));
        assertNull(model.getValue("material", 0));
        assertEquals(data.service.getPkValue(), ((DynamicObject) model.getValue("linetype", 0)).getPkValue());
        assertFalse((Boolean) model.getValue("supplytrans", 0));

        DynamicObject otherBillType = TplData.save("bos_billtype", "number", "sm_SalesOrder_OTH_BT_S");
        FormHost.enter(view, "material", data.pump.getPkValue(), 0);
        // Changing the bill type clears the business type and resets the rows without a confirm.
        // The material entered just before is gone.
        FormHost.enter(view, "billtype", otherBillType.getPkValue(), 0);
        assertNull(model.getValue("biztype"));
        assertEquals(1, model.getEntryRowCount("billentry"));
        assertNull(model.getValue("material", 0));
    }

    @Test
    void materialChangeKeepsPricesWhenAnExtensionSaysSo() {
        BillView view = order("10", "113");
        IDataModel model = view.getModel();
        // The extension is keyed by this name and returns FALSE, so a material change keeps the
        // price fields.
        PluginProxy.register("SCMC_SM_BILL_ISCLEANPRICEFIELD",
                (ICleanFieldsCasePlugin) (newMaterial, oldMaterial, entity, params) -> Boolean.FALSE);
        DynamicObject valve = TplData.save("bd_materialsalinfo", "number", "M002",
                "masterid", TplData.save("bd_material", "number", "M002", "name", "阀门", "baseunit", data.box),
                "salesunit", data.box);

        // The new material brings its own name and sales unit. Qty is reset to 0 while priceandtax
        // keeps 113, so the head total is 0.
        FormHost.enter(view, "material", valve.getPkValue(), 0);
        assertEquals("阀门", model.getValue("materialname", 0));
        assertEquals(data.box.getPkValue(), ((DynamicObject) model.getValue("unit", 0)).getPkValue());
        assertDec("0", model.getValue("qty", 0));
        assertDec("113", model.getValue("priceandtax", 0));
        assertDec("0", model.getValue("totalallamount"));
    }

    @Test
    void lineTypeChangeAsksBeforeTheMaterialGoes() {
        BillView view = order("10", "113");
        IDataModel model = view.getModel();

        // A line type cannot be cleared, so entering null puts the goods line type back.
        FormHost.enter(view, "linetype", null, 0);
        assertEquals(data.goods.getPkValue(), ((DynamicObject) model.getValue("linetype", 0)).getPkValue());

        FormHost.enter(view, "linetype", data.service.getPkValue(), 0);
        // No on the confirm keeps the goods line type and the material.
        FormHost.answerConfirm(view, MessageBoxResult.No);
        assertEquals(data.goods.getPkValue(), ((DynamicObject) model.getValue("linetype", 0)).getPkValue());

        FormHost.enter(view, "linetype", data.service.getPkValue(), 0);
        // Yes on the confirm takes the service line type, clears the material and sets supplytrans
        // to false.
        FormHost.answerConfirm(view, MessageBoxResult.Yes);
        assertNull(model.getValue("material", 0));
        assertFalse((Boolean) model.getValue("supplytrans", 0));
    }

    @Test
    void clearedNamesAndDatesComeBackAndLotNumberNeedsTheLotFile() {
        BillView view = order("10", "113");
        IDataModel model = view.getModel();
        DynamicObject lot = TplData.save("bd_lot", "number", "L001", "material", data.pump.getDynamicObject("masterid"));
        FormHost.enter(view, "bizdate", TplData.date("2024-03-01"), 0);

        // Picking a lot fills the lot number from it. Typing a different lot number then clears
        // the lot reference.
        FormHost.enter(view, "lot", lot.getPkValue(), 0);
        assertEquals("L001", model.getValue("lotnumber", 0));
        FormHost.enter(view, "lotnumber", "L002", 0);
        assertNull(model.getValue("lot", 0));
        // A blank material name is filled again from the material. A cleared business date is
        // restored to its previous value.
        FormHost.enter(view, "materialname", " ", 0);
        assertEquals("水泵", model.getValue("materialname", 0));
        FormHost.enter(view, "bizdate", null, 0);
        assertEquals(TplData.date("2024-03-01"), model.getValue("bizdate"));

        // Clicking the lot number field raises the tip that the lot master file is not enabled.
        FormHost.click(view, "lotnumber");
        assertTrue(view.getMessages().contains("tip: 未启用批号主档。"));
    }

    @Test
    void lookUpListsAreFilteredByBillTypeBizTypeAndDate() {
        BillView empty = FormHost.openNew("sm_salorder");
        // Without a bill type, the business type lookup does not open. The returned parameter is
        // null and a tip asks for the bill type.
        assertNull(FormHost.clickF7(empty, "biztype", 0));
        assertEquals("tip: 请选择单据类型。", empty.getMessages().get(0));

        BillView view = order("10", "113");
        // On a new order the tax rate lookup is limited to the ids valid on the bill date, which
        // is today. Only the 13% rate qualifies.
        assertEquals("[id in [" + data.vat13.getPkValue() + "]]", // dated today
                FormHost.clickF7(view, "taxrateid", 0).getListFilterParameter().toString());
        FormHost.enter(view, "bizdate", TplData.date("2024-03-01"), 0);
        assertEquals("[id in [" + data.bizType.getPkValue() + "]]",
                FormHost.clickF7(view, "biztype", 0).getListFilterParameter().toString());
        assertEquals("[id in [" + data.goods.getPkValue() + "]]",
                FormHost.clickF7(view, "linetype", 0).getListFilterParameter().toString());
        assertEquals("[id in [" + data.vat13.getPkValue() + "]]",
                FormHost.clickF7(view, "taxrateid", 0).getListFilterParameter().toString());
        // The material lookup gets exactly two QFilters.
        assertEquals(2, FormHost.clickF7(view, "material", 0).getListFilterParameter().getQFilters().size());
        FormHost.enter(view, "bizdate", TplData.date("2018-01-01"), 0); // before any rate is valid
        // "1=-1" can never be true, so when no tax rate is valid on the date the lookup shows
        // nothing.
        assertEquals("[1=-1]", FormHost.clickF7(view, "taxrateid", 0).getListFilterParameter().toString());
    }

    @Test
    void wbsBringsItsProjectAnotherProjectDropsTheWbsAndAnotherWarehouseDropsTheLocation() {
        BillView view = order("10", "113");
        IDataModel model = view.getModel();
        DynamicObject p1 = TplData.save("bd_project", "number", "P1");
        DynamicObject p2 = TplData.save("bd_project", "number", "P2");
        DynamicObject wbs = TplData.save("bd_wbs", "number", "P1.01", "project", p1);
        // Entering a WBS fills the row's project from the WBS record. The WBS lookup is then
        // limited to that project.
        FormHost.enter(view, "wbs", wbs.getPkValue(), 0);
        assertEquals(p1.getPkValue(), ((DynamicObject) model.getValue("project", 0)).getPkValue());
        assertEquals(wbs.getPkValue(), ((DynamicObject) model.getValue("wbs", 0)).getPkValue());
        assertEquals("[project = [" + p1.getPkValue() + "]]",
                FormHost.clickF7(view, "wbs", 0).getListFilterParameter().toString());
        // A project that is not the WBS's own project clears the WBS.
        FormHost.enter(view, "project", p2.getPkValue(), 0);
        assertNull(model.getValue("wbs", 0));

        // Without a warehouse, the location lookup does not open and a tip asks for the row's
        // warehouse.
        assertNull(FormHost.clickF7(view, "location", 0));
        assertTrue(view.getMessages().contains("tip: 请选择当前行的仓库信息。"));
        DynamicObject location = TplData.save("bd_location", "number", "A-01");
        // The warehouse lists its locations in an "entryentity" collection. The location lookup is
        // limited to the ids in it.
        DynamicObjectCollection locations = new DynamicObjectCollection(new DynamicObjectType("entryentity", true), null);
        locations.addNew().set("location", location);
        DynamicObject warehouse = TplData.save("bd_warehouse", "number", "W1", "entryentity", locations);
        FormHost.enter(view, "warehouse", warehouse.getPkValue(), 0);
        assertEquals("[id in [" + location.getPkValue() + "]]",
                FormHost.clickF7(view, "location", 0).getListFilterParameter().toString());
        FormHost.enter(view, "location", location.getPkValue(), 0);
        // Changing to a warehouse with no locations clears the chosen location.
        FormHost.enter(view, "warehouse", TplData.save("bd_warehouse", "number", "W2").getPkValue(), 0);
        assertNull(model.getValue("location", 0));
    }

    @Test
    void copyDropsAnInvalidSalespersonAndDeletingRowsUpdatesTotals() {
        // The salesperson is saved as invalid, so copying the order must drop it.
        DynamicObject operator = TplData.save("bd_operator", "number", "S01", "invalid", true,
                "operatorid", TplData.save("bos_user", "phone", "13800000000"));
        DynamicObject stored = storedOrder("C");
        stored.set("operator", operator);
        // The rows carry local-currency amounts of 50 and 30 but no other amounts. A copy
        // recomputes the head total to 80.
        stored.getDynamicObjectCollection("billentry").get(0).set("curamountandtax", new BigDecimal("50"));
        stored.getDynamicObjectCollection("billentry").get(1).set("curamountandtax", new BigDecimal("30"));
        BillView view = FormHost.openBill("sm_salorder", TplData.save(stored).getPkValue());
        IDataModel model = view.getModel();

        view.invokeOperation("copy");
        assertNull(model.getValue("operator"));
        assertDec("80", model.getValue("curtotalallamount"));

        FormHost.enter(view, "priceandtax", new BigDecimal("113"), 0);
        FormHost.enter(view, "qty", new BigDecimal("1"), 0);
        // Row 0's qty is 1 at 113, and row 1 has no price. Deleting row 0 therefore brings the
        // head total down to 0.
        model.deleteEntryRow("billentry", 0);
        assertDec("0", model.getValue("totalallamount"));
    }

    @Test
    void rowTerminateNeedsRightsAndAnAuditedBillAndReleasesReservations() {
        List<Object[]> released = new ArrayList<>();
        // The reservation release service is replaced so that each call is recorded with its
        // arguments.
        DispatchServiceHelper.register("mpscmm/mscommon/MpsReserveService/doReleaseReserveByEntryIds", args -> {
            released.add(args);
            return new OperationResult();
        });
        // A bill with status "A" is refused with the tip that only audited bills can be
        // row-terminated.
        BillView draft = FormHost.openBill("sm_salorder", storedOrder("A").getPkValue());
        ((EntryGrid) draft.getControl("billentry")).selectRows(new int[] {0}, 0);
        assertFalse(FormHost.clickItem(draft, "tbmainentry", "rowterminate"));
        assertEquals("tip: 单据状态为“已审核”才能操作。", draft.getMessages().get(0));

        DynamicObject bill = storedOrder("C");
        BillView view = FormHost.openBill("sm_salorder", bill.getPkValue());
        ((EntryGrid) view.getControl("billentry")).selectRows(new int[] {0}, 0);
        // Denying the right makes the click fail and adds the "no permission" error. allowAll then
        // lets the same click go through.
        PermissionServiceHelper.deny(null, "sm_salorder", "rowterminate");
        assertFalse(FormHost.clickItem(view, "tbmainentry", "rowterminate"));
        PermissionServiceHelper.allowAll();
        assertTrue(FormHost.clickItem(view, "tbmainentry", "rowterminate"));

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sm_salorder", null);
        // Only the selected row 0 moves to terminate status "B". Row 1 stays "A", and one release
        // call is made.
        assertEquals("B", saved.getDynamicObjectCollection("billentry").get(0).getString("rowterminatestatus"));
        assertEquals("A", saved.getDynamicObjectCollection("billentry").get(1).getString("rowterminatestatus"));
        assertEquals(1, released.size());
        assertEquals(List.of("error: 无操作权限。", "success: 行终止操作成功。"), view.getMessages());
        // The operation log records the row terminate against bill number XSDD-01.
        assertEquals("编号“XSDD-01”，“行终止”成功。",
                QueryServiceHelper.queryOne("bos_log_operation", "opdescription", null).getString("opdescription"));
    }

    @Test
    void rowUnterminateGoesOnAfterACreditWarningAndCommitsTheCredit() {
        List<Object> committed = new ArrayList<>();
        // The three credit service calls are stubbed. The credit check asks for a warning answer,
        // and the commit step records its first argument.
        DispatchServiceHelper.register("scmc/ccm/CreditService/needInvokeCredit", args -> Boolean.TRUE);
        DispatchServiceHelper.register("scmc/ccm/CreditService/checkCredit",
                args -> List.of(Map.of("message", "超出信用额度，是否继续？", "messageType", "warning")));
        DispatchServiceHelper.register("scmc/ccm/CreditService/execUpdateAndReleaseLocks", args -> committed.add(args[0]));
        DynamicObject bill = storedOrder("C");
        // Row 1 is stored already terminated, so it can be unterminated.
        bill.getDynamicObjectCollection("billentry").get(1).set("rowterminatestatus", "B");
        BillView view = FormHost.openBill("sm_salorder", TplData.save(bill).getPkValue());
        ((EntryGrid) view.getControl("billentry")).selectRows(new int[] {1}, 1);

        // The click succeeds but stops at the credit warning. Answering Yes lets the unterminate
        // go on.
        assertTrue(FormHost.clickItem(view, "tbmainentry", "rowunterminate"));
        assertEquals("超出信用额度，是否继续？", view.getConfirms().get(0).getMessage());
        FormHost.answerConfirm(view, MessageBoxResult.Yes);

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sm_salorder", null);
        assertEquals("A", saved.getDynamicObjectCollection("billentry").get(1).getString("rowterminatestatus"));
        // The credit commit gets a key built from the request's trace id, and it is called once.
        assertEquals(List.of("CCM:CREDIT:UPDATE:" + RequestContext.get().getTraceId()), committed);
    }

    /** A stored order of the org in this status with two rows of the pump (no material name stored). */
    private DynamicObject storedOrder(String status) {
        // The bill is built from the entity's dynamic object type, so fields not set here keep
        // their defaults.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sm_salorder");
        bill.set("billno", "XSDD-01");
        bill.set("org", data.org);
        bill.set("billstatus", status);
        bill.set("closestatus", "A");
        bill.set("settlecurrency", data.cny);
        bill.set("bizdate", TplData.date("2024-03-01"));
        // Two identical pump rows are added, each open and not terminated. Tests read and change
        // them by index 0 and 1.
        for (int i = 0; i < 2; i++) {
            DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
            row.set("material", data.pump);
            row.set("rowclosestatus", "A");
            row.set("rowterminatestatus", "A");
        }
        // The saved bill is returned so tests can use its primary key or change it and save it
        // again.
        return TplData.save(bill);
    }
}
