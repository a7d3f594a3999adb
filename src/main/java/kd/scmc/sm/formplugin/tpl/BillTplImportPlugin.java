/*
 * Validates and completes sales bills that arrive by file import or by API call. It works first on
 * each row's raw source map, then on the data model after the row is applied. initImportData fixes
 * one bill source for the batch and stores it in the page cache, where beforeImportData and
 * afterImportData read it back. beforeImportData checks a row's organization, bill type,
 * customers, auxiliary property values and salesperson, rewrites some references to id maps, and
 * cancels the row on hard failures. afterImportData handles file imports only: it fills header
 * defaults, owners and row defaults, then recalculates amounts. All methods share the instance map
 * tempCache, which holds permitted organizations, base data and computed defaults under string
 * keys so that repeated rows skip repeated queries.
 */
package kd.scmc.sm.formplugin.tpl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.business.helper.BizTypeHelper;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.scmc.sm.business.helper.BillImportHelper;
import kd.scmc.sm.business.helper.BillTplHelper;
import kd.scmc.sm.business.helper.CurrencyHelper;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.business.helper.OrgHelper;
import kd.scmc.sm.business.helper.SalesOrgHelper;
import kd.scmc.sm.consts.Constants;
import kd.scmc.sm.enums.DiscountTypeEnum;
import kd.scmc.sm.enums.OwnerTypeEnum;
import kd.scmc.sm.enums.StatusEnum;
import kd.scmc.sm.util.CommonUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 单据导入插件
 */
@SdkDeprecated
public class BillTplImportPlugin extends AbstractFormPlugin{
	private static final Log log = LogFactory.getLog(BillTplImportPlugin.class);// $NON-NLS-1$

	/**
	 * Passed as the project argument of every ResManager.loadKDString call here, together with
	 * each message key.
	 */
	private static final String SCMC = "scmc-sm-formplugin";
	/**
	 * Bill source used when no source row carries billcretype. afterImportData also writes this
	 * value back into billcretype on every imported bill.
	 */
	private static final String BILLCRETYPE = "1";
	/**
	 * Key of the base currency id in the map returned by CurrencyHelper.getCurrencyAndExRateTable.
	 * EXRATETABLE below is the key of the exchange-rate table id in the same map.
	 */
	private static final String BASECURRRENCY = "baseCurrencyID";
    //汇率表
    private static final String EXRATETABLE = "exchangeRateTableID";
    private static final String PARAMFORMID = "sm_billtypeparam";
    //缓存数据
    private Map<String, Object> tempCache= new HashMap<>();

    /**
     * Runs before the rows are processed. It settles one bill source for the batch and preloads
     * the permitted organizations. An early return inside the try block skips the timing log at
     * the end.
     */
    @Override
    public void initImportData(InitImportDataEventArgs e) {
        long start = System.currentTimeMillis();
        // The try-with-resources closes the trace span on every exit, including the early returns.
        try(TraceSpan local = Tracer.create("BillTplImportPlugin", "initImportData")) {
            //单据来源
		    String billcretype =  "";
            List<Map<String, Object>> sourceDataList = e.getSourceDataList();
            // With no rows, nothing is written to the page cache, so the later handlers read
            // whatever billcretype held there before.
            if (sourceDataList.isEmpty()){
                return;
            }
            Iterator<Map<String, Object>> data = sourceDataList.iterator();
            while (data.hasNext()){
                Map<String, Object> next = data.next();
                // Keeps the first value that is not blank. A blank string is stored but can still
                // be replaced by a later non-blank one: rows carrying "", then "A", then "B" end
                // with "A". The loop still walks every row.
                if (next.get("billcretype")!= null && Objects.nonNull(next.get("billcretype"))  && StringUtils.isBlank(billcretype)){
                    billcretype = (String) next.get("billcretype");
                }
            }

		    // billcretype is never null after the loop, so the page cache always receives a value
		    // here, falling back to BILLCRETYPE when it is empty.
		    if (!StringUtils.isEmpty(billcretype)) {
                getPageCache().put("billcretype", billcretype);
            } else {
                //单据来源，默认为手动录入
                billcretype = BILLCRETYPE;
                getPageCache().put("billcretype", billcretype);
            }
            // Only import and API sources go on to the permission preload. Other sources return
            // with just the bill source cached.
            if(!BillImportHelper.isImport(billcretype) && !BillImportHelper.isApi(billcretype)) {
                //不属于导入和接口来源，不走导入插件
                return;
            }

            IDataModel model = (IDataModel) e.getSource();
            // The list is loaded once per plugin instance. beforeImportData cancels a row when
            // this entry is missing, so every row's organization check depends on this preload.
            List<Long> hasPermissionOrg = (List<Long>) tempCache.get("hasPermissionOrg");
            if (hasPermissionOrg == null) {
                hasPermissionOrg = OrgHelper.getHasPermissionOrg(model.getDataEntityType().getName(), "03");
                tempCache.put("hasPermissionOrg", hasPermissionOrg);
            }
        }
        // Elapsed time is logged only when the try block ends without an early return.
        long end = System.currentTimeMillis();
        log.info("initImportData tims："+ (end-start));
    }

    /**
     * Checks one source row in a fixed order: organization first, then the bill type and customer
     * parties (file imports only), then auxiliary property values, then salesperson and group. A
     * hard failure cancels the row with a message, stops the after-import event for it and
     * returns. Some checks add a message without returning, so the row is cancelled but checking
     * goes on.
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        try(TraceSpan local = Tracer.create("BillTplImportPlugin", "beforeImportData")) {
            log.info("start beforeImportData ");
            // Requests whose client URL contains appendentryrows pass through untouched.
            // afterImportData applies the same test.
            String url = RequestContext.get().getClientUrl();
            if (url != null){
                if (url.contains("appendentryrows")) {
                    return;
                }
            }
            // 单据来源
            String billcretype = getPageCache().get("billcretype");
            // 单据来源不属于导入和接口，不走导入插件
            if (!BillImportHelper.isImport(billcretype) && !BillImportHelper.isApi(billcretype)) {
                return;
            }

            IDataModel model = this.getModel();
            long t1 = System.currentTimeMillis();
            // 销售组织
            log.info("try to get org ");

            // The organization is resolved from the row's org value through the shared cache. When
            // it cannot be resolved, the row is neither cancelled nor checked further, so none of
            // the later checks or rewrites run for it.
            DynamicObject org = BillImportHelper.getBaseDataFromCache(e.getSourceData(), "org", "bos_org", "id,fissale", null, tempCache);
            if (org == null) {
                log.info(" org is null ");
                return;
            }
            // 校验当前导入的组织，是否在用户权限范围内
            List<Long> hasPermissionOrg = (List<Long>) tempCache.get("hasPermissionOrg");
            // A missing permission list and an organization outside the list lead to the same
            // cancellation.
            if (hasPermissionOrg == null || !hasPermissionOrg.contains(org.getPkValue())) {
                BillImportHelper.format4ImportAndApi(e.getSourceData().get("org"));
                e.setCancel(true);
                e.setCancelMessage(String.format(ResManager.loadKDString("销售组织“%s”不在用户权限范围内。",
                        "BillTplImportPlugin_0", SCMC, new Object[0]), org.get("number")));
                e.setFireAfterImportData(false);
                return;
            }
            // 当前组织是否具有销售职能
            if (!(Boolean) org.get("fissale")) {
                // fissale was loaded together with the organization above. A false value means the
                // organization has no sales function, and the row is cancelled.
                e.setCancel(true);
                e.setCancelMessage(String.format(ResManager.loadKDString("销售组织“%s”无销售职能。",
                        "BillTplImportPlugin_1", SCMC, new Object[0]), org.get("number")));
                e.setFireAfterImportData(false);
                return;
            }

            long t2 = System.currentTimeMillis();
            log.info("cachePermission time :" + (t2 - t1));
            // 单据类型
            if (BillImportHelper.isImport(billcretype)) {
                // Bill type and customer checks apply to file imports only, so API rows go
                // straight to the auxiliary property checks. A bill type that cannot be resolved
                // ends the method and also skips those later checks.
                DynamicObject billtype = BillImportHelper.getBaseDataFromCache(e.getSourceData(), "billtype", "bos_billtype", "billformid", null, tempCache);
                if (billtype == null) {
                    return;
                }

                String formId = this.getView().getFormShowParameter().getFormId();
                String formName = this.getView().getFormShowParameter().getFormName();
                String number = billtype.getString("number");

                // The bill type's billformid primary key must equal the id of the form being
                // imported into; formName is used only in the message. A mismatch cancels the row
                // but does not return, so the customer checks below still run and may add
                // messages.
                if (!billtype.getDynamicObject("billformid").getPkValue().equals(formId)) {
                    e.setCancel(true);
                    e.setCancelMessage(String.format(ResManager.loadKDString("单据类型“%1$s”不是“%2$s”可用或已审核状态的单据类型。",
                            "BillTplImportPlugin_13", SCMC, new Object[0]), number, formName));
                    e.setFireAfterImportData(false);
                }

                Map billtypeMap = BillImportHelper.format4ImportAndApi(e.getSourceData().get("billtype"));
                if (billtypeMap != null) {
                    // Parameters are cached under billtypeparameter plus the value found at the
                    // row's import property, so rows naming the same bill type share one lookup.
                    // Example: importprop number with number X gives the key billtypeparameterX.
                    DynamicObject billtypeparameter = (DynamicObject) tempCache.get("billtypeparameter" + billtypeMap.get(billtypeMap.get("importprop")));
                    if (billtype != null && billtypeparameter == null && billtypeMap != null) {
                        billtypeparameter = SystemParamServiceHelper.getBillTypeParameter(model.getDataEntityType().getName(),
                                "sm_billtypeparam",
                                (Long) billtype.getPkValue());
                        tempCache.put("billtypeparameter" + billtypeMap.get(billtypeMap.get("importprop")), billtypeparameter);
                    }
                }
                long t3 = System.currentTimeMillis();
                log.info("cacheBillType time :" + (t3 - t2));


                // 订货客户
                Map customerMap = BillImportHelper.format4ImportAndApi(e.getSourceData().get("customer"));
                // Receiving, settlement and payment customers and the contact are all handled
                // inside this branch. A row without an ordering customer therefore has none of
                // them checked or defaulted.
                if (customerMap != null) {
                    // The customer is looked up by the row's import property and value. A null
                    // result is reported as the customer not being assigned to the organization.
                    DynamicObject customer = BillImportHelper.getBaseDataFromCache(e.getSourceData(), "customer", "bd_customer",
                            "id,bizfunction,delivercustomerid,paymentcustomerid,invoicecustomerid,consignment",
                            new QFilter[]{new QFilter((String) customerMap.get("importprop"), "=", customerMap.get(customerMap.get("importprop")))}, tempCache);
                    if (customer == null) {
                        e.setCancel(true);
                        e.setCancelMessage(String.format(ResManager.loadKDString("订货客户“%1$s”未分配给销售组织“%2$s”。",
                                "BillTplImportPlugin_2", SCMC, new Object[0]), customerMap.get(customerMap.get("importprop")), org.get("number")));
                        e.setFireAfterImportData(false);
                        return;
                    } else {
                        Boolean consignment = customer.getBoolean("consignment");
                        // For the bill type numbered sm_SalesOrder_Agency_BT_S, the customer must
                        // allow consignment. A failure adds a message and cancels the row but does
                        // not return.
                        if ("sm_SalesOrder_Agency_BT_S".equalsIgnoreCase(billtype.getString("number"))) {
                            if (!consignment) {
                                e.setCancel(true);
                                e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("订货客户“%s”不是可寄售客户，不允许导入。",
                                        "BillTplImportPlugin_14", SCMC, new Object[0]), customerMap.get(customerMap.get("importprop"))));
                                e.setFireAfterImportData(false);
                            }
                        }
                        // 如果是订货客户，需要判断 订货客户是否有销售职能
                        String customerBizFunction = customer.getString("bizfunction");
                        // bizfunction is a substring test: it must contain the character 1, which
                        // the inline comment ties to the sales function. Example: "1,4" passes,
                        // while "4" or an empty value fails and ends the method.
                        if (StringUtils.isEmpty(customerBizFunction) || !customerBizFunction.contains("1")) {//存在，但是没有销售职能
                            e.setCancel(true);
                            e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("订货客户“%s”没有销售职能，不允许导入。",
                                    "BillTplImportPlugin_12", SCMC, new Object[0]), customerMap.get(customerMap.get("importprop"))));
                            e.setFireAfterImportData(false);
                            return;
                        }

                        // 收货客户
                        Map recCustomerMap = BillImportHelper.format4ImportAndApi(e.getSourceData().get("reccustomer"));
                        // A given receiving customer must resolve and its bizfunction must contain
                        // 4, the receiving function per the inline comment. An absent one is
                        // filled from the ordering customer's delivercustomerid.
                        if (recCustomerMap != null) {
                            DynamicObject recCustomer = BillImportHelper.getBaseDataFromCache(e.getSourceData(), "reccustomer",
                                    "bd_customer", "id,bizfunction",
                                    new QFilter[]{new QFilter((String) recCustomerMap.get("importprop"), "=", recCustomerMap.get(recCustomerMap.get("importprop")))}, tempCache
                            );
                            if (recCustomer == null) {
                                e.setCancel(true);
                                e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("收货客户“%1$s”未分配给销售组织“%2$s”。",
                                        "BillTplImportPlugin_6", SCMC, new Object[0]), recCustomerMap.get(recCustomerMap.get("importprop")), org.get("number")));
                                e.setFireAfterImportData(false);
                                return;
                            } else {
                                String bizFunction = recCustomer.getString("bizfunction");
                                if (StringUtils.isEmpty(bizFunction) || !bizFunction.contains("4")) {//存在，但是没有收货职能
                                    e.setCancel(true);
                                    e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("收货客户“%s”没有收货职能，不允许导入。",
                                            "BillTplImportPlugin_7", SCMC, new Object[0]), recCustomerMap.get(recCustomerMap.get("importprop"))));
                                    e.setFireAfterImportData(false);
                                    return;
                                }
                            }
                        } else {//收货客户为空时，取订货客户的收货客户
                            DynamicObject recCustomer = customer.getDynamicObject("delivercustomerid");
                            if (recCustomer != null) {
                                // The default is written as a map holding only id. Every reference
                                // this method rewrites into the row takes this shape.
                                Map<String, Object> newOperator = new HashMap<>();
                                newOperator.put("id", recCustomer.getPkValue());
                                e.getSourceData().put("reccustomer", newOperator);
                            }
                        }
                        // 结算客户
                        Map settleCustomerMap = BillImportHelper.format4ImportAndApi(e.getSourceData().get("settlecustomer"));

                        // A given settlement customer must resolve and contain 2 in bizfunction.
                        // An absent one defaults to the ordering customer's invoicecustomerid, not
                        // a field named after settlement.
                        if (settleCustomerMap != null) {
                            DynamicObject settleCustomer = BillImportHelper.getBaseDataFromCache(e.getSourceData(), "settlecustomer",
                                    "bd_customer", "id,bizfunction", new QFilter[]{new QFilter((String) settleCustomerMap.get("importprop"), "=",
                                            settleCustomerMap.get(settleCustomerMap.get("importprop")))}, tempCache);

                            if (settleCustomer == null) {
                                e.setCancel(true);
                                e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("结算客户“%1$s”未分配给销售组织“%2$s”。",
                                        "BillTplImportPlugin_8", SCMC, new Object[0]), settleCustomerMap.get(settleCustomerMap.get("importprop")), org.get("number")));
                                e.setFireAfterImportData(false);
                                return;
                            } else {
                                String bizFunction = settleCustomer.getString("bizfunction");
                                if (StringUtils.isEmpty(bizFunction) || !bizFunction.contains("2")) {//存在，但是没有结算职能
                                    e.setCancel(true);
                                    e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("结算客户“%s”没有结算职能，不允许导入。",
                                            "BillTplImportPlugin_9", SCMC, new Object[0]), settleCustomerMap.get(settleCustomerMap.get("importprop"))));
                                    e.setFireAfterImportData(false);
                                    return;
                                }
                            }
                        } else {//结算客户为空时，取订货客户的结算客户

                            DynamicObject settleCustomer = customer.getDynamicObject("invoicecustomerid");
                            if (settleCustomer != null) {
                                Map<String, Object> newOperator = new HashMap<>();
                                newOperator.put("id", settleCustomer.getPkValue());
                                e.getSourceData().put("settlecustomer", newOperator);
                            }
                        }
                        // 付款客户
                        Map payingCustomerMap = BillImportHelper.format4ImportAndApi(e.getSourceData().get("payingcustomer"));
                        // A given payment customer must resolve and contain 3 in bizfunction. An
                        // absent one defaults to the ordering customer's paymentcustomerid.
                        if (payingCustomerMap != null) {
                            DynamicObject payingCustomer = BillImportHelper.getBaseDataFromCache(e.getSourceData(), "payingcustomer",
                                    "bd_customer", "id,bizfunction",
                                    new QFilter[]{new QFilter((String) payingCustomerMap.get("importprop"), "=", payingCustomerMap.get(payingCustomerMap.get("importprop")))}, tempCache
                            );
                            if (payingCustomer == null) {
                                e.setCancel(true);
                                e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("付款客户“%1$s”未分配给销售组织“%2$s”。",
                                        "BillTplImportPlugin_10", SCMC, new Object[0]), payingCustomerMap.get(payingCustomerMap.get("importprop")), org.get("number")));
                                e.setFireAfterImportData(false);
                                return;

                            } else {
                                String bizFunction = payingCustomer.getString("bizfunction");
                                if (StringUtils.isEmpty(bizFunction) || !bizFunction.contains("3")) {//存在，但是没有付款职能
                                    e.setCancel(true);
                                    e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("付款客户“%s”没有付款职能，不允许导入。",
                                            "BillTplImportPlugin_11", SCMC, new Object[0]), payingCustomerMap.get(payingCustomerMap.get("importprop"))));
                                    e.setFireAfterImportData(false);
                                    return;
                                }

                            }
                        } else {//付款客户为空时，取订货客户的付款客户
                            DynamicObject payingCustomer = customer.getDynamicObject("paymentcustomerid");
                            if (payingCustomer != null) {
                                Map<String, Object> newOperator = new HashMap<>();
                                newOperator.put("id", payingCustomer.getPkValue());
                                e.getSourceData().put("payingcustomer", newOperator);
                            }
                        }
                        // 客户联系电话如果不为空需要判断联系人是否存在
                        Map linkmanMap = BillImportHelper.format4ImportAndApi(e.getSourceData().get("linkman"));
                        // Only a contact imported by phone is resolved here. A contact given under
                        // any other import property is left in the row as it came.
                        if (linkmanMap != null) {
                            // 按电话导入时，联系人需在订货客户下唯一
                            if ("phone".equals(linkmanMap.get("importprop"))) {


                                // Contacts are searched only under the resolved ordering customer,
                                // so the same phone under another customer does not count.
                                Map<Object, DynamicObject> providerLinkMans = BusinessDataServiceHelper.loadFromCache("bd_customerlinkman", "customerid,id,contactperson,phone",
                                	new QFilter[]{
                                    new QFilter("customerid", "=", customer.getPkValue()), 
                                    new QFilter("phone", "=", linkmanMap.get(linkmanMap.get("importprop")))
                                });

                                // Exactly one match is needed. None gives a "does not exist"
                                // message and several give a "duplicate" message; both cancel the
                                // row and return.
                                if (providerLinkMans == null || providerLinkMans.size() == 0) {
                                    e.setCancel(true);
                                    e.addCancelMessage(0,
                                            0,
                                            String.format(ResManager.loadKDString("订货客户“%1$s”下联系人电话“%2$s”不存在。",
                                                    "BillTplImportPlugin_4", SCMC, new Object[0]),
                                                    customerMap.get(customerMap.get("importprop")),
                                                    linkmanMap.get(linkmanMap.get("importprop"))));

                                    e.setFireAfterImportData(false);
                                    return;
                                } else if (providerLinkMans.size() != 1) {
                                    e.setCancel(true);
                                    e.addCancelMessage(0,
                                            0,
                                            String.format(ResManager.loadKDString("订货客户“%1$s”下联系人电话“%2$s”重复。",
                                                    "BillTplImportPlugin_5", SCMC, new Object[0]),
                                                    customerMap.get(customerMap.get("importprop")),
                                                    linkmanMap.get(linkmanMap.get("importprop"))));
                                    e.setFireAfterImportData(false);
                                    return;
                                }
                                Map<String, Object> newOperator = new HashMap<>();
                                // The size check above leaves exactly one value, so findFirst
                                // always yields it, and its id replaces the phone value in the
                                // row.
                                newOperator.put("id", providerLinkMans.values().stream().findFirst().get().getPkValue());
                                e.getSourceData().put("linkman", newOperator);
                            }
                        }
                    }
                }
                long t4 = System.currentTimeMillis();
                log.info("cacheCustomerPermission time :" + (t4 - t3));
            }

            // 如果物料导入了辅助属性，那么粗验辅助属性是否符合条件
            Map<String, Object> sourceData = e.getSourceData();
            // These checks run for both import and API rows. They stop at the first bad value in
            // any row and skip the salesperson checks.
            if (sourceData.get("billentry") != null) {
                List<Map<String, Object>> entryData_list = (List<Map<String, Object>>) e.getSourceData().get("billentry");

                if (entryData_list != null && entryData_list.size() > 0) {
                    for(Map<String, Object> entryData : entryData_list){
                        // Entries without a material map are skipped, so their auxiliary values
                        // are not checked.
                        Map<String, Object> materialMap = (Map<String, Object>) entryData.get("material");
                    	if (materialMap == null) {
                            continue;
                        }
                        // The material name is used only in messages. When the row has no name it
                        // is loaded from bd_material, and an empty string is used if that also
                        // fails.
                        String materialName = CommonUtils.isNull(materialMap.get("name")) == true ? "" : materialMap.get("name").toString();
                        if(CommonUtils.isNull(materialName)){
                            DynamicObject materialInfo = BillImportHelper.getBaseDataFromCache(entryData, "material", "bd_material","name",null, tempCache);
                            materialName = CommonUtils.isNull(materialInfo) == true ? "" : materialInfo.getString("name");
                        }
                        // 辅助属性
                        if (entryData != null && entryData.get("auxpty") != null) {
                            Map<String, Object> auxpty = (Map<String, Object>) entryData.get("auxpty");
                            Iterator<Map.Entry<String, Object>> iterator = auxpty.entrySet().iterator();
                            while(iterator.hasNext()) {
                                Map.Entry<String, Object> entry = iterator.next();
                                String flexfieldKey = entry.getKey();
                                Object auxptyValueObj = entry.getValue();
                                // 如果值为空则跳过，表示没有输入过，与没有关联的辅助属性类似
                                if (Objects.isNull(flexfieldKey) || Objects.isNull(auxptyValueObj)) {
                                    continue;
                                }
                                // Each key of the auxpty map is taken as an auxiliary property
                                // name and looked up by name. An unknown name passes without
                                // checks.
                                QFilter filter = new QFilter("name", "=", flexfieldKey);
                                DynamicObject auxproperty = BusinessDataServiceHelper.loadSingleFromCache("bd_auxproperty", "valuetype,manuallydatatype,datamaxlen,maxvalue,minvalue,name", filter.toArray());
                                // 如果是自由文本，需要校验长度
                                if (auxproperty != null && auxproperty.getInt("valuetype") == 3) {
                                    // Only properties with valuetype 3, free text per the comment
                                    // above, are checked. The JSON in manuallydatatype gives the
                                    // data type and, for decimals, the precision and scale.
                                    String auxptyValue = auxptyValueObj.toString();
                                    String manuallydatatype = auxproperty.getString("manuallydatatype");
                                    JSONObject jsonObject = JSONObject.parseObject(manuallydatatype);
                                    if ("varchar".equals(jsonObject.get("type"))) {
                                        // With a positive datamaxlen, the value may be at most
                                        // that many characters. Example: datamaxlen 10 and a
                                        // 12-character value is rejected.
                                        if (auxproperty.get("datamaxlen") != null && auxproperty.getInt("datamaxlen") > 0 && auxproperty.getInt("datamaxlen") < auxptyValue.length()) {
                                            String messageTemplate = ResManager.loadKDString("物料“%1$s”的辅助属性值“%2$s”字符大小超过值最大长度，请重新输入。",
                                                    "SM-E-055403", SCMC, new Object[]{materialName, auxptyValue});
                                            e.setCancel(true);
                                            e.setCancelMessage(messageTemplate);
                                            e.setFireAfterImportData(false);
                                            return;
                                        } else if (!((auxproperty.get("datamaxlen") != null && auxproperty.getInt("datamaxlen") != 0) || auxptyValue.length() <= 255)) {
                                            String messageTemplate = ResManager.loadKDString("物料“%1$s”的辅助属性值“%2$s”字符大小超过值最大长度，请重新输入。",
                                                    "SM-E-055403", SCMC, new Object[]{materialName, auxptyValue});
                                            e.setCancel(true);
                                            e.setCancelMessage(messageTemplate);
                                            e.setFireAfterImportData(false);
                                            return;
                                        }
                                    } else if ("decimal".equals(jsonObject.get("type"))) {
                                        // 校验是否是数字
                                        if (!isNumeric(auxptyValue)) {
                                            String messageTemplate = ResManager.loadKDString("物料“%1$s”的辅助属性值“%2$s”不是数字类型，请重新输入。",
                                                    "SM-E-820247", SCMC, new Object[]{materialName, auxptyValue});
                                            e.setCancel(true);
                                            e.setCancelMessage(messageTemplate);
                                            e.setFireAfterImportData(false);
                                            return;
                                        }
                                        // Re-parsing the plain string removes exponent notation,
                                        // so the scale and precision below count written digits.
                                        // Example: "1.5E+3" becomes 1500 with scale 0 and
                                        // precision 4, instead of scale -2.
                                        BigDecimal bigDecimal = new BigDecimal(new BigDecimal(auxptyValue).toPlainString());
                                        // 校验取值范围
                                        if (auxproperty.getBigDecimal("maxvalue").compareTo(bigDecimal) < 0
                                                || auxproperty.getBigDecimal("minvalue").compareTo(bigDecimal) > 0) {
                                            // The value must lie between minvalue and maxvalue,
                                            // and a value equal to either bound passes.
                                            String messageTemplate = String.format(ResManager.loadKDString("物料“%1$s”的辅助属性值“%2$s”不在设置的值域范围，请重新输入。",
                                                    "SM-E-450058", SCMC, new Object[]{}), materialName, auxptyValue, auxproperty.getString("name"));
                                            e.setCancel(true);
                                            e.setCancelMessage(messageTemplate);
                                            e.setFireAfterImportData(false);
                                            return;
                                        }
                                        // 校验小数最大位数
                                        int precision = (int) jsonObject.get("precision");
                                        int scale = (int) jsonObject.get("scale");
                                        // Scale counts digits after the point, trailing zeros
                                        // included. With scale 2, "12.345" and "1.500" fail, while
                                        // "1.50" passes.
                                        if (bigDecimal.scale() > scale) {
                                            String messageTemplate = String.format(ResManager.loadKDString("物料“%1$s”的辅助属性值“%2$s”与辅助属性定义“%3$s”设置的精度不符，请重新输入。",
                                                    "SM-E-087686", SCMC, new Object[]{}), materialName, auxptyValue, auxproperty.getString("name"));
                                            e.setCancel(true);
                                            e.setCancelMessage(messageTemplate);
                                            e.setFireAfterImportData(false);
                                            return;
                                        }

                                        // Precision counts all significant digits. With precision
                                        // 5, "12345.6" fails with 6 digits, while "1234.5" passes.
                                        if (bigDecimal.precision() > precision) {
                                            String messageTemplate = String.format(ResManager.loadKDString("物料“%1$s”的辅助属性值“%2$s”与辅助属性定义“%3$s”设置的精度不符，请重新输入。",
                                                    "SM-E-087686", SCMC, new Object[]{}), materialName, auxptyValue, auxproperty.getString("name"));
                                            e.setCancel(true);
                                            e.setCancelMessage(messageTemplate);
                                            e.setFireAfterImportData(false);
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }


            // 销售组 / 销售员
            Map operatorGroupMap = BillImportHelper.format4ImportAndApi(e.getSourceData().get("operatorgroup"));
            // Rows naming neither a sales group nor a salesperson end here and are not cancelled.
            Map operatorMap = BillImportHelper.format4ImportAndApi(e.getSourceData().get("operator"));
            if (operatorGroupMap == null && operatorMap == null) {
                return;
            }
            // isCheck stays false on every path that finds no match, and that triggers the
            // cancellation at the end.
            boolean isCheck = false;
            if (operatorGroupMap != null) {
                // 校验销售组，并在销售组下匹配销售员
                QFilter q1  = BillImportHelper.getBaseDataOrgFilterFromCache(org, "operatorgroup", "bd_operatorgroup", tempCache);
                QFilter q2  = new QFilter((String) operatorGroupMap.get("importprop"), "=", operatorGroupMap.get(operatorGroupMap.get("importprop")));
                QFilter q3  = new QFilter("entryentity.invalid", "=", Boolean.FALSE);
                DynamicObject operatorGroup = BillImportHelper.getBaseDataFromCache(e.getSourceData(),"operatorgroup",
                        "bd_operatorgroup", "id,operatornumber,operatorname,operator,invalid",
                        new QFilter[]{q1,
                                q2,
                                q3},
                        tempCache
                        );

                // A group given alone passes as soon as the group is found.
                if (operatorMap == null) {
                    isCheck = operatorGroup != null;
                }
                // A salesperson map whose value is null leaves isCheck false, so the row is
                // cancelled.
                if (operatorGroup != null && operatorMap != null && operatorMap.get(operatorMap.get("importprop")) !=null) {
                    // 校验销售员
                    DynamicObjectCollection entryentity = operatorGroup.getDynamicObjectCollection("entryentity");
                    for(DynamicObject operator:entryentity){
                        // An entry matches when the salesperson value equals the entry's field
                        // named by the import property, or equals the id of the entry's operator.
                        // An entry without an operator is compared with the string "0". On a
                        // match, operator becomes the id of the matched entry row, not of the
                        // operator record.
                        if (operatorMap.get(operatorMap.get("importprop")).equals(operator.getString((String)operatorMap.get("importprop")))
                                || operatorMap.get(operatorMap.get("importprop")).equals(operator.getDynamicObject("operator") != null ? operator.getDynamicObject("operator").getPkValue() : "0")) {
                            Map<String, Object> newOperator = new HashMap<>();
                            newOperator.put("id",operator.getPkValue());
                            e.getSourceData().put("operator",newOperator);
                            isCheck = true;
                            break;
                        }
                    }
                }
            } else if (operatorMap != null) {
                QFilter q1  = BillImportHelper.getBaseDataOrgFilterFromCache(org, "operatorgroup", "bd_operatorgroup", tempCache);
                // With only a salesperson given, every usable group of type XSZ for the
                // organization is scanned.
                QFilter q2  = new QFilter("operatorgrouptype", "=", "XSZ");
                QFilter q3  = new QFilter("entryentity.invalid", "=", Boolean.FALSE);
                Map<Object, DynamicObject> operatorgroups = BusinessDataServiceHelper.loadFromCache( "bd_operatorgroup", "id,operator,operatornumber,operatorname,invalid",
                        new QFilter[] {q1,q2,q3});
                Collection<DynamicObject> values = operatorgroups.values();
                for(DynamicObject operatorGroup:values){
                    // 校验销售员
                    DynamicObjectCollection entryentity = operatorGroup.getDynamicObjectCollection("entryentity");
                    for(DynamicObject operator:entryentity){
                        // break leaves only the inner loop, so the scan goes on over later groups.
                        // A later match overwrites operator and operatorgroup, and the last
                        // matching group wins.
                        if (operatorMap.get(operatorMap.get("importprop")).equals(operator.getString((String)operatorMap.get("importprop")))
                                || operatorMap.get(operatorMap.get("importprop")).equals(operator.getDynamicObject("operator") != null ? operator.getDynamicObject("operator").getPkValue() : "0")) {
                            Map<String, Object> newOperator = new HashMap<>();
                            newOperator.put("id",operator.getPkValue());
                            e.getSourceData().put("operator",newOperator);
                            Map<String, Object> newOperatorGroup = new HashMap<>();
                            newOperatorGroup.put("id",operatorGroup.getPkValue());
                            e.getSourceData().put("operatorgroup",newOperatorGroup);
                            isCheck = true;
                            break;
                        }
                    }
                }
            }
            // Reached when no entry matched. A group given without a salesperson ends here only
            // when the group is not found.
            if (!isCheck) {
                e.setCancel(true);
                e.setCancelMessage(String.format(ResManager.loadKDString("销售组织“%s”下未找到匹配的销售组或销售员。",
                        "BillTplImportPlugin_3", SCMC, new Object[0]), org.get("number")));
                e.setFireAfterImportData(false);
            }
        }
    }

    /**
     * Works on the model after a row is applied, and for file imports only, so API rows keep their
     * values. It forces the source and status, then fills header defaults in order: business type,
     * line type, dates, currency and table, settlement currency, exchange type and rate. Owners
     * and row defaults come next, and whole-bill amounts are recalculated last.
     */
    @Override
	public void afterImportData(ImportDataEventArgs e) {
        try(TraceSpan local = Tracer.create("BillTplImportPlugin", "afterImportData")) {
            String url = RequestContext.get().getClientUrl();
            if (url != null && url.contains("appendentryrows")) {
                return;
            }
            // 单据来源
            String billcretype = getPageCache().get("billcretype");
            // 单据来源不属于导入，不处理
            if (!BillImportHelper.isImport(billcretype)) {
                return;
            }
            String formid = this.getView().getEntityId();
            // After every import the source is reset to BILLCRETYPE and the status to saved,
            // whatever the row carried.
            IDataModel model = this.getModel();
            // 单据来源
            model.setValue("billcretype", BILLCRETYPE);
            // 单据状态 默认暂存
            model.setValue("billstatus", StatusEnum.SAVE.getValue());
            // 销售组织
            DynamicObject org = (DynamicObject) model.getValue("org");
            // Without an organization nothing else is defaulted, including owners, row data and
            // amounts.
            if (org == null)
                return;

            long t2 = System.currentTimeMillis();
            // 业务类型
            DynamicObject billType = (DynamicObject) model.getValue("billtype");
            DynamicObject bizType = (DynamicObject) model.getValue("biztype");
            Long bizTypeId = null;
            // The business type is defaulted only when a bill type is present. Without one,
            // bizTypeId stays null and is still used in the line type key and lookup below.
            if (billType != null) {
                //业务类型，如果为空获取默认
                if (bizType == null) {
                    Long billTypeId = (Long) billType.getPkValue();
                    bizTypeId = this.getDefaultBizTypeIdFromCache(formid, billTypeId);
                    //业务类型赋值
                    this.getModel().setValue("biztype", bizTypeId);
                } else {
                    bizTypeId = (Long) bizType.getPkValue();

                }
            }
            // 行类型
            Long lineTypeId = (Long) tempCache.get("import_dafaultLineType_" + bizTypeId);
            // A missing or zero cached id triggers a fresh lookup, and only a non-zero result is
            // cached. A business type with no default line type is therefore queried again for
            // every bill.
            if (lineTypeId == null || lineTypeId.compareTo(0L) == 0) {
                lineTypeId = BizTypeHelper.getDefaultLineType(bizTypeId);
                if (lineTypeId != null && lineTypeId.compareTo(0L) != 0) {
                    tempCache.put("import_dafaultLineType_" + bizTypeId, lineTypeId);
                }
            }
            DynamicObject lineType = null;
            // The line type is loaded once here and set on every row that lacks one.
            if (lineTypeId != null) {
                lineType = BusinessDataServiceHelper.loadSingleFromCache(lineTypeId, "bd_linetype");
            }
            // 业务日期
            Date bizdate = (Date) model.getValue("bizdate");
            if (bizdate == null) {
                bizdate = TimeServiceHelper.today();
                model.setValue("bizdate", bizdate);
            }
            // 汇率日期
            Date exratedate = (Date) model.getValue("exratedate");
            // instance is midnight of the current day in the JVM's default time zone.
            Calendar instance = Calendar.getInstance();
            instance.set(Calendar.HOUR_OF_DAY, 0);
            instance.set(Calendar.MINUTE, 0);
            instance.set(Calendar.SECOND, 0);
            instance.set(Calendar.MILLISECOND, 0);
            Date time = instance.getTime();
            // A rate date that is missing or exactly today's midnight is replaced by the business
            // date, so an imported business date a week back moves the rate date back too. Any
            // other imported rate date is kept.
            if (exratedate == null || exratedate.compareTo(time) == 0) {
                model.setValue("exratedate", bizdate);
            }

            // 本位币、汇率表

            DynamicObject currency = (DynamicObject) model.getValue("currency");
            DynamicObject exRateTable = (DynamicObject) model.getValue("exratetable");
            Long currencyId = 0L;
            // If either the currency or the table is missing, both are set from the organization's
            // map, overwriting the one that was present. The map is cached per organization id.
            // currencyId becomes its base currency, or stays 0 when no map is found.
            if (currency == null || exRateTable == null) {
                Map<String, Long> currencyAndExRateMap = (Map<String, Long>) tempCache.get(org.getPkValue() + "-currencyAndExRateMap");
                if (currencyAndExRateMap == null) {
                    currencyAndExRateMap = CurrencyHelper.getCurrencyAndExRateTable((Long) org.getPkValue());
                    if (currencyAndExRateMap != null) {
                        tempCache.put(org.getPkValue() + "-currencyAndExRateMap", currencyAndExRateMap);
                        model.setValue("currency", currencyAndExRateMap.get(BASECURRRENCY));
                        model.setValue("exratetable", currencyAndExRateMap.get(EXRATETABLE));
                    }
                } else {
                    model.setValue("currency", currencyAndExRateMap.get(BASECURRRENCY));
                    model.setValue("exratetable", currencyAndExRateMap.get(EXRATETABLE));
                }
                if (currencyAndExRateMap != null) {
                    currencyId = (Long) currencyAndExRateMap.get(BASECURRRENCY);
                }
            } else {
                // When both are present, the bill's own currency supplies currencyId.
                currencyId = (Long) currency.getPkValue();
            }
            // 结算币别
            DynamicObject settleCurrency = (DynamicObject) model.getValue("settlecurrency");
            // A missing settlement currency comes from the ordering customer's settlementcyid, or
            // falls back to currencyId when that record does not load. With no customer or no
            // settlementcyid, the rate is also set to 1, so the rate lookup below is skipped.
            if (settleCurrency == null) {
                DynamicObject customer = (DynamicObject) model.getValue("customer");
                if (customer != null && customer.getDynamicObject("settlementcyid") != null) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(customer.getDynamicObject("settlementcyid").getPkValue(), "bd_currency",
                            "id, number, name, amtprecision,priceprecision,sign,isshowsign");
                    model.setValue("settlecurrency", dynamicObject != null ? dynamicObject.getPkValue() : currencyId);
                } else {
                    model.setValue("settlecurrency", currencyId);
                    model.setValue("exchangerate", BigDecimal.ONE);
                }
            }
            // 汇率类型
            long settleCurrencyId = model.getValue("settlecurrency") == null ? 0L : ((Long) ((DynamicObject) model.getValue("settlecurrency")).getPkValue()).longValue();
            long exrateTableId = model.getValue("exratetable") == null ? 0L : ((Long) ((DynamicObject) model.getValue("exratetable")).getPkValue()).longValue();
            Date date = (Date) model.getValue("exratedate");
            // Type and rate are cached under settlement currency, base currency, table and rate
            // date in milliseconds. Example: ids 5, 1 and 9 give import_getExChangeType_5_1_9_
            // followed by the millis. Only non-null results are cached.
            String key = "import_getExChangeType_" + settleCurrencyId + "_" + currencyId + "_" + exrateTableId + "_" + date.getTime();
            String exchangeType = (String) tempCache.get(key);
            if (exchangeType == null) {
                exchangeType = CurrencyHelper.getExchangeType(settleCurrencyId, currencyId, exrateTableId, date);
                if (exchangeType != null) {
                    tempCache.put(key, exchangeType);
                }
            }
            model.setValue("exchangetype", exchangeType);
            // 汇率
            BigDecimal exChangeRate = (BigDecimal) model.getValue("exchangerate");
            // The rate is looked up only when the bill has none or has zero, so an imported
            // non-zero rate is kept. A null result is written as it is and not cached.
            if (exChangeRate == null || exChangeRate.compareTo(BigDecimal.ZERO) == 0) {
                String keyRate = "import_getExChangeRate_" + settleCurrencyId + "_" + currencyId + "_" + exrateTableId + "_" + date.getTime();
                BigDecimal rate = (BigDecimal) tempCache.get(keyRate);
                if (rate == null) {
                    rate = CurrencyHelper.getExRate(settleCurrencyId, currencyId, exrateTableId, date, exchangeType);
                    if (rate != null) {
                        tempCache.put(keyRate, rate);
                    }
                }
                model.setValue("exchangerate", rate);
            }
            long t3 = System.currentTimeMillis();
            log.info("dealBillHead time :" + (t3 - t2));
            long t6 = 0L;
            // Owners are filled for all rows before the row loop, using the organization already
            // checked above.
            setOwner(model);
            // istax decides which unit price sets a gift row's discount below.
            boolean istax = (boolean) model.getValue("istax");
            DynamicObjectCollection billentrys = (DynamicObjectCollection) model.getValue("billentry");
            for (DynamicObject billentry : billentrys) {
            	long t4;
            	DynamicObject material = billentry.getDynamicObject("material");
            	// Rows without a material, or whose material has no master record, get no defaults
            	// and no quantity calculation.
            	if (material == null || material.getDynamicObject("masterid") == null) {
            		continue;
                }
            	if (billentry.get("linetype") == null) {
            		 billentry.set("linetype", lineType);
                }
            		 
            	billentry.set("materialmasterid", material.getDynamicObject("masterid") );
            	// For a disposable master material, an imported material name is kept and only an
            	// empty one is filled. For any other material, the name is always replaced by the
            	// master's name.
            	if (material.getDynamicObject("masterid").getBoolean("isdisposable")) {
            		if(StringUtils.isEmpty(billentry.getString("materialname")))
            			billentry.set("materialname", material.getDynamicObject("masterid").getString("name") );
                } else {
                	billentry.set("materialname", material.getDynamicObject("masterid").getString("name") );
                }
                // The base unit is always overwritten from the master, while the auxiliary unit is
                // filled only when empty.
                billentry.set("baseunit", material.getDynamicObject("masterid").getDynamicObject("baseunit") );
                if (billentry.get("auxunit") == null) {
                    billentry.set("auxunit", material.getDynamicObject("masterid").getDynamicObject("auxptyunit"));
                }
                // Auxiliary property values are cleared when the master does not use them. The
                // configured code is cleared unless configproperties is "2".
                Boolean isuseauxpty = material.getDynamicObject("masterid").getBoolean("isuseauxpty");
                if (!isuseauxpty) {
                    billentry.set("auxpty", null);
                }
                if (billentry.get("productline") == null) {
                    billentry.set("productline", material.getDynamicObject("masterid").getDynamicObject("productline"));
                }
                String configproperties = material.getDynamicObject("masterid").getString("configproperties");
                if (!"2".equals(configproperties)) {
                    billentry.set("configuredcode", null);
                }
                // 是否赠品  影响 整单金额计算  = 0
                boolean isPresent = billentry.getBoolean("ispresent");
                // Gift rows get every amount set to zero. When the price chosen by istax is zero,
                // they get the empty discount type and rate 0. Any other price gives the
                // rate-based discount type with Constants.ONE_HUNDRED.
                if (isPresent) {
                    if (istax) {
                        // 含税单价为0  折扣类型为""
                        if (BigDecimalUtil.isZero(billentry.getBigDecimal("priceandtax"))) {
                            billentry.set("discounttype", DiscountTypeEnum.NULL.getValue());
                            billentry.set("discountrate", Constants.ZERO);
                        } else {
                            // 折扣率  折扣类型为 *按折扣率
                            billentry.set("discounttype", DiscountTypeEnum.DISRATE.getValue());
                            billentry.set("discountrate", Constants.ONE_HUNDRED);
                        }
                    } else {
                        // 单价为0  折扣类型为""
                        if(BigDecimalUtil.isZero(billentry.getBigDecimal("price"))){
                            billentry.set("discounttype", DiscountTypeEnum.NULL.getValue());
                            billentry.set("discountrate", Constants.ZERO);
                        } else {
                            // 折扣率  折扣类型为 *按折扣率
                            billentry.set("discounttype", DiscountTypeEnum.DISRATE.getValue());
                            billentry.set("discountrate", Constants.ONE_HUNDRED);
                        }
                    }
                    billentry.set("amount", Constants.ZERO);
                    billentry.set("curamount", Constants.ZERO);
                    billentry.set("taxamount", Constants.ZERO);
                    billentry.set("curtaxamount", Constants.ZERO);
                    billentry.set("discountamount", Constants.ZERO);
                    billentry.set("amountandtax", Constants.ZERO);
                    billentry.set("curamountandtax", Constants.ZERO);
                }

                // Any row, gift or not, whose discount type is the empty type gets a rate of 0.
                Object discountType = billentry.get("discounttype");
                // 折扣类型为无，折扣率清空
                if (DiscountTypeEnum.NULL.getValue().equals(discountType)) {
                    billentry.set("discountrate", Constants.ZERO);
                }

                DynamicObject taxRateId = billentry.getDynamicObject("taxrateid");
                // taxrate is copied from the selected tax rate record, or set to 0 when none is
                // chosen.
                if (taxRateId == null) {
                    billentry.set("taxrate", BigDecimal.ZERO);
                }else{
                    BigDecimal taxRate = taxRateId.getBigDecimal("taxrate");
                    billentry.set("taxrate", taxRate);
                }

                t4 = System.currentTimeMillis();
                DynamicObject unit = billentry.getDynamicObject("unit");
                // A missing unit falls back to the material's sales unit.
                if (unit == null) {
                    unit = material.getDynamicObject("salesunit");
                    billentry.set("unit", unit);
                }
                // A row still without a unit is skipped. Later rows still get defaults and the
                // whole-bill amount calculation still runs.
                if (material == null || unit == null)
                    continue;
                DynamicObject baseUnit=null;
                // Base and auxiliary quantities are recalculated only when the row has a base
                // unit. That unit was copied from the master above and may still be null.
                if ((baseUnit = billentry.getDynamicObject("baseunit")) != null) {
                    BillImportHelper.calcBaseQtyAndAuxQty(billentry);
                }

                long t5 = System.currentTimeMillis();
                // t6 adds up only the unit and quantity part of each row, not the earlier
                // defaulting.
                t6 += t5 - t4;
            }
            log.info("dealQty time :" + t6);
            // Whole-bill amounts are recalculated only when KitSalesHelper.isKitSale and
            // isBackCalculate both return false.
            if(!KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName()) && !isBackCalculate()){
                BillTplHelper.calculateAmount4WholeBill(model.getDataEntity(true), model);
            }
        }
    }

    /**
     * Any string that BigDecimal accepts counts as numeric, including exponent forms such as
     * "1e3". "abc", an empty string and null all give false, because every exception is caught.
     */
    private static boolean isNumeric(String inputNum) {
        try { 
            new BigDecimal(inputNum);
            return true; 
        } catch (Exception e) {
            return false; 
        }
    }

    /**
     * inputamount is read only when the view has a control with that name. Otherwise, or when the
     * value is null, the result is false.
     */
    private boolean isBackCalculate (){
        Boolean inputamount = Boolean.FALSE;
        if(this.getControl("inputamount") != null){
            inputamount = (Boolean) getModel().getValue("inputamount");
        }
        if (inputamount == null) {
            inputamount = Boolean.FALSE;
        }
        return inputamount;
    }

    /**
     * Default business type per form and bill type, cached in tempCache. Null or 0 results are not
     * cached, so they are looked up again on the next call.
     */
    private Long getDefaultBizTypeIdFromCache(String formid, Long billTypeId){
        String key = "import_dafaultBizType_" + formid + "_" + billTypeId;
        Long bizTypeId = (Long) tempCache.get(key);
        if (bizTypeId == null || bizTypeId.compareTo(0L) == 0) {
            bizTypeId = BizTypeHelper.getDefaultBizType(formid, billTypeId, "sm_billtypeparam");
            if ((bizTypeId != null) &&(bizTypeId.compareTo(0L) != 0)) {
                tempCache.put(key, bizTypeId);
            }
        }
        return bizTypeId;
    }

    /**
     * 设置货主默认值
     */
    public void setOwner(IDataModel model){
        // Each bill entity keeps its stock organization in a different entry field. Only the three
        // entities below are handled, and any other returns without changes.
        DynamicObject org = (DynamicObject)model.getValue("org");
        int entryRowCount = model.getEntryRowCount("billentry");
        String entityName = model.getDataEntity().getDataEntityType().getName();
        String stockOrgName = null;		//库存组织
        if("sm_salorder".equals(entityName)) {
            stockOrgName = "e_stockorg";
        } else if("sm_delivernotice".equals(entityName)) {
            stockOrgName = "deliverorg";
        } else if("sm_returnapply".equals(entityName)) {
            stockOrgName = "entryinvorg";
        } else {
            return;
        }

        //按销售组织和库存组织取货主默认值
        for(int i=0;i<entryRowCount;i++) {
            DynamicObject stockOrg = (DynamicObject)model.getValue(stockOrgName, i);
            DynamicObject owner = (DynamicObject)model.getValue("owner", i);
            Object ownerType = model.getValue("ownertype", i);
            if(stockOrg == null || owner != null) {
                continue;		//没有库存组织 || 货主已有值 则不处理
            }
            //货主类型为空||货主类型为归属（组织） 的 情况需要获取默认值
            if(ownerType==null || OwnerTypeEnum.ORG.getValue().equals((String) ownerType)) {
                // Only rows whose owner type is empty or the organization type get a default. The
                // lookup per sales and stock organization pair is cached, and a missing result is
                // stored as 0 so that it is not repeated.
                Long stockOrgId = (Long)stockOrg.getPkValue();
                Long orgId = (Long)org.getPkValue();
                String key = "getOwnerDefaultValue" + orgId + "_" + stockOrgId;
                Long ownerId = (Long) tempCache.get(key);
                if (ownerId == null) {
                    ownerId = SalesOrgHelper.getOwnerDefaultValue(orgId , stockOrgId);
                    if (ownerId == null) {
                        tempCache.put(key, 0L);
                    }else {
                        tempCache.put(key, ownerId);
                    }
                }
                // A cached 0 sets the owner to null, the same as having no default at all.
                if (ownerId != null && ownerId != 0 ) {
                    model.setValue("owner", ownerId, i);
                } else {
                    model.setValue("owner", null, i);
                }
            }
        }
    }
}
