/*
 * Presets the sales price scheme list's isnewmode filter from the price-model system setting and
 * guards its copy operation. filterContainerInit writes the chosen mode to the page cache under
 * HASINIT as "1" or "0". It clears that entry again when the user has a default saved filter
 * scheme for sm_quotescheme. setFilter then turns a cached "1" or "0" into an isnewmode query
 * condition. filterContainerSearchClick removes the entry, so the preset stops applying once the
 * user searches. Before a copy, the selection must resolve to one scheme, and that scheme's mode
 * must match the current system setting.
 */
package kd.scmc.pms.formplugin.quote;

import java.sql.ResultSet;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteHelper;
import kd.scmc.sm.business.helper.SalPriceHelper;

/**
 * 销售价格方案列表插件
 */
public class SalQuoteSchemeListPlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(SalQuoteSchemeListPlugin.class);

    /**
     * Page-cache key whose value is "1" (new mode), "0" (old mode) or absent; setFilter adds a
     * condition only for "1" or "0".
     */
    private static final String ISINIT_KEY = "HASINIT";

    @Override
    public void registerListener(EventObject e) {

    }

    /**
     * 设置默认查询条件
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // When the custom param equals "1", the method returns before writing HASINIT or checking
        // saved schemes, so setFilter adds no isnewmode condition.
        Object fromStrategyF7 = showParameter.getCustomParams().get("schemeList_isFrom_strategyF7");
        if ("1".equals(fromStrategyF7))
            return;// 来自价格策略F7列表
        List<FilterColumn> FilterColumns = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : FilterColumns) {
            if ("isnewmode".equals(filterColumn.getFieldName())) {
                // A column that already has default values keeps them, and no HASINIT value is
                // written for it.
                if (filterColumn.getDefaultValues() != null && filterColumn.getDefaultValues().size() != 0) {
                    continue;
                }
                // Example: with the price model enabled, the column defaults to "1" and the cache
                // holds "1", so setFilter adds isnewmode = true; otherwise both become "0" and the
                // condition is isnewmode = false.
                if (SalPriceHelper.isNewMode()) {
                    filterColumn.setDefaultValues(Collections.singletonList("1"));
                    getPageCache().put(ISINIT_KEY, "1");
                } else {
                    filterColumn.setDefaultValues(Collections.singletonList("0"));
                    getPageCache().put(ISINIT_KEY, "0");
                }
                break;
            }
        }

        // 判断个性化列表中是否默认方案
        try {
            // Looks in the system database for a filter scheme that the current user marked as
            // default for this form. The handler returns 1 on the first row found and 0 when there
            // are none, so count is only ever 0 or 1.
            String sql =
                    "SELECT FSCHEMEID FROM T_BAS_FILTERSCHEME WHERE 1=1 AND FFORMID = ? AND FUSERID = ? AND FISDEFAULT=?";
            // A user id that is not numeric makes Long.parseLong throw; the catch below then ends
            // the method and leaves HASINIT as set above.
            int count = DB.query(DBRoute.of("sys"), sql,
                    new Object[] {"sm_quotescheme", Long.parseLong(RequestContext.get().getUserId()), "1"},
                    (ResultSet resultSet) -> {
                        int i = 0;
                        while (resultSet.next()) {
                            i = 1;
                            if (i > 0)
                                break;
                        }
                        return i;
                    });
            // 如果设置了默认查询方案
            if (count > 0) {
                // 设置默认使用个性化方案--》移除默认查询条件isnewmode
                getPageCache().remove(ISINIT_KEY);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // 如果点击了搜索按钮，就视为不使用默认条件
        getPageCache().remove(ISINIT_KEY);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        // Compares cached strings, so an absent key matches neither branch and no mode condition
        // is added.
        if ("1".equals(getPageCache().get(ISINIT_KEY))) {
            // 新模式
            e.getQFilters().add(new QFilter("isnewmode", "=", Boolean.TRUE));
        } else if ("0".equals(getPageCache().get(ISINIT_KEY))) {
            // 旧模式
            e.getQFilters().add(new QFilter("isnewmode", "=", Boolean.FALSE));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The trace span wraps only the copy checks and is closed before super.beforeDoOperation
        // runs.
        try (TraceSpan ts = Tracer.create(SalQuoteSchemeListPlugin.class.getSimpleName(),
                "beforeDoOperation: " + args.getSource())) {
            if (args.getSource() instanceof FormOperate) {
                String opKey = ((FormOperate) args.getSource()).getOperateKey();
                if ("copy".equals(opKey)) {
                    BillList billList = (BillList) this.getControl("billlistap");
                    // Several selected rows pass when they all share the first row's primary key.
                    // Any different key cancels the copy, shows a tip and returns, which also
                    // skips super.beforeDoOperation.
                    if (null != billList.getSelectedRows() && billList.getSelectedRows().size() > 1) {
                        Object firstPrimaryKey = billList.getSelectedRows().get(0).getPrimaryKeyValue();
                        ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
                        for (int i = 1; i < listSelectedRows.size(); i++) {
                            Object currentPrimaryKey = listSelectedRows.get(i).getPrimaryKeyValue();
                            if (!firstPrimaryKey.equals(currentPrimaryKey)) {
                                args.setCancel(true);
                                this.getView().showTipNotification(ResManager.loadKDString("不支持批量复制，请重新选择数据。",
                                    "DeliverNoticeListPlugin_0", "scmc-sm-formplugin", new Object[0]));
                                return;
                            }
                        }
                    }
                    // 获取要复制的报价方案dy
                    ListSelectedRow listSelectedRow = billList.getCurrentSelectedRowInfo();

                    // Builds the selection string "quoteentity,isnewmode", so only those fields of
                    // plat_quotescheme are loaded for the mode check.
                    String selecties = new StringBuilder("quoteentity").append(",").append("isnewmode").toString();
                    DynamicObject currRowData =
                        BusinessDataServiceHelper.loadSingle(listSelectedRow.getPrimaryKeyValue(),
                            "plat_quotescheme", selecties);

                    // 系统参数启用价格模型，不能复制传统模式价格方案
                    if (SalPriceHelper.isNewMode() && !QuoteHelper.isDimensionMode(currRowData)) {
                        this.getView()
                            .showTipNotification(ResManager.loadKDString("请禁用供应链参数“销售价格启用价格模型”。",
                                "SalQuoteCopyParamValidator_0", "scmc-sm-formplugin", new Object[0]));
                        args.setCancel(true);
                    }
                    // 系统参数未启用价格模型，不能复制多维模式价格方案
                    else if (!SalPriceHelper.isNewMode() && QuoteHelper.isDimensionMode(currRowData)) {
                        this.getView()
                            .showTipNotification(ResManager.loadKDString("请启用供应链参数“销售价格启用价格模型”。",
                                "SalQuoteCopyParamValidator_1", "scmc-sm-formplugin", new Object[0]));
                        args.setCancel(true);
                    }
                }
            }
        }
        // Runs for every operation, including a copy just cancelled for a mode mismatch; only the
        // batch-copy rejection returns before reaching it.
        super.beforeDoOperation(args);
    }
}
