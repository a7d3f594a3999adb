package kd.scmc.sm.formplugin.order;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.mpscmm.msbd.business.helper.AmountPlanContextHelper;
import kd.mpscmm.msbd.business.helper.AmountPlanHelper;
import kd.mpscmm.msbd.common.context.CommonContext;
import kd.scmc.sm.business.helper.BillTplHelper;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.enums.ChangeTypeEnum;
import kd.scmc.sm.enums.ProductTypeEnum;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class SalesOrderPlugin extends AbstractBillPlugIn implements RowClickEventListener, BeforeF7SelectListener,
        EntryGridBindDataListener {

    private static final BigDecimal ZERO = BigDecimal.ZERO;

    private void changeRecDimension() {
        // The amount plan context is looked up by the bill's entity name.
        CommonContext context = AmountPlanContextHelper.getContext(getModel().getDataEntityType().getName());
        AmountPlanHelper.calAmountPlanForView(context, this.getView());
    }

    /**
     * 是否可控数量改变行为，影响到收发货上下限
     *
     * @param changeSet
     */
    private void changeIsControlQty(ChangeData[] changeSet) {
        for (int i = 0; i < changeSet.length; i++) {
            ChangeData changeData = changeSet[i];
            Object newValue = changeData.getNewValue();
            int rowIndex = changeData.getRowIndex();
            IDataModel model = this.getModel();
            // New values that are not Boolean are ignored.
            if (newValue instanceof Boolean) {
                boolean isControlQty = (Boolean) newValue;
                if (isControlQty) {
                    String productType = (String) model.getValue("producttype", rowIndex);
                    // A kit child follows its parent kit's delivery limits. If no parent row is
                    // found, the child's limits are left as they are.
                    if (KitSalesHelper.isKitSale(this.getPageCache(), model.getDataEntityType().getName())
                            && ProductTypeEnum.KITCHILD.getValue().equals(productType)) { // 套件组合子件
                        DynamicObject parentEntry = this.getParentEntry(rowIndex); // 销售套件
                        if (parentEntry != null) {
                            model.setValue("deliverrateup", parentEntry.getBigDecimal("deliverrateup"), rowIndex);
                            model.setValue("deliverratedown", parentEntry.getBigDecimal("deliverratedown"), rowIndex);
                        }
                    } else {
                        // Other rows take the limits from the material's delivery ceiling and
                        // floor. Rows without a material get zero.
                        DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
                        if (material != null) {
                            BigDecimal receiveRateUp = material.getBigDecimal("dlivrateceiling");
                            BigDecimal receiveRateDown = material.getBigDecimal("dlivratefloor");
                            model.setValue("deliverrateup", receiveRateUp, rowIndex);
                            model.setValue("deliverratedown", receiveRateDown, rowIndex);
                        } else {
                            model.setValue("deliverrateup", ZERO, rowIndex);
                            model.setValue("deliverratedown", ZERO, rowIndex);
                        }
                    }
                } else {
                    // Unchecking quantity control removes both limits by setting them to zero.
                    model.setValue("deliverrateup", ZERO, rowIndex);
                    model.setValue("deliverratedown", ZERO, rowIndex);
                }
            }
        }
    }

    /**
     * 比例预收
     *
     */
    private void changeIsPayRate(Object newValue) {
        if (newValue instanceof Boolean) {
            boolean isPayRate = (Boolean) newValue;
            // Advance amount and advance rate are mutually exclusive inputs: exactly one is
            // editable.
            if (isPayRate) {
                this.getView().setEnable(Boolean.FALSE, -1, "r_recadvanceamount");
                this.getView().setEnable(Boolean.TRUE, -1, "r_recadvancerate");
            } else {
                this.getView().setEnable(Boolean.TRUE, -1, "r_recadvanceamount");
                this.getView().setEnable(Boolean.FALSE, -1, "r_recadvancerate");
            }
        }
    }

    private void changeIsTax() {
        boolean isTax = (Boolean) this.getModel().getValue("istax");
        // Unless the page cache flag is "1", the inputamount switch stays disabled. Otherwise each
        // row opens only priceandtax for tax-inclusive entry, or only price when entry excludes
        // tax. With inputamount on, no row is changed.
        if (!"1".equals(this.getPageCache().get("inputamount"))) {
            this.getView().setEnable(Boolean.FALSE, new String[] { "inputamount" });
        } else {
            Boolean inputamount = (Boolean) this.getModel().getValue("inputamount");
            int rowCount = this.getModel().getEntryRowCount("billentry");
            for (int i = 0; i < rowCount; i++) {
                if (isTax && !inputamount) {
                    this.getView().setEnable(Boolean.TRUE, i, "priceandtax");
                    this.getView().setEnable(Boolean.FALSE, i, "price", "amount", "amountandtax");
                } else if (!isTax && !inputamount) {
                    this.getView().setEnable(Boolean.FALSE, i, "priceandtax", "amount", "amountandtax");
                    this.getView().setEnable(Boolean.TRUE, i, "price");
                }
            }
        }
    }

    private boolean isMatSelected() {
        Integer index = this.getModel().getEntryCurrentRowIndex("billentry");
        // The entry's current row index is negative when no row is current.
        return index >= 0;
    }

    /**
     * @Description 物料变化携带物料税码
     *
     * @param newValue
     * @param rowIndex
     */
    private void changeMaterial(Object newValue, int rowIndex) {
        if (newValue != null && this.getModel().getValue("taxrateid", rowIndex) != null) {
            DynamicObject taxrate = (DynamicObject) this.getModel().getValue("taxrateid", rowIndex);
            String taxrate_filter = this.getPageCache().get("taxrate_filter");
            // The cached filter holds tax rate ids joined by "_" with one wrapping character at
            // each end. Those two characters are stripped before splitting.
            if (kd.bos.util.StringUtils.isNotEmpty(taxrate_filter) && taxrate_filter.length() > 1) {
                taxrate_filter = taxrate_filter.substring(1, taxrate_filter.length() - 1);
                String[] taxrateIds = taxrate_filter.split("_");
                // The row's tax rate is cleared only when it is not among the allowed ids.
                if (taxrateIds.length > 0 && !Arrays.asList(taxrateIds).contains(taxrate.getPkValue().toString())) {
                    // Writing inside beginInit/endInit keeps the clearing from triggering change
                    // handling, so both fields are pushed to the view by hand.
                    this.getModel().beginInit();
                    this.getModel().setValue("taxrateid", null, rowIndex);
                    this.getModel().setValue("taxrate", null, rowIndex);
                    this.getModel().endInit();
                    this.getView().updateView("taxrateid", rowIndex);
                    this.getView().updateView("taxrate", rowIndex);
                }
            }

        }
    }

    /**
     * 上下限数量：根据收发货上下限和数量计算
     * 
     * @param row
     */
    private void deliverUpAndDownCalc(int row) {
        BigDecimal qty = (BigDecimal) this.getModel().getValue("qty", row);
        BigDecimal baseQty = (BigDecimal) this.getModel().getValue("baseqty", row);
        DynamicObject baseUnit = (DynamicObject) this.getModel().getValue("baseunit", row);
        DynamicObject unit = (DynamicObject) this.getModel().getValue("unit", row);
        if (unit != null && baseUnit != null) {
            int precision = unit.getInt("precision");
            int precisionaccount = BillTplHelper.getRoundMode(unit);
            int basePrecision = baseUnit.getInt("precision");
            int basePrecisionaccount = BillTplHelper.getRoundMode(baseUnit);
            BigDecimal deliverrateup = (BigDecimal) this.getModel().getValue("deliverrateup", row);
            BigDecimal deliverratedown = (BigDecimal) this.getModel().getValue("deliverratedown", row);
            // Rates are percentages of qty. Example: qty 100 with deliverrateup 10 gives 100 × 110
            // / 100 = 110, and deliverratedown 5 gives 95. Each result is rounded to its own
            // unit's precision and rounding mode. Qty, baseqty and both rates must be set on the
            // row.
            BigDecimal deliverqtyup = qty.multiply(new BigDecimal(100).add(deliverrateup)).divide(new BigDecimal(100), precision,
                    precisionaccount);
            BigDecimal deliverbaseqtyup = baseQty.multiply(new BigDecimal(100).add(deliverrateup)).divide(new BigDecimal(100), basePrecision,
                    basePrecisionaccount);
            BigDecimal deliverqtydown = qty.multiply(new BigDecimal(100).subtract(deliverratedown)).divide(new BigDecimal(100), precision,
                    precisionaccount);
            BigDecimal deliverbaseqtydown = baseQty.multiply(new BigDecimal(100).subtract(deliverratedown)).divide(new BigDecimal(100), basePrecision,
                    basePrecisionaccount);
            this.getModel().setValue("deliverqtyup", deliverqtyup, row);
            this.getModel().setValue("deliverbaseqtyup", deliverbaseqtyup, row);
            this.getModel().setValue("deliverqtydown", deliverqtydown, row);
            this.getModel().setValue("deliverbaseqtydown", deliverbaseqtydown, row);
        } else {
            // Without both units no precision is known, so the limit quantities are cleared rather
            // than computed.
            this.getModel().setValue("deliverqtyup", null, row);
            this.getModel().setValue("deliverbaseqtyup", null, row);
            this.getModel().setValue("deliverqtydown", null, row);
            this.getModel().setValue("deliverbaseqtydown", null, row);
        }
    }

    /**
     * 计算最小起订量（基本）
     *
     */
    private void calcMinOrderBaseQty(int row) {
        BigDecimal minOrderBaseQty = BigDecimal.ZERO;
        DynamicObject masterMat = (DynamicObject) this.getModel().getValue("material", row);
        if (masterMat != null) {
            BigDecimal minOrderQty = masterMat.getBigDecimal("minorderqty");
            DynamicObject salesUnit = masterMat.getDynamicObject("salesunit");
            DynamicObject baseUnit = (DynamicObject) this.getModel().getValue("baseunit", row);
            // A missing or zero minimum order qty leaves the base qty at zero. Otherwise the qty
            // is converted from the material's sales unit to the row's base unit.
            if (baseUnit != null && salesUnit != null && minOrderQty != null && BigDecimal.ZERO.compareTo(minOrderQty) != 0) {
                minOrderBaseQty = BillTplHelper.getDesQtyConv(masterMat.getDynamicObject("masterid"), salesUnit, minOrderQty,
                        baseUnit);
            }
        }
        // Always written, so a previous value never survives a material change.
        this.getModel().setValue("minorderbaseqty", minOrderBaseQty, row);
    }

    private void doRefresh(int[] selectRows) {
        boolean batchRefresh = false;
        // No selection means the whole entry is refreshed.
        if (selectRows == null) {
            this.getView().updateView("billentry");
        } else {
            // Refreshing more than ten rows field by field is replaced by one refresh of the whole
            // entry.
            if (selectRows.length > BigDecimal.TEN.intValue()) {
                batchRefresh = true;
            }
            if (batchRefresh) {
                this.getView().updateView("billentry");
            } else {
                String[] propNames = BillTplHelper.getEntryRefreshFields("quote");
                // Without a configured refresh field list, nothing is refreshed.
                if (propNames == null) {
                    return;
                }
                for (int i = 0; i < selectRows.length; i++) {
                    for (String prop : propNames) {
                        this.getView().updateView(prop, selectRows[i]);
                    }
                }
            }
        }

    }

    private void doRefreshHeadAmount() {
        // Header totals are refreshed in both base form and cur-prefixed form.
        this.getView().updateView("totalallamount");
        this.getView().updateView("totaltaxamount");
        this.getView().updateView("totalamount");

        this.getView().updateView("curtotalallamount");
        this.getView().updateView("curtotaltaxamount");
        this.getView().updateView("curtotalamount");
    }

    /**
     * @Description 获取选中分录中已有发货计划的行：行号与物料名称的映射
     *
     * @param dataEntity
     * @param selectRows
     */
    public static Map<Integer, String> getDeliverEntry(DynamicObject dataEntity, int[] selectRows) {
        Map<Integer, String> map = new HashMap<>();
        for (int i = 0; i < selectRows.length; i++) {
            DynamicObject parent = (DynamicObject) dataEntity.getDynamicObjectCollection("billentry").get(selectRows[i]);
            DynamicObjectCollection deliverEntry = parent.getDynamicObjectCollection("orderdeliverentry");
            String materialName = parent.getString("materialname");
            int rowInt = parent.getInt("seq");
            // Only rows that already have plan rows are reported. The key is the row's seq, not
            // its index in the collection.
            if (deliverEntry.size() > 0) {
                map.put(rowInt, materialName);
            }
        }
        return map;
    }

    // 生成发货计划：为选中的订单分录重建发货计划分录
    private void generateDeliverPlan() {
        EntryGrid entryGrid = this.getControl("billentry");
        int[] selectRows = entryGrid.getSelectRows();
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        String entityName = this.getModel().getDataEntityType().getName();
        for (int i = 0; i < selectRows.length; i++) {
            DynamicObject parent = (DynamicObject) dataEntity.getDynamicObjectCollection("billentry").get(selectRows[i]);
            DynamicObject unit = parent.getDynamicObject("unit");
            BigDecimal qty = parent.getBigDecimal("qty");
            Date deliverydate = parent.getDate("deliverydate");
            DynamicObjectCollection deliver = parent.getDynamicObjectCollection("orderdeliverentry");
            if (deliver != null) {
                // Change bills (sm_xsalorder, sm_xssalorder) keep existing plan rows so the change
                // can be traced. Rows added during this change are dropped and the rest are marked
                // CANCEL. Other bills simply lose all old rows.
                if (!"sm_xsalorder".equals(entityName) && !"sm_xssalorder".equals(entityName)) {
                    deliver.clear();
                } else {
                    Iterator<DynamicObject> it = deliver.iterator();
                    while (it.hasNext()) {
                        DynamicObject deliverEntry = it.next();
                        if (ChangeTypeEnum.ADDNEW.getValue().equals(deliverEntry.getString("delentrychangetype"))) {
                            it.remove();
                        } else {
                            deliverEntry.set("delentrychangetype", ChangeTypeEnum.CANCEL.getValue());
                        }
                    }
                }
                // The old plan is replaced by one row carrying the whole order qty in the order
                // unit. The line's delivery date is used as both plan dates.
                DynamicObject deliverEntry = deliver.addNew();
                deliverEntry.set("seq", 1);
                deliverEntry.set("d_planunit", unit);
                deliverEntry.set("d_planqty", qty);
                deliverEntry.set("d_plandate", deliverydate);
                deliverEntry.set("d_plandeliverydate", deliverydate);
                // Only these bills get a change type: UPDATE for sm_salorder and ADDNEW for change
                // bills. Other bills leave it unset.
                if ("sm_salorder".equals(this.getModel().getDataEntityType().getName())) {
                    deliverEntry.set("delentrychangetype", ChangeTypeEnum.UPDATE.getValue());
                }
                if ("sm_xsalorder".equals(entityName) || "sm_xssalorder".equals(entityName)) {
                    deliverEntry.set("delentrychangetype", ChangeTypeEnum.ADDNEW.getValue());
                }
            }
        }
        // The plan rows were edited on the data entity directly, so the grid is refreshed
        // explicitly.
        this.getView().updateView("orderdeliverentry");
    }

    private void changeDeliverUnit(DynamicObject dataEntity) {
        DynamicObjectCollection salOrderEntryDeliver = (DynamicObjectCollection) dataEntity.get("orderdeliverentry");
        if (salOrderEntryDeliver != null) {
            int i = 0;
            while (i < salOrderEntryDeliver.size()) {
                // Every plan row is given the order line's unit.
                this.getModel().setValue("d_planunit", dataEntity.getDynamicObject("unit"), i);
                i++;
            }
            this.getView().updateView("orderdeliverentry");
        }
    }

    private void changeDeliverQty(DynamicObject dataEntity) {
        DynamicObjectCollection salOrderEntryDeliver = (DynamicObjectCollection) dataEntity.get("orderdeliverentry");
        if (salOrderEntryDeliver != null) {
            int i = 0;
            while (i < salOrderEntryDeliver.size()) {
                DynamicObject entryInfo = (DynamicObject) salOrderEntryDeliver.get(i);
                BigDecimal qty = entryInfo.getBigDecimal("d_planqty");
                DynamicObject unit = dataEntity.getDynamicObject("unit");
                if (unit != null) {
                    int precision = unit.getInt("precision");
                    int precisionaccount = BillTplHelper.getRoundMode(unit);
                    // Each plan qty is rounded to the order unit's precision and rounding mode.
                    // Rows are left unchanged when the order line has no unit.
                    qty = qty.setScale(precision, precisionaccount);
                    this.getModel().setValue("d_planqty", qty, i);
                }
                ++i;
            }
        }
    }

}
