/*
 * Presets the sales price strategy list's isnewmode filter from the price-model system setting and
 * guards its copy operation. It removes one common filter column before applying the preset.
 * filterContainerInit stores the chosen mode under HASINIT in the page cache, and clears it when
 * the user has a default saved scheme for sm_quotestrategy. setFilter turns a cached "1" or "0"
 * into an isnewmode condition. A search click removes the entry. Copy is allowed only for a single
 * strategy whose stored isnewmode flag matches the system setting.
 */
package kd.scmc.pms.formplugin.quote;

import java.sql.ResultSet;
import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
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
import kd.scmc.sm.business.helper.SalPriceHelper;

/**
 * 销售价格策略列表插件
 */
public class SalQuoteStrategyListPlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(SalQuoteStrategyListPlugin.class);

    /**
     * Holds "1" for new mode, "0" for old mode, or nothing, which means no isnewmode condition is
     * added.
     */
    private static final String ISINIT_KEY = "HASINIT";

    /**
     * 设置默认查询条件
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> FilterColumns = args.getCommonFilterColumns();
        // Removes the third common filter column by index on every init. This expects at least
        // three columns; with fewer, the call throws before any default is set.
        FilterColumns.remove(2);
        for (FilterColumn filterColumn : FilterColumns) {
            if ("isnewmode".equals(filterColumn.getFieldName())) {
                // Columns that already carry default values are skipped without writing HASINIT.
                if (filterColumn.getDefaultValues() != null && filterColumn.getDefaultValues().size() != 0) {
                    continue;
                }
                // Example: with the price model enabled, the default becomes "1" and the cache
                // holds "1", so setFilter later adds isnewmode = true.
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
            // Checks for a default filter scheme saved by the current user for sm_quotestrategy.
            // The handler stops at the first row, so count is 0 or 1.
            String sql =
                "SELECT FSCHEMEID FROM T_BAS_FILTERSCHEME WHERE 1=1 AND FFORMID = ? AND FUSERID = ? AND FISDEFAULT=?";
            int count = DB.query(DBRoute.of("sys"), sql,
                new Object[] { "sm_quotestrategy", Long.parseLong(RequestContext.get().getUserId()), "1" },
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

        // An absent cache entry matches neither branch, leaving the filters from super.setFilter
        // unchanged.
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
        try (TraceSpan ts = Tracer.create(SalQuoteStrategyListPlugin.class.getSimpleName(),
            "beforeDoOperation: " + args.getSource())) {
            if (args.getSource() instanceof FormOperate) {
                String opKey = ((FormOperate) args.getSource()).getOperateKey();
                if ("copy".equals(opKey)) {
                    BillList billList = (BillList) this.getControl("billlistap");
                    // Multiple selected rows with the same primary key count as one strategy. The
                    // first differing key cancels the copy and returns, which skips
                    // super.beforeDoOperation.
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
                    // 获取要复制的价格策略dy
                    ListSelectedRow listSelectedRow = billList.getCurrentSelectedRowInfo();
                    // Loads only the isnewmode field of the current row's plat_quotestrategy,
                    // which is all isDimensionMode reads.
                    DynamicObject currRowData =
                        BusinessDataServiceHelper.loadSingle(listSelectedRow.getPrimaryKeyValue(),
                            "plat_quotestrategy", "isnewmode");

                    // 系统参数启用价格模型，不能复制传统模式价格策略
                    if (SalPriceHelper.isNewMode() && !isDimensionMode(currRowData)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请禁用供应链参数“销售价格启用价格模型”。",
                            "SalQuoteCopyParamValidator_0", "scmc-sm-formplugin", new Object[0]));
                        args.setCancel(true);
                    }
                    // 系统参数未启用价格模型，不能复制多维模式价格策略
                    else if (!SalPriceHelper.isNewMode() && isDimensionMode(currRowData)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请启用供应链参数“销售价格启用价格模型”。",
                            "SalQuoteCopyParamValidator_1", "scmc-sm-formplugin", new Object[0]));
                        args.setCancel(true);
                    }
                }
            }
        }
        // Reached after the trace span closes, for every operation except a rejected batch copy.
        super.beforeDoOperation(args);
    }

    /**
     * 判断是否多维模式
     *
     * @param quoteBill：价格策略票据
     * @return boolean true/false 是/否
     */
    private boolean isDimensionMode(DynamicObject quoteBill) {
        // Reads the stored isnewmode flag directly; true is treated as multi-dimensional mode, and
        // the object passed in must not be null.
        return quoteBill.getBoolean("isnewmode");
    }
}
