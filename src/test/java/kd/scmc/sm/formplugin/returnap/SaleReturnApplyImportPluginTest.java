/*
 * Imports four return applications through the template import with the kitsales parameter on,
 * then checks which are refused and what the one accepted bill gets. Before each test the
 * in-memory store, parameters and permissions are reset. Then a company with two sales orgs and a
 * stock org, a second stock org under another accounting org, two business types, a kit material
 * and a plain material are stored, and the form is denied for org S2. The save and master helpers
 * build these records, while bill and row build the import sources.
 */
package kd.scmc.sm.formplugin.returnap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;

import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class SaleReturnApplyImportPluginTest {

    private static final String FORM = "sm_returnapply";

    private long company, stockOrg, stockOrg2;

    @BeforeEach
    void storeBaseData() {
        MemoryStore.clear();
        SystemParamServiceHelper.clearParameters();
        PermissionServiceHelper.allowAll();
        company = save("bos_org", "number", "A1", "fisaccounting", true);
        save("bos_org", "number", "S1", "fissale", true, "parent", company);
        long s2 = save("bos_org", "number", "S2", "fissale", true, "parent", company);
        stockOrg = save("bos_org", "number", "W1", "fisinventory", true, "parent", company);
        // W2 sits under A2 rather than the company, so a row stocked in W2 gets a different owner
        // than one stocked in W1; TH-3 splits its kit rows this way.
        stockOrg2 = save("bos_org", "number", "W2", "fisinventory", true, "parent",
                save("bos_org", "number", "A2", "fisaccounting", true));
        save("bd_biztype", "number", "2101", "domain", "1");
        save("bd_biztype", "number", "2401", "domain", "6");
        save("bd_materialsalinfo", "number", "K1", "kitreturnmodel", "B", "kittransfermodel", "B", "pricemodel", "A",
                "kitstructctl", "A", "masterid", master("K1", "泵组", true));
        save("bd_materialsalinfo", "number", "M1", "masterid", master("M1", "水泵", false));
        // Comes after allowAll, so S2 is the only org refused for this form.
        PermissionServiceHelper.deny(s2, FORM, null);
    }

    private static long save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return (Long) obj.getPkValue();
    }

    /**
     * Saves the material and returns the stored object rather than its id, because masterid is set
     * to the object itself.
     */
    private static DynamicObject master(String number, String name, boolean suite) {
        return MemoryStore.get("bd_material", save("bd_material", "number", number, "name", name, "suite", suite));
    }

    private static Map<String, Object> bill(String billno, String org, String bizType, Object... rows) {
        Map<String, Object> bill = new HashMap<>();
        bill.put("billcretype", "1");
        bill.put("billno", billno);
        bill.put("org", Collections.singletonMap("number", org));
        bill.put("biztype", bizType);
        bill.put("billentry", Arrays.asList(rows));
        return bill;
    }

    /**
     * Every row carries the same kitpid, 7, so all rows of one bill share one kit parent value.
     */
    private static Map<String, Object> row(String productType, String material, long invOrg) {
        Map<String, Object> row = new JSONObject();
        row.put("producttype", productType);
        row.put("material", material);
        row.put("kitpid", 7L);
        row.put("entryinvorg", invOrg);
        return row;
    }

    @Test
    void importChecksOrgKitRowsAndOwnersAndCompletesTheRest() {
        // Set inside the test; storeBaseData clears parameters before each test.
        SystemParamServiceHelper.setAppParameter("sm", null, "kitsales", true);
        // TH-2 uses business type 2401 with product types B and C, so both of its rows get the
        // same message. TH-3 puts K1 in W1 and M1 in W2, whose owners differ.
        List<String> messages = FormHost.importData(FORM, Arrays.asList(
                bill("TH-1", "S2", "2101", row("A", "M1", stockOrg)),
                bill("TH-2", "S1", "2401", row("B", "K1", stockOrg), row("C", "M1", stockOrg)),
                bill("TH-3", "S1", "2101", row("B", "K1", stockOrg), row("C", "M1", stockOrg2)),
                bill("TH-4", "S1", "2101", row("A", "M1", stockOrg))));
        // The template import plug-in makes the same org check, so the org message comes twice.
        assertEquals(Arrays.asList("row 1: 销售组织“S2”不在用户权限范围内。", "row 1: 销售组织“S2”不在用户权限范围内。",
                "row 1: 业务类型为“VMI销售退货”时，产品类别必须为标准产品，请维护。",
                "row 2: 业务类型为“VMI销售退货”时，产品类别必须为标准产品，请维护。",
                "row 2: 套件父项“泵组（K1）”及子项的“货主”必须相同，请维护。"), messages);

        // Only TH-4 is saved: marked as imported, its row owned by the accounting org of its stock org.
        List<DynamicObject> saved = MemoryStore.all(FORM);
        // TH-1 to TH-3 each produce a message above, so none of them is stored.
        assertEquals(1, saved.size());
        assertEquals("1", saved.get(0).getString("billcretype"));
        DynamicObject entry = saved.get(0).getDynamicObjectCollection("billentry").get(0);
        assertEquals(company, entry.getDynamicObject("owner").getPkValue());
    }
}
