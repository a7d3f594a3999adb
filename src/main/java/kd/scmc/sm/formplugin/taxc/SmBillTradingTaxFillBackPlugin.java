/*
 * Fills tax records back into a sales bill. synchTaxAmount groups the records by the bill entry
 * they point to and hands them to SmAmountReCalculator, which writes the tax amounts and reports
 * whether more than one tax kind was found; it then recalculates amounts and builds the fill-back
 * result. That multi-tax finding reaches executeFillBackExt only through the page cache flag
 * needCleanTaxRateId, so synchTaxAmount must run first on the same page. executeFillBackExt then
 * blanks the tax rate columns when the flag is set, and for the two sales order forms it
 * recalculates the receipt plan.
 */
package kd.scmc.sm.formplugin.taxc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.scmc.taxc.TaxcRecordFillBack;
import kd.bos.ext.scmc.taxc.formplugin.AbstractTradingTaxFillBackPlugin;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.scmc.sm.business.handler.SmAmountReCalculator;
import kd.scmc.sm.business.helper.SalOrderRecPlanHelper;

/**
 * @description 往来交易纳税记录回填服务插件
 */
public class SmBillTradingTaxFillBackPlugin extends AbstractTradingTaxFillBackPlugin {
    /**
     * 同步纳税记录回单据
     *
     * @param bill       纳税记录对应的业务单据
     * @param entryKey   明细分录的标识
     * @param taxRecords 纳税记录集合
     * @return 单据回填的信息
     */
    @Override
    protected TaxcRecordFillBack synchTaxAmount(DynamicObject bill, String entryKey, List<DynamicObject> taxRecords) {
        TaxcRecordFillBack fillBack = new TaxcRecordFillBack();
        if (bill == null || taxRecords == null || entryKey == null) {
            // A missing bill, entry key or record list returns an empty fill-back, and the page
            // cache is left untouched.
            return fillBack;
        }

        // 1. 按分录分组
        Map<Long, List<DynamicObject>> groupTaxRecordsByEntryId = groupTaxRecordsByEntryId(taxRecords);

        // 清除多税率缓存
        IPageCache pageCache = getPageCache();
        // The flag is cleared before processing so that a true value left by an earlier fill-back
        // cannot blank the rates of a bill with a single tax kind.
        pageCache.remove("needCleanTaxRateId");

        // 2. 按分录处理税额并回写，返回是否多税种
        boolean isMultiTax = SmAmountReCalculator.processTaxAmounts(bill, entryKey, groupTaxRecordsByEntryId);

        // 3. 如果有多税种，需要清理税率字段
        if (isMultiTax) {
            // The flag is stored as the text "true", and clearTaxRateFields compares against
            // exactly that string.
            pageCache.put("needCleanTaxRateId", "true");
        }

        // 4. 重新计算各个金额、单价
        SmAmountReCalculator.calculateAmounts(bill);

        // 5. 返回单据回填信息
        return SmAmountReCalculator.buildFillBack(bill);
    }

    /**
     * 按分录ID分组
     */
    private Map<Long, List<DynamicObject>> groupTaxRecordsByEntryId(List<DynamicObject> taxRecords) {
        Map<Long, List<DynamicObject>> taxRecordsGroupedByEntryId = new HashMap<>();
        for (DynamicObject taxRecord : taxRecords) {
            // Records sharing a bizbillentryid end up in one list. For example, records with ids
            // 10, 10 and 11 give {10: two records, 11: one record}.
            Long entryId = taxRecord.getLong("bizbillentryid");
            taxRecordsGroupedByEntryId.computeIfAbsent(entryId, k -> new ArrayList<>()).add(taxRecord);
        }
        return taxRecordsGroupedByEntryId;
    }

    /**
     * 回写后的扩展处理：多税率清理 + 收款计划调整
     */
    @Override
    public void executeFillBackExt(DynamicObject bill) {
        // 1. 清理税率字段（多税种场景）
        IDataModel model = getModel();
        IFormView view = getView();
        clearTaxRateFields(model, view);

        // 2. 调整收款计划（销售订单）
        processSalOrderRecPlan(model, view);
    }

    /**
     * 清理税率字段（多税种场景）
     */
    private void clearTaxRateFields(IDataModel model, IFormView view) {
        IPageCache pageCache = getPageCache();
        if ("true".equals(pageCache.get("needCleanTaxRateId"))) {
            // In BOS init mode, setValue does not raise property-changed events, so blanking the
            // rates does not trigger the usual field handlers. The grid is refreshed once, after
            // endInit.
            model.beginInit();
            int entryRowCount = model.getEntryRowCount("billentry");
            for (int i = 0; i < entryRowCount; i++) {
                model.setValue("taxrateid", null, i);
                model.setValue("taxrate", null, i);
            }
            model.endInit();
            view.updateView("billentry");
        }
    }

    /**
     * 处理销售订单收款计划
     */
    private void processSalOrderRecPlan(IDataModel model, IFormView view) {
        MainEntityType dataEntityType = model.getDataEntityType();
        String dataEntityName = dataEntityType.getName();
        // Only these two entity names get receipt plan handling; every other bill skips it.
        if ("sm_salorder".equals(dataEntityName) || "sm_xssalorder".equals(dataEntityName)) {
            // Plan amounts are recomputed from the view before the unremaining amount is adjusted
            // on the model.
            SalOrderRecPlanHelper.reCalcuRecPlanAmount(view);
            SalOrderRecPlanHelper.changeUnRemainAmount(model);
        }
    }
}
