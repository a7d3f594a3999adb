/*
 * Drives the sales agency bill form: it filters lookup lists, keeps each entry row's unverified
 * consignment quantities equal to its qty and baseqty, keeps bookdate tied to bizdate, and
 * refreshes the six header totals. registerListener routes grid binding and five lookup fields
 * back to this class. Field edits reach propertyChanged, which acts only on manually created bills
 * and only when the page cache holds no stop flag. afterBindData and afterDoOperation recompute
 * whole-bill amounts through BillTplHelper and then repaint the header totals. beforeClosed then
 * clears the changed flags on those same totals.
 */
package kd.scmc.sm.formplugin.agency;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.sm.business.helper.BillImportHelper;
import kd.scmc.sm.business.helper.BillTplHelper;
import kd.scmc.sm.business.helper.LotCacheHelper;
import kd.scmc.sm.business.helper.PropertyChangeHelper;
import kd.scmc.sm.business.helper.SystemCallParamHelper;
import kd.scmc.sm.enums.StatusEnum;
import kd.scmc.sm.util.CommonUtils;

public class SalesAgencyPlugin extends AbstractBillPlugIn implements EntryGridBindDataListener, BeforeF7SelectListener {

    public static final String CACHE_ENABLE_LOT = "enable_lot";// 分录是否启用批号缓存
    /**
     * Page cache key holding the allowed tax rate ids for the material. changeMaterial drops the
     * first and last character and splits the rest on underscores, so "[11_22]" yields the ids 11
     * and 22.
     */
    public static final String TAXRATE_FILTER = "taxrate_filter"; //存储物料对应的税率集合

    /** 表头金额字段，在beforeClosed中重置为未更改 */
    private static String[] propKeys = new String[] { "totalallamount","totaltaxamount", "totalamount","curtotalallamount","curtotaltaxamount", "curtotalamount"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entry = getControl("billentry");
        if (entry != null){
            entry.addDataBindListener(this);
        }
        // All five lookup fields route to beforeF7Select, but only e_stockorg, customer and
        // material get handling there. reccustomer and taxrateid fall through to the default case
        // unchanged.
        BasedataEdit stockorg = getView().getControl("e_stockorg");
        if (stockorg !=null){
            stockorg.addBeforeF7SelectListener(this);
        }
        BasedataEdit customer = getView().getControl("customer");
        if (customer !=null){
            customer.addBeforeF7SelectListener(this);
        }
        BasedataEdit reccustomer = getView().getControl("reccustomer");
        if (reccustomer !=null){
            reccustomer.addBeforeF7SelectListener(this);
        }
        BasedataEdit taxrateid = getView().getControl("taxrateid");
        if (taxrateid !=null){
            taxrateid.addBeforeF7SelectListener(this);
        }
        //单据表体物料字段，过滤非外部寄售物料
        BasedataEdit material = getView().getControl("material");
        if (material != null) {
            material.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Bills not created by hand, as judged by BillImportHelper from the cached creation type,
        // keep whatever bookdate they arrived with.
        String billCreType = getPageCache().get("billcretype");
        //跳转过来的,不进入设置
        if (!BillImportHelper.isManual(billCreType)) {
            return;
        }
        setDefaultBookDate();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        EntryGrid entryGrid = getView().getControl("billentry");
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        try(TraceSpan span = Tracer.create("SalesAgencyPlugin", "afterBindData")){
            // When the system parameter makes book date equal business date, the user cannot edit
            // bookdate. propertyChanged still copies each bizdate change into it.
            if(SystemCallParamHelper.isBookDateEqBizDate()){
                getView().setEnable(Boolean.FALSE, "bookdate");
            }
            // Only bills in save status are recomputed on bind. The header fields are then
            // repainted because the model values change after binding.
            if (StatusEnum.SAVE.getValue().equals(getModel().getValue("billstatus"))) {
                BillTplHelper.calculateAmount4WholeBill(getModel().getDataEntity(true), getModel());
                doRefreshHeadAmount();
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // Both cancel operations share one branch that recomputes all amounts and repaints the
        // header. Every other operation key does nothing here.
        switch (operateKey) {
            case "unsubmit":
            case "unaudit": {
                //1.刷新单据整单头金额
                BillTplHelper.calculateAmount4WholeBill(getModel().getDataEntity(true), getModel());
                doRefreshHeadAmount();
                break;
            }
            default:
                break;
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String item = e.getProperty().getName();
        // The cast assumes every registered lookup opens as a list, so its filter list can be
        // extended.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        try(TraceSpan span = Tracer.create("SalesAgencyPlugin", "beforeF7Select: " + e.getProperty().getName())){
            switch (item) {
                case "e_stockorg":
                    // A stock organization cannot be chosen before the sales organization (org) is
                    // set. The tip is shown and the lookup is cancelled instead.
                    DynamicObject org = (DynamicObject)this.getModel().getValue("org");
                    if (org == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择销售组织。", "SalesOrderPlugin_3", "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                    }
                    break;
                case "customer":
                    /**客户F7：只显示寄售客户*/
                    QFilter bizfunction = new QFilter("bizfunction", "like", "%1%");
                    QFilter consignment = new QFilter("consignment", "=", Boolean.TRUE);
                    showParameter.getListFilterParameter().getQFilters().add(bizfunction.and(consignment));
                    break;
                case "material":
                    // Materials must have consignment enabled on their master and a service
                    // attribute id equal to the fixed id below.
                    QFilter q = new QFilter("masterid.enableconsign","=",true);
                    q.and(new QFilter("masterid.serviceattribute.fbasedataid_id","=", 1194029484878120960L));
                    showParameter.getListFilterParameter().getQFilters().add(q);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        //单据创建类型
        String billcretype = this.getPageCache().get("billcretype");
        //跳转过来的,不进入设置
        if (!BillImportHelper.isManual(billcretype)) {
            return;
        }
        // When PropertyChangeHelper reports a stop flag in the page cache, none of the reactions
        // below run.
        if (PropertyChangeHelper.isStopPropertyChange(getPageCache())) {
            return;
        }
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first entry of the change set is checked and used. A change that touches
        // several rows therefore updates only the row of that first entry.
        if (!CommonUtils.isRealChanged(valueSet[0])) {
            return;
        }
        try(TraceSpan span = Tracer.create("SalesAgencyPlugin", "propertyChanged: " + e.getProperty().getName())){
            Object newValue = valueSet[0].getNewValue();
            String propName = e.getProperty().getName();
            int rowIndex = valueSet[0].getRowIndex();
            switch (propName) {
                // A quantity change re-evaluates lot editability for the row and re-copies qty and
                // baseqty into the unverified quantities. A unit change only re-copies.
                case "qty":
                case "auxqty":{
                    setLotEnable(rowIndex);
                    setUnEntrustQty(rowIndex);
                    break;
                }
                case "e_stockorg":{
                    setLotEnable(rowIndex);
                    break;
                }
                case "unit":{
                    setUnEntrustQty(rowIndex);
                    break;
                }
                case "material":
                    changeMaterial(newValue, rowIndex);
                    break;
                case "bizdate":
                    //业务日期修改时同步记账日期
                    getModel().setValue("bookdate", newValue);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        try(TraceSpan span = Tracer.create("SalesAgencyPlugin", "afterCopyData")){
            // bookdate is filled from bizdate only when the copied bill has none.
            setDefaultBookDate();
            BillModel model = (BillModel) e.getSource();
            DynamicObjectCollection entry = model.getEntryEntity("billentry");
            if (entry == null || entry.isEmpty()) {
                return;
            }
            // Rows are written directly on the entity rather than through the model, so no
            // propertyChanged handling runs. Each copied row starts with its full qty and baseqty
            // unverified.
            for (DynamicObject row : entry) {
                row.set("entrustunverifyqty",row.getBigDecimal("qty"));
                row.set("entrustunverifybaseqty",row.getBigDecimal("baseqty"));
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs args) {
        super.afterAddRow(args);
        String entryName = args.getEntryProp().getName();
        RowDataEntity[] rowDataEntities = args.getRowDataEntities();
        switch(entryName) {
            case  "billentry": {
                // Every newly added bill entry row gets its unverified quantities initialized from
                // its qty and baseqty, even when several rows are added at once.
                for (RowDataEntity rowDataEntity : rowDataEntities) {
                    int rowIndex = rowDataEntity.getRowIndex();
                    this.setUnEntrustQty(rowIndex);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * When a material is set on a row that already has a tax rate, that rate is kept only if its
     * id is in the cached list. For example, with "[11_22]" cached, rate 22 stays and rate 33 is
     * cleared along with the taxrate value. Nothing happens when no list is cached.
     */
    private void changeMaterial(Object newValue, int rowIndex){
        if(newValue != null && getModel().getValue("taxrateid", rowIndex) != null){
            DynamicObject taxrate = (DynamicObject)getModel().getValue("taxrateid", rowIndex);
            String taxrateFilter = getPageCache().get(TAXRATE_FILTER);
            if(taxrateFilter != null){
                taxrateFilter = taxrateFilter.substring(1,taxrateFilter.length()-1);
                String[] taxrateIds = taxrateFilter.split("_");
                if(taxrateIds != null && taxrate !=null
                        && taxrateIds.length > 0
                        &&  !Arrays.asList(taxrateIds).contains(taxrate.getPkValue().toString())){
                    // Clearing inside beginInit/endInit keeps these writes from firing change
                    // handling. The two updateView calls are then needed to repaint the cleared
                    // cells.
                    getModel().beginInit();
                    getModel().setValue("taxrateid",null, rowIndex);
                    getModel().setValue("taxrate",null, rowIndex);
                    getModel().endInit();
                    getView().updateView("taxrateid",rowIndex);
                    getView().updateView("taxrate",rowIndex);
                }
            }
        }
    }

    /**
     * 设置待委退数量
     * @param rowIndex 行号
     */
    private void setUnEntrustQty(int rowIndex){
        //寄售数量
        getModel().setValue("entrustunverifyqty",getModel().getValue("qty",rowIndex),rowIndex);
        //寄售基本数量
        getModel().setValue("entrustunverifybaseqty",getModel().getValue("baseqty",rowIndex),rowIndex);
    }


    /**
     * 设置批号字段是否可编辑
     *
     * @param rowIndex:行号
     */
    private void setLotEnable(int rowIndex) {
        // LotCacheHelper works on a list of rows, so the single edited row is wrapped with its
        // index and current entity.
        List<RowDataEntity> rows = new ArrayList<>();
        RowDataEntity rowDataEntity = new RowDataEntity(rowIndex, getModel().getEntryRowEntity("billentry", rowIndex));
        rows.add(rowDataEntity);
        LotCacheHelper.setLotEnable(rows, getView(), getPageCache());
    }


    /**
     * 刷新头上金额字段
     */
    private void doRefreshHeadAmount() {
        // Repaints the same six totals listed in propKeys. Their values must already have been
        // computed in the model.
        getView().updateView("totalallamount");
        getView().updateView("totaltaxamount");
        getView().updateView("totalamount");
        getView().updateView("curtotalallamount");
        getView().updateView("curtotaltaxamount");
        getView().updateView("curtotalamount");
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Clearing the business-changed flag only for these totals means their recomputation alone
        // does not leave them flagged as changed when the form closes.
        DynamicObject dataEntity = getModel().getDataEntity();
        DataEntityState dataEntityState = dataEntity.getDataEntityState();
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        for (String propKey : propKeys) {
            IDataEntityProperty property = properties.get(propKey);
            if (property != null) {
                dataEntityState.setBizChanged(property.getOrdinal(), false);
            }
        }
    }

    /**
     * 设置默认记账日期（业务日期）
     */
    private void setDefaultBookDate() {
        // An existing bookdate is never overwritten. A null bizdate leaves bookdate null.
        IDataModel model = getModel();
        if (model.getValue("bookdate") == null) {
            model.setValue("bookdate", model.getValue("bizdate"));
        }
    }
}
