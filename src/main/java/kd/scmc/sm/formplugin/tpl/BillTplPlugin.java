/*
 * Drives the sales bill form: it fills defaults on manually created bills, narrows F7 lookup
 * lists, recalculates row and header amounts when quantity, price, tax or discount fields change,
 * spreads a whole-bill discount over the rows, and runs row terminate and unterminate from the
 * entry toolbar. Amount math goes through AmountInfo and BillTplHelper.getAmount, and header
 * totals come from AmountCalcHelper. PropertyChangeHelper stop/release pairs wrap most
 * programmatic setValue calls so they are not handled again by propertyChanged, and
 * beginInit/endInit serves the same end in other places. The page cache carries state between
 * events: it holds the old biz type, owner values and line type while a confirm box is open, the
 * packed entry ids for a credit warning, the default line type, the active tax rate ids, and flags
 * such as "taxamount" and SM_DISCOUNTAMOUNT_CALLBACK.
 */
package kd.scmc.sm.formplugin.tpl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.business.helper.BizTypeHelper;
import kd.mpscmm.msbd.common.enums.KitTransferModelEnum;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.scmc.sm.business.helper.AmountCalcHelper;
import kd.scmc.sm.business.helper.BillImportHelper;
import kd.scmc.sm.business.helper.BillTplHelper;
import kd.scmc.sm.business.helper.CurrencyHelper;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.business.helper.LotCacheHelper;
import kd.scmc.sm.business.helper.LotHelper;
import kd.scmc.sm.business.helper.MaterialHelper;
import kd.scmc.sm.business.helper.OperationBizStatusHelper;
import kd.scmc.sm.business.helper.PluginConnectControllHelper;
import kd.scmc.sm.business.helper.PropertyChangeHelper;
import kd.scmc.sm.business.helper.RowOPHelper;
import kd.scmc.sm.business.helper.portal.SmWBSHelper;
import kd.scmc.sm.business.pojo.AmountInfo;
import kd.scmc.sm.consts.Constants;
import kd.scmc.sm.consts.SMEntityConst;
import kd.scmc.sm.enums.ChangeTypeEnum;
import kd.scmc.sm.enums.CloseStatusEnum;
import kd.scmc.sm.enums.DiscountTypeEnum;
import kd.scmc.sm.enums.ProductTypeEnum;
import kd.scmc.sm.enums.RowCloseStatusEnum;
import kd.scmc.sm.enums.RowTerminateStatusEnum;
import kd.scmc.sm.enums.StatusEnum;
import kd.scmc.sm.helper.SmDbParamServiceHelper;
import kd.scmc.sm.util.CommonUtils;
import kd.scmc.sm.util.QFBuilder;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.scmc.sm.extpoint.ICleanFieldsCasePlugin;

/**
 * 销售单据整单模板插件
 */
@SdkDeprecated
public class BillTplPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, EntryGridBindDataListener {

    /**
     * While this key is present in the page cache, a price change skips the amount recalculation,
     * a quantity change first clears the row amounts, and a material change keeps the price, tax
     * rate and discount fields.
     */
    private static final String INVENTORY_QUERY = "inventory_query";// 查询可销售库存时的页面缓存标记

    /**
     * Holds the pk of the biz type in force before the user changed it, as a string, or "0" when
     * there was none; confirmCallBack reads it on Cancel to put the old biz type back.
     */
    private static final String CACHE_KEY_BIZTYPEID = "cache_key_biztype_id";
    /**
     * Caches the default line type id of the current biz type so that initializing many rows
     * queries BizTypeHelper once; afterCreateNewData, afterAddRow and the biz type confirm remove
     * it so the next batch reads it afresh.
     */
    private static final String CACHE_KEY_DEF_LINETYPEID = "cache_key_def_linetype_id";
    /**
     * Callback id of the confirm box that changeLineType opens; confirmCallBack matches on it to
     * clear the row material or restore the line type.
     */
    private static final String CONFIRM_LINETYPE = "confirm_linetype";
    /**
     * Page cache key for the pk of the line type before the change, or null, which the line type
     * confirm restores when the user answers No.
     */
    private static final String CACHE_LINETYPE = "cache_linetype";

    private static final String CACHE_SUMAMOUNT = "BillTplPlugin_sumAmount";
    /**
     * LOG
     */
    private static final Log LOG = LogFactory.getLog(BillTplPlugin.class);
    /**
     * 精度
     */
    private static final String CUR_AMTPRECISION = "amtprecision";
    /* 可用税率过滤存入的缓存key */
    public static final String TAXRATE_FILTER = "taxrate_filter";

    /* 去感知当前回调从【总折扣额】点击过来 */
    public static final String SM_DISCOUNTAMOUNT_CALLBACK = "sm_discountamount_callback";

    /**
     * 禁止属性变更
     */
    private String disablePropChange;

    /**
     * Hooks entryGridBindData to the material entry grid; a form without a "billentry" grid is
     * left alone.
     */
    @Override
    public void initialize() {
        // 主动注册物料分录插件的事件
        final EntryGrid entry = getControl("billentry");
        if (entry != null) {
            entry.addDataBindListener(this);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Each lookup registered below routes to beforeF7Select, which switches on the property
        // name, so a new filtered lookup needs both a registration here and a case there.
        super.registerListener(e);

        // 主动注册物料分录插件的事件
        final EntryGrid entry = getControl("billentry");
        if (entry != null) {
            entry.addDataBindListener(this);
        }

        // ***** 为父容器注册点击事件监听 *****
        final Toolbar toolbar = getView().getControl("tbmainentry");
        if (toolbar != null) {
            toolbar.addItemClickListener(this);
        }

        // ***** 为整单级别的基础资料字段注册下拉过滤的事件 *****
        final BasedataEdit bizTypeEdit = getView().getControl("biztype");
        if (bizTypeEdit != null) {
            bizTypeEdit.addBeforeF7SelectListener(this);
        }
        final BasedataEdit materialEdit = getView().getControl("material");
        if (materialEdit != null) {
            materialEdit.addBeforeF7SelectListener(this);
        }
        final BasedataEdit materialversion = getView().getControl("materialversion");
        if (materialversion != null) {
            materialversion.addBeforeF7SelectListener(this);
        }
        final BasedataEdit unitEdit = getView().getControl("unit");
        if (unitEdit != null) {
            unitEdit.addBeforeF7SelectListener(this);
        }
        final BasedataEdit dept = getControl("dept");
        if (dept != null) {
            dept.addBeforeF7SelectListener(this);
        }
        final BasedataEdit operator = getControl("operator");
        if (operator != null) {
            operator.addBeforeF7SelectListener(this);
        }
        final BasedataEdit customer = getControl("customer");
        if (customer != null) {
            customer.addBeforeF7SelectListener(this);
        }
        final BasedataEdit entrysettleorg = getControl("entrysettleorg");
        if (entrysettleorg != null) {
            entrysettleorg.addBeforeF7SelectListener(this);
        }
        final BasedataEdit owner = getControl("owner");
        if (owner != null) {
            owner.addBeforeF7SelectListener(this);
        }
        final BasedataEdit project = getControl("project");
        if (project != null) {
            project.addBeforeF7SelectListener(this);
        }
        final BasedataEdit linetype = getControl("linetype");
        if (linetype != null) {
            linetype.addBeforeF7SelectListener(this);
        }
        final BasedataEdit location = getView().getControl("location");
        if (location != null) {
            location.addBeforeF7SelectListener(this);
        }
        final BasedataEdit configuredcode = getView().getControl("configuredcode");
        if (configuredcode != null) {
            configuredcode.addBeforeF7SelectListener(this);
        }
        final BasedataEdit lot = getView().getControl("lot");
        if (lot != null) {
            lot.addBeforeF7SelectListener(this);
        }
        // Clicks on the lot number field go to click(), which opens the lot lookup when the lot
        // master file is in use.
        addClickListeners("lotnumber");
        final BasedataEdit taxrateid = getView().getControl("taxrateid");
        if (taxrateid != null) {
            taxrateid.addBeforeF7SelectListener(this);
        }
        // 监听项目任务WBS的F7
        final BasedataEdit wbs = getView().getControl("wbs");
        if (wbs != null) {
            wbs.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Defaults are only written for manual bills, because bills made from a source bill copy
        // their values from it.
        try (final TraceSpan span = Tracer.create("BillTplPlugin", "afterCreateNewData")) {
            final String billcretype = this.getPageCache().get("billcretype");
            if (!BillImportHelper.isManual(billcretype)) {// 非手工生成创建的时候默认值.
                return;
            }
            // 默认值目前仅对手工录入的单据生成，因为手工生成的单据才可以修改值
            // 如果是非手工生成的，则是有源单要复制的，所以就不需要默认值了

            // 一、默认币别
            initCurrencyDefaultValue();

            // 二、单据类型变更，需要默认联动 --- 业务类型
            final DynamicObject billType = (DynamicObject) getModel().getValue("billtype");
            // The biz type is set before the rows are initialized because initNewDataEntry reads
            // it to choose the default line type.
            this.changeBillType(billType);

            // 三、分录默认值
            final int entryRowCount = getModel().getEntryRowCount("billentry");
            for (int i = 0; i < entryRowCount; i++) {
                this.initNewDataEntry(i);
            }
            // Drops the cached default line type so a later biz type change does not reuse the one
            // looked up here.
            this.getPageCache().remove(CACHE_KEY_DEF_LINETYPEID);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Rows that have a material but no material name take the name from the material master
        // before the view is bound; rows with a name keep it.
        final DynamicObjectCollection entrys = this
                .getModel().getDataEntity(true).getDynamicObjectCollection("billentry");
        for (final DynamicObject entry : entrys) {
            if (CommonUtils.isNull(entry.get("materialname"))
                    && !CommonUtils.isNull(entry.getDynamicObject("material"))) {
                final DynamicObject material = entry.getDynamicObject("material");
                entry.set("materialname", material.getDynamicObject("masterid").getString("name"));
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        try (final TraceSpan span = Tracer.create("BillTplPlugin", "afterBindData")) {
            // 获取服务端的税率列表
            this.queryTaxrate();
            // 01 管理状态控制是否可以编辑
            OperationBizStatusHelper.setEnableByBizStatus(this.getView());

            // The settlement currency stays locked until a customer is chosen.
            if (getModel().getValue("customer") == null) {
                this.getView().setEnable(false, "settlecurrency");
            }

            // 未启用反算录入时，金额和价税合计不可编辑
            if (!"1".equals(this.getPageCache().get("inputamount"))) {
                final int rowCount = getModel().getEntryRowCount("billentry");
                for (int i = 0; i < rowCount; i++) {
                    this.getView().setEnable(Boolean.FALSE, i, new String[]{"amount", "amountandtax"});
                }
            }
            // The flag is resolved once per plugin instance from the parameter whose key is the
            // entity name plus "_disablePropChange", for example "sm_salorder_disablePropChange";
            // an empty parameter counts as "false". It is also put in the page cache so
            // calculateAmount can restore it when the field is null.
            if (null == this.disablePropChange) {
                final String key = new StringBuilder(this.getModel().getDataEntityType().getName()).append("_")
                        .append("disablePropChange")
                        .toString();
                final String disablePropChange_param = SmDbParamServiceHelper.getValue(key);
                if (StringUtils.isEmpty(disablePropChange_param)) {
                    this.disablePropChange = "false";
                } else {
                    this.disablePropChange = disablePropChange_param;
                }
                this.getPageCache().put("disablePropChange", this.disablePropChange);
            }
        }
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        try (final TraceSpan span = Tracer.create("BillTplPlugin", "entryGridBindData")) {
            // Lot fields are enabled or disabled for the bound rows only, then the discount rate
            // column takes its scale from the settlement currency's price precision.
            LotCacheHelper.setLotEnable(e.getRows(), this.getView(), this.getPageCache());
            // 按结算币的单价精度设置折扣率的精度
            this.setDiscountRateScale(getModel().getValue("settlecurrency"));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // Validates the total discount operation before afterDoOperation opens its dialog;
        // cancelling here stops the dialog from opening.
        final AbstractOperate operate = (AbstractOperate) e.getSource();
        final String key = operate.getOperateKey();

        try (final TraceSpan span = Tracer.create("BillTplPlugin", "beforeDoOperation" + key)) {
            switch (key) {
                case "discountamount":
                    // 反算时，不支持该操作
                    if (this.isBackCalculate()) {
                        return;
                    }
                    // The "taxamount" flag brackets the currency read in the same way the amount
                    // paths bracket their recalculation.
                    this.getPageCache().put("taxamount", "true");
                    final DynamicObject settleCurrency = (DynamicObject) getModel().getValue("settlecurrency");
                    this.getPageCache().remove("taxamount");
                    // 检验结算币别
                    if (settleCurrency == null) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("请录入结算币。", "BillTplPlugin_31", "scmc-sm-formplugin"));
                        e.setCancel(true);
                        return;
                    }

                    final int rowCount = getModel().getEntryRowCount("billentry");
                    Boolean isHasRow = false;
                    for (int i = 0; i < rowCount; i++) {
                        final BigDecimal discountAmount = (BigDecimal) getModel().getValue("discountamount", i);
                        final BigDecimal amountAndTax = (BigDecimal) getModel().getValue("amountandtax", i);
                        final boolean isPresent = (Boolean) getModel().getValue("ispresent", i);
                        // A row qualifies when it is not a gift and amountandtax plus
                        // discountamount is above zero, for example 90 + 10 = 100; if no row
                        // qualifies the operation is cancelled with a tip.
                        if (!isPresent && amountAndTax.add(discountAmount).compareTo(BigDecimal.ZERO) > 0) {
                            isHasRow = true;
                            break;
                        }
                    }
                    if (!isHasRow) {
                        this.getView().showTipNotification(ResManager.loadKDString(
                                "赠品或“价税合计+折扣额”为0时，不允许录入总折扣额。", "BillTplPlugin_32", "scmc-sm-formplugin"));
                        e.setCancel(true);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        try (final TraceSpan span = Tracer.create("BillTplPlugin", "afterDoOperation" + e.getOperateKey())) {
            final IDataModel model = this.getModel();
            // Closing or reopening the bill only needs the field enable state refreshed from the
            // biz status.
            if ("bizclose".equals(e.getOperateKey()) || "bizunclose".equals(e.getOperateKey())) {
                OperationBizStatusHelper.setEnableByBizStatus(this.getView());
                return;
            }
            // After a batch fill of a discount or amount column, gift rows from the focused row to
            // the end are put back to gift values: amounts become zero and the discount becomes a
            // 100% rate, or no discount when the price is zero.
            if ("batchfillentry".equals(e.getOperateKey())) {
                final EntryGrid entry = this.getControl("billentry");
                final String focusField = entry.getEntryState().getFocusField();
                final int focusRow = entry.getEntryState().getFocusRow();

                final List<String> fields = Arrays.asList(new String[]{"discounttype", "discountrate", "amount",
                        "amountandtax"});
                // Nothing is corrected unless a row has focus, the focused column is one of the
                // four fields and its value is not null.
                if (focusRow > -1 && fields.contains(focusField)) {
                    final Object value = getModel().getValue(focusField, focusRow);
                    if (value != null) {
                        for (int i = focusRow; i < getModel().getEntryRowCount("billentry"); i++) {
                            final boolean isPresent = (Boolean) getModel().getValue("ispresent", i);
                            if (isPresent) {
                                if ("amount".equals(focusField)
                                        || "amountandtax".equals(focusField)) {
                                    model.setValue(focusField, BigDecimal.ZERO, i);
                                }
                                if ("discounttype".equals(focusField) || "discountrate".equals(focusField)) {
                                    final BigDecimal price = (BigDecimal) model.getValue("price", i);
                                    if (BigDecimalUtil.isZero(price)) {
                                        model.setValue("discounttype", DiscountTypeEnum.NULL.getValue(), i);
                                        model.setValue("discountrate", BigDecimal.ZERO, i);
                                    } else {
                                        model.setValue("discounttype", DiscountTypeEnum.DISRATE.getValue(), i);
                                        model.setValue("discountrate", BigDecimalUtil.HUNDRED, i);
                                    }
                                }
                            }
                        }
                    }
                }
                return;
            }
            // Only the total discount operation goes further; back-calculated bills do not open
            // the dialog.
            if (!"discountamount".equals(e.getOperateKey())) {
                return;
            }
            // 反算时，不支持该操作
            if (this.isBackCalculate()) {
                return;
            }

            this.getPageCache().put("taxamount", "true");
            // Opens sm_discountamount modally with the settlement currency pk; the entered value
            // comes back in closedCallBack under the action id "sm_discountamount".
            final FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("sm_discountamount");
            final Map<String, Object> customParams = new HashMap<>(8);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            final DynamicObject settleCurrency = (DynamicObject) getModel().getValue("settlecurrency");
            // beforeDoOperation has already cancelled the operation when no settlement currency is
            // set, so the pk is read without a null check.
            customParams.put("currency", settleCurrency.getPkValue());
            formShowParameter.setCustomParams(customParams);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "sm_discountamount"));
            this.getPageCache().remove("taxamount");
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent e) {
        // 会话里面返回的数据
        final String actionId = e.getActionId();
        final Object returnData = e.getReturnData();

        try (final TraceSpan span = Tracer.create("BillTplPlugin", "closedCallBack" + actionId)) {
            if ("sm_discountamount".equals(actionId)) {
                if (returnData != null) {
                    @SuppressWarnings("unchecked")
                    final Map<String, Object> discountMap = (Map<String, Object>) returnData;
                    if (discountMap != null && !discountMap.isEmpty() && discountMap.get("discountamount") != null) {
                        // Two copies of the entered total: totalDiscountAmount stays fixed for the
                        // proportional shares, while remainDiscountAmount is reduced by each share
                        // and closes the gap at the end.
                        BigDecimal totalDiscountAmount = new BigDecimal(
                                discountMap.get("discountamount").toString());
                        BigDecimal remainDiscountAmount = new BigDecimal(
                                discountMap.get("discountamount").toString());
                        final DynamicObject settleCurrency = (DynamicObject) this
                                .getModel().getValue("settlecurrency");
                        // Shares are rounded to the settlement currency's amount precision, or to
                        // 10 places when no settlement currency is set.
                        final int settleAmtPrecision = settleCurrency == null ? 10
                                : settleCurrency.getInt("amtprecision");
                        BigDecimal allAmountAndTaxAndDiscount = BigDecimal.ZERO;
                        final int rowCount = getModel().getEntryRowCount("billentry");
                        for (int i = 0; i < rowCount; i++) {
                            final BigDecimal discountAmount = (BigDecimal) getModel()
                                    .getValue("discountamount", i);
                            final BigDecimal amountAndTax = (BigDecimal) getModel()
                                    .getValue("amountandtax", i);
                            final boolean isPresent = (Boolean) getModel()
                                    .getValue("ispresent", i);
                            if (!isPresent) {
                                // Sums amountandtax plus discountamount over the non-gift rows,
                                // the value before discounts; the total must lie in (0, that sum].
                                // With rows of 100 and 50 and no discount yet the sum is 150, so
                                // 200 is rejected.
                                allAmountAndTaxAndDiscount = allAmountAndTaxAndDiscount
                                        .add(discountAmount).add(amountAndTax);
                            }
                        }
                        if (totalDiscountAmount.compareTo(BigDecimal.ZERO) > 0
                                && totalDiscountAmount.compareTo(allAmountAndTaxAndDiscount) <= 0) {
                            // 进入回调方法时，设置上标识
                            this.getPageCache().put(SM_DISCOUNTAMOUNT_CALLBACK, "true");
                            // The callback flag set above makes the discount branches of
                            // propertyChanged skip their per-row refresh while rows are rewritten;
                            // the finally block removes it even on the early return below or on an
                            // exception.
                            try {
                                for (int i = 0; i < rowCount; i++) {
                                    final BigDecimal discountAmount = (BigDecimal) getModel()
                                            .getValue("discountamount", i);
                                    final BigDecimal amountAndTax = (BigDecimal) getModel()
                                            .getValue("amountandtax", i);
                                    final boolean isPresent = (Boolean) getModel()
                                            .getValue("ispresent", i);

                                    // Resetting discounttype to none on each qualifying row goes
                                    // through the discounttype branch of propertyChanged, which
                                    // zeroes the rate and recalculates, so the amountandtax read
                                    // next no longer includes the old discount.
                                    if (!isPresent
                                            && discountAmount.add(amountAndTax).compareTo(BigDecimal.ZERO) > 0) {
                                        getModel().setValue("discounttype",
                                                DiscountTypeEnum.NULL.getValue(), i);
                                    }
                                }

                                BigDecimal allAmountAndTax = BigDecimal.ZERO;
                                final List<Integer> allDistRows = new ArrayList<>(16);
                                for (int j = 0; j < rowCount; j++) {
                                    final BigDecimal amountAndTax = (BigDecimal) getModel()
                                            .getValue("amountandtax", j);
                                    final boolean isPresent = (Boolean) getModel()
                                            .getValue("ispresent", j);

                                    // The distribution base is the non-gift rows whose
                                    // amountandtax is above zero; their indexes are kept in table
                                    // order.
                                    if (!isPresent && amountAndTax.compareTo(BigDecimal.ZERO) > 0) {
                                        allAmountAndTax = allAmountAndTax.add(amountAndTax);
                                        allDistRows.add(j);
                                    }
                                }
                                // 处理总折扣额折扣到每一行上
                                if (allAmountAndTax.compareTo(BigDecimal.ZERO) <= 0) {
                                    this.getView().showTipNotification(ResManager.loadKDString(
                                            "赠品或“价税合计+折扣额”为0时，不允许录入总折扣额。", "BillTplPlugin_32", "scmc-sm-formplugin"));
                                    return;
                                }
                                // Each row but the last gets total × row amountandtax ÷ base,
                                // rounded half up. With a total of 10, rows of 100 and 200 and
                                // precision 2, the first row gets 3.33 and the last row takes the
                                // remaining 6.67, so the shares add up to exactly 10.
                                for (int j = 0; j < allDistRows.size(); j++) {
                                    final int rowIndex = allDistRows.get(j);
                                    final BigDecimal amountAndTax = (BigDecimal) getModel()
                                            .getValue("amountandtax", rowIndex);
                                    BigDecimal rowDistAmount = BigDecimal.ZERO;
                                    if (j == allDistRows.size() - 1) {
                                        rowDistAmount = remainDiscountAmount;
                                    } else {
                                        rowDistAmount = totalDiscountAmount.multiply(amountAndTax)
                                                .divide(allAmountAndTax, settleAmtPrecision,
                                                        RoundingMode.HALF_UP);
                                    }
                                    // A share is capped at its row's amountandtax; the part cut
                                    // off stays in remainDiscountAmount for the pass below.
                                    if (rowDistAmount.compareTo(amountAndTax) > 0) {
                                        rowDistAmount = amountAndTax;
                                    }
                                    remainDiscountAmount = remainDiscountAmount.subtract(rowDistAmount);
                                    // Setting FIXEDDIS first means the discountamount write that
                                    // follows passes changeDiscountAmountInfo in propertyChanged
                                    // and the row is recalculated.
                                    getModel().setValue("discounttype",
                                            DiscountTypeEnum.FIXEDDIS.getValue(), rowIndex);
                                    getModel().setValue("discountamount", rowDistAmount, rowIndex);
                                }
                                // Any remainder left by capping is added from the last row
                                // backward, each row taking at most its current amountandtax; with
                                // 5 left and a row at 3, that row gets 3 more and 2 moves on to
                                // the row before.
                                if (remainDiscountAmount.compareTo(BigDecimal.ZERO) > 0 && !allDistRows.isEmpty()) {
                                    for (int j = allDistRows.size() - 1; j >= 0; j--) {
                                        final Integer rowIndex = allDistRows.get(j);
                                        if (remainDiscountAmount.compareTo(BigDecimal.ZERO) == 0) {
                                            break;
                                        }
                                        final BigDecimal amountAndTax = (BigDecimal) getModel()
                                                .getValue("amountandtax", rowIndex);
                                        final BigDecimal rowDistAmount = (BigDecimal) getModel()
                                                .getValue("discountamount", rowIndex);
                                        if (amountAndTax.compareTo(BigDecimal.ZERO) != 0) {
                                            if (remainDiscountAmount.compareTo(amountAndTax) < 0) {
                                                getModel().setValue("discountamount",
                                                        rowDistAmount.add(remainDiscountAmount), rowIndex);
                                                remainDiscountAmount = BigDecimal.ZERO;
                                            } else {
                                                remainDiscountAmount = remainDiscountAmount.subtract(amountAndTax);
                                                getModel().setValue("discountamount",
                                                        rowDistAmount.add(amountAndTax), rowIndex);
                                            }
                                        }
                                    }
                                }
                                // The whole grid and the header totals are refreshed once here
                                // because per-row refresh was suppressed during the callback.
                                this.getView().updateView("billentry");
                                this.doRefreshHeadAmount();
                            } finally {
                                // 回调结束后，清理掉标识
                                this.getPageCache().remove(SM_DISCOUNTAMOUNT_CALLBACK);
                            }
                        } else {
                            // Also shown when the dialog returns zero or a negative amount.
                            this.getView().showTipNotification(ResManager.loadKDString(
                                    "整单“价格合计+折扣额”大于0时，总折扣额必须大于0且小于等于整单“价格合计+折扣额”。（赠品除外）",
                                    "BillTplPlugin_33", "scmc-sm-formplugin"));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        // Only manual bills react to field changes, and nothing runs while another method has
        // stopped property change handling through PropertyChangeHelper.
        final String billcretype = this.getPageCache().get("billcretype");
        if (!BillImportHelper.isManual(billcretype)) {// 非手工生成创建的时候默认值.
            return;
        }
        if (PropertyChangeHelper.isStopPropertyChange(this.getPageCache())) {
            return;
        }

        try (final TraceSpan span = Tracer.create("BillTplPlugin", "propertyChanged: " + e.getProperty().getName())) {
            final ChangeData[] valueSet = e.getChangeSet();
            final String propName = e.getProperty().getName();
            // newValue comes from the first change in the set; branches that handle several rows
            // read each ChangeData themselves.
            final Object newValue = valueSet[0].getNewValue();
            switch (propName) {
                // Back-calculated bills skip this; calcBaseQtyAndQty returns true when it derived
                // the quantities, and only then is the row recalculated.
                case "auxqty":// 辅助数量
                    if (this.isBackCalculate()) {
                        return;
                    }
                    // 2.1 辅助数量改变。
                    this.getPageCache().put("taxamount", "true");
                    // Only rows whose value really changed are processed; the "taxamount" flag
                    // stays set until all of them are done.
                    for (int i = 0; i < valueSet.length; i++) {
                        if (CommonUtils.isRealChanged(valueSet[i])) {
                            final int rowIndex = valueSet[i].getRowIndex();
                            if (BillTplHelper.calcBaseQtyAndQty(getModel(), rowIndex)) {
                                this.calculateAmount(new int[]{rowIndex});
                            }
                        }
                    }
                    this.getPageCache().remove("taxamount");
                    // doRefresh updates only the changed cells for up to ten rows and the whole
                    // grid above that.
                    this.doRefresh(valueSet, propName);
                    this.doRefreshHeadAmount();
                    break;
                // changeDiscountInfo checks the row discount against the new price; when it fails
                // it puts the price itself back and the row is not recalculated. For gift rows
                // changePrice then resets the discount.
                case "price": // 2. 无税单价/含税单价 改变时联动改变金额
                case "priceandtax":
                    // 不是反算
                    if (this.isBackCalculate()) {
                        return;
                    }
                    this.getPageCache().put("taxamount", "true");
                    for (int i = 0; i < valueSet.length; i++) {
                        if (CommonUtils.isRealChanged(valueSet[i])) {
                            final int rowIndex = valueSet[i].getRowIndex();
                            if (this.changeDiscountInfo(valueSet[i], rowIndex, propName)) {
                                this.changePrice(valueSet[i].getNewValue(), rowIndex);
                                // While the inventory query flag is set, the price is written
                                // without recalculating the amounts.
                                if (this.getPageCache().get(INVENTORY_QUERY) == null) {
                                    this.calculateAmount(new int[]{rowIndex});
                                }
                            }
                        }
                    }
                    this.getPageCache().remove("taxamount");
                    this.doRefresh(valueSet, propName);
                    this.doRefreshHeadAmount();
                    break;
                // Gift flag changes are handled on every row in the set without an isRealChanged
                // check, with the "ispresent" flag in the page cache while they run.
                case "ispresent": // 4. 是否赠品改变时，联动改变价格/金额
                    this.getPageCache().put("ispresent", "true");
                    for (int i = 0; i < valueSet.length; i++) {
                        final int rowIndex = valueSet[i].getRowIndex();
                        this.changeIsPresent(valueSet[i].getNewValue(), rowIndex);
                        this.calculateAmount(new int[]{rowIndex});
                    }
                    this.getPageCache().remove("ispresent");
                    this.doRefresh(valueSet, propName);
                    this.doRefreshHeadAmount();
                    break;
                // A new bill type sets its default biz type and rebuilds the entry without asking,
                // see changeBillTypeWithBizType.
                case "billtype": // 1. 单据类型改变时
                    if (CommonUtils.isRealChanged(valueSet[0])) {
                        this.changeBillTypeWithBizType((DynamicObject) valueSet[0].getNewValue());
                    }
                    break;

                // Both the new and the old material go to changeMaterial, which passes them to the
                // extension point that decides whether price fields are cleared.
                case "material": // 物料改变时
                    for (int i = 0; i < valueSet.length; i++) {
                        if (CommonUtils.isRealChanged(valueSet[i])) {
                            final int rowIndex = valueSet[i].getRowIndex();
                            this.changeMaterial((DynamicObject) valueSet[i].getNewValue(),
                                    (DynamicObject) valueSet[i].getOldValue(), rowIndex);
                        }
                    }
                    break;
                // A new sales unit recalculates the base and auxiliary quantities; the amounts
                // follow only when that helper reports a change.
                case "unit": // 5. 销售单位改变时：联动改变数量
                    // 不是反算，才会触发
                    if (!this.isBackCalculate()) {
                        this.getPageCache().put("taxamount", "true");
                        for (int i = 0; i < valueSet.length; i++) {
                            if (CommonUtils.isRealChanged(valueSet[i])) {
                                final int rowIndex = valueSet[i].getRowIndex();
                                if (BillTplHelper.calcBaseQtyAndAuxQty(getModel(), rowIndex)) {
                                    this.calculateAmount(new int[]{rowIndex});
                                }
                            }
                        }
                        this.getPageCache().remove("taxamount");
                        this.doRefresh(valueSet, propName);
                        this.doRefreshHeadAmount();
                    }
                    break;
                // changeQty clears the amounts first while the inventory query flag is set, then
                // the base and auxiliary quantities and the amounts are recalculated.
                case "qty":
                    if (this.isBackCalculate()) {
                        return;
                    }
                    // 2.0 数量改变
                    this.getPageCache().put("taxamount", "true");
                    for (int i = 0; i < valueSet.length; i++) {
                        if (CommonUtils.isRealChanged(valueSet[i])) {
                            final int rowIndex = valueSet[i].getRowIndex();
                            this.changeQty(rowIndex);
                            BillTplHelper.calcBaseQtyAndAuxQty(getModel(), rowIndex);
                            this.calculateAmount(new int[]{rowIndex});
                        }
                    }
                    this.getPageCache().remove("taxamount");
                    this.doRefresh(valueSet, propName);
                    this.doRefreshHeadAmount();
                    break;
                // The tax rate value is copied from the chosen tax rate record before the row is
                // recalculated.
                case "taxrateid": // 3. 税率改变时
                    if (this.isBackCalculate()) {
                        return;
                    }
                    this.getPageCache().put("taxamount", "true");
                    for (int i = 0; i < valueSet.length; i++) {
                        if (CommonUtils.isRealChanged(valueSet[i])) {
                            final int rowIndex = valueSet[i].getRowIndex();
                            this.changeTaxRateID((DynamicObject) valueSet[i].getNewValue(), rowIndex);
                            this.calculateAmount(new int[]{rowIndex});
                        }
                    }
                    this.getPageCache().remove("taxamount");
                    this.doRefresh(valueSet, propName);
                    this.doRefreshHeadAmount();
                    break;
                // No isRealChanged check here; when the total discount callback is running,
                // refresh is left to closedCallBack, which updates the whole grid once.
                case "discounttype":// 折扣类型
                case "discountrate": // 折扣率
                    if (this.isBackCalculate()) {
                        return;
                    }
                    this.getPageCache().put("taxamount", "true");
                    for (int i = 0; i < valueSet.length; i++) {
                        final int rowIndex = valueSet[i].getRowIndex();
                        if (this.changeDiscountInfo(valueSet[i], rowIndex, propName)) {
                            this.calculateAmount(new int[]{rowIndex});
                        }
                    }
                    this.getPageCache().remove("taxamount");

                    if (StringUtils.isEmpty(this.getPageCache().get(SM_DISCOUNTAMOUNT_CALLBACK))) {
                        this.doRefresh(valueSet, propName);
                        this.doRefreshHeadAmount();
                    }
                    break;
                // Unlike the other branches, calculateAmount gets TRUE for isCalDiscountRate, and
                // only rows that pass changeDiscountAmountInfo are recalculated.
                case "discountamount": // 折扣额
                    if (this.isBackCalculate()) {
                        return;
                    }
                    this.getPageCache().put("taxamount", "true");
                    for (int i = 0; i < valueSet.length; i++) {
                        final int rowIndex = valueSet[i].getRowIndex();
                        if (this.changeDiscountAmountInfo(valueSet[i], rowIndex, propName)) {
                            this.calculateAmount(new int[]{rowIndex}, Boolean.TRUE);
                        }
                    }
                    this.getPageCache().remove("taxamount");

                    if (StringUtils.isEmpty(this.getPageCache().get(SM_DISCOUNTAMOUNT_CALLBACK))) {
                        this.doRefresh(valueSet, propName);
                        this.doRefreshHeadAmount();
                    }
                    break;
                // A header exchange rate or type change recalculates every row, and doRefresh with
                // null refreshes the whole grid.
                case "exchangerate":// 汇率
                case "exchangetype":// 汇率类型
                    if (this.isBackCalculate()) {
                        return;
                    }
                    if (!CommonUtils.isRealChanged(valueSet[0])) {
                        return;
                    }
                    this.getPageCache().put("taxamount", "true");
                    this.calculateAmount4WholeBill();
                    this.getPageCache().remove("taxamount");
                    this.doRefresh(null, propName);
                    this.doRefreshHeadAmount();
                    break;
                // Turning tax off is refused when a unit or fixed discount is above a row's price;
                // istax is then set back to TRUE and checkDiscount shows the failing rows.
                case "istax": // 含税
                    if (!CommonUtils.isRealChanged(valueSet[0])) {
                        return;
                    }
                    if (this.isBackCalculate()) {
                        return;
                    }
                    final Boolean istax = (Boolean) valueSet[0].getNewValue();
                    if (this.checkDiscount(istax)) {
                        this.getPageCache().put("taxamount", "true");
                        this.calculateAmount4WholeBill();
                        this.getPageCache().remove("taxamount");
                        this.doRefresh(null, propName);
                        this.doRefreshHeadAmount();
                    } else {
                        getModel().setValue("istax", Boolean.TRUE);
                    }
                    break;
                // A new settlement currency changes the amount precision, so the whole bill is
                // recalculated.
                case "settlecurrency": // 结算币别
                    if (this.isBackCalculate()) {
                        return;
                    }
                    if (!CommonUtils.isRealChanged(valueSet[0])) {
                        return;
                    }

                    this.getPageCache().put("taxamount", "true");
                    this.calculateAmount4WholeBill();
                    this.getPageCache().remove("taxamount");
                    this.getView().updateView("billentry");
                    this.doRefreshHeadAmount();
                    break;
                // The model already holds the new biz type; the old pk and each row's owner type
                // and owner pk are cached under keys such as "ownerType_0" and "owner_0" so Cancel
                // in confirmCallBack can restore them.
                case "biztype":
                    final DynamicObject oldValue = (DynamicObject) valueSet[0].getOldValue();
                    if (!Objects.equals(newValue, oldValue)) {
                        this.getPageCache().put(CACHE_KEY_BIZTYPEID,
                                String.valueOf(oldValue == null ? 0L : oldValue.getPkValue()));
                        int entryRowCount = this.getModel().getEntryRowCount("billentry");
                        for (int i = 0; i < entryRowCount; i++) {
                            final Object ownerTypeValue = getModel().getValue("ownertype", i);
                            final DynamicObject ownerValue = (DynamicObject) getModel().getValue("owner", i);
                            if (ownerTypeValue != null) {
                                this.getPageCache().put("ownerType_" + i, String.valueOf(ownerTypeValue));
                            } else {
                                this.getPageCache().remove("ownerType_" + i);
                            }
                            if (ownerValue != null) {
                                this.getPageCache().put("owner_" + i, String.valueOf(ownerValue.getPkValue()));
                            } else {
                                this.getPageCache().remove("owner_" + i);
                            }
                        }
                        this.getView().showConfirm(ResManager.loadKDString("“业务类型”切换，将清除当前单据物料明细信息，是否确认切换？",
                                "BillTplPlugin_24", "scmc-sm-formplugin"), MessageBoxOptions.OKCancel,
                                new ConfirmCallBackListener(propName, this));
                    }
                    break;
                // Only the row of the first change has its location cleared.
                case "warehouse":
                    // 仓库变化的时候清空仓位
                    this.getModel().setValue("location", null, valueSet[0].getRowIndex());
                    break;
                // Fills the row fields that depend on the chosen lot, then refreshes the grid
                // once.
                case "lot":
                    for (int i = 0; i < valueSet.length; i++) {
                        LotHelper.setLotReturnInfo(getModel(), "billentry", valueSet[i].getRowIndex());
                    }
                    getView().updateView("billentry");
                    break;
                // Typing a lot number clears the lot reference in init mode, so the "lot" branch
                // is not run, and then refreshes that cell.
                case "lotnumber":
                    for (int i = 0; i < valueSet.length; i++) {
                        getModel().beginInit();
                        getModel().setValue("lot", null, valueSet[i].getRowIndex());
                        getModel().endInit();
                        getView().updateView("lot", valueSet[i].getRowIndex());
                    }
                    break;
                // Each change between update and cancel adjusts the row amounts, see
                // changeEntryChangeType.
                case "entrychangetype":
                    for (int i = 0; i < valueSet.length; i++) {
                        changeEntryChangeType(valueSet[i]);
                    }
                    break;
                // 物料名称，置空时恢复原值
                case "materialname":
                    for (int i = 0; i < valueSet.length; i++) {
                        final Object rowNewValue = valueSet[i].getNewValue();
                        if (rowNewValue == null || StringUtils.isBlank((String) rowNewValue)) {
                            getModel().setValue("materialname", valueSet[i].getOldValue(), valueSet[i].getRowIndex());
                        }
                    }
                    break;
                // The old date is restored under the stop flag so the restoring write is not
                // handled again; a real change reloads the tax rates valid on the new date.
                case "bizdate": // 业务日期
                    // 业务日期不允许置空,一旦置空就恢复原有时间.
                    if (newValue == null) {
                        PropertyChangeHelper.stopPropertyChange(this.getPageCache());
                        this.getModel().setValue("bizdate", valueSet[0].getOldValue());
                        PropertyChangeHelper.releasePropertyChange(this.getPageCache());
                        return;
                    }
                    if (CommonUtils.isRealChanged(valueSet[0])) {
                        this.queryTaxrate();
                    }

                    break;
                // The two entity ids below are skipped here; other bills go through changeLineType
                // for each really changed row.
                case "linetype":// 行类型
                    final String entityId = this.getView().getEntityId();
                    // 这两类销售订单不在此处理行类型变更
                    if ("sm_xsalorder".equals(entityId)
                            || "sm_xssalorder".equals(entityId)) {
                        break;
                    }
                    for (int i = 0; i < valueSet.length; i++) {
                        if (CommonUtils.isRealChanged(valueSet[i])) {
                            changeLineType(valueSet[i].getOldValue(), valueSet[i].getNewValue(), valueSet[i].getRowIndex());
                        }
                    }
                    break;
                // A new project clears the row WBS, and a chosen WBS sets its project, keeping the
                // two consistent.
                case "project":
                    SmWBSHelper.clearWBS(valueSet[0].getRowIndex(), this.getView(), "wbs");
                    break;
                case "wbs":
                    SmWBSHelper.changeWBSWithProject(newValue, valueSet[0].getRowIndex(), this.getView(), "project");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 行类型改变时，联动改变物料以及运输方式
     *
     * @param oldValue 原行类型
     * @param newValue 现行类型
     * @param rowIndex 物料所在行
     */
    private void changeLineType(Object oldValue, Object newValue, int rowIndex) {
        // 行类型不允许置空，置空时恢复原值
        if (oldValue != null && newValue == null) {
            // The stop flag keeps the restoring write from coming back here through
            // propertyChanged.
            PropertyChangeHelper.stopPropertyChange(this.getPageCache());
            getModel().setValue("linetype", ((DynamicObject) oldValue).getPkValue(), rowIndex);
            PropertyChangeHelper.releasePropertyChange(this.getPageCache());
            return;
        }

        // 套件销售时，仅标准产品行处理行类型变更
        if (KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())) {
            final String productType = (String) getModel().getValue("producttype", rowIndex);
            if (!ProductTypeEnum.STANDARD.getValue().equals(productType)) {
                return;
            }
        }

        // 1）有源单或源单行ID时，只刷新运输方式的可用性；
        final Long srcBillId = (Long) getModel().getValue("srcbillid", rowIndex);
        final Long srcBillEntryId = (Long) getModel().getValue("srcbillentryid", rowIndex);
        // A row taken from a source bill keeps its material; only the supply transport flag is
        // refreshed. A line type without storageout disables the flag and sets it to false.
        if (srcBillId != null && !srcBillId.equals(0L) || srcBillEntryId != null && !srcBillEntryId.equals(0L)) {
            if (getControl("supplytrans") != null) {
                // 当行类型不改变运输方式时,设置运输方式控件可用
                final DynamicObject lineType = (DynamicObject) getModel().getValue("linetype", rowIndex);
                if (lineType != null) {
                    final Boolean storageout = lineType.getBoolean("storageout");
                    if (!storageout) {
                        getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"supplytrans"});
                        getModel().setValue("supplytrans", Boolean.FALSE, rowIndex);
                    } else {
                        getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"supplytrans"});
                    }
                    getView().updateView("supplytrans", rowIndex);
                }
            }
            return;
        }

        // 2）物料的服务属性包含新行类型的服务属性时，不弹窗、不清理当前分录字段；
        final DynamicObject material = (DynamicObject) getModel().getValue("material", rowIndex);
        final DynamicObject materialMaster = material != null ? material.getDynamicObject("masterid") : null;
        if (materialMaster != null && newValue != null) {
            final DynamicObjectCollection materialServiceAttribute = materialMaster
                    .getDynamicObjectCollection("serviceattribute");
            if (materialServiceAttribute != null) {
                final List<Object> attributeIds = materialServiceAttribute.stream()
                        .map(dym -> (dym.get("fbasedataid_id")))
                        .collect(Collectors.toList());
                final long newServiceAttributeId = ((DynamicObject) newValue).getDynamicObject("serviceattribute").getLong("id");
                if (attributeIds.contains(newServiceAttributeId)) {
                    return;
                }
            }
        }
        // The row index travels as the confirm box's custom value, and the old line type pk goes
        // to the page cache, so confirmCallBack knows which row to clear or restore.
        final ConfirmCallBackListener callBack = new ConfirmCallBackListener(CONFIRM_LINETYPE, this);
        this.getView().showConfirm(ResManager.loadKDString("切换“行类型”将清除当前分录物料信息，是否切换？",
                "BillTplPlugin_29", "scmc-sm-formplugin"), null, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                callBack, null, String.valueOf(rowIndex));
        this.getView().getPageCache()
                .put(CACHE_LINETYPE,
                        oldValue == null ? null : ((DynamicObject) oldValue).getPkValue().toString());
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent event) {
        // On Yes the entry (and for sm_salorder the plan and delivery entries) is cleared, one new
        // row is created and initialized, and the whole bill is recalculated.
        if ("biztype".equals(event.getCallBackId())) {
            if (event.getResult() == MessageBoxResult.Yes) {
                this.getModel().deleteEntryData("billentry");
                if ("sm_salorder".equals(this.getView().getEntityId())) {
                    this.getModel().deleteEntryData("recplanentry");
                    this.getModel().deleteEntryData("orderdeliverentry");
                }
                this.getModel().createNewEntryRow("billentry");
                this.initNewDataEntry(0);
                // 2. 计算金额
                BillTplHelper.calculateAmount4WholeBill(getModel().getDataEntity(), getModel());
                this.doRefreshHeadAmount();
            } else if (event.getResult() == MessageBoxResult.Cancel) {
                // On Cancel the old biz type is written back in init mode, so the biztype branch
                // of propertyChanged does not ask again; "0" stands for no biz type.
                final String biztypeId = this.getPageCache().get(CACHE_KEY_BIZTYPEID);
                if (StringUtils.isNotEmpty(biztypeId)) {
                    getModel().beginInit();
                    if ("0".equals(biztypeId)) {
                        this.getModel().setValue("biztype", null);
                    } else {
                        this.getModel().setValue("biztype", Long.parseLong(biztypeId));
                    }

                    final DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
                    Boolean ownerTypeEnable;
                    // The owner type column is enabled when there is no biz type or its number is
                    // one of the three listed; otherwise it is disabled for the whole column.
                    if (bizType == null || "210".equals(bizType.getString("number"))
                            || "2101".equals(bizType.getString("number"))
                            || "2102".equals(bizType.getString("number"))) {
                        ownerTypeEnable = true;
                    } else {
                        ownerTypeEnable = false;
                    }
                    int entryRowCount = this.getModel().getEntryRowCount("billentry");
                    // Restores each row's owner type and owner from the keys cached when the
                    // change was made, then removes those keys.
                    for (int i = 0; i < entryRowCount; i++) { // 重新给所有行设置货主类型和货主
                        final String ownerTypeValue = this.getPageCache().get("ownerType_" + i);
                        final String ownerId = this.getPageCache().get("owner_" + i);
                        getModel().setValue("ownertype", ownerTypeValue, i);
                        getModel().setValue("owner", ownerId == null ? null : Long.valueOf(ownerId), i);
                        this.getPageCache().remove("ownerType_" + i);
                        this.getPageCache().remove("owner_" + i);
                        getView().updateView("ownertype", i);
                        getView().updateView("owner", i);
                    }

                    this.getView().setEnable(ownerTypeEnable, -1, new String[]{"ownertype"}); // 整列设置
                    getModel().endInit();
                    this.getView().updateView("biztype");
                }

            }
            // The default line type cached for the new biz type is dropped on both answers.
            this.getPageCache().remove(CACHE_KEY_DEF_LINETYPEID);
        } else if (kd.bos.dataentity.utils.StringUtils.equals(CONFIRM_LINETYPE, event.getCallBackId())) {
            // The row index comes from the custom value set by changeLineType; without it nothing
            // is done.
            if (event.getCustomVaule() == null) {
                return;
            }
            final int rowIndex = Integer.parseInt(event.getCustomVaule());
            // Clearing the material under the "changeForceRowMaterial" flag goes through
            // changeMaterial, which empties the dependent row fields.
            if (event.getResult() == MessageBoxResult.Yes) {
                // 清除原先选择的物料
                this.getPageCache().put("changeForceRowMaterial", "true");
                getModel().setValue("material", null, rowIndex);
                this.getPageCache().remove("changeForceRowMaterial");
                // 当行类型改变时,设置运输方式是否可用
                if (getControl("supplytrans") != null) {
                    final DynamicObject lineType = (DynamicObject) getModel().getValue("linetype", rowIndex);
                    if (lineType != null) {
                        final Boolean storageout = lineType.getBoolean("storageout");
                        if (!storageout) {
                            getModel().setValue("supplytrans", Boolean.FALSE, rowIndex);
                        }
                    }
                }
            } else {
                // 回填之前的行类型
                final String lineTypeId = this.getView().getPageCache().get(CACHE_LINETYPE);
                // On No the old line type is written back in init mode so changeLineType does not
                // run again, and supply transport is re-enabled or cleared to match it.
                getModel().beginInit();
                getModel().setValue("linetype", lineTypeId == null ? null : Long.parseLong(lineTypeId), rowIndex);
                getModel().endInit();
                this.getView().updateView("linetype", rowIndex);
                // 当行类型不改变运输方式时,设置运输方式控件可用
                if (getControl("supplytrans") != null) {
                    final DynamicObject lineType = (DynamicObject) getModel().getValue("linetype", rowIndex);
                    if (lineType != null) {
                        final Boolean storageout = lineType.getBoolean("storageout");
                        if (!storageout) {
                            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"supplytrans"});
                            getModel().setValue("supplytrans", Boolean.FALSE, rowIndex);
                        } else {
                            this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"supplytrans"});
                        }
                    }
                }
            }
        } else if (kd.bos.dataentity.utils.StringUtils.equals("creditWarningMessageRowterminate", event.getCallBackId())) {
            // 行终止信用预警确认
            if (event.getResult().equals(MessageBoxResult.Yes)) {
                // Reads back the JSON written by getPackageDataStr; "101,102" in entryIds gives
                // the set {101, 102}, and the credit update runs because this path only exists
                // when credit is checked.
                final IPageCache pageCache = this.getView().getPageCache();
                final String rowTerminatePageCache = pageCache.get("rowterminatePageCache");
                final JSONObject json = JSONObject.parseObject(rowTerminatePageCache);
                final String entityName = (String) json.get("entityName");
                final String itemKey = (String) json.get("itemKey");
                final String entryIdsStr = (String) json.get("entryIds");
                final Set<Long> entryIds = new HashSet<>();

                if (kd.bos.dataentity.utils.StringUtils.isNotBlank(entryIdsStr)) {
                    final String[] entryIdsStrArray = entryIdsStr.split(",");
                    for (final String entryId : entryIdsStrArray) {
                        entryIds.add(Long.parseLong(entryId));
                    }
                }

                doRowterminate(entityName, itemKey, entryIds, true);
            }
        } else if (kd.bos.dataentity.utils.StringUtils.equals("creditWarningMessageRowUnTerminate", event.getCallBackId())) {
            // 行反终止信用预警确认
            if (event.getResult().equals(MessageBoxResult.Yes)) {
                // Same as above, for the unterminate confirm and its own cache key.
                final IPageCache pageCache = this.getView().getPageCache();
                final String rowUnTerminatePageCache = pageCache.get("rowunterminatePageCache");
                final JSONObject json = JSONObject.parseObject(rowUnTerminatePageCache);
                final String entityName = (String) json.get("entityName");
                final String itemKey = (String) json.get("itemKey");
                final String entryIdsStr = (String) json.get("entryIds");
                final Set<Long> entryIds = new HashSet<>();

                if (kd.bos.dataentity.utils.StringUtils.isNotBlank(entryIdsStr)) {
                    final String[] entryIdsStrArray = entryIdsStr.split(",");
                    for (final String entryId : entryIdsStrArray) {
                        entryIds.add(Long.parseLong(entryId));
                    }
                }

                doRowUnTerminate(entityName, itemKey, entryIds, true);
            }
        }
    }

    @Override
    public void afterCopyData(EventObject evt) {
        // 复制数据时，操作员已失效则清空操作员及操作员组
        final BillModel model = (BillModel) evt.getSource();
        // The copied operator is looked up in bd_operator with invalid = false; when no record
        // matches, operator and operator group are both cleared.
        if (model.getValue("operator") != null) {
            DynamicObject operator = (DynamicObject) model.getValue("operator");
            final QFBuilder qf = new QFBuilder();
            qf.add("id", "=", operator.getPkValue());
            qf.and("invalid", "=", Boolean.FALSE);
            operator = BusinessDataServiceHelper
                    .loadSingleFromCache("bd_operator", qf.toArray());
            if (operator == null) {
                model.setValue("operator", null);
                model.setValue("operatorgroup", null);
            }
        }

        // 复制单据时，重新计算本位币合计金额
        final DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) model
                .getValue("billentry");
        // The local currency header totals are rebuilt as the sums of each row's curamount and
        // curamountandtax.
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalAmountAndTax = BigDecimal.ZERO;
        for (final DynamicObject entry : dynamicObjects) {
            final BigDecimal curAmount = entry.getBigDecimal("curamount");
            final BigDecimal curAmountAndTax = entry.getBigDecimal("curamountandtax");
            totalAmount = totalAmount.add(curAmount);
            totalAmountAndTax = totalAmountAndTax.add(curAmountAndTax);
        }
        model.setValue("curtotalamount", totalAmount);
        model.setValue("curtotalallamount", totalAmountAndTax);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        final String key = e.getProperty().getName();
        final IDataModel bill = this.getModel();
        final String formId = this.getView().getEntityId();
        // 获取当前的单据类型
        final DynamicObject billType = (DynamicObject) bill.getValue("billtype");
        // Every registered lookup requires a bill type first; without it the lookup is cancelled.
        if (billType == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择单据类型。", "BillTplPlugin_17", "scmc-sm-formplugin"));
            e.setCancel(true);
            return;
        }
        final ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // Row-level filters use the entry's current row, read before the switch.
        final int rowIndex = getModel().getEntryCurrentRowIndex("billentry");
        // 物料
        DynamicObject material = (DynamicObject) bill.getValue("material", rowIndex);

        try (final TraceSpan span = Tracer.create("BillTplPlugin", "beforeF7Select: " + e.getProperty().getName())) {
            switch (key) {
                case "material":

                    // 按单据类型、业务类型、行类型过滤物料
                    if (!this.checkOrgIsNull(e)) {
                        final DynamicObject bizType = (DynamicObject) this.getModel()
                                .getValue("biztype");
                        if (bizType == null) {
                            this.getView()
                                    .showTipNotification(ResManager.loadKDString("请选择业务类型。",
                                            "BillTplPlugin_23", "scmc-sm-formplugin"));
                            e.setCancel(true);
                            return;
                        }
                        final DynamicObject lineType = (DynamicObject) this.getModel().getValue("linetype",
                                e.getRow());
                        // Sales agency bills take no material filter and do not need a line type.
                        if ("sm_salesagency".equals(formId)) {
                            return;
                        }
                        if (lineType == null) {
                            this.getView()
                                    .showTipNotification(ResManager.loadKDString("请选择行类型。",
                                            "BillTplPlugin_25", "scmc-sm-formplugin"));
                            e.setCancel(true);
                            break;
                        }
                        // Materials are narrowed by the bill type, biz type and line type ids; an
                        // empty filter list leaves the list unfiltered.
                        final List<QFilter> qf = MaterialHelper.getQFilterByLineType((Long) billType.getPkValue(),
                                (Long) bizType.getPkValue(), (Long) lineType.getPkValue(), true);
                        if (qf != null && qf.size() > 0) {
                            showParameter.getListFilterParameter().getQFilters().addAll(qf);
                        }
                    }
                    break;
                case "materialversion":
                    if ((material == null) || (material.getDynamicObject("masterid") == null)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择物料编码。",
                                "BillTplPlugin_10", "scmc-sm-formplugin"));
                        e.setCancel(true);
                        return;
                    }

                    final DynamicObject masterMaterial = material.getDynamicObject("masterid");
                    final Long masterMaterialId = (Long) masterMaterial.getPkValue();
                    // Versions are limited to those of the row material's master.
                    final QFilter qFilter = new QFilter("material ", "=",
                            masterMaterialId);
                    showParameter.getListFilterParameter().getQFilters().add(qFilter);
                    break;
                case "unit":
                    if ((material == null) || (material.getDynamicObject("masterid") == null)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择物料编码。",
                                "BillTplPlugin_10", "scmc-sm-formplugin"));
                        e.setCancel(true);
                        return;
                    }
                    final DynamicObject masterMaterial1 = material
                            .getDynamicObject("masterid");
                    // 根据基本单位控制辅助单位的过滤
                    final DynamicObject baseUnit = (DynamicObject) this.getModel()
                            .getValue("baseunit", rowIndex);
                    // Without a base unit the pk 0 is passed; the returned unit ids replace the
                    // list filter instead of adding to it.
                    final Long srcmuId = baseUnit == null ? 0L : (Long) baseUnit.getPkValue();
                    final Long masterMaterialId1 = (Long) masterMaterial1.getPkValue();
                    final List<Long> unitIds = BaseDataServiceHelper
                            .getAssistMUListResult(masterMaterialId1, srcmuId, "1");
                    final QFilter qFilter1 = new QFilter("id",
                            "in", unitIds);
                    showParameter.getListFilterParameter().setFilter(qFilter1);
                    break;
                // Biz types come from the bill type parameters in sm_billtypeparam; when none are
                // returned, the list filters are replaced by one on id = 0 instead of being added
                // to.
                case "biztype":

                    // 根据单据类型和业务对象将对应可用的业务类型控制出来
                    final List<Long> bizTypes = BizTypeHelper.getAllBizTypes(
                            this.getView().getEntityId(), (Long) billType.getPkValue(),
                            "sm_billtypeparam");
                    if (bizTypes != null && !bizTypes.isEmpty()) {
                        final QFilter qFilter2 = new QFilter("id",
                                "in", bizTypes);
                        showParameter.getListFilterParameter().getQFilters().add(qFilter2);
                    } else {
                        final QFilter qFilter2 = new QFilter("id", "=", 0);
                        final List<QFilter> qfList = Collections.singletonList(qFilter2);
                        showParameter.getListFilterParameter().setQFilters(qfList);
                    }
                    break;
                // Line types are limited to those of the chosen biz type, which must be set first.
                case "linetype":
                    final DynamicObject biztype = (DynamicObject) this.getModel()
                            .getValue("biztype");
                    if (biztype != null) {
                        // 根据业务类型将对应可用的行类型控制出来
                        final List<Long> lineTypeId = BizTypeHelper
                                .getAllLineTypes((Long) biztype.getPkValue());
                        showParameter.getListFilterParameter().getQFilters()
                                .add(new QFilter("id",
                                        "in", lineTypeId));
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择业务类型。",
                                "BillTplPlugin_23", "scmc-sm-formplugin"));
                        e.setCancel(true);
                        return;
                    }
                    break;
                // These lookups only need the sales organization to be chosen; they add no filter.
                case "dept":
                case "operator":
                case "customer":
                case "entrysettleorg":
                case "owner":
                case "project":
                    // 判断销售组织是否已选择
                    this.checkOrgIsNull(e);
                    break;
                // Locations are limited to those listed on the row warehouse; a warehouse with no
                // locations gives an empty id list.
                case "location":// 仓位
                    // 先获取当前选中行仓库
                    final DynamicObject warehouse = (DynamicObject) bill
                            .getValue("warehouse", rowIndex);
                    if (CommonUtils.isNull(warehouse)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择当前行的仓库信息。",
                                "DeliverNoticePlugin_5", "scmc-sm-formplugin"));
                        e.setCancel(true);
                        return;
                    }
                    final DynamicObjectCollection locationCol = warehouse
                            .getDynamicObjectCollection("entryentity");
                    final List<Long> ids = getLoactionIds(locationCol);
                    final QFilter qFilter3 = new QFilter("id",
                            "in", ids);
                    showParameter.getListFilterParameter().getQFilters().add(qFilter3);
                    break;
                // Without a material the configured code list is left unfiltered.
                case "configuredcode":
                    material = (DynamicObject) bill.getValue("material", rowIndex);
                    if ((material != null) && (material.getDynamicObject("masterid") != null)) {
                        final QFilter qFilter4 = new QFilter("material",
                                "=",
                                material.getDynamicObject("masterid").getPkValue());
                        showParameter.getListFilterParameter().getQFilters().add(qFilter4);
                    }
                    break;
                // When LotHelper returns no filter, the condition "1!=1" empties the list.
                case "lot":
                    // 物料
                    final DynamicObject selectEntry = getModel().getEntryRowEntity("billentry", rowIndex);
                    final QFilter qFilter5 = LotHelper.getLotMainfFileF7Filter(bill.getDataEntity(true), selectEntry);
                    if (qFilter5 != null) {
                        showParameter.getListFilterParameter().getQFilters().add(qFilter5);
                    } else {
                        showParameter.getListFilterParameter().getQFilters().add(QFilter.of("1!=1"));
                    }
                    break;
                // The cached value is a JSON string, so the first and last characters are its
                // quotes: "\"11_12\"" becomes 11_12 and then ids 11 and 12. With nothing cached,
                // "1=-1" empties the list.
                case "taxrateid":
                    // 判断销售组织是否已选择
                    if (!this.checkOrgIsNull(e)) {
                        String taxrate_filter = this.getPageCache().get(TAXRATE_FILTER);
                        if (StringUtils.isNotEmpty(taxrate_filter)) {
                            taxrate_filter = taxrate_filter.substring(1, taxrate_filter.length() - 1);
                            final String[] taxrateIds = taxrate_filter.split("_");
                            final List<Long> taxrateIdList = new ArrayList<>(taxrateIds.length);
                            for (final String id : taxrateIds) {
                                if (id != null && !"".equals(id)) {
                                    taxrateIdList.add(Long.valueOf(id));
                                }
                            }
                            final QFilter filter = new QFilter("id",
                                    "in", taxrateIdList);
                            showParameter.getListFilterParameter().setFilter(filter);
                        } else {
                            final QFilter filter = QFilter.of("1=-1");
                            showParameter.getListFilterParameter().setFilter(filter);
                        }
                    }
                    break;
                // WBS entries are limited to those linked to the row project.
                case "wbs":
                    // 过滤出与当前行所选项目有关联的WBS
                    SmWBSHelper.beforeF7WBS(showParameter, rowIndex, this.getModel(), "project");
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void afterAddRow(final AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        final IDataModel model = this.getModel();
        final String entryName = e.getEntryProp().getName();
        // New rows without a line type get the default values; then header totals are rebuilt, the
        // cached default line type dropped and the lot fields enabled for the new rows.
        if ("billentry".equals(entryName)) {
            // 行类型为空的新增行设置默认值
            final RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            for (int i = 0; i < rowDataEntities.length; i++) {
                final RowDataEntity rowDataEntity = rowDataEntities[i];
                final int rowIndex = rowDataEntity.getRowIndex();
                final DynamicObject lineType = (DynamicObject) model
                        .getValue("linetype", rowIndex);
                if (CommonUtils.isNull(lineType)) {
                    this.initNewDataEntry(rowIndex);
                }
            }
            this.calcTotalAmount();
            this.getPageCache().remove(CACHE_KEY_DEF_LINETYPEID);
            LotCacheHelper.setLotEnable(Arrays.asList(rowDataEntities), this.getView(), this.getPageCache());
        }
    }

    /**
     * A row can be terminated only while it is open and not yet terminated.
     */
    private Boolean isCanRowTerminate(Integer rowIndex) {
        final String rowCloseStatus = (String) getModel().getValue("rowclosestatus", rowIndex);
        final String rowTerminateStatus = (String) getModel().getValue("rowterminatestatus", rowIndex);
        if (RowCloseStatusEnum.UNROWCLOSE.getValue().equals(rowCloseStatus)
                && RowTerminateStatusEnum.UNROWTERMINATE.getValue().equals(rowTerminateStatus)) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    /**
     * A row can be unterminated only while it is open and terminated.
     */
    private Boolean isCanRowUnTerminate(Integer rowIndex) {
        final String rowCloseStatus = (String) getModel().getValue("rowclosestatus", rowIndex);
        final String rowTerminateStatus = (String) getModel().getValue("rowterminatestatus", rowIndex);
        if (RowCloseStatusEnum.UNROWCLOSE.getValue().equals(rowCloseStatus)
                && RowTerminateStatusEnum.ROWTERMINATE.getValue().equals(rowTerminateStatus)) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    /**
     * Each call builds a new OperationResult and logs the message with the bill's sales
     * organization.
     */
    private void writeAppLog(final String itemKey, final String entityName, final String msg) {
        final DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        final OperationResult operationResult = RowOPHelper.createOperationResult();
        RowOPHelper.writeLog(operationResult, org, itemKey, msg, entityName);
    }

    /**
     * Toolbar items reach here after beforeItemClick has checked permission, existence and bill
     * status; an empty id set only logs a failure.
     */
    @Override
    public void itemClick(final ItemClickEvent e) {
        super.itemClick(e);
        final IDataModel model = this.getModel();
        final String itemKey = e.getItemKey();

        final String entityName = this.getModel().getDataEntityType().getName();
        Set<Long> rowTerminateEntryIds = null;
        switch (itemKey) {
            case "rowterminate":// 行终止
                rowTerminateEntryIds = this.getRowOperateEntryIds(model, itemKey);
                if (!rowTerminateEntryIds.isEmpty()) {
                    execRowterminate(model, entityName, itemKey, rowTerminateEntryIds);
                } else {
                    final String msg = this.showNoRowterminateMsg(itemKey, entityName);
                    this.writeAppLog(itemKey, entityName, msg);
                }
                break;
            case "rowunterminate":// 行反终止
                rowTerminateEntryIds = this.getRowOperateEntryIds(model, itemKey);
                if (!rowTerminateEntryIds.isEmpty()) {
                    execRowUnTerminate(model, entityName, itemKey, rowTerminateEntryIds);
                } else {
                    final String msg = this.showNoRowUnterminateMsg(itemKey, entityName);
                    this.writeAppLog(itemKey, entityName, msg);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The credit check looks at the first returned message: a warning asks for confirmation and
     * parks the ids in the page cache for confirmCallBack, and any other type is shown as a tip
     * and stops the operation.
     */
    private void execRowUnTerminate(IDataModel model, String entityName, String itemKey,
                                    Set<Long> rowUnTerminateEntryIds) {
        final Set<Long> successIDs = new HashSet<>(1);
        successIDs.add(model.getDataEntity().getLong("id"));
        boolean isCredit = RowOPHelper.needInvokeCredit(entityName, itemKey);
        if (isCredit) {
            final List<Map<String, String>> returnMsgList = RowOPHelper.checkCredit(entityName,
                    successIDs, rowUnTerminateEntryIds, "billentry", itemKey);
            if (!returnMsgList.isEmpty()) {
                final String message = returnMsgList.get(0).get("message");
                if ("warning".equals(returnMsgList.get(0).get("messageType"))) {
                    final ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(
                            "creditWarningMessageRowUnTerminate", this);
                    this.getView().showConfirm(message, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                            confirmCallBack);
                    final String packageDataStr = this.getPackageDataStr(rowUnTerminateEntryIds, entityName,
                            itemKey);
                    this.getView().getPageCache().put("rowunterminatePageCache", packageDataStr);
                } else {
                    this.getView().showTipNotification(message);
                }
                return;
            }

        }
        doRowUnTerminate(entityName, itemKey, rowUnTerminateEntryIds, isCredit);
    }

    @SuppressWarnings("deprecation")
    private void doRowUnTerminate(String entityName, String itemKey, Set<Long> rowUnTerminateEntryIds,
                                  boolean isCredit) {
        // Runs in a required transaction; any exception marks it for rollback and is rethrown, so
        // the status save, credit update and reserve call succeed or fail together.
        try (final TXHandle tx = TX.required()) {
            try {
                // Loads only the row terminate status of this bill, sets the chosen entries back
                // to unterminated and saves them.
                final DynamicObject[] load = BusinessDataServiceHelper.load(entityName,
                        "rowterminatestatus", new QFilter[]{
                                new QFilter("id", "=",
                                        getModel().getValue("id"))});
                for (final DynamicObject dynamicObject : load) {
                    final DynamicObjectCollection billentry = dynamicObject
                            .getDynamicObjectCollection("billentry");
                    for (final DynamicObject entry : billentry) {
                        if (rowUnTerminateEntryIds.contains(entry.getLong("id"))) {
                            // 更新分录行终止状态
                            entry.set("rowterminatestatus", RowTerminateStatusEnum.UNROWTERMINATE.getValue());
                        }
                    }
                }

                SaveServiceHelper.update(load);
                // The credit update runs inside the transaction, and CreditTxListener is
                // registered for when it commits.
                if (isCredit) {
                    final Set<Long> successIDs = new HashSet<>();
                    successIDs.add((Long) getModel().getValue("id"));
                    RowOPHelper.updateCredit(entityName, successIDs, rowUnTerminateEntryIds, "billentry",
                            itemKey);
                    TX.addCommitListener(CreditTxListener.create(successIDs, itemKey));
                }

                // 调用撤销释放预留
                if ("sm_salorder".equals(entityName)
                        && !rowUnTerminateEntryIds.isEmpty()) {
                    LOG.info("unDoReleaseReserveByEntryIds-begin");
                    // 按分录ID撤销释放预留
                    final OperationResult serviceResult = (OperationResult) DispatchServiceHelper.invokeBizService("mpscmm",
                            "mscommon", "MpsReserveService",
                            "unDoReleaseReserveByEntryIds",
                            new Object[]{entityName, "rowterminate", "rowunterminate", rowUnTerminateEntryIds});
                    if (!serviceResult.isSuccess()) {
                        throw new KDBizException(serviceResult.getMessage());
                    }
                    LOG.info("unDoReleaseReserveByEntryIds-end");
                }

                final String msg = this.showRowUnTerminateSuccessMsg(itemKey, entityName);
                this.writeAppLog(itemKey, entityName, msg);

                // The form is refreshed so it shows the saved row status.
                this.getView().invokeOperation("refresh");
            } catch (Exception ex) {
                tx.markRollback();
                throw ex;
            }
        }
    }

    /**
     * Shows the success toast and returns the log text filled with the bill number and the
     * operation name.
     */
    private String showRowUnTerminateSuccessMsg(String itemKey, String entityName) {
        this.getView().showSuccessNotification(
                ResManager.loadKDString("行反终止操作成功。", "BillTplPlugin_4", "scmc-sm-formplugin"));
        final String msg = String.format(ResManager.loadKDString("编号“%1$s”，“%2$s”成功。",
                "DeliverNoticeRowUnClosePlugin_9", "scmc-sm-formplugin"),
                getModel().getValue("billno"), RowOPHelper.getOpName(entityName, itemKey));
        return msg;
    }

    /**
     * Shows the tip and returns the failure log text with the bill number and the operation name.
     */
    private String showNoRowUnterminateMsg(String itemKey, String entityName) {
        this.getView().showTipNotification(
                ResManager.loadKDString("选中的分录行中没有可反终止的行。", "BillTplPlugin_5", "scmc-sm-formplugin"));
        final String msg = String.format(ResManager.loadKDString("编号“%1$s”，“%2$s”失败。",
                "DeliverNoticeRowUnClosePlugin_8", "scmc-sm-formplugin"),
                getModel().getValue("billno"), RowOPHelper.getOpName(entityName, itemKey));
        return msg;
    }

    /**
     * Same flow as execRowUnTerminate, with the terminate callback id and cache key.
     */
    private void execRowterminate(IDataModel model, String entityName, String itemKey,
                                  Set<Long> rowTerminateEntryIds) {
        final Set<Long> successIDs = new HashSet<>(1);
        successIDs.add(model.getDataEntity().getLong("id"));
        boolean isCredit = RowOPHelper.needInvokeCredit(entityName, itemKey);
        if (isCredit) {
            final List<Map<String, String>> returnMsgList = RowOPHelper.checkCredit(entityName,
                    successIDs, rowTerminateEntryIds, "billentry", itemKey);
            if (!returnMsgList.isEmpty()) {
                final String message = returnMsgList.get(0).get("message");
                if ("warning".equals(returnMsgList.get(0).get("messageType"))) {
                    final ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(
                            "creditWarningMessageRowterminate", this);
                    this.getView().showConfirm(message, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                            confirmCallBack);
                    final String packageDataStr = this.getPackageDataStr(rowTerminateEntryIds, entityName,
                            itemKey);
                    this.getView().getPageCache().put("rowterminatePageCache", packageDataStr);
                } else {
                    this.getView().showTipNotification(message);
                }
                return;
            }

        }
        doRowterminate(entityName, itemKey, rowTerminateEntryIds, isCredit);
    }

    @SuppressWarnings("deprecation")
    private void doRowterminate(String entityName, String itemKey, Set<Long> rowTerminateEntryIds,
                                boolean isCredit) {
        // Mirrors doRowUnTerminate: the chosen entries are set to terminated, saved, the credit is
        // updated and, for sales orders, reserves are released, all in one transaction.
        try (final TXHandle tx = TX.required()) {
            try {
                final DynamicObject[] load = BusinessDataServiceHelper.load(entityName,
                        "rowterminatestatus", new QFilter[]{
                                new QFilter("id", "=",
                                        getModel().getValue("id"))});
                for (final DynamicObject dynamicObject : load) {
                    final DynamicObjectCollection billentry = dynamicObject
                            .getDynamicObjectCollection("billentry");
                    for (final DynamicObject entry : billentry) {
                        if (rowTerminateEntryIds.contains(entry.getLong("id"))) {
                            // 更新分录行终止状态
                            entry.set("rowterminatestatus", RowTerminateStatusEnum.ROWTERMINATE.getValue());
                        }
                    }
                }

                SaveServiceHelper.update(load);
                if (isCredit) {
                    final Set<Long> successIDs = new HashSet<>();
                    successIDs.add((Long) getModel().getValue("id"));
                    RowOPHelper.updateCredit(entityName, successIDs, rowTerminateEntryIds, "billentry",
                            itemKey);
                    TX.addCommitListener(CreditTxListener.create(successIDs, itemKey));
                }

                // 调用销售释放预留
                if ("sm_salorder".equals(entityName)
                        && !rowTerminateEntryIds.isEmpty()) {
                    LOG.info("doReleaseReserveByEntryIds-begin");
                    // 按分录ID释放预留
                    final OperationResult serviceResult = (OperationResult) DispatchServiceHelper
                            .invokeBizService("mpscmm", "mscommon", "MpsReserveService",
                                    "doReleaseReserveByEntryIds",
                                    new Object[]{entityName, "rowterminate", "rowterminate",
                                            rowTerminateEntryIds});
                    if (!serviceResult.isSuccess()) {
                        throw new KDBizException(serviceResult.getMessage());
                    }
                    LOG.info("doReleaseReserveByEntryIds-end");
                }

                final String msg = this.showRowterminateSuccessMsg(itemKey, entityName);
                this.writeAppLog(itemKey, entityName, msg);

                this.getView().invokeOperation("refresh");
            } catch (Exception ex) {
                tx.markRollback();
                throw ex;
            }
        }
    }

    /**
     * Shows the terminate success toast and returns the success log text.
     */
    private String showRowterminateSuccessMsg(String itemKey, String entityName) {
        this.getView().showSuccessNotification(
                ResManager.loadKDString("行终止操作成功。", "BillTplPlugin_2", "scmc-sm-formplugin"));
        final String msg = String.format(ResManager.loadKDString("编号“%1$s”，“%2$s”成功。",
                "DeliverNoticeRowUnClosePlugin_9", "scmc-sm-formplugin"),
                getModel().getValue("billno"), RowOPHelper.getOpName(entityName, itemKey));
        return msg;
    }

    /**
     * Packs the confirm context as JSON; ids {101, 102} with "sm_salorder" and "rowterminate" give
     * entryIds "101,102" in set order.
     */
    private String getPackageDataStr(Set<Long> entryIds, String entityName, String itemKey) {
        final JSONObject json = new JSONObject();
        json.put("entryIds", kd.bos.dataentity.utils.StringUtils.join(entryIds.toArray(), ","));
        json.put("entityName", entityName);
        json.put("itemKey", itemKey);
        return json.toString();
    }

    /**
     * Shows the tip and returns the failure log text for terminate.
     */
    private String showNoRowterminateMsg(String itemKey, String entityName) {
        this.getView().showTipNotification(
                ResManager.loadKDString("选中的分录行中没有需要终止的行。", "BillTplPlugin_3", "scmc-sm-formplugin"));
        final String msg = String.format(ResManager.loadKDString("编号“%1$s”，“%2$s”失败。",
                "DeliverNoticeRowUnClosePlugin_8", "scmc-sm-formplugin"),
                getModel().getValue("billno"), RowOPHelper.getOpName(entityName, itemKey));
        return msg;
    }

    private Set<Long> getRowOperateEntryIds(IDataModel model, String itemKey) {
        final EntryGrid entryGrid = this.getControl("billentry");
        int[] selectRows = null;
        if (entryGrid != null) {
            selectRows = entryGrid.getSelectRows();
        }

        // In kit sales, rows in kit transfer mode are grouped: choosing a parent adds all its
        // children when the parent and every child are eligible, otherwise the parent is dropped.
        if (selectRows != null
                && KitSalesHelper.isKitSale(this.getPageCache(), getModel().getDataEntityType().getName())) {
            final Set<Integer> terminateRowIndex = new HashSet<>(8);
            for (final int selectRow : selectRows) {
                terminateRowIndex.add(selectRow);
                final String productType = (String) getModel().getValue("producttype", selectRow);
                final String transferModel = (String) getModel().getValue("kittransfermodel", selectRow);
                if (KitTransferModelEnum.KIT.getValue().equals(transferModel)) {
                    if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                        Boolean isCanAddAllChild = Boolean.TRUE;
                        if ("rowterminate".equals(itemKey)) {
                            if (!this.isCanRowTerminate(selectRow)) {
                                isCanAddAllChild = Boolean.FALSE;
                            }
                        } else if ("rowunterminate".equals(itemKey)) {
                            if (!this.isCanRowUnTerminate(selectRow)) {
                                isCanAddAllChild = Boolean.FALSE;
                            }
                        }
                        if (isCanAddAllChild) {
                            final List<Integer> allChildRowIndex = this.getAllChildIndex(selectRow);
                            if (allChildRowIndex != null && !allChildRowIndex.isEmpty()) {
                                if ("rowterminate".equals(itemKey)) {
                                    for (final Integer childRowIndex : allChildRowIndex) {
                                        if (!this.isCanRowTerminate(childRowIndex)) {
                                            isCanAddAllChild = Boolean.FALSE;
                                        }
                                    }
                                } else if ("rowunterminate".equals(itemKey)) {
                                    for (final Integer childRowIndex : allChildRowIndex) {
                                        if (!this.isCanRowUnTerminate(childRowIndex)) {
                                            isCanAddAllChild = Boolean.FALSE;
                                        }
                                    }
                                }
                                if (isCanAddAllChild) {
                                    terminateRowIndex.addAll(allChildRowIndex);
                                } else {
                                    terminateRowIndex.remove(selectRow);
                                }
                            }
                        } else {
                            terminateRowIndex.remove(selectRow);
                        }
                    } else if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
                        // Choosing a child adds its parent when eligible, then all rows sharing
                        // the child's kitpid that are children; if any is ineligible the chosen
                        // row and its parent are dropped.
                        final Integer parentRowIndex = this.getParentIndex(selectRow);
                        Boolean isCanAddAllChild = Boolean.TRUE;
                        if (parentRowIndex != null) {
                            if ("rowterminate".equals(itemKey)) {
                                if (!this.isCanRowTerminate(parentRowIndex)) {
                                    isCanAddAllChild = Boolean.FALSE;
                                } else {
                                    terminateRowIndex.add(parentRowIndex);
                                }
                            } else if ("rowunterminate".equals(itemKey)) {
                                if (!this.isCanRowUnTerminate(parentRowIndex)) {
                                    isCanAddAllChild = Boolean.FALSE;
                                } else {
                                    terminateRowIndex.add(parentRowIndex);
                                }
                            }
                        }
                        if (isCanAddAllChild) {
                            final List<Integer> allChildRowIndex = this.getAllChildIndex(selectRow);
                            if (allChildRowIndex != null && !allChildRowIndex.isEmpty()) {
                                if ("rowterminate".equals(itemKey)) {
                                    for (final Integer childRowIndex : allChildRowIndex) {
                                        if (!this.isCanRowTerminate(childRowIndex)) {
                                            isCanAddAllChild = Boolean.FALSE;
                                        }
                                    }
                                } else if ("rowunterminate".equals(itemKey)) {
                                    for (final Integer childRowIndex : allChildRowIndex) {
                                        if (!this.isCanRowUnTerminate(childRowIndex)) {
                                            isCanAddAllChild = Boolean.FALSE;
                                        }
                                    }
                                }
                                if (isCanAddAllChild) {
                                    terminateRowIndex.addAll(allChildRowIndex);
                                } else {
                                    terminateRowIndex.remove(selectRow);
                                    terminateRowIndex.remove(parentRowIndex);
                                }
                            }
                        } else {
                            terminateRowIndex.remove(selectRow);
                        }
                    }
                }
            }

            // The index set replaces the grid selection; when it ends up empty, selectRows becomes
            // null and no ids are returned.
            if (!terminateRowIndex.isEmpty()) {
                final Integer[] temp = terminateRowIndex.toArray(new Integer[0]);
                selectRows = new int[temp.length];
                for (int i = 0; i < temp.length; i++) {
                    selectRows[i] = temp[i];
                }
            } else {
                selectRows = null;
            }
        }

        // Only rows in the right status give their entry id: open and unterminated for terminate,
        // open and terminated for unterminate.
        final Set<Long> entryIds = new HashSet<>(4);
        if (selectRows != null) {
            for (final int selectRow : selectRows) {
                final String rowCloseStatus = (String) model.getValue("rowclosestatus", selectRow);
                final String rowTerminateStatus = (String) model.getValue("rowterminatestatus",
                        selectRow);
                if ("rowterminate".equals(itemKey)) {
                    if (RowCloseStatusEnum.UNROWCLOSE.getValue().equals(rowCloseStatus)
                            && RowTerminateStatusEnum.UNROWTERMINATE.getValue().equals(rowTerminateStatus)) {
                        entryIds.add((Long) model.getValue("billentry.id", selectRow));
                    }
                } else if ("rowunterminate".equals(itemKey)) {
                    if (RowCloseStatusEnum.UNROWCLOSE.getValue().equals(rowCloseStatus)
                            && RowTerminateStatusEnum.ROWTERMINATE.getValue().equals(rowTerminateStatus)) {
                        entryIds.add((Long) model.getValue("billentry.id", selectRow));
                    }
                }
            }
        }

        return entryIds;
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // Header totals are rebuilt after deleting rows only on forms listed in SMEntityConst.
        if (SMEntityConst.getSMEntityList().contains(this.getView().getEntityId())
                && "billentry".equals(e.getEntryProp().getName())) {
            // 删除分录时，自动计算金额，并更新到表头
            this.calcTotalAmount();
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
        final EntryGrid entryGrid = this.getControl("billentry");
        int[] selectRows = null;
        if (entryGrid != null) {
            selectRows = entryGrid.getSelectRows();
        }
        final String itemKey = e.getItemKey();
        final DynamicObject value = (DynamicObject) this.getModel().getValue("org");

        final String formId = this.getView().getEntityId();
        final String appId = this.getModel().getDataEntityType().getAppId();
        // All four row operations need permission for the bill's organization, app and form before
        // anything else.
        if ("rowterminate".equals(itemKey) || "rowunterminate".equals(itemKey)
                || "rowclose".equals(itemKey) || "rowunclose".equals(itemKey)) {
            final boolean checkPermission = BillTplHelper.checkPermission(itemKey, value, appId,
                    formId);
            if (!checkPermission) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("无操作权限。", "BillTplPlugin_9", "scmc-sm-formplugin"));
                e.setCancel(true);
                return;
            }
        }

        switch (itemKey) {
            case "rowterminate":
            case "rowunterminate":

                // The bill must still exist in the database; then checkRowOperation needs a
                // selection, an audited bill and an open close status.
                final Long pk = (Long) getModel().getValue("id");
                final Set<Long> pkSet = new HashSet<>();
                pkSet.add(pk);
                final DynamicObject[] deliverBills = RowOPHelper.getBills(pkSet, this.getView().getEntityId());
                if (deliverBills.length == 0) {
                    final String tips = ResManager.loadKDString("数据不存在，可能已被删除。",
                            "DeliverNoticeRowClosePlugin_9", "scmc-sm-formplugin");
                    this.getView().showErrorNotification(tips);
                    e.setCancel(true);
                    return;
                }

                if (!this.checkRowOperation(selectRows)) {
                    e.setCancel(true);
                    return;
                }

                break;
            // Saving requires a bill type and a sales organization.
            case "bar_save":
                final DynamicObject billtype = (DynamicObject) this.getModel()
                        .getValue("billtype");
                // 插件中校验单据类型不能为空
                if (billtype == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择单据类型。", "BillTplPlugin_17", "scmc-sm-formplugin"));
                    e.setCancel(true);
                    return;
                }
                if (value == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请输入销售组织。", "BillTplPlugin_19", "scmc-sm-formplugin"));
                    e.setCancel(true);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void queryTaxrate() {
        // Tax rates are active on the business date when activedate <= date and expdate is after
        // it or empty, and they are enabled.
        final Date bizTime = (Date) getModel().getValue("bizdate");
        final QFilter q1 = new QFilter("activedate", "<=", bizTime);
        final QFilter q2 = new QFilter("expdate", ">", bizTime);
        final QFilter q3 = q2.or(QFilter.isNull("expdate"));
        q1.and(q3).and(new QFilter("enable", "=", "1"));
        final Map<Object, DynamicObject> bdTaxrate = BusinessDataServiceHelper
                .loadFromCache("bd_taxrate", "id", new QFilter[]{q1});
        if (bdTaxrate != null) {
            // Ids are joined with "_" and stored as a JSON string; ids 11 and 12 give "11_12",
            // which beforeF7Select splits back.
            final List taxratelist = new ArrayList<>(bdTaxrate.size());
            final Iterator<Map.Entry<Object, DynamicObject>> iterator = bdTaxrate.entrySet().iterator();
            while (iterator.hasNext()) {
                final Map.Entry<Object, DynamicObject> next = iterator.next();
                final Object pkValue = next.getValue().getPkValue();
                taxratelist.add(pkValue.toString());
            }
            if (taxratelist.size() > 0) {
                // The cache is only written when at least one tax rate is active on the business
                // date. When none is, an earlier cached list is removed.
                this.getPageCache().put(TAXRATE_FILTER,
                        SerializationUtils.toJsonString(String.join("_", taxratelist)));
            } else {
                this.getPageCache().remove(TAXRATE_FILTER);
            }
        }
    }

    private List<Long> getLoactionIds(DynamicObjectCollection locationCol) {
        // Collects the location pks from the warehouse rows, skipping rows without a location.
        final List<Long> ids = new ArrayList<>();
        if (CommonUtils.isNull(locationCol) || locationCol.isEmpty()) {
            return ids;
        }
        for (final DynamicObject locDym : locationCol) {
            final DynamicObject location = locDym.getDynamicObject("location");
            if (location != null) {
                ids.add(Long.valueOf(location.getPkValue().toString()));
            }
        }
        return ids;
    }

    /**
     * 新增行的默认值;
     *
     * @param rowIndex
     */
    private void initNewDataEntry(final int rowIndex) {
        // The row sales organization copies the header organization.
        final IDataModel model = this.getModel();
        // 销售组织即为当前单据的主组织
        final DynamicObject org = (DynamicObject) model.getValue("org");
        model.setValue("salesorg", org, rowIndex);
        // 业务单据类型
        final DynamicObject bizType = (DynamicObject) model.getValue("biztype");
        // The default line type is written under the stop flag so changeLineType does not ask for
        // confirmation; supply transport is then disabled and cleared when the line type has no
        // storageout.
        PropertyChangeHelper.stopPropertyChange(this.getPageCache());
        this.getModel().setValue("linetype", this.getDefLineTypeFromPageCache(bizType), rowIndex);
        final DynamicObject lineType = (DynamicObject) getModel().getValue("linetype", rowIndex);
        if (lineType != null) {
            final Boolean storageout = lineType.getBoolean("storageout");
            if (!storageout) {
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"supplytrans"});
                getModel().setValue("supplytrans", Boolean.FALSE, rowIndex);
            } else {
                this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"supplytrans"});
            }
        }
        PropertyChangeHelper.releasePropertyChange(this.getPageCache());
    }

    /**
     * 行操作(行终止/行反终止)校验. <br>
     * <p>
     * 校验规则: a) 是否选择了物料分录行<br>
     * b) 单据状态已审核<br>
     * c) 关闭状态正常
     *
     * @param selectRows 选择的分录行号
     * @return
     */
    private boolean checkRowOperation(final int[] selectRows) {
        // The checks run in order and only the first failure is shown, because each later one also
        // requires check to still be true.
        boolean check = true;
        if (selectRows == null || selectRows.length == 0) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择分录行。", "BillTplPlugin_6", "scmc-sm-formplugin"));
            check = false;
        }

        final String billStatus = (String) getModel().getValue("billstatus");
        final String closeStatus = (String) getModel().getValue("closestatus");
        if (check && !StatusEnum.AUDIT.getValue().equals(billStatus)) {// 没有经过审核的单据
            this.getView().showTipNotification(ResManager.loadKDString("单据状态为“已审核”才能操作。",
                    "BillTplPlugin_7", "scmc-sm-formplugin"));
            check = false;
        }

        if (check && !CloseStatusEnum.UNCLOSED.getValue().equals(closeStatus)) {// 已关闭
            this.getView().showTipNotification(ResManager.loadKDString("单据关闭状态为“正常”才能操作。",
                    "BillTplPlugin_8", "scmc-sm-formplugin"));
            check = false;
        }

        return check;
    }

    /**
     * 初始化币别默认值
     */
    private void initCurrencyDefaultValue() {
        // Only an empty currency or exchange rate table is filled from the organization's base
        // currency and rate table; values already set are kept.
        final DynamicObject org = (DynamicObject) getModel().getValue("org");
        // 本位币、汇率表
        if (org != null) {
            final Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable((Long) org.getPkValue());
            if (map == null) {
                return;
            }
            final DynamicObject currency = (DynamicObject) getModel().getValue("currency");
            if (currency == null) {
                getModel().setValue("currency", map.get("baseCurrencyID"));
            }
            final DynamicObject exRateTable = (DynamicObject) getModel().getValue("exratetable");
            if (exRateTable == null) {
                getModel().setValue("exratetable", map.get("exchangeRateTableID"));
            }
        }
    }

    /**
     * 刷新整单级别的合计金额.
     */
    private void doRefreshHeadAmount() {
        // 总金额
        this.getView().updateView("totalallamount");
        // Refreshes the three document-currency and three local-currency totals shown in the
        // header.
        this.getView().updateView("totaltaxamount");
        this.getView().updateView("totalamount");
        // 总金额(本位币)
        this.getView().updateView("curtotalallamount");
        this.getView().updateView("curtotaltaxamount");
        this.getView().updateView("curtotalamount");
    }

    /**
     * 刷新物料分录
     *
     * @param valueSet
     * @param propName
     */

    private void doRefresh(ChangeData[] valueSet, String propName) {
        // A null set refreshes the whole grid; more than ten changes do too. Otherwise the fields
        // BillTplHelper lists for the property are refreshed per changed row, and no list means no
        // refresh.
        boolean batchRefresh = false;
        if (valueSet == null) {
            this.getView().updateView("billentry");
            // 整批刷新
        } else {
            if (valueSet.length > BigDecimal.TEN.intValue()) {
                batchRefresh = true;
            }
            if (batchRefresh) {
                this.getView().updateView("billentry");
            } else {
                final String[] propNames = BillTplHelper.getEntryRefreshFields(propName);
                if (propNames == null) {
                    return;
                }
                for (int i = 0; i < valueSet.length; i++) {
                    for (final String prop : propNames) {
                        this.getView().updateView(prop, valueSet[i].getRowIndex());
                    }
                }

            }
        }
    }

    /**
     * Only gift rows change: a zero price clears the discount, and any other price gives a 100%
     * discount rate, so the gift stays free.
     */
    private void changePrice(final Object newValue, final int rowIndex) {
        final IDataModel model = this.getModel();
        final boolean isPresent = (Boolean) model.getValue("ispresent", rowIndex);
        if (isPresent) {
            PropertyChangeHelper.stopPropertyChange(this.getPageCache());
            if (BigDecimalUtil.isZero((BigDecimal) newValue)) {
                model.setValue("discountrate", BigDecimal.ZERO, rowIndex);
                model.setValue("discounttype", DiscountTypeEnum.NULL.getValue(), rowIndex);
            } else {
                model.setValue("discountrate", BigDecimalUtil.HUNDRED, rowIndex);
                model.setValue("discounttype", DiscountTypeEnum.DISRATE.getValue(), rowIndex);
            }
            PropertyChangeHelper.releasePropertyChange(this.getPageCache());
        }
    }

    /**
     * Checking the gift flag sets a 100% rate discount, or none when the price is zero; unchecking
     * clears the discount. All writes run under the stop flag.
     */
    private boolean changeIsPresent(final Object newValue, final int rowIndex) {
        if (newValue == null) {
            return false;
        }
        final boolean isPresent = (Boolean) newValue;
        final IDataModel model = this.getModel();

        PropertyChangeHelper.stopPropertyChange(this.getPageCache());
        boolean flag = false;
        if (isPresent) {
            final BigDecimal price = (BigDecimal) model.getValue("price", rowIndex);
            // 赠品场景：单价为0时清空折扣，否则按折扣率100%折扣
            if (BigDecimalUtil.isZero(price)) {
                model.setValue("discountrate", BigDecimal.ZERO, rowIndex);
                model.setValue("discounttype", DiscountTypeEnum.NULL.getValue(), rowIndex);
            } else {
                model.setValue("discountrate", BigDecimalUtil.HUNDRED, rowIndex);
                model.setValue("discounttype", DiscountTypeEnum.DISRATE.getValue(), rowIndex);
            }
            flag = true;
        } else {
            // 当不是赠品场景时，同时要将折扣率清空
            model.setValue("discountrate", BigDecimal.ZERO, rowIndex);
            model.setValue("discounttype", DiscountTypeEnum.NULL.getValue(), rowIndex);
        }
        PropertyChangeHelper.releasePropertyChange(this.getPageCache());
        return flag;
    }

    /**
     * Returns true when the row should be recalculated. No discount zeroes the rate; a rate
     * discount must not exceed 100; unit and fixed discounts, stored in discountrate, must not
     * exceed the tax-inclusive price when istax is set and the net price otherwise. For example,
     * with priceandtax 50 a value of 60 is reverted. Other discount types return false.
     */
    private boolean changeDiscountInfo(ChangeData changeData, final int rowIndex, String propName) {
        final String discountType = (String) getModel().getValue("discounttype", rowIndex);
        if (DiscountTypeEnum.NULL.getValue().equals(discountType)) {
            PropertyChangeHelper.stopPropertyChange(this.getPageCache());
            getModel().setValue("discountrate", BigDecimal.ZERO, rowIndex);
            PropertyChangeHelper.releasePropertyChange(this.getPageCache());
            return true;
        } else if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
            final BigDecimal discountRate = (BigDecimal) getModel().getValue("discountrate", rowIndex);
            if (discountRate != null && discountRate.compareTo(Constants.ONE_HUNDRED) > 0) {
                this.revertEntryValue(changeData, rowIndex, propName);
                this.getView().showTipNotification(ResManager.loadKDString(
                        "折扣方式为“折扣率(%)”时，单位折扣(率)范围为：0≤单位折扣(率)≤100。",
                        "BillTplPlugin_11", "scmc-sm-formplugin"));
                return false;
            } else {
                return true;
            }
        } else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)
                || DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)) {
            BigDecimal discountAmount = (BigDecimal) getModel().getValue("discountrate", rowIndex);
            final boolean isTax = (Boolean) getModel().getValue("istax");
            if (isTax) {
                final BigDecimal priceAndTax = (BigDecimal) getModel().getValue("priceandtax",
                        rowIndex);
                if (discountAmount.compareTo(priceAndTax) > 0) {
                    this.revertEntryValue(changeData, rowIndex, propName);
                    if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
                        this.getView().showTipNotification(ResManager.loadKDString(
                                "折扣方式为“单位折扣额”时，单位折扣(率)不能大于含税单价。",
                                "BillTplPlugin_12", "scmc-sm-formplugin"));
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString(
                                "折扣方式为“折扣额”时，单位折扣(率)不能大于含税单价。", "BillTplPlugin_34",
                                "scmc-sm-formplugin"));
                    }

                    return false;
                } else {
                    return true;
                }
            } else {
                final BigDecimal price = (BigDecimal) getModel().getValue("price", rowIndex);
                if (discountAmount.compareTo(price) > 0) {
                    this.revertEntryValue(changeData, rowIndex, propName);
                    if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
                        this.getView().showTipNotification(ResManager.loadKDString(
                                "折扣方式为“单位折扣额”时，单位折扣(率)不能大于单价。", "BillTplPlugin_13",
                                "scmc-sm-formplugin"));
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString(
                                "折扣方式为“折扣额”时，单位折扣(率)不能大于单价。", "BillTplPlugin_35",
                                "scmc-sm-formplugin"));
                    }
                    return false;
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 修改折扣金额后,校验折扣额是否超出价税合计
     *
     * @param changeData
     * @param rowIndex
     * @param propName
     * @return
     */
    private boolean changeDiscountAmountInfo(ChangeData changeData, final int rowIndex, String propName) {
        // 折扣额只在折扣方式为折扣额时处理
        final String discountType = (String) getModel().getValue("discounttype", rowIndex);
        // Only fixed discounts are checked; the rounded discount is compared with qty ×
        // priceandtax, or qty × price × (1 + taxrate/100) without tax. With qty 2, price 10, rate
        // 13 and precision 2 the limit is 22.60, so 23 is reverted.
        if (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)) {
            // 金额精度
            final BigDecimal qty = (BigDecimal) getModel().getValue("qty", rowIndex);
            final DynamicObject settleCurrency = (DynamicObject) this.getModel().getValue("settlecurrency");
            final int settleAmtPrecision = settleCurrency == null ? 10 : settleCurrency.getInt(CUR_AMTPRECISION);
            BigDecimal discountAmount = (BigDecimal) this.getModel().getValue("discountamount",
                    rowIndex);
            discountAmount = discountAmount.setScale(settleAmtPrecision, RoundingMode.HALF_UP);
            // 根据含税列和原有的单价计算价税合计，判断折扣额是否超出
            BigDecimal amountAndTax = BigDecimal.ZERO;

            final boolean isTax = (Boolean) getModel().getValue("istax");
            if (isTax) {
                final BigDecimal priceAndTax = (BigDecimal) getModel().getValue("priceandtax",
                        rowIndex);
                // Without quantity or price the limit stays zero, so any positive discount is
                // reverted.
                if (qty == null || priceAndTax == null) {
                    // 折扣额无法被折扣
                } else {
                    amountAndTax = qty.multiply(priceAndTax).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                }
            } else {
                final BigDecimal price = (BigDecimal) getModel().getValue("price", rowIndex);
                if (qty == null || price == null) {
                    // 折扣额无法被折扣
                } else {
                    BigDecimal taxRate = (BigDecimal) getModel().getValue("taxrate", rowIndex);
                    // 当税率值为空的时候
                    if (taxRate == null) {
                        taxRate = BigDecimal.ZERO;
                    }
                    amountAndTax = qty.multiply(price).multiply(BigDecimal.ONE.add(taxRate.divide(Constants.ONE_HUNDRED)))
                            .setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                }
            }
            if (discountAmount.compareTo(amountAndTax) > 0) {
                this.revertEntryValue(changeData, rowIndex, propName);
                this.getView().showTipNotification(ResManager.loadKDString(
                        "折扣方式为“折扣额”时，折扣额不能大于“数量”乘以“含税单价”。", "BillTplPlugin_30", "scmc-sm-formplugin"));
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * A cleared tax rate sets the row rate to 0; the method returns true in both cases.
     */
    private boolean changeTaxRateID(final DynamicObject taxRateID, final int rowIndex) {
        final IDataModel model = this.getModel();
        if (taxRateID != null) {
            model.setValue("taxrate", taxRateID.get("taxrate"), rowIndex);
        } else {
            model.setValue("taxrate", 0, rowIndex);
        }

        return true;
    }

    /**
     * 单据类型变化时设置默认业务类型.
     *
     * @param billType
     */
    private void changeBillType(final DynamicObject billType) {
        // 切换业务类型
        if (billType == null) {
            // The biz type becomes the default that sm_billtypeparam holds for this form and bill
            // type, or null without a bill type.
            this.getModel().setValue("biztype", null);
        } else {
            final BillEntityType entityType = (BillEntityType) this.getModel().getDataEntityType();
            if (entityType == null) {
                LOG.warn("BillEntityType is null.");
                return;
            }
            // 取单据类型对应的默认业务类型
            final String formid = this.getView().getEntityId();
            final Long biztype = BizTypeHelper.getDefaultBizType(formid, (Long) billType.getPkValue(),
                    "sm_billtypeparam");
            this.getModel().setValue("biztype", biztype);
        }
    }

    /**
     * 切换物料带出物料名称、销售单位、基本单位、物料组等信息.
     *
     * @param material
     * @param rowIndex
     */
    private void changeMaterial(final DynamicObject material, final DynamicObject oldMaterial, final int rowIndex) {
        // 是否是点击了查询可销售库存触发的切换物料(需要保留单价信息才需要)
        boolean isInventory = false;
        // Extension plugins under "SCMC_SM_BILL_ISCLEANPRICEFIELD" vote, and their answers are
        // combined with AND, so [true, false] keeps the prices; a plugin exception is logged and
        // rethrown as a KDBizException.
        if (this.getPageCache().get(INVENTORY_QUERY) != null) {
            isInventory = true;
        }
        boolean isCleanPriceField = true;
        try {
            PluginProxy<ICleanFieldsCasePlugin> pluginProxy = PluginProxy.create(null, ICleanFieldsCasePlugin.class,
                    "SCMC_SM_BILL_ISCLEANPRICEFIELD", null);
            List<Boolean> isCleanSet = pluginProxy
                    .callReplace(iCleanFieldsPlugin -> iCleanFieldsPlugin.isCleanPriceField(material, oldMaterial, getModel().
                            getDataEntityType().getName(), new HashMap<>()));
            if (isCleanSet != null && isCleanSet.size() > 0) {
                for (Boolean b : isCleanSet) {
                    isCleanPriceField = isCleanPriceField && b;
                }
                String materialName = "";
                if (material != null) {
                    final DynamicObject masterMaterial = material.getDynamicObject("masterid");
                    if (masterMaterial != null) {
                        materialName = masterMaterial.getString("name");
                    }
                }
                LOG.info(new StringBuilder(materialName).append(" isCleanPriceField = ").append(isCleanPriceField).toString());
            }
        } catch (Exception e) {
            final String msg = ResManager.loadKDString("客户化场景“%1$s”插件执行异常，请检查。", "BillTplHelper_0",
                    "scmc-sm-business");
            final String msgTotal = new StringBuilder(String.format(msg, "SCMC_SM_BILL_ISCLEANPRICEFIELD"))
                    .append(e.getMessage()).toString();
            LOG.info(msgTotal);
            throw new KDBizException(msgTotal);
        }

        // 清空其它数据
        PropertyChangeHelper.stopPropertyChange(this.getPageCache());
        getModel().setValue("materialname", null, rowIndex);
        getModel().setValue("materialmasterid", null, rowIndex);
        getModel().setValue("materialversion", null, rowIndex);
        getModel().setValue("unit", null, rowIndex);
        getModel().setValue("baseunit", null, rowIndex);
        getModel().setValue("auxunit", null, rowIndex);
        getModel().setValue("ispresent", null, rowIndex);
        getModel().setValue("productline", null, rowIndex);

        getModel().setValue("taxamount", null, rowIndex);
        getModel().setValue("amount", null, rowIndex);
        getModel().setValue("amountandtax", null, rowIndex);
        getModel().setValue("curtaxamount", null, rowIndex);
        getModel().setValue("curamount", null, rowIndex);
        getModel().setValue("curamountandtax", null, rowIndex);

        getModel().setValue("qty", null, rowIndex);
        getModel().setValue("baseqty", null, rowIndex);
        getModel().setValue("auxqty", null, rowIndex);

        if (!isInventory && isCleanPriceField) {
            getModel().setValue("price", null, rowIndex);
            getModel().setValue("priceandtax", null, rowIndex);
            getModel().setValue("taxrateid", null, rowIndex);
            getModel().setValue("taxrate", null, rowIndex);
            getModel().setValue("discounttype", DiscountTypeEnum.NULL.getValue(), rowIndex);
            getModel().setValue("discountrate", null, rowIndex);
        }

        getModel().setValue("discountamount", null, rowIndex);
        getModel().setValue("lotnumber", null, rowIndex);
        getModel().setValue("lot", null, rowIndex);
        getModel().setValue("configuredcode", null, rowIndex);

        RowDataEntity rowDataEntity = new RowDataEntity(rowIndex,
                this.getModel().getEntryRowEntity("billentry", rowIndex));
        // Lot fields are re-enabled for this row because the lot depends on the new material.
        LotCacheHelper.setLotEnable(Collections.singletonList(rowDataEntity), this.getView(), this.getPageCache());

        if (material != null) {
            final DynamicObject masterMaterial = material.getDynamicObject("masterid");
            if (masterMaterial != null) {
                getModel().setValue("materialmasterid", masterMaterial.getPkValue(), rowIndex);
                getModel().setValue("materialname", masterMaterial.getString("name"), rowIndex);
                // 物料有税率时优先带出物料税率，否则带出客户税率
                if ((masterMaterial.getDynamicObject("taxrate") != null)
                        && (getModel().getValue("taxrateid", rowIndex) == null)) {
                    getModel().setValue("taxrateid", masterMaterial.getDynamicObject("taxrate").getPkValue(),
                            rowIndex);
                    final DynamicObject taxrate = BusinessDataServiceHelper.loadSingleFromCache("bd_taxrate", "taxrate", new QFilter[]{new QFilter("id",
                            "=", masterMaterial.getDynamicObject("taxrate").getPkValue())});
                    getModel().setValue("taxrate", taxrate.getBigDecimal("taxrate"), rowIndex);

                } else {
                    final DynamicObject customer = (DynamicObject) getModel().getValue("customer");
                    if (customer != null && (customer.getDynamicObject("taxrate") != null)
                            && (getModel().getValue("taxrateid", rowIndex) == null)) {
                        getModel().setValue("taxrateid", customer.getDynamicObject("taxrate").getPkValue(), rowIndex);
                        final DynamicObject customerTaxrate = BusinessDataServiceHelper.loadSingleFromCache("bd_taxrate", "taxrate", new QFilter[]{new QFilter("id",
                                "=", customer.getDynamicObject("taxrate").getPkValue())});
                        getModel().setValue("taxrate", customerTaxrate.getBigDecimal("taxrate"), rowIndex);
                    }
                }
                if (masterMaterial.getDynamicObject("baseunit") != null) {
                    getModel().setValue("baseunit", masterMaterial.getDynamicObject("baseunit").getPkValue(),
                            rowIndex);
                }
                if (material.getDynamicObject("salesunit") != null) {
                    getModel().setValue("unit", material.getDynamicObject("salesunit").getPkValue(),
                            rowIndex);
                }
                if (masterMaterial.getDynamicObject("auxptyunit") != null) {
                    getModel().setValue("auxunit", masterMaterial.getDynamicObject("auxptyunit").getPkValue(),
                            rowIndex);
                }
                if (masterMaterial.getDynamicObject("productline") != null) {
                    getModel().setValue("productline", masterMaterial.getDynamicObject("productline").getPkValue(),
                            rowIndex);
                }
            }

            // 变更行不是当前行时，将当前行的行类型带到变更行
            int curRow = getModel().getEntryCurrentRowIndex("billentry");
            if (curRow != rowIndex) {
                getModel().setValue("linetype", getModel().getValue("linetype", curRow), rowIndex);
            }
        }
        PropertyChangeHelper.releasePropertyChange(this.getPageCache());

        this.calcTotalAmount();
    }

    /**
     * 还原修改的值.
     *
     * @param changeData
     * @param rowIndex
     */
    private void revertEntryValue(final ChangeData changeData, final int rowIndex, String propName) {
        // Puts the old value of propName back without running propertyChanged for the write.
        PropertyChangeHelper.stopPropertyChange(this.getPageCache());
        getModel().setValue(propName, changeData.getOldValue(), rowIndex);
        PropertyChangeHelper.releasePropertyChange(this.getPageCache());

    }

    /**
     * 判断销售组织是否已选择
     *
     * @param e
     * @return
     */
    private boolean checkOrgIsNull(BeforeF7SelectEvent e) {
        // Returns true after cancelling the lookup and calling
        // PluginConnectControllHelper.stopListener for beforeF7Select; callers skip their filters
        // on true.
        final DynamicObject org = (DynamicObject) getModel().getValue("org");
        if (org == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择销售组织。", "BillTplPlugin_16", "scmc-sm-formplugin"));
            e.setCancel(true);
            PluginConnectControllHelper.stopListener(this.getPageCache(), "beforeF7Select");
            return true;
        }
        return false;
    }

    /**
     * 反算
     *
     * @return
     */
    private boolean isBackCalculate() {
        // Back-calculation is on only when the form has an "inputamount" control and its value is
        // true; without the control it counts as off.
        Boolean inputamount = Boolean.FALSE;
        if (this.getControl("inputamount") != null) {
            inputamount = (Boolean) getModel().getValue("inputamount");
        }
        // 反算时，不支持该操作
        if (inputamount) {
            return true;
        } else {
            return false;
        }
    }

    private Long getDefLineTypeFromPageCache(final DynamicObject biztype) {
        // Without a biz type, or with pk 0, there is no default; otherwise the cached id is used
        // first, and a new lookup is cached only when it is neither null nor 0.
        if (biztype == null || Objects.equals(0L, biztype.getPkValue())) {
            return null;
        }
        final String lineTypeIDCache = this.getPageCache().get(CACHE_KEY_DEF_LINETYPEID);
        if (StringUtils.isNotEmpty(lineTypeIDCache)) {
            return Long.valueOf(lineTypeIDCache);
        }
        final Long lineTypeID = BizTypeHelper.getDefaultLineType((Long) biztype.getPkValue());
        if (lineTypeID != null && !Objects.equals(0L, lineTypeID)) {
            this.getPageCache().put(CACHE_KEY_DEF_LINETYPEID, String.valueOf(lineTypeID));
            return lineTypeID;
        }
        return null;

    }

    /**
     * Switching a row from update to cancel calls resetAmount with 1, and back from cancel to
     * update with -1; other transitions do nothing.
     */
    private void changeEntryChangeType(ChangeData changeData) {
        final Object newValue = changeData.getNewValue();
        final Object oldValue = changeData.getOldValue();
        if (ChangeTypeEnum.UPDATE.getValue().equals(oldValue)
                && ChangeTypeEnum.CANCEL.getValue().equals(newValue)) {
            AmountCalcHelper.resetAmount(this.getModel(), new int[]{changeData.getRowIndex()}, BigDecimal.ONE);
        } else if (ChangeTypeEnum.CANCEL.getValue().equals(oldValue)
                && ChangeTypeEnum.UPDATE.getValue().equals(newValue)) {
            AmountCalcHelper.resetAmount(this.getModel(), new int[]{changeData.getRowIndex()}, BigDecimal.ONE.negate());
        }
    }

    /**
     * 计算行金额(含税单价、无税单价、数量、折扣率、折扣额、价税合计、金额、税额 +单据本位币的主要字段)
     *
     * @param rowIndexs 更新行
     */
    public void calculateAmount(final int[] rowIndexs) {
        // Recalculates with isCalDiscountRate false, the case for all callers except the discount
        // amount branch.
        this.calculateAmount(rowIndexs, false);
    }

    /**
     * 计算行金额(含税单价、无税单价、数量、折扣率、折扣额、价税合计、金额、税额 +单据本位币的主要字段)
     *
     * @param rowIndexs 更新行
     */
    public void calculateAmount(final int[] rowIndexs, Boolean isCalDiscountRate) {
        // The flag can be null on a fresh instance, so the value saved by afterBindData is read
        // back from the page cache.
        if (null == this.disablePropChange) {
            this.disablePropChange = this.getPageCache().get("disablePropChange");
        }
        final IDataModel model = this.getModel();
        // 获取分录行数据
        final DynamicObjectCollection entryInfos = model.getEntryEntity("billentry");
        // 更新分录
        int countChangeRow = 0;
        for (final int rowIndex : rowIndexs) {
            // 原始值
            final BigDecimal price = (BigDecimal) model.getValue("price", rowIndex);
            final BigDecimal priceAndTax = (BigDecimal) model.getValue("priceandtax", rowIndex);
            final BigDecimal amount_origal = (BigDecimal) model.getValue("amount", rowIndex);
            final BigDecimal amountAndTax__origal = (BigDecimal) model.getValue("amountandtax", rowIndex);
            final BigDecimal qty = (BigDecimal) model.getValue("qty", rowIndex);
            // Rows whose price, tax-inclusive price, amount and amountandtax are all zero are
            // skipped and do not count as changed.
            if ((BigDecimal.ZERO.compareTo(price) != 0) || (BigDecimal.ZERO.compareTo(priceAndTax) != 0)
                    || (BigDecimal.ZERO.compareTo(amount_origal) != 0) || (BigDecimal.ZERO.compareTo(amountAndTax__origal) != 0)) {

                // 单位精度
                final boolean isTax = (Boolean) model.getValue("istax");
                final DynamicObject currency = (DynamicObject) model.getValue("currency");
                final int currencyAmtPrecision = currency == null ? 10
                        : currency.getInt(CUR_AMTPRECISION);
                final DynamicObject settleCurrency = (DynamicObject) model.getValue("settlecurrency");
                final int settleAmtPrecision = settleCurrency == null ? 10
                        : settleCurrency.getInt(CUR_AMTPRECISION);
                final BigDecimal exChangeRate = (BigDecimal) model.getValue("exchangerate");
                final String exchangeType = (String) model.getValue("exchangetype");

                // 行数据 && 值
                final BigDecimal taxRate = (BigDecimal) model.getValue("taxrate", rowIndex);
                final String discountType = (String) model.getValue("discounttype", rowIndex);
                final BigDecimal discountRate = (BigDecimal) model.getValue("discountrate", rowIndex);
                // 子表折扣额
                final BigDecimal discountAmount = (BigDecimal) model.getValue("discountamount",
                        rowIndex);

                // AmountInfo gets the header tax flag, currency precisions (10 when a currency is
                // missing), exchange rate and type, and the row quantity, prices, tax rate and
                // discount, then BillTplHelper.getAmount computes the results.
                AmountInfo amountInfo = new AmountInfo(getModel().getDataEntityType().getName(),
                        entryInfos.get(rowIndex));
                amountInfo.setTax(isTax);
                amountInfo.setQty(qty);
                amountInfo.setPrice(price);
                amountInfo.setPriceAndTax(priceAndTax);
                amountInfo.setTaxRate(taxRate);
                amountInfo.setDiscountType(discountType);
                amountInfo.setDiscountRate(discountRate);
                amountInfo.setDiscountAmount(discountAmount);
                amountInfo.setExChangeRate(exChangeRate);
                amountInfo.setExchangeType(exchangeType);
                amountInfo.setSettleAmtPrecision(settleAmtPrecision);
                amountInfo.setCurrencyAmtPrecision(currencyAmtPrecision);
                // 执行计算
                amountInfo = BillTplHelper.getAmount(amountInfo, isCalDiscountRate);

                // 停止字段影响

                PropertyChangeHelper.stopPropertyChange(this.getPageCache());
                if (isTax) { // 含税时回写无税单价，否则回写含税单价
                    model.setValue("price", amountInfo.getPrice(), rowIndex);
                } else {
                    model.setValue("priceandtax", amountInfo.getPriceAndTax(), rowIndex);
                }

                final BigDecimal amount = amountInfo.getAmount();
                final BigDecimal taxAmount = amountInfo.getTaxAmount();
                final BigDecimal amountAndTax = amountInfo.getAmountAndTax();
                // 合并(提升性能)
                if ("true".equals(this.disablePropChange)) {
                    this.getModel().beginInit();
                }
                model.setValue("discountrate", amountInfo.getDiscountRate(), rowIndex);
                model.setValue("discountamount", amountInfo.getDiscountAmount(), rowIndex);

                model.setValue("curamount", amountInfo.getCurAmount(), rowIndex);
                model.setValue("curtaxamount", amountInfo.getCurTaxAmount(), rowIndex);
                model.setValue("curamountandtax", amountInfo.getCurAmountAndTax(), rowIndex);
                // 开启字段影响
                PropertyChangeHelper.releasePropertyChange(this.getPageCache());
                if ("true".equals(this.disablePropChange)) {
                    this.getModel().endInit();
                }
                // taxamount, amount and amountandtax are written after the stop flag is released.
                model.setValue("taxamount", taxAmount, rowIndex);
                model.setValue("amount", amount, rowIndex);
                model.setValue("amountandtax", amountAndTax, rowIndex);
                countChangeRow++;
            }
        }

        // Header totals are rebuilt once, and only when at least one row was recalculated.
        if (countChangeRow > 0) {
            this.calcTotalAmount();
        }
    }

    /**
     * 计算表头合计金额并写入表头
     */
    private void calcTotalAmount() {
        // Writes each header total AmountCalcHelper returns; when disablePropChange is "true", the
        // two local currency totals are written in init mode.
        final IDataModel model = this.getModel();
        for (final Map.Entry<String, BigDecimal> entry : AmountCalcHelper.calcTotalAmount(model.getDataEntity(true)).entrySet()) {
            if ("true".equals(this.disablePropChange)) {
                if ("curtotalamount".equals(entry.getKey())
                        || "curtotalallamount".equals(entry.getKey())) {
                    this.getModel().beginInit();
                    model.setValue(entry.getKey(), entry.getValue());
                    this.getModel().endInit();
                } else {
                    model.setValue(entry.getKey(), entry.getValue());
                }
            } else {
                model.setValue(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * 重新计算整个单据的金额
     */
    private void calculateAmount4WholeBill() {
        // Recalculates every row like calculateAmount, without the all-zero skip, and sums the
        // results here; an empty entry leaves the header untouched.
        final IDataModel model = this.getModel();
        // 获取分录行数据
        final DynamicObjectCollection entrys = model.getEntryEntity("billentry");
        if ((entrys == null) || (entrys.size() == 0)) {
            return;
        }
        BigDecimal totaltaxamount = BigDecimal.ZERO;
        BigDecimal totalamount = BigDecimal.ZERO;
        BigDecimal curtotalamount = BigDecimal.ZERO;
        BigDecimal totalallamount = BigDecimal.ZERO;
        BigDecimal curtotalallamount = BigDecimal.ZERO;
        for (int i = 0; i < entrys.size(); i++) {
            // 单位精度
            final boolean isTax = (Boolean) model.getValue("istax");
            final DynamicObject currency = (DynamicObject) model.getValue("currency");
            final int currencyAmtPrecision = currency == null ? 10
                    : currency.getInt(CUR_AMTPRECISION);
            final DynamicObject settleCurrency = (DynamicObject) model.getValue("settlecurrency");
            final int settleAmtPrecision = settleCurrency == null ? 10
                    : settleCurrency.getInt(CUR_AMTPRECISION);
            final BigDecimal exChangeRate = (BigDecimal) model.getValue("exchangerate");
            // 行数据 && 值
            final BigDecimal qty = (BigDecimal) model.getValue("qty", i);
            final BigDecimal price = (BigDecimal) model.getValue("price", i);
            final BigDecimal priceAndTax = (BigDecimal) model.getValue("priceandtax", i);
            final BigDecimal taxRate = (BigDecimal) model.getValue("taxrate", i);
            final String discountType = (String) model.getValue("discounttype", i);
            final BigDecimal discountRate = (BigDecimal) model.getValue("discountrate", i);
            final BigDecimal discountAmount = (BigDecimal) model.getValue("discountamount", i);
            final String exchangeType = (String) model.getValue("exchangetype");

            AmountInfo amountInfo = new AmountInfo(getModel().getDataEntityType().getName(),
                    entrys.get(i));
            amountInfo.setTax(isTax);
            amountInfo.setQty(qty);
            amountInfo.setPrice(price);
            amountInfo.setPriceAndTax(priceAndTax);
            amountInfo.setTaxRate(taxRate);
            amountInfo.setDiscountType(discountType);
            amountInfo.setDiscountRate(discountRate);
            amountInfo.setDiscountAmount(discountAmount);
            amountInfo.setExChangeRate(exChangeRate);
            amountInfo.setSettleAmtPrecision(settleAmtPrecision);
            amountInfo.setCurrencyAmtPrecision(currencyAmtPrecision);
            amountInfo.setExchangeType(exchangeType);
            // 执行计算
            amountInfo = BillTplHelper.getAmount(amountInfo);
            // 停止字段影响

            PropertyChangeHelper.stopPropertyChange(this.getPageCache());
            if (isTax) { // 含税时回写无税单价，否则回写含税单价
                model.setValue("price", amountInfo.getPrice(), i);
            } else {
                model.setValue("priceandtax", amountInfo.getPriceAndTax(), i);
            }

            final BigDecimal amount = amountInfo.getAmount();
            final BigDecimal taxAmount = amountInfo.getTaxAmount();
            final BigDecimal amountAndTax = amountInfo.getAmountAndTax();

            final BigDecimal curAmount = amountInfo.getCurAmount();
            final BigDecimal curAmountAndTax = amountInfo.getCurAmountAndTax();
            model.setValue("discountrate", amountInfo.getDiscountRate(), i);
            model.setValue("discountamount", amountInfo.getDiscountAmount(), i);

            model.setValue("curamount", curAmount, i);
            model.setValue("curtaxamount", amountInfo.getCurTaxAmount(), i);
            model.setValue("curamountandtax", curAmountAndTax, i);
            // 开启字段影响
            PropertyChangeHelper.releasePropertyChange(this.getPageCache());
            model.setValue("amount", amount, i);
            model.setValue("taxamount", taxAmount, i);
            model.setValue("amountandtax", amountAndTax, i);
            totaltaxamount = totaltaxamount.add(taxAmount);
            totalamount = totalamount.add(amount);

            curtotalamount = curtotalamount.add(curAmount);
            totalallamount = totalallamount.add(amountAndTax);
            curtotalallamount = curtotalallamount.add(curAmountAndTax);
        }
        // The header totals are set from the sums of this pass; tax in local currency is not
        // summed here.
        model.setValue("totalamount", totalamount);
        model.setValue("totaltaxamount", totaltaxamount);
        model.setValue("totalallamount", totalallamount);
        // 总金额(本位币)
        model.setValue("curtotalamount", curtotalamount);
        model.setValue("curtotalallamount", curtotalallamount);
    }

    /**
     * 检查切换含税时，物料明细的单位折扣(率)是否需要修改.
     *
     * @param isTax
     */
    private boolean checkDiscount(final Boolean isTax) {
        // Only switching tax off is checked: each unit or fixed discount row whose discount
        // exceeds its net price fails, and the message lists their seq values, for example "2、5".
        Boolean checkResult = Boolean.TRUE;
        if (!isTax) {
            final DynamicObjectCollection entrys = getModel().getDataEntity(true)
                    .getDynamicObjectCollection("billentry");
            final List<String> errorMsgList = new ArrayList<>(8);
            for (final DynamicObject entry : entrys) {
                final String discountType = entry.getString("discounttype");
                if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)
                        || DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)) {
                    final BigDecimal dicountRate = entry.getBigDecimal("discountrate");
                    final BigDecimal price = entry.getBigDecimal("price");
                    if (dicountRate.compareTo(price) > 0) {
                        checkResult = Boolean.FALSE;
                        errorMsgList.add(entry.getString("seq"));
                    }
                }
            }
            if (!checkResult && (errorMsgList.size() > 0)) {
                final String errorRows = errorMsgList.stream().map(String::valueOf)
                        .collect(Collectors.joining("、"));
                this.getView().showTipNotification(String.format(ResManager.loadKDString(
                        "“含税”切换为“否”时，物料明细第%1$s行“单位折扣(率)”不能大于“单价”，请修改。", "BillTplPlugin_28",
                        "scmc-sm-formplugin"), errorRows));
            }
        }
        return checkResult;
    }

    /**
     * The biz type is set in init mode, so the biztype branch of propertyChanged does not ask for
     * confirmation; the entry is then cleared (for sm_salorder also the plan entry) and rebuilt
     * with one initialized row.
     */
    private void changeBillTypeWithBizType(final DynamicObject billType) {
        // 切换业务类型
        if (billType != null) {
            final BillEntityType entityType = (BillEntityType) this.getModel().getDataEntityType();
            if (entityType == null) {
                LOG.warn("BillEntityType is null.");
                return;
            }
            // 取单据类型对应的默认业务类型
            final String formid = this.getView().getEntityId();
            final Long biztype = BizTypeHelper.getDefaultBizType(formid, (Long) billType.getPkValue(),
                    "sm_billtypeparam");
            this.getModel().beginInit();
            this.getModel().setValue("biztype", biztype);
            this.getModel().endInit();
            this.getView().updateView("biztype");
            // 清空分录
            getModel().deleteEntryData("billentry");
            // 订单附带关联的计划单分录子单据体， 需要一并删掉
            if ("sm_salorder".equals(this.getView().getEntityId())) {
                this.getModel().deleteEntryData("recplanentry");
            }
            getModel().createNewEntryRow("billentry");
            this.initNewDataEntry(0);
            // 2. 计算金额
            BillTplHelper.calculateAmount4WholeBill(getModel().getDataEntity(), getModel());
            this.doRefreshHeadAmount();
        }
    }

    @Override
    public void click(final EventObject evt) {
        final String key = ((Control) evt.getSource()).getKey();
        // The lot number field opens the lot lookup only when the lot master file is in use;
        // otherwise a tip is shown.
        if ("lotnumber".equals(key)) {
            if (LotHelper.isUseLotMainFile()) {
                final BasedataEdit lotf7 = getControl("lot");
                lotf7.click();
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("未启用批号主档。",
                        "BillTplPlugin_27", "scmc-sm-formplugin"));
            }
        }
    }

    private void changeQty(int rowIndex) {
        // In inventory query mode the document and local currency amounts of the row are cleared
        // before the quantity recalculation.
        if (this.getPageCache().get(INVENTORY_QUERY) != null) {
            getModel().setValue("taxamount", null, rowIndex);
            getModel().setValue("amount", null, rowIndex);
            getModel().setValue("amountandtax", null, rowIndex);
            getModel().setValue("curtaxamount", null, rowIndex);
            getModel().setValue("curamount", null, rowIndex);
            getModel().setValue("curamountandtax", null, rowIndex);
        }
    }

    /**
     * 根据子件行号获得父项行号
     *
     * @param childRowIndex
     * @return
     */
    private Integer getParentIndex(int childRowIndex) {
        // Kit children share the parent's kitpid, so the parent is the first KITPARENT row with
        // the same value; null when there is none.
        final int rowCount = this.getModel().getEntryRowCount("billentry");
        final Long parentPid = (Long) this.getModel().getValue("kitpid", childRowIndex);
        for (int i = 0; i < rowCount; i++) {
            final Long pID = (Long) this.getModel().getValue("kitpid", i);
            final String productType = (String) this.getModel().getValue("producttype", i);
            if (ProductTypeEnum.KITPARENT.getValue().equals(productType)
                    && parentPid.longValue() == pID.longValue()) {
                return i;
            }
        }
        return null;
    }

    /**
     * 根据套件父项的主键获取子件的所有行号
     *
     * @param parentRowIndex
     * @return
     */
    private List<Integer> getAllChildIndex(int parentRowIndex) {

        // Returns every KITCHILD row whose kitpid equals that of the given row, in table order;
        // called with a child row it returns all its siblings.
        final DynamicObject parentEntry = this.getModel()
                .getEntryRowEntity("billentry", parentRowIndex);
        final Long parentPid = parentEntry.getLong("kitpid");

        final List<Integer> childEntryList = new ArrayList<>();
        final int rowCount = this.getModel().getEntryRowCount("billentry");
        for (int i = 0; i < rowCount; i++) {
            final Long pID = (Long) this.getModel().getValue("kitpid", i);
            final String productType = (String) this.getModel().getValue("producttype", i);
            if (ProductTypeEnum.KITCHILD.getValue().equals(productType)
                    && parentPid.longValue() == pID.longValue()) {
                childEntryList.add(i);
            }
        }
        return childEntryList;
    }

    /**
     * 获取单据结算币上的单价精度赋值给物料明细上的折扣率
     *
     * @param newValue
     */
    private void setDiscountRateScale(final Object newValue) {
        // Uses the settlement currency's price precision, or 4 when no currency is given, and
        // sends it as the "sc" editor property of the discountrate column.
        int priceRecision = 4;
        if (newValue instanceof DynamicObject) {
            final DynamicObject settleCurrency = (DynamicObject) newValue;
            priceRecision = settleCurrency.getInt("priceprecision");
        }

        final ClientViewProxy clientViewProxy = (ClientViewProxy) getView().getService(IClientViewProxy.class);

        clientViewProxy.invokeControlMethod("billentry",
                "setColEditorProp",
                new Object[]{"discountrate", "sc", priceRecision});
    }
}
