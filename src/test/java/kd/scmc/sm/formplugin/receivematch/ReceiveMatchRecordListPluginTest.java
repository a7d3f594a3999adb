/*
 * Checks the sales-order match-record list sm_somatch. It stores two records, opens the list with
 * a billno custom parameter and expects only the matching record. Clicking the matched bill number
 * opens that receipt in view mode, and a click with no entry id opens nothing.
 */
package kd.scmc.sm.formplugin.receivematch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormHost;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ReceiveMatchRecordListPluginTest {

    /**
     * Saves one sm_somatch record with a single entry that links a sales order number and id to a
     * cas_recbill whose number is "SK-" followed by its id.
     */
    private static DynamicObject record(String billno, long billId, long recId) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("sm_somatch");
        DynamicObject entry = record.getDynamicObjectCollection("entry").addNew();
        entry.set("billno", billno);
        entry.set("billid", billId);
        entry.set("billtype", "sm_salorder");
        entry.set("assbillno", "SK-" + recId);
        entry.set("assbillid", recId);
        entry.set("assbilltype", "cas_recbill");
        SaveServiceHelper.save(new DynamicObject[] {record});
        return record;
    }

    @Test
    void listShowsTheOrderRecordsAndOpensTheMatchedBills() {
        // The store is cleared so that only the two records below can be listed.
        MemoryStore.clear();
        DynamicObject mine = record("XSDD-1", 11L, 21L);
        record("XSDD-2", 12L, 22L);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("sm_somatch");
        parameter.setCustomParam("billno", "XSDD-1");
        ListView list = (ListView) FormHost.open(parameter);
        // Only XSDD-1 is listed, out of the two stored records.
        assertEquals(1, list.getRows().size());

        Object entryId = mine.getDynamicObjectCollection("entry").get(0).getPkValue();
        FormHost.clickHyperLink(list, "assbillno", mine.getPkValue(), entryId);
        BillShowParameter shown = (BillShowParameter) list.getShownForms().get(0);
        assertEquals("cas_recbill", shown.getFormId());
        // The receipt opened is the entry's assbillid, 21.
        assertEquals(21L, shown.getPkId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());

        // A row clicked outside the entry opens nothing.
        FormHost.clickHyperLink(list, "billno", mine.getPkValue(), null);
        // The shown-form count is still one, from the earlier click.
        assertEquals(1, list.getShownForms().size());
    }
}
