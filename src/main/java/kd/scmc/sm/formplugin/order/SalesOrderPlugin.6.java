package kd.scmc.sm.formplugin.order;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.business.helper.MaterialHelper;
import kd.mpscmm.msbd.common.enums.KitTransferModelEnum;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.scmc.sm.business.helper.BackCalculationHelper;
import kd.scmc.sm.business.helper.BillImportHelper;
import kd.scmc.sm.business.helper.BillTplHelper;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.business.helper.SalOrderBillHelper;
import kd.scmc.sm.business.helper.SalOrderRecPlanHelper;
import kd.scmc.sm.consts.BizKitConst;
import kd.scmc.sm.consts.Constants;
import kd.scmc.sm.enums.DiscountTypeEnum;
import kd.scmc.sm.enums.OwnerTypeEnum;
import kd.scmc.sm.enums.ProductTypeEnum;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.scmc.sm.extpoint.ISmAPIImportCasePlugin;

/**
 * 销售订单表单
 */
@SdkDeprecated
public class SalesOrderPlugin extends AbstractBillPlugIn implements RowClickEventListener, BeforeF7SelectListener,
		EntryGridBindDataListener {

	private static final Log log = LogFactory.getLog(SalesOrderPlugin.class);
	private static final BigDecimal ZERO = BigDecimal.ZERO;
	private static final BigDecimal ONE = BigDecimal.ONE;
	private static final BigDecimal HUNDRED = new BigDecimal(100);

	@Override
	public void afterImportData(ImportDataEventArgs e) {
		long start = System.currentTimeMillis();
		try (TraceSpan span = Tracer.create("SalesOrderPlugin", "afterImportData")) {
			String url = RequestContext.get().getClientUrl();
			// Rows appended to an existing bill skip all of this import handling.
			if (url != null && url.contains("appendentryrows"))
				return;
			String billcretype = (String) this.getPageCache().get("billcretype");
			IDataModel model = this.getModel();
			DynamicObject bill = (DynamicObject) model.getDataEntity(true);
			// A missing inputamount value means no back calculation.
			Boolean inputamount = (Boolean) model.getValue("inputamount");
			if (inputamount == null)
				inputamount = Boolean.FALSE;

			/*
			 * 系统内引入数据
			 */
			if (BillImportHelper.isImport(billcretype)) {
				model.setValue("billcretype", "1");
				DynamicObjectCollection billentrys = (DynamicObjectCollection) model.getValue("billentry");
				// 套件父项逻辑
				boolean isKitTransfer = false;
				DynamicObject currentParentInfo = null;
				boolean isKitSales = KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName());

				// 取值
				DynamicObject billType = (DynamicObject) model.getValue("billtype");
				DynamicObject bizType = (DynamicObject) model.getValue("biztype");
				// Kit children are matched to the most recent parent row above them with the same
				// kitpid, so a parent must come before its children in entry order.
				for (int i = 0; i < billentrys.size(); i++) {
					DynamicObject billentry = (DynamicObject) billentrys.get(i);
					// 套件处理逻辑
					if (isKitSales) {
						boolean hasKitProduct = false;
						// 准备套件的比对字段
						String productType = billentry.getString("producttype");
						if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
							// 判断父项中的转化模式
							String transferModel = billentry.getString("kittransfermodel");
							// 转化模式为 KIT 的，需要把父项的值同步到其子项上
							if (KitTransferModelEnum.KIT.getValue().equals(transferModel)) {
								// The transfer mode is reset at every parent, so a child only
								// inherits suite fields from a KIT-mode parent of its own kit.
								isKitTransfer = true;
							} else {
								isKitTransfer = false;
							}
							currentParentInfo = billentry;
							hasKitProduct = true;
						} else if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
							// 转化模式为 KIT 时，同一套件下的子项取父项的值
							if (isKitTransfer && currentParentInfo != null && (currentParentInfo
									.getLong("kitpid") == billentry.getLong("kitpid"))) {
								// 父项与子项的库存组织不同时，清空子项货主
								DynamicObject parentStockOrg = currentParentInfo.getDynamicObject("e_stockorg"); // 父项库存组织
								DynamicObject childStockOrg = billentry.getDynamicObject("e_stockorg"); // 子项库存组织
								// Missing orgs count as 0, so two missing orgs are equal and the
								// owner is kept, while one missing org clears it.
								Long parentStockId = 0L;
								Long childStockId = 0L;
								if (parentStockOrg != null) {
									parentStockId = (Long) parentStockOrg.getPkValue();
								}
								if (childStockOrg != null) {
									childStockId = (Long) childStockOrg.getPkValue();
								}
								if (!(childStockId.equals(parentStockId))) {
									billentry.set("owner", null);
								}
								// 传递的套件父项值
								for (final String field : BizKitConst.getSycKitParentFields_suite()) {
									billentry.set(field, currentParentInfo.get(field));
								}
							}
							// 不管什么模式，都需要赋值给子项
							if (currentParentInfo != null && (currentParentInfo
									.getLong("kitpid") == billentry.getLong("kitpid"))) {
								// 传递的套件父项值
								for (final String field : BizKitConst.getSycKitParentFields()) {
									billentry.set(field, currentParentInfo.get(field));
								}
							}

							hasKitProduct = true;
						}

						// 不支持的单据类型下，套件父项或子项不允许引入
						if (billType != null && hasKitProduct && BizKitConst.getNotSupportBillType()
								.contains(billType.getString("number"))) {
							String msg = String.format(
									ResManager.loadKDString(
											"业务类型为费用类销售、委托代销、受托生产和VMI销售，产品类别仅限于标准产品，请重新尝试修改。",
											"SalesOrderPlugin_35", "scmc-sm-formplugin",
											new Object[] {}));
							e.setCancel(true);
							// Cancel messages are keyed by entry row index, so the user sees which
							// row failed.
							e.addCancelMessage(i, 0, msg);
							// A rejected kit row skips its delivery date, delivery control and
							// minimum order quantity defaults, but the other rows are still
							// processed.
							continue;
						}

						// 如果产品不是标准产品，并且货主类型是供应商，则清空货主并把货主类型改为组织
						if (!ProductTypeEnum.STANDARD.getValue().equals(productType)
								&& OwnerTypeEnum.SUPPLIER.getValue().equals(billentry.get("ownertype"))) {
							billentry.set("owner", null);
							billentry.set("ownertype", OwnerTypeEnum.ORG.getValue());
						}
					}

					// 交货日期
					Calendar instance = Calendar.getInstance();
					instance.set(Calendar.HOUR_OF_DAY, 0);
					instance.set(Calendar.MINUTE, 0);
					instance.set(Calendar.SECOND, 0);
					instance.set(Calendar.MILLISECOND, 0);
					// Only a delivery date exactly at today's midnight counts as unset; a date
					// carrying any other time on today is kept.
					Date time = instance.getTime();// 当天零点
					Date deliverdate = (Date) billentry.get("deliverydate");
					if (deliverdate == null || time.compareTo(deliverdate) == 0) {// 等于当天
						Date bizdate = (Date) model.getValue("bizdate");
						billentry.set("deliverydate", bizdate);
					}

					billentry.getDynamicObject("owner");
					if (bizType != null && "6".equals(bizType.getString("domain"))) {
						// 业务领域为 6 时，货主类型设为供应商
						billentry.set("ownertype", OwnerTypeEnum.SUPPLIER.getValue());
					}

					// 销售单位
					DynamicObject unit = (DynamicObject) billentry.getDynamicObject("unit");
					BigDecimal qty = (BigDecimal) billentry.getBigDecimal("qty");
					BigDecimal baseQty = (BigDecimal) billentry.getBigDecimal("baseqty");

					Boolean isControlQty = (Boolean) billentry.get("iscontrolqty");
					DynamicObject baseUnit = (DynamicObject) billentry.getDynamicObject("baseunit");

					// 发货控制 -- 数量控制 下限、上限
					if (isControlQty && (unit != null && baseUnit != null)) {
						BigDecimal deliverRateUp = (BigDecimal) billentry.getBigDecimal("deliverrateup");
						BigDecimal deliverRateDown = (BigDecimal) billentry
								.getBigDecimal("deliverratedown");
						// Under quantity control with a missing rate, the row's existing delivery
						// bounds are left unchanged.
						if (deliverRateUp != null && deliverRateDown != null) {
							int precision = (int) unit.getInt("precision");
							int baseprecision = (int) baseUnit.getInt("precision");

							// Rates are percents, divided at scale 10 with rounding mode 4
							// (HALF_UP). Example: qty 10, rate up 5 gives 10 × 1.05 = 10.5 and
							// rate down 5 gives 10 × 0.95 = 9.5, each then scaled to the unit's
							// precision with that unit's rounding mode.
							BigDecimal deliverQtyUp = qty.multiply(ONE.add(deliverRateUp.divide(HUNDRED, 10, 4)))
									.setScale(precision, BillTplHelper.getRoundMode(unit));
							BigDecimal deliverQtyDown = qty.multiply(ONE.subtract(deliverRateDown.divide(HUNDRED, 10, 4)))
									.setScale(precision, BillTplHelper.getRoundMode(unit));
							BigDecimal deliverBaseQtyUp = baseQty.multiply(ONE.add(deliverRateUp.divide(HUNDRED, 10, 4)))
									.setScale(baseprecision, BillTplHelper.getRoundMode(baseUnit));
							BigDecimal deliverBaseQtyDown = baseQty.multiply(ONE.subtract(deliverRateDown.divide(HUNDRED, 10, 4)))
									.setScale(baseprecision, BillTplHelper.getRoundMode(baseUnit));

							billentry.set("iscontrolqty", Boolean.TRUE);
							billentry.set("deliverrateup", deliverRateUp);
							billentry.set("deliverratedown", deliverRateDown);

							billentry.set("deliverqtyup", deliverQtyUp);
							billentry.set("deliverqtydown", deliverQtyDown);
							billentry.set("deliverbaseqtyup", deliverBaseQtyUp);
							billentry.set("deliverbaseqtydown", deliverBaseQtyDown);
						}
					} else {
						billentry.set("deliverrateup", ZERO);
						billentry.set("deliverratedown", ZERO);

						billentry.set("deliverqtyup", qty);
						billentry.set("deliverqtydown", qty);
						billentry.set("deliverbaseqtyup", baseQty);
						billentry.set("deliverbaseqtydown", baseQty);
					}

					// 发货控制 -- 时间控制 提前天数、滞后天数
					Boolean isControlDay = (Boolean) billentry.get("iscontrolday");
					if (!isControlDay) {
						billentry.set("deliveradvdays", ZERO);
						billentry.set("deliverdelaydays", ZERO);
					}

					// 取最小订货量-销售基本单位
					BigDecimal minOrderBaseQty = BigDecimal.ZERO;
					DynamicObject masterMat = billentry.getDynamicObject("material.masterid");
					BigDecimal minOrderQty = billentry.getBigDecimal("material.minorderqty");
					DynamicObject salesUnit = billentry.getDynamicObject("material.salesunit");
					if (masterMat != null && baseUnit != null && salesUnit != null && minOrderQty != null
							&& BigDecimal.ZERO.compareTo(minOrderQty) != 0) {
						BigDecimal muConv = MaterialHelper.getMUConv((Long) masterMat.getPkValue(), salesUnit, baseUnit,
								true);
						// The minimum order quantity is in the sales unit and is converted to the
						// base unit. Example: 12 with a conversion of 10 gives 120. Any missing
						// input or a zero minimum leaves 0.
						minOrderBaseQty = minOrderQty.multiply(muConv);
					}
					billentry.set("minorderbaseqty", minOrderBaseQty);
				}
				if (isKitSales) {
					// Default owners are set only after every child has received its parent's
					// fields.
					setDefOwner(bill, billentrys);
				}
				// 反算引入
				if (inputamount) {
					// Every row is checked before anything is calculated, so each bad row gets its
					// own message rather than only the first.
					for (int i = 0; i < billentrys.size(); i++) {
						DynamicObject billentry = (DynamicObject) billentrys.get(i);
						String discountType = billentry.getString("discounttype");
						BigDecimal discountRate = billentry.getBigDecimal("discountrate");
						BigDecimal qty = billentry.getBigDecimal("qty");
						Boolean isPresent = billentry.getBoolean("ispresent");
						if (isPresent == null) {
							isPresent = Boolean.FALSE;
						}
						if (!isPresent && DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
							// 单位折扣（率）为100时，不允许进行后续计算
							if (discountRate != null && new BigDecimal("100").compareTo(discountRate) == 0) {
								String msg = String.format(ResManager.loadKDString("单位折扣(率)为100，无法反算价格，请修改。",
										"SalesOrderPlugin_39", "scmc-sm-formplugin", new Object[] {}));
								e.setCancel(true);
								e.addCancelMessage(i, 0, msg);
							}
						}
						BigDecimal amount = billentry.getBigDecimal("amount");
						BigDecimal amountAndTax = billentry.getBigDecimal("amountandtax");
						if (isPresent) {
							// A missing amount on a gift row is rejected just like a nonzero one.
							if (amount == null || BigDecimal.ZERO.compareTo(amount) != 0 || amountAndTax == null
									|| BigDecimal.ZERO.compareTo(amountAndTax) != 0) {
								String msg = String.format(
										ResManager.loadKDString("赠品行的“金额”和“价税合计”应该是0，请修改。",
												"SalesOrderPlugin_41",
												"scmc-sm-formplugin",
												new Object[] {}));
								e.setCancel(true);
								e.addCancelMessage(i, 0, msg);
							}
						}
						// 数量为0时无法反算
						if (qty == null || qty.compareTo(BigDecimal.ZERO) == 0) {
							String msg = String.format(ResManager.loadKDString("数量为0，无法反算价格，请修改。",
									"SalesOrderPlugin_40", "scmc-sm-formplugin", new Object[] {}));
							e.setCancel(true);
							e.addCancelMessage(i, 0, msg);
						}
					}
					// This also stays false after a kit row was rejected above, so no back
					// calculation runs on a partly invalid bill.
					if (!e.isCancel()) {
						boolean isTax = (boolean) this.getModel().getValue("istax");
						BackCalculationHelper.backCalculationWholeBillIsTax(bill, isTax,
								(IDataModel) model);
						BackCalculationHelper.calHeadAmount(bill, isTax);
					}
				}
				if (!e.isCancel()) {
					long end1 = System.currentTimeMillis();
					// The timer started before the entry loop, so this covers all row processing
					// and any back calculation.
					log.info("setMaterialEntry time:" + (end1 - start));
					DynamicObject recCond = (DynamicObject) bill.getDynamicObject("reccondition");
					// The receiving condition falls back to the customer's default only when the
					// bill has none.
					if (recCond == null) {
						// 设置默认值 收款条件
						DynamicObject customer = (DynamicObject) bill.getDynamicObject("customer");
						if (customer != null) {
							recCond = (DynamicObject) customer.getDynamicObject("receivingcondid");
							if (recCond != null) {
								bill.set("reccondition", recCond);
							}
						}
					}
					if (recCond != null && (bill.getDynamicObject("recdimension") == null)) {
						Object recDim;
						// When the condition object lacks the recpaydim property, the condition is
						// reloaded from cache with just that field.
						if (recCond.containsProperty("recpaydim")) {
							recDim = recCond.get("recpaydim");
						} else {
							recDim = BusinessDataServiceHelper.loadSingleFromCache(recCond.getPkValue(),
									"bd_reccondition", "id,recpaydim");
						}
						bill.set("recdimension", recDim);
					}
					// The receiving plan amounts are recalculated only after the condition and
					// dimension are settled.
					SalOrderRecPlanHelper.reCalcuRecPlanAmountByContion((DynamicObject) model.getDataEntity(true));
					long end2 = System.currentTimeMillis();
					log.info("calculateAmount time:" + (end2 - end1));
					// 初始化默认收款计划
					Object billEntrySettleOrg = null;
					// The settlement org for the default receiving plan comes from the first entry
					// and stays null when there are no entries.
					if (!(billentrys == null || billentrys.size() <= 0)) {
						DynamicObject dynamicObject = (DynamicObject) billentrys.get(0);
						billEntrySettleOrg = dynamicObject.get("entrysettleorg");
					}
					setDefaultRecPlanEntry((DynamicObject) getModel().getDataEntity(true), billEntrySettleOrg);
				}

			} else if (BillImportHelper.isApi(billcretype)) {
				// API rows get no kit field copying, delivery defaults or minimum order quantity
				// here; only kit type, gift and back-calculation checks.
				DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
				// 判断是否开启套件
				boolean isKitSales = KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName());
				boolean isTax = (Boolean) this.getModel().getValue("istax");
				DynamicObject billType = (DynamicObject) model.getValue("billtype");
				for (int i = 0; i < billEntrys.size(); i++) {
					DynamicObject billEntry = (DynamicObject) billEntrys.get(i);

					// 判断是套件父项或子项
					if (isKitSales) {
						boolean hasKitProduct = false;
						String productType = billEntry.getString("producttype");
						if (ProductTypeEnum.KITPARENT.getValue().equals(productType)
								|| ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
							hasKitProduct = true;
						}
						// 不支持的单据类型下，套件父项或子项不允许引入
						if (billType != null && hasKitProduct && BizKitConst.getNotSupportBillType()
								.contains(billType.getString("number"))) {
							String msg = String.format(
									ResManager.loadKDString(
											"业务类型为费用类销售、委托代销、受托生产和VMI销售，产品类别仅限于标准产品，请重新尝试修改。",
											"SalesOrderPlugin_35", "scmc-sm-formplugin",
											new Object[] {}));
							e.setCancel(true);
							e.addCancelMessage(i, 0, msg);
						}
					}
					Boolean isPresent = (Boolean) billEntry.getBoolean("ispresent");
					if (isPresent == null) {
						isPresent = Boolean.FALSE;
					}
					// 赠品行：按单价设置折扣类型和折扣率，金额类字段取0
					if (isPresent) {
						// A gift with a nonzero price gets a 100 percent rate discount so the net
						// amount is zero. A gift with a zero price gets no discount at all.
						if (isTax) {
							if (BigDecimalUtil.isZero(billEntry.getBigDecimal("priceandtax"))) {
								billEntry.set("discounttype", DiscountTypeEnum.NULL.getValue());
								billEntry.set("discountrate", Constants.ZERO);
							} else {
								billEntry.set("discounttype", DiscountTypeEnum.DISRATE.getValue());
								billEntry.set("discountrate", Constants.ONE_HUNDRED);
							}
						} else {
							if (BigDecimalUtil.isZero(billEntry.getBigDecimal("price"))) {
								billEntry.set("discounttype", DiscountTypeEnum.NULL.getValue());
								billEntry.set("discountrate", Constants.ZERO);
							} else {
								billEntry.set("discounttype", DiscountTypeEnum.DISRATE.getValue());
								billEntry.set("discountrate", Constants.ONE_HUNDRED);
							}
						}
						// Gift amounts are forced to zero here, so gift rows never fail an amount
						// check in this branch.
						billEntry.set("amount", Constants.ZERO);
						billEntry.set("curamount", Constants.ZERO);
						billEntry.set("taxamount", Constants.ZERO);
						billEntry.set("curtaxamount", Constants.ZERO);
						billEntry.set("discountamount", Constants.ZERO);
						billEntry.set("amountandtax", Constants.ZERO);
						billEntry.set("curamountandtax", Constants.ZERO);
					}
					// 反算引入
					if (inputamount) {
						String discountType = billEntry.getString("discounttype");
						BigDecimal discountRate = billEntry.getBigDecimal("discountrate");
						BigDecimal qty = billEntry.getBigDecimal("qty");
						// Gift rows skip the 100 percent check because their 100 percent discount
						// was set just above.
						if (!isPresent && DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
							// 单位折扣（率）为100时，不允许进行后续计算
							if (discountRate != null && new BigDecimal("100").compareTo(discountRate) == 0) {
								String msg = String.format(ResManager.loadKDString("单位折扣(率)为100，无法反算价格，请修改。",
										"SalesOrderPlugin_39", "scmc-sm-formplugin", new Object[] {}));
								e.setCancel(true);
								e.addCancelMessage(i, 0, msg);
							}
						}
						// 判断数量是否是零
						if (qty == null || qty.compareTo(BigDecimal.ZERO) == 0) {
							String msg = String.format(ResManager.loadKDString("数量为0，无法反算价格，请修改。",
									"SalesOrderPlugin_40", "scmc-sm-formplugin", new Object[] {}));
							e.setCancel(true);
							e.addCancelMessage(i, 0, msg);
						}
					}
				}
				if (!e.isCancel()) {
					// Extension plugins may decide whether amounts are recalculated. Only the
					// first result is used, and with no result the map stays empty.
					List<Boolean> isCalAmountList = PluginProxy.create(null, ISmAPIImportCasePlugin.class, "SCMC_SM_API_IMPORT_RECALAMOUNT", null)
							.callReplace(plugin -> _lambda$afterImportData$0(bill, (ISmAPIImportCasePlugin) plugin));
					Map<Object, Object> conditionMap = new HashMap<>(1);
					if (isCalAmountList != null && !isCalAmountList.isEmpty() && isCalAmountList.get(0) != null) {
						conditionMap.put("isCalAmount", isCalAmountList.get(0));
					}
					// 补全单据信息
					SalOrderBillHelper.completeBillInfo(Collections.singletonList(bill), conditionMap);
				}
			}

			// 引入或API场景
			if (BillImportHelper.isImport(billcretype) || BillImportHelper.isApi(billcretype)) {
				// 判断是否开启套件
				boolean isKitSales = KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName());
				// This check runs after all import or API changes and reads the model's entries,
				// so it also sees owners cleared or defaulted above.
				if (isKitSales) {
					// 校验套件父项与子项的货主是否相同
					DynamicObject currentParentInfo = null;
					DynamicObjectCollection entrys = getModel().getEntryEntity("billentry");
					for (int i = 0; entrys != null && i < entrys.size(); ++i) {
						DynamicObject entry = (DynamicObject) entrys.get(i);
						// 判断产品是套件父子
						String productType = entry.getString("producttype");
						if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
							currentParentInfo = entry;
						} else if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
							// A child row with no parent row above it is not checked.
							if (currentParentInfo == null) {
								continue;
							}
							// 判断套件父项与子件货主是否相同
							Long parentOwnerId = 0L;
							DynamicObject parentOwner = currentParentInfo.getDynamicObject("owner");
							if (parentOwner != null) {
								parentOwnerId = (Long) parentOwner.getPkValue();
							}
							Long childOwnerId = 0L;
							DynamicObject childOwner = entry.getDynamicObject("owner");
							if (childOwner != null) {
								childOwnerId = (Long) childOwner.getPkValue();
							}
							if (!(parentOwnerId.equals(childOwnerId))) {
								String parentMaterialName = KitSalesHelper
										.getMaterialName(currentParentInfo.getDynamicObject("material"));
								String parentMaterialCode = KitSalesHelper
										.getMaterialCode(currentParentInfo.getDynamicObject("material"));
								String msg = String.format(ResManager.loadKDString(
										"套件父项“%1$s（%2$s）”及子项的“货主”必须相同，请维护。",
										"KitSalesImportPlugin_9",
										"scmc-sm-formplugin", new Object[] {}),
										parentMaterialName, parentMaterialCode);
								e.setCancel(true);
								// The message is attached to the child row's index, not the
								// parent's.
								e.addCancelMessage(i, 0, msg);
							}
						}
					}
				}
			}
		}
	}
}
