/*
 * Runs a data-permission upgrade each time the sales price list list opens. It also replaces the
 * default handling of a click in the adjustbillno column: it looks up the adjustment bill id
 * stored on the clicked price entry in sm_salepricelist and opens that sm_salepriceadjust bill
 * read-only in a new main tab.
 */
package kd.scmc.pms.formplugin.price;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ShowType;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pms.business.helper.price.SalePriceListDataPermUpgradeHelper;

/**
 * 销售价目表列表插件
 */
public class SalePriceListListPlugin extends AbstractListPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 销售价目表数据 权限升级处理
        SalePriceListDataPermUpgradeHelper.upgradePurPriceListDataPerm();
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs e) {
        if (StringUtils.equals("adjustbillno", e.getHyperLinkClickEvent().getFieldName())) {
            // Cancelling suppresses the platform's default link handling, so the only thing opened
            // is the adjustment bill chosen below.
            e.setCancel(true);
            BillListHyperLinkClickEvent linkClickEvent = (BillListHyperLinkClickEvent) e.getHyperLinkClickEvent();
            // The entry-level key is used, not the bill header key, because the adjustment bill id
            // and number are stored per price entry (priceentryentity).
            Object pkId = linkClickEvent.getCurrentRow().getEntryPrimaryKeyValue();
            QFilter q = new QFilter("priceentryentity.id", "=", pkId);
            // queryOne returns null when no price entry has this id, and in that case the click
            // does nothing.
            DynamicObject res = QueryServiceHelper.queryOne("sm_salepricelist",
                    "priceentryentity.adjustbillid, priceentryentity.adjustbillno", new QFilter[] {q});
            if (res != null) {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setPkId(res.get("priceentryentity.adjustbillid"));
                showParameter.setFormId("sm_salepriceadjust");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // VIEW status opens the adjustment bill read-only.
                showParameter.setStatus(OperationStatus.VIEW);
                getView().showForm(showParameter);
            }
        }
    }

}
