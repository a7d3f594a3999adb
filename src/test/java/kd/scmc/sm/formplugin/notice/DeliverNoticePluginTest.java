/*
 * Drives the deliver notice form through FormHost to check how its plug-in narrows pickers, fills
 * defaults on a new bill or row, derives delivery bounds, carries header changes to dependent
 * fields, and refuses copy and import. Each test builds on the base data that NoticeData.store
 * writes before it and NoticeData.reset wipes after it, and refers to that data by the same org,
 * type and material ids. Results are read back from the model, the view's enabled and visible
 * states, its messages, the list filters an F7 click returns, or the memory store.
 */
package kd.scmc.sm.formplugin.notice;

import static kd.scmc.sm.formplugin.notice.NoticeData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

class DeliverNoticePluginTest {

    /**
     * Runs after each test as well, so a registered service handler, a parameter, or a changed
     * user or org does not leak into the next test.
     */
    @AfterEach
    void reset() {
        NoticeData.reset();
    }

    @BeforeEach
    void data() {
        NoticeData.store();
    }

    @Test
    void pickersNeedTheDeliveryOrgAndListItsWarehousesGroupsOperatorsAndOwners() {
        // The handler answers by the org number passed first: only W1, the number of STOCK_ORG,
        // has warehouses (91 and 92), and any other org gets an empty array.
        DispatchServiceHelper.register("scmc/im/InvService/getAllWarehouseIDs",
                args -> "W1".equals(args[0]) ? new Long[] {91L, 92L} : new Long[0]);
        BillView view = FormHost.openNew("sm_delivernotice");
        IDataModel model = view.getModel();
        model.setValue("org", SALES_ORG);
        int row = model.createNewEntryRow("billentry");

        // Without a delivery org the warehouse picker does not open (null), and a tip asks for the
        // org.
        assertNull(FormHost.clickF7(view, "warehouse", row));
        assertTrue(view.getMessages().contains("tip: 请选择发货组织。"));

        model.setValue("deliverorg", STOCK_ORG);
        // Once the delivery org is set, each picker is narrowed to one id list: the handler's
        // warehouses, stock group 81 created for STOCK_ORG, its operator 82, and org 11 as owner.
        assertEquals("id in [91, 92]", FormHost.clickF7(view, "warehouse", row).getListFilterParameter().getFilter().toString());
        assertEquals("id in [81]", FormHost.clickF7(view, "invgroup", 0).getListFilterParameter().getFilter().toString());
        assertEquals("id in [82]", FormHost.clickF7(view, "deliveroperator", 0).getListFilterParameter().getFilter().toString());
        assertEquals("id in [11]", FormHost.clickF7(view, "owner", row).getListFilterParameter().getFilter().toString());
    }

    @Test
    void materialCustomerAndTypePickersFollowTheBusinessType() {
        BillView view = FormHost.openNew("sm_delivernotice");
        IDataModel model = view.getModel();
        model.setValue("org", SALES_ORG);
        model.setValue("biztype", BIZ_405);
        int row = model.createNewEntryRow("billentry");
        model.setValue("linetype", LINETYPE, row);

        // Business type 405 limits materials to those whose master is enabled for outsourcing or
        // production; the assertion only checks that this clause is present among the filters.
        assertTrue(FormHost.clickF7(view, "material", row).getListFilterParameter().getQFilters().toString()
                .contains("(masterid.enableoutsource = [true] or masterid.enableproduct = [true])"));
        // With business type 230, the customer picker keeps customers marked for consignment whose
        // bizfunction is like %1%.
        model.setValue("biztype", BIZ_230);
        assertEquals("[(bizfunction like [%1%] and consignment = [true])]",
                FormHost.clickF7(view, "customer", 0).getListFilterParameter().getQFilters().toString());
        // The business type picker leaves out number 250, and the bill type picker leaves out the
        // project bill type.
        assertTrue(FormHost.clickF7(view, "biztype", 0).getListFilterParameter().getQFilters().toString().contains("number != [250]"));
        assertEquals("[number != [sm_delivernotice_PROJ_BT_S]]",
                FormHost.clickF7(view, "billtype", 0).getListFilterParameter().getQFilters().toString());
    }

    /** A new bill takes the user's org as its org and delivery org, the default bill type and the user's stock keeper. */
    @Test
    void aNewBillTakesTheUsersStockKeeperOfTheDeliveryOrg() {
        // The current org is the stock org, and user 1 is operator 82 in group 81 with DEPT as
        // main org, which gives the expected operator and department.
        RequestContext.get().setOrgId(STOCK_ORG);
        BillView view = FormHost.openNew("sm_delivernotice");
        IDataModel model = view.getModel();
        assertEquals(BILLTYPE, ((DynamicObject) model.getValue("billtype")).getPkValue());
        assertEquals(STOCK_ORG, ((DynamicObject) model.getValue("deliverorg")).getPkValue());
        assertEquals(OPERATOR, ((DynamicObject) model.getValue("deliveroperator")).getPkValue());
        assertEquals(DEPT, ((DynamicObject) model.getValue("deliverdept")).getPkValue());
        assertTrue(view.isEnable("invgroup"));

        // User 2 has no operator record, so neither operator nor group is filled, and the group
        // field is locked.
        RequestContext.get().setUserId("2");
        view = FormHost.openNew("sm_delivernotice");
        assertNull(view.getModel().getValue("deliveroperator"));
        assertNull(view.getModel().getValue("invgroup"));
        assertFalse(view.isEnable("invgroup"));
    }

    @Test
    void newRowsTakeTheDeliveryOrgAndItsOwnerAndTheFormShowsWhatTheTypesAllow() {
        BillView view = FormHost.openNew("sm_delivernotice");
        IDataModel model = view.getModel();
        // On a new bill the add-delivery panel shows and the change panel does not; the shipment
        // invoice field is hidden at first and shows once the header below is filled with the
        // project bill type.
        assertTrue(view.isVisible("adddeliverpanel"));
        assertFalse(view.isVisible("changedeliverpanel"));
        assertFalse(view.isVisible("shipmentinvoice"));

        model.setValue("org", SALES_ORG);
        model.setValue("billtype", PROJ_BILLTYPE);
        model.setValue("deliverorg", STOCK_ORG);
        int row = model.createNewEntryRow("billentry");
        // A row added after the header is set copies the delivery org and gets SALES_ORG as an
        // org-typed owner.
        assertEquals(STOCK_ORG, model.getEntryRowEntity("billentry", row).getLong("e_deliverorg"));
        assertEquals("bos_org", model.getValue("ownertype", row));
        assertEquals(SALES_ORG, model.getEntryRowEntity("billentry", row).getLong("owner"));
        assertTrue(view.isVisible("shipmentinvoice"));

        // Switching to BIZ_VMI turns the row's owner type into supplier and locks it.
        model.setValue("biztype", BIZ_VMI);
        assertEquals("bd_supplier", model.getValue("ownertype", row));
        assertFalse(view.isEnable("ownertype", row));
    }

    @Test
    void deliveryBoundsFollowQuantityRatesAndTheMaterialsControl() {
        BillView view = FormHost.openNew("sm_delivernotice");
        IDataModel model = view.getModel();
        model.setValue("org", SALES_ORG);
        model.setValue("deliverorg", STOCK_ORG);
        int row = model.createNewEntryRow("billentry");
        model.setValue("material", MATERIAL, row);
        model.setValue("unit", UNIT, row);
        // The material's sales info has quantity control on, and the row takes this over when the
        // material is set.
        assertEquals(true, model.getValue("iscontrolqty", row));

        model.setValue("qty", new BigDecimal(200), row);
        // With control on, the material's ceiling of 10 and floor of 5 give 200 × 1.10 = 220 up
        // and 200 × 0.95 = 190 down; unit and base unit are the same, so the base bounds match.
        assertEquals(List.of("220", "190", "220", "190"), bounds(model, row));
        // With control off, both bounds equal the quantity, and a zero quantity gives zero bounds.
        model.setValue("iscontrolqty", false, row);
        assertEquals(List.of("200", "200", "200", "200"), bounds(model, row));
        model.setValue("qty", BigDecimal.ZERO, row);
        assertEquals(List.of("0", "0", "0", "0"), bounds(model, row));
    }

    @Test
    void aRowPushedFromASalesOrderIsBoundToItsQuantity() {
        // The order row has control on and an upward rate of 10, yet after the notice quantity
        // changes to 50 all four expected bounds are 50, so the pushed row is held to its
        // quantity.
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("sm_salorder");
        order.set("org", SALES_ORG);
        DynamicObject orderRow = order.getDynamicObjectCollection("billentry").addNew();
        orderRow.set("material", MATERIAL);
        orderRow.set("unit", UNIT);
        orderRow.set("baseunit", UNIT);
        orderRow.set("qty", BigDecimal.ONE);
        orderRow.set("iscontrolqty", true);
        orderRow.set("deliverrateup", BigDecimal.TEN);
        SaveServiceHelper.save(new DynamicObject[] {order});
        DynamicObject notice = FormHost.pushAndSave("sm_salorder_sm_delivernotice", (Long) order.getPkValue()).get(0);
        BillView view = FormHost.openBill("sm_delivernotice", notice.getPkValue());

        view.getModel().setValue("qty", new BigDecimal(50), 0);
        assertEquals(List.of("50", "50", "50", "50"), bounds(view.getModel(), 0));
    }

    @Test
    void kitChildrenAreLockedAndFollowTheirParent() {
        SystemParamServiceHelper.setAppParameter("sm", null, "kitsales", true);
        Date date = new Date();
        // Row 0 is the kit parent (type B) and row 1 its child (type C), joined by kitpid 7001;
        // the child takes 3 per 1 of the parent.
        DynamicObject bill = notice(Map.of("billstatus", "A"),
                Map.of("producttype", "B", "kittransfermodel", "A", "kitpid", 7001L, "qty", new BigDecimal(2), "baseqty",
                        new BigDecimal(2), "iscontrolqty", true, "deliverydate1", date),
                Map.of("producttype", "C", "kittransfermodel", "A", "kitpid", 7001L, "kitqty", new BigDecimal(3), "parentqty",
                        BigDecimal.ONE, "qty", new BigDecimal(6), "baseqty", new BigDecimal(6)));
        BillView view = FormHost.openBill("sm_delivernotice", bill.getPkValue());
        IDataModel model = view.getModel();
        // The child's date and rate are locked, while the parent's rate stays editable.
        assertFalse(view.isEnable("deliverydate1", 1));
        assertFalse(view.isEnable("deliverrateup", 1));
        assertTrue(view.isEnable("deliverrateup", 0));

        // Parent changes carry to the child: its rate becomes 20 and its quantity 4 × 3 / 1 = 12.
        model.setValue("deliverrateup", new BigDecimal(20), 0);
        model.setValue("qty", new BigDecimal(4), 0);
        assertEquals(new BigDecimal(20), model.getValue("deliverrateup", 1));
        // compareTo ignores scale, so 12 and 12.00 count as equal.
        assertEquals(0, new BigDecimal(12).compareTo((BigDecimal) model.getValue("qty", 1)));
    }

    @Test
    void copyIsRefusedForProjectAndKitBillsAndOtherwiseForgetsTheInvoicedQuantities() {
        SystemParamServiceHelper.setAppParameter("sm", null, "kitsales", true);
        // Three bills: one of project business type 250, one with a kit parent row, and one plain
        // row with invoiced quantities of 10.
        BillView project = FormHost.openBill("sm_delivernotice", notice(Map.of("biztype", BIZ_250)).getPkValue());
        BillView kit = FormHost.openBill("sm_delivernotice", notice(Map.of(), Map.of("producttype", "B")).getPkValue());
        BillView plain = FormHost.openBill("sm_delivernotice",
                notice(Map.of(), Map.of("producttype", "A", "invqty", BigDecimal.TEN, "invbaseqty", BigDecimal.TEN)).getPkValue());

        // The project and kit bills fail with their own messages; the plain copy succeeds and its
        // invoiced quantities start again at zero.
        assertFalse(project.invokeOperation("copy").isSuccess());
        assertEquals(List.of("error: 项目销售类型的发货通知单不允许新增。"), project.getMessages());
        assertFalse(kit.invokeOperation("copy").isSuccess());
        assertEquals(List.of("tip: 物料明细中存在套件物料，不允许整单复制。"), kit.getMessages());
        assertTrue(plain.invokeOperation("copy").isSuccess());
        assertEquals(BigDecimal.ZERO, plain.getModel().getValue("invqty", 0));
        assertEquals(BigDecimal.ZERO, plain.getModel().getValue("invbaseqty", 0));
    }

    @Test
    void importRefusesProjectSalesAndCompletesBillsMadeThroughTheApi() {
        // Both imported bills share one row of 100 with quantity control off; P1 has business type
        // 250, and A1 carries billcretype 2.
        List<Map<String, Object>> rows = List.of(Map.of("material", MATERIAL, "qty", new BigDecimal(100),
                "iscontrolqty", false));
        List<String> messages = FormHost.importData("sm_delivernotice", List.of(
                Map.of("billno", "P1", "org", SALES_ORG, "deliverorg", STOCK_ORG, "billtype", BILLTYPE, "biztype", BIZ_250,
                        "billentry", rows),
                Map.of("billno", "A1", "org", SALES_ORG, "deliverorg", STOCK_ORG, "billtype", BILLTYPE, "biztype", BIZ_210,
                        "billcretype", "2", "billentry", rows)));

        // Only P1, the first bill, is refused, so the store holds A1 alone, whose row was
        // completed on import with the delivery org, the owner, the master's material name, and an
        // upper bound of 100 + 10 % = 110.
        assertEquals(List.of("row 1: 项目销售类型的发货通知单不允许新增。"), messages);
        List<DynamicObject> saved = MemoryStore.all("sm_delivernotice");
        assertEquals(1, saved.size());
        DynamicObject row = saved.get(0).getDynamicObjectCollection("billentry").get(0);
        assertEquals(STOCK_ORG, row.getLong("e_deliverorg"));
        assertEquals(SALES_ORG, row.getLong("owner"));
        assertEquals("水泵", row.getString("materialname"));
        assertEquals(0, new BigDecimal(110).compareTo(row.getBigDecimal("deliverqtyup")));
    }

    @Test
    void headerChangesCarryOverToTheirDependents() {
        // A second inventory org (13, W2) and a warehouse 93 are added, so the delivery org can be
        // changed and a row can hold a warehouse.
        save("bos_org", "id", 13L, "number", "W2", "fisinventory", true, "parent", SALES_ORG);
        save("bd_warehouse", "id", 93L, "number", "WH1");
        // The bill is saved (status A) with a price list and a row warehouse, and the later
        // changes are expected to clear both.
        BillView view = FormHost.openBill("sm_delivernotice",
                notice(Map.of("billstatus", "A", "pricelist", 94L), Map.of("warehouse", 93L, "ownertype", "bos_org")).getPkValue());
        IDataModel model = view.getModel();

        // Picking the operator fills its department and stock group from user 1 and group 81.
        model.setValue("deliveroperator", OPERATOR);
        assertEquals(DEPT, ((DynamicObject) model.getValue("deliverdept")).getPkValue());
        assertEquals(INVGROUP, ((DynamicObject) model.getValue("invgroup")).getPkValue());
        // Moving to org 13 clears the old org's group and the row warehouse, and copies 13 to the
        // row's delivery org.
        model.setValue("deliverorg", 13L);
        assertNull(model.getValue("invgroup"));
        assertNull(model.getValue("warehouse", 0));
        assertEquals(13L, model.getEntryRowEntity("billentry", 0).getLong("e_deliverorg"));
        // A new customer clears the price list, and clearing the owner type puts bos_org back.
        model.setValue("customer", CUSTOMER);
        assertNull(model.getValue("pricelist"));
        model.setValue("ownertype", null, 0);
        assertEquals("bos_org", model.getValue("ownertype", 0));
    }

    /**
     * Reads a row's four bounds with trailing zeros stripped, so 220.00 and 220 both read as 220.
     */
    private static List<String> bounds(IDataModel model, int row) {
        return Stream.of("deliverqtyup", "deliverqtydown", "deliverbaseqtyup", "deliverbaseqtydown")
                .map(k -> ((BigDecimal) model.getValue(k, row)).stripTrailingZeros().toPlainString()).collect(Collectors.toList());
    }
}
