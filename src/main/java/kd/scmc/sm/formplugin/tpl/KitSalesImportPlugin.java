/*
 * Checks and normalizes the "billentry" detail rows of a sales bill when it is created by template
 * import or API. beforeImportData fills a default product type into the raw JSON rows.
 * afterImportData then walks the loaded rows in index order. It remembers the latest kit-parent
 * row so that each following kit-child row is checked against it, and it attaches per-row cancel
 * messages. If no row fails, it initializes kit entry info and may recalculate the bill totals.
 * For bill types that KitSalesHelper.isKitSale rejects, every row is simply forced to the standard
 * product type.
 */
package kd.scmc.sm.formplugin.tpl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.common.enums.KitStructCtlEnum;
import kd.mpscmm.msbd.common.enums.PriceModelEnum;
import kd.scmc.sm.business.helper.BillImportHelper;
import kd.scmc.sm.business.helper.BillTplHelper;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.consts.BillTplEntryConst;
import kd.scmc.sm.enums.ProductTypeEnum;

/**
 * @Description 套件销售 - 单据模板导入插件
 */
public class KitSalesImportPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(KitSalesImportPlugin.class);

    /** 存放物料套件信息的字段 */
    private static final String[] KITINFO_FIELDS = {"pricemodel","kitstructctl","kitreturnmodel","kittransfermodel"};

    /**
     * Works on the source data before it is loaded into the model and returns at once unless that
     * data is a JSONObject. A row whose producttype is null or empty would match neither
     * product-type branch in afterImportData and skip its checks, so for kit sales such rows get
     * the standard value here.
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs eventArgs) {
        // The try-with-resources closes the trace span on every exit path, including the early
        // return.
        try (TraceSpan span = Tracer.create("KitSalesImportPlugin", "beforeImportData")) {
            log.info("start beforeImportData ");
            if(!(eventArgs.getSourceData() instanceof JSONObject)){
                return;
            }
            JSONObject bill = (JSONObject) eventArgs.getSourceData(); // json格式
            JSONArray entrys = bill.getJSONArray("billentry");
            // 套件销售类型，产品类别为空的明细行设置为标准默认值
            boolean isKitSale = KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName());
            // A bill without a "billentry" array gives null here, and then no default is written.
            if(isKitSale && entrys != null){
                entrys.forEach(entry ->{
                    // Each array element is cast to JSONObject, so a non-object element would
                    // throw ClassCastException.
                    JSONObject jsonEntry = (JSONObject) entry;
                    String productType = jsonEntry.getString("producttype");
                    if(StringUtils.isEmpty(productType)){
                        jsonEntry.put("producttype", ProductTypeEnum.STANDARD.getValue());
                    }
                });
            }
        }
    }

    /**
     * Runs after rows are loaded into the model and checks each row by its product type (kit
     * parent, kit child or standard). It cancels the import with messages keyed by row index, and
     * only on full success does it initialize kit fields and recalculate the bill.
     */
    @Override
    public void afterImportData( ImportDataEventArgs eventArgs){
        try (TraceSpan span = Tracer.create("KitSalesImportPlugin", "afterImportData")) {

            // 分录追加时也会触发该钩子方法，直接跳过
            String url = RequestContext.get().getClientUrl();
            // The same hook also fires when entry rows are appended, which is recognised from the
            // client URL. Those calls leave without any checks.
            if (url != null && url.contains("appendentryrows")) {
                return;
            }

            String billcretype = getPageCache().get("billcretype");
            // True only when the field holds Boolean.TRUE. It chooses which pair must be zero:
            // price and priceandtax when false, amount and amountandtax when true.
            Boolean inputAmount = Boolean.TRUE.equals(getModel().getValue("inputamount"));
            // Bills not created by import or API pass through unchanged; only the two creation
            // types read from the page cache get checked.
            if (BillImportHelper.isImport(billcretype) || BillImportHelper.isApi(billcretype)) {
                DynamicObjectCollection entrys = getModel().getEntryEntity("billentry");
                boolean isKitSale = KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName());
                if (isKitSale) {
                    // This flag and the kit-parent cache below carry state from row to row, so the
                    // row order decides which parent a kit child belongs to.
                    boolean hasKitParent = false; // 前面的分录中有无套件父项
                    boolean isNoNeedChild = false; // 无需填写套件子项分录，不判断该标记，会误报
                    // 缓存最近一个套件父项信息，用于提示信息
                    String parentMaterialCode = "";
                    String parentMaterialName = "";
                    String parentPriceModel = "";
                    // The null check sits in the loop condition, so an entry collection that is
                    // absent simply skips the loop.
                    for (int i = 0; entrys != null && i < entrys.size(); i++) {
                        DynamicObject entry = entrys.get(i);
                        String productType = entry.getString("producttype");
                        BigDecimal price = entry.getBigDecimal("price");
                        // Null monetary values count as zero, which keeps the compareTo calls
                        // below safe. For example, a null price with priceandtax 0 passes the
                        // "must be empty" checks.
                        if (price == null) {
                            price = BigDecimal.ZERO;
                        }
                        BigDecimal priceAndTax = entry.getBigDecimal("priceandtax");
                        if (priceAndTax == null) {
                            priceAndTax = BigDecimal.ZERO;
                        }
                        BigDecimal amount = entry.getBigDecimal("amount");
                        if (amount == null) {
                            amount = BigDecimal.ZERO;
                        }
                        BigDecimal amountAndTax = entry.getBigDecimal("amountandtax");
                        if (amountAndTax == null) {
                            amountAndTax = BigDecimal.ZERO;
                        }
                        // A row with no material or no master data is cancelled and skipped. It
                        // does not update hasKitParent, so it does not break the parent chain.
                        if (entry.getDynamicObject("material") == null || entry.getDynamicObject("material").getDynamicObject("masterid") == null) {
                            String msg = String.format(ResManager.loadKDString("无效物料，请确认物料信息。","KitSalesImportPlugin_5","scmc-sm-formplugin", new Object[0]));
                            eventArgs.setCancel(true);
                            eventArgs.setCancelMessages(i, 0, Collections.singletonList(msg));
                            continue;
                        }

                        DynamicObject material = entry.getDynamicObject("material");
                        DynamicObject masterid = material.getDynamicObject("masterid");
                        // 当前分录是否校验通过
                        boolean isOK = true;
                        // All failures for one row go into this list and are attached together at
                        // the end of the iteration.
                        List<String> msgs = new ArrayList<>(3);

                        // ---------- 套件父项分录 ----------
                        if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                            // 有套件父项
                            hasKitParent = true;
                            // The suite flag on the master data must be true for a kit-parent row.
                            // The loop stops at the first empty kit field, so at most one such
                            // message is added.
                            if (masterid.getBoolean("suite")) {
                                // 物料是套件父项，物料必须有下列字段信息
                                for (String kitField : KITINFO_FIELDS) {
                                    if (StringUtils.isEmpty(material.getString(kitField))) {
                                        isOK = false;
                                        String msg = String.format(ResManager.loadKDString("%1$s（%2$s）是套件父项物料，物料销售信息中定价方式、套件发货方式、套件退货方式、单据套件结构控制都不能为空，请修改物料销售信息后重试。"
                                                        , "KitSalesImportPlugin_2", "scmc-sm-formplugin", new Object[0])
                                                , masterid.getString("name"), masterid.getString("number"));
                                        msgs.add(msg);
                                        break;
                                    }
                                }
                            } else {
                                isOK = false;
                                String msg = String.format(ResManager.loadKDString("%1$s（%2$s）在物料基础资料中套件为“否”，不属于套件父项物料，请修改产品类别或物料基础资料后重试。"
                                        , "KitSalesImportPlugin_0", "scmc-sm-formplugin", new Object[0])
                                        , masterid.getString("name"), masterid.getString("number"));
                                msgs.add(msg);
                            }

                            // BOM编码必须满足存在、可用、已审核，并且是当前物料编码对应的BOM。
                            DynamicObject kitBom = entry.getDynamicObject("bom");
                            // The BOM is checked only when it has a material property. Both
                            // primary keys are cast to Long, so a non-Long key would throw. For
                            // example, master id 100 with BOM material 200 is rejected.
                            if (kitBom != null && kitBom.containsProperty("material")) {
                                DynamicObject kitBomMaterial = kitBom.getDynamicObject("material");
                                if (kitBomMaterial != null && ((Long) masterid.getPkValue()).longValue() != ((Long) kitBomMaterial.getPkValue()).longValue()) {
                                    isOK = false;
                                    String msg = String.format(ResManager.loadKDString("导入失败，BOM编码必须满足存在、可用、已审核，并且是当前物料编码%1$s对应的BOM编码。"
                                                    , "KitSalesImportPlugin_6", "scmc-sm-formplugin", new Object[0]),
                                            masterid.getString("number"));
                                    msgs.add(msg);
                                }
                            }
                            // 无需填写套件子项分录，即单据套件结构控制为“不可调整”且BOM编码不为空
                            String kitStructCtl = material.getString("kitstructctl");
                            // Each kit-parent row recomputes this flag. It is true only when the
                            // row has a BOM and the material's kitstructctl is NONADJ, and later
                            // kit children are rejected while it stays true.
                            if (kitBom != null && KitStructCtlEnum.NONADJ.getValue().equals(kitStructCtl)) {
                                isNoNeedChild = true;
                            } else {
                                isNoNeedChild = false;
                            }
                            // 缓存套件父项的物料编码，用于提示信息
                            parentMaterialCode = KitSalesHelper.getMaterialCode(material);
                            parentMaterialName =KitSalesHelper.getMaterialName(material);
                            parentPriceModel = material.getString("pricemodel");
                            // With CHILD pricing the parent row carries no price itself. Example:
                            // pricemodel CHILD, inputAmount false, price 10 gives the "unit price
                            // must be empty" message. With inputAmount true, price 10 with amount
                            // 0 passes.
                            if (PriceModelEnum.CHILD.getValue().equals(parentPriceModel) && !inputAmount
                                    && (BigDecimal.ZERO.compareTo(price) != 0 || BigDecimal.ZERO.compareTo(priceAndTax) != 0)
                            ) {
                                // 套件父项明细行的定价方式等于“子项定价”，单价必须为空
                                isOK = false;
                                String msg = String.format(ResManager.loadKDString("套件父项“%1$s（%2$s）”的定价方式为“子项定价”时，单价必须为空，请维护。"
                                        , "KitSalesImportPlugin_10", "scmc-sm-formplugin", new Object[0])
                                        , parentMaterialName, parentMaterialCode);
                                msgs.add(msg);
                            } else if (PriceModelEnum.CHILD.getValue().equals(parentPriceModel) && inputAmount
                                    && (BigDecimal.ZERO.compareTo(amount) != 0 || BigDecimal.ZERO.compareTo(amountAndTax) != 0)
                            ) {
                                // 套件父项明细行的定价方式等于“子项定价”，金额必须为空
                                isOK = false;
                                String msg = String.format(ResManager.loadKDString("套件父项“%1$s（%2$s）”的定价方式为“子项定价”时，金额必须为空，请维护。"
                                        , "KitSalesImportPlugin_11", "scmc-sm-formplugin", new Object[0])
                                        , parentMaterialName, parentMaterialCode);
                                msgs.add(msg);
                            }

                            // ---------- 套件子项或标准产品分录的校验 ----------
                        } else if (ProductTypeEnum.KITCHILD.getValue().equals(productType)
                                || ProductTypeEnum.STANDARD.getValue().equals(productType)) {
                            // 标准产品行之后的套件子项不再归属前面的套件父项
                            if (ProductTypeEnum.STANDARD.getValue().equals(productType)) {
                                // A standard row ends the current kit group. In the order parent,
                                // standard, child, the child fails rule 3 because hasKitParent is
                                // false again.
                                hasKitParent = false;
                            }
                            // BOM编码、BOM版本号必须为空
                            DynamicObject kitBom = entry.getDynamicObject("bom");
                            // Any BOM on a standard or kit-child row is rejected, whatever
                            // material it points to.
                            if (kitBom != null) {
                                isOK = false;
                                String msg = ResManager.loadKDString("产品类别为“标准产品”或“套件子项”时，不允许导入BOM编码、BOM版本号。"
                                        , "KitSalesImportPlugin_7", "scmc-sm-formplugin", new Object[0]);
                                msgs.add(msg);
                            }
                            // 1.产品是非套件父项物料，在物料基础资料中套件必须为“否”；
                            if (!masterid.getBoolean("suite")) {
                                // 定价方式、套件发货方式、套件退货方式、单据套件结构控制必须为空
                                for (String kitField : KITINFO_FIELDS) {
                                    if (StringUtils.isNotEmpty(material.getString(kitField))) {
                                        // 物料不是套件父项，物料不能有下列字段信息
                                        isOK = false;
                                        String msg = String.format(ResManager.loadKDString("%1$s（%2$s）不是套件父项物料，物料销售信息中定价方式、套件发货方式、套件退货方式、单据套件结构控制都必须为空，请修改物料销售信息后重试。"
                                                        , "KitSalesImportPlugin_3", "scmc-sm-formplugin", new Object[0])
                                                , masterid.getString("name"), masterid.getString("number"));
                                        msgs.add(msg);
                                        break;
                                    }
                                }
                            } else {
                                // 物料是套件父项，不能作为标准产品或套件子项导入
                                isOK = false;
                                String msg = String.format(ResManager.loadKDString("%1$s（%2$s）在物料基础资料中套件为“是”，属于套件父项物料，请修改产品类别或物料基础资料后重试。"
                                        , "KitSalesImportPlugin_1", "scmc-sm-formplugin", new Object[0])
                                        , masterid.getString("name"), masterid.getString("number"));
                                msgs.add(msg);
                            }
                            // 2. 如果单据内有套件父项，那么每笔套件子项的父项以最近一笔套件父项为准；
                            // 3. 如果没有套件父项，但是有套件子项，则无法与某一个套件父项产生关联，不能导入；
                            if (!hasKitParent && ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
                                isOK = false;
                                String msg = String.format(ResManager.loadKDString("%1$s（%2$s）是套件子项，找不到对应的套件父项，请维护“父项产品”后重试。"
                                        , "KitSalesImportPlugin_4", "scmc-sm-formplugin", new Object[0])
                                        , masterid.getString("name"), masterid.getString("number"));
                                msgs.add(msg);
                            }
                            // 4. 套件父项BOM编码不为空且单据套件结构控制等于“不可调整”时，不允许导入套件子项；
                            if (hasKitParent && isNoNeedChild && ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
                                isOK = false;
                                String msg = String.format(ResManager.loadKDString("套件父项“%1$s（%2$s）”所在的物料明细行的BOM编码不为空且其物料销售信息中的“单据套件结构控制”为“不可调整”时，只需要导入套件父项，然后通过界面的“展开子项”功能展开并计算子项。"
                                        , "KitSalesImportPlugin_8", "scmc-sm-formplugin", new Object[0])
                                        , parentMaterialName, parentMaterialCode);
                                msgs.add(msg);
                            }
                            // 5. 如果有套件父项，且套件父项的定价方式等于“父项定价”，套件子项行的单价或金额必须为空；
                            if (hasKitParent && ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
                                // This mirrors the parent-row pricing check. Under PARENT pricing
                                // the child must carry no price, or no amount when inputAmount is
                                // true, and the message names both the parent and the child.
                                if (PriceModelEnum.PARENT.getValue().equals(parentPriceModel) && !inputAmount
                                        && (BigDecimal.ZERO.compareTo(price) != 0 || BigDecimal.ZERO.compareTo(priceAndTax) != 0)
                                ) {
                                    // 套件父项明细行的定价方式等于“父项定价”，套件子项行的单价必须为空
                                    isOK = false;
                                    String msg = String.format(ResManager.loadKDString("套件父项“%1$s（%2$s）”的定价方式为“父项定价”时，套件子项“%3$s（%4$s）”的单价必须为空，请维护。"
                                            , "KitSalesImportPlugin_12", "scmc-sm-formplugin", new Object[0])
                                            , parentMaterialName, parentMaterialCode
                                            , masterid.getString("name"), masterid.getString("number"));
                                    msgs.add(msg);
                                } else if (PriceModelEnum.PARENT.getValue().equals(parentPriceModel) && inputAmount
                                        && (BigDecimal.ZERO.compareTo(amount) != 0 || BigDecimal.ZERO.compareTo(amountAndTax) != 0)
                                ) {
                                    // 套件父项明细行的定价方式等于“父项定价”，套件子项行的金额必须为空
                                    isOK = false;
                                    String msg = String.format(ResManager.loadKDString("套件父项“%1$s（%2$s）”的定价方式为“父项定价”时，套件子项“%3$s（%4$s）”的金额必须为空，请维护。"
                                            , "KitSalesImportPlugin_13", "scmc-sm-formplugin", new Object[0])
                                            , parentMaterialName, parentMaterialCode
                                            , masterid.getString("name"), masterid.getString("number"));
                                    msgs.add(msg);
                                }
                            }
                        }

                        // Cancel is never set back to false inside the loop. One failing row
                        // cancels the whole import, but the loop goes on so that every bad row
                        // gets its own messages.
                        if (!isOK) {
                            // 分录值有问题，提示并取消导入
                            eventArgs.setCancel(!isOK);
                            eventArgs.setCancelMessages(i, 0, msgs);
                        }
                    }

                    // Kit initialization and recalculation run only when every row passed. This
                    // also includes rows cancelled earlier for an invalid material.
                    if (!eventArgs.isCancel()) {
                        // 初始化套件分录信息
                        Set<String> enableColumn = new HashSet();
                        // enableColumn gathers the kit amount and price fields plus the amount and
                        // quantity fields of billentry from the helper. It is then handed to
                        // initEntryInfo4Kit together with an empty map.
                        enableColumn.addAll(Arrays.asList(BillTplEntryConst.KITAMOUNTANDPRICEFIELDS));

                        List<String> qtyFields = KitSalesHelper.getAmountAndQtyFieldList(getModel().getDataEntity(true), "billentry");
                        enableColumn.addAll(qtyFields);

                        KitSalesHelper.initEntryInfo4Kit(entrys, enableColumn, new HashMap<>());
                        // Totals for the whole bill are recalculated only when isBackCalculate is
                        // false. Unlike inputAmount above, that method also returns false when the
                        // form has no inputamount control.
                        if (!isBackCalculate()) {
                            // 重新计算单据价税合计
                            BillTplHelper.calculateAmount4WholeBill(getModel().getDataEntity(true), getModel());
                        }
                    }
                } else {
                    // 非套件销售单据类型，产品类别统一设为标准产品
                    for (int i = 0; entrys != null && i < entrys.size(); i++) {
                        DynamicObject entry = entrys.get(i);
                        entry.set("producttype", ProductTypeEnum.STANDARD.getValue());
                    }
                }
            }
        }
    }

    /**
     * 是否录入金额
     */
    private boolean isBackCalculate() {
        // Defaults to false when the form has no inputamount control or the value is null. The
        // line that reads inputAmount directly in afterImportData has only the null guard.
        Boolean inputamount = Boolean.FALSE;
        // The model value is read only when the form has this control. A value that is not a
        // Boolean would fail the cast.
        if (this.getControl("inputamount") != null) {
            inputamount = (Boolean) this.getModel().getValue("inputamount");
        }

        if (inputamount == null) {
            inputamount = Boolean.FALSE;
        }

        return inputamount;
    }

}
