package kd.scmc.sm.formplugin.order;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.util.StringUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.session.SHAUtils;
import kd.mpscmm.msbd.common.enums.KitStructCtlEnum;
import kd.mpscmm.msbd.common.enums.KitTransferModelEnum;
import kd.scmc.sm.business.helper.BillTplHelper;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.business.helper.PropertyChangeHelper;
import kd.scmc.sm.business.helper.SalesOrgHelper;
import kd.scmc.sm.enums.ChangeTypeEnum;
import kd.scmc.sm.enums.OwnerTypeEnum;
import kd.scmc.sm.enums.PrepaymentCtrlStrategyEnum;
import kd.scmc.sm.enums.ProductTypeEnum;
import kd.scmc.sm.util.CommonUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 *
 * 类名： SalesOrderPlugin <br>
 * 模块： sm <br>
 * 描述： 销售订单插件类
 *
 *
 */

@SdkDeprecated
public class SalesOrderPlugin extends AbstractBillPlugIn implements RowClickEventListener, BeforeF7SelectListener,
        EntryGridBindDataListener {


    /**
     * The same five fields are also listed inline in setKitDeliverColumnEnable; keep the lists in
     * step.
     */
    private static final String[] deliverColumns = {
            "e_stockorg",
            "deliverydate",
            "iscontrolday",
            "deliveradvdays",
            "deliverdelaydays"};


    // 设置套件子件的交付类字段可编辑性
    private void setKitDeliverColumnEnable(int rowIndex, String transfermodel, String[] unEnableProperty) {

        String productType = (String) getModel().getValue("producttype", rowIndex);
        String entityId = this.getView().getEntityId();
        if ("sm_xsalorder".equals(entityId)) {
            return;
        }

        // 判断是否是展开行事件触发，是则不处理
        String kitBillId = getPageCache().get("expandKitParentRow");
        if (!StringUtils.isEmpty(kitBillId)) {
            return;
        }

        // 套件子件行，根据套件父件控制数量、辅助数量等字段的可编辑性
        if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
            // The parent is the kit-parent row with the same kitpid; without one, quantity fields
            // keep their current enablement.
            DynamicObject parentRow = getParentEntry(rowIndex);
            if (parentRow != null) {
                DynamicObject kitBom = (DynamicObject) parentRow.getDynamicObject("bom");
                DynamicObject material = parentRow.getDynamicObject("material");
                // 有套件BOM且套件结构不可调整
                if (kitBom != null && material != null && KitStructCtlEnum.NONADJ.getValue().equals(material.getString("kitstructctl"))) {

                    // 数量、辅助数量、单位、物料不可编辑
                    getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"qty", "auxqty", "unit", "material"});
                } else if ("sm_xsalorder".equals(entityId)) {
                    String changeType = (String) getModel().getValue("entrychangetype", rowIndex);
                    if (!ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {// 取消行不处理
                        // 有辅助单位，辅助数量可编辑
                        DynamicObject auxUnit = (DynamicObject) getModel().getValue("auxunit", rowIndex);
                        if (auxUnit != null) {
                            getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"auxqty"});
                        }
                    }
                } else if ("sm_xssalorder".equals(entityId)) {
                    Set<String> unEnableColumns = new HashSet<>(8);
                    if (unEnableProperty != null && unEnableProperty.length > 0) {
                        unEnableColumns.addAll(Arrays.asList(unEnableProperty));
                    }
                    String changeType = (String) getModel().getValue("entrychangetype", rowIndex);
                    // A newly added row always gets auxqty enabled when it has an aux unit; other
                    // rows are skipped when cancelled or when auxunit is in the locked list.
                    if ((ChangeTypeEnum.CANCEL.getValue().equals(changeType)
                            || unEnableColumns.contains("auxunit"))
                            && !ChangeTypeEnum.ADDNEW.getValue().equals(changeType)) {
                        // 非新增行的取消行或辅助单位不可编辑时，不处理
                    } else {
                        DynamicObject auxUnit = (DynamicObject) getModel().getValue("auxunit", rowIndex);
                        if (auxUnit != null) {
                            getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"auxqty"});
                        }
                    }
                } else {
                    DynamicObject auxUnit = (DynamicObject) getModel().getValue("auxunit", rowIndex);
                    if (auxUnit != null) {
                        getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"auxqty"});
                    }
                }
            }
        }


        // 套件子件行，设置交付属性可编辑性；套件父件行，不处理
        if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
            // A null argument means the transfer model is read from the row itself.
            if (transfermodel == null) {
                transfermodel = (String) getModel().getValue("kittransfermodel", rowIndex);
            }
            if (KitTransferModelEnum.KIT.getValue().equals(transfermodel)) { // 按套件交付，设置交付属性字段不可编辑

                getView().setEnable(Boolean.FALSE, rowIndex,
                        new String[]{"e_stockorg", "deliverydate", "iscontrolday", "deliveradvdays",
                                "deliverdelaydays"});
            } else if (KitTransferModelEnum.NONKIT.getValue().equals(transfermodel)) { // 按子件交付，设置交付属性字段可编辑
                // 取消行不可编辑，不可编辑字段中的非新增行不可编辑，其余可编辑
                if ("sm_xssalorder".equals(entityId)) {
                    Set<String> unEnableColumns = new HashSet<>(8);
                    if (unEnableProperty != null && unEnableProperty.length > 0) {
                        unEnableColumns.addAll(Arrays.asList(unEnableProperty));
                    }
                    String changeType = (String) getModel().getValue("entrychangetype", rowIndex);
                    for (String column : deliverColumns) {
                        // A cancelled row locks every delivery column; a column in the locked list
                        // stays locked unless the row was newly added; otherwise the column is
                        // editable.
                        if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
                            getView().setEnable(Boolean.FALSE, rowIndex, new String[]{column});
                        } else if ((unEnableColumns.contains(column)
                                && !ChangeTypeEnum.ADDNEW.getValue().equals(changeType))) {
                            getView().setEnable(Boolean.FALSE, rowIndex, new String[]{column});
                        } else {
                            getView().setEnable(Boolean.TRUE, rowIndex, new String[]{column});
                        }
                    }
                // 取消行不可编辑
                } else if ("sm_xsalorder".equals(entityId)) {
                    String changeType = (String) getModel().getValue("entrychangetype", rowIndex);
                    if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
                        getView().setEnable(Boolean.FALSE, rowIndex, deliverColumns);
                    }
                } else {
                    getView().setEnable(Boolean.TRUE, rowIndex,
                            new String[]{"e_stockorg", "deliverydate", "iscontrolday", "deliveradvdays",
                                    "deliverdelaydays"});
                }
            }

            // 交付类其他字段带出，不可编辑
            getView().setEnable(Boolean.FALSE, rowIndex,
                    new String[]{"iscontrolqty", "deliverratedown", "deliverrateup", "supplytrans", "purorg",
                            "supplier"});
        }
    }

    // 设置套件子件交付相关字段默认值
    private void setKitDeliverColumnDefault(List<Integer> childIndexList) {

        if (childIndexList == null || childIndexList.size() == 0) {
            return;
        }

        Map<Long, DynamicObject> parentMap = new HashMap<>();
        for (int childRowIndex : childIndexList) {

            String productType = (String) getModel().getValue("producttype", childRowIndex);
            // 套件子件
            if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {

                Long pID = (Long) getModel().getValue("kitpid", childRowIndex);
                // Each kit parent is looked up once per call and reused for its other children; a
                // parent that is not found is searched again for the next child.
                DynamicObject parentEntry = parentMap.get(pID);
                if (parentEntry == null) {
                    parentEntry = getParentEntry(childRowIndex);
                    parentMap.put(pID, parentEntry);
                }

                // 交付页签字段设置默认值，为套件父件的值
                if (parentEntry != null) {
                    setKitDeliverOneColumnDefault(childRowIndex, parentEntry);
                }
            }
        }
    }

    private void setKitDeliverColumnDefault(List<Integer> childIndexList, int parentRowIndex) {

        if (childIndexList == null || childIndexList.size() == 0) {
            return;
        }

        DynamicObject parentEntry = (DynamicObject) getModel().getEntryRowEntity("billentry", parentRowIndex);
        for (int childRowIndex : childIndexList) {
            setKitDeliverOneColumnDefault(childRowIndex, parentEntry);
        }
    }

    /**
     * parentEntry must not be null. Besides the delivery fields, this also copies settlement org
     * and owner fields from the parent.
     */
    private void setKitDeliverOneColumnDefault(Integer childRowIndex, DynamicObject parentEntry) {
        getModel().setValue("entrysettleorg", parentEntry.get("entrysettleorg"), childRowIndex);
        getModel().setValue("e_stockorg", parentEntry.get("e_stockorg"), childRowIndex);
        getModel().setValue("deliverydate", parentEntry.get("deliverydate"), childRowIndex);
        getModel().setValue("iscontrolday", parentEntry.get("iscontrolday"), childRowIndex);
        getModel().setValue("deliveradvdays", parentEntry.get("deliveradvdays"), childRowIndex);
        getModel().setValue("deliverdelaydays", parentEntry.get("deliverdelaydays"), childRowIndex);
        getModel().setValue("iscontrolqty", parentEntry.get("iscontrolqty"), childRowIndex);
        getModel().setValue("deliverratedown", parentEntry.get("deliverratedown"), childRowIndex);
        getModel().setValue("deliverrateup", parentEntry.get("deliverrateup"), childRowIndex);
        getModel().setValue("supplytrans", parentEntry.get("supplytrans"), childRowIndex);
        getModel().setValue("purorg", parentEntry.get("purorg"), childRowIndex);
        getModel().setValue("supplier", parentEntry.get("supplier"), childRowIndex);
        getModel().setValue("ownertype", parentEntry.get("ownertype"), childRowIndex);
        getModel().setValue("owner", parentEntry.get("owner"), childRowIndex);
    }

    private DynamicObject getParentEntry(int childRowIndex) {
        DynamicObjectCollection entrys = getModel().getDataEntity(true).getDynamicObjectCollection("billentry");
        Long pID = (Long) getModel().getValue("kitpid", childRowIndex);
        DynamicObject parentEntry = null;
        for (DynamicObject entry : entrys) {

            Long entryPid = entry.getLong("kitpid");
            String productType = entry.getString("producttype");
            // The first kit-parent row with the same kitpid wins; null is returned when there is
            // none.
            if (ProductTypeEnum.KITPARENT.getValue().equals(productType) && entryPid == pID.longValue()) {
                parentEntry = entry;
                break;
            }
        }
        return parentEntry;
    }

    private List<Integer> getAllChildEntry(int parentRowIndex) {
        DynamicObject parentEntry = (DynamicObject) getModel().getEntryRowEntity("billentry", parentRowIndex);
        Long pPid = parentEntry.getLong("kitpid");
        List<Integer> childEntryList = new ArrayList<>();
        int rowCount = getModel().getEntryRowCount("billentry");
        for (int i = 0; i < rowCount; i++) {
            Long pID = (Long) getModel().getValue("kitpid", i);
            String productType = (String) getModel().getValue("producttype", i);
            // Children are matched by the parent's kitpid and returned in row order; an empty list
            // means the parent has no children.
            if (ProductTypeEnum.KITCHILD.getValue().equals(productType) && pID == pPid.longValue()) {
                childEntryList.add(i);
            }
        }
        return childEntryList;
    }

    private void calcChildRowQty(Integer parentRowIndex) {

        // 含套件的销售单才计算该逻辑
        if (KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())) {
            String productType = (String) getModel().getValue("producttype", parentRowIndex);
            if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {

                DynamicObject kitBom = (DynamicObject) getModel().getValue("bom", parentRowIndex);
                DynamicObject parentMaterial = (DynamicObject) getModel().getValue("material", parentRowIndex);
                // 有套件BOM且套件结构不可调整
                if (kitBom != null && parentMaterial != null && KitStructCtlEnum.NONADJ.getValue().equals(parentMaterial.getString("kitstructctl"))) {
                    List<Integer> allChildIndexList = getAllChildEntry(parentRowIndex);
                    for (Integer childRowIndex : allChildIndexList) {

                        BigDecimal parentBaseQty = (BigDecimal) getModel().getValue("baseqty", parentRowIndex);
                        BigDecimal kitQty = (BigDecimal) getModel().getValue("kitqty", childRowIndex);
                        BigDecimal parentQty = (BigDecimal) getModel().getValue("parentqty", childRowIndex);

                        DynamicObject baseUnit = (DynamicObject) getModel().getValue("baseunit", childRowIndex);
                        DynamicObject material = (DynamicObject) getModel().getValue("material", childRowIndex);
                        DynamicObject unit = (DynamicObject) getModel().getValue("unit", childRowIndex);

                        // 父件基本数量或父件数量为空或为0，无法计算
                        if (parentBaseQty == null || parentBaseQty.compareTo(BigDecimal.ZERO) == 0 || parentQty == null || parentQty.compareTo(BigDecimal.ZERO) == 0) {
                            continue;
                        }

                        // 子件数量，销售单位，基本单位，物料为空，无法计算
                        if (kitQty == null || unit == null || baseUnit == null || material == null) {
                            continue;
                        }

                        DynamicObject masterMaterial = material.getDynamicObject("masterid");

                        // 基本单位精度和舍入规则
                        int precision = KitSalesHelper.getUnitPrecision(baseUnit);
                        RoundingMode roundingMode = KitSalesHelper.getUnitRoundingMode(baseUnit);
                        // 子件基本数量 = 套件父件基本数量 * 子件数量 / 父件数量
                        BigDecimal baseQty = parentBaseQty.multiply(kitQty).divide(parentQty, precision, roundingMode);
                        // 换算销售单位数量
                        BigDecimal qty = BillTplHelper.getDesQtyConv(masterMaterial, baseUnit, baseQty, unit);
                        getModel().setValue("qty", qty, childRowIndex);
                    }

                }
            }
        }

    }

    /**
     * 检查修改后的税额是否正确。比较规则是：含税时税额应大于等于0且小于等于价税合计。
     *
     * @param oldValue 修改前的税额
     * @param rowIndex 行号
     */
    private boolean checkChangeTaxAmount(Object oldValue, int rowIndex) {

        boolean passFlag = true;
        IDataModel model = getModel();

        boolean isTax = (boolean) model.getValue("istax");
        BigDecimal amountAndTax = (BigDecimal) model.getValue("amountandtax", rowIndex);
        BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount", rowIndex);

        // The range rule applies only when istax is set; the bounds 0 and amountandtax are both
        // allowed.
        boolean taxAmountCheck = isTax && (taxAmount.compareTo(amountAndTax) > 0 || taxAmount.compareTo(BigDecimal.ZERO) < 0);
        if (taxAmountCheck) {

            // 暂停属性变更联动
            PropertyChangeHelper.stopPropertyChange(getPageCache());
            // 回退税额
            getModel().setValue("taxamount", oldValue, rowIndex);
            PropertyChangeHelper.releasePropertyChange(getPageCache());
            getView().showTipNotification(ResManager.loadKDString("税额应大于等于0且小于等于价税合计。", "SM-E-157704", "scmc-sm-formplugin", new Object[0]));
            passFlag = false;
        }

        return passFlag;
    }

    private void setDefOwner(DynamicObject bill, DynamicObjectCollection billEntrys) {

        DynamicObject org = bill.getDynamicObject("org");
        // 默认货主缓存Map<key, defOwner> key:销售组织id + "owner" + 库存组织id
        Map<String, Object> ownerCache = new HashMap<>();

        for (int i = 0; i < billEntrys.size(); i++) {
            DynamicObject billEntry = billEntrys.get(i);
            DynamicObject stockOrg = billEntry.getDynamicObject("e_stockorg");
            // 货主
            DynamicObject owner = billEntry.getDynamicObject("owner");
            // 货主类型
            Object ownerType = billEntry.get("ownertype");

            // 销售组织、库存组织不为空，货主为空且货主类型为空或为组织时，带出默认货主
            if (org != null && stockOrg != null && owner == null
                    && (ownerType == null || OwnerTypeEnum.ORG.getValue().equals((String) ownerType))) {

                // One lookup per sales org and stock org pair; e.g. org 100 and stock org 200 give
                // the key "100owner200".
                String ownerCacheKey = org.getPkValue() + "owner" + stockOrg.getPkValue();
                if (isCached(ownerCache, ownerCacheKey)) {
                    billEntry.set("owner", ownerCache.get(ownerCacheKey));
                } else {

                    Long ownerId = SalesOrgHelper.getOwnerDefaultValue((Long) org.getPkValue(), (Long) stockOrg.getPkValue());

                    if (ownerId == null) {
                        // A pair with no default owner is cached as null, and isCached checks the
                        // key rather than the value, so that pair is not queried again.
                        ownerCache.put(ownerCacheKey, null);
                    } else {
                        // 查询货主,设置货主
                        DynamicObject defOwner = BusinessDataServiceHelper.loadSingleFromCache(ownerId, "bos_org");
                        ownerCache.put(ownerCacheKey, defOwner);
                        billEntry.set("owner", defOwner);
                    }
                }
            }
        }
    }

    /*
     * 设置是否可以修改税额
     */
    private void setTaxAmountEnable() {

        final String[] fields = new String[]{"taxamount"};

        // 税额字段根据含税标记控制,含税才可录入
        boolean isTax = (boolean) getModel().getValue("istax");
        if (isTax) {
            // Row index -1 applies the setting to the field as a whole rather than to a single
            // row.
            getView().setEnable(Boolean.TRUE, -1, fields);
        } else {
            getView().setEnable(Boolean.FALSE, -1, fields);
        }
    }

    /**
     * containsKey is used because a cached value may be null.
     */
    private boolean isCached(Map<String, Object> map, String key) {
        return map.containsKey(key);
    }

    private void updateControlStepAndShipLock() {
        int rowCount = getModel().getEntryRowCount("recplanentry");
        for (int index = 0; index < rowCount; index++) {
            Boolean needRecAdvance = (Boolean)getModel().getValue("r_needrecadvance", index);
            if (needRecAdvance) {
                getView().setEnable(Boolean.TRUE, index, "r_controlsend");
            } else {
                getView().setEnable(Boolean.FALSE, index, "r_controlsend");
            }

            // String.valueOf turns an empty value into "null", which matches neither form id, so
            // the strategy field is locked.
            String controlSend = String.valueOf(getModel().getValue("r_controlsend", index));
            if ("sm_delivernotice".equals(controlSend) || "im_saloutbill".equals(controlSend)) {
                getView().setEnable(Boolean.TRUE, index, "r_prepayctrlstrategy");
            } else {
                getView().setEnable(Boolean.FALSE, index, "r_prepayctrlstrategy");
            }
        }
    }

    /**
     * Turning off advance receipt also clears the control node and the prepayment strategy, so no
     * stale values stay on the row.
     */
    private void setControlStepEnable(Boolean needRecAdvance, int rowIndex) {
        if (needRecAdvance) {
            getView().setEnable(Boolean.TRUE, rowIndex, "r_controlsend");
        } else {
            getView().setEnable(Boolean.FALSE, rowIndex, "r_controlsend");
            // 清空管控节点及预付款控制策略
            getModel().setValue("r_controlsend", null, rowIndex);
            getModel().setValue("r_prepayctrlstrategy", null, rowIndex);
        }
    }

    /**
     * 受控节点为销售交货单或销售出库单时,预付款控制策略可以编辑
     */
    private void setPrePayCtrlStrategyEnable(String controlSend, int rowIndex) {
        if (CommonUtils.isNull(controlSend)) {
            // With no control node, the strategy is locked and cleared.
            getView().setEnable(Boolean.FALSE, rowIndex, "r_prepayctrlstrategy");
            getModel().setValue("r_prepayctrlstrategy", null, rowIndex);
        } else if ("sm_delivernotice".equals(controlSend) || "im_saloutbill".equals(controlSend)) {
            getView().setEnable(Boolean.TRUE, rowIndex, "r_prepayctrlstrategy");
            getModel().setValue("r_prepayctrlstrategy", PrepaymentCtrlStrategyEnum.FULL_PREPAYMENT_LIMIT.getValue(), rowIndex);
        } else {
            // Any other control node locks the field but still sets full prepayment limit.
            getView().setEnable(Boolean.FALSE, rowIndex, "r_prepayctrlstrategy");
            getModel().setValue("r_prepayctrlstrategy", PrepaymentCtrlStrategyEnum.FULL_PREPAYMENT_LIMIT.getValue(), rowIndex);
        }
    }

    /**
     * 联查订单执行报表
     */
    private void linkBillExecQuery() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        Set<Long> billIds = new HashSet<>();
        // The report filter takes a set of bill ids, so the single current order is wrapped in
        // one.
        Long billId = (Long) model.getValue("id");
        billIds.add(billId);
        DynamicObject org = (DynamicObject) model.getValue("org");
        Long orgId = org.getLong("id");
        Date bizDate = (Date) model.getValue("bizdate");
        this.handleReportPermission(view, orgId, billIds, bizDate);
    }

    /**
     * 订单执行报表权限处理
     * 优先检验新报表权限，有权限则打开新报表，无权限则检验旧报表权限
     * 均无权限时提示无查询权限
     * @param view
     * @param orgId
     * @param billIds
     * @param bizDate
     */
    private void handleReportPermission(IFormView view, Long orgId, Set<Long> billIds, Date bizDate) {
        RequestContext requestContext = RequestContext.get();
        long userId = requestContext.getCurrUserId();
        String smAppId = "/JJVQ13HQZAJ";
        Set<String> appIdSet = new HashSet<>();
        appIdSet.add(smAppId);
        // 新报表菜单
        String newReportMenuId = "1565953166313259008";
        // 旧报表菜单
        String oldReportMenuId="/ZLCCDN=TGKQ";
        Map<String, Set<String>> noPermMenuMap = PermissionServiceHelper.getUserNoPermMenuByBatchApp(userId, appIdSet);
        boolean hasNewReportPermission = this.hasPermission(noPermMenuMap, smAppId, newReportMenuId);
        boolean hasOldReportPermission = this.hasPermission(noPermMenuMap, smAppId, oldReportMenuId);
        if (!hasNewReportPermission && !hasOldReportPermission) {
            view.showErrorNotification(ResManager.loadKDString("无“订单执行查询报表”的“查询”权限，请联系管理员。", "SM-E-466220", "scmc-sm-formplugin", new Object[0]));
            return;
        }
        // When the user has both reports, the new one is opened.
        if (hasNewReportPermission) {
            // 打开新报表
            this.showNewBillExecReport(orgId, billIds, bizDate);
        } else {
            // 打开旧报表
            this.showOldBillExecReport(orgId, billIds, bizDate);
        }
    }

    /**
     * 打开新版订单执行报表
     * @param orgId 组织
     * @param billIds 销售订单id
     * @param bizDate 业务日期
     */
    private void showNewBillExecReport(Long orgId, Set<Long> billIds, Date bizDate) {
        ReportShowParameter formParam = this.initReportParameter("sm_salorderbillrpt_new");
        // 以组织和订单id生成sha256的pageID
        StringBuilder pageID = new StringBuilder("sm_salorderbillrpt_new");
        // 销售订单组织，销售订单ID
        StringBuilder append = pageID.append("_").append(orgId).append(billIds);
        // The same org and bill set always give the same page id, e.g.
        // "sm_salorderbillrpt_new_100[200]" is hashed for org 100 and bill 200, so repeated link
        // queries for one order target the same page.
        String sha256PageID = SHAUtils.getSHA256StrJava(append.toString());
        formParam.setPageId(sha256PageID);
        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.getCustomParam().put("isFormBill", "1");
        FilterInfo filter = queryParam.getFilter();
        filter.addFilterItem("selectbill", billIds);
        filter.addFilterItem("head_org", Collections.singletonList(orgId));
        // Start and end are both the business date, so the date range covers that single day.
        filter.addFilterItem("startdate", bizDate);
        filter.addFilterItem("enddate", bizDate);
        filter.addFilterItem("billstatusfield", "A");
        filter.addFilterItem("rowstatusfield", "C");
        filter.addFilterItem("closestatusfield", "C");
        formParam.setQueryParam(queryParam);
        this.getView().showForm(formParam);
    }

}
