/*
 * Drives a form whose header holds price-list filter conditions (sales org, customer or customer
 * group, material or material group, currency) and turns matching sale price lists into adjustment
 * bills in one batch. New data gets a permitted sales org and that org's currency, and F7
 * selection is blocked until an org exists. Customer versus customer group, and material versus
 * material group, are kept mutually exclusive. An org change is confirmed through confirmCallBack,
 * with a "STOP" page-cache flag muting propertyChanged while fields are reset or restored. After a
 * successful "execute" operation the matching rows are counted, and on confirmation the full price
 * lists are loaded, passed to PriceAdjustHelper, and the outcome is written to the app log.
 */
package kd.scmc.pms.formplugin.adjust;

import java.util.Arrays;
import java.util.Collections;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.log.api.AppLogInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.mpscmm.msbd.business.helper.OperateLogHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.adjust.PriceAdjustHelper;
import kd.mpscmm.msbd.pricemodel.common.enums.adjust.AdjustModelEnum;
import kd.scmc.pms.business.helper.CurrencyHelper;
import kd.scmc.pms.consts.SalesPriceAdjustConst;
import kd.scmc.pms.consts.SalesPriceAdjustEntryConst;
import kd.scmc.pms.utils.CommonUtils;
import kd.scmc.sm.business.helper.RowOPHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Registers itself as the F7 listener of its own filter controls, so one beforeF7Select handles
 * all of them by property name.
 */
public class SalePriceBatchAdjustPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Bill properties from which PriceAdjustHelper.getQFilter builds the price-list filter; both
     * the row count in afterDoOperation and the load in batchGenAdjustBill use this array, so the
     * count and the generated bills match the same conditions.
     */
    private static final String[] QFILTER_FIELDS = new String[] {"org", "pricelisttype", "group", "customerentryentity.customer", "customerentryentity.customergroup",
        "priceentryentity.material", "priceentryentity.materialgroup", "currency"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each control is null-checked, so a layout without one of these fields still registers
        // the others; currency is registered too but has no case of its own in beforeF7Select,
        // only the org check.
        BasedataEdit materialEdit = (BasedataEdit)this.getView().getControl("material");
        if (materialEdit != null) {
            materialEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit materialGroupEdit = (BasedataEdit)this.getView().getControl("materialgroup");
        if (materialGroupEdit != null) {
            materialGroupEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit customerEdit = (BasedataEdit)this.getView().getControl("customer");
        if (customerEdit != null) {
            customerEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit customerGroupEdit = (BasedataEdit)this.getView().getControl("customergroup");
        if (customerGroupEdit != null) {
            customerGroupEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit currencyEdit = (BasedataEdit)this.getView().getControl("currency");
        if (currencyEdit != null) {
            currencyEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 设置默认组织
        String formId = this.getView().getFormShowParameter().getFormId();
        // Yields null when the user has no permitted sales org, in which case org stays empty and
        // the read-back below returns early without a currency.
        Long orgid = this.getHasPermissionOrg(formId, OrgViewTypeEnum.IS_SALE.getViewType());
        this.getModel().setValue("org", orgid);

        // Org is read back from the model as a DynamicObject rather than using orgid, because the
        // currency lookup needs its primary key from the loaded object.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            return;
        }
        // 默认币别
        if (this.getModel().getValue("currency") == null) {
            DynamicObject currency = CurrencyHelper.getCurrency((Long)org.getPkValue());
            if (currency != null) {
                this.getModel().setValue("currency", currency.getPkValue());
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();

        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject customer = (DynamicObject) this.getModel().getValue("customer");
        DynamicObject customerGroup = (DynamicObject) this.getModel().getValue("customergroup");
        DynamicObject material = (DynamicObject) this.getModel().getValue("material");
        DynamicObject materialGroup = (DynamicObject) this.getModel().getValue("materialgroup");

        // Runs before the switch, so every registered control, currency included, is cancelled
        // with a tip while no sales org is chosen.
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择销售组织。", "SalePriceBatchAdjustPlugin_0", "scmc-sm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }

        // For each pair, opening one side's F7 is cancelled while the other side holds a value;
        // e.g. with a customer group set, opening customer shows the tip, and the user must clear
        // the group first.
        switch (key) {
            case "customer":
                if (customerGroup != null) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("客户和客户分类不能同时维护值。", "SalePriceBatchAdjustPlugin_1", "scmc-sm-formplugin", new Object[0]));
                    e.setCancel(true);
                }
                break;
            case "customergroup":
                if (customer != null) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("客户和客户分类不能同时维护值。", "SalePriceBatchAdjustPlugin_1", "scmc-sm-formplugin", new Object[0]));
                    e.setCancel(true);
                }
                break;
            case "material":
                if (materialGroup != null) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("物料和物料分类不能同时维护值。", "SalePriceBatchAdjustPlugin_2", "scmc-sm-formplugin", new Object[0]));
                    e.setCancel(true);
                }
                break;
            case "materialgroup":
                if (material != null) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("物料和物料分类不能同时维护值。", "SalePriceBatchAdjustPlugin_2", "scmc-sm-formplugin", new Object[0]));
                    e.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String keyName = e.getOperateKey();
        IDataModel model = this.getModel();
        DynamicObject bill = model.getDataEntity();
        // Nothing happens for other operations or a failed execute.
        if ("execute".equals(keyName) && e.getOperationResult().isSuccess()) {
            QFilter filter = PriceAdjustHelper.getQFilter(bill, QFILTER_FIELDS);
            // The count shown to the user is the number of rows this query returns, and it selects
            // price entry ids as well as bill ids.
            DynamicObjectCollection priceListRows = QueryServiceHelper.query("sm_salepricelist", "id,priceentryentity.id",
                    new QFilter[] {filter});

            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("execute", this);
            String confirmTitle = "";
            // Zero rows or more than 500000 rows only show an OK notice with no callback;
            // otherwise, e.g. 1200 rows, the OK/Cancel prompt carries callback id "execute", which
            // leads to batchGenAdjustBill.
            if (priceListRows.size() == 0) {
                confirmTitle = String.format(
                        ResManager.loadKDString("未找到需要批量调整的数据。", "SalePriceBatchAdjustPlugin_8", "scmc-sm-formplugin", new Object[0]));
                this.getView().showConfirm(confirmTitle, MessageBoxOptions.OK);
                return;
            } else if (priceListRows.size() > 500000) {
                confirmTitle = String.format(ResManager.loadKDString("查找到的数据量太大，请重新设置过滤条件，缩小范围后再进行查找。",
                        "SalePriceBatchAdjustPlugin_11", "scmc-sm-formplugin", new Object[0]));
                this.getView().showConfirm(confirmTitle, MessageBoxOptions.OK);
                return;
            } else {
                confirmTitle = String.format(
                        ResManager.loadKDString("已找到%d行数据，点击“确定”将批量生成基价调整单。", "SalePriceBatchAdjustPlugin_7", "scmc-sm-formplugin", new Object[0]),
                        priceListRows.size());
                this.getView().showConfirm(confirmTitle, MessageBoxOptions.OKCancel, confirmCallBackListener);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 判断是否抑制事件
        if ("STOP".equals(this.getPageCache().get("STOP"))) {
            return;
        }
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change-set entry is used, which is enough for header fields.
        Object newValue = valueSet[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        IFormView view = this.getView();

        if ("org".equals(propName)) {
            // Clearing org clears all five filter fields including currency; those setValue calls
            // re-enter this method with non-org names, which it ignores.
            if (newValue == null) {
                // 清除其它字段
                this.getModel().setValue("customer", null);
                this.getModel().setValue("customergroup", null);
                this.getModel().setValue("material", null);
                this.getModel().setValue("materialgroup", null);
                this.getModel().setValue("currency", null);
                return;
            }
            // A first org choice needs no confirmation; currency is then replaced whenever the org
            // has one, unlike afterCreateNewData which keeps an existing currency.
            if (oldValue == null) {
                DynamicObject org = (DynamicObject) newValue;
                DynamicObject currency = CurrencyHelper.getCurrency((Long)org.getPkValue());
                if (currency != null) {
                    this.getModel().setValue("currency", currency.getPkValue());
                }
                return;
            }

            // The model already holds the new org when the dialog opens, so the old org id is
            // cached as a string for the Cancel branch to restore.
            this.getPageCache().put("org", String.valueOf(((DynamicObject)oldValue).getPkValue()));
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("org", this);
            view.showConfirm(ResManager.loadKDString("组织变化，将清空过滤条件信息，是否确认？", "SalePriceBatchAdjustPlugin_3", "scmc-sm-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, confirmCallBackListener);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();

        switch (key) {
            case "org":
                // 压制事件
                this.getPageCache().put("STOP", "STOP");
                // Yes clears the customer and material filters; currency is replaced only if the
                // new org has one, otherwise the previous currency stays.
                if (evt.getResult() == MessageBoxResult.Yes) {
                    this.getModel().setValue("customer", null);
                    this.getModel().setValue("customergroup", null);
                    this.getModel().setValue("material", null);
                    this.getModel().setValue("materialgroup", null);

                    DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                    DynamicObject currency = CurrencyHelper.getCurrency((Long)org.getPkValue());
                    if (currency != null) {
                        this.getModel().setValue("currency", currency.getPkValue());
                    }
                } else {
                    // 恢复组织到旧值
                    String org = this.getPageCache().get("org");
                    // The cached org id string is written back as the org value.
                    this.getModel().setValue("org", org);
                }
                // 解除事件压制
                this.getPageCache().put("STOP", null);
                break;
            case "execute":
                // Generation runs only after the user confirms a row count between 1 and 500000.
                if (evt.getResult() == MessageBoxResult.Yes) {
                    this.batchGenAdjustBill();
                }
                break;
            default:
                break;
        }
    }

    private void batchGenAdjustBill() {
        // The filter is rebuilt from the current bill just as in afterDoOperation, but here whole
        // price-list bills are loaded with the fields from getSelectProperties.
        DynamicObject bill = this.getModel().getDataEntity(true);
        QFilter filter = PriceAdjustHelper.getQFilter(bill, QFILTER_FIELDS);
        DynamicObject[] priceBills = BusinessDataServiceHelper.load("sm_salepricelist", this.getSelectProperties(), new QFilter[] {filter});
        // Zero bills can still occur if data changed after the count; the user then sees a summary
        // of 0 total, 0 succeeded, 0 failed and nothing is generated.
        if (priceBills.length == 0) {
            String confirmTitle = String.format(
                    ResManager.loadKDString("共0条数据，成功0条，失败0条。", "SalePriceBatchAdjustPlugin_9", "scmc-sm-formplugin", new Object[0]));
            this.getView().showConfirm(confirmTitle, MessageBoxOptions.OK);
            return;
        }
        // cusMap is both input and output: the helper reads target entity, BATCH mode, loaded
        // bills and field lists from it, and "adjustresult" is read back from it afterwards.
        Map<String, Object> cusMap = new HashMap<>(8);
        cusMap.put("entityid", "sm_salepriceadjust");
        cusMap.put("changemode", AdjustModelEnum.BATCH.getValue());
        cusMap.put("bills", priceBills);
        cusMap.put("headfield", SalesPriceAdjustConst.HEAD_FIELD);
        cusMap.put("cusfield", SalesPriceAdjustEntryConst.CUSTOME_ENTRY_FIELD);
        cusMap.put("pricefield", SalesPriceAdjustEntryConst.PRICE_ENTRY_FIELD);
        // 第一优先取过滤条件中的物料，没填写取物料分类
        DynamicObject material = bill.getDynamicObject("material") == null ? bill.getDynamicObject("materialgroup") :
                bill.getDynamicObject("material");
        if (material != null) {
            cusMap.put("material", material.getPkValue());
        }
        PriceAdjustHelper.batchGenAdjustBill(cusMap, bill, this.getView());
        // The log is written only when the helper stored a result; a value other than Boolean.TRUE
        // is logged as a failure.
        if (cusMap.get("adjustresult") != null) {
            String opName = RowOPHelper.getOpName("sm_basebatchadjustment", "execute");
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (Boolean.TRUE.equals(cusMap.get("adjustresult"))) {
                // 批量执行成功
                String successMsg = ResManager.loadKDString("执行成功", "SalePriceBatchAdjustPlugin_10", "scmc-sm-formplugin", new Object[0]);
                // The entry records the current user, app "pms", form sm_basebatchadjustment, the
                // org id or null, the server time, the operation name resolved for "execute" and
                // the message.
                AppLogInfo logInfo = OperateLogHelper.buildAppLogInfo(Long.valueOf(RequestContext.get().getUserId()), "pms",
                        "sm_basebatchadjustment", org != null ? Long.valueOf(org.getLong("id")) : null, TimeServiceHelper.now(), opName,
                        successMsg);
                OperateLogHelper.saveAppLog(Collections.singletonList(logInfo));
            } else {
                // 执行失败
                String failMsg = ResManager.loadKDString("执行失败", "SalePriceBatchAdjustPlugin_12", "scmc-sm-formplugin",
                        new Object[0]);
                AppLogInfo logInfo = OperateLogHelper.buildAppLogInfo(Long.valueOf(RequestContext.get().getUserId()), "pms",
                        "sm_basebatchadjustment", org != null ? Long.valueOf(org.getLong("id")) : null, TimeServiceHelper.now(), opName,
                        failMsg);
                OperateLogHelper.saveAppLog(Collections.singletonList(logInfo));
            }
        }
    }

    /**
     * Builds the comma-separated select list for loading sale price lists: the base head,
     * customer-entry and price-entry fields plus extension fields the helper finds between
     * sm_salepriceadjust and sm_salepricelist, minus its excluded fields.
     */
    private String getSelectProperties() {
        Set<String> excludeFields =
            PriceAdjustHelper.getExtWritebackExcludeFields(SalesPriceAdjustConst.HEAD_FIELD, SalesPriceAdjustEntryConst.CUSTOME_ENTRY_FIELD,
                    SalesPriceAdjustEntryConst.PRICE_ENTRY_FIELD);
        // 查询扩展字段
        Map<String, List<String>> map =
            PriceAdjustHelper.getExtFiledGroupByFieldPropertyParent("sm_salepriceadjust", "sm_salepricelist", excludeFields);
        // The helper's map is keyed by owner: the bill key for head fields and the entry keys for
        // entry fields; a missing or empty list adds nothing.
        List<String> headExtFields = map.get("sm_salepriceadjust");
        List<String> customeExtFields = map.get("customerentryentity");
        List<String> entryExtFields = map.get("priceentryentity");
        // Sets remove duplicates, so an extension field equal to a base field is selected once.
        Set<String> allHeadFields = new HashSet<>(Arrays.asList(SalesPriceAdjustConst.HEAD_FIELD));
        Set<String> allCustomeFields = new HashSet<>(Arrays.asList(SalesPriceAdjustEntryConst.CUSTOME_ENTRY_FIELD));
        Set<String> allEntryFields = new HashSet<>(Arrays.asList(SalesPriceAdjustEntryConst.PRICE_ENTRY_FIELD));
        if (headExtFields != null && !headExtFields.isEmpty()) {
            allHeadFields.addAll(headExtFields);
        }
        if (customeExtFields != null && !customeExtFields.isEmpty()) {
            allCustomeFields.addAll(customeExtFields);
        }
        if (entryExtFields != null && !entryExtFields.isEmpty()) {
            allEntryFields.addAll(entryExtFields);
        }
        // Sequence, stair quantity range, unit and stair price are always added to the price entry
        // fields, whatever the constants and extensions contain.
        allEntryFields.add("priceentryentity.seq");
        allEntryFields.add("stairqtystart");
        allEntryFields.add("stairqtyend");
        allEntryFields.add("unitid");
        allEntryFields.add("stairprice");
        // Within each group the order follows HashSet iteration, not declaration; groups are
        // joined head, customer entry, then price entry.
        String head = StringUtils.join(allHeadFields, ",");
        String cusEntry = StringUtils.join(allCustomeFields, ",");
        String priceEntry = StringUtils.join(allEntryFields, ",");
        return StringUtils.joinWith(",", head, cusEntry, priceEntry);
    }

    // 获取该表单有权限的组织
    private Long getHasPermissionOrg(String entityName, String orgViewType) {
        // Each returned map supplies the org id as a string under "id".
        List<Map<String, String>> hasPermissionOrgs = OrgViewServiceHelper.getAllPermissionOrgs(entityName, orgViewType);
        if (CommonUtils.isNull(hasPermissionOrgs)) {
            // With no permitted orgs, null is returned and afterCreateNewData leaves org empty.
            return null;
        }

        // 当前组织有权限 返回当前组织
        long orgId = RequestContext.get().getOrgId();
        for (Map<String, String> tempOrg : hasPermissionOrgs) {
            Long id = Long.valueOf(tempOrg.get("id"));
            // orgId is autoboxed to Long here, so equals compares by value.
            if (id.equals(orgId)) {
                return id;
            }
        }

        // 当前组织没有权限 返回第一个有权限的组织
        return Long.valueOf(hasPermissionOrgs.get(0).get("id"));
    }

}
