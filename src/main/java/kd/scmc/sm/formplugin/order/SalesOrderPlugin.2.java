package kd.scmc.sm.formplugin.order;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ExceptionUtils;
import kd.mpscmm.msbd.business.helper.BaseDataHelper;
import kd.scmc.sm.business.helper.BotpHelper;
import kd.scmc.sm.business.helper.IMServiceHelper;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.business.helper.PluginConnectControllHelper;
import kd.scmc.sm.business.helper.PriceListF7Helper;
import kd.scmc.sm.business.helper.SalOrderRecPlanHelper;
import kd.scmc.sm.business.helper.SaleDataCtrlHelper;
import kd.scmc.sm.business.helper.SalesOrgHelper;
import kd.scmc.sm.business.pojo.ReturnResultInfo;
import kd.scmc.sm.enums.EnableStatusEnum;
import kd.scmc.sm.enums.OwnerTypeEnum;
import kd.scmc.sm.enums.ProductTypeEnum;
import kd.scmc.sm.enums.StatusEnum;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @class SalesOrderPlugin
 * @description 销售订单表单插件
 */
@SdkDeprecated
public class SalesOrderPlugin extends AbstractBillPlugIn implements RowClickEventListener, BeforeF7SelectListener, EntryGridBindDataListener
{

    
	private static final Log log = LogFactory.getLog(SalesOrderPlugin.class);

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        FormOperate operate = (FormOperate) e.getSource();
        switch (operateKey) {
            case "rec_deleteentry":
            	// This runs after the row has been removed, so the plan amounts are recalculated
            	// first and the unreceived amount is updated from them.
            	SalOrderRecPlanHelper.reCalcuRecPlanAmount(this.getView());
            	SalOrderRecPlanHelper.changeUnRemainAmount(this.getModel());
                break;
            case "matchamount":
                String wfGroupNum = "HXLBFZ-XSDDYSK";
                FormShowParameter param = new FormShowParameter();
                param.setFormId("sm_recmatch");
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.setCustomParam("wfGroupNum",wfGroupNum);
                param.setCustomParam("billno",this.getModel().getValue("billno"));
                DynamicObject customer = (DynamicObject) this.getModel().getValue("payingcustomer");
                // The optional parameters are set only when their source value is present, so the
                // target form has to allow them to be absent.
                if(customer!=null){
                	param.setCustomParam("customer", customer.getString("name"));
                }
                DynamicObject settlecurrency = (DynamicObject) this.getModel().getValue("settlecurrency");
                if(settlecurrency!=null){
                	param.setCustomParam("settlecurrency",settlecurrency.getString("name"));
                }
                DynamicObjectCollection recEntrys = this.getModel().getEntryEntity("recplanentry");
                // Only the first receipt plan row's settlement org is passed on, as both name and
                // number. If there are no rows, or the first row has no org, neither parameter is
                // set.
                if(recEntrys!=null && recEntrys.size() > 0 && ((DynamicObject)recEntrys.get(0)).getDynamicObject("r_recsettleorg")!=null){
                	param.setCustomParam("r_recsettleorg", ((DynamicObject)recEntrys.get(0)).getDynamicObject("r_recsettleorg").getString("name"));
                	param.setCustomParam("settleorgnumber", ((DynamicObject)recEntrys.get(0)).getDynamicObject("r_recsettleorg").getString("number"));
                }
                // A new formatter is created on each call. SimpleDateFormat is not thread-safe, so
                // one instance must not be shared.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date bizDate = (Date)this.getModel().getValue("bizdate");
                if(bizDate!=null){
                	String formatDate = simpleDateFormat.format(bizDate);
                	param.setCustomParam("bizdate", formatDate);
                }
                this.getView().showForm(param);
                break;
            case "matchrecord":
                ListShowParameter recordParam = new ListShowParameter();
                recordParam.setBillFormId("sm_somatch");
                recordParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                recordParam.setCustomParam("billno",this.getModel().getValue("billno"));
                this.getView().showForm(recordParam);
                break;
            case "save":
                setOwnerTypeEnable();
                break;
            case "submit":
                boolean isSuccess = e.getOperationResult().isSuccess();
                if(!isSuccess){
                    // After a failed submit, the entry grid is refreshed so that it shows the
                    // current model values.
                    this.getView().updateView("billentry");
                }
                break;
            case "preinvoicing":
                OperationResult opRes = e.getOperationResult();
                // Pre-invoicing continues only when the operation succeeded and the operate option
                // carries PreOriginalParam. An empty value ends it silently.
                if(opRes==null || !opRes.isSuccess()) break;
                String preParam = operate.getOption().getVariableValue("PreOriginalParam","");
                if(StringUtils.isEmpty(preParam)) break;
                //仅生成税额的开票申请单，调用应收 AutoGenerateOriginalService 接口生成开票申请单
                if("onlytax".equals(preParam)){
                    // Only the primary keys that the operation reports as successful are
                    // collected.
                    List<Long> srcBillIdList = new ArrayList<>(16);
                    for(Object pkID : opRes.getSuccessPkIds()){
                        srcBillIdList.add((Long)pkID);
                    }
                    try {
                        // The receivables service gets the ids of the successfully processed
                        // orders and this entity key. It answers with a map holding success plus
                        // either originalIds or errMsg. A null map shows nothing.
                        Map<String,Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("fi", "ar",
                                "AutoGenerateOriginalService", "getOriginalIds", new Object[]{srcBillIdList, "sm_salorder"});
                        if (result != null) {
                            if (Boolean.TRUE.equals(result.get("success"))) {
                                Set<Long> originalIdSet = (Set<Long>) result.get("originalIds");
                                showPreInvoicingTargetBillForm("sim_original_bill",originalIdSet);
                            } else {
                                String errMsg = result.get("errMsg").toString();
                                this.getView().showTipNotification(errMsg);
                            }
                        }
                    } catch (KDException ke1) {
                        String ke1Msg = ExceptionUtils.getExceptionStackTraceMessage(ke1);
                        log.info("调用 应收 AutoGenerateOriginalService接口生成开票申请异常，返回为：" + ke1Msg);
                        this.getView().showTipNotification(ke1Msg);
                    } catch (Exception ex1) {
                        String ex1Msg = ExceptionUtils.getExceptionStackTraceMessage(ex1);
                        log.error("调用 应收 AutoGenerateOriginalService接口生成开票申请异常，返回为：", ex1Msg);
                        this.getView().showTipNotification(ex1Msg);
                    }
                }
                //全额的开票申请单，按固定转换规则下推生成财务应收单
                if("allamount".equals(preParam)){
                    String ruleId = "1683415860846315520";
                    // Every entry row of the bill currently in the model is mapped to the header
                    // id, so the push covers all rows. It does not use the operation's success
                    // ids. If there are no entry rows, nothing is pushed and no message is shown.
                    Long billID = (Long)this.getModel().getValue("id");
                    DynamicObjectCollection matEntrys = this.getModel().getEntryEntity("billentry");
                    if(matEntrys!=null && matEntrys.size()>0){
                        Map<Long,Long> sourceIdMap = new HashMap<>(matEntrys.size());
                        for(DynamicObject row : matEntrys){
                            sourceIdMap.put((Long)row.getPkValue(),billID);
                        }
                        ReturnResultInfo rrInfo = BotpHelper.botpGenerateTargetBill(sourceIdMap, ruleId, "sm_salorder",
                                "billentry", "ar_finarbill", "save", null,true);
                        if (rrInfo.isSuccess() && rrInfo.getSuccessList()!=null) {
                            List<Object> finarBillList = rrInfo.getSuccessList();
                            Set<Long> finarBillIdSet = new HashSet<>(finarBillList.size());
                            // The target ids may come back as Long, as a numeric String or as a
                            // DynamicObject, and all of them are turned into Long ids. Empty
                            // strings and other types are skipped, and the set removes duplicates.
                            for (Object tb : finarBillList) {
                                if (tb instanceof Long) {
                                    finarBillIdSet.add((Long)tb);
                                }else if(tb instanceof String){
                                    if(kd.bos.dataentity.utils.StringUtils.isNotEmpty((String)tb)) {
                                        finarBillIdSet.add(Long.valueOf((String) tb));
                                    }
                                }else if(tb instanceof DynamicObject){
                                    finarBillIdSet.add((Long)((DynamicObject) tb).getPkValue());
                                }
                            }
                            showPreInvoicingTargetBillForm("ar_finarbill",finarBillIdSet);
                        } else {
                            // The short message wins over the detail message. If both are blank,
                            // the notification still appears, with an empty reason.
                            String errMsg = "";
                            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(rrInfo.getMessage())) {
                                log.info("销售订单下推财务应收单失败，失败原因：" + rrInfo.getMessage());
                                errMsg = rrInfo.getMessage();
                            } else if(kd.bos.dataentity.utils.StringUtils.isNotBlank(rrInfo.getDetailMessage())){
                                log.info("销售订单下推财务应收单失败，失败原因：" + rrInfo.getDetailMessage());
                                errMsg = rrInfo.getDetailMessage();
                            }
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("销售订单下推财务应收单失败，原因：%1$s。",
                                    "SalesOrderPlugin_34", "scmc-sm-formplugin", new Object[0]),errMsg));
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the generated bills. More than one id opens a list filtered to those ids and flagged
     * with preoriginal. Exactly one id opens that bill directly, without the flag. A null or empty
     * set opens nothing.
     */
    private void showPreInvoicingTargetBillForm(String targetEntityKey, Set<Long> targetBillIdSet){
        if(targetBillIdSet!=null && targetBillIdSet.size()>1){
            ListShowParameter targetBillListParam = new ListShowParameter();
            targetBillListParam.setBillFormId(targetEntityKey);//表单 Form Id
            targetBillListParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);//展示形式，新增标签页
            targetBillListParam.getCustomParams().put("preoriginal",Boolean.TRUE);//自定义参数：预生成开票申请标志
            targetBillListParam.getListFilterParameter().getQFilters().add(new QFilter("id","in",targetBillIdSet));
            this.getView().showForm(targetBillListParam);
        }else if(targetBillIdSet!=null && targetBillIdSet.size()==1){
            Long targetBillId = 0L;
            // The set holds exactly one element here, so the loop just takes it.
            for(Long tid : targetBillIdSet){
                targetBillId = tid;
            }
            BillShowParameter targetBillEditParam = new BillShowParameter();
            targetBillEditParam.setFormId(targetEntityKey);
            targetBillEditParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);//展示形式，新增标签页
            targetBillEditParam.setPkId(targetBillId);
            this.getView().showForm(targetBillEditParam);
        }
    }

    /**
     * Narrows the F7 selector for each field from the current header and row values. Missing
     * prerequisites cancel the selection and show a tip.
     */
    public void beforeF7Select(BeforeF7SelectEvent e)
    {
        String fieldKey = e.getProperty().getName();

        DynamicObject org = (DynamicObject) getModel().getValue("org");
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        DynamicObject bizType = (DynamicObject) getModel().getValue("biztype");

        // For the fields listed here, when the page cache flags the beforeF7Select listener as
        // stopped, the method returns before any filter is added, so the selector opens with no
        // filter from this plugin. Fields not listed here, such as e_stockorg, warehouse, supplier
        // and pricelist, are always handled below.
        switch (fieldKey)
        {
            case "material":
            case "dept":
            case "operator":
            case "customer":
            case "entrysettleorg":
            case "owner":
            case "project":
            case "taxrateid":
                if(PluginConnectControllHelper.isStopListener(this.getPageCache(),"beforeF7Select")){
                    return;
                }
                break;
            default:
                break;
        }

		// Try-with-resources closes the trace span on every break and on exceptions.
		try (TraceSpan span = Tracer.create("SalesOrderPlugin", "beforeF7Select: " + e.getProperty().getName()))
		{
            switch (fieldKey)
            {
                case "e_stockorg":
                    // A stock org selection only requires a sales org. No filter is added.
                    if (org == null)
                    {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择销售组织。", "SalesOrderPlugin_3", "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                        break;
                    }
                    else
                    {
                        break;
                    }
                case "material":
                    if (bizType != null && "6".equals(bizType.getString("domain")))
                    {
                        QFilter q1 = new QFilter("masterid.enablevmi", "=", Boolean.TRUE);
                        // setFilter replaces the list filter, while the later steps append through
                        // getQFilters().add, so they combine with this VMI condition.
                        showParameter.getListFilterParameter().setFilter(q1);
                    }

                    QFilter allowMaterialQFilter = SaleDataCtrlHelper.getAllowMaterialQFilter(this.getModel().getDataEntity(false));
                    if(allowMaterialQFilter!=null) showParameter.getListFilterParameter().getQFilters().add(allowMaterialQFilter);

                    if (KitSalesHelper.isKitSale(this.getPageCache(),this.getModel().getDataEntityType().getName())){
                        // 套件销售：按当前行的产品类型过滤物料
                        int rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
                        String productType = (String)this.getModel().getValue("producttype",rowIndex);
                        if(ProductTypeEnum.KITPARENT.getValue().equals(productType)){//套件父项
                            // The comparison value is a single space, not an empty string: a kit
                            // parent needs a transfer model other than a blank, while kit children
                            // and standard items need exactly the blank. Any other product type
                            // gets no kit filter.
                            QFilter suiteFilter = new QFilter("kittransfermodel", "!=", " ");
                            showParameter.getListFilterParameter().getQFilters().add(suiteFilter);
                        }else if(ProductTypeEnum.KITCHILD.getValue().equals(productType)
                                || ProductTypeEnum.STANDARD.getValue().equals(productType) ){ //套件子项、标准品
                            QFilter suiteFilter = new QFilter("kittransfermodel", "=", " ");
                            showParameter.getListFilterParameter().getQFilters().add(suiteFilter);
                        }
                    }

                    // For business type number "405", the material must be enabled for production
                    // or for outsourcing; either one is enough.
                    if (bizType != null && "405".equals(bizType.getString("number")))
                    {
                        QFilter proFilter = new QFilter("masterid.enableproduct", "=", Boolean.TRUE);
                        QFilter outFilter = new QFilter("masterid.enableoutsource", "=", Boolean.TRUE);
                        outFilter.or(proFilter);
                        showParameter.getListFilterParameter().getQFilters().add(outFilter);
                    }
                    break;
                case "owner":
                    int rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
                    if("bos_org".equals(this.getModel().getValue("ownertype",rowIndex)))
                    {
                        DynamicObject deliverOrg = (DynamicObject)this.getModel().getValue("e_stockorg",e.getRow());
                        if(deliverOrg==null){
                            this.getView().showTipNotification(ResManager.loadKDString("请选择发货组织。", "SalesOrderPlugin_4", "scmc-sm-formplugin", new Object[0]));
                            e.setCancel(true);
                            break;
                        }
                        // The owner list is limited to the accounting orgs in the delivery org's
                        // range. A null or empty range falls back to any accounting org.
                        List<Long> ownerArray = SalesOrgHelper.getAccountOrgRange((Long)deliverOrg.getPkValue());
                        if(ownerArray==null || ownerArray.size()==0){
                            QFilter ownerFilter = new QFilter("fisaccounting", "=", Boolean.TRUE);
                            showParameter.getListFilterParameter().setFilter(ownerFilter);
                        }else {
                            QFilter ownerFilter = new QFilter("id", "in", ownerArray);
                            showParameter.getListFilterParameter().setFilter(ownerFilter);
                        }
                    }
                    else if(OwnerTypeEnum.SUPPLIER.getValue().equals(this.getModel().getValue("ownertype",rowIndex)))
                    {
                        QFilter q1 = new QFilter("enablevmi","=",Boolean.TRUE);
                        QFilter q2 = new QFilter("status","=","C");
                        QFilter q3 = new QFilter("enable","=","1");
                        QFilter q4 = new QFilter("supplier_status.number","=","ZCGYS");
                        QFilter q5 = BaseDataHelper.getBaseDataFilterByOrg(OwnerTypeEnum.SUPPLIER.getValue(), (Long)org.getPkValue(), false);
                        // setQFilters replaces the whole filter list with these five conditions,
                        // so any filter added earlier for this selector is dropped. The base-data
                        // scope comes from the header sales org.
                        showParameter.getListFilterParameter().setQFilters(Arrays.asList(q1,q2,q3,q4,q5));
                    }
                    break;
                case "warehouse":
                    DynamicObject entryinvOrg = (DynamicObject) getModel().getValue("e_stockorg", e.getRow());
                    if (entryinvOrg == null)
                    {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择发货组织。", "SalesOrderPlugin_4", "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                        break;
                    }
                    // The warehouse ids come from the inventory service, keyed by the delivery
                    // org's number.
                    Long[] allWhs = (Long[]) IMServiceHelper.invokeBizService("InvService", "getAllWarehouseIDs", new Object[] { entryinvOrg.getString("number") });
                    showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", allWhs));
                    break;
                case "customer":
                    // Customers must not be blocked for orders, and their business function text
                    // must contain "1". Business type "230" also requires consignment customers.
                    QFilter blockedorder = new QFilter("blockedorder", "=", "0");
                    QFilter bizfunction = new QFilter("bizfunction", "like", "%1%");
                    QFilter customerFilter = blockedorder.and(bizfunction);
                    if(bizType != null){
                        if("230".equals(bizType.getString("number"))){
                            QFilter consignment = new QFilter("consignment", "=", Boolean.TRUE);
                            customerFilter = customerFilter.and(consignment);
                        }
                    }

                    QFilter allowCusQFilter = SaleDataCtrlHelper.getAllowCustomerQFilter(this.getModel().getDataEntity(false));
                    if(allowCusQFilter!=null) customerFilter.and(allowCusQFilter);

                    showParameter.getListFilterParameter().getQFilters().add(customerFilter);
                    break;
                case "supplier":
                    DynamicObject purOrg = (DynamicObject) getModel().getValue("purorg");
                    if (purOrg == null)
                    {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择采购组织。", "SalesOrderPlugin_16", "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                        break;
                    }
                    // Suppliers must not be on purchase hold, must have business function "1",
                    // must be audited and enabled, and must have the fixed supplier status id.
                    // They are also scoped to the header purchasing org.
                    QFilter purchasehold = new QFilter("purchasehold", "=", Boolean.FALSE);
                    purchasehold.and(QFilter.like("bizfunction", "%1%"));
                    purchasehold.and(new QFilter("status", "=", "C"));
                    purchasehold.and(new QFilter("enable", "=", "1"));
                    purchasehold.and(new QFilter("supplier_status", "=", Long.valueOf(880835462149703680L)));
                    QFilter supplierOrgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_supplier", (Long)purOrg.getPkValue());
                    showParameter.getListFilterParameter().getQFilters().add(purchasehold.and(supplierOrgFilter));
                    break;
                case "purorg":
                    // The purchasing org is filtered only on supply-transfer rows. Those rows need
                    // a settlement org first. If no purchasing orgs are found, the list stays
                    // unfiltered.
                    Boolean supplytrans = (Boolean) getModel().getValue("supplytrans", e.getRow());
                    if (!supplytrans.booleanValue()) {
                        break;
                    }
                    DynamicObject entrysettleorg = (DynamicObject) getModel().getValue("entrysettleorg", e.getRow());
                    if (entrysettleorg == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择结算组织。", "SalesOrderPlugin_17", "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                        break;
                    }
                    Set<Long> orgs = SalesOrgHelper.getAllPurOrgs((Long)org.getPkValue(), (Long)entrysettleorg.getPkValue());
                    if (orgs != null && orgs.size() > 0) {
                        QFilter orgAll = new QFilter("id", "in", orgs);
                        showParameter.getListFilterParameter().getQFilters().add(orgAll);
                    }
                    break;
                case "pricelist":
                    DynamicObject customer = (DynamicObject) this.getModel().getValue("customer");
                    if(customer==null){
                        this.getView().showTipNotification(ResManager.loadKDString("请选择订货客户。", "SalesOrderPlugin_22", "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                        break;
                    }
                    // The price list filter is built from the full data entity, including entry
                    // rows, and only after a customer has been chosen.
                    showParameter.getListFilterParameter().setFilter(PriceListF7Helper.getPriceListFilter(this.getModel().getDataEntity(true)));
                    break;
                case "entrysettleorg":
                    // The helper writes its settlement org range straight into the show parameter.
                    SalesOrgHelper.getAccountSettleOrgRange(showParameter,(Long)org.getPkValue());
                    break;
                case "recdimension":
                    QFilter dimStatus = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
                    QFilter dimEnable = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
                    QFilter dimIsPay = new QFilter("isrec", "=", Boolean.TRUE);
                    // Receipt dimensions must be audited, enabled and marked for receipts.
                    showParameter.getListFilterParameter().getQFilters().add(dimStatus.and(dimEnable).and(dimIsPay));
                    break;
                case "reccondition":
                    QFilter qFilter = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
                    qFilter.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
                    QFilter withDim = new QFilter("recpaydim.isrec", "=", Boolean.TRUE);
                    QFilter noDim = new QFilter("recpaydim", "=", 0L);
                    // Conditions must be audited and enabled, and either have a receipt dimension
                    // or have none at all (stored as id 0).
                    showParameter.getListFilterParameter().getQFilters().add(qFilter.and(withDim.or(noDim)));
                    break;
                default:
                    break;
            }
		}
	}

}
