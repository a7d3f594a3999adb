package kd.scmc.sm.formplugin.order;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.util.StringUtils;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.business.helper.AmountPlanContextHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.scmc.sm.business.helper.AmountCalcHelper;
import kd.scmc.sm.business.helper.BackCalculationHelper;
import kd.scmc.sm.business.helper.BillImportHelper;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.business.helper.LotCacheHelper;
import kd.scmc.sm.business.helper.PropertyChangeHelper;
import kd.scmc.sm.business.helper.SalOrderRecPlanHelper;
import kd.scmc.sm.business.helper.SalesOrgHelper;
import kd.scmc.sm.enums.ChangeTypeEnum;
import kd.scmc.sm.enums.OwnerTypeEnum;
import kd.scmc.sm.enums.ProductTypeEnum;
import kd.scmc.sm.util.CommonUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Sales order bill form plugin. Field changes are dispatched by field key and applied to header
 * fields, entry rows, receipt plans, and kit parent and child rows.
 */
@SdkDeprecated
public class SalesOrderPlugin extends AbstractBillPlugIn implements RowClickEventListener, BeforeF7SelectListener, EntryGridBindDataListener {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // Field rules run only for manually created bills. The creation type is read from the page
        // cache, so bills created any other way skip every branch below.
        String billcretype = (String) getPageCache().get("billcretype");
        if (!BillImportHelper.isManual(billcretype))
            return;
        // A page-cache flag lets code that writes fields itself switch this handler off. The
        // ownertype branch sets this flag around its own rollback so the restored value does not
        // come back through here.
        if (PropertyChangeHelper.isStopPropertyChange(getPageCache()))
            return;
        //销售组织

        DynamicObject org = (DynamicObject)getModel().getValue("org");

        // The trace span is named after the changed field. Try-with-resources closes it on every
        // path, including the early returns inside the switch.
        try (TraceSpan traceSpan =
                     Tracer.create("SalesOrderPlugin", "propertyChanged: " + e.getProperty().getName())) {


            String fieldKey = e.getProperty().getName();
            ChangeData[] changeSet = e.getChangeSet();
            // Only the first change's new value is kept here. Branches that loop over several rows
            // but read this variable apply the first row's value to each row they handle.
            Object newValue = changeSet[0].getNewValue();
            int i = 0;

            switch (fieldKey) {

                case "totalallamount":
                    if (CommonUtils.isRealChanged(changeSet[0])) {
                        // 重新计算分配金额并全额分配
                        SalOrderRecPlanHelper.reCalcuRecPlanAmount(this.getView());
                        // Plan amounts are redistributed in full before unallocated amounts are
                        // refreshed. The same pair follows advance rate, advance amount and
                        // settlement currency changes.
                        SalOrderRecPlanHelper.changeUnRemainAmount(getModel());
                    }
                    break;
                case "reccondition":
                    if (CommonUtils.isRealChanged(changeSet[0]) && changeSet[0].getNewValue() != null) {
                        Object recDim = getModel().getValue("recdimension");
                        if (recDim == null) {
                            DynamicObject recPayDim = ((DynamicObject)newValue).getDynamicObject("recpaydim");
                            // The receipt dimension is filled from the condition's recpaydim only
                            // when it is empty. The write sits between beginInit and endInit, so
                            // the field is refreshed in the view explicitly afterwards.
                            getModel().beginInit();
                            getModel().setValue("recdimension", recPayDim);
                            getModel().endInit();
                            this.getView().updateView("recdimension");
                        }
                        // Plan column visibility is synced before plan amounts are recalculated by
                        // condition. Change-line enabling comes last.
                        AmountPlanContextHelper.syncPlanColVisibility(this.getView(), getModel().getDataEntity());
                        // 重新计算分配金额并全额分配
                        SalOrderRecPlanHelper.reCalcuRecPlanAmountByContion(this.getView());
                        SalOrderRecPlanHelper.changeUnRemainAmount(getModel());
                        setRecChangeLineEnable();
                    }
                    break;
                case "ispayrate":
                    if (CommonUtils.isRealChanged(changeSet[0])) {
                        changeIsPayRate(newValue);
                    }
                    break;
                case "r_recadvancerate":
                    for (i = 0; i < changeSet.length; i++) {
                        if (CommonUtils.isRealChanged(changeSet[i])) {
                            // 重新计算分配金额并全额分配
                            SalOrderRecPlanHelper.reCalcuRecPlanAmount(this.getView());
                            SalOrderRecPlanHelper.changeUnRemainAmount(getModel());
                        }
                    }
                    break;
                case "r_recadvanceamount":
                    for (i = 0; i < changeSet.length; i++) {
                        if (CommonUtils.isRealChanged(changeSet[i])) {
                            // 重新计算分配金额并全额分配
                            SalOrderRecPlanHelper.reCalcuRecPlanAmount(this.getView());
                            int rowIndex = changeSet[i].getRowIndex();
                            BigDecimal needRemainAmount =
                                (getModel().getValue("r_remainamount", rowIndex) == null? BigDecimal.ZERO :
                                    (BigDecimal)getModel().getValue("r_remainamount", rowIndex));
                            // 未分配金额 = 新金额减去已分配金额
                            getModel().setValue("r_unremainamount",((BigDecimal)newValue).subtract(needRemainAmount), rowIndex);
                        }
                    }
                    break;
                case "r_needrecadvance":
                    for (i = 0; i < changeSet.length; i++) {
                        if (CommonUtils.isRealChanged(changeSet[i])) {
                            int rowIndex = changeSet[i].getRowIndex();
                            // 要求预收款不为是时，清空关联单号
                            if (changeSet[i].getNewValue() instanceof Boolean && !changeSet[i].getNewValue().equals(Boolean.TRUE)) {
                                getModel().setValue("r_relbillno", null, rowIndex);
                            }
                            setControlStepEnable((Boolean)newValue, rowIndex);
                            break;
                        }
                    }
                    break;
                case "r_controlsend":
                    for (i = 0; i < changeSet.length; i++) {
                        if (CommonUtils.isRealChanged(changeSet[i])) {
                            int rowIndex = changeSet[i].getRowIndex();
                            // Only the first real change is applied. The enable state follows the
                            // string form of the first change's new value, so a null arrives as
                            // the text "null".
                            setPrePayCtrlStrategyEnable(String.valueOf(newValue), rowIndex);
                            break;
                        }
                    }
                    break;
                case "r_prepayctrlstrategy":
                    Object oldValue = changeSet[0].getOldValue();
                    int rowIndex = changeSet[0].getRowIndex();
                    Object controlSend = getModel().getValue("r_controlsend", rowIndex);
                    // 预收款控制策略为空且控制环节不为空时，预收款控制策略不能清空
                    if (CommonUtils.isNull(newValue) && !CommonUtils.isNull(controlSend)) {
                        // 预收款控制策略回写为改变前的值
                        getModel().setValue("r_prepayctrlstrategy", oldValue, rowIndex);
                    }
                    break;
                case "d_plandate":
                    for (i = 0; i < changeSet.length; i++) {
                        if (CommonUtils.isRealChanged(changeSet[i])) {
                            rowIndex = changeSet[i].getRowIndex();
                            // The schedule's plan date is mirrored into the plan delivery date of
                            // the same row.
                            getModel().setValue("d_plandeliverydate", changeSet[i].getNewValue(), rowIndex);
                        }
                    }
                    break;
                case "e_stockorg":
                    // Rows whose stock org really changed are collected so their lot enable state
                    // is set in one call after the loop.
                    List<RowDataEntity> rows = new ArrayList<>();
                    for (i = 0; i < changeSet.length; i++) {
                        if (CommonUtils.isRealChanged(changeSet[i])) {
                            RowDataEntity rowDataEntity = new RowDataEntity(changeSet[i].getRowIndex(),
                                getModel().getEntryRowEntity("billentry", changeSet[i].getRowIndex()));
                            rows.add(rowDataEntity);
                            // The warehouse is cleared, and the owner is derived again from the
                            // header org and the row's new stock org.
                            getModel().setValue("warehouse", null, changeSet[i].getRowIndex());
                            DynamicObject stock = (DynamicObject)getModel().getValue("e_stockorg", changeSet[i].getRowIndex());
                            SalesOrgHelper.setOwner(changeSet[i].getRowIndex(), getModel(), org, stock, getPageCache());
                            if (KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())) {
                                int parentRowIndex = changeSet[i].getRowIndex();
                                String productType = (String)getModel().getValue("producttype", parentRowIndex);
                                // For a kit parent, the new stock org is copied to all of its
                                // child rows.
                                if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                                    // 获取所有子项
                                    List<Integer> childIndexList = getAllChildEntry(parentRowIndex);
                                    setKitDeliverColumnValue(childIndexList, parentRowIndex, "e_stockorg");
                                }
                            }
                        }
                    }
                    LotCacheHelper.setLotEnable(rows, this.getView(), this.getPageCache());
                    break;
                case "entrysettleorg":
                    for (i = 0; i < changeSet.length; i++) {
                        if (CommonUtils.isRealChanged(changeSet[i])) {
                            Boolean supplytrans = (Boolean)getModel().getValue("supplytrans", changeSet[i].getRowIndex());
                            if (fieldKey.equals("entrysettleorg") && supplytrans) {
                                getModel().setValue("purorg", "", changeSet[i].getRowIndex());
                            }
                        }
                    }
                    break;
                case "ownertype":
                    for (i = 0; i < changeSet.length; i++) {
                        // A non-empty owner type clears the row's owner. A supplier owner cannot
                        // use supply transfer, so that flag is forced off and locked for the row.
                        if (changeSet[i].getNewValue() != null && !"".equals(changeSet[i].getNewValue())) {
                            getModel().setValue("owner", null, changeSet[i].getRowIndex());
                            //如果是供应商则暂不支持调拨
                            if (OwnerTypeEnum.SUPPLIER.getValue().equals(changeSet[i].getNewValue())) {
                                getModel().setValue("supplytrans", Boolean.FALSE, changeSet[i].getRowIndex());
                                this.getView().setEnable(Boolean.FALSE, changeSet[i].getRowIndex(), "supplytrans");
                            }
                            else {
                                this.getView().setEnable(Boolean.TRUE, changeSet[i].getRowIndex(), "supplytrans");
                            }
                        }
                        else {
                            // An empty owner type is rolled back to its old value. The stop and
                            // release calls around the write keep this handler from treating the
                            // restored value as a new change.
                            PropertyChangeHelper.stopPropertyChange(getPageCache());
                            getModel().setValue("ownertype", changeSet[i].getOldValue(), changeSet[i].getRowIndex());
                            PropertyChangeHelper.releasePropertyChange(getPageCache());
                        }
                    }
                    break;
                // There is no break here. A bill type change first sets the project sale fields'
                // visibility, then falls through to the same owner type default and enable logic
                // as biztype and org.
                case "billtype":
                    visibleProjectSaleFields((DynamicObject)newValue);
                case "biztype":
                case "org":
                    //设置所有者类型默认值
                    setOwnerTypeDefault();
                    //设置所有者类型控制
                    setOwnerTypeEnable();
                    break;
                case "material":
                    IDataEntityType dt = getModel().getDataEntity().getDataEntityType();
                    // Fields the change model marks as not enabled for billentry are read once and
                    // reused for each kit row below.
                    String[] unEnableProperty = ChangeModelHelper.getUnEnableProperty(dt, "billentry");
                    for (i = 0; i < changeSet.length; i++) {
                        ChangeData changeData = changeSet[i];
                        DynamicObject dataEntity = changeData.getDataEntity();
                        // Day control settings are copied from the new material even when the
                        // change is not real. Without day control, both day counts are reset to 0.
                        if (changeSet[i].getNewValue() != null){
                            DynamicObject material =(DynamicObject) changeSet[i].getNewValue();
                            boolean iscontrolday = material.getBoolean("iscontrolday");
                            int row  = changeSet[i].getRowIndex();
                            if(iscontrolday){
                                int deliveradvanceddays = material.getInt("deliveradvdays");
                                int deliverdelaydays = material.getInt("deliverdelaydays");
                                getModel().setValue("iscontrolday",true,row);
                                getModel().setValue("deliveradvdays",deliveradvanceddays,row);
                                getModel().setValue("deliverdelaydays",deliverdelaydays,row);
                            }else {
                                getModel().setValue("iscontrolday",false,row);
                                getModel().setValue("deliveradvdays",0,row);
                                getModel().setValue("deliverdelaydays",0,row);
                            }
                        }
                        //物料变更时，更新排程单位为销售单位
                        DynamicObjectCollection salOrderEntryDeliver =(DynamicObjectCollection) dataEntity.get("orderdeliverentry");
                        // Every delivery schedule row takes the unit of the changed entry row,
                        // whether or not the material change is real.
                        if(salOrderEntryDeliver != null){
                            for (DynamicObject entry: salOrderEntryDeliver
                                 ) {
                                entry.set("d_planunit",dataEntity.getDynamicObject("unit"));
                            }
                            this.getView().updateView("orderdeliverentry");
                        }

                        if (CommonUtils.isRealChanged(changeSet[i])) {
                            int row = changeSet[i].getRowIndex();
                            Object newvalue = changeSet[i].getNewValue();
                            changeMaterial(newvalue, row);
                            // On a real material change, the delivery quantity limits in both
                            // units are cleared. The minimum order quantity becomes zero and
                            // transfer settings are cleared before kit defaults are applied.
                            getModel().setValue("deliverqtydown", null, row);
                            getModel().setValue("deliverqtyup", null, row);
                            getModel().setValue("deliverbaseqtydown", null, row);
                            getModel().setValue("deliverbaseqtyup", null, row);
                            //物料变更时，自动更新 是否控制数量
                            if (changeSet[i].getNewValue() != null) {
                                DynamicObject material = (DynamicObject)changeSet[i].getNewValue();
                                //mpscmm_product  是否控制数量
                                boolean isControlQty = material.getBoolean("iscontrolqty");
                                //sm_salorder  是否控制数量
                                getModel().setValue("iscontrolqty", isControlQty, row);
                                //如果控制数量为是，则更新上下限
                                if (isControlQty) {
                                    //mpscmm_product  交货率上限
                                    BigDecimal delieveRateUp = material.getBigDecimal("dlivrateceiling");
                                    //mpscmm_product  交货率下限
                                    BigDecimal delieveRateDown = material.getBigDecimal("dlivratefloor");
                                    getModel().setValue("deliverrateup", delieveRateUp, row);
                                    getModel().setValue("deliverratedown", delieveRateDown, row);
                                }
                            }
                            //物料变更时，清空最小起订量
                            getModel().setValue("minorderbaseqty", BigDecimal.ZERO, row);
                            //物料变更时，清空是否调拨及调入组织或供应商
                            getModel().setValue("supplytrans", Boolean.FALSE, row);
                            getModel().setValue("purorg", null, row);
                            getModel().setValue("supplier", null, row);
                            if (KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())) {
                                setOneKitColumnEnable(row, unEnableProperty);
                                setKitDeliverColumnDefault(Collections.singletonList(row));
                            }
                        }
                    }
                    break;
                case "qty":
                case "auxqty":
                    List<RowDataEntity> rowsQty = new ArrayList<>();
                    for (i = 0; i < changeSet.length; i++) {
                        if (CommonUtils.isRealChanged(changeSet[i])) {
                            int row = changeSet[i].getRowIndex();

                            // Lot enable state is checked again only when the quantity crosses
                            // zero, in either direction. This applies only on a plain sales order
                            // or to a row added by a change. Nulls count as zero, so 0 to 5 or 5
                            // to 0 qualifies, while 5 to 8 does not.
                            if ("sm_salorder".equals(getModel().getDataEntityType().getName())
                                || ChangeTypeEnum.ADDNEW.getValue().equals(getModel().getValue("entrychangetype", row))) {

                                BigDecimal newQty = (BigDecimal)changeSet[i].getNewValue();
                                BigDecimal oldQty = (BigDecimal)changeSet[i].getOldValue();
                                if (newQty == null) {
                                    newQty = BigDecimal.ZERO;
                                }
                                if (oldQty == null) {
                                    oldQty = BigDecimal.ZERO;
                                }
                                if (BigDecimal.ZERO.compareTo(newQty) == 0) {
                                    RowDataEntity rowDataEntity =
                                        new RowDataEntity(row, getModel().getEntryRowEntity("billentry", row));
                                    rowsQty.add(rowDataEntity);
                                }
                                else if (BigDecimal.ZERO.compareTo(oldQty) == 0) {
                                    RowDataEntity rowDataEntity =
                                        new RowDataEntity(row, getModel().getEntryRowEntity("billentry", row));
                                    rowsQty.add(rowDataEntity);
                                }
                            }

                            //更新上下限
                            deliverUpAndDownCalc(row);

                            //计算最小起订量
                            calcMinOrderBaseQty(row);

                            // Kit child quantities follow their parent row.
                            if (KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())) {
                                //如果主项的数量变化，则子项数量相应变化
                                calcChildRowQty(row);
                            }
                        }
                    }
                    LotCacheHelper.setLotEnable(rowsQty, this.getView(), this.getPageCache());
                    break;
                case "deliverrateup":
                case "deliverratedown":
                    //交货率上下限变化，更新行上下限并同步到子项
                    for (i = 0; i < changeSet.length; i++) {
                        if (CommonUtils.isRealChanged(changeSet[i])) {
                            int row = changeSet[i].getRowIndex();
                            // Changed rate limits update the row's limits first, then are copied
                            // to kit children.
                            deliverUpAndDownCalc(row);

                            if (KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())) {
                                // 获取所有子项
                                int parentRowIndex = changeSet[i].getRowIndex();
                                String productType = (String)getModel().getValue("producttype", parentRowIndex);
                                if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                                    List<Integer> childIndexList = getAllChildEntry(parentRowIndex);
                                    setKitDeliverColumnValue(childIndexList, parentRowIndex, fieldKey);
                                }
                            }
                        }
                    }
                    break;
                case "iscontrolqty":
                    // Quantity control is handled for every change in the set, and copied to the
                    // children of each kit parent, without a real-change check.
                    changeIsControlQty(changeSet);
                    if (KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())) {
                        for (i = 0; i < changeSet.length; i++) {
                            int parentRowIndex = changeSet[i].getRowIndex();
                            String productType = (String)getModel().getValue("producttype", parentRowIndex);
                            if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                                List<Integer> childIndexList = getAllChildEntry(parentRowIndex);
                                setKitDeliverColumnValue(childIndexList, parentRowIndex, "iscontrolqty");
                            }
                        }
                    }
                    break;
                case "istax":
                    EntryGrid entry = (EntryGrid)this.getControl("billentry");
                    if (entry != null) {
                        // The form registers as the grid's data bind listener before the tax mode
                        // changes, so its bind callbacks take part in the refresh that follows.
                        entry.addDataBindListener(this);
                    }
                    changeIsTax();
                    setTaxAmountEnable();
                    doRefresh(null);
                    break;
                case "taxamount": //修改含税金额，则重算另外的字段值
                    if ("true".equals(getPageCache().get("ispresent")))
                        return;
                    // Presented bills and an active tax-amount recalculation both skip this
                    // branch. The second cache flag keeps back calculation from re-entering when
                    // it writes the tax amount itself.
                    if ("true".equals(getPageCache().get("taxamount")))//禁止循环更新
                        return;
                    DynamicObject bill = getModel().getDataEntity(true);
                    for (i = 0; i < changeSet.length; i++) {
                        if (CommonUtils.isRealChanged(changeSet[i])) {
                            int rowIndexNew = changeSet[i].getRowIndex();
                            Object oldValueTaxAmount = changeSet[i].getOldValue();
                            oldValueTaxAmount = oldValueTaxAmount == null ? BigDecimal.ZERO : oldValueTaxAmount;
                            // Rows are back-calculated only while checkChangeTaxAmount approves
                            // them. The first refused row ends the loop, but header totals below
                            // are still recomputed from the current entry data.
                            if (checkChangeTaxAmount(oldValueTaxAmount, rowIndexNew)) {
                                //按含税金额反算本行
                                BackCalculationHelper.backCalculationByTaxAmount(bill, new int[] {rowIndexNew});
                                //refresh一行
                                this.getView().updateView("billentry", rowIndexNew);
                            }
                            else {
                                break;
                            }
                        }
                    }
                    // Totals are computed after the row back calculation so header amounts include
                    // the rewritten rows.
                    Map<String, BigDecimal> entryTotalAmount = AmountCalcHelper.calcTotalAmount(getModel().getDataEntity(true));
                    for (Map.Entry<String, BigDecimal> entrySet : entryTotalAmount.entrySet()) {
                        getModel().setValue(entrySet.getKey(), entrySet.getValue());
                    }
                    doRefreshHeadAmount();
                    break;
                case "unit":
                    for (i = 0; i < changeSet.length; i++) {
                        if (CommonUtils.isRealChanged(changeSet[i])) {
                            DynamicObject dataEntity = changeSet[i].getDataEntity();
                            //更新排程单位
                            changeDeliverUnit(dataEntity);
                            //更新排程数量
                            changeDeliverQty(dataEntity);
                            int row = changeSet[i].getRowIndex();
                            deliverUpAndDownCalc(row);
                            if (KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())) {
                                calcChildRowQty(row);
                            }
                        }
                    }
                    break;
                case "iscontrolday":
                    //套件管理，父项的是否控制到天及提前/延迟天数同步到子项
                    if (KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())) {
                        // 获取所有子项
                        int parentRowIndex = changeSet[0].getRowIndex();
                        String productType = (String)getModel().getValue("producttype", parentRowIndex);
                        if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                            List<Integer> childIndexList = getAllChildEntry(parentRowIndex);
                            setKitDeliverColumnValue(childIndexList, parentRowIndex, "iscontrolday");
                            setKitDeliverColumnValue(childIndexList, parentRowIndex, "deliveradvdays");
                            setKitDeliverColumnValue(childIndexList, parentRowIndex, "deliverdelaydays");
                        }
                    }
                    //是否控制到天变化时，更新提前/延迟天数
                    if (changeSet[0].getNewValue() instanceof Boolean) {
                        // Turning day control off clears both counts, even when the change is not
                        // real. Turning it on fills them from the parent row for a kit child, or
                        // from the material otherwise.
                        if (changeSet[0].getNewValue().equals(Boolean.FALSE)) {
                            getModel().setValue("deliveradvdays", null, changeSet[0].getRowIndex());
                            getModel().setValue("deliverdelaydays", null, changeSet[0].getRowIndex());

                        }
                        else if (CommonUtils.isRealChanged(changeSet[0])) {
                            String productType =
                                (String)getModel().getValue("producttype", changeSet[0].getRowIndex());
                            if (KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())
                                && ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
                                //获取父项
                                DynamicObject parentEntry = getParentEntry(changeSet[0].getRowIndex());
                                // A kit child whose parent row cannot be found keeps its current
                                // day counts.
                                if (parentEntry != null) {
                                    getModel().setValue("deliveradvdays",
                                        parentEntry.getInt("deliveradvdays"), changeSet[0].getRowIndex());
                                    getModel().setValue("deliverdelaydays",
                                        parentEntry.getInt("deliverdelaydays"), changeSet[0].getRowIndex());
                                }
                            }
                            else {
                                DynamicObject material = (DynamicObject)getModel().getValue("material", changeSet[0].getRowIndex());
                                if (material != null) {
                                    int deliveradvanceddays = material.getInt("deliveradvdays");
                                    int deliverdelaydays = material.getInt("deliverdelaydays");
                                    getModel().setValue("deliveradvdays", deliveradvanceddays, changeSet[0].getRowIndex());
                                    getModel().setValue("deliverdelaydays", deliverdelaydays, changeSet[0].getRowIndex());
                                }
                            }
                        }
                    }
                    break;
                case "supplier":
                    // 供应商变化，设置子项供应商
                    for (i = 0; i < changeSet.length; i++) {
                        if (CommonUtils.isRealChanged(changeSet[i])) {
                            if (KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())) {
                                // 获取所有子项
                                int parentRowIndex = changeSet[i].getRowIndex();
                                String productType = (String)getModel().getValue("producttype", parentRowIndex);
                                if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                                    List<Integer> childIndexList = getAllChildEntry(parentRowIndex);
                                    setKitDeliverColumnValue(childIndexList, parentRowIndex, "supplier");
                                }
                            }
                        }
                    }
                    break;
                case "purorg":
                    // 采购组织变化，设置子项采购组织
                    for (i = 0; i < changeSet.length; i++) {
                        if (CommonUtils.isRealChanged(changeSet[i])) {
                            // 采购组织变化，设置供应商为空
                            getModel().setValue("supplier", null, changeSet[i].getRowIndex());
                            if (KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())) {
                                // 获取所有子项
                                int parentRowIndex = changeSet[i].getRowIndex();
                                String productType = (String)getModel().getValue("producttype", parentRowIndex);
                                if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                                    List<Integer> childIndexList = getAllChildEntry(parentRowIndex);
                                    setKitDeliverColumnValue(childIndexList, parentRowIndex, "purorg");
                                }
                            }
                        }
                    }
                    break;
                case "supplytrans":
                    for (i = 0; i < changeSet.length; i++) {
                        if (CommonUtils.isRealChanged(changeSet[i])) {
                            // 是否调拨为是时，清空采购组织
                            if (changeSet[i].getNewValue() instanceof Boolean) {
                                Boolean supplytrans = (Boolean)changeSet[i].getNewValue();
                                // Switching supply transfer on clears the row's purchase org.
                                if (supplytrans) {
                                    getModel().setValue("purorg", null, changeSet[i].getRowIndex());
                                }
                            }
                            if (KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())) {
                                // 获取所有子项
                                int parentRowIndex = changeSet[i].getRowIndex();
                                String productType = (String)getModel().getValue("producttype", parentRowIndex);
                                if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                                    List<Integer> childIndexList = getAllChildEntry(parentRowIndex);
                                    setKitDeliverColumnValue(childIndexList, parentRowIndex, "supplytrans");
                                }
                            }
                        }
                    }
                    break;
                case "settlecurrency":
                    if (CommonUtils.isRealChanged(changeSet[0])) {
                        // 重新计算分配金额并全额分配
                        SalOrderRecPlanHelper.reCalcuRecAmountByCurrency(getModel());
                        SalOrderRecPlanHelper.reCalcuRecPlanAmount(this.getView());
                        SalOrderRecPlanHelper.changeUnRemainAmount(getModel());
                    }
                    break;
                case "customer":
                    //切换客户清空价目表
                    getModel().setValue("pricelist", null);
                    break;
                case "kittransfermodel":
                    if (KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())) {
                        for (i = 0; i < changeSet.length; i++) {
                            if (CommonUtils.isRealChanged(changeSet[i])) {
                                int parentRowIndex = changeSet[i].getRowIndex();
                                String productType = (String)getModel().getValue("producttype", parentRowIndex);
                                if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                                    //判断是否能改变套件传导模式
                                    List<Integer> childIndexList = getAllChildEntry(parentRowIndex);
                                    String entityId = (String)getView().getEntityId();
                                    // The association and return check applies only to these two
                                    // entity ids. For other entities the transfer model can always
                                    // change.
                                    if ("sm_xsalorder".equals(entityId)
                                        || "sm_xssalorder".equals(entityId)) {
                                        boolean isCanChange = true;
                                        BigDecimal parentAssociatedBaseQty =
                                            (BigDecimal)getModel().getValue("associatedbaseqty", parentRowIndex);
                                        BigDecimal parentBaseBackQty =
                                            (BigDecimal)getModel().getValue("basebackqty", parentRowIndex);
                                        // 父项基本单位关联数量不为0，或基本单位退货数量不为0，则不允许修改传导模式
                                        if (parentAssociatedBaseQty.compareTo(BigDecimal.ZERO) != 0 || parentAssociatedBaseQty.compareTo(BigDecimal.ZERO) == 0
                                            && parentBaseBackQty.compareTo(BigDecimal.ZERO) != 0) {
                                            isCanChange = false;
                                        }
                                        for (Integer childIndex : childIndexList) {
                                            BigDecimal childAssociatedBaseQty =
                                                (BigDecimal)getModel().getValue("associatedbaseqty", childIndex);
                                            BigDecimal childBaseBackQty = (BigDecimal)getModel().getValue("basebackqty", childIndex);
                                            // 任意子项基本单位关联数量不为0，或基本单位退货数量不为0，则不允许修改传导模式
                                            if (childAssociatedBaseQty.compareTo(BigDecimal.ZERO) != 0 || childAssociatedBaseQty.compareTo(BigDecimal.ZERO) == 0
                                                && childBaseBackQty.compareTo(BigDecimal.ZERO) != 0) {
                                                isCanChange = false;
                                                break;
                                            }
                                        }
                                        // 不能修改传导模式，不往下执行
                                        if (!isCanChange) {
                                            // This return leaves the whole handler, not just the
                                            // loop. Once one kit parent is found locked, later
                                            // rows in this change set are not processed either.
                                            return;
                                        }
                                    }
                                    String kitTransferModel =
                                        changeSet[i].getNewValue() == null ? null : changeSet[i].getNewValue().toString();
                                    // Child column enable state follows the new transfer model,
                                    // and then child delivery defaults are reset from the parent.
                                    setChildDeliverColumnEnable(childIndexList, kitTransferModel);

                                    setKitDeliverColumnDefault(childIndexList, parentRowIndex);
                                }
                            }
                        }
                    }
                    break;
                case "deliverydate":
                    if (KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())) {
                        for (i = 0; i < changeSet.length; i++) {
                            if (CommonUtils.isRealChanged(changeSet[i])) {
                                int parentRowIndex = changeSet[i].getRowIndex();
                                String productType = (String)getModel().getValue("producttype", parentRowIndex);
                                if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                                    List<Integer> childIndexList = getAllChildEntry(parentRowIndex);
                                    setKitDeliverColumnValue(childIndexList, parentRowIndex, "deliverydate");
                                }
                            }
                        }
                    }
                    break;
                case "deliveradvdays":
                case "deliverdelaydays":
                    if (KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())) {
                        for (i = 0; i < changeSet.length; i++) {
                            if (CommonUtils.isRealChanged(changeSet[i])) {
                                int parentRowIndex = changeSet[i].getRowIndex();
                                String productType = (String)getModel().getValue("producttype", parentRowIndex);
                                if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                                    List<Integer> childIndexList = getAllChildEntry(parentRowIndex);
                                    setKitDeliverColumnValue(childIndexList, parentRowIndex, fieldKey);
                                    setKitDeliverColumnValue(childIndexList, parentRowIndex, "iscontrolday");
                                }
                            }
                        }
                    }
                    break;
                case "producttype":
                    if (KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())) {
                        for (i = 0; i < changeSet.length; i++) {
                            if (CommonUtils.isRealChanged(changeSet[i])) {
                                String productType;
                                if (ProductTypeEnum.KITPARENT.getValue().equals(changeSet[i].getNewValue())) {
                                    // When a row becomes a kit parent, the delivery schedule entry
                                    // data is deleted and supply transfer is turned off.
                                    getModel().deleteEntryData("orderdeliverentry");
                                    getModel().setValue("supplytrans", Boolean.FALSE, changeSet[i].getRowIndex());
                                }
                                // 标准行按行类型是否出库控制是否调拨
                                productType = (String)changeSet[i].getNewValue();
                                // Rows that are not standard get no change here. For a standard
                                // row, transfer is enabled according to the line type's storage
                                // out flag. Without storage out it is disabled and set off, and a
                                // null line type leaves it as it is.
                                if (StringUtils.isEmpty(productType)
                                    || !ProductTypeEnum.STANDARD.getValue().equals(productType)) {

                                }
                                else {
                                    // 行类型是否出库 得到行类型配置信息
                                    DynamicObject lineType =
                                        (DynamicObject)getModel().getValue("linetype", changeSet[i].getRowIndex());
                                    // 不出库，禁用
                                    if (lineType != null) {
                                        Boolean storageout = lineType.getBoolean("storageout");
                                        if (!storageout) {
                                            this.getView().setEnable(Boolean.FALSE, changeSet[i].getRowIndex(), "supplytrans");
                                            getModel().setValue("supplytrans", Boolean.FALSE, changeSet[i].getRowIndex());
                                        }
                                        else {
                                            this.getView().setEnable(Boolean.TRUE, changeSet[i].getRowIndex(), "supplytrans");
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                case "linetype":

                    for (i = 0; i < changeSet.length; i++) {
                        if (CommonUtils.isRealChanged(changeSet[i]) && newValue != null) {
                            DynamicObject lineType = (DynamicObject)newValue;
                            // Transfer is enabled only when the new line type has storage out. A
                            // cleared line type leaves the enable state unchanged.
                            if (lineType != null && !lineType.getBoolean("storageout")) {
                                this.getView().setEnable(Boolean.FALSE, changeSet[i].getRowIndex(), "supplytrans");
                            }
                            else {
                                this.getView().setEnable(Boolean.TRUE, changeSet[i].getRowIndex(), "supplytrans");
                            }
                        }
                    }
                    break;
                case "recdimension":
                    changeRecDimension();
                    break;
                default:
                    break;

            }
        }
    }

}
