/*
 * Drives the sales order form through FormHost as a user would: entering fields and clicking rows,
 * toolbar items and look-ups. It checks how the form plugin fills, locks and clears fields, builds
 * delivery and receipt plans, computes amounts, opens related forms and reports, and imports
 * orders. Most tests begin from OrderData.order(), which leaves one pump row with the given qty
 * and price with tax, or from reopen(), which saves and reopens the stored bill so load-time
 * behaviour is seen. The import tests pass maps from importBill and importRow, whose number
 * references match the numbers OrderData saves.
 */
package kd.scmc.sm.formplugin.order;

import static kd.scmc.sm.formplugin.order.OrderData.dec;
import static kd.scmc.sm.formplugin.order.OrderData.order;
import static kd.scmc.sm.formplugin.order.OrderData.ref;
import static kd.scmc.sm.formplugin.order.OrderData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormHost;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class SalesOrderPluginTest {

    @BeforeEach
    void setUp() {
        OrderData.store();
    }

    /**
     * Compares by value with compareTo, so scale is ignored and "10" matches 10.00; a null actual
     * throws NullPointerException.
     */
    private static boolean is(String expected, BigDecimal actual) {
        return new BigDecimal(expected).compareTo(actual) == 0;
    }

    /** The order saved with its rows, opened again as stored. */
    private static BillView reopen(BillView view) {
        // Saves first so the bill has a primary key, then returns a new view of the stored bill;
        // assertions after this go against the returned view.
        view.invokeOperation("save");
        return FormHost.openBill("sm_salorder", view.getPkId());
    }

    @Test
    void newRowsAreOwnedByTheStockOrgsBooksOrBySupplierUnderVmi() {
        IDataModel blank = FormHost.openNew("sm_salorder").getModel(); // a user's new order: one empty row
        assertEquals(List.of(1, "bos_org", OrderData.ORG), List.of(blank.getEntryRowCount("billentry"),
                blank.getValue("ownertype", 0), ((DynamicObject) blank.getValue("owner", 0)).getPkValue()));
        // order() keeps the single row a new order opens with; that row is owned by the sales org
        // ORG under owner type bos_org.
        BillView view = order("10", "113");
        IDataModel model = view.getModel();
        assertEquals("0", model.getValue("billcretype"));
        assertEquals("bos_org", model.getValue("ownertype", 0));
        assertEquals(OrderData.ORG, ((DynamicObject) model.getValue("owner", 0)).getPkValue());

        // Switching to the VMI business type (domain 6) turns every row's owner type to supplier,
        // including rows added afterwards, and locks the owner type.
        FormHost.enter(view, "biztype", OrderData.BIZ_VMI, 0);
        model.createNewEntryRow("billentry");
        assertEquals("bd_supplier", model.getValue("ownertype", 0));
        assertEquals("bd_supplier", model.getValue("ownertype", 1));
        assertFalse(view.isEnable("ownertype", 0));
        // This supplier has enablevmi and the status values set here, and it passes every filter
        // of the owner look-up opened on row 1.
        DynamicObject supplier = save("bd_supplier", "number", "V001", "enablevmi", true, "status", "C", "enable", "1",
                "supplier_status", save("bd_supplierstatus", "number", "ZCGYS"));
        ListShowParameter owners = FormHost.clickF7(view, "owner", 1);
        assertEquals("bd_supplier", owners.getBillFormId());
        assertTrue(passes(owners, supplier));
        FormHost.enter(view, "owner", supplier.getPkValue(), 1);
        assertEquals("V001", ((DynamicObject) model.getValue("owner", 1)).getString("number"));
    }

    @Test
    void boundBillShowsItsInputsChangeButtonsAndLocks() {
        // With the enablexssalorderbill parameter on, the reopened bill shows bizchange and hides
        // bar_change.
        SystemParamServiceHelper.setBillParameter("sm_salorder", "enablexssalorderbill", Boolean.TRUE);
        BillView view = order("10", "113");
        IDataModel model = view.getModel();
        model.createNewEntryRow("billentry");
        // These values are set inside beginInit/endInit and then saved. On reopening, row 1, a
        // service line with supply transfer on, comes back with supplytrans false and locked.
        model.beginInit();
        model.setValue("ispayrate", true);
        model.setValue("srcbillentity", "sm_quotationbill", 0);
        model.setValue("srcbillentity", "conm_salcontract", 1);
        model.setValue("material", OrderData.PUMP, 1);
        model.setValue("linetype", OrderData.SERVICE, 1);
        model.setValue("supplytrans", true, 1);
        model.endInit();

        view = reopen(view);

        // With ispayrate on, plan amounts are locked and only the rates stay editable.
        assertFalse(view.isEnable("r_recadvanceamount", 0));
        assertTrue(view.isEnable("r_recadvancerate", 0));
        assertFalse(view.isEnable("customer"));
        assertTrue(view.isVisible("bizchange") && !view.isVisible("bar_change"));
        assertFalse(view.isEnable("settlecurrency"));
        assertTrue(view.isEnable("taxamount", 0));
        assertFalse(view.isVisible("shipmentinvoice"));
        assertEquals(Boolean.FALSE, view.getModel().getValue("supplytrans", 1));
        assertFalse(view.isEnable("supplytrans", 1));
    }

    @Test
    void newDeliveryPlanRowTakesTheQuantityLeft() {
        BillView view = order("10", "113");
        IDataModel model = view.getModel();
        FormHost.clickRow(view, "billentry", 0);
        // A new plan row takes the material row's whole quantity, its unit and its delivery date.
        // After the first row is set to 6 of the 10, the next row gets the remaining 4.
        model.createNewEntryRow("orderdeliverentry");
        assertTrue(is("10", dec(model, "d_planqty", 0)));
        assertEquals(OrderData.PCS, ((DynamicObject) model.getValue("d_planunit", 0)).getPkValue());
        assertEquals(model.getValue("deliverydate", 0), model.getValue("d_plandate", 0));

        model.setValue("d_planqty", new BigDecimal(6), 0);
        model.createNewEntryRow("orderdeliverentry");
        assertTrue(is("4", dec(model, "d_planqty", 1)));
    }

    @Test
    void newReceiptPlanRowIsAllocatedByRate() {
        BillView view = order("10", "113");
        IDataModel model = view.getModel();
        // ispayrate makes the plan rate-driven: the amount is locked, and 30 % and 70 % of the
        // 1130 total give 339 and 791.
        FormHost.enter(view, "ispayrate", true, 0);
        model.createNewEntryRow("recplanentry");
        assertFalse(view.isEnable("r_recadvanceamount", 0));

        FormHost.enter(view, "r_recadvancerate", new BigDecimal(30), 0);
        model.createNewEntryRow("recplanentry");
        FormHost.enter(view, "r_recadvancerate", new BigDecimal(70), 1);
        assertTrue(is("339", dec(model, "r_recadvanceamount", 0)));
        assertTrue(is("791", dec(model, "r_recadvanceamount", 1)));
        assertTrue(is("791", dec(model, "r_unremainamount", 1)));

        // After row 1 is deleted and rec_deleteentry runs, row 0's unallocated amount is its own
        // 339.
        model.deleteEntryRow("recplanentry", 1);
        view.invokeOperation("rec_deleteentry");
        assertTrue(is("339", dec(model, "r_unremainamount", 0)));
    }

    @Test
    void clickingAMaterialRowGivesThePlanItsUnit() {
        BillView view = order("10", "113");
        IDataModel model = view.getModel();
        FormHost.clickRow(view, "billentry", 0);
        model.createNewEntryRow("orderdeliverentry");
        model.beginInit();
        // The unit is set to box inside init; clicking the material row again then gives the
        // existing plan row the box unit.
        model.setValue("unit", OrderData.BOX, 0);
        model.endInit();

        FormHost.clickRow(view, "billentry", 0);

        assertEquals(OrderData.BOX, ((DynamicObject) model.getValue("d_planunit", 0)).getPkValue());
    }

    @Test
    void logisticsInfoOpensNewOrTheOrdersRecord() {
        BillView view = reopen(order("10", "113"));
        // On the first click no logistics record exists, so a new one opens modally with the
        // order's id as a parameter. The record saved next uses that id, so the second click opens
        // it for editing.
        FormHost.clickItem(view, "bar_audit", "bar_logistics");
        save("sm_logisticsinfo", "id", view.getPkId());
        FormHost.clickItem(view, "bar_audit", "bar_logistics");

        BillShowParameter first = (BillShowParameter) view.getShownForms().get(0);
        BillShowParameter second = (BillShowParameter) view.getShownForms().get(1);
        assertEquals("sm_logisticsinfo", first.getFormId());
        assertEquals(OperationStatus.ADDNEW, first.getStatus());
        assertEquals(ShowType.Modal, first.getOpenStyle().getShowType());
        assertEquals(view.getPkId(), first.getCustomParam("id"));
        assertEquals(OperationStatus.EDIT, second.getStatus());
        assertEquals(view.getPkId(), second.getPkId());
    }

    @Test
    void historicalPriceReportNeedsSelectedMaterials() {
        BillView view = order("10", "113");
        // The first click has no selected row and only records the tip. The report opened once row
        // 0 is selected filters on the master material MASTER, not the sales info PUMP, and on the
        // order's org.
        FormHost.clickItem(view, "tbmainentry", "historicalpricequery");
        ((EntryGrid) view.getControl("billentry")).selectRows(0);
        FormHost.clickItem(view, "tbmainentry", "historicalpricequery");

        assertEquals("tip: 请选择物料明细分录行。", view.getMessages().get(0));
        ReportShowParameter report = (ReportShowParameter) view.getShownForms().get(0);
        assertEquals("sal_historicalprice_new", report.getFormId());
        assertEquals(Set.of(OrderData.MASTER), report.getQueryParam().getFilter().getValue("materialfield"));
        assertEquals(OrderData.ORG, report.getQueryParam().getFilter().getValue("orgfield"));
        assertEquals("1", report.getQueryParam().getCustomParam().get("isFormBill"));
    }

    @Test
    void productConfigurationOpensForAConfiguredMaterialAndTakesTheCodeBack() {
        BillView view = order("10", "113");
        // Clicked before any row is clicked, selconfig only gives a tip. The configuration form
        // then gets the master material and the row's stock org as strings, and closing it with
        // configCodeBack writes that code into row 0's configuredcode.
        FormHost.clickItem(view, "tbmainentry", "selconfig");
        FormHost.clickRow(view, "billentry", 0);
        FormHost.clickItem(view, "tbmainentry", "selconfig");
        Object code = save("bd_configuredcode", "number", "CFG1").getPkValue();
        FormShowParameter config = view.getShownForms().get(0);
        FormHost.closeChild(view, config, new HashMap<>(Map.of("configCodeBack", code)));

        assertEquals("tip: 请选择一条物料分录，再进行选配。", view.getMessages().get(0));
        assertEquals("pdm_productconfig", config.getFormId());
        assertEquals(String.valueOf(OrderData.MASTER), config.getCustomParam("material"));
        assertEquals(String.valueOf(OrderData.STOCK_ORG), config.getCustomParam("org"));
        assertEquals(code, ((DynamicObject) view.getModel().getValue("configuredcode", 0)).getPkValue());
    }

    @Test
    void executionReportPrefersTheNewReportThenTheOldOne() {
        BillView view = reopen(order("10", "113"));
        // Three clicks: the first opens the new report, and after the first menu denial the old
        // one opens with its own permission item. After the second denial an error is raised,
        // which is the third message because each shown form also records one.
        FormHost.clickItem(view, "bar_audit", "biz_billexecquery");
        PermissionServiceHelper.denyMenu("/JJVQ13HQZAJ", "1565953166313259008");
        FormHost.clickItem(view, "bar_audit", "biz_billexecquery");
        PermissionServiceHelper.denyMenu("/JJVQ13HQZAJ", "/ZLCCDN=TGKQ");
        FormHost.clickItem(view, "bar_audit", "biz_billexecquery");

        ReportShowParameter fresh = (ReportShowParameter) view.getShownForms().get(0);
        ReportShowParameter old = (ReportShowParameter) view.getShownForms().get(1);
        assertEquals("sm_salorderbillrpt_new", fresh.getFormId());
        assertEquals(List.of(OrderData.ORG), fresh.getQueryParam().getFilter().getValue("head_org"));
        assertEquals("sm_salorderbillrpt", old.getFormId());
        assertEquals(OrderData.ORG, old.getQueryParam().getFilter().getValue("orgfield"));
        assertEquals("47150e89000000ac", old.getPermissionItemId());
        assertEquals("error: 无“订单执行查询报表”的“查询”权限，请联系管理员。", view.getMessages().get(2));
    }

    @Test
    void virtualBillRowsCannotBeTerminated() {
        BillView view = order("10", "113");
        // The virtual-bill flag is saved, submitted and audited before the row action is tried.
        view.getModel().setValue("isvirtualbill", true);
        view = reopen(view);
        view.invokeOperation("submit");
        view.invokeOperation("audit");
        FormHost.clickRow(view, "billentry", 0);
        // With rowterminate denied under a null org, the click fails; it records the permission
        // error first and then a second error about the bill.
        PermissionServiceHelper.deny(null, "sm_salorder", "rowterminate");

        assertFalse(FormHost.clickItem(view, "tbmainentry", "rowterminate"));
        assertEquals("error: 无操作权限。", view.getMessages().get(0));
        assertTrue(view.getMessages().get(1).startsWith("error: 单据"));
    }

    @Test
    void deliveryPlanIsGeneratedAndRegeneratedOnConfirm() {
        // With quantity 0, generating the plan adds no row. Quantity 10 then gives one row of 10.
        // A third click, with a plan already there, stops at a confirmation, and answering Yes
        // leaves a single row of change type B.
        BillView view = order("0", "113");
        IDataModel model = view.getModel();
        FormHost.clickRow(view, "billentry", 0);
        FormHost.clickItem(view, "tbmainentry", "gendeliverplan");
        assertEquals(0, model.getEntryRowCount("orderdeliverentry"));

        FormHost.enter(view, "qty", BigDecimal.TEN, 0);
        FormHost.clickItem(view, "tbmainentry", "gendeliverplan");
        assertTrue(is("10", dec(model, "d_planqty", 0)));
        assertFalse(FormHost.clickItem(view, "tbmainentry", "gendeliverplan"));
        FormHost.answerConfirm(view, MessageBoxResult.Yes);

        assertEquals(1, model.getEntryRowCount("orderdeliverentry"));
        assertEquals("B", model.getValue("delentrychangetype", 0));
        assertTrue(view.getMessages().get(0).startsWith("confirm: 物料编码、计量单位和数量存在空值。"));
    }

    @Test
    void deliveryPlanRowButtonsNeedAMaterialRowThatIsNotCancelled() {
        BillView view = order("10", "113");
        IDataModel model = view.getModel();
        // Each of the three refusals adds one message, in order: the toolbar click with no
        // material row clicked, plan_newentry with current row -1, and plan_deleteentry on a row
        // whose change type is C.
        assertFalse(FormHost.clickItem(view, "tbdeliverentry", "plan_addrow"));
        model.setEntryCurrentRowIndex("billentry", -1);
        assertFalse(view.invokeOperation("plan_newentry").isSuccess());
        model.setEntryCurrentRowIndex("billentry", 0);
        model.setValue("entrychangetype", "C", 0);
        assertFalse(view.invokeOperation("plan_deleteentry").isSuccess());

        assertEquals(List.of("tip: 请选择物料明细分录行。", "error: 请先选定物料明细行，再新增发货计划。",
                "tip: 当前物料明细的变更方式为“取消”，不允许执行当前操作。"), view.getMessages());
    }

    @Test
    void changeNeedsTheRightToAddChangeBillsAndOpensTheChangeBillTheParameterPicks() {
        BillView view = reopen(order("10", "113"));
        // Before audit the change fails. After audit it opens sm_xsalorder, and once
        // enablexssalorderbill is on it opens sm_xssalorder, whose srcid is the order and which
        // holds the order's single row.
        assertFalse(view.invokeOperation("change").isSuccess());
        view.invokeOperation("submit");
        view.invokeOperation("audit");
        assertTrue(view.invokeOperation("change").isSuccess());
        SystemParamServiceHelper.setBillParameter("sm_salorder", "enablexssalorderbill", Boolean.TRUE);
        assertTrue(view.invokeOperation("change").isSuccess());
        List<FormShowParameter> shown = view.getShownForms();
        assertEquals(List.of("sm_xsalorder", "sm_xssalorder"), List.of(shown.get(0).getFormId(), shown.get(1).getFormId()));
        BillView changeBill = (BillView) FormHost.open(shown.get(1));
        assertEquals(view.getPkId(), changeBill.getModel().getValue("srcid"));
        assertEquals(1, changeBill.getModel().getEntryRowCount("billentry"));

        PermissionServiceHelper.deny(OrderData.ORG, "sm_xsalorder", "47156aff000000ac");
        assertFalse(view.invokeOperation("change").isSuccess());
        assertEquals("message: 无销售订单变更单新增权，请联系管理员。", view.getMessages().get(view.getMessages().size() - 1));
    }

    @Test
    void advanceReceiptsAreMatchedOnceThePlanHasASettlementOrg() {
        BillView view = reopen(order("10", "113"));
        IDataModel model = view.getModel();
        model.createNewEntryRow("recplanentry");
        // Without a settlement org on the plan row, matching fails with a tip. With one, plus a
        // paying customer, matchamount opens sm_recmatch carrying the customer's name and
        // settlement org number 1001, and matchrecord opens the sm_somatch list.
        assertFalse(view.invokeOperation("matchamount").isSuccess());
        model.setValue("r_recsettleorg", OrderData.ORG, 0);
        model.setValue("payingcustomer", OrderData.CUSTOMER);
        view.invokeOperation("matchamount");
        view.invokeOperation("matchrecord");

        assertEquals("tip: 请维护收款计划分录行的结算组织后再匹配预收款。", view.getMessages().get(0));
        FormShowParameter match = view.getShownForms().get(0);
        assertEquals("sm_recmatch", match.getFormId());
        assertEquals("HXLBFZ-XSDDYSK", match.getCustomParam("wfGroupNum"));
        assertEquals("广州宏达贸易", match.getCustomParam("customer"));
        assertEquals("1001", match.getCustomParam("settleorgnumber"));
        assertEquals("sm_somatch", ((ListShowParameter) view.getShownForms().get(1)).getBillFormId());
    }

    @Test
    void auditOfAnOrderControllingDeliveryRecordsTheFeature() {
        BillView view = order("10", "113");
        view.getModel().createNewEntryRow("recplanentry");
        // An order whose plan row has r_controlsend set to sm_salorder gets one sm_featureopdata
        // row once it is saved, submitted and audited.
        view.getModel().setValue("r_controlsend", "sm_salorder", 0);
        for (String op : new String[] {"save", "submit", "audit"}) {
            assertTrue(view.invokeOperation(op).isSuccess());
        }
        assertEquals("销售订单", QueryServiceHelper.queryOne("sm_featureopdata", "feature", null).getString("feature"));
    }

    @Test
    void saveRelocksOwnerTypeAndAFailedSubmitRebindsTheRows() {
        BillView view = order("10", "113");
        IDataModel model = view.getModel();
        model.beginInit();
        model.setValue("biztype", OrderData.BIZ_VMI);
        model.setValue("linetype", OrderData.SERVICE, 0);
        model.setValue("supplytrans", true, 0);
        model.endInit();
        // VMI with a service line and supply transfer set inside init: saving keeps the owner type
        // locked, and a second submit fails and resets supplytrans to false.
        view.invokeOperation("save");
        assertFalse(view.isEnable("ownertype", 0));

        view.invokeOperation("submit");
        assertFalse(view.invokeOperation("submit").isSuccess());
        assertEquals(Boolean.FALSE, model.getValue("supplytrans", 0));
    }

    @Test
    void preInvoicingOpensTheApplicationsOrTheReceivables() {
        // The stubbed service returns original id 501. The onlytax option opens that application,
        // and allamount opens a receivable whose first entry points back to the order.
        DispatchServiceHelper.register("fi/ar/AutoGenerateOriginalService/getOriginalIds",
                args -> Map.of("success", true, "originalIds", Set.of(501L)));
        BillView view = reopen(order("10", "113"));
        OperateOption onlyTax = OperateOption.create();
        onlyTax.setVariableValue("PreOriginalParam", "onlytax");
        view.invokeOperation("preinvoicing", onlyTax);
        OperateOption allAmount = OperateOption.create();
        allAmount.setVariableValue("PreOriginalParam", "allamount");
        view.invokeOperation("preinvoicing", allAmount);

        BillShowParameter application = (BillShowParameter) view.getShownForms().get(0);
        assertEquals("sim_original_bill", application.getFormId());
        assertEquals(501L, application.getPkId());
        BillShowParameter receivable = (BillShowParameter) view.getShownForms().get(1);
        assertEquals("ar_finarbill", receivable.getFormId());
        DynamicObject arBill = BusinessDataServiceHelper.loadSingle(receivable.getPkId(), "ar_finarbill", null);
        assertEquals(view.getPkId(), arBill.getDynamicObjectCollection("entry").get(0).get("srcbillid"));
    }

    /**
     * allMatch is true for a look-up with no filters, so passes() only shows exclusion when some
     * filter rejects the row; a null look-up throws NullPointerException.
     */
    private static boolean passes(ListShowParameter f7, DynamicObject row) {
        return f7.getListFilterParameter().getAllFilters().stream().allMatch(filter -> filter.test(row));
    }

    @Test
    void lookUpsAreFilteredByTheOrderAndItsControls() {
        DynamicObject blocked = save("bd_customer", "number", "C002", "bizfunction", "1", "blockedorder", "0");
        DynamicObject other = save("bd_materialsalinfo", "number", "M009", "enable", "1");
        // Sales data control rule tying ORG, the customer and the pump. While the rule names the
        // customer, the customer look-up rejects C002; once the customer is cleared and the rule
        // saved again, C002 passes.
        DynamicObject rule = save("sm_saledatactrl", "org", OrderData.ORG, "customer", OrderData.CUSTOMER,
                "material", OrderData.PUMP);
        DynamicObject w1 = save("bd_warehouse", "number", "W1");
        DynamicObject w2 = save("bd_warehouse", "number", "W2");
        // The stub returns only W1's id, so the warehouse look-up accepts W1 and rejects W2.
        DispatchServiceHelper.register("scmc/im/InvService/getAllWarehouseIDs", args -> new Long[] {(Long) w1.getPkValue()});
        BillView blank = FormHost.openNew("sm_salorder");
        blank.getModel().createNewEntryRow("billentry");
        blank.getModel().beginInit();
        // With no sales org, the stock org look-up does not open, and the blank bill records a tip
        // asking for one.
        blank.getModel().setValue("org", null);
        blank.getModel().endInit();
        assertNull(FormHost.clickF7(blank, "e_stockorg", 0));
        BillView view = order("10", "113");
        view.getModel().setValue("supplytrans", true, 0);
        view.getModel().setValue("entrysettleorg", OrderData.ORG, 0);

        ListShowParameter customer = FormHost.clickF7(view, "customer", 0);
        ListShowParameter material = FormHost.clickF7(view, "material", 0);
        ListShowParameter warehouse = FormHost.clickF7(view, "warehouse", 0);
        ListShowParameter owner = FormHost.clickF7(view, "owner", 0);
        ListShowParameter purOrg = FormHost.clickF7(view, "purorg", 0);
        ListShowParameter priceList = FormHost.clickF7(view, "pricelist", 0);
        // The price lists are saved after the look-up opened, and passes() tests them against its
        // filters afterwards. The list with a customer row for C002 is rejected, and the one with
        // no customer rows is accepted.
        DynamicObject forAnyone = save("sm_salepricelist", "org", ref("bos_org", OrderData.ORG), "currency", ref("bd_currency", OrderData.CNY));
        DynamicObject forOthers = save("sm_salepricelist", "org", ref("bos_org", OrderData.ORG), "currency", ref("bd_currency", OrderData.CNY));
        forOthers.getDynamicObjectCollection("customerentryentity").addNew().set("customer", blocked);
        assertTrue(passes(customer, ref("bd_customer", OrderData.CUSTOMER)) && !passes(customer, blocked));
        assertTrue(passes(material, ref("bd_materialsalinfo", OrderData.PUMP)) && !passes(material, other));
        assertTrue(passes(warehouse, w1) && !passes(warehouse, w2));
        assertTrue(passes(owner, ref("bos_org", OrderData.ORG)) && !passes(owner, ref("bos_org", OrderData.STOCK_ORG)));
        assertTrue(passes(purOrg, ref("bos_org", OrderData.PUR_ORG)) && !passes(purOrg, ref("bos_org", OrderData.ORG)));
        assertTrue(passes(priceList, forAnyone) && !passes(priceList, forOthers));
        // With supply transfer on and no purchase org, the supplier look-up does not open, and the
        // last message asks for a purchase org.
        assertNull(FormHost.clickF7(view, "supplier", 0));
        assertEquals(List.of("tip: 请选择销售组织。"), blank.getMessages());
        assertEquals("tip: 请选择采购组织。", view.getMessages().get(view.getMessages().size() - 1));
        rule.set("customer", null);
        SaveServiceHelper.save(new DynamicObject[] {rule});
        assertTrue(passes(FormHost.clickF7(view, "customer", 0), blocked));
    }

    @Test
    void receiptConditionRebuildsThePlanAndAmountsFollowTheTotal() {
        DynamicObject dim = save("bd_recpaydim", "number", "D1", "isrec", true);
        DynamicObjectCollection terms = new DynamicObjectCollection();
        DynamicObject advance = terms.addNew();
        advance.set("itemname", "预收");
        advance.set("rate", new BigDecimal(30));
        advance.set("isprepay", true);
        DynamicObject rest = terms.addNew();
        rest.set("itemname", "尾款");
        rest.set("rate", new BigDecimal(70));
        rest.set("days", 30);
        // Condition with a 30 % advance and 70 % due after 30 days, under dimension D1.
        DynamicObject condition = save("bd_reccondition", "number", "RC1", "recpaydim", dim, "entry", terms);
        BillView view = order("10", "113");
        IDataModel model = view.getModel();
        FormHost.enter(view, "ispayrate", true, 0);
        // Entering the condition with ispayrate on rebuilds the plan into two rows: 30 % and 70 %
        // of 1130 give 339 and 791. Raising qty to 20 makes 2260, hence 678 and 1582.
        FormHost.enter(view, "reccondition", condition.getPkValue(), 0);

        assertEquals(dim.getPkValue(), ((DynamicObject) model.getValue("recdimension")).getPkValue());
        assertEquals(2, model.getEntryRowCount("recplanentry"));
        assertEquals(Boolean.TRUE, model.getValue("r_needrecadvance", 0));
        assertTrue(is("791", dec(model, "r_recadvanceamount", 1)) && is("791", dec(model, "r_unremainamount", 1)));
        FormHost.enter(view, "qty", new BigDecimal(20), 0);
        assertTrue(is("678", dec(model, "r_recadvanceamount", 0)) && is("1582", dec(model, "r_recadvanceamount", 1)));
        // With ispayrate off, the amount becomes editable, and an entered 1000 is all unallocated.
        FormHost.enter(view, "ispayrate", false, 0);
        FormHost.enter(view, "r_recadvanceamount", new BigDecimal(1000), 0);
        assertTrue(is("1000", dec(model, "r_unremainamount", 0)) && view.isEnable("r_recadvanceamount", 0));
    }

    @Test
    void advanceReceiptControlSetsTheStrategy() {
        BillView view = order("10", "113");
        IDataModel model = view.getModel();
        model.createNewEntryRow("recplanentry");
        // Needing an advance and controlling the delivery notice sets strategy A, which is
        // editable but refuses null. Dropping the need clears the control to "" and locks it.
        FormHost.enter(view, "r_needrecadvance", true, 0);
        FormHost.enter(view, "r_controlsend", "sm_delivernotice", 0);
        assertEquals("A", model.getValue("r_prepayctrlstrategy", 0));
        assertTrue(view.isEnable("r_prepayctrlstrategy", 0));
        FormHost.enter(view, "r_prepayctrlstrategy", null, 0);
        assertEquals("A", model.getValue("r_prepayctrlstrategy", 0));

        FormHost.enter(view, "r_needrecadvance", false, 0);
        assertEquals("", model.getValue("r_controlsend", 0));
        assertFalse(view.isEnable("r_controlsend", 0));
    }

    @Test
    void kitChildrenOfAFixedKitAreLocked() {
        // Kit sales is switched on. The parent (producttype B) and child (C) share kitpid 7. On
        // reopening, the child's quantity, material, stock org, delivery date and supply transfer
        // are locked, with supplytrans forced to false.
        SystemParamServiceHelper.setAppParameter("sm", null, "kitsales", true);
        DynamicObject kit = save("bd_materialsalinfo", "number", "K1", "masterid", ref("bd_material", OrderData.MASTER),
                "kitstructctl", "B", "kittransfermodel", "A");
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sm_salorder");
        bill.set("org", OrderData.ORG);
        DynamicObject parent = bill.getDynamicObjectCollection("billentry").addNew();
        parent.set("producttype", "B");
        parent.set("kitpid", 7L);
        parent.set("material", kit);
        parent.set("bom", save("msbd_kitbom", "number", "BOM1"));
        DynamicObject child = bill.getDynamicObjectCollection("billentry").addNew();
        child.set("producttype", "C");
        child.set("kitpid", 7L);
        child.set("kittransfermodel", "A");
        child.set("supplytrans", true);
        SaveServiceHelper.save(new DynamicObject[] {bill});

        BillView view = FormHost.openBill("sm_salorder", bill.getPkValue());

        assertFalse(view.isEnable("qty", 1) || view.isEnable("material", 1));
        assertFalse(view.isEnable("e_stockorg", 1) || view.isEnable("deliverydate", 1));
        assertFalse(view.isEnable("supplytrans", 1));
        assertEquals(Boolean.FALSE, view.getModel().getValue("supplytrans", 1));
    }

    @Test
    void stockOrgAndOwnerTypeResetTheOwner() {
        BillView view = order("10", "113");
        IDataModel model = view.getModel();
        model.setValue("warehouse", save("bd_warehouse", "number", "W1").getPkValue(), 0);
        // Changing the stock org clears the warehouse and sets the owner to ORG. Owner type
        // supplier clears the owner and locks supply transfer, and an empty owner type reverts to
        // supplier.
        FormHost.enter(view, "e_stockorg", OrderData.ORG, 0);
        assertNull(model.getValue("warehouse", 0));
        assertEquals(OrderData.ORG, ((DynamicObject) model.getValue("owner", 0)).getPkValue());

        FormHost.enter(view, "ownertype", "bd_supplier", 0);
        assertNull(model.getValue("owner", 0));
        assertFalse(view.isEnable("supplytrans", 0));
        FormHost.enter(view, "ownertype", "", 0);
        assertEquals("bd_supplier", model.getValue("ownertype", 0));
    }

    @Test
    void newMaterialBringsItsDeliveryControlAndClearsTheSupply() {
        // M002 has both delivery controls off, while the pump brought 2 advance days and a 10 %
        // ceiling to the row.
        DynamicObject valve = save("bd_materialsalinfo", "number", "M002", "masterid", ref("bd_material", OrderData.MASTER),
                "salesunit", ref("bd_measureunits", OrderData.PCS), "iscontrolday", false, "iscontrolqty", false);
        BillView view = order("10", "113");
        IDataModel model = view.getModel();
        assertEquals(2, model.getValue("deliveradvdays", 0));
        assertTrue(is("10", dec(model, "deliverrateup", 0)));
        // With this tax-rate filter in the page cache, entering the new material leaves taxrateid
        // empty, and supply transfer and the purchase org are cleared as well.
        view.getPageCache().put("taxrate_filter", "[99]");
        model.setValue("supplytrans", true, 0);
        model.setValue("purorg", OrderData.PUR_ORG, 0);

        FormHost.enter(view, "material", valve.getPkValue(), 0);

        assertEquals(Boolean.FALSE, model.getValue("iscontrolday", 0));
        assertEquals(0, model.getValue("deliveradvdays", 0));
        assertEquals(Boolean.FALSE, model.getValue("iscontrolqty", 0));
        assertEquals(Boolean.FALSE, model.getValue("supplytrans", 0));
        assertNull(model.getValue("purorg", 0));
        assertNull(model.getValue("taxrateid", 0));
    }

    @Test
    void quantityAndUnitGiveTheDeliveryLimits() {
        BillView view = order("20", "113");
        IDataModel model = view.getModel();
        // Qty 20 against the pump's 10 % ceiling and 5 % floor gives 20 × 1.10 = 22 and 20 × 0.95
        // = 19. The base-unit ceiling is also 22 because pcs is the base unit, and the minimum is
        // the material's 12.
        assertTrue(is("22", dec(model, "deliverqtyup", 0)) && is("19", dec(model, "deliverqtydown", 0)));
        assertTrue(is("22", dec(model, "deliverbaseqtyup", 0)) && is("12", dec(model, "minorderbaseqty", 0)));
        FormHost.clickRow(view, "billentry", 0);
        model.createNewEntryRow("orderdeliverentry");

        // Switching the row to box carries box to the plan row and gives the ceiling box's 2
        // decimals.
        FormHost.enter(view, "unit", OrderData.BOX, 0);

        assertEquals(OrderData.BOX, ((DynamicObject) model.getValue("d_planunit", 0)).getPkValue());
        assertEquals(2, dec(model, "deliverqtyup", 0).scale());
    }

    @Test
    void deliveryControlSwitchesSetRatesDaysAndPlanDates() {
        BillView view = order("10", "113");
        IDataModel model = view.getModel();
        // Turning quantity control off zeroes both rates, and turning it on again restores the
        // material's 10 and 5. Day control off zeroes the delay days, and a plan date is copied
        // into the plan delivery date.
        FormHost.enter(view, "iscontrolqty", false, 0);
        assertTrue(is("0", dec(model, "deliverrateup", 0)) && is("0", dec(model, "deliverratedown", 0)));
        FormHost.enter(view, "iscontrolqty", true, 0);
        assertTrue(is("10", dec(model, "deliverrateup", 0)) && is("5", dec(model, "deliverratedown", 0)));
        FormHost.enter(view, "iscontrolday", false, 0);
        assertEquals(0, model.getValue("deliverdelaydays", 0));
        FormHost.clickRow(view, "billentry", 0);
        model.createNewEntryRow("orderdeliverentry");
        java.util.Date date = new java.util.Date(0);

        FormHost.enter(view, "d_plandate", date, 0);

        assertEquals(date, model.getValue("d_plandeliverydate", 0));
    }

    @Test
    void supplyTransferLineTypeAndCustomerClearWhatDependsOnThem() {
        BillView view = order("10", "113");
        IDataModel model = view.getModel();
        model.setValue("purorg", OrderData.PUR_ORG, 0);
        model.setValue("supplier", save("bd_supplier", "number", "V1").getPkValue(), 0);
        // Each change clears what depends on it: supply transfer drops the purchase org, and a
        // purchase org drops the supplier. A service line type locks supply transfer, and a new
        // customer drops the price list.
        FormHost.enter(view, "supplytrans", true, 0);
        assertNull(model.getValue("purorg", 0));
        model.setValue("supplier", save("bd_supplier", "number", "V2").getPkValue(), 0);
        FormHost.enter(view, "purorg", OrderData.PUR_ORG, 0);
        assertNull(model.getValue("supplier", 0));
        FormHost.enter(view, "linetype", OrderData.SERVICE, 0);
        assertFalse(view.isEnable("supplytrans", 0));
        model.setValue("pricelist", save("sm_salepricelist", "number", "P1").getPkValue());
        FormHost.enter(view, "customer", save("bd_customer", "number", "C003").getPkValue(), 0);
        assertNull(model.getValue("pricelist"));
    }

    @Test
    void taxAmountIsCheckedAndTheRowFollowsIt() {
        BillView view = order("10", "113");
        IDataModel model = view.getModel();
        // A negative tax is refused with a tip, and the computed 130 stays. Tax 100 gives net 1130
        // − 100 = 1030 on the row and in the header total, and turning tax off locks the tax
        // amount.
        FormHost.enter(view, "taxamount", new BigDecimal(-1), 0);
        assertTrue(is("130", dec(model, "taxamount", 0)));
        assertEquals(List.of("tip: 税额应大于等于0且小于等于价税合计。"), view.getMessages());

        FormHost.enter(view, "taxamount", new BigDecimal(100), 0);
        assertTrue(is("1030", dec(model, "amount", 0)) && is("1030", (BigDecimal) model.getValue("totalamount")));
        FormHost.enter(view, "istax", false, 0);
        assertFalse(view.isEnable("taxamount", 0));
    }

    @Test
    void copiedPlanRowsGetTheirUnallocatedAmounts() {
        BillView view = order("10", "113");
        IDataModel model = view.getModel();
        model.createNewEntryRow("recplanentry");
        model.beginInit();
        // Copy recomputes the unallocated amount as r_recadvanceamount minus r_remainamount, 500 −
        // 200 = 300, replacing the 0 set here.
        model.setValue("r_recadvanceamount", new BigDecimal(500), 0);
        model.setValue("r_remainamount", new BigDecimal(200), 0);
        model.setValue("r_unremainamount", BigDecimal.ZERO, 0);
        model.endInit();

        view.invokeOperation("copy");

        assertTrue(is("300", dec(model, "r_unremainamount", 0)));
    }

    @Test
    void copyKeepsTheOrdersValuesButStartsItsNumberStatusAndDateAfresh() {
        BillView view = order("5", "113");
        IDataModel model = view.getModel();
        // Tax off and a net price of 100 on 5 pcs. Copy keeps istax false and gives 5 × 100 = 500
        // net, 13 % tax of 65 and 565 in all. The number, status and date restart as empty, A and
        // today.
        FormHost.enter(view, "istax", false, 0);
        FormHost.enter(view, "price", new BigDecimal(100), 0);
        model.setValue("billno", "XSDD-0001");
        model.setValue("bizdate", new Date(0));
        view.invokeOperation("save");
        view.invokeOperation("submit");

        view.invokeOperation("copy");

        assertEquals(List.of(false, "", "A", TimeServiceHelper.today()), List.of(model.getValue("istax"),
                model.getValue("billno"), model.getValue("billstatus"), model.getValue("bizdate")));
        assertTrue(is("500", dec(model, "amount", 0)) && is("65", dec(model, "taxamount", 0))
                && is("565", dec(model, "amountandtax", 0)));
        assertFalse(view.isEnable("taxamount", 0));
    }

    @Test
    void savingDropsRowsWithoutMaterial() {
        BillView view = FormHost.openNew("sm_salorder");
        FormHost.enter(view, "customer", OrderData.CUSTOMER, 0);
        view.getModel().createNewEntryRow("billentry");
        // Row 0 is the empty row a new order opens with, and only row 1 gets a material. The saved
        // bill keeps that one row, renumbered to seq 1.
        FormHost.enter(view, "material", OrderData.PUMP, 1);
        FormHost.enter(view, "qty", BigDecimal.TEN, 1);

        view.invokeOperation("save");

        DynamicObjectCollection rows = BusinessDataServiceHelper.loadSingle(view.getPkId(), "sm_salorder", null)
                .getDynamicObjectCollection("billentry");
        assertEquals(List.of(1, 1), List.of(rows.size(), rows.get(0).getInt("seq")));
        assertEquals(OrderData.PUMP, rows.get(0).getDynamicObject("material").getPkValue());
    }

    @Test
    void changeBillsStartFromTheOrdersRowsAsUpdatesWithTheirOwnSource() {
        BillView view = order("10", "113");
        view.getModel().setValue("srcbillentity", "sm_quotationbill", 0);
        view = reopen(view);
        view.invokeOperation("submit");
        view.invokeOperation("audit");
        // Both change bills, with and without the parameter, start with change type B rows and a
        // locked customer. The first also locks the material but leaves the quantity editable.
        view.invokeOperation("change");
        SystemParamServiceHelper.setBillParameter("sm_salorder", "enablexssalorderbill", Boolean.TRUE);
        view.invokeOperation("change");

        for (FormShowParameter shown : view.getShownForms()) {
            BillView changeBill = (BillView) FormHost.open(shown);
            // The form id is passed as the failure message, so a failed check names which change
            // bill broke.
            assertEquals("B", changeBill.getModel().getValue("entrychangetype", 0), shown.getFormId());
            assertFalse(changeBill.isEnable("customer"), shown.getFormId());
        }
        BillView changeBill = (BillView) FormHost.open(view.getShownForms().get(0));
        assertFalse(changeBill.isEnable("material", 0));
        assertTrue(changeBill.isEnable("qty", 0));
    }

    @Test
    void receiptDimensionSplitsThePlanByItsMembers() {
        DynamicObjectCollection columns = new DynamicObjectCollection();
        DynamicObject column = columns.addNew();
        column.set("businessbill", "sm_salorder");
        column.set("prfieldkey", "r_recsettleorg");
        column.set("matfieldkey", "entrysettleorg");
        DynamicObject dim = save("bd_recpaydim", "number", "D2", "isrec", true);
        // Dimension member bos_org maps the plan's r_recsettleorg to the row's entrysettleorg.
        save("bd_recpaydimember", "recpaydim", dim, "member", "bos_org", "colmap", columns);
        BillView view = order("10", "113");
        IDataModel model = view.getModel();
        // Row 0 gets ORG as its settlement org and 10 × 113 = 1130, and row 1 adds 2 × 113 = 226.
        // The ORG plan row at 100 % ends at 1130, row 0's amount, not the 1356 of both rows.
        model.setValue("entrysettleorg", OrderData.ORG, 0);
        model.createNewEntryRow("billentry");
        FormHost.enter(view, "material", OrderData.PUMP, 1);
        FormHost.enter(view, "qty", new BigDecimal(2), 1);
        FormHost.enter(view, "priceandtax", new BigDecimal(113), 1);
        FormHost.enter(view, "ispayrate", true, 0);
        model.createNewEntryRow("recplanentry");
        model.setValue("r_recsettleorg", OrderData.ORG, 0);
        model.setValue("r_recadvancerate", new BigDecimal(100), 0);

        FormHost.enter(view, "recdimension", dim.getPkValue(), 0);

        assertTrue(is("1130", dec(model, "r_recadvanceamount", 0)));
    }

    private static Map<String, Object> importRow(Object... values) {
        // Defaults describe one pump row of 10 at 113 in pcs, with stock org 1002 and settlement
        // org 1001 referenced by number. Later pairs replace defaults by key, and the HashMap copy
        // allows null values, which Map.of refuses.
        Map<String, Object> row = new HashMap<>(Map.of("material", Map.of("number", "M001"),
                "unit", Map.of("number", "pcs"), "baseunit", Map.of("number", "pcs"), "e_stockorg", Map.of("number", "1002"),
                "entrysettleorg", Map.of("number", "1001"), "qty", new BigDecimal(10), "priceandtax", new BigDecimal(113)));
        for (int i = 0; i < values.length; i += 2) {
            row.put((String) values[i], values[i + 1]);
        }
        return row;
    }

    private static Map<String, Object> importBill(String billType, Object... values) {
        // Same pattern for the header: org 1001, customer C001 and CNY by number, plus the given
        // bill type number and a fixed business date.
        Map<String, Object> bill = new HashMap<>(Map.of("org", Map.of("number", "1001"),
                "billtype", Map.of("number", billType), "customer", Map.of("number", "C001"),
                "settlecurrency", Map.of("number", "CNY"), "bizdate", "2026-03-02"));
        for (int i = 0; i < values.length; i += 2) {
            bill.put((String) values[i], values[i + 1]);
        }
        return bill;
    }

    @Test
    void importedOrdersGetDeliveryLimitsAndTheCustomersReceiptPlan() {
        DynamicObjectCollection terms = new DynamicObjectCollection();
        terms.addNew().set("rate", new BigDecimal(100));
        // The customer gets receipt condition RC1 with one 100 % term, and a service bill type is
        // added for the first imported bill to use.
        DynamicObject condition = save("bd_reccondition", "number", "RC1", "entry", terms);
        DynamicObject customer = BusinessDataServiceHelper.loadSingle(OrderData.CUSTOMER, "bd_customer", null);
        customer.set("receivingcondid", condition);
        SaveServiceHelper.save(new DynamicObject[] {customer});
        save("bos_billtype", "number", "sm_SalesOrder_SERV_BT_S", "billformid", OrderData.ORDER_FORM);

        // The first bill, of the service type paid in cash, is refused with a message for row 1,
        // so only the second bill is stored. Its row takes the business date as delivery date, 10
        // × 1.10 = 11 as ceiling and 12 as minimum, and its plan comes from the customer's
        // condition.
        List<String> messages = FormHost.importData("sm_salorder", List.of(
                importBill("sm_SalesOrder_SERV_BT_S", "paymode", "CASH", "billentry", List.of(importRow())),
                importBill("sm_SalesOrder_STD_BT_S", "billentry", List.of(importRow("iscontrolqty", true,
                        "deliverrateup", new BigDecimal(10), "deliverratedown", new BigDecimal(5))))));

        assertEquals(List.of("row 1: 服务类销售订单的付款方式应为赊销。"), messages);
        DynamicObject bill = QueryServiceHelper.queryOne("sm_salorder", "id", null);
        bill = BusinessDataServiceHelper.loadSingle(bill.get("id"), "sm_salorder", null);
        DynamicObject row = bill.getDynamicObjectCollection("billentry").get(0);
        assertEquals(bill.getDate("bizdate"), row.getDate("deliverydate"));
        assertTrue(is("11", row.getBigDecimal("deliverqtyup")) && is("12", row.getBigDecimal("minorderbaseqty")));
        assertEquals(condition.getPkValue(), bill.getDynamicObject("reccondition").getPkValue());
        DynamicObject plan = bill.getDynamicObjectCollection("recplanentry").get(0);
        assertTrue(is("100", plan.getBigDecimal("r_recadvancerate")));
        assertEquals("B", plan.getString("recentrychangetype"));
        assertEquals(OrderData.ORG, plan.getDynamicObject("r_recsettleorg").getPkValue());
    }

    @Test
    void apiGiftRowsAreDiscountedInFull() {
        // With billcretype 2 and ispresent, the gift row is stored with discount type A at 100 %,
        // so its amount with tax is 0.
        List<String> messages = FormHost.importData("sm_salorder", List.of(importBill("sm_SalesOrder_STD_BT_S",
                "billcretype", "2", "billentry", List.of(importRow("ispresent", true)))));

        assertEquals(List.of(), messages);
        DynamicObject bill = QueryServiceHelper.queryOne("sm_salorder", "id", null);
        DynamicObject row = BusinessDataServiceHelper.loadSingle(bill.get("id"), "sm_salorder", null)
                .getDynamicObjectCollection("billentry").get(0);
        assertEquals("A", row.getString("discounttype"));
        assertTrue(is("100", row.getBigDecimal("discountrate")) && is("0", row.getBigDecimal("amountandtax")));
    }

    @Test
    void apiOrdersInAmountEntryAreCalculatedBackFromTheAmounts() {
        // Amount entry: priceandtax is nulled and amountandtax 226 is given on qty 2. The row is
        // computed back to 113 with tax, 100 net and 200 net amount.
        List<String> messages = FormHost.importData("sm_salorder", List.of(importBill("sm_SalesOrder_STD_BT_S",
                "billcretype", "2", "inputamount", true, "billentry", List.of(importRow("qty", new BigDecimal(2),
                        "priceandtax", null, "amountandtax", new BigDecimal(226))))));

        assertEquals(List.of(), messages);
        DynamicObject bill = QueryServiceHelper.queryOne("sm_salorder", "id", null);
        DynamicObject row = BusinessDataServiceHelper.loadSingle(bill.get("id"), "sm_salorder", null)
                .getDynamicObjectCollection("billentry").get(0);
        assertTrue(is("226", row.getBigDecimal("amountandtax")) && is("200", row.getBigDecimal("amount"))
                && is("113", row.getBigDecimal("priceandtax")) && is("100", row.getBigDecimal("price")));
    }

    @Test
    void apiRowsWithoutATaxRateRecordKeepTheirTaxRate() {
        // Valve material whose master has no tax rate. The imported 13 is kept, and 10 × 113 gives
        // 1000 net and 130 tax.
        save("bd_materialsalinfo", "number", "M002", "name", "阀门", "salesunit", ref("bd_measureunits", OrderData.PCS),
                "masterid", save("bd_material", "number", "M002", "name", "阀门", "baseunit", ref("bd_measureunits", OrderData.PCS)),
                "kittransfermodel", " ", "enable", "1");
        List<String> messages = FormHost.importData("sm_salorder", List.of(importBill("sm_SalesOrder_STD_BT_S",
                "billcretype", "2", "billentry", List.of(importRow("material", Map.of("number", "M002"),
                        "taxrate", new BigDecimal(13))))));

        assertEquals(List.of(), messages);
        DynamicObject bill = QueryServiceHelper.queryOne("sm_salorder", "id", null);
        DynamicObject row = BusinessDataServiceHelper.loadSingle(bill.get("id"), "sm_salorder", null)
                .getDynamicObjectCollection("billentry").get(0);
        assertTrue(is("13", row.getBigDecimal("taxrate")) && is("1000", row.getBigDecimal("amount"))
                && is("130", row.getBigDecimal("taxamount")));
    }

    @Test
    void importedKitChildrenMustShareTheirParentsOwner() {
        SystemParamServiceHelper.setAppParameter("sm", null, "kitsales", true);
        // Kit material with transfer model B. The parent's owner 1001 and the child's owner 1003
        // differ, so the import reports the owner rule and stores no order.
        save("bd_materialsalinfo", "number", "K1", "masterid", ref("bd_material", OrderData.MASTER), "enable", "1",
                "kittransfermodel", "B", "salesunit", ref("bd_measureunits", OrderData.PCS));

        List<String> messages = FormHost.importData("sm_salorder", List.of(importBill("sm_SalesOrder_STD_BT_S",
                "billentry", List.of(importRow("producttype", "B", "material", Map.of("number", "K1"),
                        "owner", Map.of("number", "1001")),
                        importRow("producttype", "C", "owner", Map.of("number", "1003"))))));

        assertTrue(messages.stream().anyMatch(m -> m.contains("及子项的“货主”必须相同")), messages.toString());
        assertNull(QueryServiceHelper.queryOne("sm_salorder", "id", null));
    }
}
