/*
 * Imports sales orders through FormHost.importData and checks how kit product types come through
 * it. Each test first calls KitData.store with a flag, then builds a bill from header() plus JSON
 * rows made by row(). It reads the result in two ways: the returned message list, where empty
 * means the bill went through, and the stored bill in MemoryStore. importedRows reads only the
 * first stored sales order, so each test imports a single bill.
 */
package kd.scmc.sm.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormHost;
import kd.bos.servicehelper.MemoryStore;

/** Importing sales orders with kit rows (KitSalesImportPlugin). */
class KitSalesImportPluginTest {

    /**
     * A null productType leaves the key out of the row, so the import has to supply the type
     * itself. Every row has qty 10 and names its material by id.
     */
    private static JSONObject row(String productType, long material) {
        JSONObject row = new JSONObject();
        if (productType != null) {
            row.put("producttype", productType);
        }
        row.put("material", Map.of("id", material));
        row.put("qty", 10);
        return row;
    }

    private static JSONObject header() {
        JSONObject bill = new JSONObject();
        bill.put("org", Map.of("id", KitData.ORG));
        bill.put("billtype", Map.of("id", KitData.BILLTYPE));
        bill.put("biztype", Map.of("id", KitData.BIZ));
        bill.put("bizdate", "2024-05-06");
        bill.put("settlecurrency", Map.of("id", KitData.CNY));
        return bill;
    }

    private static List<String> importOrder(JSONObject... rows) {
        JSONObject bill = header();
        bill.put("billentry", new JSONArray(Arrays.asList(rows)));
        return FormHost.importData("sm_salorder", List.of(bill));
    }

    private static List<DynamicObject> importedRows() {
        return MemoryStore.all("sm_salorder").get(0).getDynamicObjectCollection("billentry");
    }

    private static Object rowValue(int row, String key) {
        return importedRows().get(row).get(key);
    }

    @Test
    void aRowWithoutProductTypeIsStandard() {
        KitData.store(true);
        assertTrue(importOrder(row(null, KitData.C1)).isEmpty());
        assertEquals("A", rowValue(0, "producttype"));
    }

    @Test
    void aBillWithoutRowsImportsItsHeader() {
        KitData.store(true);
        assertTrue(FormHost.importData("sm_salorder", List.of(header())).isEmpty());
        assertTrue(importedRows().isEmpty());
    }

    @Test
    void aChildWithoutParentIsRefused() {
        KitData.store(true);
        // Row 1 is a child (C) with no kit parent (B) above it. The whole bill is refused with one
        // message, and nothing is stored, not even the valid standard row after it.
        assertEquals(List.of("row 1: 主机（C1）是套件子项，找不到对应的套件父项，请维护“父项产品”后重试。"),
                importOrder(row("C", KitData.C1), row("A", KitData.C2)));
        assertTrue(MemoryStore.all("sm_salorder").isEmpty());
    }

    @Test
    void importedChildrenAreLinkedToTheParentAbove() {
        KitData.store(true);
        // Trace: row 0 is kit parent B, row 1 is child C and row 2 is standard A. The child gets
        // kitpid equal to row 0's pk, kitproduct KIT_M and pricemodel B. The standard row keeps
        // kitpid 0.
        assertTrue(importOrder(row("B", KitData.KIT), row("C", KitData.C1), row("A", KitData.C2)).isEmpty());
        assertEquals(importedRows().get(0).getPkValue(), rowValue(1, "kitpid"));
        assertEquals(KitData.KIT_M, ((DynamicObject) rowValue(1, "kitproduct")).getPkValue());
        assertEquals("B", rowValue(1, "pricemodel"));
        assertEquals(0L, rowValue(2, "kitpid"));
    }

    @Test
    void withoutKitSalesEveryRowIsStandard() {
        KitData.store(false);
        // With the flag off, a row sent as kit parent B is stored as standard A.
        assertTrue(importOrder(row("B", KitData.KIT)).isEmpty());
        assertEquals("A", rowValue(0, "producttype"));
    }
}
