package kd.scmc.sm.formplugin.order;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.scmc.sm.business.helper.BillImportHelper;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.business.helper.MetaDataHelper;
import kd.scmc.sm.enums.ChangeTypeEnum;
import kd.scmc.sm.enums.OwnerTypeEnum;
import kd.scmc.sm.enums.ProductTypeEnum;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class SalesOrderPlugin extends AbstractBillPlugIn
        implements RowClickEventListener, BeforeF7SelectListener, EntryGridBindDataListener {
    private static final Log log = LogFactory.getLog(SalesOrderPlugin.class);

    /**
     * Marks every receipt-plan row as UPDATE, fills an empty settlement org from the bill-level
     * value, and derives the unremain amount where it is blank. A null bill is a no-op, and null
     * rows are skipped.
     */
    private static void setDefaultRecPlanEntry(DynamicObject bill, Object billEntrySettleOrg) {
        if (bill == null) {
            return;
        }
        DynamicObjectCollection payEntrys = bill.getDynamicObjectCollection("recplanentry");
        for (DynamicObject entry : payEntrys) {
            if (entry == null) {
                continue;

            }

            entry.set("recentrychangetype", ChangeTypeEnum.UPDATE.getValue());

            DynamicObject entrySettleOrg = entry.getDynamicObject("r_recsettleorg");
            // A row's own settlement org is never overwritten. It is filled only when the row has
            // none and a default was given.
            if ((entrySettleOrg == null) && (billEntrySettleOrg != null)) {
                entry.set("r_recsettleorg", billEntrySettleOrg);
            }
            BigDecimal unRemainAmount = entry.getBigDecimal("r_unremainamount");
            BigDecimal recAmount = entry.getBigDecimal("r_recadvanceamount");
            if (BigDecimalUtil.isBlank(unRemainAmount) && BigDecimalUtil.isNotBlank(recAmount)) {
                BigDecimal remainAmount = entry.getBigDecimal("r_remainamount");
                // Unremain = advance minus remain, for example 1000 - 300 = 700. It is computed
                // only when unremain is blank and advance is not.
                unRemainAmount = recAmount.subtract(remainAmount);
                entry.set("r_unremainamount", unRemainAmount);
            }
        }
    }

    /**
     * Only the first bill entry row decides this. Customer is locked when that row came from a
     * quotation and unlocked otherwise. With no rows, the current state is left as it is.
     */
    private void quotaDrawChangeCus() {
        DynamicObjectCollection billentry = (DynamicObjectCollection) this.getModel().getEntryEntity("billentry");
        if ((billentry != null) && (billentry.size() != 0)) {
            String srcbillentity = (String) ((DynamicObject) billentry.get(0)).get("srcbillentity");
            if (srcbillentity.equals("sm_quotationbill")) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"customer"});
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[]{"customer"});
            }
        }
    }

    /**
     * Cancels an import when the service bill type or the agency bill type is paired with the CASH
     * pay mode. It does nothing for append-row requests, for pages not created by import, when the
     * bill type cannot be read, or when the pay mode or bill type number is missing. The elapsed
     * time is logged only when the method runs to the end, because the early returns skip the log
     * line.
     */
    public void beforeImportData(BeforeImportDataEventArgs e) {
        long start = System.currentTimeMillis();
        TraceSpan span = Tracer.create("SalesOrderPlugin", "beforeImportData");
        Throwable primaryError = null;
        try {
            String url = RequestContext.get().getClientUrl();
            // Append-entry-row requests go through unchecked, even on an imported page.
            if ((url != null) && (url.contains("appendentryrows"))) {
                return;
            }

            String cretype = this.getPageCache().get("billcretype");
            if (!BillImportHelper.isImport(cretype)) {
                return;
            }

            Object billType = e.getSourceData().get("billtype");
            Map<?, ?> billtypeMap = BillImportHelper.format4ImportAndApi(billType);
            if (billtypeMap == null) {
                return;
            }

            String billtypeNumber = (String) billtypeMap.get("number");
            String paymode = (String) e.getSourceData().get("paymode");
            if ((paymode == null) || (billtypeNumber == null)) {
                return;
            }

            // The service bill type is matched case-sensitively, while the agency check below
            // ignores case. The two numbers differ, so at most one branch cancels a row.
            if ((billtypeNumber.equals("sm_SalesOrder_SERV_BT_S")) && (paymode.equals("CASH"))) {
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("服务类销售订单的付款方式应为赊销。", "SalesOrderPlugin_12",
                        "scmc-sm-formplugin", new Object[0]));
                e.setFireAfterImportData(false);
            }

            if ((billtypeNumber.equalsIgnoreCase("sm_SalesOrder_Agency_BT_S")) && (paymode.equals("CASH"))) {
                e.setCancel(true);
                // This one adds a message at position 0,0 rather than replacing it as the branch
                // above does.
                e.addCancelMessage(0, 0,
                        ResManager.loadKDString("委托代销订单的付款方式应为赊销。", "SalesOrderPlugin_19", "scmc-sm-formplugin",
                                new Object[0]));
                e.setFireAfterImportData(false);
            }

        } catch (Throwable thrown) {
            primaryError = thrown;
            throw thrown;
        } finally {
            if (span != null) {
                if (primaryError != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }

        }

        long end2 = System.currentTimeMillis();

        log.info("saleorder beforeImportData time:" + (end2 - start));
    }

    /**
     * Runs only for the sm_xssalorder entity. It locks every receipt-plan column on rows whose
     * change type is CANCEL. Other rows are not re-enabled here.
     */
    private void setRecChangeLineEnable() {
        String entityId = getView().getEntityId();
        if ((entityId == null) || (!"sm_xssalorder".equals(entityId))) {
            return;
        }
        int i;
        IDataEntityType dt = getModel().getDataEntity().getDataEntityType();

        String[] allEntryProperties = MetaDataHelper.getAllPropertyName4Entry(dt, "recplanentry");

        int entryRowCount = getModel().getEntryRowCount("recplanentry");
        for (i = 0; i < entryRowCount; i++) {
            if ((getModel().getValue("recentrychangetype", i) != null) && (ChangeTypeEnum.CANCEL.getValue()
                    .equals(getModel().getValue("recentrychangetype", i)))) {
                this.getView().setEnable(Boolean.FALSE, i, allEntryProperties);
            }
        }
    }

    /**
     * Owner type stays editable when no business type is set or its number is "210". Any other
     * business type locks it.
     */
    private void setOwnerTypeEnable() {
        DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
        if ((bizType != null) && (!"210".equals(bizType.getString("number")))) {
            this.getView().setEnable(Boolean.FALSE, -1, new String[]{"ownertype"});
        } else {
            this.getView().setEnable(Boolean.TRUE, -1, new String[]{"ownertype"});
        }
    }

    /**
     * Overwrites owner type on every entry row: SUPPLIER when the business type's domain is "6",
     * ORG otherwise, including when no business type is set.
     */
    private void setOwnerTypeDefault() {
        DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
        if ((bizType != null) && ("6".equals(bizType.getString("domain")))) {
            int entryRowCount = this.getModel().getEntryRowCount("billentry");
            for (int i = 0; i < entryRowCount; i++) {
                this.getModel().setValue("ownertype", OwnerTypeEnum.SUPPLIER.getValue(), i);
            }
        } else {
            int entryRowCount = this.getModel().getEntryRowCount("billentry");
            for (int i = 0; i < entryRowCount; i++) {
                this.getModel().setValue("ownertype", OwnerTypeEnum.ORG.getValue(), i);
            }
        }
    }

    /**
     * Settlement currency is locked if any entry row came from a sales contract, and unlocked only
     * when none did.
     */
    private void setSettleCurrencyEnable() {
        DynamicObjectCollection matentrys = (DynamicObjectCollection) this.getModel().getValue("billentry");
        boolean isFromCont = false;
        for (int j = 0; j < matentrys.size(); j++) {
            DynamicObject matentry = (DynamicObject) matentrys.get(j);
            if (matentry != null) {
                String matsrcbillentity = matentry.getString("srcbillentity");

                if ("conm_salcontract".equals(matsrcbillentity)) {
                    isFromCont = true;
                }
            }
        }
        if (isFromCont) {
            getView().setEnable(Boolean.FALSE, new String[]{"settlecurrency"});
        } else {
            getView().setEnable(Boolean.TRUE, new String[]{"settlecurrency"});
        }
    }

    /**
     * Clears and locks supply-trans on rows whose line type is not storage-out. In kit sales it
     * also does so on kit parent and child rows. A row can meet both rules, and setting it twice
     * has the same result. Rows matching neither rule are not re-enabled.
     */
    private void setSupplytransDefault() {
        int entryRowCount = this.getModel().getEntryRowCount("billentry");
        for (int i = 0; i < entryRowCount; i++) {
            DynamicObject lineType = (DynamicObject) this.getModel().getValue("linetype", i);
            if ((lineType != null) && (!lineType.getBoolean("storageout"))) {
                setSupplytans(i);
            }
            if (KitSalesHelper.isKitSale(getPageCache(), this.getModel().getDataEntityType().getName())) {
                String productType = (String) this.getModel().getValue("producttype", i);
                if ((ProductTypeEnum.KITPARENT.getValue().equals(productType)) || (
                        ProductTypeEnum.KITCHILD.getValue().equals(productType))) {
                    setSupplytans(i);
                }
            }
        }
    }

    /**
     * The value is forced to false before the field is locked, so a locked row never keeps true.
     */
    public void setSupplytans(int rowIndex) {
        this.getModel().setValue("supplytrans", Boolean.FALSE, rowIndex);
        this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"supplytrans"});
    }

    /**
     * Same rule as setSupplytransDefault, applied only to the given row indices. A null or empty
     * list is a no-op.
     */
    private void setSupplytransDefaultAndEnable(List<Integer> rows) {
        if ((rows == null) || (rows.size() == 0)) {
            return;
        }
        for (Integer rowIndex : rows) {
            DynamicObject lineType = (DynamicObject) this.getModel().getValue("linetype", rowIndex.intValue());
            if ((lineType != null) && (!lineType.getBoolean("storageout"))) {
                setSupplytans(rowIndex.intValue());
            }
            if (KitSalesHelper.isKitSale(getPageCache(), this.getModel().getDataEntityType().getName())) {
                String productType = (String) this.getModel().getValue("producttype", rowIndex.intValue());
                if ((!ProductTypeEnum.KITPARENT.getValue().equals(productType)) && (
                        !ProductTypeEnum.KITCHILD.getValue().equals(productType))) {
                    continue;
                }
                setSupplytans(rowIndex.intValue());
            }
        }
    }

    /**
     * Same rule again, keyed by the row index of each imported or added row entity.
     */
    private void setSupplytransDefaultEntry(List<RowDataEntity> currencyRows) {
        if ((currencyRows == null) || (currencyRows.size() == 0)) {
            return;
        }
        for (RowDataEntity row : currencyRows) {
            int rowIndex = row.getRowIndex();
            DynamicObject lineType = (DynamicObject) this.getModel().getValue("linetype", rowIndex);
            if ((lineType != null) && (!lineType.getBoolean("storageout"))) {
                setSupplytans(rowIndex);
            }
            if (KitSalesHelper.isKitSale(getPageCache(), this.getModel().getDataEntityType().getName())) {
                String productType = (String) this.getModel().getValue("producttype", rowIndex);
                if ((!ProductTypeEnum.KITPARENT.getValue().equals(productType)) && (
                        !ProductTypeEnum.KITCHILD.getValue().equals(productType))) {
                    continue;
                }
                setSupplytans(rowIndex);
            }
        }
    }

    /**
     * After copying, the unremain amount is recomputed on every receipt-plan row, overwriting any
     * value there. Null amounts count as zero, so advance 500 with no remain gives 500.
     */
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        DynamicObjectCollection recEntrys = (DynamicObjectCollection) this.getModel().getEntryEntity("recplanentry");
        if ((recEntrys == null) || (recEntrys.isEmpty())) {
            return;
        }
        for (DynamicObject recEntry : recEntrys) {
            BigDecimal recAdvanceAmount = recEntry.getBigDecimal("r_recadvanceamount") == null ? BigDecimal.ZERO
                    : recEntry.getBigDecimal("r_recadvanceamount");
            BigDecimal needRemainAmount = recEntry.getBigDecimal("r_remainamount") == null ? BigDecimal.ZERO
                    : recEntry.getBigDecimal("r_remainamount");
            recEntry.set("r_unremainamount", recAdvanceAmount.subtract(needRemainAmount));
        }
    }

    /**
     * Needs at least one selected row with a material. The tip tells apart rows selected without a
     * material from no selection at all.
     */
    private void showHistoricalPriceRpt() {
        if (CollectionUtils.isEmpty(getSelectedMaterialIdList())) {
            EntryGrid entryGrid = (EntryGrid) this.getControl("billentry");
            int[] selectRows = entryGrid.getSelectRows();
            if ((selectRows != null) && (selectRows.length > 0)) {
                getView().showTipNotification(ResManager.loadKDString("物料编码不能为空。", "SalesOrderPlugin_18",
                        "scmc-sm-formplugin", new Object[0]));
            } else {
                getView().showTipNotification(ResManager.loadKDString("请选择物料明细分录行。", "SalesOrderPlugin_2",
                        "scmc-sm-formplugin", new Object[0]));
            }
            return;
        }
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId("sal_historicalprice_new");

        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        parameter.setQueryParam(createHistoricalPriceRptParams());
        this.getView().showForm(parameter);
    }

    private ReportQueryParam createHistoricalPriceRptParams() {
        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.getCustomParam().put("isFormBill", "1");
        FilterInfo filter = queryParam.getFilter();
        DynamicObject billData = getModel().getDataEntity();
        // Empty header fields are passed as null filter values.
        filter.addFilterItem("orgfield", getBaseDataPkValue("org"));
        Date date = billData.getDate("bizdate");
        if (date != null) {
            // The window covers one year ending on the business date, inclusive. A business date
            // on the 10th gives a start on the 11th of the same month one year earlier. With no
            // business date, no date range is added.
            filter.addFilterItem("startdate", DateUtils.addDays(DateUtils.addYears(date, -1), 1));

            filter.addFilterItem("enddate", date);
        }
        filter.addFilterItem("biztypefield", getBaseDataPkValue("biztype"));
        filter.addFilterItem("customerfield", getBaseDataPkValue("customer"));
        filter.addFilterItem("deptfield", getBaseDataPkValue("dept"));
        filter.addFilterItem("operatorgroupfield", getBaseDataPkValue("operatorgroup"));

        filter.addFilterItem("operatorfield", getBaseDataPkValue("operator"));

        filter.addFilterItem("virtualfield", Boolean.valueOf(true));
        filter.addFilterItem("pricesourceentityfield",
                BusinessDataServiceHelper.loadSingleFromCache(getView().getEntityId(), "bos_entityobject"));

        filter.addFilterItem("materialfield", getSelectedMaterialIdList());
        return queryParam;
    }

    /**
     * Returns material master ids of the selected rows, never null. The set drops duplicates, and
     * rows without a material are skipped.
     */
    private Set<Object> getSelectedMaterialIdList() {
        Set<Object> ids = new HashSet();
        EntryGrid entryGrid = (EntryGrid) this.getControl("billentry");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null) {
            return ids;
        }
        for (int index : selectRows) {
            DynamicObject material = (DynamicObject) this.getModel().getValue("material", index);
            if (material != null) {
                ids.add(material.getDynamicObject("masterid").getPkValue());
            }
        }
        return ids;
    }

    private Object getBaseDataPkValue(String field) {
        DynamicObject obj = (DynamicObject) this.getModel().getValue(field);
        return obj != null ? obj.getPkValue() : null;
    }

    /**
     * Does nothing unless an entry row has focus, where -1 means none. A missing material or org
     * is sent as an empty string, and a missing configured code as 0.
     */
    private void showProductConfigForm() {

        AbstractGrid billentry = this.getControl("billentry");
        int focusEntryRow = billentry.getEntryState().getFocusRow();
        if (focusEntryRow == -1) {
            return;
        }

        IDataModel model = this.getModel();
        FormShowParameter param = new FormShowParameter();
        param.setFormId("pdm_productconfig");

        param.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss style = new StyleCss();
        style.setWidth("1000");
        style.setHeight("780");
        param.getOpenStyle().setInlineStyleCss(style);

        Map<String, Object> customParams = new HashMap();

        DynamicObject materialsalinfo = (DynamicObject) model.getValue("material", focusEntryRow);
        DynamicObject material = materialsalinfo != null ? materialsalinfo.getDynamicObject("masterid") : null;
        String materialid = material == null ? "" : String.valueOf(material.getPkValue());

        DynamicObject deliveryOrg = (DynamicObject) model.getValue("e_stockorg", focusEntryRow);
        String orgid = deliveryOrg == null ? "" : String.valueOf(deliveryOrg.getPkValue());

        Object datetime = model.getValue("bizdate");
        Object deliverydatetime = model.getValue("deliverydate", focusEntryRow);

        DynamicObject configuredcode = (DynamicObject) model.getValue("configuredcode", focusEntryRow);
        // The configured code's primary key is cast to Long.
        long configcodeid = configuredcode == null ? 0L : ((Long) configuredcode.getPkValue()).longValue();

        customParams.put("org", orgid);
        customParams.put("material", materialid);
        customParams.put("datetime", datetime);
        customParams.put("deliverdatetime", deliverydatetime);
        customParams.put("configcode", Long.valueOf(configcodeid));
        customParams.put("issale", "2");
        param.setCustomParams(customParams);
        // The action id must match the one checked in closedCallBack.
        param.setCloseCallBack(new CloseCallBack(this, "selconfig"));
        this.getView().showForm(param);
    }

    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        String actionId = e.getActionId();
        if ((e.getReturnData() != null) && ("selconfig".equals(actionId))) {
            // Expects a map holding the configCodeBack key.
            HashMap<String, Long> returnData = (HashMap) e.getReturnData();
            Long ConfigCode = (Long) returnData.get("configCodeBack");

            AbstractGrid billentry = this.getControl("billentry");
            // The code goes to the row that has focus when the dialog closes.
            int focusEntryRow = billentry.getEntryState().getFocusRow();
            this.getModel().setValue("configuredcode", ConfigCode, focusEntryRow);
        }
    }

    /**
     * The locked-property list is fetched once and applied to each row. These calls pass no
     * transfer model.
     */
    private void setKitColumnEnables(List<RowDataEntity> currencyRows) {
        if ((currencyRows == null) || (currencyRows.size() == 0)) {
            return;
        }
        IDataEntityType dt = getModel().getDataEntity().getDataEntityType();
        String[] unEnableProperty = ChangeModelHelper.getUnEnableProperty(dt, "billentry");
        for (RowDataEntity row : currencyRows) {
            int rowIndex = row.getRowIndex();
            setKitDeliverColumnEnable(rowIndex, null, unEnableProperty);
        }
    }

    private void setOneKitColumnEnable(int rowIndex, String[] unEnableProperty) {
        setKitDeliverColumnEnable(rowIndex, null, unEnableProperty);
    }

    private void setKitColumnEnable(List<Integer> rows) {
        if ((rows == null) || (rows.size() == 0)) {
            return;
        }
        IDataEntityType dt = getModel().getDataEntity().getDataEntityType();
        String[] unEnableProperty = ChangeModelHelper.getUnEnableProperty(dt, "billentry");
        for (Integer row : rows) {
            int rowIndex = row.intValue();
            setKitDeliverColumnEnable(rowIndex, null, unEnableProperty);
        }
    }

    /**
     * Unlike the other callers, this one passes the transfer model on to each child row.
     */
    private void setChildDeliverColumnEnable(List<Integer> childEntryList, String transferModel) {
        if ((childEntryList == null) || (childEntryList.size() == 0)) {
            return;
        }
        IDataEntityType dt = getModel().getDataEntity().getDataEntityType();
        String[] unEnableProperty = ChangeModelHelper.getUnEnableProperty(dt, "billentry");
        for (Integer childEntry : childEntryList) {
            int childEntryIndex = childEntry.intValue();
            setKitDeliverColumnEnable(childEntryIndex, transferModel, unEnableProperty);
        }
    }

    /**
     * Copies the parent row's value of the column into each child row. A null or empty list is a
     * no-op.
     */
    private void setKitDeliverColumnValue(List<Integer> childIndexList, int parentRowIndex, String column) {
        if ((childIndexList == null) || (childIndexList.size() == 0)) {
            return;
        }
        DynamicObject parentEntry = getModel().getEntryRowEntity("billentry", parentRowIndex);
        for (Integer childIndex : childIndexList) {
            int childRowIndex = childIndex.intValue();
            getModel().setValue(column, parentEntry.get(column), childRowIndex);
        }
    }

}
