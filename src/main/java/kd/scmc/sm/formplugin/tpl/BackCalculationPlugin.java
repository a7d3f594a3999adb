/*
 * Keeps a bill entry's prices, amounts, discounts and tax in step when the user types amounts and
 * prices are back-calculated from them. Model changes arrive in propertyChanged. It filters them
 * by the cached bill creation type and by the stop-listening flag, then checks each changed row,
 * calls BackCalculationHelper to recompute it, and refreshes entry cells and header totals.
 * changeInputAmount picks the one price/amount column each row may edit; it runs after binding,
 * after a row is added and when inputamount flips. The page cache holds the shared state: the stop
 * flag set around programmatic setValue calls, and a timestamp of the last inputamount switch,
 * which isReturnOld uses to undo price or amount edits arriving within 500 ms. The total discount
 * operation opens a modal form, and its callback spreads the returned amount over the eligible
 * rows.
 */
package kd.scmc.sm.formplugin.tpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.common.enums.PriceModelEnum;
import kd.scmc.sm.business.helper.BackCalculationHelper;
import kd.scmc.sm.business.helper.BillImportHelper;
import kd.scmc.sm.business.helper.BillTplHelper;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.business.helper.PropertyChangeHelper;
import kd.scmc.sm.consts.Constants;
import kd.scmc.sm.enums.DiscountTypeEnum;
import kd.scmc.sm.enums.ProductTypeEnum;
import kd.scmc.sm.util.CommonUtils;

/**
 * 反算的动态表单插件类
 */
public class BackCalculationPlugin extends AbstractBillPlugIn implements RowClickEventListener, EntryGridBindDataListener {


	/**
	 * Written to in only one place: isReturnOld logs the elapsed time since the last inputamount
	 * switch.
	 */
	private static final Log log = LogFactory.getLog(BackCalculationPlugin.class);
	/**
	 * Page-cache key under which the inputamount case stores System.currentTimeMillis() as a
	 * string; isReturnOld reads it and removes it.
	 */
	private static final String CHANGE_INPUTAMOUNT_CACHE = "changeinputamountcache";
	/**
	 * Window in milliseconds after an inputamount switch within which isReturnOld restores old
	 * price or amount values.
	 */
	private static final long CHANGETIME = 500L;
	/**
	 * Of these four entry columns, changeInputAmount leaves at most one editable per row.
	 */
	private static final String[] PRICE_AMOUNT_COLUMNS = new String[]{"price", "priceandtax",
			"amount", "amountandtax"};

	@Override
	public void registerListener(EventObject e) {
		// Listens on the billentry grid so that entryGridBindData and the row-click callbacks
		// reach this plugin; the null checks let forms without the grid or the tbmainentry toolbar
		// still load.
		super.registerListener(e);
		EntryGrid entry = getControl("billentry");
		if(entry != null) {
			entry.addRowClickListener(this);
			entry.addDataBindListener(this);
		}

		Toolbar toolbar = this.getView().getControl("tbmainentry");
		if (toolbar != null) {
			toolbar.addItemClickListener(this);
		}
	}

	/**
	 * Returns early unless the cached billcretype counts as manual, and while the
	 * PropertyChangeHelper stop flag is on. That flag is what keeps the setValue calls this class
	 * makes with listening stopped from coming back in here.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		String billcretype = this.getPageCache().get("billcretype");
		if(!BillImportHelper.isManual(billcretype)){
			return;
		}

		//如果停止监听不进行处理
		if(PropertyChangeHelper.isStopPropertyChange(this.getPageCache())){
			return;
		}

		ChangeData[] valueSet = e.getChangeSet();

		String propName = e.getProperty().getName();

		//特殊处理输入金额
		if(!"inputamount".equals(propName)){
			//反算时逻辑
			if(!isBackCalculate()){//手工录入
				// In price-entry mode every field except inputamount ends at the return below.
				// isReturnOld only restores amount/amountandtax edits that arrive within
				// CHANGETIME of a switch; its result is not needed, because the method returns
				// either way.
				List<String> fields = Arrays.asList("amount","amountandtax");

				//判断是否支持触发
				isReturnOld(propName,fields,valueSet);
				return;
			}else{
				// In amount-entry mode, price/priceandtax edits caught by the switch window are
				// restored and stop here; every other field goes on to the switch below.
				List<String> fields = Arrays.asList("price","priceandtax");

				if(isReturnOld(propName,fields,valueSet)){
					return;
				}
			}
		}

		// The trace span is closed by try-with-resources even when a helper throws.
		try(final TraceSpan span = Tracer.create("BackCalculationPlugin",
				"propertyChanged: " + e.getProperty().getName())) {
			switch (propName) {
				// For qty, base and auxiliary quantities are derived from the new quantity before
				// the price is back-calculated. Unlike the auxqty and unit cases, the price is
				// recalculated whatever calcBaseQtyAndAuxQty returns.
				case "qty":
					//子段:数量
					DynamicObject bill = this.getModel().getDataEntity(true);
					for (int i = 0; i < valueSet.length; i++) {
						if(!CommonUtils.isRealChanged(valueSet[i])){
							continue;
						}
						int rowIndex = valueSet[i].getRowIndex();

						// When the row's discount rate blocks back calculation, this reverts the
						// edited field and shows the message, so the row is skipped.
						if(!isCheckDiscountRate(rowIndex,propName,valueSet[i])){
							continue;
						}

						BillTplHelper.calcBaseQtyAndAuxQty(bill, rowIndex);
						BackCalculationHelper.backCalculationPrice(bill, new int[]{rowIndex});
					}
					//变更的字段做二次处理
					doRefresh(valueSet, propName);
					doRefreshHeadAmount();
					break;
				case "auxqty":
					//子段:辅助数量
					bill = this.getModel().getDataEntity(true);
					for (int i = 0; i < valueSet.length; i++) {
						if(!CommonUtils.isRealChanged(valueSet[i])){
							continue;
						}
						int rowIndex = valueSet[i].getRowIndex();

						if(!isCheckDiscountRate(rowIndex,propName,valueSet[i])){
							continue;
						}

						// The price is back-calculated only when calcBaseQtyAndQty returns true.
						if (BillTplHelper.calcBaseQtyAndQty(bill, rowIndex)) {
							BackCalculationHelper.backCalculationPrice(bill, new int[]{rowIndex});
						}
					}
					//变更的字段做二次处理
					doRefresh(valueSet, propName);
					doRefreshHeadAmount();
					break;
				case "unit":
					//子段:销售单位
					bill = this.getModel().getDataEntity(true);
					for (int i = 0; i < valueSet.length; i++) {
						if(!CommonUtils.isRealChanged(valueSet[i])){
							continue;
						}
						int rowIndex = valueSet[i].getRowIndex();

						if(!isCheckDiscountRate(rowIndex,propName,valueSet[i])){
							continue;
						}

						if (BillTplHelper.calcBaseQtyAndAuxQty(bill, rowIndex)) {
							BackCalculationHelper.backCalculationPrice(bill, new int[]{rowIndex});
						}
					}
					//变更的字段做二次处理
					doRefresh(valueSet, propName);
					doRefreshHeadAmount();
					break;
				case "amount":
				case "amountandtax":
					// When the page-cache value ispresent is "true", both amount fields are left
					// without back calculation or refresh.
					if ("true".equals(this.getPageCache().get("ispresent"))) {
						break;
					}
					//子段:金额/含税金额
					//变更字段被修改则反算价格
					bill = this.getModel().getDataEntity(true);
					for (int i = 0; i < valueSet.length; i++) {
						if(!CommonUtils.isRealChanged(valueSet[i])){
							continue;
						}
						int rowIndex = valueSet[i].getRowIndex();
						BigDecimal oldValue = (BigDecimal) valueSet[i].getOldValue();
						BigDecimal value = (BigDecimal) valueSet[i].getNewValue();
						// A missing old value counts as zero, so the header delta below is the
						// full new amount.
						if (oldValue == null) {
							oldValue = BigDecimal.ZERO;
						}

						//校验修改金额后是否小于0
						if (value.compareTo(BigDecimal.ZERO) < 0) {
							if (propName.equals("amount")) {
								getView().showTipNotification(String.format(ResManager.loadKDString("物料分录第%s行的金额不能小于0。",
										"BillTplPlugin_21", "scmc-sm-formplugin", new Object[0]), rowIndex + 1));
							} else{
								getView().showTipNotification(String.format(ResManager.loadKDString("物料分录第%s行的价税合计不能小于0。",
										"BillTplPlugin_22", "scmc-sm-formplugin", new Object[0]), rowIndex + 1));
							}

							revertEntryValue(valueSet[i], rowIndex, propName);
							continue;
						}

						//校验折扣率是否等于100，为100无法 反算
						if(!BackCalculationHelper.checkDiscountRateToOther(new int[]{rowIndex}, getModel())){
							revertEntryValue(valueSet[i], rowIndex, propName);

							showErrMsg();

							break;
						}

						// Back-calculates the row's prices from the amount field that was edited.
						BackCalculationHelper.backCalculation(bill, new int[]{rowIndex}, propName, getModel());

						//头部金额: totalallamount/totalamount
						BigDecimal totalBalance = BigDecimal.ZERO;
						BigDecimal balance = value.subtract(oldValue);
						totalBalance = totalBalance.add(balance);
						if ("amountandtax".equals(propName)) {
							this.getModel().setValue("totalallamount", bill.getBigDecimal("totalallamount").add(totalBalance));
						} else {
							this.getModel().setValue("totalamount", bill.getBigDecimal("totalamount").add(totalBalance));
						}
					}
					//变更的字段做二次处理
					doRefresh(valueSet, propName);
					doRefreshHeadAmount();
					break;
				case "istax":
					//头部：是否含税
					bill = this.getModel().getDataEntity(true);

					// istax is a header field, so only valueSet[0] is used. If any entry fails the
					// discount check, the old value is restored with listening off, so this case
					// does not run again for the reverted value.
					if(BackCalculationHelper.cheackDiscountRateToEntry(bill)){
						//重新设置可编辑字段
						this.changeInputAmount();

						//整单按是否含税反算
						BackCalculationHelper.backCalculationWholeBillIsTax(bill, (Boolean) valueSet[0].getNewValue(), this.getModel());
					}else{
						//关闭监听
						PropertyChangeHelper.stopPropertyChange(getPageCache());
						getModel().setValue(propName,valueSet[0].getOldValue());
						//重新监听
						PropertyChangeHelper.releasePropertyChange(getPageCache());


						showErrMsg();
					}

					//变更的字段做二次处理
					doRefresh(null, propName);
					doRefreshHeadAmount();

					break;
				case "discounttype"://头部：折扣方式
				case "discountrate"://子段：折扣率
					//折扣方式为空时，折扣率=0
					bill = this.getModel().getDataEntity(true);
					for (int i = 0; i < valueSet.length; i++) {
						int rowIndex = valueSet[i].getRowIndex();
						// Unlike the other entry cases there is no isRealChanged filter;
						// changeDiscountInfo decides per row whether back calculation goes ahead.
						if (!changeDiscountInfo(valueSet[i], rowIndex, propName)) {
							continue;
						}

						if(!isCheckDiscountRate(rowIndex,propName,valueSet[i])){
							continue;
						}
						BackCalculationHelper.backCalculationPrice(bill, new int[]{rowIndex});
					}
					//变更的字段做二次处理
					doRefresh(valueSet,propName);
					doRefreshHeadAmount();
					break;
				case "taxrateid"://子段：税率

					//发生变化的行
					bill = this.getModel().getDataEntity(true);
					for (int i = 0; i < valueSet.length; i++) {
						if(!CommonUtils.isRealChanged(valueSet[i])){
							continue;
						}
						int rowIndex = valueSet[i].getRowIndex();

						// The rate is copied from the chosen tax-rate object into taxrate before
						// the discount check, and then backCalculationTaxRate recomputes the row.
						changeTaxRateID((DynamicObject) valueSet[i].getNewValue(), rowIndex);

						if(!isCheckDiscountRate(rowIndex,propName,valueSet[i])){
							continue;
						}
						BackCalculationHelper.backCalculationTaxRate(bill, new int[]{rowIndex}, this.getModel());
					}


					//变更的字段做二次处理
					doRefresh(valueSet,propName);
					doRefreshHeadAmount();
					break;
				case "discountamount"://子段：折扣额
					bill = this.getModel().getDataEntity(true);
					for (int i = 0; i < valueSet.length; i++) {
						int rowIndex = valueSet[i].getRowIndex();

						if (!changeDiscountInfo(valueSet[i], rowIndex, propName)) {
							continue;
						}

						if(!isCheckDiscountRate(rowIndex,propName,valueSet[i])){
							continue;
						}
						// Uses the backCalculationPrice overload with true, unlike the discount
						// type and rate case.
						BackCalculationHelper.backCalculationPrice(bill, new int[]{rowIndex},true);
					}
					//变更的字段做二次处理
					doRefresh(valueSet,propName);
					doRefreshHeadAmount();
					break;
				case "settlecurrency"://头部：结算币别

					//判断修改前后币别是否一致，不一致进行下一步
					if (!CommonUtils.isRealChanged(valueSet[0])) {
						break;
					}
					bill = this.getModel().getDataEntity(true);

					// Captured before the check and replaced by the old currency when the change
					// is reverted, so setDiscountRateScale below uses the currency that stays.
					Object value = valueSet[0].getNewValue();
					//校验折扣率不为100
					if (!BackCalculationHelper.cheackDiscountRateToEntry(bill)) {
						//关闭监听
						PropertyChangeHelper.stopPropertyChange(getPageCache());
						getModel().setValue(propName,valueSet[0].getOldValue());
						//重新监听
						PropertyChangeHelper.releasePropertyChange(getPageCache());
						value = valueSet[0].getOldValue();
						showErrMsg();
					}else{
						//是否含税
						if ((Boolean) this.getModel().getValue("istax")) {
							// Recalculates the whole bill from amountandtax when tax is included,
							// otherwise from amount.
							BackCalculationHelper.backCalculsettlecurrencyIstax(bill, "amountandtax", this.getModel());
						} else {
							BackCalculationHelper.backCalculsettlecurrency(bill, "amount", this.getModel());
						}
					}
					//更新分录
					this.getView().updateView("recplanentry");

					//变更的字段做二次处理
					doRefresh(null,propName);
					doRefreshHeadAmount();
					//结算币变更，设置折扣率精度为 币别的 精度
					setDiscountRateScale(value);

					break;
				case "exchangerate"://头部：汇率
				case "exchangetype"://头部：汇率类型
					//判断修改前后值是否一致，不一致进行下一步
					if (!CommonUtils.isRealChanged(valueSet[0])) {
						break;
					}
					bill = this.getModel().getDataEntity(true);
					// Exchange rate and exchange type changes recompute the whole bill without the
					// discount-rate check.
					BackCalculationHelper.backCalculationWholeBillExchangeRate(bill);

					//变更的字段做二次处理
					doRefresh(null, propName);
					doRefreshHeadAmount();
					break;
				case "inputamount":
					//录入金额监听
					//是否录入金额
					this.changeInputAmount();


					// Timestamp for isReturnOld. For example, with a switch at time t, a price
					// change at t+200 ms is restored (200 < 500), while one at t+600 ms is kept.
					this.getPageCache().put(CHANGE_INPUTAMOUNT_CACHE, String.valueOf(System.currentTimeMillis()));
					break;
				default:
					break;
			}
		}
	}


	/**
	 * 绑定数据前执行
	 */
	@Override
	public void beforeBindData(EventObject e) {
		//初始化录入金额
		this.getPageCache().put("inputamount", "1");
	}

	/**
	 * 绑定数据后执行
	 */
	@Override
	public void afterBindData(EventObject e) {
		// Editability is set only after binding, because changeInputAmount reads inputamount,
		// istax and the entry row count from the bound model.
		super.afterBindData(e);
		try(final TraceSpan span = Tracer.create("BackCalculationPlugin",
				"afterBindData")) {

			//设置物料价格及金额可编辑字段
			this.changeInputAmount();
		}
	}

	/**
	 * Runs again on every grid rebind, because setEnable acts per row on the rows present at that
	 * moment.
	 */
	public void entryGridBindData(EntryGridBindDataEvent e) {
		try(final TraceSpan span = Tracer.create("BackCalculationPlugin",
				"entryGridBindData")) {
			//设置物料价格及金额可编辑字段
			this.changeInputAmount();
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {

		// Only amount-entry mode is checked here; in the other mode the method returns before
		// super.beforeDoOperation runs.
		if (!isBackCalculate()) return;

		super.beforeDoOperation(args);

		if (args.getSource() instanceof FormOperate) {
			FormOperate operate = (FormOperate) args.getSource();
			String key = operate.getOperateKey();

			switch (key) {
				// Inventory query and quote retrieval are always cancelled in amount-entry mode,
				// with a tip to switch inputamount off first.
				case "scmcinvquery":
					//“录入金额”为true时，不允许进行库存查询
					this.getView().showTipNotification(ResManager.loadKDString("请将“录入金额”开关设置为“否”，再进行库存查询。",
							"BackCalculationPlugin_1", "scmc-sm-formplugin", new Object[0]));
					args.setCancel(true);
					break;
				case "quoteop":
					//必须先把 录入金额 开关 设为否 才能获取报价
						this.getView().showTipNotification(ResManager.loadKDString("请将“录入金额”开关设置为“否”，再进行价格获取。",
								"BackCalculationPlugin_2", "scmc-sm-formplugin", new Object[0]));
						args.setCancel(true);
					break;
				case "discountamount":
					//总折扣额
					DynamicObject settleCurrency = (DynamicObject) this.getModel().getValue("settlecurrency");
					if(settleCurrency == null){
						this.getView().showTipNotification(ResManager.loadKDString("请录入结算币。",
								"BackCalculationPlugin_4", "scmc-sm-formplugin", new Object[0]));
						args.setCancel(true);
						return;
					}

					//非赠品或价税合计大于0的行
					int rowCount = this.getModel().getEntryRowCount("billentry");
					Boolean isHasRow = Boolean.FALSE;
					// The loop stops at the first row that is not a gift and has amountandtax
					// above zero, which is the same eligibility rule closedCallBack uses.
					for (int i = 0; i < rowCount; i++) {
						BigDecimal amountAndTax = (BigDecimal) this.getModel().getValue("amountandtax",i);
						boolean isPresent = (Boolean) this.getModel().getValue("ispresent",i);
						if(!isPresent && amountAndTax.compareTo(BigDecimal.ZERO) > 0){
							isHasRow = Boolean.TRUE;
							break;
						}
					}
					if (!isHasRow) {
						this.getView().showTipNotification(ResManager.loadKDString("赠品或“价税合计”为0时，不允许录入总折扣额。",
								"BackCalculationPlugin_5", "scmc-sm-formplugin", new Object[0]));
						args.setCancel(true);
						return;
					}
					break;
			}
		}
	}

	/**
	 * 操作执行后
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		// Reaches the currency here only after beforeDoOperation, which in the same mode cancels
		// the operation when no settlement currency is set.
		super.afterDoOperation(e);
		String key = e.getOperateKey();
		switch (key) {
			case "discountamount":
				//总折扣额
				if (!isBackCalculate()) return;


				FormShowParameter formShowParameter = new FormShowParameter();
				formShowParameter.setFormId("sm_discountamount");
				Map<String, Object> customParams = new HashMap<>(8);

				formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				DynamicObject settleCurrency = (DynamicObject) this.getModel().getValue("settlecurrency");
				customParams.put("currency", settleCurrency.getPkValue());
				formShowParameter.setCustomParams(customParams);
				// The action id matches the case handled in closedCallBack.
				formShowParameter.setCloseCallBack(new CloseCallBack(this, "sm_discountamount"));
				this.getView().showForm(formShowParameter);
				break;
		}
	}

	/**
	 * 关闭回调函数
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		String actionId = e.getActionId();
		Object returnData = e.getReturnData();

		try(final TraceSpan span = Tracer.create("BackCalculationPlugin",
				"closedCallBack" + actionId)) {

			switch (actionId) {
				case "sm_discountamount":
					if (returnData != null) {
						Map<String, Object> discountMap = (Map<String, Object>) returnData;
						if (discountMap != null && !discountMap.isEmpty() && discountMap.get("discountamount") != null) {
							//可分配总折扣额
							BigDecimal totalDiscountAmount = new BigDecimal(discountMap.get("discountamount").toString());
							BigDecimal remainDiscountAmount = new BigDecimal(discountMap.get("discountamount").toString());

							DynamicObject settleCurrency = (DynamicObject) this.getModel().getValue("settlecurrency");
							// Falls back to 10 decimal places when no settlement currency is set.
							int settleAmtPrecision = settleCurrency == null ? 10 : settleCurrency.getInt("amtprecision");
							// A non-positive total shows a tip and changes no row.
							if (totalDiscountAmount.compareTo(BigDecimal.ZERO) <= 0) {
								this.getView().showTipNotification(ResManager.loadKDString("总折扣额必须为正数。",
										"BackCalculationPlugin_6", "scmc-sm-formplugin", new Object[0]));
								return;
							}
							//计算所有行价税合计之和及剩余折扣额
							int rowCount = this.getModel().getEntryRowCount("billentry");

							//将非赠品且价税合计大于0的行折扣方式变更为空
							for (int i = 0; i < rowCount; i++) {
								// Resets the discount type on every eligible row before the split.
								// amountandtax is read again in the next pass, so the share base
								// reflects any recalculation the reset caused.
								boolean isPresent = (Boolean) this.getModel().getValue("ispresent",i);
								BigDecimal amountAndTax = (BigDecimal) this.getModel().getValue("amountandtax",i);
								if(!isPresent && amountAndTax.compareTo(BigDecimal.ZERO) > 0){
									this.getModel().setValue("discounttype", DiscountTypeEnum.NULL.getValue(), i);
								}
							}

							// Collects the eligible rows and the sum of their amountandtax, which
							// is the denominator for each share.
							BigDecimal allAmountAndTax = BigDecimal.ZERO;
							List<Integer> allDistRows = new ArrayList<>(16);
							for (int i = 0; i < rowCount; i++) {
								BigDecimal amountAndTax = (BigDecimal) this.getModel().getValue("amountandtax",i);
								boolean isPresent = (Boolean) this.getModel().getValue("ispresent",i);
								if(!isPresent && amountAndTax.compareTo(BigDecimal.ZERO) > 0){
									allAmountAndTax = allAmountAndTax.add(amountAndTax);
									allDistRows.add(i);
								}
							}
							//赠品和价税合计为0的行不计算折扣额
							if(allAmountAndTax.compareTo(BigDecimal.ZERO) <= 0){
								this.getView().showTipNotification(ResManager.loadKDString("赠品或“价税合计”为0时，不允许录入总折扣额。",
										"BackCalculationPlugin_5", "scmc-sm-formplugin", new Object[0]));
								return;
							}

								// Each row except the last gets total × row / sum, rounded HALF_UP
								// to the currency precision; the last gets what is left, so the
								// shares always add up to the total. For example, total 10 over
								// three rows of 1 each gives 3.33, 3.33 and 3.34.
								for (int i = 0; i < allDistRows.size(); i++) {
									int	rowIndex = allDistRows.get(i);
									
									BigDecimal amountAndTax = (BigDecimal) this.getModel().getValue("amountandtax",rowIndex);
									BigDecimal rowDistAmount = BigDecimal.ZERO;
									//最后一行则分配剩余折扣额
									if (i == allDistRows.size() - 1) {
										rowDistAmount = remainDiscountAmount;
									} else {
										//(总折扣额*当前行价税合计金额/所有行价税合计)，四舍五入
										rowDistAmount = totalDiscountAmount.multiply(amountAndTax).divide(allAmountAndTax, settleAmtPrecision, BigDecimal.ROUND_HALF_UP);
									}
									remainDiscountAmount = remainDiscountAmount.subtract(rowDistAmount);

									//更新折扣方式为 整单折扣额
									this.getModel().setValue("discounttype", DiscountTypeEnum.FIXEDDIS.getValue(), rowIndex);
									
									//更新折扣额
									this.getModel().setValue("discountamount", rowDistAmount, rowIndex);
								}
						}
					}
					break;
			}
		}
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		// A new row has no editability set yet, so the column rule is applied again to all rows.
		super.afterAddRow(e);
		//添加行
		this.changeInputAmount();
	}

	/**
	 * 设置单据可编辑指定字段
	 */
	private void changeInputAmount(){
		//设置表头录入金额可修改（存在被改变情况）
		this.getView().setEnable(Boolean.TRUE,new String[]{"inputamount"});


		this.getPageCache().put("inputamount","1");

		// istax and inputamount together pick one column: both true gives amountandtax; tax only
		// gives priceandtax; input only gives amount; neither gives price. For example, with tax
		// included and inputamount off, only priceandtax stays editable.
		Boolean inputAmount = (Boolean)this.getModel().getValue("inputamount");
		Boolean isTax = (Boolean)this.getModel().getValue("istax");
		boolean isKitSale = KitSalesHelper.isKitSale(getPageCache(),
				getModel().getDataEntityType().getName());

		String editableColumn;
		if (isTax && inputAmount) {
			//含税 录入金额
			editableColumn = "amountandtax";
		} else if (isTax && !inputAmount) {
			//含税 非录入金额
			editableColumn = "priceandtax";
		} else if (!isTax && inputAmount) {
			//不含税 录入金额
			editableColumn = "amount";
		} else {
			//不含税 非录入金额
			editableColumn = "price";
		}

		int rowCount = this.getModel().getEntryRowCount("billentry");
		for (int i = 0; i < rowCount; i++) {
			boolean kitLockPrice = false;
			// In kit sales, a row is locked when it is KITPARENT with the CHILD price model or
			// KITCHILD with the PARENT price model.
			if (isKitSale) {
				// 套件策略：子件 并且是套件子件 套件主品 行物料分录-价格与金额 禁止编辑
				String productType = (String) this.getModel().getValue("producttype", i);
				String priceModel = (String) this.getModel().getValue("pricemodel", i);
				if ((ProductTypeEnum.KITPARENT.getValue().equals(productType)
						&& PriceModelEnum.CHILD.getValue().equals(priceModel))
						|| (ProductTypeEnum.KITCHILD.getValue().equals(productType)
								&& PriceModelEnum.PARENT.getValue().equals(priceModel))) {
					// 套件主品 价格与金额 禁止编辑
					kitLockPrice = true;
				}
			}
			//价格与金额列中仅对应列可编辑
			for (String column : PRICE_AMOUNT_COLUMNS) {
				// Every other column, and all four on a locked row, is disabled, so at most one
				// column per row is open.
				boolean enable = column.equals(editableColumn) && !kitLockPrice;
				this.getView().setEnable(enable, i, new String[]{column});
			}
		}
	}

	/**
	 * 套件销售时按套件策略设置指定列的可编辑状态
	 * @param column 价格/金额
	 */
	private void kitPriceAmountEnables(String column) {
		// Does nothing outside kit sales. Otherwise it applies the same lock rule as
		// changeInputAmount to one column: locked rows are disabled and all other rows enabled.
		if (KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())) {
			int rowCount = this.getModel().getEntryRowCount("billentry");
			for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
				// 套件策略：子件 并且是套件子件 套件主品 行物料分录-价格与金额 禁止编辑
				String productType = (String) this.getModel().getValue("producttype", rowIndex);
				String priceModel = (String) this.getModel().getValue("pricemodel", rowIndex);
				if ((ProductTypeEnum.KITPARENT.getValue().equals(productType)
						&& PriceModelEnum.CHILD.getValue().equals(priceModel))
						|| (ProductTypeEnum.KITCHILD.getValue().equals(productType)
								&& PriceModelEnum.PARENT.getValue().equals(priceModel))) {
					// 套件主品 价格与金额 禁止编辑
					this.getView().setEnable(false, rowIndex, new String[]{column});
					continue;
				}
				this.getView().setEnable(true, rowIndex, new String[]{column});
			}
		}
	}

	/**
	 * 修改折扣方式或折扣率事件，如果为其它方式不设置折扣率
	 *
	 * @param changeData
	 * @param rowIndex   修改行
	 * @param propName   变更属性名
	 */
	private boolean changeDiscountInfo(ChangeData changeData, int rowIndex, String propName) {
		//折扣类型
		String discountType = (String)this.getModel().getValue("discounttype", rowIndex);

		//录入金额
		Boolean inputAmount = (Boolean)this.getModel().getValue("inputamount");

		// Returns whether back calculation should go ahead. An empty discount type zeroes the rate
		// with listening off and returns true. UNITDIS and FIXEDDIS pass only in amount-entry
		// mode, and any other type returns false.
		if (DiscountTypeEnum.NULL.getValue().equals(discountType)) {
			//关闭监听
			PropertyChangeHelper.stopPropertyChange(getPageCache());
			getModel().setValue("discountrate", BigDecimal.ZERO, rowIndex);
			//重新监听
			PropertyChangeHelper.releasePropertyChange(getPageCache());
			return true;
		} else if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {

			BigDecimal discountRate = (BigDecimal) this.getModel().getValue("discountrate", rowIndex);

			// Only rates above 100 are rejected here; for example 120 is reverted, while exactly
			// 100 passes and is left to isCheckDiscountRate.
			if (discountRate != null && discountRate.compareTo(Constants.ONE_HUNDRED) > 0) {
				revertEntryValue(changeData, rowIndex, propName);
				this.getView().showTipNotification(ResManager.loadKDString("折扣方式为“折扣率(%)”时，单位折扣(率)范围为：0≤单位折扣(率)<100。",
						"BackCalculationPlugin_3", "scmc-sm-formplugin", new Object[0]));
				return false;
			}
			return true;
		} else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType) && inputAmount) {
			//单位折扣 需要录入金额
			return true;
		} else if (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType) && inputAmount) {
			//折扣额 需要录入金额
			return true;
		}

		return false;
	}

	/**
	 * 修改税率，将税率值赋值到对应行上
	 *
	 * @param taxRateID
	 * @param rowIndex
	 */
	private boolean changeTaxRateID(DynamicObject taxRateID, int rowIndex) {
		// Always returns true; a cleared tax rate sets taxrate to 0.
		IDataModel model = this.getModel();

		//refresh税率
		if (taxRateID != null) {
			model.setValue("taxrate", taxRateID.get("taxrate"), rowIndex);
		} else {
			model.setValue("taxrate", 0, rowIndex);
		}
		return true;
	}

	/**
	 * 折扣率是否等于100不能反算，相等则置为原值，并弹出提示框
	 *
	 * @param rowIndex
	 */
	private boolean isCheckDiscountRate(int rowIndex,String propName,ChangeData changeData){
		// True when checkDiscountRateToOther accepts the row; otherwise the edited field is
		// reverted and the shared message is shown before false is returned.
		Boolean result = Boolean.TRUE;
		if (!BackCalculationHelper.checkDiscountRateToOther(new int[]{rowIndex}, getModel())) {
			revertEntryValue(changeData, rowIndex, propName);
			showErrMsg();
			result = Boolean.FALSE;
		}

		return result;
	}

	/**
	 * Shared message for a 100% discount rate, shown by every path that reverts a change because
	 * of the discount check.
	 */
	private void showErrMsg(){
		this.getView().showTipNotification(ResManager.loadKDString("折扣方式为“折扣率(%)”时，单位折扣(率)为100，无法反算价格，请修改。",
				"BillTplPlugin_20", "scmc-sm-formplugin",
				new Object[0]));
	}

	/**
	 * 还原分录字段的原值
	 * @param changeData
	 * @param rowIndex
	 * @param propName
	 */
	private void revertEntryValue(ChangeData changeData, int rowIndex,String propName){
		//关闭监听
		PropertyChangeHelper.stopPropertyChange(getPageCache());
		// Listening is stopped around the restore, because propertyChanged returns early while the
		// flag is on; without that, the restored value would be processed as a new edit.
		getModel().setValue(propName, changeData.getOldValue(), rowIndex);
		//重新监听
		PropertyChangeHelper.releasePropertyChange(getPageCache());
	}


	/**
	 * 刷新表格
	 */
	private void doRefresh(ChangeData[] valueSet, String propName) {
		// A null change set, or more than ten changed rows, redraws the whole grid. Otherwise each
		// changed row redraws the fields BillTplHelper lists for the property, and a null list
		// means no entry refresh. For example, 3 rows with 4 listed fields make 12 cell updates.
		boolean batchRefresh = false;
		//如果发生变化行数>10行，直接刷新全部分录

		//未传变更行时直接刷新全部分录
		if (valueSet == null) {
			this.getView().updateView("billentry");
		} else {
			if (valueSet.length > BigDecimal.TEN.intValue()) {
				batchRefresh = true;
			}
			if (batchRefresh) {
				this.getView().updateView("billentry");
			} else {
				//按变更行刷新相关字段
				String[] propNames = BillTplHelper.getEntryRefreshFields(propName);
				if(propNames == null){
					return;
				}

				for (int i = 0; i < valueSet.length; i++) {
					for (String prop : propNames) {
						this.getView().updateView(prop, valueSet[i].getRowIndex());
					}
				}
			}
		}
	}

	/**
	 * 刷新表头的相关合计额
	 */
	private void doRefreshHeadAmount() {
		// Refreshes both plain and cur-prefixed totals, since helpers may change either group.
		this.getView().updateView("totalallamount");
		this.getView().updateView("totaltaxamount");
		this.getView().updateView("totalamount");
		this.getView().updateView("curtotalallamount");
		this.getView().updateView("curtotaltaxamount");
		this.getView().updateView("curtotalamount");
	}

	/**
	 * False when the form has no inputamount control; otherwise returns the model's inputamount
	 * value.
	 */
	private boolean isBackCalculate() {
		Boolean inputamount = Boolean.FALSE;
		if(this.getControl("inputamount") != null){
			inputamount = (Boolean) this.getModel().getValue("inputamount");
		}

		return inputamount;
	}

	/**
	 *是否特殊处理
	 * @param propName
	 * @param fields
	 * @param valueSet
	 * @return
	 */
	private boolean isReturnOld(String propName,List<String> fields,ChangeData[] valueSet){
		//价格变更字段做特殊处理
		if(fields != null && fields.contains(propName)){
			//如果有上次时间标识则判断时差来处理监听是否需要回退还原数据的操作
			 String startTimeStr = getPageCache().get(CHANGE_INPUTAMOUNT_CACHE);
			// Returns true only when the property is in fields, a switch timestamp exists and less
			// than CHANGETIME has passed. The key is removed on the first matching read whatever
			// the elapsed time, so only one change batch per switch is checked.
			if(startTimeStr != null){
				//移除缓存值
				getPageCache().remove(CHANGE_INPUTAMOUNT_CACHE);

				long startTime = Long.parseLong(startTimeStr);
				long endTime = System.currentTimeMillis();
				//将起始时间与结束时间做差,获得运行时间(毫秒)
				long millis = endTime - startTime;

				log.info("时间差:" + millis);
				//录入金额开关切换后短时间内触发的变更，还原为原值
				if(millis < CHANGETIME){
					// Restores each really changed row with listening off, so the restore does not
					// re-enter propertyChanged.
					for (int i = 0; i < valueSet.length; i++) {
						if(!CommonUtils.isRealChanged(valueSet[i])){
							continue;
						}
						int rowIndex = valueSet[i].getRowIndex();

						Object oldValue = valueSet[i].getOldValue();
						//关闭监听
						PropertyChangeHelper.stopPropertyChange(getPageCache());
						this.getModel().setValue(propName,oldValue,rowIndex);
						//重新监听
						PropertyChangeHelper.releasePropertyChange(getPageCache());
					}
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * 根据结算币设置折扣率精度 设置折扣率显示精度根据结算币精确度舍入
	 */
	private void setDiscountRateScale(Object newValue) {
		// Uses 4 decimal places when the new value is not a currency object, otherwise the
		// currency's priceprecision. The value is pushed to the discountrate column editor through
		// the client view proxy.
		int priceRecision = 4;
		if (newValue instanceof DynamicObject) {
			DynamicObject settleCurrency = (DynamicObject) newValue;
			priceRecision = settleCurrency.getInt("priceprecision");
		}
		ClientViewProxy clientViewProxy = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
		clientViewProxy.invokeControlMethod("billentry", "setColEditorProp",
				new Object[]{"discountrate", "sc", priceRecision});
	}
}
