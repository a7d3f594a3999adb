/*
 * Tests the return-apply edit form sm_returnapply. Before each test the store, system parameters
 * and dispatch handlers are cleared and every permission is allowed. Then orgs are saved, a
 * company with one sales and two inventory orgs under it, along with three biz types, a project
 * bill type, a unit, and a plain and a kit sales material; their keys are kept in fields. The
 * tests cover owner defaults by biz type, customer defaults, lookup filters, how a kit parent
 * passes values to its children, switching the product type of kit children, and refusing
 * project-sale returns on copy and import.
 */
package kd.scmc.sm.formplugin.returnap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class ReturnApplyEditPluginTest {

    private static final String FORM = "sm_returnapply";

    /**
     * These fields hold primary keys saved in storeBaseData and are rebuilt before every test.
     */
    private long company, salesOrg, stockOrg, stockOrg2, stdType, vmiType, projType, projBillType, mat, kit, unit;

    @BeforeEach
    void storeBaseData() {
        MemoryStore.clear();
        SystemParamServiceHelper.clearParameters();
        DispatchServiceHelper.clear();
        PermissionServiceHelper.allowAll();
        // The inventory orgs have the company as their parent, which is why the company comes back
        // as the default owner and the only owner offered.
        company = save("bos_org", "number", "A1", "fisaccounting", true);
        salesOrg = save("bos_org", "number", "S1", "fissale", true, "parent", company);
        stockOrg = save("bos_org", "number", "W1", "fisinventory", true, "parent", company);
        stockOrg2 = save("bos_org", "number", "W2", "fisinventory", true, "parent", company);
        stdType = save("bd_biztype", "number", "2101", "domain", "1");
        vmiType = save("bd_biztype", "number", "2401", "domain", "6");
        projType = save("bd_biztype", "number", "2501", "domain", "1");
        projBillType = save("bos_billtype", "number", "sm_returnapply_PROJ_BT_S");
        unit = save("bd_measureunits", "number", "pcs", "precision", 0);
        // The plain material and the kit differ in kitreturnmodel; the kit also has a kitstructctl
        // value, and both share the pcs unit.
        mat = save("bd_materialsalinfo", "number", "M1", "kitreturnmodel", " ",
                "masterid", ref("bd_material", save("bd_material", "number", "M1", "name", "水泵", "baseunit", ref("bd_measureunits", unit))));
        kit = save("bd_materialsalinfo", "number", "K1", "kitreturnmodel", "A", "kitstructctl", "B",
                "masterid", ref("bd_material", save("bd_material", "number", "K1", "name", "泵组", "baseunit", ref("bd_measureunits", unit))));
    }

    private static long save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        set(obj, values);
        SaveServiceHelper.save(new DynamicObject[] {obj});
        // The key is unboxed into a long, so every entity saved here must get a key.
        return (Long) obj.getPkValue();
    }

    private static DynamicObject ref(String entity, long pk) {
        // Reference fields are given the loaded object, not the bare key.
        return BusinessDataServiceHelper.loadSingle(pk, entity, null);
    }

    private static void set(DynamicObject obj, Object... values) {
        // Values come in name-value pairs, and an odd count would index past the array.
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
    }

    /** A stored kit return: parent (kitpid 7), its child, and a child whose parent is gone (kitpid 9). */
    private long storeKitBill(long sourceBillId) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(FORM);
        set(bill, "billno", "TH-1", "billstatus", "A", "org", salesOrg, "biztype", stdType);
        // Row 0 is the parent; row 1 is its child, 3 per 2 of the parent; row 2 is a child whose
        // kitpid matches no row.
        Object[][] rows = {
            {"producttype", "B", "kitpid", 7L, "material", kit, "bom", 1L, "qty", 2, "baseqty", 2, "entryinvorg", stockOrg},
            {"producttype", "C", "kitpid", 7L, "material", mat, "kitqty", 3, "parentqty", 2, "qty", 3, "baseqty", 3},
            {"producttype", "C", "kitpid", 9L, "material", mat, "kitqty", 1, "parentqty", 1, "qty", 1, "baseqty", 1}};
        for (Object[] values : rows) {
            DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
            set(row, values);
            set(row, "unit", unit, "baseunit", unit, "ownertype", "bos_org");
            // Every row gets a link row to the source bill id, 0 in one kit test and 5001 in the
            // other.
            row.getDynamicObjectCollection("billentry_lk").addNew().set("billentry_lk_sbillid", sourceBillId);
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return (Long) bill.getPkValue();
    }

    private static String last(List<String> messages) {
        return messages.get(messages.size() - 1);
    }

    @Test
    void rowsTakeOwnerDefaultsByBizTypeAndProjectBillsShowInvoiceFields() {
        BillView view = FormHost.openNew(FORM);
        IDataModel model = view.getModel();
        model.setValue("org", salesOrg);
        // Before a biz type is chosen, the owner type is editable and the project invoice field is
        // hidden.
        assertTrue(view.isEnable("ownertype", 0));
        assertFalse(view.isVisible("shipmentinvoice"));
        model.setValue("biztype", stdType);
        // Changing the biz type asks for confirmation, and each change here is answered Yes.
        FormHost.answerConfirm(view, MessageBoxResult.Yes);
        model.setValue("entryinvorg", stockOrg, 0);
        assertEquals("bos_org", model.getValue("ownertype", 0));
        // The owner becomes the inventory org's parent company.
        assertEquals(company, ((DynamicObject) model.getValue("owner", 0)).getPkValue());

        // A VMI biz type: the owner is a supplier, chosen by hand, and the owner type is locked.
        model.setValue("biztype", vmiType);
        FormHost.answerConfirm(view, MessageBoxResult.Yes);
        assertEquals("bd_supplier", model.getValue("ownertype", 0));
        assertNull(model.getValue("owner", 0));
        assertFalse(view.isEnable("ownertype", 0));

        model.setValue("billtype", projBillType);
        // The project bill type makes the shipment invoice field visible.
        assertTrue(view.isVisible("shipmentinvoice"));
    }

    @Test
    void customerFillsTheReceiverAndAnEmptyOwnerTypeIsRefused() {
        long receiver = save("bd_customer", "number", "C2");
        save("bd_address", "customerid", receiver, "invalid", "0", "isdefault", true, "detailaddress", "广州天河路1号");
        // The customer's delivery customer C2 has a default, valid address, and both fill the
        // header.
        long customer = save("bd_customer", "number", "C1", "delivercustomerid", ref("bd_customer", receiver));
        BillView view = FormHost.openNew(FORM);
        IDataModel model = view.getModel();
        model.setValue("customer", customer);
        assertEquals(receiver, ((DynamicObject) model.getValue("reccustomer")).getPkValue());
        assertEquals("广州天河路1号", model.getValue("receiveaddress"));

        int row = model.createNewEntryRow("billentry");
        model.setValue("ownertype", "", row);
        // An empty owner type is refused, and the row keeps bos_org.
        assertEquals("bos_org", model.getValue("ownertype", row));
    }

    @Test
    void lookupsNeedAnInventoryOrgAndKeepToItsWarehousesAndOwners() {
        // The warehouse service is stubbed to return 31 and 32 for W1 and nothing for any other
        // org.
        DispatchServiceHelper.register("scmc/im/InvService/getAllWarehouseIDs",
                args -> "W1".equals(args[0]) ? new Long[] {31L, 32L} : new Long[0]);
        BillView view = FormHost.openNew(FORM);
        IDataModel model = view.getModel();
        // Before a sales org is chosen, the settlement org and a supplier owner cannot be looked up.
        int first = model.createNewEntryRow("billentry");
        assertNull(FormHost.clickF7(view, "entrysettleorg", first));
        assertEquals("tip: 请选择销售组织。", last(view.getMessages()));
        model.setValue("ownertype", "bd_supplier", first);
        assertNull(FormHost.clickF7(view, "owner", first));
        assertEquals("tip: 请选择销售组织。", last(view.getMessages()));
        model.setValue("org", salesOrg);
        model.setValue("billtype", save("bos_billtype", "number", "sm_returnapply_BT_S"));
        int row = model.createNewEntryRow("billentry");
        // A warehouse lookup before the row's inventory org is set only gives a tip.
        assertNull(FormHost.clickF7(view, "warehouse", row));
        assertEquals("tip: 请选择库存组织。", last(view.getMessages()));

        model.setValue("entryinvorg", stockOrg, row);
        assertEquals("[id in [31, 32]]", FormHost.clickF7(view, "warehouse", row).getListFilterParameter().toString());
        // Owners offered are limited to the company above the inventory org, and customers to
        // those whose bizfunction contains 1.
        assertEquals("[id in [" + company + "]]", FormHost.clickF7(view, "owner", row).getListFilterParameter().toString());
        assertEquals("[bizfunction like [%1%]]", FormHost.clickF7(view, "customer", 0).getListFilterParameter().toString());
    }

    @Test
    void kitParentQtyAndInventoryOrgPassToItsChildren() {
        // The kit-sales app parameter is switched on so the kit rules apply.
        SystemParamServiceHelper.setAppParameter("sm", null, "kitsales", true);
        BillView view = FormHost.openBill(FORM, storeKitBill(0L));
        IDataModel model = view.getModel();
        // The parent has a BOM and a fixed structure: its child's quantity, unit and material are locked.
        assertFalse(view.isEnable("qty", 1));
        assertFalse(view.isEnable("material", 1));
        // The orphan child on row 2 stays editable.
        assertTrue(view.isEnable("qty", 2));

        model.setValue("qty", new BigDecimal("4"), 0);
        // The child's quantity follows the parent: 4 × 3 / 2 = 6.
        assertEquals(0, new BigDecimal("6").compareTo((BigDecimal) model.getValue("qty", 1)));
        model.setValue("entryinvorg", stockOrg2, 0);
        assertEquals(stockOrg2, ((DynamicObject) model.getValue("entryinvorg", 1)).getPkValue());
        // The new inventory org reaches only the parent's own child, not the orphan.
        assertNull(model.getValue("entryinvorg", 2));
    }

    @Test
    void drawnKitChildBecomesStandardOnlyWithoutParentAndAfterConfirm() {
        SystemParamServiceHelper.setAppParameter("sm", null, "kitsales", true);
        BillView view = FormHost.openBill(FORM, storeKitBill(5001L));
        IDataModel model = view.getModel();
        // Kit-editing buttons stay hidden on this bill.
        assertFalse(view.isVisible("newchild"));
        assertFalse(view.isVisible("expandkit"));

        // A parent's product type cannot be switched, and neither can a child that has a parent;
        // each attempt is rolled back with a tip.
        model.setValue("producttype", "A", 0);
        assertEquals("B", model.getValue("producttype", 0));
        assertEquals("tip: 非“套件子项”不允许切换产品类别。", last(view.getMessages()));
        model.setValue("producttype", "A", 1);
        assertEquals("C", model.getValue("producttype", 1));
        assertEquals("tip: “套件子项”存在父项，不允许切换产品类别。", last(view.getMessages()));

        model.setValue("producttype", "A", 2);
        assertEquals("C", model.getValue("producttype", 2));
        // Only the orphan child switches, and only after Yes; it then becomes standard with kitpid
        // 0.
        FormHost.answerConfirm(view, MessageBoxResult.Yes);
        assertEquals("A", model.getValue("producttype", 2));
        assertEquals(0L, model.getValue("kitpid", 2));
    }

    @Test
    void expandNeedsADateAndProjectReturnsCannotBeCopiedOrImported() {
        BillView view = FormHost.openNew(FORM);
        IDataModel model = view.getModel();
        model.beginInit(); // a new bill has today's date, which a user cannot clear (the template restores it)
        model.setValue("bizdate", null);
        model.endInit();
        // With no date, expandkit fails with a tip asking for the apply date.
        assertFalse(view.invokeOperation("expandkit").isSuccess());
        assertEquals("tip: 请维护“申请日期”字段。", last(view.getMessages()));

        model.setValue("biztype", projType);
        FormHost.answerConfirm(view, MessageBoxResult.Yes);
        // Once the biz type is the project type, copy is refused.
        assertFalse(view.invokeOperation("copy").isSuccess());
        assertEquals("error: 项目销售类型的退货申请单不允许新增。", last(view.getMessages()));

        Map<String, Object> bill = new HashMap<>();
        bill.put("billno", "TH-9");
        bill.put("org", "S1");
        bill.put("biztype", "2501");
        // An import naming the project biz type is refused for its row, and nothing of the form is
        // stored.
        assertEquals(Arrays.asList("row 1: 项目销售类型的退货申请单不允许新增。"), FormHost.importData(FORM, Arrays.asList(bill)));
        assertTrue(MemoryStore.all(FORM).isEmpty());
    }
}
