/*
 * Drives the delivery notice bill form, keeping header fields, entry rows and kit rows consistent
 * while a user edits. Most work is reactive: F7 pickers for organisations, warehouses, materials,
 * owners and operators are narrowed in beforeF7Select. Changes to the delivery organisation,
 * material, quantity, unit or delivery rates are spread to dependent fields in propertyChanged.
 * The page cache is shared state: it holds the kit-sale switch read through KitSalesHelper, the
 * listener-stop flags, and a cached "isdraw" answer. Kit parent and child rows are paired only by
 * an equal kitpid plus their producttype, so every parent-to-child sync scans the whole billentry
 * collection.
 */
package kd.scmc.sm.formplugin.notice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bd.sbd.enums.OperatorGrpTypeEnum;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.business.helper.BaseDataHelper;
import kd.mpscmm.msbd.common.enums.KitTransferModelEnum;
import kd.scmc.sm.business.helper.BillImportHelper;
import kd.scmc.sm.business.helper.BillTplHelper;
import kd.scmc.sm.business.helper.DeliverNoticeBillHelper;
import kd.scmc.sm.business.helper.DeptF7Helper;
import kd.scmc.sm.business.helper.IMServiceHelper;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.business.helper.LotCacheHelper;
import kd.scmc.sm.business.helper.PluginConnectControllHelper;
import kd.scmc.sm.business.helper.PriceListF7Helper;
import kd.scmc.sm.business.helper.PropertyChangeHelper;
import kd.scmc.sm.business.helper.SalesOrgHelper;
import kd.scmc.sm.enums.EnableStatusEnum;
import kd.scmc.sm.enums.OwnerTypeEnum;
import kd.scmc.sm.enums.ProductTypeEnum;
import kd.scmc.sm.util.CommonUtils;

/**
 * One instance serves one bill page. It receives F7-select events for the header and entry
 * base-data fields and data-bind events for the billentry grid, because it registers itself as
 * their listener.
 */
public class DeliverNoticePlugin extends AbstractBillPlugIn
    implements BeforeF7SelectListener, RowClickEventListener, EntryGridBindDataListener {
    /**
     * Single space that marks "no kit transfer model" on a material. The material F7 matches
     * kittransfermodel against it with "!=" to offer kit materials and with "=" to offer only
     * plain ones.
     */
    private static final String BLANK = " ";

    /**
     * Compared with the business type number only in the material F7. When it matches, the list is
     * limited to materials with production or outsourcing enabled.
     */
    private static final String BIZTYPE_PRO_NUMBER = "405"; // 业务类型 项目外购

    // 添加监听
    @Override
    public void registerListener(EventObject e) {
        // The base registration must run first. Each control is then looked up and null-checked,
        // because a layout without that field returns null and its listener is simply skipped. All
        // of these editors route to beforeF7Select, which tells them apart by property name.
        super.registerListener(e);
        // 结算组织
        BasedataEdit settleOrgEdit = (BasedataEdit)this.getView().getControl("entrysettleorg");
        if (settleOrgEdit != null) {
            settleOrgEdit.addBeforeF7SelectListener(this);
        }
        // 仓库
        BasedataEdit warehouseEdit = (BasedataEdit)this.getView().getControl("warehouse");
        if (warehouseEdit != null) {
            warehouseEdit.addBeforeF7SelectListener(this);
        }
        // 物料货主
        BasedataEdit ownerEdit = (BasedataEdit)this.getView().getControl("owner");
        if (ownerEdit != null) {
            ownerEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit materialEdit = (BasedataEdit)this.getView().getControl("material");
        if (materialEdit != null) {
            materialEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit invgroupEdit = (BasedataEdit)this.getView().getControl("invgroup");
        if (invgroupEdit != null) {
            invgroupEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit deliveroperatorEdit = (BasedataEdit)this.getView().getControl("deliveroperator");
        if (deliveroperatorEdit != null) {
            deliveroperatorEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit customer = (BasedataEdit)this.getView().getControl("customer");
        if (customer != null) {
            customer.addBeforeF7SelectListener(this);
        }
        BasedataEdit reccustomer = (BasedataEdit)this.getView().getControl("reccustomer");
        if (reccustomer != null) {
            reccustomer.addBeforeF7SelectListener(this);
        }
        BasedataEdit deliverdept = (BasedataEdit)this.getView().getControl("deliverdept");
        if (deliverdept != null) {
            deliverdept.addBeforeF7SelectListener(this);
        }
        BasedataEdit deliverorg = (BasedataEdit)this.getView().getControl("deliverorg");
        if (deliverorg != null) {
            deliverorg.addBeforeF7SelectListener(this);
        }
        // The billentry grid gets a data-bind listener so that entryGridBindData can reapply
        // kit-row enable states whenever rows are rendered.
        EntryGrid entry = (EntryGrid)this.getControl("billentry");
        if (entry != null) {
            entry.addDataBindListener(this);
        }
        BasedataEdit priceList = (BasedataEdit)this.getView().getControl("pricelist");
        if (priceList != null) {
            priceList.addBeforeF7SelectListener(this);
        }
        BasedataEdit inspectOrgEdit = (BasedataEdit)this.getView().getControl("inspectorg");
        if (inspectOrgEdit != null) {
            inspectOrgEdit.addBeforeF7SelectListener(this);
        }

        // Bill type and business type pickers are filtered as well, so project-type values cannot
        // be chosen from the form.
        BasedataEdit billTypeEdit = (BasedataEdit)this.getView().getControl("billtype");
        if (billTypeEdit != null) {
            billTypeEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit bizTypeEdit = (BasedataEdit)this.getView().getControl("biztype");
        if (bizTypeEdit != null) {
            bizTypeEdit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Runs before the model is drawn. The add/change delivery panels are switched here so the
     * first render already matches whether a delivery organisation is present. The grid listener
     * is also attached again here.
     */
    @Override
    public void beforeBindData(EventObject e) {
        // Each handler opens a trace span and closes it in finally, so the span ends even when the
        // body throws. The null check guards against a tracer that returns no span.
        TraceSpan tracer = Tracer.create("DeliverNoticePlugin", "beforeBindData");
        try {
            setUIDeliverOrgStatus();
            EntryGrid entryGrid = this.getView().getControl("billentry");// 单据体控件
            if (entryGrid != null) {
                entryGrid.addDataBindListener(this);
            }
        } finally {
            if (tracer != null) {
                tracer.close();
            }
        }

    }

    /**
     * After binding, owner-type editability and invoice-field visibility are recomputed from the
     * loaded business type and bill type. A reopened bill therefore shows the same state as a
     * newly edited one.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        TraceSpan tracer = Tracer.create("DeliverNoticePlugin", "afterBindData");
        try {
            setOwnerTypeEnable();
            setInvoiceVisible();
        } finally {
            if (tracer != null) {
                tracer.close();
            }
        }
        // The addrow control is forced visible on every bind, outside the trace span.
        this.getView().setVisible(Boolean.TRUE, new String[] {"addrow"});
    }

    // 套件子组件启用逻辑
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // Enable states set per row are view-only, so they are reapplied each time grid rows bind.
        // This only happens when kit sales are on for this entity, and only for the rows in this
        // event.
        TraceSpan tracer = Tracer.create("DeliverNoticePlugin", "entryGridBindData");
        try {
            if (KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())) {
                this.setKitColumnEnables(e.getRows());
            }
        } finally {
            if (tracer != null) {
                tracer.close();
            }
        }
    }

    /**
     * 复制时校验：项目销售类型不允许复制；启用套件销售时，存在套件物料不允许整单复制
     * 
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The copy check below applies whatever the kit setting is. A cancel from it does not end
        // the method, so the kit check that follows can still run and add its own notice for the
        // same copy.
        super.beforeDoOperation(args);
        // The event source is cast to AbstractOperate without a type check. The kit branch further
        // down checks for FormOperate before casting.
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        if ("copy".equals(operateKey)) {
            checkBizOrBillType(this.getModel(), this.getView(), args);
        }

        // 只有启用套件销售，才加载以下校验
        if (!KitSalesHelper.isKitSale(getPageCache(), this.getModel().getDataEntityType().getName())) {
            return;
        }

        // Reached only when kit sales are enabled; otherwise the method has already returned.
        TraceSpan tracer = Tracer.create("DeliverNoticePlugin", "beforeDoOperation: " + args.getSource());
        try {
            if (args.getSource() instanceof FormOperate) {
                String opKey = ((FormOperate)args.getSource()).getOperateKey();
                if ("copy".equals(opKey)) {// 复制操作
                    DynamicObject currRowData = this.getModel().getDataEntity(true);
                    DynamicObjectCollection entry = currRowData.getDynamicObjectCollection("billentry");
                    // The first row whose producttype is not STANDARD cancels the copy and
                    // returns. A row with a null producttype also fails the equals test and counts
                    // as a kit row. Example: rows STANDARD, STANDARD, KITPARENT stop at the third
                    // row.
                    if (entry != null && entry.size() > 0) {
                        for (DynamicObject entryInfo : entry) {
                            String productType = entryInfo.getString("producttype");
                            if (ProductTypeEnum.STANDARD.getValue().equals(productType)) {
                                continue;
                            } else {
                                args.setCancel(true);
                                this.getView()
                                    .showTipNotification(ResManager.loadKDString("物料明细中存在套件物料，不允许整单复制。",
                                        "DeliverNoticeListPlugin_1", "scmc-sm-formplugin", new Object[0]));
                                return;
                            }
                        }
                    }

                }
            }
        } finally {
            if (tracer != null) {
                tracer.close();
            }
        }

    }

    /**
     * Filters the bill-type F7. It only acts when the list opens in ADDNEW status; in other
     * statuses the project bill type stays selectable.
     */
    private void filterBillType(ListShowParameter showParameter) {
        OperationStatus status = showParameter.getStatus();
        // The QFilter is appended to the list's existing filters rather than replacing them.
        if (OperationStatus.ADDNEW.equals(status)) {
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
            listFilterParameter.getQFilters().add(new QFilter("number", "!=", "sm_delivernotice_PROJ_BT_S"));
        }

    }

    // 过滤业务类型 -不能选择项目销售
    private void filterBizType(ListShowParameter showParameter) {
        // 项目销售 - 项目不能选择项目销售类型
        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
        // Business type number "250" is always excluded from the picker, in every status.
        listFilterParameter.getQFilters().add(new QFilter("number", "!=", "250"));
    }

    /**
     * 基础资料F7BeforeF7Select监听 设置基础资料过滤条件就在此处设置
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Dispatcher for every F7 editor registered above, keyed by property name. Each case
        // either cancels the picker, after a tip asking for a missing header value, or narrows the
        // list's filters.
        TraceSpan tracer = Tracer.create("DeliverNoticePlugin", "beforeF7Select: " + e.getProperty().getName());
        try {
            String fieldKey = e.getProperty().getName();
            IDataModel bill = this.getModel();

            // 拿到ListShowParameter
            ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
            // Index of the focused billentry row. The material and owner cases read row fields
            // such as producttype and ownertype from this row.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            DynamicObject deliverOrg = (DynamicObject)bill.getValue("deliverorg");
            DynamicObject bizType = (DynamicObject)this.getModel().getValue("biztype");
            // 这些字段在监听被停止时不做过滤
            switch (fieldKey) {
                case "material":
                case "dept":
                case "operator":
                case "customer":
                case "entrysettleorg":
                case "owner":
                case "project":
                case "taxrateid": {
                    boolean stopListener =
                        PluginConnectControllHelper.isStopListener(this.getPageCache(), "beforeF7Select");
                    if (stopListener) {
                        return;
                    }
                    break;
                }
                default:
                    break;
            }
            // Second pass: builds the actual filters. setFilter replaces the list's main filter,
            // while getQFilters().add appends an extra condition. Which one a case uses decides
            // whether earlier filters survive.
            switch (fieldKey) {
                // Warehouses depend on the header delivery organisation. Without one, the picker
                // is cancelled and a tip is shown, and break leaves the switch.
                case "warehouse": {
                    // 查询发货组织下的全部仓库
                    if (deliverOrg == null) {
                        this.getView()
                            .showTipNotification(ResManager.loadKDString("请选择发货组织。", "DeliverNoticePlugin_0",
                                "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                        break;
                    }
                    // Warehouse ids come from the InvService business service, called with the
                    // delivery organisation's number rather than its id. The returned array
                    // becomes an "id in" filter.
                    Long[] allWhs = (Long[])IMServiceHelper.invokeBizService("InvService", "getAllWarehouseIDs",
                        new Object[] {deliverOrg.getString("number")});
                    showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", allWhs));
                    break;
                }
                case "material": {
                    // 供应商库存管理
                    if (bizType != null && "6".equals(bizType.getString("domain"))) {
                        // Business type domain "6" replaces the main filter with materials whose
                        // master has enablevmi set. Kit or project-outsourcing conditions below
                        // are appended on top of it.
                        QFilter q1 = new QFilter("masterid.enablevmi", "=", true);
                        showParameter.getListFilterParameter().setFilter(q1);
                    }

                    // Under kit sales, the focused row's producttype decides the filter. A kit
                    // parent row may only pick materials with a transfer model. Kit child and
                    // standard rows may only pick materials whose model is blank. Any other
                    // producttype adds nothing.
                    if (KitSalesHelper.isKitSale(getPageCache(), this.getModel().getDataEntityType().getName())) {
                        String productType = (String)this.getModel().getValue("producttype", rowIndex);
                        // 套件主件 只能选择套件物料
                        if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                            QFilter suiteFilter = new QFilter("kittransfermodel", "!=", BLANK);
                            showParameter.getListFilterParameter().getQFilters().add(suiteFilter);
                        } else if (ProductTypeEnum.KITCHILD.getValue().equals(productType)
                            || ProductTypeEnum.STANDARD.getValue().equals(productType)) {
                            // 普通物料 、套件子件 只能选择空
                            QFilter suiteFilter = new QFilter("kittransfermodel", "=", BLANK);
                            showParameter.getListFilterParameter().getQFilters().add(suiteFilter);
                        }
                    }
                    // 业务类型为项目外购时，物料需启用生产或启用委外
                    if (bizType != null && BIZTYPE_PRO_NUMBER.equals(bizType.getString("number"))) {
                        // For business type BIZTYPE_PRO_NUMBER, the two flags are joined with or,
                        // so a material passes if either outsourcing or production is enabled on
                        // its master.
                        QFilter proFilter = new QFilter("masterid.enableproduct", "=", true);
                        QFilter outFilter = new QFilter("masterid.enableoutsource", "=", true);
                        outFilter.or(proFilter);
                        showParameter.getListFilterParameter().getQFilters().add(outFilter);
                    }
                    break;
                }
                case "owner": {
                    // Organisation owners: the row's ownertype is compared with "bos_org", and the
                    // delivery organisation is required. Other owner types fall through to the
                    // supplier branch or get no filter.
                    if ("bos_org".equals(bill.getValue("ownertype", rowIndex))) {
                        if (deliverOrg == null) {
                            this.getView()
                                .showTipNotification(ResManager.loadKDString("请选择发货组织。", "DeliverNoticePlugin_0",
                                    "scmc-sm-formplugin", new Object[0]));
                            e.setCancel(true);
                            break;
                        }
                        // Uses the accounting-organisation range of the delivery organisation.
                        // When the range is null or empty, the list falls back to every
                        // organisation flagged fisaccounting instead of showing nothing.
                        List<Long> ownerArray = SalesOrgHelper.getAccountOrgRange((Long)deliverOrg.getPkValue());
                        if (ownerArray == null || ownerArray.size() == 0) {
                            QFilter ownerFilter = new QFilter("fisaccounting", "=", true);
                            showParameter.getListFilterParameter().setFilter(ownerFilter);
                        } else {
                            QFilter ownerFilter = new QFilter("id", "in", ownerArray);
                            showParameter.getListFilterParameter().setFilter(ownerFilter);
                        }
                    } else if (OwnerTypeEnum.SUPPLIER.getValue().equals(bill.getValue("ownertype", rowIndex))) {
                        // Supplier owners are filtered on VMI use, status, enable flag and
                        // supplier status number. All of these work together with the
                        // organisation-scoped base-data filter built below.
                        QFilter q1 = new QFilter("enablevmi", "=", true);// 供应商库存管理
                        QFilter q2 = new QFilter("status", "=", "C");// 已审核
                        QFilter q3 = new QFilter("enable", "=", "1"); // 已启用
                        QFilter q4 = new QFilter("supplier_status.number", "=", "ZCGYS");// 作为供应商
                        // The base-data visibility filter is built from the header sales
                        // organisation "org", not the delivery organisation. The false argument is
                        // passed through to BaseDataHelper unchanged.
                        QFilter q5 =
                            BaseDataHelper.getBaseDataFilterByOrg(OwnerTypeEnum.SUPPLIER.getValue(), (Long)org.getPkValue(), false);
                        // setQFilters replaces the whole extra-filter list with these five
                        // conditions, so any extra filters added earlier to this list are dropped.
                        showParameter.getListFilterParameter().setQFilters(Arrays.asList(q1, q2, q3, q4, q5));
                    }
                    break;
                }
                // Stock-keeper groups are limited to inventory-type operator groups visible to the
                // delivery organisation. Unlike deliveroperator, this case does not require the
                // groups to be enabled.
                case "invgroup": {
                    if (deliverOrg == null) {
                        this.getView()
                            .showTipNotification(ResManager.loadKDString("请选择发货组织。", "DeliverNoticePlugin_0",
                                "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                        break;
                    }
                    QFilter qFilter01 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", (Long)deliverOrg.getPkValue());
                    QFilter qFilter02 = new QFilter("operatorgrouptype", "=", OperatorGrpTypeEnum.INVENTORYGRP.getValue());// 仓管员组
                    Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup", new QFilter[] {qFilter01, qFilter02});
                    // The map returned by loadFromCache is keyed by primary key. The keys are cast
                    // to Long and become the id list for the "in" filter.
                    List<Long> operatorGrps = new ArrayList<>(map.size());
                    map.forEach((key, value) -> operatorGrps.add((Long)key));
                    showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", operatorGrps));
                    break;
                }
                // Two-step lookup: first the enabled inventory groups visible to the delivery
                // organisation, then every bd_operator row whose operatorgrpid is one of those
                // group keys. The operator ids are what the picker shows.
                case "deliveroperator": {
                    if (deliverOrg == null) {
                        this.getView()
                            .showTipNotification(ResManager.loadKDString("请选择发货组织。", "DeliverNoticePlugin_0",
                                "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                        break;
                    }
                    // Same group query as invgroup, plus the enable condition in qFilter3.
                    QFilter qFilter1 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", (Long)deliverOrg.getPkValue());
                    QFilter qFilter2 = new QFilter("operatorgrouptype", "=", OperatorGrpTypeEnum.INVENTORYGRP.getValue());// 仓管员组
                    QFilter qFilter3 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()); // 已启用
                    Map<Object, DynamicObject> maps = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup", new QFilter[] {qFilter1, qFilter2, qFilter3});
                    QFilter qFilter11 = new QFilter("operatorgrpid", "in", maps.keySet());
                    Map<Object, DynamicObject> mapOperators =
                        BusinessDataServiceHelper.loadFromCache("bd_operator", new QFilter[] {qFilter11});
                    List<Long> operators = new ArrayList<>(mapOperators.size());
                    mapOperators.forEach((key, value) -> operators.add((Long)key));
                    // The picker is restricted to operator-row ids, not user ids. changeOperator
                    // later reads operatorid and operatorgrpid from the chosen row.
                    showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", operators));
                    break;
                }
                case "customer": {
                    // Customers must have "1" somewhere in bizfunction. The like pattern matches
                    // the character at any position of that field.
                    QFilter bizfunction = new QFilter("bizfunction", "like", "%1%");// 客户
                    QFilter customerFilter = bizfunction;
                    // 如果是寄售转销售
                    if (bizType != null && "230".equals(bizType.getString("number"))) {
                        // For business type "230", the consignment condition is and-ed with the
                        // bizfunction filter. The combined filter is appended once.
                        QFilter consignment = new QFilter("consignment", "=", true);// 是否寄售客户
                        customerFilter = customerFilter.and(consignment);
                    }
                    showParameter.getListFilterParameter().getQFilters().add(customerFilter);
                    break;
                }
                case "reccustomer": {
                    // Receiving customers are limited to blockedshipment "0". The condition is
                    // appended, so other list filters stay in place.
                    QFilter blockedshipment = new QFilter("blockedshipment", "=", "0");
                    showParameter.getListFilterParameter().getQFilters().add(blockedshipment);
                    break;
                }
                case "deliverorg":
                    // The delivery organisation picker needs the header sales organisation first.
                    // No filter is added here; the case only cancels when org is missing.
                    if (org == null) {
                        this.getView()
                            .showTipNotification(ResManager.loadKDString("请选择销售组织。", "DeliverNoticePlugin_3",
                                "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                    }
                    break;
                case "deliverdept":
                    if (deliverOrg == null) {
                        this.getView()
                            .showTipNotification(ResManager.loadKDString("请选择发货组织。", "DeliverNoticePlugin_0",
                                "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                        break;
                    }
                    // 选择权限过滤的部门
                    DeptF7Helper.beforeDept(showParameter, bill.getDataEntity(), "deliverdept");
                    // DeptF7Helper receives the whole bill data entity and the field key, and
                    // applies the department filter itself.
                    break;
                case "inspectorg":
                    // The inspection organisation picker only checks that a delivery organisation
                    // exists and adds no filter.
                    if (deliverOrg == null) {
                        this.getView()
                            .showTipNotification(ResManager.loadKDString("请选择发货组织。", "DeliverNoticePlugin_0",
                                "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                    }
                    break;
                case "pricelist": {
                    // Price lists depend on the ordering customer, so the picker is cancelled
                    // until one is set. The customer case in propertyChanged clears pricelist
                    // whenever the customer changes.
                    DynamicObject customer = (DynamicObject)this.getModel().getValue("customer");
                    if (customer == null) {
                        this.getView()
                            .showTipNotification(ResManager.loadKDString("请选择订货客户。", "DeliverNoticePlugin_6",
                                "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                        break;
                    }
                    // The filter is computed from the full bill entity with lazy loading forced
                    // on, so PriceListF7Helper can read any header or entry field it needs.
                    showParameter.getListFilterParameter().setFilter(PriceListF7Helper.getPriceListFilter(this.getModel().getDataEntity(true)));
                    break;
                }

                case "entrysettleorg": // 设置结算财务组织过滤条件
                    // The helper applies the settlement-organisation range straight to
                    // showParameter, using the sales organisation's id. This assumes org is
                    // already set.
                    SalesOrgHelper.getAccountSettleOrgRange(showParameter, (Long)org.getPkValue());
                    break;

                case "billtype":
                    // 过滤单据类型
                    filterBillType(showParameter);
                    // The listed bill type can only be narrowed here; the current value is left as
                    // it is.
                    break;

                case "biztype":
                    // 过滤业务类型
                    filterBizType(showParameter);
                    // This works together with checkBizOrBillType and afterImportData, which
                    // reject the same business type when bills are copied or imported.
                    break;
                default:
                    break;
            }
        } finally {
            if (tracer != null) {
                tracer.close();
            }
        }

    }

    // 数据包加载和普通新增监听（创建新数据时触发）
    @Override
    public void afterCreateNewData(EventObject e) {
        // For a new bill, the order is: header operator defaults from the delivery organisation,
        // then per-row defaults for rows already present, then owner type forced across rows, then
        // invoice visibility.
        TraceSpan tracer = Tracer.create("DeliverNoticePlugin", "afterCreateNewData");
        try {
            // Needs org, billtype and deliverorg to be present already. Otherwise it returns
            // without touching the operator fields.
            initDeliverOrgDefaultValue();
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            // Only rows created together with the new data are covered here. Rows added later go
            // through afterAddRow, which calls the same initNewDataEntry.
            int entryRowCount = this.getModel().getEntryRowCount("billentry");
            for (int i = 0; i < entryRowCount; i++) {
                initNewDataEntry(i, org);
            }
            // Applies the business-type domain rule to ownertype on every row, so all rows agree
            // with the header.
            this.setOwnerTypeDefault();
            // 给发票字段设置默认可见不可见
            setInvoiceVisible();
        } finally {
            if (tracer != null) {
                tracer.close();
            }
        }
    }

    /**
     * 导入数据后，补齐业务信息
     * 
     * @param e
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        // After an import, the bill is rejected when its business type number is "250". Otherwise
        // business information is completed only when the creation type is the API type; other
        // imports keep their values as they are.
        DynamicObject bill = this.getModel().getDataEntity(true);
        if (bill == null) {
            return;
        }

        // The cancel message goes into the import result through setCancelMessages, not through a
        // view notification, because an import may run without an open form.
        if (isProjectSalBizType(bill)) {
            String errorMsg = ResManager.loadKDString("项目销售类型的发货通知单不允许新增。", "DeliverNoticePlugin_7", "scmc-sm-formplugin", new Object[0]);
            e.setCancel(true);
            e.setCancelMessages(0, 0, Collections.singletonList(errorMsg));
            return;
        }

        // billcretype records how the bill was created. BillImportHelper.isApi decides from it
        // whether completion runs.
        String billCreType = bill.getString("billcretype");
        // api类型触发补齐业务信息
        if (!BillImportHelper.isApi(billCreType)) {
            // Non-API imports end here, with no completion step.
            return;
        }

        // 补齐业务信息
        DeliverNoticeBillHelper.completeBillInfo(Collections.singletonList(bill));
    }

    /**
     * 是否是项目销售类型的发货通知单
     * 
     * @param bill
     * @return
     */
    private boolean isProjectSalBizType(DynamicObject bill) {
        // A missing business type is turned into an empty string, so a bill without one is never
        // treated as this type.
        DynamicObject bizType = bill.getDynamicObject("biztype");
        String bizNumber = bizType != null ? bizType.getString("number") : "";
        return "250".equals(bizNumber);
    }

    // 数据包复制监听
    @Override
    public void afterCopyData(EventObject e) {
        // A copied bill must not carry the source bill's invoiced amounts. invqty and invbaseqty
        // are reset to zero on every row after the copy.
        TraceSpan tracer = Tracer.create("DeliverNoticePlugin", "afterCopyData");
        try {
            int entryRowCount = this.getModel().getEntryRowCount("billentry");
            // 设置己发货数量=0
            for (int i = 0; i < entryRowCount; i++) {
                // Both the unit quantity and the base quantity are zeroed, so the pair stays
                // consistent.
                this.getModel().setValue("invqty", BigDecimal.ZERO, i);
                this.getModel().setValue("invbaseqty", BigDecimal.ZERO, i);
            }
        } finally {
            if (tracer != null) {
                tracer.close();
            }
        }
    }

    /**
     *
     * 项目销售类型的发货通知单不允许复制
     *
     * @param model
     * @param view
     * @param args
     */
    private void checkBizOrBillType(IDataModel model, IFormView view, BeforeDoOperationEventArgs args) {
        // Blocks copying when either the business type number is "250" or the bill type number is
        // "sm_delivernotice_PROJ_BT_S". Null business or bill types are treated as empty strings,
        // so missing values never block.
        DynamicObject bizType = (DynamicObject)model.getValue("biztype");
        String bizNumber = bizType != null ? bizType.getString("number") : "";

        DynamicObject billType = (DynamicObject)model.getValue("billtype");
        String billNumber = billType != null ? billType.getString("number") : "";

        // Either match alone is enough. The error notification is shown and the operation is
        // cancelled, but the caller continues with its own checks.
        if ("250".equals(bizNumber) || "sm_delivernotice_PROJ_BT_S".equals(billNumber)) {
            view.showErrorNotification(ResManager.loadKDString("项目销售类型的发货通知单不允许新增。", "DeliverNoticePlugin_7",
                "scmc-sm-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Only billentry additions are handled. Every new row gets the same defaults as a new
        // bill's rows. Under kit sales, enable states are set first and then child rows copy their
        // parent's delivery fields.
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        TraceSpan tracer = Tracer.create("DeliverNoticePlugin", "afterAddRow: " + entryName);
        try {
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            // Row indices are collected while initialising, so the kit steps below can work on
            // exactly the rows that were just added.
            if ("billentry".equals(entryName)) {
                List<Integer> rowIndexList = new ArrayList<>(8);
                for (RowDataEntity rowDataEntity : rowDataEntities) {
                    int rowIndex = rowDataEntity.getRowIndex();
                    rowIndexList.add(rowIndex);
                    // The header sales organisation read once above is passed into each row's
                    // owner default.
                    initNewDataEntry(rowIndex, org);
                }
                // 启用了套件销售，要设置子件发货字段的控制状态和默认值
                if (KitSalesHelper.isKitSale(getPageCache(), this.getModel().getDataEntityType().getName())) {
                    // Both kit calls only touch rows whose producttype is KITCHILD. Parent and
                    // standard rows in the list are ignored.
                    setKitColumnEnable(rowIndexList);
                    setKitDeliverColumnDefault(rowIndexList);
                }
            }
        } finally {
            if (tracer != null) {
                tracer.close();
            }
        }
    }

    /**
     * Central change dispatcher. The whole switch is skipped unless the first entry of the change
     * set is a real change, so it expects a non-empty change set. Several cases then loop over
     * every change entry by its row index.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 获得字段名
        String fieldKey = e.getProperty().getName();
        // 改变字段数组
        ChangeData[] changeSet = e.getChangeSet();
        // The row count is taken before tracing starts. The deliverorg case uses it both to size
        // its list and to loop over rows.
        int entryRowCount = this.getModel().getEntryRowCount("billentry");
        TraceSpan tracer = Tracer.create("DeliverNoticePlugin", "propertyChanged: " + e.getProperty().getName());
        try {
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            // 原始值和变化值是否不同，不同true
            if (CommonUtils.isRealChanged(changeSet[0])) {
                // Cases either clear dependent fields, recompute quantity bounds, or copy a kit
                // parent's value to its children. Writes to other fields may come back into this
                // method under their own keys.
                switch (fieldKey) {
                    // A new delivery organisation invalidates its dependents: the header
                    // stock-keeper group and operator are cleared, and each row is re-pointed and
                    // reset below.
                    case "deliverorg":
                        Object newValue = changeSet[0].getNewValue();
                        List<RowDataEntity> rows = new ArrayList<>(entryRowCount);
                        DynamicObject deliverorg = (DynamicObject)changeSet[0].getNewValue();
                        // invgroup and deliveroperator were chosen from lists scoped to the old
                        // delivery organisation, so they are cleared rather than kept.
                        this.getModel().setValue("invgroup", null);
                        this.getModel().setValue("deliveroperator", null);
                        for (int i = 0; i < entryRowCount; i++) {
                            // Only a cleared delivery organisation empties the row's inspection
                            // organisation. A changed but non-null one leaves it alone.
                            if (deliverorg == null) {
                                this.getModel().setValue("inspectorg", null, i);
                            }
                            this.getModel().setValue("e_deliverorg", newValue, i);
                            // Warehouse lists are scoped to the delivery organisation, so each
                            // row's warehouse is reset. The row's e_deliverorg takes the new value
                            // on the line above.
                            this.getModel().setValue("warehouse", null, i);
                            // The row owner is recomputed from the sales organisation and the
                            // delivery organisation now stored in the model.
                            SalesOrgHelper.setOwner(i, this.getModel(), org, (DynamicObject)this.getModel().getValue("deliverorg"), getPageCache());
                            // 行默认批号启用
                            RowDataEntity rowDataEntity = new RowDataEntity(i, this.getModel().getEntryRowEntity("billentry", i));
                            rows.add(rowDataEntity);
                        }
                        // Lot enable state is refreshed for all rows at once, after every row has
                        // been updated.
                        LotCacheHelper.setLotEnable(rows, this.getView(), this.getPageCache());
                        break;
                    // First sets or zeroes each changed row's delivery rates. Then, for kit parent
                    // rows, pushes the new iscontrolqty value to all of their child rows.
                    case "iscontrolqty":
                        // 根据是否发货控制设置发货比例上限和下限
                        changeIsControlQty(changeSet);
                        // 默认设置套件主件明细中的发货控制
                        if (KitSalesHelper.isKitSale(getPageCache(), this.getModel().getDataEntityType().getName())) {
                            // Every entry in the change set is walked here, whereas the outer
                            // real-change test only looked at the first entry.
                            for (int i = 0; i < changeSet.length; i++) {
                                int parentRowIndex = changeSet[i].getRowIndex();
                                String productType = (String)this.getModel().getValue("producttype", parentRowIndex);
                                if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                                    // The children are found through the parent's kitpid. A parent
                                    // without children gets an empty list, and
                                    // setKitDeliverColumnValue returns on it.
                                    List<Integer> childIndexList = this.getAllChildEntry(parentRowIndex);
                                    // 设置明细中子件的默认值
                                    setKitDeliverColumnValue(childIndexList, parentRowIndex, "iscontrolqty");
                                }
                            }
                        }
                        break;
                    // A new material invalidates the four quantity bounds, so they are set to
                    // null. They are only recomputed later, when qty, unit or a rate changes.
                    case "material":
                        for (int i = 0; i < changeSet.length; i++) {
                            int row = changeSet[i].getRowIndex();
                            // The bounds are cleared even when the material is cleared to null.
                            this.getModel().setValue("deliverqtydown", null, row);
                            this.getModel().setValue("deliverqtyup", null, row);
                            this.getModel().setValue("deliverbaseqtydown", null, row);
                            this.getModel().setValue("deliverbaseqtyup", null, row);
                            // 物料改变后，明细行发货比例取物料的发货比例
                            if (changeSet[i].getNewValue() != null) {
                                DynamicObject material = (DynamicObject)changeSet[i].getNewValue();

                                // iscontrolqty is copied from the material. The material's rates
                                // are copied only when it is true; when false, the row keeps its
                                // current rates here.
                                boolean isControlQty = material.getBoolean("iscontrolqty");
                                this.getModel().setValue("iscontrolqty", isControlQty, row);
                                if (isControlQty) {
                                    BigDecimal delieveRateUp = material.getBigDecimal("dlivrateceiling");
                                    BigDecimal delieveRateDown = material.getBigDecimal("dlivratefloor");
                                    this.getModel().setValue("deliverrateup", delieveRateUp, row);
                                    this.getModel().setValue("deliverratedown", delieveRateDown, row);

                                }
                            }
                            // Under kit sales, the row's enable state is recomputed, since its
                            // producttype may have changed. If it is a child, it then copies its
                            // parent's delivery fields.
                            if (KitSalesHelper.isKitSale(getPageCache(), this.getModel().getDataEntityType().getName())) {
                                this.setOneKitColumnEnable(row);
                                // 设置默认值(如果是子件就设置对应默认值)
                                this.setKitDeliverColumnDefault(Collections.singletonList(row));
                            }
                        }

                        break;
                    // qty and auxqty share handling. Each really changed row gets its bounds
                    // recomputed, is queued for a lot-enable refresh when it crosses zero, and
                    // under kit sales its children's quantities are recomputed.
                    case "qty":
                    case "auxqty":
                        // Only rows whose quantity crosses zero are queued. Example: 5 to 0 and 0
                        // to 3 are queued, 5 to 7 is not. A null value counts as 0.
                        List<RowDataEntity> qtyRows = new ArrayList<>(); // 发货数量改变必须设置批号属性
                        for (int i = 0; i < changeSet.length; i++) {
                            if (CommonUtils.isRealChanged(changeSet[i])) {
                                int row = changeSet[i].getRowIndex();
                                // 设置发货数量的上限和下限
                                deliverUpAndDown(row);
                                // The casts assume BigDecimal values. For an auxqty change these
                                // are the auxiliary quantities being tested for zero.
                                BigDecimal newQty = (BigDecimal)changeSet[i].getNewValue();
                                BigDecimal oldQty = (BigDecimal)changeSet[i].getOldValue();
                                if (newQty == null) {
                                    newQty = BigDecimal.ZERO;
                                }
                                if (oldQty == null) {
                                    oldQty = BigDecimal.ZERO;
                                }
                                // 数量不为0-->0
                                if (BigDecimal.ZERO.compareTo(newQty) == 0) {
                                    // New quantity is zero, whatever the old one was.
                                    RowDataEntity rowDataEntity = new RowDataEntity(row, this.getModel().getEntryRowEntity("billentry", row));
                                    qtyRows.add(rowDataEntity);
                                    // 数量0-->不为0
                                } else if (BigDecimal.ZERO.compareTo(oldQty) == 0) {
                                    // Old quantity was zero and the new one is not. Both paths add
                                    // the same row entity.
                                    RowDataEntity rowDataEntity = new RowDataEntity(row, this.getModel().getEntryRowEntity("billentry", row));
                                    qtyRows.add(rowDataEntity);
                                }
                                // calcChildRowQty only acts when this row is a kit parent with the
                                // KIT transfer model.
                                if (KitSalesHelper.isKitSale(getPageCache(), this.getModel().getDataEntityType().getName())) {
                                    // 计算组件数量
                                    calcChildRowQty(row);
                                }
                            }

                        }
                        // One refresh call covers every queued row. With an empty list, the helper
                        // receives no rows.
                        LotCacheHelper.setLotEnable(qtyRows, this.getView(), this.getPageCache());
                        break;
                    // A bill type change re-applies owner-type defaults and editability and
                    // re-evaluates invoice-field visibility. Invoice visibility depends only on
                    // the bill type.
                    case "billtype":
                        // 货主默认值
                        this.setOwnerTypeDefault();
                        // 货主是否可编辑
                        this.setOwnerTypeEnable();
                        // 给发票字段设置默认可见不可见
                        setInvoiceVisible();
                        break;
                    // Business type and sales organisation changes re-apply owner-type defaults
                    // and editability for every row.
                    case "biztype":
                    case "org":

                        // 货主默认值
                        this.setOwnerTypeDefault();
                        // 货主是否可编辑
                        this.setOwnerTypeEnable();
                        break;
                    // Owner type must never be empty. An empty new value is rolled back to the old
                    // one; any other value clears the row's owner, because the owner F7 filter
                    // depends on the type.
                    case "ownertype":
                        for (int i = 0; i < changeSet.length; i++) {
                            // Null and the empty string are both treated as empty.
                            if (changeSet[i].getNewValue() == null || "".equals(changeSet[i].getNewValue())) {
                                // 类型为空,把货主类型恢复初始值
                                PropertyChangeHelper.stopPropertyChange(getPageCache());
                                // The stop/release pair around this write keeps the restored value
                                // from being handled as a new ownertype change. Without it, the
                                // owner would be cleared anyway.
                                this.getModel().setValue("ownertype", changeSet[i].getOldValue(), changeSet[i].getRowIndex());
                                PropertyChangeHelper.releasePropertyChange(getPageCache());
                            } else {
                                // Owner is cleared per changed row, so the user picks an owner
                                // that matches the new type.
                                this.getModel().setValue("owner", null, changeSet[i].getRowIndex());
                            }

                        }
                        break;
                    // 单位修改
                    case "unit":
                        // A unit change alters the quantities used for the bounds, so each row is
                        // recomputed. Kit parents also recompute their children's quantities.
                        for (int i = 0; i < changeSet.length; i++) {
                            int row = changeSet[i].getRowIndex();
                            // 设置上下限
                            deliverUpAndDown(row);
                            if (KitSalesHelper.isKitSale(getPageCache(), this.getModel().getDataEntityType().getName())) {
                                // 计算组件数量
                                calcChildRowQty(row);
                            }
                        }
                        break;
                    // A rate change recomputes that row's quantity bounds. A kit parent also
                    // copies the changed field, up or down, to all of its children.
                    case "deliverrateup":
                    case "deliverratedown":
                        for (int i = 0; i < changeSet.length; i++) {
                            int row = changeSet[i].getRowIndex();
                            // 设置上下限
                            deliverUpAndDown(row);
                            // 同步子组件的相应属性
                            if (KitSalesHelper.isKitSale(getPageCache(), this.getModel().getDataEntityType().getName())) {
                                // Same index as row. fieldKey is passed on so that only the rate
                                // that actually changed is copied.
                                int parentRowIndex = changeSet[i].getRowIndex();
                                String productType = (String)this.getModel().getValue("producttype", parentRowIndex);
                                if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                                    List<Integer> childIndexList = this.getAllChildEntry(parentRowIndex);
                                    // 设置明细中子件的默认值
                                    setKitDeliverColumnValue(childIndexList, parentRowIndex, fieldKey);
                                }
                            }
                        }
                        break;
                    // Only the first change entry is used, since deliveroperator is a header
                    // field.
                    case "deliveroperator":// 仓管员和部门联动
                        changeOperator((DynamicObject)changeSet[0].getNewValue());
                        break;
                    // Price lists are filtered by customer, so a new customer invalidates the
                    // selected one.
                    case "customer":
                        this.getModel().setValue("pricelist", null);
                        break;
                    case "kittransfermodel":// 转套件资料后续处理

                        // When a parent's transfer model really changes, the children's
                        // delivery-date editability follows the new model, and the children copy
                        // the parent's date, control flag and rates.
                        if (KitSalesHelper.isKitSale(getPageCache(), this.getModel().getDataEntityType().getName())) {
                            for (int i = 0; i < changeSet.length; i++) {
                                if (CommonUtils.isRealChanged(changeSet[i])) {
                                    int parentRowIndex = changeSet[i].getRowIndex();
                                    String productType = (String)this.getModel().getValue("producttype", parentRowIndex);
                                    if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                                        List<Integer> childIndexList = this.getAllChildEntry(parentRowIndex);
                                        // 启用、不启用发货控制子组件、计划交货日期
                                        String kitTransferModel =
                                            changeSet[i].getNewValue() == null ? null : changeSet[i].getNewValue().toString();
                                        // The new model is passed explicitly, because the child
                                        // rows may not hold it yet. A null new value leaves the
                                        // date field's enable state as it was.
                                        this.setChildDeliverColumnEnable(childIndexList, kitTransferModel);
                                        // 设置明细中子件的默认值
                                        this.setKitDeliverColumnDefault(childIndexList, parentRowIndex);
                                    }
                                }
                            }
                        }
                        break;
                    // A parent's planned delivery date is copied to each of its children. This is
                    // the same value the KIT model locks on children.
                    case "deliverydate1":// 套件主件计划交货日期修改
                        if (KitSalesHelper.isKitSale(getPageCache(), this.getModel().getDataEntityType().getName())) {
                            for (int i = 0; i < changeSet.length; i++) {
                                if (CommonUtils.isRealChanged(changeSet[i])) {
                                    int parentRowIndex = changeSet[i].getRowIndex();
                                    String productType = (String)this.getModel().getValue("producttype", parentRowIndex);
                                    if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                                        List<Integer> childIndexList = this.getAllChildEntry(parentRowIndex);
                                        // 子件计划交货日期与主件一致
                                        setKitDeliverColumnValue(childIndexList, parentRowIndex, "deliverydate1");
                                    }
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        } finally {
            if (tracer != null) {
                tracer.close();
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // After save, owner-type editability is reapplied. After a failed submit, the entry grid
        // is refreshed so that it matches the model.
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        switch (operateKey) {
            case "save":
                this.setOwnerTypeEnable();
                break;
            case "submit":
                // Only a failed submit refreshes the grid. A successful submit does nothing here.
                boolean isSuccess = e.getOperationResult().isSuccess();
                if (!isSuccess) {
                    this.getView().updateView("billentry");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 根据是否发货控制来设置/清空发货比例上限和下限
     * 
     * @param changeSet
     */
    private void changeIsControlQty(ChangeData[] changeSet) {
        // Only Boolean new values are handled; any other type is skipped. true loads the
        // material's ceiling and floor rates, false zeroes both rates.
        for (int i = 0; i < changeSet.length; i++) {
            ChangeData changeData = changeSet[i];
            Object newValue = changeData.getNewValue();
            int rowIndex = changeData.getRowIndex();
            IDataModel model = this.getModel();
            // When true but the row has no material, the rates are left as they are.
            if (newValue instanceof Boolean) {
                boolean isControlQty = ((Boolean)newValue).booleanValue();
                if (isControlQty) {
                    DynamicObject material = (DynamicObject)model.getValue("material", rowIndex);
                    if (material != null) {
                        BigDecimal deliverRateUp = material.getBigDecimal("dlivrateceiling");
                        BigDecimal deliverRateDown = material.getBigDecimal("dlivratefloor");
                        model.setValue("deliverrateup", deliverRateUp, rowIndex);
                        model.setValue("deliverratedown", deliverRateDown, rowIndex);
                    }
                } else {
                    // Turning control off zeroes both rates, so deliverUpAndDown then gives bounds
                    // equal to the quantity. Example: qty 50 gives up 50 and down 50.
                    model.setValue("deliverrateup", BigDecimal.ZERO, rowIndex);
                    model.setValue("deliverratedown", BigDecimal.ZERO, rowIndex);
                }
            }
        }
    }

    // 根据发货组织初始化当前用户对应的仓管员、部门和仓管员组
    private void initDeliverOrgDefaultValue() {
        // Defaults the header operator to the current user when that user belongs to an enabled
        // inventory group of the delivery organisation. When no such operator row is found,
        // operator, department and group are cleared and invgroup is locked.
        IDataModel model = this.getModel();
        // 销售组织
        DynamicObject org = (DynamicObject)model.getValue("org");
        // 单据类型
        DynamicObject billType = (DynamicObject)model.getValue("billtype");
        if (org == null || billType == null) {
            return;
        }
        // 发货组织
        DynamicObject deliverOrgObj = (DynamicObject)model.getValue("deliverorg");
        Long deliverOrg = deliverOrgObj == null ? null : (Long)deliverOrgObj.getPkValue();
        // A primary key of 0 is treated the same as no delivery organisation.
        if (deliverOrg == null || deliverOrg == 0L) {
            return;
        }

        // The current user is the one who opened the form, so the defaults are per user.
        long userID = UserServiceHelper.getCurrentUserId();
        String operatorGrpType = OperatorGrpTypeEnum.INVENTORYGRP.getValue();

        QFilter qFilter01 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", deliverOrg);
        QFilter qFilter02 = new QFilter("operatorgrouptype", "=", operatorGrpType);
        QFilter qFilter03 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        // When no enabled inventory group is visible to the delivery organisation, the method
        // returns without clearing anything, so earlier values stay.
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup", new QFilter[] {qFilter01, qFilter02, qFilter03});
        if (map.size() == 0) {
            return;
        }
        // The operator row must belong to one of those groups, point at the current user and not
        // be flagged invalid.
        QFilter qFilter11 = new QFilter("operatorgrpid", "in", map.keySet());
        QFilter qFilter12 = new QFilter("operatorid", "=", userID);
        QFilter qFilter13 = new QFilter("invalid", "=", Boolean.FALSE);
        // Only these operator fields are loaded; the group id is read from operatorgrpid below.
        DynamicObject operator = BusinessDataServiceHelper.loadSingle("bd_operator",
            "operatorid,operatornumber,operatorname,operatorgrpid,opergrpnumber,opergrpname,opergrptype",
            new QFilter[] {qFilter11, qFilter12, qFilter13});

        if (!CommonUtils.isNull(operator)) {

            // The header stores the operator row's id, matching the ids offered by the
            // deliveroperator F7, not the user id.
            this.getModel().setValue("deliveroperator", operator.getLong("id"));
            // The department is the user's main organisation, not a value taken from the operator
            // row.
            Long deptId = UserServiceHelper.getUserMainOrgId(userID);
            this.getModel().setValue("deliverdept", deptId);
            this.getModel().setValue("invgroup", operator.getLong("operatorgrpid"));
            this.getView().setEnable(Boolean.TRUE, new String[] {"invgroup"});
        } else {

            // Same clear-and-lock path as changeOperator when no operator is given.
            this.getModel().setValue("deliveroperator", null);
            this.getModel().setValue("deliverdept", null);
            this.getModel().setValue("invgroup", null);
            this.getView().setEnable(Boolean.FALSE, new String[] {"invgroup"});
        }
    }

    // 设置发货组织和占位字段的状态
    private void setUIDeliverOrgStatus() {
        // Exactly one of the two panels is visible: the add panel when no delivery organisation is
        // set, the change panel otherwise.
        IDataModel model = this.getModel();
        if (model.getValue("deliverorg") != null) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"adddeliverpanel"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"changedeliverpanel"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[] {"adddeliverpanel"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"changedeliverpanel"});
        }
    }

    /**
     * 设置数据默认值（新增）
     * 
     * @param rowIndex
     * @param org
     */
    private void initNewDataEntry(int rowIndex, DynamicObject org) {
        // Every row copies the header delivery organisation into e_deliverorg. Domain "6" business
        // types make the owner type supplier without choosing an owner. Otherwise the owner type
        // is organisation, and an owner is filled in only when the row has none.
        Object deliverOrg = this.getModel().getValue("deliverorg");
        this.getModel().setValue("e_deliverorg", deliverOrg, rowIndex);
        DynamicObject bizType = (DynamicObject)this.getModel().getValue("biztype");
        // Matches the domain rule in setOwnerTypeDefault and in the material F7, so row defaults
        // and picker filters agree.
        if (bizType != null && "6".equals(bizType.getString("domain"))) {// 默认供应商
            this.getModel().setValue("ownertype", OwnerTypeEnum.SUPPLIER.getValue(), rowIndex);
        } else {
            this.getModel().setValue("ownertype", OwnerTypeEnum.ORG.getValue(), rowIndex);
            // An owner already on the row, for example from a copy or a push, is kept.
            if (this.getModel().getValue("owner", rowIndex) == null) {
                SalesOrgHelper.setOwner(rowIndex, this.getModel(), org, (DynamicObject)this.getModel().getValue("deliverorg"), getPageCache());
            }
        }
    }

    /**
     * 设置发货数量上限和下限
     * 
     * @param row
     */
    private void deliverUpAndDown(int row) {
        // Bounds come from qty and baseqty. Without a positive quantity, all four bounds are zero.
        // Pushed rows with a source get bounds equal to the quantity. Otherwise the bounds are the
        // quantity scaled by the rates, read as percentages.
        BigDecimal qty = (BigDecimal)this.getModel().getValue("qty", row);
        BigDecimal baseQty = (BigDecimal)this.getModel().getValue("baseqty", row);
        Object sourceBillID = this.getModel().getValue("srcbillid", row);
        Object sourceBillEntryID = this.getModel().getValue("srcbillentryid", row);

        // A null, zero or negative quantity goes to the else branch, which zeroes all four bounds.
        if (qty != null && qty.compareTo(BigDecimal.ZERO) > 0) {// 数量大于0
            // 存在源单且为下推生成时，上下限等于数量
            if (((sourceBillID != null && !Long.valueOf(0).equals(sourceBillID))
                || (sourceBillEntryID != null && !Long.valueOf(0).equals(sourceBillEntryID))) && this.isDraw()) {
                // A non-zero source bill id or source entry id, together with a pushed bill, makes
                // both bounds equal to the quantity. Example: qty 40 gives up 40 and down 40, and
                // rates are ignored.
                this.getModel().setValue("deliverqtydown", qty, row);
                this.getModel().setValue("deliverqtyup", qty, row);
                this.getModel().setValue("deliverbaseqtydown", baseQty, row);
                this.getModel().setValue("deliverbaseqtyup", baseQty, row);
            } else {
                // The rates are percentages. Both are needed below, as is baseqty, for the
                // base-unit bounds.
                BigDecimal deliverrateup = (BigDecimal)this.getModel().getValue("deliverrateup", row);
                BigDecimal deliverratedown = (BigDecimal)this.getModel().getValue("deliverratedown", row);
                // up = qty × (100 + rate) / 100. Example: qty 200, up rate 10 gives 200 × 110 /
                // 100 = 220. A down rate of 5 gives 200 × 95 / 100 = 190. Dividing by 100 always
                // gives an exact decimal, so no scale is needed.
                BigDecimal deliverqtyup = qty.multiply(new BigDecimal(100).add(deliverrateup)).divide(new BigDecimal(100)); // 数量的上限
                BigDecimal deliverbaseqtyup = baseQty.multiply(new BigDecimal(100).add(deliverrateup)).divide(new BigDecimal(100));
                BigDecimal deliverqtydown = qty.multiply(new BigDecimal(100).subtract(deliverratedown)).divide(new BigDecimal(100));
                BigDecimal deliverbaseqtydown = baseQty.multiply(new BigDecimal(100).subtract(deliverratedown)).divide(new BigDecimal(100));

                this.getModel().setValue("deliverqtyup", deliverqtyup, row);
                this.getModel().setValue("deliverbaseqtyup", deliverbaseqtyup, row);

                this.getModel().setValue("deliverqtydown", deliverqtydown, row);
                this.getModel().setValue("deliverbaseqtydown", deliverbaseqtydown, row);

            }

        } else {
            // Zero rather than null, so bounds are always numeric after this method, unlike the
            // material case, which nulls them.
            this.getModel().setValue("deliverqtyup", BigDecimal.ZERO, row);
            this.getModel().setValue("deliverbaseqtyup", BigDecimal.ZERO, row);

            this.getModel().setValue("deliverqtydown", BigDecimal.ZERO, row);
            this.getModel().setValue("deliverbaseqtydown", BigDecimal.ZERO, row);
        }
    }

    /**
     * Whether the bill was pushed from a source is computed once per page. The answer is stored as
     * "true" or "false" under "isdraw" in the page cache and reused afterwards.
     */
    private boolean isDraw() {
        // An empty or missing cache value means it has not been computed yet.
        String isDrawCache = this.getPageCache().get("isdraw");
        // 如果缓存中"isdraw"不为空，则返回对应的布尔值
        if (StringUtils.isNotEmpty(isDrawCache)) {
            return Boolean.parseBoolean(isDrawCache);
        }

        // 如果"isdraw"为空，则调用getIsDraw()来判断是否是引单情况
        boolean isDraw = this.getIsDraw();
        // 将getIsDraw()返回的结果存入缓存
        this.getPageCache().put("isdraw", String.valueOf(isDraw));
        // 返回getIsDraw()的布尔值
        return isDraw;
    }

    /**
     * 判断是否是下推的单据
     * 
     * @return boolean
     */
    private boolean getIsDraw() {
        // 当前单据的FormId
        String formId = this.getView().getEntityId();
        // Reads the link set of this form's entity. When there is no link configuration, the bill
        // cannot have a source and the answer is false.
        LinkSetElement linkSet = ConvertMetaServiceHelper.loadLinkSet(formId);
        if (linkSet == null || linkSet.getItems() == null || linkSet.getItems().isEmpty()) {
            return false;
        }
        // The bill is parsed into extended entities so that link rows can be found by the entity
        // key named in each link item.
        ExtendedDataEntitySet dataSet = new ExtendedDataEntitySet();
        DynamicObject billObj = this.getModel().getDataEntity();
        dataSet.Parse(new DynamicObject[] {billObj}, (MainEntityType)billObj.getDataEntityType());
        // Any link row, in any linked entity, with a non-zero source bill id makes the bill a
        // pushed bill. The first match returns true.
        for (LinkSetItemElement linkEntry : linkSet.getItems()) {
            ExtendedDataEntity[] rows = dataSet.FindByEntityKey(linkEntry.getLinkEntityKey());
            if (rows != null && rows.length > 0) {
                for (ExtendedDataEntity row : rows) {
                    if (this.haveSourceBillId(row.getDataEntity())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean haveSourceBillId(DynamicObject linkRow) {
        // The source-bill-id property is read from the link row's own entity type. A null or 0 id
        // means the row has no source.
        LinkEntryType linkType = (LinkEntryType)linkRow.getDataEntityType();
        Long sBillId = (Long)linkType.getSBillIdProp().getValueFast(linkRow);
        return sBillId != null && sBillId != 0L;
    }

    // 仓管员联动部门和仓管员组
    private void changeOperator(DynamicObject operator) {
        // Writes the operator row's id back to deliveroperator, the department from the linked
        // user's main organisation, and the operator's group. It then unlocks invgroup; a null
        // operator clears all three and locks it.
        if (!CommonUtils.isNull(operator)) {
            // Called from the deliveroperator change handler, so this write sets the same field
            // again with the row id.
            this.getModel().setValue("deliveroperator", operator.getLong("id"));
            DynamicObject user = operator.getDynamicObject("operatorid");

            // When the operator row has no user, the department is left as it was.
            if (user != null) {
                Long userID = (Long)user.getPkValue();
                Long deptID = UserServiceHelper.getUserMainOrgId(userID);
                this.getModel().setValue("deliverdept", deptID);
            }
            this.getModel().setValue("invgroup", operator.getLong("operatorgrpid"));
            this.getView().setEnable(Boolean.TRUE, new String[] {"invgroup"});
        } else {
            this.getModel().setValue("deliveroperator", null);
            this.getModel().setValue("deliverdept", null);
            this.getModel().setValue("invgroup", null);
            this.getView().setEnable(Boolean.FALSE, new String[] {"invgroup"});
        }
    }

    /**
     * 根据业务类型设置货主类型是否可编辑
     */
    private void setOwnerTypeEnable() {
        // Owner type can only be edited for business type "210". Any other non-null type locks the
        // column; a missing business type leaves it editable.
        DynamicObject bizType = (DynamicObject)this.getModel().getValue("biztype");
        // 业务类型编号不是210时不能修改货主类型
        if (bizType != null && !"210".equals(bizType.getString("number"))) {
            // Row index -1 is passed, so the call applies to the ownertype column as a whole
            // rather than to one row.
            this.getView().setEnable(Boolean.FALSE, -1, new String[] {"ownertype"});
        } else {
            this.getView().setEnable(Boolean.TRUE, -1, new String[] {"ownertype"});
        }
    }

    /**
     * 根据业务类型给货主类型设置默认值
     */
    private void setOwnerTypeDefault() {
        // Domain "6" sets every row's owner type to supplier, any other business type sets
        // organisation. Existing owners are not touched here, unlike in initNewDataEntry.
        DynamicObject bizType = (DynamicObject)this.getModel().getValue("biztype");
        if (bizType != null && "6".equals(bizType.getString("domain"))) {// 供应商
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
     * 控制套件子组件的字段编辑状态
     * 
     * @param rows
     */
    private void setKitColumnEnables(List<RowDataEntity> rows) {
        // Grid-bind variant: passes null as the model, so each row's own kittransfermodel is used.
        if (rows == null || rows.size() == 0) {
            return;
        }
        for (RowDataEntity row : rows) {
            int rowIndex = row.getRowIndex();
            this.setKitDeliverColumnEnable(rowIndex, null);
        }
    }

    /**
     * 控制套件子组件的字段编辑状态
     * 
     * @param rowIndex
     */
    private void setOneKitColumnEnable(int rowIndex) {

        // Single-row variant used after a material change, again reading the row's own model.
        this.setKitDeliverColumnEnable(rowIndex, null);
    }

    /**
     * 控制套件子组件的字段编辑状态
     * 
     * @param rows
     */
    private void setKitColumnEnable(List<Integer> rows) {
        // Index-list variant used after rows are added.
        if (rows == null || rows.size() == 0) {
            return;
        }
        for (Integer rowIndex : rows) {
            this.setKitDeliverColumnEnable(rowIndex, null);
        }
    }

    /**
     * 设置套件子组件字段(发货控制、子件计划交货日期等字段)的编辑状态
     * 
     * @param rowIndex 行索引
     * @param transfermodel 套件转换模式，为空时取行上的值
     */
    private void setKitDeliverColumnEnable(int rowIndex, String transfermodel) {
        // Only kit child rows are affected. KIT locks the planned delivery date and NONKIT unlocks
        // it; any other model leaves it unchanged. The control flag and both rates are always
        // locked on children, because they follow the parent.
        String productType = (String)this.getModel().getValue("producttype", rowIndex);
        // 套件子组件
        if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
            if (transfermodel == null) {
                transfermodel = (String)this.getModel().getValue("kittransfermodel", rowIndex);
            }
            // When a null model is given, the value is read from the child row itself.
            if (KitTransferModelEnum.KIT.getValue().equals(transfermodel)) {
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] {"deliverydate1"});
            } else if (KitTransferModelEnum.NONKIT.getValue().equals(transfermodel)) {
                this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] {"deliverydate1"});
            }
            // 子件的发货控制和发货比例不可改
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] {"iscontrolqty", "deliverratedown", "deliverrateup"});
        }
    }

    /**
     * 设置套件子组件的字段默认值
     * 
     * @param childIndexList 行索引
     */
    private void setKitDeliverColumnDefault(List<Integer> childIndexList) {
        // Finds each child's parent by kitpid and copies the parent's delivery fields to it. Rows
        // that are not children are skipped, as are children whose parent row cannot be found.
        if (childIndexList == null || childIndexList.size() == 0) {
            return;
        }
        // 缓存主件行数据
        Map<Long, DynamicObject> parentMap = new HashMap<>();
        // Each parent row is looked up once and cached by kitpid, so several children of one
        // parent share one scan of billentry.
        for (Integer childRowIndex : childIndexList) {
            String productType = (String)this.getModel().getValue("producttype", childRowIndex);
            if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
                Long pID = (Long)this.getModel().getValue("kitpid", childRowIndex);

                // A parent that was not found is stored as null, so the next sibling with the same
                // kitpid scans again.
                DynamicObject parentEntry = parentMap.get(pID);
                if (parentEntry == null) {
                    parentEntry = this.getParentEntry(childRowIndex);
                    parentMap.put(pID, parentEntry);
                }
                // 设置明细中子件的默认值
                if (parentEntry != null) {
                    setKitDeliverOneColumnDefault(childRowIndex, parentEntry);
                }
            }
        }

    }

    /**
     * 主件修改转换模式时，子件需要连动
     * 
     * @param childEntryList 要修改的子件
     * @param transferModel 变化之后的转换模式
     */
    private void setChildDeliverColumnEnable(List<Integer> childEntryList, String transferModel) {
        // Applies the given transfer model to every listed child; each row's producttype is still
        // checked inside.
        if (childEntryList == null || childEntryList.size() == 0) {
            return;
        }
        for (Integer childEntryIndex : childEntryList) {
            // 设置是否启用计划交货日期
            setKitDeliverColumnEnable(childEntryIndex, transferModel);
        }
    }

    /**
     * 主件修改属性时，子件连动
     * 
     * @param childIndexList 所有子件
     * @param parentRowIndex 主件所在行索引
     * @param coloumn 当前要修改的属性
     */
    private void setKitDeliverColumnValue(List<Integer> childIndexList, int parentRowIndex, String coloumn) {
        // Copies one field, named by coloumn, from the parent row's entity to every listed child.
        // The parent is read once from the entry collection.
        if (childIndexList == null || childIndexList.size() == 0) {
            return;
        }
        // 主件所在分录行
        DynamicObject parentEntry = this.getModel().getEntryRowEntity("billentry", parentRowIndex);

        // The parent's raw value is written as it is, including null.
        for (Integer childRowIndex : childIndexList) {
            // 设置明细中子件的默认值
            this.getModel().setValue(coloumn, parentEntry.get(coloumn), childRowIndex);
        }
    }

    /**
     * 按主件行设置所有子件的字段默认值
     * 
     * @param childIndexList 所有子件
     * @param parentRowIndex 主件所在行索引
     */
    private void setKitDeliverColumnDefault(List<Integer> childIndexList, int parentRowIndex) {
        // Loads the parent row once, then applies the full set of child defaults to every listed
        // child index.
        if (childIndexList == null || childIndexList.size() == 0) {
            return;
        }
        // 主件所在分录行
        DynamicObject parentEntry = this.getModel().getEntryRowEntity("billentry", parentRowIndex);

        for (Integer childRowIndex : childIndexList) {
            // 设置明细中子件的默认值
            setKitDeliverOneColumnDefault(childRowIndex, parentEntry);
        }
    }

    /**
     * 设置套件的一行子件值，这些属性是： 发货控制、子件计划交货日期、发货超上限、超下限百分比
     * 
     * @param childRowIndex
     * @param parentEntry
     */
    private void setKitDeliverOneColumnDefault(Integer childRowIndex, DynamicObject parentEntry) {
        // Children take the parent's planned date, control flag and both rates, the same four
        // fields that child rows lock.
        this.getModel().setValue("deliverydate1", parentEntry.get("deliverydate1"), childRowIndex);

        this.getModel().setValue("iscontrolqty", parentEntry.get("iscontrolqty"), childRowIndex);
        // 子件和主件一致
        this.getModel().setValue("deliverratedown", parentEntry.get("deliverratedown"), childRowIndex);
        this.getModel().setValue("deliverrateup", parentEntry.get("deliverrateup"), childRowIndex);
    }

    /**
     * 获取子件所在行的父件所在行 根据父件的pid 获取父件的行
     * 
     * @param childRowIndex 子件所在行索引
     * @return 父件所在行数据
     */
    private DynamicObject getParentEntry(int childRowIndex) {
        // Linear scan of the full entry collection. It returns the first KITPARENT row whose
        // kitpid equals the child's, or null when there is none.
        DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("billentry");
        Long pID = (Long)this.getModel().getValue("kitpid", childRowIndex);
        DynamicObject parentEntry = null;

        for (DynamicObject entry : entrys) {
            // 套件父件PID、
            Long entryPid = entry.getLong("kitpid");
            String productType = entry.getString("producttype");
            // The comparison uses long values, so it relies on both kitpid values being set.
            if (ProductTypeEnum.KITPARENT.getValue().equals(productType) && entryPid.longValue() == pID.longValue()) {
                parentEntry = entry;
                break;
            }
        }
        return parentEntry;
    }

    /**
     * 获取主件下所有子件的行索引 根据主件的pid 匹配子件的行
     * 
     * @param parentRowIndex 主件所在行索引
     * @return 子件所在行的索引
     */
    private List<Integer> getAllChildEntry(int parentRowIndex) {
        // 主件信息
        DynamicObject parentEntry = this.getModel().getEntryRowEntity("billentry", parentRowIndex);
        // Collects every KITCHILD row sharing the parent's kitpid, in row order. The scan covers
        // all rows on each call.
        Long parentPid = parentEntry.getLong("kitpid");
        // 保存主件下所有子件的的行索引
        List<Integer> childEntryList = new ArrayList<>();
        int rowCount = this.getModel().getEntryRowCount("billentry");
        for (int i = 0; i < rowCount; i++) {
            Long pID = (Long)this.getModel().getValue("kitpid", i);
            String productType = (String)this.getModel().getValue("producttype", i);
            // Only rows of type KITCHILD are collected, so the parent row, which has the same
            // kitpid, is never included in its own child list.
            if (ProductTypeEnum.KITCHILD.getValue().equals(productType) && parentPid.longValue() == pID.longValue()) {
                childEntryList.add(i);
            }
        }
        return childEntryList;
    }

    /**
     * 根据数量计算子组件的发货数量； 子件基本数量= （子件用量/主件用量） * 主件基本数量，按基本单位精度和舍入方式取值
     * 
     * @param parentRowIndex 要计算的套件主件行索引
     */
    private void calcChildRowQty(Integer parentRowIndex) {
        // 是否启用套件销售
        if (KitSalesHelper.isKitSale(getPageCache(), this.getModel().getDataEntityType().getName())) {
            // Runs only for a KITPARENT row using the KIT model. It derives each child's base
            // quantity from the parent's base quantity and the child's usage ratio, then converts
            // it to the child's unit.
            String productType = (String)this.getModel().getValue("producttype", parentRowIndex);
            String transferModel = (String)this.getModel().getValue("kittransfermodel", parentRowIndex);
            // 如果不是套件主件或转换模式不为套件
            if (!ProductTypeEnum.KITPARENT.getValue().equals(productType) || !KitTransferModelEnum.KIT.getValue().equals(transferModel)) {
                // Parents using another model, and rows that are not parents, leave their
                // children's quantities as they are.
                return;
            }
            List<Integer> allChildIndexList = this.getAllChildEntry(parentRowIndex);
            for (Integer childRowIndex : allChildIndexList) {
                // Read again on each pass, although it does not change within the loop.
                BigDecimal parentBaseQty = (BigDecimal)this.getModel().getValue("baseqty", parentRowIndex);
                BigDecimal kitQty = (BigDecimal)this.getModel().getValue("kitqty", childRowIndex);
                BigDecimal parentQty = (BigDecimal)this.getModel().getValue("parentqty", childRowIndex);
                DynamicObject baseUnit = (DynamicObject)this.getModel().getValue("baseunit", childRowIndex);
                DynamicObject material = (DynamicObject)this.getModel().getValue("material", childRowIndex);
                DynamicObject unit = (DynamicObject)this.getModel().getValue("unit", childRowIndex);
                // Children missing any input are skipped. A zero parent base quantity or zero
                // parentqty is also skipped, which prevents division by zero.
                if (parentBaseQty == null || parentBaseQty.compareTo(BigDecimal.ZERO) == 0 || parentQty == null || parentQty.compareTo(BigDecimal.ZERO) == 0
                    || kitQty == null || unit == null || baseUnit == null || material == null) {
                    continue;
                }
                DynamicObject masterMaterial = material.getDynamicObject("masterid");

                // Scale and rounding come from the child's base unit. Example: parent base qty 10,
                // kitqty 1, parentqty 3, precision 2, half-up gives 10 × 1 / 3 = 3.33.
                int precision = KitSalesHelper.getUnitPrecision(baseUnit);
                RoundingMode roundingMode = KitSalesHelper.getUnitRoundingMode(baseUnit);

                // 子件基本数量
                BigDecimal baseQty = parentBaseQty.multiply(kitQty).divide(parentQty, precision, roundingMode);
                // 子组件数量
                BigDecimal qty = BillTplHelper.getDesQtyConv(masterMaterial, baseUnit, baseQty, unit);
                // Only qty is written. Base quantity and other fields follow from whatever the
                // model derives from qty.
                this.getModel().setValue("qty", qty, childRowIndex);
            }
        }
    }

    /**
     * 控制发票字段是否可见
     */
    private void setInvoiceVisible() {
        // Invoice fields are visible only for bill type "sm_delivernotice_PROJ_BT_S", compared
        // ignoring case. A missing bill type becomes an empty string, so the fields are hidden.
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // 获取单据类型
        DynamicObject billType = (DynamicObject)model.getValue("billtype");

        // 获取单据类型编号
        String billTypeNumber = Optional.ofNullable(billType).map(bt -> bt.getString("number")).orElse("");

        // 如果单据类型为 "sm_delivernotice_PROJ_BT_S"，则将发票字段设为可见
        if ("sm_delivernotice_PROJ_BT_S".equalsIgnoreCase(billTypeNumber)) {
            // Both fields always change visibility together.
            view.setVisible(Boolean.TRUE, new String[] {"shipmentinvoice", "billingplantype"});
        } else {
            view.setVisible(Boolean.FALSE, new String[] {"shipmentinvoice", "billingplantype"});
        }
    }

}
