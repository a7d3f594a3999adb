/*
 * Drives the sales base-price batch adjustment form through FormHost, with base data kept in
 * MemoryStore. It checks the defaults of a new bill, the rules on its lookups, the confirmation
 * that guards an org change, and the execute operation that turns matching sale price lists into
 * adjustment bills. Every test starts from storeBaseData, which clears the store, saves the
 * currencies, orgs, materials and customer, and makes org2 the current org. All assertions depend
 * on those keys and on that current org.
 */
package kd.scmc.pms.formplugin.adjust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SalePriceBatchAdjustPluginTest {

    private static final String FORM = "sm_basebatchadjustment";

    /**
     * Primary keys filled by storeBaseData: org1 has base currency cny and org2 has usd, both as
     * sales orgs, while notSale has fissale false and no currency.
     */
    private long cny, usd, org1, org2, notSale, matA, matB, cus;

    @BeforeEach
    void storeBaseData() {
        MemoryStore.clear();
        cny = save("bd_currency", "number", "CNY");
        usd = save("bd_currency", "number", "USD");
        org1 = save("bos_org", "number", "S1", "fissale", true, "basecurrency", cny);
        org2 = save("bos_org", "number", "S2", "fissale", true, "basecurrency", usd);
        notSale = save("bos_org", "number", "F1", "fissale", false);
        matA = save("bd_material", "number", "A");
        matB = save("bd_material", "number", "B");
        cus = save("bd_customer", "number", "C1");
        // The orgs must be saved before this call so that the key exists; a new bill then defaults
        // to org2, which is a sales org, and so to usd.
        RequestContext.get().setOrgId(org2);
    }

    /**
     * The values alternate between field name and value, so an odd count fails on values[i + 1].
     * The key is cast to Long, so an entity with another key type fails here.
     */
    private static long save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return (Long) obj.getPkValue();
    }

    /**
     * Returns the key of a base-data field, or null when it is empty, so that assertions compare
     * keys instead of whole objects.
     */
    private static Object pk(BillView view, String key) {
        DynamicObject value = (DynamicObject) view.getModel().getValue(key);
        return value == null ? null : value.getPkValue();
    }

    /**
     * Returns the latest message shown by the view; an empty list makes get(-1) throw.
     */
    private static String last(List<String> messages) {
        return messages.get(messages.size() - 1);
    }

    @Test
    void newBillTakesThePermittedSalesOrgAndItsCurrency() {
        // org2 is the current org and is a sales org, so the bill takes org2 and its base currency
        // usd.
        BillView view = FormHost.openNew(FORM);
        assertEquals(org2, pk(view, "org"));
        assertEquals(usd, pk(view, "currency"));

        // The current org is no sales org: the first permitted sales org is taken.
        RequestContext.get().setOrgId(notSale);
        view = FormHost.openNew(FORM);
        // With a non-sales current org, the expected org is org1, the first sales org saved, and
        // the currency follows it to cny.
        assertEquals(org1, pk(view, "org"));
        assertEquals(cny, pk(view, "currency"));
    }

    @Test
    void lookupsNeedAnOrgAndExcludeTheirGroup() {
        BillView view = FormHost.openNew(FORM);
        view.getModel().setValue("material", matA);
        // Once a material is set, the material group lookup opens no list and shows a tip that
        // material and material group cannot both hold values; the customer lookup still opens.
        assertNull(FormHost.clickF7(view, "materialgroup", 0));
        assertEquals("tip: 物料和物料分类不能同时维护值。", last(view.getMessages()));
        assertNotNull(FormHost.clickF7(view, "customer", 0));

        // Clearing the org also clears the material, and the customer lookup then refuses with a
        // tip asking for a sales org.
        view.getModel().setValue("org", null);
        assertNull(pk(view, "material"));
        assertNull(FormHost.clickF7(view, "customer", 0));
        assertEquals("tip: 请选择销售组织。", last(view.getMessages()));
    }

    @Test
    void changingTheOrgAsksThenClearsTheFilters() {
        BillView view = FormHost.openNew(FORM);
        view.getModel().setValue("material", matA);
        view.getModel().setValue("org", org1);
        // Answering No undoes the change: the org stays org2 and the material is kept.
        FormHost.answerConfirm(view, MessageBoxResult.No);
        assertEquals(org2, pk(view, "org"));
        assertEquals(matA, pk(view, "material"));

        view.getModel().setValue("org", org1);
        // Answering Yes keeps org1, clears the material filter, and resets the currency to org1's
        // base currency cny.
        FormHost.answerConfirm(view, MessageBoxResult.Yes);
        assertEquals(org1, pk(view, "org"));
        assertNull(pk(view, "material"));
        assertEquals(cny, pk(view, "currency"));
    }

    @Test
    void executeGeneratesAdjustBillsOfTheMatchingPriceLists() {
        // The list belongs to org2 in usd, with one customer row and price rows A = 10 and B = 20.
        // otherCurrency is in cny and has only material A, so the filter org2/usd/A matches only
        // list.
        DynamicObject list = BusinessDataServiceHelper.newDynamicObject("sm_salepricelist");
        list.set("org", org2);
        list.set("currency", usd);
        list.getDynamicObjectCollection("customerentryentity").addNew().set("customer", cus);
        for (long material : new long[] {matA, matB}) {
            DynamicObject row = list.getDynamicObjectCollection("priceentryentity").addNew();
            row.set("material", material);
            row.set("stairprice", new BigDecimal(material == matA ? "10" : "20"));
        }
        DynamicObject otherCurrency = BusinessDataServiceHelper.newDynamicObject("sm_salepricelist");
        otherCurrency.set("org", org2);
        otherCurrency.set("currency", cny);
        otherCurrency.getDynamicObjectCollection("priceentryentity").addNew().set("material", matA);
        SaveServiceHelper.save(new DynamicObject[] {list, otherCurrency});

        BillView view = FormHost.openNew(FORM);
        view.getModel().setValue("material", matA);
        view.invokeOperation("execute");
        // The first confirm is expected to report one matched row before anything is generated.
        assertEquals("已找到1行数据，点击“确定”将批量生成基价调整单。", view.getConfirms().get(0).getMessage());
        FormHost.answerConfirm(view, MessageBoxResult.Yes);

        // The summary reports 1 total, 1 succeeded and 0 failed. The single bill points back to
        // list, copies its customer, and keeps only the A row; compareTo is used so that the scale
        // of 10 does not matter.
        assertEquals("共1条数据，成功1条，失败0条。", view.getConfirms().get(0).getMessage());
        List<DynamicObject> bills = MemoryStore.all("sm_salepriceadjust");
        assertEquals(1, bills.size());
        DynamicObject bill = bills.get(0);
        assertEquals(list.getPkValue(), bill.get("srcbillid"));
        assertEquals(cus, bill.getDynamicObjectCollection("customerentryentity").get(0).getDynamicObject("customer").getPkValue());
        assertEquals(1, bill.getDynamicObjectCollection("priceentryentity").size());
        assertEquals(0, new BigDecimal("10").compareTo(bill.getDynamicObjectCollection("priceentryentity").get(0).getBigDecimal("stairprice")));
        // Execute also writes an operation log whose first entry records the operation name and
        // its success.
        assertEquals("执行成功", MemoryStore.all("bos_log_operation").get(0).getString("opdescription"));
        assertEquals("执行", MemoryStore.all("bos_log_operation").get(0).getString("opname"));

        // A filter that no price list matches: nothing to generate.
        view.getConfirms().clear();
        // Neither price list fits material B in cny: list is usd, and otherCurrency has only A.
        // The confirms were cleared first, so get(0) is the new message, which carries no
        // listener.
        view.getModel().setValue("material", matB);
        view.getModel().setValue("currency", cny);
        view.invokeOperation("execute");
        assertEquals("未找到需要批量调整的数据。", view.getConfirms().get(0).getMessage());
        assertTrue(view.getConfirms().get(0).getListener() == null);
    }
}
