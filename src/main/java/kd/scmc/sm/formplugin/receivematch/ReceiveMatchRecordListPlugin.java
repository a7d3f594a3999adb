/*
 * Filters the receive-match record list by a bill number passed in the form's custom parameters,
 * and turns clicks on the bill-number and associated-bill-number links into opening the referenced
 * document. setFilter adds an entry-level condition before the list loads. billListHyperLinkClick
 * cancels the default link handling and passes the clicked row to showBill. showBill looks the
 * entry up in sm_somatch to get the form type and primary key to open read-only in a new tab.
 */
package kd.scmc.sm.formplugin.receivematch;

import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/***
 * 收款匹配记录列表插件
 *
 */
public class ReceiveMatchRecordListPlugin extends AbstractListPlugin {

    /**
     * Runs while the list builds its query; with no billno parameter, or an empty one, the list
     * stays unfiltered, otherwise it keeps records matching on the entry-level billno field.
     */
    public void setFilter(SetFilterEvent event){

        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> params = showParameter.getCustomParams();
        //传进来的billno不为空
        String billno = (String)params.get("billno");
        if (StringUtils.isNotEmpty(billno)){
            event.getQFilters().add(new QFilter("entry.billno","=",billno));
        }
    }

    /**
     * 单据超链接点击事件
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();
        BillListHyperLinkClickEvent evt = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        ListSelectedRow curRow = evt.getCurrentRow();

        if ("billno".equalsIgnoreCase(fieldName)) {
            // Cancelling stops the list's own link handling, so only the referenced bill is
            // opened.
            args.setCancel(true);
            showBill(curRow,"mainbill");
        }else if ("assbillno".equalsIgnoreCase(fieldName)){
            args.setCancel(true);
            showBill(curRow,"assbill");
        }

    }
    /**
     * A billType of "mainbill" opens the bill from billtype/billid; any other value opens the
     * associated bill from assbilltype/assbillid.
     */
    private void showBill(ListSelectedRow row,String billType){
        if (row == null) {
            return;
        }
        Object entryID = row.getEntryPrimaryKeyValue();
        //没有在分录
        if (entryID == null || Objects.equals(Long.valueOf(0L), entryID)) {
            return;
        }

        QFilter q = new QFilter("entry.id","=",entryID);
        DynamicObject res = QueryServiceHelper.queryOne("sm_somatch", "entry.id,entry.billid,entry.assbillid,entry.billtype,entry.assbilltype", new QFilter[] { q });
        // No match record for this entry id means there is nothing to open.
        if(res == null) {
            return;
        }

        BillShowParameter bs = new BillShowParameter();
        if ("mainbill".equals(billType)){
            bs.setFormId(res.getString("entry.billtype"));
            bs.setPkId(res.get("entry.billid"));
        }else{
            bs.setFormId(res.getString("entry.assbilltype"));
            bs.setPkId(res.get("entry.assbillid"));
        }
        bs.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        bs.setBillStatus(BillOperationStatus.VIEW);
        bs.setStatus(OperationStatus.VIEW);
        getView().showForm(bs);
    }
}
