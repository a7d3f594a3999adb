/*
 * Form plugin for a manual write-off screen that pairs sales order rows in entry_a with receipt or
 * advance-receipt rows in entry_b. After data binding, and whenever the write-off type changes, it
 * reads the write-off type's bill entries to decide which receipt-side columns to show, and it
 * runs the "query" operation if a scheme is set. It also builds default page filters and bill
 * filters from the form's custom parameters, and it rejects non-positive match amounts as they are
 * posted back. Before the "wfmanual" operation it requires selected rows on both sides and equal
 * summed match amounts within each receipt-dimension group. The dimension check uses the write-off
 * type to choose the opposite bill type and the amount field read on that side.
 */
package kd.scmc.sm.formplugin.receivematch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.helper.DimensionGroupHelper;
import kd.mpscmm.mscommon.writeoff.form.manual.IWfManualExtService;
import kd.scmc.sm.consts.ReceiveMatchConst;

/**
 * @description: 销售订单与预收款、收款单匹配核销界面插件
 **/
public class ReceiveMatchWriteOffPlugin extends AbstractFormPlugin implements IWfManualExtService {
    /**
     * Shared logger that records how long filter setup takes and the parameters used for the
     * default filters.
     */
    private static final Log log = LogFactory.getLog(ReceiveMatchWriteOffPlugin.class);

    /**
     * 收款维度字段映射：销售订单收款维度扩展字段 → 核销单明细收款维度扩展字段
     * 格式：{ 销售订单字段 key, 核销单明细字段 key }
     */
    private static final String[][] DIM_FIELD_MAPPING = {
        {"r_material", "r_material_a"},
        {"r_project",  "r_project_a"},
        {"r_wbs",      "r_wbs_a"}
    };

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, clicks on the "toolbarap" toolbar would not reach itemClick,
        // and the btn_matchhistory button would do nothing.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterBindData(EventObject e) {
        // The timing covers only the superclass binding, which is where the filter controls are
        // initialised.
        long start = System.currentTimeMillis();
        super.afterBindData(e);
        long end = System.currentTimeMillis();
        log.info("初始化过滤条件控件耗时：" + (end - start));
        // A query runs automatically only when a write-off scheme is already chosen, so the grids
        // are filled on open without the user clicking query.
        Object wfscheme = getModel().getValue("wfscheme");
        if(wfscheme != null) {
            getView().invokeOperation("query");
        }
        //根据单据显示字段
        showReceiveEntry();

        // 根据核销类型预收款明细表收款维度字段配置，同步收款维度列的可见性
        syncDimFieldVisibility();
    }

    /**
     * 根据核销对方单据（收款单/预收款单）切换显示字段及日期列标题
     */
    private void showReceiveEntry() {
        // An empty result means no receipt-type bill entry was found; the else branch then hides
        // both the receipt and advance-receipt field sets.
        String bill = getMatchBillId(getModel());
        // The single bizdate_b column is shared by both bill kinds; only its header text changes
        // with the bill.
        EntryGrid entryGrid = (EntryGrid)getControl("entry_b");
        if ("cas_recbill".equals(bill)) {
            getView().setVisible(Boolean.FALSE, ReceiveMatchConst.AR_FIELDS);
            getView().setVisible(Boolean.TRUE, ReceiveMatchConst.CAS_FIELDS);
            // For receipts the date column is labelled business date; for advance receipts the
            // branch below labels it receipt date.
            LocaleString dateField = new LocaleString(ResManager.loadKDString("业务日期", "ReceiveMatchWriteOffPlugin_9", "scmc-sm-formplugin", new Object[0]));
            entryGrid.setColumnProperty("bizdate_b", "header", dateField);
        } else if ("ar_receivedbill".equals(bill)) {
            getView().setVisible(Boolean.FALSE, ReceiveMatchConst.CAS_FIELDS);
            getView().setVisible(Boolean.TRUE, ReceiveMatchConst.AR_FIELDS);
            LocaleString dateField = new LocaleString(ResManager.loadKDString("收款日期", "ReceiveMatchWriteOffPlugin_10", "scmc-sm-formplugin", new Object[0]));
            entryGrid.setColumnProperty("bizdate_b", "header", dateField);
        } else {
            getView().setVisible(Boolean.FALSE, ReceiveMatchConst.CAS_FIELDS);
            getView().setVisible(Boolean.FALSE, ReceiveMatchConst.AR_FIELDS);
        }
    }

    /**
     * 根据"核销类型预收款明细表收款维度字段配置"同步更新预收款明细表的收款维度扩展字段列可见性
     * - 若某收款维度字段在配置中存在，则对应的核销单明细收款维度扩展字段列自动显示
     * - 若配置中不存在，则自动隐藏，实现配置化动态联动
     */
    private void syncDimFieldVisibility() {
        // 查询核销类型预收款明细表收款维度字段配置
        QFilter enable = new QFilter("enable", "=", "1");
        // Only enabled member configurations flagged as receipt dimensions, and mapped to the
        // sales order business bill, are read.
        QFilter isrec = new QFilter("isrec", "=", true);
        // 根据业务对象（销售订单）过滤
        QFilter fieldKey = new QFilter("colmap.businessbill", "=", "sm_salorder");

        // Each result row carries one configured field key; several rows may name the same field,
        // and the set below removes the duplicates.
        DynamicObjectCollection results = QueryServiceHelper.query("bd_recpaydimember",
                "colmap.prfieldkey", new QFilter[]{enable, isrec, fieldKey});

        // 提取所有配置的收款维度字段 key（去掉分录前缀，只保留字段名部分）
        Set<String> allDimFields = new HashSet<>();
        for (DynamicObject row : results) {
            String prfieldkey = row.getString("colmap.prfieldkey");
            if (StringUtils.isNotEmpty(prfieldkey)) {
                // prfieldkey 可能带分录前缀，也可能直接是字段名，取最后一段
                String fieldName = prfieldkey.contains(".") ? prfieldkey.substring(prfieldkey.lastIndexOf(".") + 1) : prfieldkey;
                // For example "prentry.r_material" is stored as "r_material", which is the first
                // element of a DIM_FIELD_MAPPING pair.
                allDimFields.add(fieldName);
            }
        }

        // 遍历映射关系，批量设置列的可见性
        List<String> showCols = new ArrayList<>();
        List<String> hideCols = new ArrayList<>();
        // Every mapped column ends up in exactly one list. If the configuration holds r_material
        // and r_wbs but not r_project, then r_material_a and r_wbs_a are shown and r_project_a is
        // hidden.
        for (String[] mapping : DIM_FIELD_MAPPING) {
            if (allDimFields.contains(mapping[0])) {
                showCols.add(mapping[1]);
            } else {
                hideCols.add(mapping[1]);
            }
        }

        // 批量设置显示/隐藏（一次调用减少交互次数）
        if (!showCols.isEmpty()) {
            // The empty checks skip a setVisible call when there is nothing to show or hide.
            getView().setVisible(true, showCols.toArray(new String[0]));
        }
        if (!hideCols.isEmpty()) {
            getView().setVisible(false, hideCols.toArray(new String[0]));
        }
    }

    /**
     * 获取单据名称
     * @param model
     * @return
     */
    private String getMatchBillId(IDataModel model) {
        // The empty string is the "no receipt bill" value; callers compare it against the two form
        // numbers, so it matches neither.
        String bill = "";
        // 核销类型
        DynamicObject wfType = (DynamicObject) model.getValue("writeofftype");
        // The containsProperty guards keep the lookup from failing when the loaded write-off type
        // lacks the bill entry or the bill type property.
        if(wfType != null && wfType.containsProperty("writeoffbillentry")) {
            DynamicObjectCollection writeoffBillEntrys = wfType.getDynamicObjectCollection("writeoffbillentry");
            for(DynamicObject writeoffBillEntry : writeoffBillEntrys) {
                if(writeoffBillEntry != null && writeoffBillEntry.containsProperty("writeoffbilltype")) {
                    DynamicObject billType = writeoffBillEntry.getDynamicObject("writeoffbilltype");
                    // The first bill entry whose bill type number is either receipt form decides
                    // the result, and the loop stops there; later entries are ignored.
                    if("cas_recbill".equals(billType.get("number")) || "ar_receivedbill".equals(billType.get("number"))) {
                        bill = (String) billType.get("number");
                        break;
                    }
                }
            }
        }
        return bill;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            // The rows already in entry_b were loaded for the previous type's bill, so they are
            // deleted before the columns switch. The optional query then reloads rows for the new
            // type.
            case "writeofftype":
                // 核销类型
                getModel().deleteEntryData("entry_b");
                // 根据单据显示字段
                showReceiveEntry();
                // 修改核销类型，默认查询
                Object wfscheme = getModel().getValue("wfscheme");
                if(wfscheme != null) {
                    getView().invokeOperation("query");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only the three match amount fields are checked; the key comes from the control that posted
     * the value.
     */
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Object fieldValue = e.getValue();
        String key = ((Control)e.getSource()).getKey();
        // For the three match amount fields, zero or negative input or a cleared value is
        // rejected. Other fields are not checked.
        if (!"r_unremainamount_cur_a".equalsIgnoreCase(key) && !"e_unlockamt_cur_b".equalsIgnoreCase(key) && !"e_unsettledamt_cur_b".equalsIgnoreCase(key)) {
            return;
        }
        // The value goes through String.valueOf so that any numeric type can be parsed into a
        // BigDecimal.
        if (fieldValue != null) {
            BigDecimal value = new BigDecimal(String.valueOf(fieldValue));
            // ZERO.compareTo(value) >= 0 means value <= 0. Input of 0 or -5 is cancelled, while
            // 0.01 passes; a scale difference such as 0.00 is still treated as zero.
            if (("r_unremainamount_cur_a".equalsIgnoreCase(key) || "e_unlockamt_cur_b".equalsIgnoreCase(key) || "e_unsettledamt_cur_b".equalsIgnoreCase(key)) && BigDecimal.ZERO.compareTo(value) >= 0) {
                e.setCancel(true);
                // After the change is cancelled, the cell is refreshed from the model so the
                // rejected input does not stay on screen.
                getView().updateView(key, e.getRowIndex());
                getView().showErrorNotification(ResManager.loadKDString("本次匹配金额应大于0。", "ReceiveMatchWriteOffPlugin_0", "scmc-sm-formplugin", new Object[0]));
            }
            return;
        }
        // A cleared (null) value is handled the same way as zero and shows the same message.
        e.setCancel(true);
        getView().updateView(key, e.getRowIndex());
        getView().showErrorNotification(ResManager.loadKDString("本次匹配金额应大于0。", "ReceiveMatchWriteOffPlugin_0", "scmc-sm-formplugin", new Object[0]));
    }

    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Only the match-history button is handled here; other toolbar items fall through with no
        // action.
        if ("btn_matchhistory".equals(itemKey)) {
            this.viewHistorys();
        }
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String key = operate.getOperateKey();
        if ("wfmanual".equals(key)) {
            // Both grids must have at least one selected row. checkSelectedEntry shows the tip and
            // returns false when one of them does not.
            if (!this.checkSelectedEntry("entry_a") || !this.checkSelectedEntry("entry_b")) {
                args.setCancel(true);
            }
            // 校验各收款维度的匹配金额合计是否一致
            if (!validateDimAmountBalance()) {
                // The balance check runs even after the selection check has cancelled. With no
                // selected rows it finds no dimension IDs and returns true, unless no write-off
                // type is set.
                args.setCancel(true);
            }
        }
    }

    public void addBillFilter(String curEntryKey, String entityNumber, List<QFilter> billFilters, Map<String, Object> pageDataMap) {
        // Both filters read custom parameters of the view passed in pageDataMap under "view", not
        // of this plugin's own view.
        Map<String, Object> customParams = ((IFormView)pageDataMap.get("view")).getFormShowParameter().getCustomParams();
        String billno = (String)customParams.get("billno");
        // Sales orders are restricted to the bill number passed in, when one is present; without
        // it no sales order filter is added.
        if ("sm_salorder".equalsIgnoreCase(entityNumber)) {
            if (StringUtils.isNotEmpty(billno)) {
                QFilter qFilter = new QFilter("billno", "=", billno);
                billFilters.add(qFilter);
            }
        }else if ("ar_receivedbill".equalsIgnoreCase(entityNumber)) {
            // 根据财务组织，找到期初是否已结账
            String orgNumber = (String)customParams.get("settleorgnumber");
            if (StringUtils.isNotEmpty(orgNumber)) {
                QFilter q1 = new QFilter("org.number", "=", orgNumber);
                QFilter q2 = new QFilter("isfinishinit", "=", Boolean.TRUE);
                // The query looks for an AR initialisation record of that organisation whose
                // opening has been finished.
                DynamicObjectCollection recordResults = QueryServiceHelper.query("ar_init",
                        "id,org.number,isfinishinit", new QFilter[]{q1, q2});
                if (recordResults == null || recordResults.size() <= 0) {
                    // When no finished initialisation exists, the always-false filter "1!=1" lists
                    // no advance receipts at all. When no organisation number is passed, no filter
                    // is added.
                    QFilter qFilter = QFilter.of("1!=1");
                    billFilters.add(qFilter);
                }
            }
        }
    }

    /**
     * 增加扩展字段过滤控件，配置默认过滤条件
     */
    public String addDefaultPageFilterConditon(IFormView iFormView, String curEntryKey) {
        FilterCondition filterCondition = null;
        log.info("开始添加过滤条件");
        Map<String, Object> customParams = iFormView.getFormShowParameter().getCustomParams();
        String customer = (String) customParams.get("customer");
        String settlecurrency = (String) customParams.get("settlecurrency");
        String org = (String) customParams.get("r_recsettleorg");
        // The sales order side filters on bill number, settlement organisation name and business
        // date, each only when the matching parameter is present.
        if ("entry_a".equalsIgnoreCase(curEntryKey)) {
            log.info("单据编码：" + curEntryKey + "，客户：" + customer + "，结算币：" + settlecurrency + "，组织名称：" + org);
            // If none of the three parameters is present, the list stays empty and
            // getFilterConition returns null, so no default filter is given.
            List<FilterItem> list = new ArrayList<>();
            String billno = (String)customParams.get("billno");
            if (StringUtils.isNotEmpty(billno)) {
                list.add(new FilterItem("billno", CompareTypeEnum.EQUAL.getId(), billno));
            }
            if (StringUtils.isNotEmpty(org)) {
                list.add(new FilterItem("r_recsettleorg.name", CompareTypeEnum.ORGEQUAL.getId(), org));
            }
            String formatDate = (String)customParams.get("bizdate");
            if (StringUtils.isNotEmpty(formatDate)) {
                list.add(new FilterItem("bizdate", CompareTypeEnum.EQUAL.getId(), formatDate));
            }
            filterCondition = getFilterConition(list);
        }else if ("entry_b".equalsIgnoreCase(curEntryKey)) {
            log.info("单据编码：" + curEntryKey + "，客户：" + customer + "，结算币：" + settlecurrency + "，组织名称：" + org);
            List<FilterItem> list = new ArrayList<>();
            // This date row is always added, with an empty value, so entry_b always gets a
            // condition even when no other parameter is present.
            list.add(new FilterItem("bizdate", CompareTypeEnum.LESSTHANOREQUALTODAY.getId(), ""));
            if (StringUtils.isNotEmpty(customer)) {
                list.add(new FilterItem("payername", CompareTypeEnum.EQUAL.getId(), customer));
            }
            if (StringUtils.isNotEmpty(settlecurrency)) {
                list.add(new FilterItem("currency.name", CompareTypeEnum.EQUAL.getId(), settlecurrency));
            }
            if (StringUtils.isNotEmpty(org)) {
                // 根据收款单/预收款单单据改变财务组织过滤条件字段
                String bill = getMatchBillId(iFormView.getModel());
                if ("cas_recbill".equals(bill)) {
                    list.add(new FilterItem("e_settleorg.name", CompareTypeEnum.ORGEQUAL.getId(), org));
                }else if ("ar_receivedbill".equals(bill)) {
                    list.add(new FilterItem("org.name", CompareTypeEnum.ORGEQUAL.getId(), org));
                }
            }
            filterCondition = getFilterConition(list);
        }
        if (filterCondition != null) {
            // The condition is returned as JSON; null is returned for any other entry key and for
            // an empty entry_a condition.
            return SerializationUtils.toJsonString(filterCondition);
        }
        return null;
    }

    private boolean checkSelectedEntry(String entry) {
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl(entry);
        // Both grids share one tip text, so an empty selection on either side gives the same
        // message.
        int[] rows = entryGrid.getSelectRows();
        if (rows.length <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择销售订单和预收款需要执行匹配的数据。", "ReceiveMatchWriteOffPlugin_2", "scmc-sm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    public String wfManualConfirmMessage() {
        // Returns the localized text saying the match amounts differ; the method only supplies the
        // text.
        return ResManager.loadKDString("本次匹配金额不相等，请重新选择。", "ReceiveMatchWriteOffPlugin_1", "scmc-sm-formplugin", new Object[0]);
    }

    public String wfQueryCheckMessage(String name, String number) {
        // The message names the date field that fits each bill number; any other number gets the
        // generic organisation-and-date wording.
        if ("sm_salorder".equals(number)) {
            return String.format(ResManager.loadKDString("查询“%s”时，需要指定结算组织和订单日期作为过滤条件。", "ReceiveMatchWriteOffPlugin_5", "scmc-sm-formplugin", new Object[0]), name);
        }else if ("cas_recbill".equals(number)) {
            return String.format(ResManager.loadKDString("查询“%s”时，需要指定结算组织和业务日期作为过滤条件。", "ReceiveMatchWriteOffPlugin_6", "scmc-sm-formplugin", new Object[0]), name);
        }else if ("ar_receivedbill".equals(number)) {
            return String.format(ResManager.loadKDString("查询“%s”时，需要指定结算组织和收款日期作为过滤条件。", "ReceiveMatchWriteOffPlugin_8", "scmc-sm-formplugin", new Object[0]), name);
        }
        return String.format(ResManager.loadKDString("查询“%s”时，需要指定组织和日期作为过滤条件。", "ReceiveMatchWriteOffPlugin_7", "scmc-sm-formplugin", new Object[0]), name);
    }

    //查看匹配历史
    private void viewHistorys() {
        String billno = (String)this.getView().getFormShowParameter().getCustomParams().get("billno");
        // The history list opens only when a bill number was passed. It opens sm_somatch in a new
        // main tab and forwards the number as a custom parameter.
        if (StringUtils.isNotEmpty(billno)) {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("sm_somatch");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setCustomParam("billno", billno);
            this.getView().showForm(parameter);
        }
    }

    /**
     * 过滤条件字段对象
     */
    public static class FilterItem {
        /**
         * 字段名称
         */
        private String fieldName;
        /**
         * 比较类型
         */
        private String compareType;
        /**
         * 值
         */
        private String value;

        /**
         * Plain holder of one filter row. compareType carries a CompareTypeEnum id string, and
         * value is the single value put on the row.
         */
        public FilterItem(String fieldName, String compareType, String value) {
            this.fieldName = fieldName;
            this.compareType = compareType;
            this.value = value;
        }

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getCompareType() {
            return compareType;
        }

        public void setCompareType(String compareType) {
            this.compareType = compareType;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * 获取过滤条件对象
     * @return
     */
    private FilterCondition getFilterConition(List<FilterItem> items) {
        // Each item becomes one SimpleFilterRow that has one FilterValue and the same logic value
        // "0". A null or empty list yields null instead of an empty condition.
        if (items != null && items.size() > 0) {
            FilterCondition filterCondition = new FilterCondition();
            for (FilterItem item : items) {
                SimpleFilterRow filterRow = new SimpleFilterRow();
                ArrayList<FilterValue> list = new ArrayList<>();
                FilterValue value = new FilterValue();
                value.setValue(item.getValue());
                list.add(value);
                filterRow.setValue(list);
                String key = item.getFieldName();
                filterRow.setFieldName(key);
                filterRow.setCompareType(item.getCompareType());
                filterRow.setLogic("0");
                filterCondition.getFilterRow().add(filterRow);
            }
            return filterCondition;
        }
        return null;
    }

    /**
     * 校验收款维度的匹配金额合计是否一致
     * <p>规则：主体（销售订单）与对方（预收款/收款单）
     * 每一个「收款维度 ID + 收款维度成员信息」分组下的匹配金额合计必须一致。
     *
     * <p>分组逻辑：
     * <ol>
     *   <li>以 recdimension_a.id + 收款维度成员值（按成员编码排序）作为分组 KEY，
     *       保证同一维度下按收款维度成员细分；</li>
     *   <li>匹配金额字段按分组独立累加，不做跨分组的最终汇总比较；</li>
     *   <li>最终仅校验同一分组内主体与对方的匹配金额是否一致；</li>
     *   <li>不同分组之间互不影响，各自独立校验。</li>
     * </ol>
     * @return true-校验通过；false-校验不通过并弹出提示
     */
    private boolean validateDimAmountBalance() {
        // With no write-off type there is no opposite bill, so the check fails without a message
        // and the operation is cancelled.
        if (StringUtils.isEmpty(getAssistBillType())) {
            return false;
        }
        // 获取主体分录选中行
        EntryGrid mainEntry = (EntryGrid)getView().getControl("entry_a");
        int[] mainEntrySelectRows = mainEntry.getSelectRows();
        // 获取对方分录选中行
        EntryGrid assistEntry = (EntryGrid)getView().getControl("entry_b");
        int[] assistEntrySelectRows = assistEntry.getSelectRows();

        // 收集所有维度 ID，批量查询收款维度本地字段映射
        Set<Long> allDimIds = new LinkedHashSet<>();
        // Dimension IDs from both sides are gathered into one ordered set, so the mappings for
        // each ID are fetched once. Null or non-positive IDs are skipped.
        for (int rowIdx : mainEntrySelectRows) {
            DynamicObject dimRef = (DynamicObject) getModel().getValue("recdimension_a", rowIdx);
            Long dimId = (dimRef != null ? dimRef.getLong("id") : null);
            if (dimId != null && dimId > 0L) allDimIds.add(dimId);
        }
        for (int rowIdx : assistEntrySelectRows) {
            DynamicObject dimRef = (DynamicObject) getModel().getValue("recdimension_b", rowIdx);
            Long dimId = (dimRef != null ? dimRef.getLong("id") : null);
            if (dimId != null && dimId > 0L) allDimIds.add(dimId);
        }
        // 没有维度数据直接放行
        if (allDimIds.isEmpty()) {
            return true;
        }

        // 批量获取主体和对方的收款维度字段映射（两次调用共用同一缓存）
        Map<String, Map<Long, Map<String, Object>>> dimFieldMappingCache = new HashMap<>();
        // One cache map is passed to both calls, so lookups done for the sales order side can be
        // reused for the opposite bill.
        Map<Long, Map<String, Object>> mainMappings = DimensionGroupHelper.batchGetDimFieldMappings("sm_salorder",   allDimIds, dimFieldMappingCache);
        Map<Long, Map<String, Object>> assistMappings = DimensionGroupHelper.batchGetDimFieldMappings(getAssistBillType(), allDimIds, dimFieldMappingCache);

        // ========== Step1：主体按 [维度ID|成员KEY|成员值] 分组，累加本次匹配金额 ==========
        // key=分组KEY，value=该分组下主体的匹配金额累加；不做跨分组汇总，各分组独立比较
        Map<String, BigDecimal> mainDimAmountMap = new LinkedHashMap<>();
        // 记录每个分组 KEY 首次出现的行号，用于报错时精确定位
        Map<String, Integer> mainDimKeySampleRow = new LinkedHashMap<>();
        // 记录每个分组 KEY 对应的 dimId，用于后续构建维度显示 KEY
        Map<String, Long> mainDimKeyDimId = new LinkedHashMap<>();

        for (int rowIdx : mainEntrySelectRows) {
            DynamicObject dimRef = (DynamicObject) getModel().getValue("recdimension_a", rowIdx);
            Long dimId = (dimRef != null ? dimRef.getLong("id") : null);
            List<String[]> memberFieldList = buildMemberFieldList(mainMappings, dimId, "prentry");
            // 使用统一的分组 KEY 构建方法
            String dimKey = buildMatchDimKey(rowIdx, "recdimension_a", "_a", memberFieldList, true);
            // A null amount counts as zero. merge adds to the group total; for example, rows of
            // 300 and 200 in group "101|bd_material:5" give 500.
            BigDecimal amt = (BigDecimal)getModel().getValue("r_unremainamount_cur_a", rowIdx);
            mainDimAmountMap.merge(dimKey, amt != null ? amt : BigDecimal.ZERO, BigDecimal::add);
            // 首次出现时记录行号和 dimId，同一分组 KEY 保留第一条行号（用于报错定位与 KEY 构建）
            mainDimKeySampleRow.putIfAbsent(dimKey, rowIdx);
            mainDimKeyDimId.putIfAbsent(dimKey, dimId);
        }

        // ========== Step2：对方按同样的分组 KEY 维度，累加本次匹配金额 ==========
        // key=分组KEY，value=该分组下对方的匹配金额累加；分组 KEY 与主体一致才能比较
        Map<String, BigDecimal> assistDimAmountMap = new LinkedHashMap<>();
        Map<String, Integer> assistDimKeySampleRow = new LinkedHashMap<>();
        Map<String, Long> assistDimKeyDimId = new LinkedHashMap<>();

        for (int rowIdx : assistEntrySelectRows) {
            DynamicObject dimRef = (DynamicObject) getModel().getValue("recdimension_b", rowIdx);
            Long dimId = (dimRef != null ? dimRef.getLong("id") : null);
            // The opposite side reads its member fields from the "matentry" mapping, while the
            // sales order side reads them from "prentry". Keys still match because both use member
            // codes, not field names.
            List<String[]> memberFieldList = buildMemberFieldList(assistMappings, dimId, "matentry");
            // 对方分录同样以分组 KEY 分组，分组 KEY 与主体一致才能比较
            String dimKey = buildMatchDimKey(rowIdx, "recdimension_b", "_b", memberFieldList, false);
            // The amount field depends on the write-off type: e_unlockamt_cur_b for the order-plan
            // type, otherwise e_unsettledamt_cur_b.
            BigDecimal amt = (BigDecimal)getModel().getValue(getAssistAmtFiled(), rowIdx);
            assistDimAmountMap.merge(dimKey, amt != null ? amt : BigDecimal.ZERO, BigDecimal::add);
            assistDimKeySampleRow.putIfAbsent(dimKey, rowIdx);
            assistDimKeyDimId.putIfAbsent(dimKey, dimId);
        }

        // ========== Step3：同一分组内比较主体与对方匹配金额是否一致，不一致直接报错 ==========
        // 遍历主体分组，按相同分组 KEY 取对方金额进行比较
        for (Map.Entry<String, BigDecimal> entry : mainDimAmountMap.entrySet()) {
            String dimKey = entry.getKey();
            BigDecimal mainAmt = entry.getValue();
            // 在对方分组中查找完全相同的分组 KEY，找不到则金额视为 ZERO（一般表示该分组只有主体数据）
            BigDecimal assistAmt = assistDimAmountMap.getOrDefault(dimKey, BigDecimal.ZERO);
            // compareTo ignores scale, so 500.00 and 500 are equal. A sales order group of 500
            // against 480 on the opposite side fails here.
            if (mainAmt.compareTo(assistAmt) != 0) {
                int sampleRow = mainDimKeySampleRow.get(dimKey);
                Long dimId = mainDimKeyDimId.get(dimKey);
                // 使用统一方法构建维度显示 KEY（name[成员名,成员名,...]）
                List<String[]> memberFieldList = buildMemberFieldList(mainMappings, dimId, "prentry");
                String displayKey = buildDimDisplayKey(sampleRow, "recdimension_a", "_a", memberFieldList, true);
                // Validation stops at the first group that does not balance, so only one message
                // is shown per attempt.
                showDimAmountMismatch(displayKey, mainAmt, assistAmt);
                return false;
            }
        }
        // 对方独有且金额非零的分组，主体金额视为 ZERO，同样不一致
        for (Map.Entry<String, BigDecimal> entry : assistDimAmountMap.entrySet()) {
            String dimKey = entry.getKey();
            BigDecimal assistAmt = entry.getValue();
            // Groups already compared in the first loop are skipped, and so are groups found only
            // on the opposite side whose total is zero.
            if (mainDimAmountMap.containsKey(dimKey) || assistAmt.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            List<String[]> memberFieldList = buildMemberFieldList(assistMappings, assistDimKeyDimId.get(dimKey), "matentry");
            String displayKey = buildDimDisplayKey(assistDimKeySampleRow.get(dimKey), "recdimension_b", "_b", memberFieldList, false);
            // The missing sales order amount is shown as zero, for example "0 versus 120".
            showDimAmountMismatch(displayKey, BigDecimal.ZERO, assistAmt);
            return false;
        }
        return true;
    }

    /** Shows that the two sides of one dimension group match different amounts. */
    private void showDimAmountMismatch(String displayKey, BigDecimal mainAmt, BigDecimal assistAmt) {
        // "NO_DIM" is the marker buildDimDisplayKey returns when the sample row has no dimension
        // reference; that case uses the wording without a dimension name.
        if (!"NO_DIM".equals(displayKey)) {
            // 各分组内比较结果不一致，需包含具体维度名称，便于业务人员定位
            getView().showErrorNotification(String.format(ResManager.loadKDString(
                "收款维度[%1$s]下：%2$s的本次匹配金额%3$s与%4$s的本次匹配金额%5$s不一致，请调整后重试。",
                "ReceiveMatchWriteOffPlugin_12", "scmc-sm-formplugin", new Object[0]),
                displayKey,
                EntityMetadataCache.getDataEntityType("sm_salorder").getDisplayName().getLocaleValue(), mainAmt.toPlainString(),
                EntityMetadataCache.getDataEntityType(getAssistBillType()).getDisplayName().getLocaleValue(), assistAmt.toPlainString()));
        } else {
            // 无维度时，使用无维度版本的提示
            String subFillText = ResManager.loadKDString("（无收款维度）", "ReceiveMatchWriteOffPlugin_11", "scmc-sm-formplugin", new Object[0]);
            // In the no-dimension message the same "no receipt dimension" note follows each bill
            // name.
            getView().showErrorNotification(String.format(ResManager.loadKDString(
                "%1$s%2$s的本次匹配金额%3$s与%4$s%5$s的本次匹配金额%6$s不一致，请调整后重试。",
                "ReceiveMatchWriteOffPlugin_14", "scmc-sm-formplugin", new Object[0]),
                EntityMetadataCache.getDataEntityType("sm_salorder").getDisplayName().getLocaleValue(), subFillText, mainAmt.toPlainString(),
                EntityMetadataCache.getDataEntityType(getAssistBillType()).getDisplayName().getLocaleValue(), subFillText, assistAmt.toPlainString()));
        }
    }

    /**
     * 构建收款维度分组 KEY（唯一标识一个收款维度分组）
     * <p>格式：{维度ID|成员Code:值|成员Code:值|...}，成员按 Code 升序排序。
     * 无维度时返回固定标识 "NO_DIM"。
     *
     * <p><b>同一分组下主体（销售订单）和对方（预收款/收款单）必须使用同一套成员 Code 集合，</b>
     * 否则分组结构不一致会导致误报错。排序确保顺序稳定。
     *
     * @param rowIndex        分录行号
     * @param dimFieldKey     维度扩展字段 key
     * @param suffix          字段后缀（主体传 "_a"，对方传 "_b"）
     * @param memberFieldList 维度成员 Code 列表（arr[0]=Code, arr[1]=字段名）
     * @param isMain          是否为主体（主体物料取 masterid，对方直接取 id）
     * @return 唯一分组 KEY
     */
    private String buildMatchDimKey(int rowIndex,
                                     String dimFieldKey,
                                     String suffix,
                                     List<String[]> memberFieldList,
                                     boolean isMain) {
        // Any row with a null or non-positive dimension ID falls into the single "NO_DIM" group,
        // whatever its member fields hold. All dimension-less rows of one side are therefore
        // summed together.
        DynamicObject dimRef = (DynamicObject) getModel().getValue(dimFieldKey, rowIndex);
        Long dimId = (dimRef != null ? dimRef.getLong("id") : null);
        if (dimId == null || dimId <= 0L) {
            return "NO_DIM";
        }
        StringBuilder sb = new StringBuilder(dimId.toString());
        // 按成员 Code 排序确保顺序稳定
        List<String[]> sorted = new ArrayList<>(memberFieldList);
        sorted.sort(Comparator.comparing(arr -> arr[0]));
        for (String[] pair : sorted) {
            String memberCode = pair[0];
            String fieldName = pair[1];
            String fieldKey = fieldName + suffix;
            // Each member field key is the configured field name plus the side suffix, for example
            // r_material plus "_a".
            Long value = readDimMemberValue(rowIndex, fieldKey, memberCode, isMain);
            sb.append("|").append(memberCode).append(":");
            // An empty member is written as the text "null", so "101|bd_material:null" and
            // "101|bd_material:5" are different groups.
            sb.append(value != null ? value.toString() : "null");
        }
        return sb.toString();
    }

    /**
     * 读取单条分录的收款维度成员值（Long）
     * <p>读取规则：DynamicObject → id；主体的 bd_material 取 masterid 的 id。
     * 字段值不是引用对象或读取异常时抛出异常中断执行。
     *
     * @param rowIndex  分录行号
     * @param fieldKey  字段 key（含后缀）
     * @param memberCode 成员 Code
     * @param isMain    是否为主体
     * @return 字段值 Long；null 表示未填写
     */
    private Long readDimMemberValue(int rowIndex, String fieldKey, String memberCode, boolean isMain) {
        try {
            // Any failure, including the explicit one below, is rethrown as one business exception
            // that names the member code. This aborts the whole balance check and the operation.
            Object rawValue = getModel().getValue(fieldKey, rowIndex);
            if (rawValue == null) {
                return null;
            }
            if (!(rawValue instanceof DynamicObject)) {
                throw new KDBizException(String.format(ResManager.loadKDString(
                    "请检查收款维度成员字段[%1$s]是否正确配置。",
                    "ReceiveMatchWriteOffPlugin_13", "scmc-sm-formplugin", new Object[0]), memberCode));
            }
            DynamicObject refObj = (DynamicObject) rawValue;
            // Only on the sales order side is a bd_material member read through its masterid. The
            // opposite side uses the reference's own id.
            if (isMain && "bd_material".equals(memberCode)) {
                DynamicObject masterObj = refObj.getDynamicObject("masterid");
                return (masterObj != null ? masterObj.getLong("id") : null);
            }
            return refObj.getLong("id");
        } catch (Exception e) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                "请检查收款维度成员字段[%1$s]是否正确配置。",
                "ReceiveMatchWriteOffPlugin_13", "scmc-sm-formplugin", new Object[0]), memberCode));
        }
    }

    /**
     * 构建收款维度显示 KEY（用于用户提示信息，人类可读格式）
     * <p>格式：{维度名称}[{成员名称,成员名称,...}]，成员按 Code 升序排序。
     * 无维度时返回 "NO_DIM"（调用方应自行替换为提示文字）。
     *
     * @param rowIndex        分录行号
     * @param dimFieldKey     维度扩展字段 key
     * @param suffix          字段后缀（主体传 "_a"，对方传 "_b"）
     * @param memberFieldList 维度成员 Code 列表
     * @param isMain          是否为主体
     * @return 显示用分组 KEY 字符串
     */
    private String buildDimDisplayKey(int rowIndex,
                                       String dimFieldKey,
                                       String suffix,
                                       List<String[]> memberFieldList,
                                       boolean isMain) {
        // Unlike the key builder, this method never throws: non-reference or empty members become
        // empty names.
        DynamicObject dimRef = (DynamicObject) getModel().getValue(dimFieldKey, rowIndex);
        if (dimRef == null) {
            return "NO_DIM";
        }
        String dimName = dimRef.getString("name");
        // 按成员 Code 排序
        List<String[]> sorted = new ArrayList<>(memberFieldList);
        sorted.sort(Comparator.comparing(arr -> arr[0]));
        List<String> nameParts = new ArrayList<>();
        for (String[] pair : sorted) {
            String memberCode = pair[0];
            String fieldName = pair[1];
            String fieldKey = fieldName + suffix;
            Object rawValue = getModel().getValue(fieldKey, rowIndex);
            if (rawValue instanceof DynamicObject) {
                DynamicObject refObj = (DynamicObject) rawValue;
                String name;
                if (isMain && "bd_material".equals(memberCode)) {
                    DynamicObject masterObj = refObj.getDynamicObject("masterid");
                    // This mirrors readDimMemberValue, so the name shown for a sales order
                    // material is the name on its masterid.
                    name = (masterObj != null ? masterObj.getString("name") : "");
                } else {
                    name = refObj.getString("name");
                }
                nameParts.add(name != null ? name : "");
            } else {
                nameParts.add("");
            }
        }
        // Members are joined in member-code order, for example "D1[M1,P1]". Without members only
        // the dimension name remains, and a missing name becomes empty text.
        return (dimName != null ? dimName : "") + (nameParts.isEmpty() ? "" : "[" + String.join(",", nameParts) + "]");
    }

    /**
     * 构建维度成员字段列表：[String[]{Code, 精简字段名}]，用于运行时取值定位字段 key
     * <p>精简字段名 = 去掉分录前缀的纯字段名部分（如 "prentry.r_material" → "r_material"），
     * 调用方再加后缀拼出完整 fieldKey。
     *
     * @param mappings 批量维度字段映射结果（key=维度ID，value={prentry:{Code→字段}, matentry:{...}}）
     * @param dimId    当前行的维度 ID
     * @param mapKey   取哪个分录（prentry / matentry）
     * @return 维度成员 Code 列表
     */
    private List<String[]> buildMemberFieldList(Map<Long, Map<String, Object>> mappings, Long dimId, String mapKey) {
        // An empty list is returned when there is no dimension, no mapping for the ID, or no field
        // map for the requested entry. buildMatchDimKey then produces only the dimension ID.
        if (dimId == null || dimId <= 0L) {
            return Collections.emptyList();
        }
        Map<String, Object> dimMapping = mappings.get(dimId);
        if (dimMapping == null) {
            return Collections.emptyList();
        }
        @SuppressWarnings("unchecked")
        Map<String, String> fieldMap = (Map<String, String>) dimMapping.get(mapKey);
        if (fieldMap == null || fieldMap.isEmpty()) {
            return Collections.emptyList();
        }
        // key = 成员 Code，value = 字段路径（可能带分录前缀）；提取纯字段名供上层拼 fieldKey
        List<String[]> result = new ArrayList<>(fieldMap.size());
        for (Map.Entry<String, String> e : fieldMap.entrySet()) {
            String memberCode = e.getKey();
            String fieldPath = e.getValue();
            // fieldPath 可能是 "prentry.r_material" 或仅 "r_material"，取最后一段纯字段名
            String fieldName = (fieldPath.indexOf('.') != -1
                ? fieldPath.substring(fieldPath.lastIndexOf('.') + 1)
                : fieldPath);
            // The order follows the map's iteration order; both builders sort the pairs by code
            // before use.
            result.add(new String[]{memberCode, fieldName});
        }
        return result;
    }

    /**
     * 获取核销对方的单据类型FormId
     * @return
     */
    private String getAssistBillType() {
        DynamicObject writeofftype = (DynamicObject)getModel().getValue("writeofftype");
        if(writeofftype != null) {
            // Only the order-plan write-off type pairs with receipts; every other type pairs with
            // advance receipts. With no type set, null is returned.
            if(WriteOffTypeIdConst.HXLB_ORDER_PLAN.equals(writeofftype.getLong("id"))) {
                return "cas_recbill";
            }else {
                return "ar_receivedbill";
            }
        }
        return null;
    }

    /**
     * 获取核销对方金额字段
     * @return
     */
    private String getAssistAmtFiled() {
        DynamicObject writeofftype = (DynamicObject)getModel().getValue("writeofftype");
        if(writeofftype != null) {
            // This choice must stay in step with getAssistBillType. Both keys are among the fields
            // whose post-back is validated in beforeFieldPostBack.
            if(WriteOffTypeIdConst.HXLB_ORDER_PLAN.equals(writeofftype.getLong("id"))) {
                return "e_unlockamt_cur_b";
            }else {
                return "e_unsettledamt_cur_b";
            }
        }
        return null;
    }

}
