/*
 * Handles the row close and row unclose toolbar buttons on the delivery notice list. itemClick
 * loads the selected bills and entry ids, widens kit selections in changeKitEntryIDs, and asks
 * RowOPHelper which rows pass; it then either runs the action at once or stops for a credit check.
 * Credit results are split into hard errors, which are only shown, and warnings, which open a
 * Yes/No confirm; the ids that passed, minus those of bills with errors, are saved in the page
 * cache under a key for each action. On Yes, confirmCallBack reads that cache, rebuilds a
 * RowCloseActionResult and runs the same doListRowClose or doListRowUnClose path, which shows the
 * outcome, refreshes the list and writes an operation log.
 */
package kd.scmc.sm.formplugin.notice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.common.enums.KitTransferModelEnum;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.business.helper.RowOPHelper;
import kd.scmc.sm.business.pojo.RowCloseActionResult;
import kd.scmc.sm.enums.ProductTypeEnum;
import kd.scmc.sm.enums.RowCloseStatusEnum;
import kd.scmc.sm.enums.RowTerminateStatusEnum;
import kd.scmc.sm.formplugin.tpl.BillTplListPlugin;

/**
 * DeliverNoticeListRowOPPlugin.java
 * 
 * <pre>
 * 列表页面行反关闭和行关闭
 * </pre>
 */
public class DeliverNoticeListRowOPPlugin extends BillTplListPlugin {
	private static Log log = LogFactory.getLog(DeliverNoticeRowClosePlugin.class);
	//列表页 行关闭 -信用管控提醒
	private static final String ROWCLOSE_CREDIT_WARNING_CALLBACK = "list_credit_rowclose_confirm_callback";
	/**
	 * Callback id for the row unclose warning confirm; like the row close id above, it is the only
	 * link between the confirm opened in itemClick and the branch taken in confirmCallBack, so the
	 * two strings must match.
	 */
	private static final String ROWUNCLOSE_CREDIT_WARNING_CALLBACK = "list_credit_rowunclose_confirm_callback";
	
	/**
	 * Page cache keys holding the ids that wait for confirmation; close and unclose use separate
	 * keys, so each callback reads only the ids its own action stored.
	 */
	private static final String ROWCLOSE_PAGE_CACHE_KEY = "listRowClosePageCache";
	private static final String ROWUNCLOSE_PAGE_CACHE_KEY = "listRowUnClosePageCache";

	/**
	 * Runs the action the user confirmed after a credit warning. Only a Yes answer acts: the ids
	 * come back from the page cache written in itemClick, the bills are loaded again by id, and a
	 * fresh RowCloseActionResult is filled with those ids as successes, so the results of the
	 * first check, including its error rows, are not carried over. Any other answer, a blank cache
	 * or no loaded bills leaves the list unchanged.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		// The callback id decides which action runs, and so which cache key is read.
		String callBackId = e.getCallBackId();
		//列表页 行关闭 -信用管控提示
		if (ROWCLOSE_CREDIT_WARNING_CALLBACK.equals(callBackId)) {
			if (MessageBoxResult.Yes.equals(e.getResult())) {
				IPageCache pageCache = this.getView().getPageCache();
				String cacheStr = pageCache.get(ROWCLOSE_PAGE_CACHE_KEY);
				if (StringUtils.isNotBlank(cacheStr)) {
					JSONObject cacheJson = JSONObject.parseObject(cacheStr);
					// Each id list is parsed on its own into Long values, the id type the helper
					// calls below take.
					List<Long> billIds = (List<Long>) JSON.parseArray(cacheJson.getString("billIds"), Long.class);
					List<Long> entryIds = (List<Long>) JSON.parseArray(cacheJson.getString("entryIds"), Long.class);
					// No field keeps the bill objects from itemClick, so they are fetched again
					// from the cached ids.
					DynamicObject[] billColl = RowOPHelper.getDeliverBills(new HashSet(billIds), true);
					// This guard matters because doListRowClose reads billColl[0], so an empty
					// array must not reach it.
					if (billColl != null && billColl.length > 0) {
						// Every cached id counts as passed, e.g. bills [101] and entries [1, 2]
						// become successBillID {101} and successEntryID {1, 2} for
						// RowOPHelper.doRowClose.
						RowCloseActionResult rowCloseActionResult = new RowCloseActionResult();
						for (Long billId : billIds) {
							rowCloseActionResult.addSuccessBillID(billId);
						}
						for (Long entryId : entryIds) {
							rowCloseActionResult.addSuccessEntryID(entryId);
						}
						doListRowClose(billColl, rowCloseActionResult, "rowclose");
					}
				}
			}
		//列表页 行反关闭 -信用管控判断
		} else if (ROWUNCLOSE_CREDIT_WARNING_CALLBACK.equals(callBackId)) {
			if (MessageBoxResult.Yes.equals(e.getResult())) {
				IPageCache pageCache = this.getView().getPageCache();
				String cacheStr = pageCache.get(ROWUNCLOSE_PAGE_CACHE_KEY);
				if (StringUtils.isNotBlank(cacheStr)) {
					JSONObject cacheJson = JSONObject.parseObject(cacheStr);
					List<Long> billIds = (List<Long>) JSON.parseArray(cacheJson.getString("billIds"), Long.class);
					List<Long> entryIds = (List<Long>) JSON.parseArray(cacheJson.getString("entryIds"), Long.class);
					// Same reload and rebuild as the row close branch, ending in doListRowUnClose
					// instead.
					DynamicObject[] billColl = RowOPHelper.getDeliverBills(new HashSet(billIds), true);
					if (billColl != null && billColl.length > 0) {
						RowCloseActionResult rowCloseActionResult = new RowCloseActionResult();
						for (Long billId : billIds) {
							rowCloseActionResult.addSuccessBillID(billId);
						}
						for (Long entryId : entryIds) {
							rowCloseActionResult.addSuccessEntryID(entryId);
						}
						doListRowUnClose(billColl, rowCloseActionResult, "rowunclose");
					}
				}
			}
		}
	}
	/**
	 * 列表页 行关闭
	 * @param billColl
	 * @param rowCloseActionResult
	 * @param itemKey
	 */
	private void doListRowClose(DynamicObject[] billColl, RowCloseActionResult rowCloseActionResult, String itemKey) {
		// Callers pass a non-empty billColl, with the passing ids already in rowCloseActionResult;
		// the helper closes those rows and returns the summary text that is both shown and logged.
		String entityName = "sm_delivernotice";
		// The credit setting is looked up again here because confirmCallBack reaches this method
		// without the value itemClick had.
		boolean isCredit = RowOPHelper.needInvokeCredit(entityName, "rowclose");
		String msg = RowOPHelper.doRowClose(billColl, rowCloseActionResult, entityName, isCredit);
		log.info("列表行关闭" + msg + ", rowCloseActionResult" + rowCloseActionResult);
		showMsg(rowCloseActionResult, msg);
		// The list is refreshed so the grid shows the new row status.
		BillList billList = (BillList) this.getView().getControl("billlistap");
		billList.refresh();
		// Bill numbers of only the bills that succeeded, found by matching each bill's primary key
		// against successBillID; e.g. bills 101 (billno A) and 102 (billno B) with only 101
		// succeeding give [A].
		List<String> billNos = Arrays.asList(billColl).stream()
				.filter(b -> rowCloseActionResult.getSuccessBillID().contains(b.getPkValue()))
				.map(b -> b.getString("billno"))
				.collect(Collectors.toList());
		//写日志
		OperationResult operationResult = RowOPHelper.createOperationResult();
		// One log entry covers all bills and uses the org of the first bill; the message is
		// prefixed with the successful bill numbers, e.g. "[A]:" + msg, and msg alone is logged
		// when none succeeded.
		RowOPHelper.writeLog(operationResult, billColl[0].getDynamicObject("org"), itemKey,
				(rowCloseActionResult.getSuccessBillID().size() > 0 ? billNos + ":" + msg: msg),
				"sm_delivernotice");
	}
	/**
	 * 列表页 行反关闭
	 * @param billColl
	 * @param rowCloseActionResult
	 * @param itemKey
	 */
	private void doListRowUnClose(DynamicObject[] billColl, RowCloseActionResult rowCloseActionResult, String itemKey) {
		// Mirror of doListRowClose for row unclose: same credit lookup, message, refresh and log,
		// with the helper's unclose call instead.
		String entityName = "sm_delivernotice";
		boolean isCredit = RowOPHelper.needInvokeCredit(entityName, "rowunclose");
		String msg = RowOPHelper.doRowUnClose(billColl, rowCloseActionResult, entityName, isCredit);
		log.info("列表行反关闭" + msg + ", rowCloseActionResult" + rowCloseActionResult);
		showMsg(rowCloseActionResult, msg);
		BillList billList = (BillList) this.getView().getControl("billlistap");
		billList.refresh();
		List<String> billNos = Arrays.asList(billColl).stream()
				.filter(b -> rowCloseActionResult.getSuccessBillID().contains(b.getPkValue()))
				.map(b -> b.getString("billno"))
				.collect(Collectors.toList());
		//写日志
		OperationResult operationResult = RowOPHelper.createOperationResult();
		RowOPHelper.writeLog(operationResult, billColl[0].getDynamicObject("org"), itemKey,
				(rowCloseActionResult.getSuccessBillID().size() > 0 ? billNos + ":" + msg: msg),
				"sm_delivernotice");
	}
	
	/**
	 * Builds the page cache content for the soft credit confirm, leaving out bills with hard credit errors.
	 * @param billColl
	 * @param rowCloseActionResult
	 * @param errorBillNos
	 * @return
	 */
	private JSONObject buildCreditCacheJson(DynamicObject[] billColl, RowCloseActionResult rowCloseActionResult, Set<String> errorBillNos) {
		// Starts from copies of the ids that passed the row check, so removing ids here leaves
		// rowCloseActionResult unchanged.
		List<Long> billIds = new ArrayList<Long>(rowCloseActionResult.getSuccessBillID());
		List<Long> entryIds = new ArrayList<Long>(rowCloseActionResult.getSuccessEntryID());
		// A bill whose billno got an error credit message is dropped together with each of its
		// entries, e.g. passed bills {101, 102} and entries {1, 2, 3}, with entry 3 on bill 102
		// and an error for 102, give billIds [101] and entryIds [1, 2].
		for (DynamicObject bill : billColl) {
			if (errorBillNos.contains(bill.getString("billno"))) {
				// getPkValue returns Object, so the remove(Object) overload is chosen and the id
				// is removed by equality, not by index.
				billIds.remove(bill.getPkValue());
				for (DynamicObject billEntry : bill.getDynamicObjectCollection("billentry")) {
					entryIds.remove(billEntry.getPkValue());
				}
			}
		}
		JSONObject cacheJson = new JSONObject();
		cacheJson.put("billIds", JSON.toJSONString(billIds.toArray(new Long[0])));
		cacheJson.put("entryIds", JSON.toJSONString(entryIds.toArray(new Long[0])));
		return cacheJson;
	}
	
	/********************************************************************* 过滤控制方法  *********************************************************************/
	@Override
	public void setFilter(SetFilterEvent e) {
	}
	
	/********************************************************************* 注册监听事件  *********************************************************************/
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}
	
	/********************************************************************* 工具栏事件  *********************************************************************/	
	@Override
	public void itemClick(ItemClickEvent evt) {
		// The parent handles the click first; the code below acts only on the rowclose and
		// rowunclose item keys.
		super.itemClick(evt);
		BillList billList = (BillList) this.getView().getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		// Kit expansion of the selection is applied only when the helper reports kit sales.
		boolean isKitSale = KitSalesHelper.isKitSale();
		//行关闭
		if ("rowclose".equals(evt.getItemKey())) {
			if (selectedRows != null && selectedRows.size() > 0) {
				log.info("列表行关闭-执行开始" + evt.getItemKey());
				// Bills are loaded from the selected rows; a null or empty result is reported as
				// an error notification and nothing runs.
				DynamicObject[] billColl = getSelBillColl();
				if (billColl == null || billColl.length <= 0) {
					this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "DeliverNoticeRowClosePlugin_10", "scmc-sm-formplugin"));
					return;
				}
				// One entry id for each selected list row, in selection order.
				List<Long> selEntryIDs = getSelEntryIDs();
				//处理套件的行数据，当选择一个套件父项时，则自动选中所有子项；若选择一个套件分录时，则自动选中其父项。
				if (isKitSale) {
					// changeKitEntryIDs may add kit parents or children and drop kit rows that
					// cannot be closed; a null or empty result stops here with a tip.
					selEntryIDs = changeKitEntryIDs(billColl, selEntryIDs, evt.getItemKey());
					if (selEntryIDs == null || selEntryIDs.isEmpty()) {//不需要再往下走了
						this.getView().showTipNotification(ResManager.loadKDString("选中的分录行不可关闭。", "DeliverNoticeRowClosePlugin_2", "scmc-sm-formplugin"));
						return;
					}
				}
				// checkRowClose returns the bill and entry ids that passed the row close check;
				// later steps act only on those ids.
				RowCloseActionResult rowCloseActionResult = RowOPHelper.checkRowClose(billColl, selEntryIDs);
				String entityName = "sm_delivernotice";
				boolean isCredit = RowOPHelper.needInvokeCredit(entityName, "rowclose");
				// The credit check runs only when the entity's setting asks for it and at least
				// one bill passed; otherwise the action runs at once.
				if (isCredit && rowCloseActionResult.getSuccessBillID().size() > 0) {
					Set<Long> successBillIDs = new HashSet<Long>(rowCloseActionResult.getSuccessBillID());
					Set<Long> successEntryIDs = new HashSet<Long>(rowCloseActionResult.getSuccessEntryID());
					// Each message map carries messageType, billno and message; an empty list
					// means credit raised nothing and the action runs without a prompt.
					List<Map<String, String>> creditMsgList = RowOPHelper.checkCredit(entityName, successBillIDs, successEntryIDs, "billentry", "rowclose");
					if (!creditMsgList.isEmpty()) {
						List<String> errorMessages = new ArrayList<>();
						List<String> warningMessages = new ArrayList<>();
						Set<String> errorBillNos = new HashSet<String>();
						// 分离错误信息和警告信息
						for (Map<String, String> creditMsg : creditMsgList) {
							String msgType = creditMsg.get("messageType");
							String billno = creditMsg.get("billno");
							String msg = creditMsg.get("message");
							String fullMsg = StringUtils.isNotBlank(billno) ? (billno + ": " + msg) : msg;
							// Any type other than error counts as a warning. The billno of each
							// error is collected so buildCreditCacheJson can drop that whole bill;
							// a blank billno is added as it is.
							if ("error".equals(msgType)) {
								errorMessages.add(fullMsg);
								errorBillNos.add(billno);
							} else {
								warningMessages.add(fullMsg);
							}
						}
						// 优先提示错误信息
						if (!errorMessages.isEmpty()) {
							String errorMessage = String.join("\n", errorMessages);
							log.info("列表行关闭信用强控提示: " + errorMessage);
							this.getView().showTipNotification(errorMessage);
						}
						// 如果存在警告信息，则弹出确认框
						if (!warningMessages.isEmpty()) {
							String warningMessage = String.join("\n", warningMessages);
							log.info("列表行关闭信用软控提示: " + warningMessage);
							// The confirm is only opened here; the answer arrives later in
							// confirmCallBack, matched by ROWCLOSE_CREDIT_WARNING_CALLBACK.
							ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(ROWCLOSE_CREDIT_WARNING_CALLBACK, this);
							this.getView().showConfirm(warningMessage, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBack);
							// The confirm answer arrives in a separate request, so the passed ids
							// without hard credit errors are kept in the page cache. They are stored
							// as JSON array strings inside the object, and confirmCallBack reads them
							// back with JSON.parseArray.
							JSONObject cacheJson = buildCreditCacheJson(billColl, rowCloseActionResult, errorBillNos);
							this.getView().getPageCache().put(ROWCLOSE_PAGE_CACHE_KEY, cacheJson.toString());
						}
						// Once any credit message exists, nothing runs in this request: with only
						// errors the action is dropped, and with warnings it waits for the
						// confirm, which then runs only bills without errors.
						return; // 直接返回，不执行后续操作
					}
				}
				// Reached when no credit check was needed or the check returned no messages.
				doListRowClose(billColl, rowCloseActionResult, evt.getItemKey());
				log.info("列表行关闭-执行结束" + evt.getItemKey());
			} else {
				this.getView().showMessage(ResManager.loadKDString("请选择要执行的数据。", "DeliverNoticeListRowOPPlugin_1", "scmc-sm-formplugin"));
			}
		//行反关闭
		} else if("rowunclose".equals(evt.getItemKey())){
			// Row unclose follows the row close branch step for step, using checkRowUnClose, the
			// rowunclose credit check and its own callback id and cache key.
			if(selectedRows != null && selectedRows.size() >0) {
				log.info("列表行反关闭-执行开始" + evt.getItemKey());
				DynamicObject [] billColl = getSelBillColl();
				if (billColl == null || billColl.length <= 0) {
					this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "DeliverNoticeRowClosePlugin_10", "scmc-sm-formplugin"));
					return;
				}
				List<Long> selEntryIDs = getSelEntryIDs();
				//处理套件的行数据，当选择一个套件父项时，则自动选中所有子项；若选择一个套件分录时，则自动选中其父项。
				if (isKitSale) {
					selEntryIDs = changeKitEntryIDs(billColl, selEntryIDs, evt.getItemKey());
					if (selEntryIDs == null || selEntryIDs.isEmpty()) {//不需要再往下走了
						this.getView().showTipNotification(ResManager.loadKDString("选中的分录行中没有可反关闭的行。", "DeliverNoticeRowUnClosePlugin_3", "scmc-sm-formplugin"));
						return;
					}
				}
				RowCloseActionResult rowCloseActionResult = RowOPHelper.checkRowUnClose(billColl,selEntryIDs);
				String entityName = "sm_delivernotice";
				boolean isCredit = RowOPHelper.needInvokeCredit(entityName, "rowunclose");
				if (isCredit && rowCloseActionResult.getSuccessBillID().size() > 0) {
					Set<Long> successBillIDs = new HashSet<Long>(rowCloseActionResult.getSuccessBillID());
					Set<Long> successEntryIDs = new HashSet<Long>(rowCloseActionResult.getSuccessEntryID());
					List<Map<String, String>> creditMsgList = RowOPHelper.checkCredit(entityName, successBillIDs, successEntryIDs, "billentry", "rowunclose");
					if (!creditMsgList.isEmpty()) {
						List<String> errorMessages = new ArrayList<>();
						List<String> warningMessages = new ArrayList<>();
						Set<String> errorBillNos = new HashSet<String>();
						//分离错误信息和警告信息
						for (Map<String, String> creditMsg : creditMsgList) {
							String msgType = creditMsg.get("messageType");
							String billno = creditMsg.get("billno");
							String msg = creditMsg.get("message");
							String fullMsg = StringUtils.isNotBlank(billno) ? (billno + "：" + msg) : msg;
							if ("error".equals(msgType)) {
								errorMessages.add(fullMsg);
								errorBillNos.add(billno);
							} else {
								warningMessages.add(fullMsg);
							}
						}
						// 优先提示错误信息
						if (!errorMessages.isEmpty()) {
							String errorMessage = String.join("\n", errorMessages);
							log.info("列表行反关闭信用强控提示: " + errorMessage);
							this.getView().showTipNotification(errorMessage);
						}
						// 如果存在警告信息，则弹出确认框
						if (!warningMessages.isEmpty()) {
							String warningMessage = String.join("\n", warningMessages);
							log.info("列表行反关闭信用软控提示: " + warningMessage);
							ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(ROWUNCLOSE_CREDIT_WARNING_CALLBACK, this);
							this.getView().showConfirm(warningMessage, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBack);
							JSONObject cacheJson = buildCreditCacheJson(billColl, rowCloseActionResult, errorBillNos);
							this.getView().getPageCache().put(ROWUNCLOSE_PAGE_CACHE_KEY, cacheJson.toString());
						}
						return; // 直接返回，不执行后续操作
					}
				}
				doListRowUnClose(billColl, rowCloseActionResult, evt.getItemKey());
				log.info("列表行反关闭-执行结束"+evt.getItemKey());
			}else {
				this.getView().showMessage(ResManager.loadKDString("请选择要执行的数据。", "DeliverNoticeListRowOPPlugin_1", "scmc-sm-formplugin"));
			}
		}
	}

	/**
	 * 获取选中的单据
	 * @return
	 */
	protected DynamicObject [] getSelBillColl(){
		// Collects the distinct bill ids of the selected rows, because several selected entries of
		// one bill share its primary key, and loads those bills through RowOPHelper; returns null
		// when nothing is selected.
		BillList billList = (BillList) this.getView().getControl("billlistap");
		ListSelectedRowCollection  selectedRows = billList.getSelectedRows();
		if(selectedRows != null && selectedRows.size() >0) {
			Set<Long> billIDs = new HashSet<Long>();
			for (int i = 0; i < selectedRows.size(); i++) {
				ListSelectedRow listSelectedRow = selectedRows.get(i);
				if (listSelectedRow != null && listSelectedRow.getPrimaryKeyValue() != null) {
					Long billId = (Long) listSelectedRow.getPrimaryKeyValue();
					billIDs.add(billId);
				}				
			}
			DynamicObject[] billColl = RowOPHelper.getDeliverBills(billIDs, true);
			return billColl;
		}
		return null;
	}
	/**
	 * 获取选中的分录Id
	 * @return
	 */
	protected List<Long> getSelEntryIDs(){
		// Returns one entry id for each selected row whose bill key is set, keeping the list's
		// order and any repeats, or null when nothing is selected.
		BillList billList = (BillList) this.getView().getControl("billlistap");
		ListSelectedRowCollection  selectedRows = billList.getSelectedRows();
		if(selectedRows != null && selectedRows.size() >0) {
			List<Long> selEntryIDs = new ArrayList<Long>();
			for (int i = 0; i < selectedRows.size(); i++) {
				ListSelectedRow listSelectedRow = selectedRows.get(i);
				if (listSelectedRow != null && listSelectedRow.getPrimaryKeyValue() != null) {
					// The row filter checks the bill key, while the value added is the entry key
					// of the same row.
					Long entryID = (Long) listSelectedRow.getEntryPrimaryKeyValue();
					selEntryIDs.add(entryID);
				}				
			}
			return selEntryIDs;
		}
		return null;
	}
	
	/**
	 * 提示信息
	 * @param rowCloseActionResult
	 * @param msg
	 */
	protected void showMsg(RowCloseActionResult rowCloseActionResult, String msg) {
		// Three outcomes: some bills succeeded with errors elsewhere shows msg with the error
		// details in a message box; all succeeded shows only a success notification; none
		// succeeded shows msg with the error details.
		if (rowCloseActionResult.getSuccessBillID().size() > 0) {// 成功
			if (rowCloseActionResult.getErrorReslt().size() > 0) {// 部分成功
				this.getView().showMessage(msg,rowCloseActionResult.getErrorMsg(), MessageTypes.Commit);
			} else {// 全部操作成功
				this.getView().showSuccessNotification(msg);
			}			
		} else {// 失败
			this.getView().showMessage(msg,rowCloseActionResult.getErrorMsg(), MessageTypes.Commit);
		}
	}
	/**
	 * 判断选中的行是否可反关闭
	 * @param billEntry 
	 * @return true 可反关闭
	 */
	private Boolean isCanRowUnClose(DynamicObject billEntry) {
		// An entry can be unclosed only when it is row closed and not terminated; a missing
		// terminate status counts as not terminated.
		String rowCloseStatus = billEntry.getString("rowclosestatus");//行关闭状态
		String rowTerminateStatus = billEntry.getString("rowterminatestatus");//行终止状态
		if ((rowTerminateStatus == null || RowTerminateStatusEnum.UNROWTERMINATE.getValue().equals(rowTerminateStatus))
				&& RowCloseStatusEnum.ROWCLOSE.getValue().equals(rowCloseStatus)) {
			return Boolean.TRUE;
		} 
		return Boolean.FALSE;
	}
	/**
	 * 判断选中的行是否可反关闭
	 * @param childId 组合子项ID
	 * @return true 可反关闭
	 */
	private Boolean isCanRowUnClose(Long childId, DynamicObjectCollection billEntrys) {
		// Looks the entry up by primary key among the given entries and applies the single-entry
		// rule; a null id, null entries or an id not found give false.
		Boolean isCanRowUnClose = Boolean.FALSE;
		if (childId != null && billEntrys != null) {
			for (DynamicObject billEntry : billEntrys) {
				Long pkId = (Long) billEntry.getPkValue();
				if (pkId.longValue() == childId.longValue()) {
					return isCanRowUnClose(billEntry);
				}
			}
			
		}
		return isCanRowUnClose;		
	}
	
	/**
	 * 判断选中的行是否可行关闭
	 * @param billEntry 
	 * @return true 可行关闭
	 */
	private Boolean isCanRowClose(DynamicObject billEntry) {
		// An entry can be closed only when it is not yet row closed and not terminated, with a
		// null terminate status treated as not terminated.
		String rowCloseStatus = billEntry.getString("rowclosestatus");//行关闭状态
		String rowTerminateStatus = billEntry.getString("rowterminatestatus");//行终止状态
		if ((rowTerminateStatus == null || RowTerminateStatusEnum.UNROWTERMINATE.getValue().equals(rowTerminateStatus))
				&& RowCloseStatusEnum.UNROWCLOSE.getValue().equals(rowCloseStatus)) {
			return Boolean.TRUE;
		} 
		return Boolean.FALSE;
	}
	/**
	 * 判断选中的行是否可行关闭
	 * @param childId 组合子项ID
	 * @return true 可行关闭
	 */
	private Boolean isCanRowClose(Long childId, DynamicObjectCollection billEntrys) {
		// Same lookup as the unclose variant: false unless the id is found and that entry passes
		// isCanRowClose.
		Boolean isCanRowClose = Boolean.FALSE;
		if (childId != null && billEntrys != null) {
			for (DynamicObject billEntry : billEntrys) {
				Long pkId = (Long) billEntry.getPkValue();
				if (pkId.longValue() == childId.longValue()) {
					return isCanRowClose(billEntry);
				}
			}
			
		}
		return isCanRowClose;		
	}
	/**
	 * 处理套件的行数据，当选择一个套件父项时，则自动选中所有子项；若选择一个套件分录时，则自动选中其父项。
	 * @param billColl
	 * @param selEntryIDs
	 * @param evtKey
	 * @return
	 */
	private List<Long> changeKitEntryIDs(DynamicObject[] billColl, List<Long> selEntryIDs, String evtKey) {
		// Works on a set copy of the selection, so repeats collapse and the returned order follows
		// the HashSet, not the list. Only entries in the original selection are examined, so ids
		// added here are not expanded again. Entries outside the kit transfer model pass through
		// unchanged; an empty final set gives null, which itemClick treats as nothing to do.
		if (billColl != null && selEntryIDs != null) {
			Set<Long> selectedRows = new HashSet<Long>(8);
			selectedRows.addAll(selEntryIDs);
			for (DynamicObject bill : billColl) {
				DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
				for (DynamicObject billEntry : billEntrys) {
					Long entryID = (Long) billEntry.getPkValue();
					//选中的分录Id
					if (selEntryIDs.contains(entryID)) {
						String productType = billEntry.getString("producttype");
						String transferModel =billEntry.getString("kittransfermodel");
						
						if (KitTransferModelEnum.KIT.getValue().equals(transferModel)) {
							//人为选中的父项，则将其所有子项也选中
							if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
								// Parent selected: if the parent qualifies and each child
								// qualifies, all children join; if any child fails, the parent is
								// dropped. E.g. closing parent P with open children C1 and C2
								// gives {P, C1, C2}; if C2 is already closed, P is removed. A
								// qualifying parent with no children stays selected as is.
								Boolean isCanAddAllChild = Boolean.TRUE;
								if ("rowunclose".equals(evtKey)) {
									if (!isCanRowUnClose(billEntry)) {
										isCanAddAllChild = Boolean.FALSE;
									}
								} else if("rowclose".equals(evtKey)) {
									if (!isCanRowClose(billEntry)) {
										isCanAddAllChild = Boolean.FALSE;
									}
								}
								if (isCanAddAllChild) {
									List<Long> allChildIds = getAllChildIds(billEntry, billEntrys);
									if (allChildIds != null && !allChildIds.isEmpty()) {
										if ("rowunclose".equals(evtKey)) {
											for (Long childId : allChildIds) {
												if (!isCanRowUnClose(childId, billEntrys)) {
													isCanAddAllChild = Boolean.FALSE;
												}
											}
										} else if ("rowclose".equals(evtKey)) {
											for (Long childId : allChildIds) {
												if (!isCanRowClose(childId, billEntrys)) {
													isCanAddAllChild = Boolean.FALSE;
												}
											}
										}
										//符合要求则全选
										if (isCanAddAllChild) {
											selectedRows.addAll(allChildIds);
										} else {
											selectedRows.remove((Long) billEntry.getPkValue());//移除
										}
									}
								} else {
									selectedRows.remove((Long) billEntry.getPkValue());//移除
								}
							//人为选择了子件,则将其父件也选中
							} else if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
								// Child selected: its parent is added as soon as it qualifies,
								// then all of that parent's children are checked; if all pass they
								// join, otherwise both the parent and this child are removed, e.g.
								// selecting C1 whose sibling C2 is closed leaves neither P nor C1.
								// If the parent does not qualify, the child is removed; if no
								// parent is found, the child stays.
								DynamicObject parentEntry = getParentEntry(billEntry, billEntrys);
								Boolean isCanAddAllChild = Boolean.TRUE;
								if (parentEntry != null) {
									if ("rowunclose".equals(evtKey)) {
										if (!isCanRowUnClose(parentEntry)) {
											isCanAddAllChild = Boolean.FALSE;
										} else {
											selectedRows.add((Long) parentEntry.getPkValue());
										}
									} else if ("rowclose".equals(evtKey)) {
										if (!isCanRowClose(parentEntry)) {
											isCanAddAllChild = Boolean.FALSE;
										} else {
											selectedRows.add((Long) parentEntry.getPkValue());
										}
									}
									//符合要求则全选
									if (isCanAddAllChild) {
										List<Long> allChildIds = getAllChildIds(parentEntry, billEntrys);
										if (allChildIds != null && !allChildIds.isEmpty()) {
											if ("rowunclose".equals(evtKey)) {
												for (Long childId : allChildIds) {
													if (!isCanRowUnClose(childId, billEntrys)) {
														isCanAddAllChild = Boolean.FALSE;
													}
												}
											} else if ("rowclose".equals(evtKey)) {
												for (Long childId : allChildIds) {
													if (!isCanRowClose(childId, billEntrys)) {
														isCanAddAllChild = Boolean.FALSE;
													}
												}
											}
											
											if (isCanAddAllChild) {//全选
												selectedRows.addAll(allChildIds);
											} else {//全部不选
												selectedRows.remove((Long) parentEntry.getPkValue());//移除
												selectedRows.remove((Long) billEntry.getPkValue());//移除
											}
										}
									} else {
										selectedRows.remove((Long) billEntry.getPkValue());//移除
									}
								}
							}
						}
					}
				}
			}
			// selectedRows is never null here; an empty set is turned into null for the caller.
			if (selectedRows != null && !selectedRows.isEmpty()) {
				selEntryIDs = new ArrayList<Long>(selectedRows);
			} else {
				selEntryIDs = null;
			}
			
		}
		return selEntryIDs;
	}
	/**
	 * 获取组合父项所有的子项ID
	 * @param parentEntry
	 * @param billEntrys
	 * @return
	 */
	private List<Long> getAllChildIds(DynamicObject parentEntry,DynamicObjectCollection billEntrys) {
		// Children are the KITCHILD entries sharing the parent's kitpid, e.g. a parent with kitpid
		// 7 and entries C1 (7), C2 (7) and C3 (8) gives [C1, C2]; null inputs give an empty list.
		List<Long> allChildIds = new ArrayList<Long>();
		if (parentEntry != null && billEntrys != null) {
			Long parentPID = parentEntry.getLong("kitpid");
			for (DynamicObject billEntry : billEntrys) {		
				Long pID = billEntry.getLong("kitpid");
				String productType = billEntry.getString("producttype");
				if (ProductTypeEnum.KITCHILD.getValue().equals(productType) && parentPID.longValue()== pID.longValue()) {
					allChildIds.add((Long) billEntry.getPkValue());
				}
			}			
		}
		
		return allChildIds;
	}
	
	/**
	 * 获取组合子件的父项
	 * @param childEntry
	 * @param billEntrys
	 * @return
	 */
	private DynamicObject getParentEntry(DynamicObject childEntry,DynamicObjectCollection billEntrys) {
		// Returns the first KITPARENT entry sharing the child's kitpid, or null when none exists
		// or an input is null; getAllChildIds follows the same kitpid link in the other direction.
		if (childEntry != null && billEntrys != null) {
			Long parentPID = childEntry.getLong("kitpid");
			for (DynamicObject billEntry : billEntrys) {		
				Long pID = billEntry.getLong("kitpid");
				String productType = billEntry.getString("producttype");
				if (ProductTypeEnum.KITPARENT.getValue().equals(productType) && parentPID.longValue()== pID.longValue()) {
					return billEntry;
				}
			}			
		}
		return null;
	}
}
