/*
 * Imports sales orders and delivery notices from maps and checks the defaults the import fills in,
 * the rows and bills it refuses, and the messages it returns. A fresh TplData before each test
 * stores the base data that source refers to by number. Tests add records, change the source maps,
 * then read the saved bills back from the in-memory store.
 */
package kd.scmc.sm.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.mvc.form.FormHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class BillTplImportPluginTest {

    private TplData data;

    @BeforeEach
    void setUp() {
        data = new TplData();
    }

    /** An order to import: the org, bill type and customer by number, one row of 10 pumps at 113. */
    private static Map<String, Object> source(String orgNumber) {
        Map<String, Object> row = new HashMap<>();
        row.put("material", Map.of("number", "M001"));
        row.put("taxrateid", Map.of("number", "V13"));
        row.put("qty", new BigDecimal("10"));
        row.put("priceandtax", new BigDecimal("113"));
        Map<String, Object> bill = new HashMap<>();
        bill.put("billno", "IMP-" + orgNumber);
        bill.put("org", Map.of("number", orgNumber));
        bill.put("billtype", Map.of("number", "sm_SalesOrder_STD_BT_S"));
        bill.put("customer", Map.of("number", "C001"));
        bill.put("billentry", List.of(row));
        return bill;
    }

    @Test
    void importedOrderTakesTheDefaultsOfItsOrgCustomerAndMaterial() {
        List<String> messages = FormHost.importData("sm_salorder", List.of(source("1001")));

        assertEquals(List.of(), messages);
        DynamicObject bill = MemoryStore.all("sm_salorder").get(0);
        DynamicObject row = bill.getDynamicObjectCollection("billentry").get(0);
        // billcretype 1 and status A are set though the source gives neither; business type, both
        // currencies and exchange rate 1 come as defaults too.
        assertEquals("1", bill.getString("billcretype"));
        assertEquals("A", bill.getString("billstatus"));
        assertEquals(data.bizType.getPkValue(), bill.getDynamicObject("biztype").getPkValue());
        assertEquals(data.cny.getPkValue(), bill.getDynamicObject("currency").getPkValue());
        assertEquals(data.cny.getPkValue(), bill.getDynamicObject("settlecurrency").getPkValue());
        assertEquals(0, BigDecimal.ONE.compareTo(bill.getBigDecimal("exchangerate")));
        assertEquals(data.goods.getPkValue(), row.getDynamicObject("linetype").getPkValue());
        assertEquals("水泵", row.getString("materialname"));
        assertEquals(data.pcs.getPkValue(), row.getDynamicObject("unit").getPkValue());
        assertEquals(0, new BigDecimal("10").compareTo(row.getBigDecimal("baseqty")));
        // 10 × 113 at 13 % tax is a net 10 × 100 = 1000, and the total is 10 × 113 = 1130.
        assertEquals(0, new BigDecimal("1000").compareTo(row.getBigDecimal("amount")));
        assertEquals(0, new BigDecimal("1130").compareTo(bill.getBigDecimal("totalallamount")));
    }

    @Test
    void importedRowWithoutAnyUnitIsSkippedAndTheRowsAfterItStillTakeTheirDefaults() {
        // M002 has a sales record and a material but no unit.
        TplData.save("bd_materialsalinfo", "number", "M002", "name", "阀门", "enable", "1",
                "masterid", TplData.save("bd_material", "number", "M002", "name", "阀门"));
        Map<String, Object> order = source("1001");
        // The unitless row comes first, so this checks that the row after it still gets its
        // defaults; the unitless row stays in the bill as entry 0.
        order.put("billentry", List.of(Map.of("material", Map.of("number", "M002")),
                ((List<Map<String, Object>>) order.get("billentry")).get(0)));

        assertEquals(List.of(), FormHost.importData("sm_salorder", List.of(order)));

        DynamicObject bill = MemoryStore.all("sm_salorder").get(0);
        DynamicObject row = bill.getDynamicObjectCollection("billentry").get(1);
        assertEquals("水泵", row.getString("materialname"));
        assertEquals(0, new BigDecimal("10").compareTo(row.getBigDecimal("baseqty")));
        // The total is that of the second row alone.
        assertEquals(0, new BigDecimal("1130").compareTo(bill.getBigDecimal("totalallamount")));
    }

    @Test
    void importedNoticeTakesItsDateAsTheRateDate() {
        // The bill type's billformid is a bos_formmeta object keyed by the delivery notice form
        // id.
        TplData.save("bos_billtype", "number", "sm_delivernotice_BT_S",
                "billformid", new DynamicObject(new DynamicObjectType("bos_formmeta", true), "sm_delivernotice"));
        Map<String, Object> notice = source("1001");
        notice.put("billtype", Map.of("number", "sm_delivernotice_BT_S"));
        notice.put("bizdate", "2024-03-01");
        assertEquals(List.of(), FormHost.importData("sm_delivernotice", List.of(notice)));
        DynamicObject bill = MemoryStore.all("sm_delivernotice").get(0);
        assertEquals(TplData.date("2024-03-01"), bill.getDate("exratedate"));
    }

    @Test
    void importedRowsTakeTheEntryDefaultsSoTheirOwnerIsFilled() {
        Map<String, Object> order = source("1001");
        ((List<Map<String, Object>>) order.get("billentry")).get(0).put("e_stockorg", Map.of("number", "1001"));

        // The row's stock org 1001 makes its owner type bos_org, and the owner is the test org.
        assertEquals(List.of(), FormHost.importData("sm_salorder", List.of(order)));

        DynamicObject row = MemoryStore.all("sm_salorder").get(0).getDynamicObjectCollection("billentry").get(0);
        assertEquals("bos_org", row.getString("ownertype"));
        assertEquals(data.org.getPkValue(), row.getDynamicObject("owner").getPkValue());
    }

    @Test
    void importedNoticeIsTaxIncludedByDefault() {
        TplData.save("bos_billtype", "number", "sm_delivernotice_BT_S",
                "billformid", new DynamicObject(new DynamicObjectType("bos_formmeta", true), "sm_delivernotice"));
        TplData.save("bd_taxrate", "number", "V6", "taxrate", new BigDecimal("6"), "enable", "1",
                "activedate", TplData.date("2020-01-01"));
        Map<String, Object> notice = source("1001");
        notice.put("billtype", Map.of("number", "sm_delivernotice_BT_S"));
        ((List<Map<String, Object>>) notice.get("billentry")).get(0).putAll(Map.of("taxrateid", Map.of("number", "V6"),
                "qty", new BigDecimal("8"), "priceandtax", new BigDecimal("10.6")));

        assertEquals(List.of(), FormHost.importData("sm_delivernotice", List.of(notice)));

        DynamicObject row = MemoryStore.all("sm_delivernotice").get(0).getDynamicObjectCollection("billentry").get(0);
        // A price with tax of 10.6 at 6 % gives a net price of 10; 8 × 10 = 80.00 and 8 × 10.6 =
        // 84.80, compared as text so the two-decimal scale is checked too.
        assertEquals(0, new BigDecimal("10").compareTo(row.getBigDecimal("price")));
        assertEquals(List.of("80.00", "84.80"), List.of(row.getBigDecimal("amount").toPlainString(),
                row.getBigDecimal("amountandtax").toPlainString()));
    }

    @Test
    void ordersOfOrgsWithoutRightsOrSalesOrWithWrongCustomersAreRefused() {
        // 1002 has no sales duty, 1003 is denied the order form, and the customer's bizfunction
        // becomes 4, which the customer check refuses.
        TplData.save("bos_org", "number", "1002", "fissale", false);
        DynamicObject denied = TplData.save("bos_org", "number", "1003", "fissale", true);
        PermissionServiceHelper.deny((Long) denied.getPkValue(), "sm_salorder", null);
        data.customer.set("bizfunction", "4");
        TplData.save(data.customer);
        TplData.save("bos_billtype", "number", "sm_DeliverNotice_BT_S",
                "billformid", new DynamicObject(new DynamicObjectType("bos_formmeta", true), "sm_delivernotice"));
        Map<String, Object> noticeType = source("1001");
        noticeType.put("billtype", Map.of("number", "sm_DeliverNotice_BT_S"));

        // The fourth source puts a notice bill type on an order and gets both the bill type
        // message and the customer message, so one bill can report several problems.
        List<String> messages = FormHost.importData("sm_salorder",
                List.of(source("1002"), source("1003"), source("1001"), noticeType));

        // An org without the sales duty is not among the permitted orgs of the sales view.
        assertEquals(List.of("row 1: 销售组织“1002”不在用户权限范围内。", "row 1: 销售组织“1003”不在用户权限范围内。",
                "row 1: 订货客户“C001”没有销售职能，不允许导入。",
                "row 1: 单据类型“sm_DeliverNotice_BT_S”不是“销售订单”可用或已审核状态的单据类型。",
                "row 1: 订货客户“C001”没有销售职能，不允许导入。"), messages);
        // Every source fails at least one check, so nothing is stored.
        assertTrue(MemoryStore.all("sm_salorder").isEmpty());
    }

    @Test
    void salespersonIsMatchedInASalesGroupAndFreeAuxValuesAreChecked() {
        // The group lists its salespeople in entryentity rows. The entry's id comes from
        // MemoryStore.nextId() and is reused as the bd_operator id below, so a match on the entry
        // resolves to that operator.
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("bd_operatorgroup");
        DynamicObjectCollection operators = new DynamicObjectCollection(new DynamicObjectType("entry", true), group);
        DynamicObject entry = operators.addNew();
        entry.set("id", MemoryStore.nextId());
        entry.set("operatornumber", "S01");
        entry.set("invalid", false);
        group.set("number", "XSZ01");
        group.set("operatorgrouptype", "XSZ");
        group.set("entryentity", operators);
        TplData.save(group);
        DynamicObject operator = TplData.save("bd_operator", "id", entry.getPkValue(), "number", "S01");
        // A free aux property of type varchar whose values may hold at most 4 characters; the
        // value used below has 5.
        TplData.save("bd_auxproperty", "name", "颜色", "valuetype", 3, "manuallydatatype", "{\"type\":\"varchar\"}",
                "datamaxlen", 4);
        Map<String, Object> withSalesperson = source("1001");
        // The salesperson is given by operatornumber, the field named in importprop.
        withSalesperson.put("operator", Map.of("importprop", "operatornumber", "operatornumber", "S01"));
        Map<String, Object> unknownSalesperson = source("1001");
        unknownSalesperson.put("operator", Map.of("importprop", "operatornumber", "operatornumber", "S99"));
        Map<String, Object> longAux = source("1001");
        ((List<Map<String, Object>>) longAux.get("billentry")).get(0).put("auxpty", Map.of("颜色", "深海蓝色调"));
        Map<String, Object> onlyGroup = source("1001");
        onlyGroup.put("operatorgroup", Map.of("number", "XSZ01"));

        List<String> messages = FormHost.importData("sm_salorder",
                List.of(withSalesperson, unknownSalesperson, longAux, onlyGroup));

        // S99 matches no salesperson in a sales group of 1001, and the 5-character aux value is
        // too long. Those two bills are not stored, so the saved bills are the one with S01 and
        // the one with only the group, in that order.
        assertEquals(List.of("row 1: 销售组织“1001”下未找到匹配的销售组或销售员。",
                "row 1: 物料“水泵”的辅助属性值“深海蓝色调”字符大小超过值最大长度，请重新输入。"), messages);
        assertEquals(operator.getPkValue(),
                MemoryStore.all("sm_salorder").get(0).getDynamicObject("operator").getPkValue());
        assertEquals(group.getPkValue(),
                MemoryStore.all("sm_salorder").get(1).getDynamicObject("operatorgroup").getPkValue());
    }
}
