/*
 * Closes selected rows of an audited delivery notice from the entry toolbar and, when an
 * organization parameter allows, gives the unclosed quantities back to the source sales orders.
 * beforeItemClick reloads the bill and cancels the click unless checkRowOperation passes.
 * itemClick then widens the selection across kit parent and child rows, keeps only rows that are
 * neither closed nor terminated, works out the bill close status and the quantities to return, and
 * packs them into one parameter map. execRowClose runs a credit check first; a warning parks that
 * map as JSON in the page cache and confirmCallBack resumes from it. doRowClose writes the bill,
 * the sales orders, credit and reservation release in one transaction.
 */
package kd.scmc.sm.formplugin.notice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.common.enums.KitTransferModelEnum;
import kd.scmc.sm.business.helper.AppParameterHelper;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.business.helper.RowOPHelper;
import kd.scmc.sm.enums.CloseStatusEnum;
import kd.scmc.sm.enums.ProductTypeEnum;
import kd.scmc.sm.enums.RowCloseStatusEnum;
import kd.scmc.sm.enums.RowTerminateStatusEnum;
import kd.scmc.sm.enums.StatusEnum;
import kd.scmc.sm.formplugin.tpl.CreditTxListener;
import kd.scmc.sm.util.QFBuilder;

public class DeliverNoticeRowClosePlugin extends AbstractBillPlugIn {
	/**
	 * Recorded as the closer when the computed close status is "B"; it is not taken from the
	 * current user.
	 */
	private static final Long ADMINISTRATORID = 1L;
	/**
	 * Identifies the credit warning confirmation, so confirmCallBack can tell its answer apart
	 * from other message boxes.
	 */
	private static final String ROWCLOSE_CONFIRM_CALLBACK = "credit_rowclose_confirm_callback";
	
	/**
	 * Keys of the JSON parked in the page cache by getPackageDataStr and read back by
	 * confirmCallBack. confirmCallBack reads the paramsCredit entry by its literal name, so that
	 * literal and this constant's value must stay equal.
	 */
	private static final String CREDIT_JSON_KEY_ENTRYIDS = "entryIds";
	private static final String CREDIT_JSON_KEY_ENTITYNAME = "entityName";
	private static final String CREDIT_JSON_KEY_ITEMKEY = "itemKey";
	private static final String CREDIT_JSON_KEY_PARAMSCREDIT = "paramsCredit";
	
	private static Log log = LogFactory.getLog(DeliverNoticeRowClosePlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        
        // Without this listener the row close button on the entry toolbar would not reach
        // beforeItemClick or itemClick here.
        Toolbar toolbar = this.getView().getControl("tbmainentry");
        if (null != toolbar) {
            toolbar.addItemClickListener(this);
        }
    }
    
    /**
     * A row may close only when its close status is the unclosed value and its terminate status is
     * null or the not-terminated value. This is used to vet kit parents and children before they
     * join the selection.
     */
    private Boolean isCanRowClose(DynamicObjectCollection entrys,Integer rowIndex) {
    	String rowCloseStatus = entrys.get(rowIndex).getString("rowclosestatus");
		String rowTerminateStatus = entrys.get(rowIndex).getString("rowterminatestatus");
		if ((rowTerminateStatus != null && !RowTerminateStatusEnum.UNROWTERMINATE.getValue().equals(rowTerminateStatus))
				|| !RowCloseStatusEnum.UNROWCLOSE.getValue().equals(rowCloseStatus)) {
			return Boolean.FALSE;
		}else {
			return Boolean.TRUE;
		}
    }
    
    /**
     * Builds, per sales order entry id (as a string), the quantities to give back to the four
     * associated and delivered quantities: the quantity for associatedqty and deliqty, the base
     * quantity for the base ones. Only entries of the given orders whose id is a key of
     * returnBackQtyCache are included. toPlainString keeps values like 100 from becoming "1E+2"
     * when parsed back later.
     */
    public Map getNeedUpdateSalOrderEntryMap(List<DynamicObject> srcBillList,Map<Long, BigDecimal>returnBackQtyCache,Map<Long, BigDecimal>returnBackBaseQtyCache) {
        Map<String,Map<String,String>> returnMap = new HashMap<>();
        for (DynamicObject salOrder : srcBillList)
		{
			DynamicObjectCollection salOrderEntrys = salOrder.getDynamicObjectCollection("billentry");
			for (DynamicObject entry :salOrderEntrys) {
				// itemClick fills both caches together, so a key found in the quantity cache is
				// also in the base quantity cache.
				if (returnBackQtyCache.containsKey(entry.getPkValue())) {
				    Map<String,String> needUpdateEntry = new HashMap<>();
				    needUpdateEntry.put("associatedbaseqty",returnBackBaseQtyCache.get(entry.getPkValue()).toPlainString());
				    needUpdateEntry.put("associatedqty",returnBackQtyCache.get(entry.getPkValue()).toPlainString());
				    needUpdateEntry.put("basedeliqty",returnBackBaseQtyCache.get(entry.getPkValue()).toPlainString());
				    needUpdateEntry.put("deliqty",returnBackQtyCache.get(entry.getPkValue()).toPlainString());
				    // The key is the id as text because doRowClose looks entries up with
				    // getString("id"), and the map may come back from JSON, whose keys are
				    // strings.
				    returnMap.put(entry.getPkValue().toString(),needUpdateEntry);
				}
			}
		}
		return returnMap;
    }
    
    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);

        // The selected row indexes are read from the grid and used both on the model and on the
        // entries of the bill loaded below.
        EntryGrid entryGrid = this.getControl("billentry");
        int[] selectRows = null;
        if (null != entryGrid) {
            selectRows = entryGrid.getSelectRows();
        }
        IDataModel model = this.getModel();
        String itemKey = e.getItemKey();
        // Stays false unless at least one selected row is open and not terminated; it chooses
        // between closing and the not-closable message.
        boolean isSuccess = false;
        List<Long> entryIds = new ArrayList<Long>();
        // Indexes of the collected rows, used later to mark them closed on the loaded copy.
        List<Integer> actualRows = new ArrayList<>();
        Map<String,Object> paramsCredit = new HashMap<>();
        switch (itemKey) {
            case "rowclose":
                // Only the bill with this form's id is asked for, so index 0 is that bill;
                // beforeItemClick cancels the click when its own lookup finds nothing.
                Long pk = (Long) this.getModel().getValue("id");
                Set<Long> pkSet =new HashSet<>();
                pkSet.add(pk);
            	DynamicObject bill = RowOPHelper.getDeliverBills(pkSet,true)[0];
            	DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            	Set<Long> srcBillIDs = new HashSet<>();
            	Map<Long,BigDecimal> returnBackBaseQty = new HashMap<>();
            	Map<Long,BigDecimal> returnBackQty = new HashMap<>();
            	// Set from the last collected row that has a source entity; the sales order
            	// write-back below runs only when this value is sm_salorder.
            	String srcBillEntity = "";
            		if (selectRows != null) {
            			// For kit sales the selection is widened so a kit parent and its children
            			// close together or not at all. A row in a kit that cannot close as a
            			// whole is dropped from the selection.
            			if (KitSalesHelper.isKitSale(this.getPageCache(),this.getModel().getDataEntityType().getName())){
	            			// A set, so rows reached through several selected members of the same
	            			// kit appear only once.
	            			Set<Integer> closeRowIndex = new HashSet<>(8);
	            			for(int selectRow:selectRows) {
	            				closeRowIndex.add(selectRow);
	            				String productType = (String)this.getModel().getValue("producttype",selectRow);
		            			String transferModel = (String)this.getModel().getValue("kittransfermodel",selectRow);
		            			// Rows whose transfer model is not KIT stay selected as they are.
		            			if(KitTransferModelEnum.KIT.getValue().equals(transferModel)){
		            				if(ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
		            					Boolean isCanAddAllChild = Boolean.TRUE;
		    	            			if(!isCanRowClose(entrys,selectRow)){
		    	            				isCanAddAllChild = Boolean.FALSE;
		    	            			}
		            					if (isCanAddAllChild) {
		            						// Children are the KITCHILD rows that share the
		            						// parent's kitpid; with no children the parent stays
		            						// selected on its own.
		            						List<Integer> allChildRowIndex = getAllChildIndex(selectRow);
		            						if(allChildRowIndex!=null&&!allChildRowIndex.isEmpty()) {
		            							for(Integer childRowIndex:allChildRowIndex) {
		            								if(!isCanRowClose(entrys,childRowIndex)){
		            									isCanAddAllChild = Boolean.FALSE;
		    	    	            			}
		            							}
		            							if(isCanAddAllChild) {
		            								closeRowIndex.addAll(allChildRowIndex);
		            							}else {
		            								closeRowIndex.remove(selectRow);
		            							}
		            						}
		            					}else {
		            						closeRowIndex.remove(selectRow);//移除本身
		            					}
		            				}else if(ProductTypeEnum.KITCHILD.getValue().equals(productType)){
		    							// For a child, both the parent lookup and the sibling scan
		    							// use the child's own kitpid, so allChildRowIndex holds
		    							// every child of the kit, this row included. Example:
		    							// selecting child row 3 of a kit with parent row 2 and
		    							// children 3 and 4 adds rows 2, 3 and 4 when all of them
		    							// can close.
		    							Integer parentRowIndex = getParentIndex(selectRow);
		    							Boolean isCanAddAllChild = Boolean.TRUE;
		    							// When there is no parent row, the siblings alone decide.
		    							if(parentRowIndex!=null) {
		    								if(!isCanRowClose(entrys,parentRowIndex)){
			    								isCanAddAllChild = Boolean.FALSE;
			    	            			}else {
			    	            				closeRowIndex.add(parentRowIndex);//子件选择了父件也要关闭
			    	            			}
		    							}
		    							if (isCanAddAllChild) {
		    								List<Integer> allChildRowIndex = getAllChildIndex(selectRow);
		    	            				if(allChildRowIndex!=null&&!allChildRowIndex.isEmpty()) {
		    	            					for(Integer childRowIndex:allChildRowIndex) {
		    	    								if(!isCanRowClose(entrys,childRowIndex)){
		    	    									isCanAddAllChild = Boolean.FALSE;
		    	    	            				}
		    	    							}
		    	            					if (isCanAddAllChild) {
		    	            						closeRowIndex.addAll(allChildRowIndex);
		    	    							}else {
		    		            					closeRowIndex.remove(selectRow);//有子件不可关闭时移除本身
		    		            					// When parentRowIndex is null this removal does
		    		            					// nothing.
		    		            					closeRowIndex.remove(parentRowIndex);//父件也不能选
		    		            				}
		    	            				}
		    							}else {
	            							closeRowIndex.remove(selectRow);//移除本身
	            						}
		            				}
		            			}
	            			}
	            			// The widened set replaces the grid selection in HashSet order, not
	            			// grid order. An empty set makes selectRows null, which leads to the
	            			// not-closable message.
	            			if(!closeRowIndex.isEmpty()) {
		            				Integer[] temp =  closeRowIndex.toArray(new Integer[0]); 
		    		    			selectRows = new int[temp.length]; 
		    		    			for (int i = 0; i < temp.length; i++) {
		    		    				selectRows[i] = temp[i];
		    		    			} 
	            			}else {
	            				selectRows =null;
	            			}
            			}
            			if (selectRows != null) {
							for (int selectRow : selectRows) {
								String rowCloseStatus = entrys.get(selectRow).getString("rowclosestatus");
								String rowTerminateStatus = entrys.get(selectRow).getString("rowterminatestatus");
								Long srcBillEntryID = entrys.get(selectRow).getLong("srcbillentryid");
								Long srcBillID = entrys.get(selectRow).getLong("srcbillid");
								Long entryID = (Long) entrys.get(selectRow).getPkValue();
	    						if ((rowTerminateStatus == null|| RowTerminateStatusEnum.UNROWTERMINATE.getValue().equals(rowTerminateStatus))
	    								&& RowCloseStatusEnum.UNROWCLOSE.getValue().equals(rowCloseStatus)) {// 未终止且未关闭的
	    							// Each row collected here is closed, and one qualifying row is
	    							// enough to set isSuccess.
	    							isSuccess = true;
	    							entryIds.add(entryID);
	    							srcBillIDs.add(srcBillID);
	    							actualRows.add(selectRow);
	    							BigDecimal baseQty = entrys.get(selectRow).getBigDecimal("baseqty");//本次基本数量
	    							BigDecimal assoiateBaseQty = entrys.get(selectRow).getBigDecimal("associatedbaseqty");//关联基本数量
	    							BigDecimal qty = entrys.get(selectRow).getBigDecimal("qty");//本次数量
	    							BigDecimal assoiateQty = entrys.get(selectRow).getBigDecimal("associatedqty");//关联数量
	    							// The check uses the loaded entry, while the value itself is
	    							// read from the form model.
	    							if (entrys.get(selectRow).getString("srcbillentity") != null) {
	    								srcBillEntity =  (String)model.getValue("srcbillentity",selectRow); 
	    							}
	    							// The amount handed back to the source entry is this notice's
	    							// quantity minus what is already associated downstream. For
	    							// example, qty 10 with associatedqty 4 returns 6. Rows without
	    							// both source ids return nothing. If two rows share a source
	    							// entry id, their amounts are added together.
	    							if (srcBillID!=0l&&srcBillEntryID!=0l) {
	    								returnBackQty.merge(srcBillEntryID,qty.subtract(assoiateQty),BigDecimal::add);
										returnBackBaseQty.merge(srcBillEntryID,baseQty.subtract(assoiateBaseQty),BigDecimal::add);
									}
	    							
	                            
	    						}
	    					}
						}
            		}
            		log.info("行关闭-校验状态，"+isSuccess);
                     if (isSuccess) {
                     	log.info("行关闭-执行开始"+isSuccess);
                     	// Marks the collected rows as closed only on the loaded copy, so the scan
                     	// below sees the state after this close; nothing is saved here.
                     	for(int actualRow:actualRows) {
                     		entrys.get(actualRow).set("rowclosestatus", RowCloseStatusEnum.ROWCLOSE.getValue());
                     	}
             			// The bill starts as closed and becomes unclosed at the first entry whose
             			// row close status equals the CloseStatusEnum.UNCLOSED value.
             			String closeStatus = CloseStatusEnum.CLOSED.getValue();
             			for (DynamicObject billEntry : entrys) {
         					String rowCloseStatus = billEntry.getString("rowclosestatus");
         					if (CloseStatusEnum.UNCLOSED.getValue().equals(rowCloseStatus)) {
         						closeStatus = CloseStatusEnum.UNCLOSED.getValue();
         						break;
         					}
         				}
             			paramsCredit.put("CLOSE_STATUS",closeStatus);
             			// Closer and close date are filled only when the computed status is "B";
             			// doRowClose checks needUpdateBill before writing them.
             			if ("B".equals(closeStatus)) {
             				paramsCredit.put("needUpdateBill",true);
             				paramsCredit.put("CLOSER",ADMINISTRATORID);
             				paramsCredit.put("CLOSE_DATE",TimeServiceHelper.now());
						}
             			DynamicObject org = (DynamicObject)  this.getModel().getValue("org");
             			// closetoupdate is a sales app parameter of the bill's organization; when
             			// it is null, nothing is written back to the source orders.
             			Object param = AppParameterHelper.getSmAppParameter((Long) org.getPkValue(), "closetoupdate");
             			log.info("行关闭-获取到的应用参数:"+param);
             			if (param != null) {
         					boolean closetoupdate = (Boolean) param;
         					// Write-back also needs at least one collected row that has both
         					// source ids.
         					if (closetoupdate && srcBillIDs.size()>0) {
         						if ("sm_salorder".equals(srcBillEntity)) {
         							List<DynamicObject> salOrderColl = RowOPHelper.buildSalorders(srcBillIDs,returnBackBaseQty,returnBackQty,RowCloseStatusEnum.ROWCLOSE);
									if (salOrderColl!=null&&salOrderColl.size()>0) {
										paramsCredit.put("needUpdateSalOrder",true);
										// Values in paramsCredit are kept as text (ids joined by
										// commas, quantities as plain strings), so they survive
										// being parked as JSON for the credit confirmation.
										paramsCredit.put("salOrderColl",StringUtils.join(srcBillIDs.toArray(),","));
										paramsCredit.put("salOrderCollEntry",getNeedUpdateSalOrderEntryMap(salOrderColl,returnBackQty,returnBackBaseQty));
									}
								}
							}
         				}
                        
                        String entityName = this.getModel().getDataEntityType().getName();
                        // entryIds is never empty when isSuccess is true, so this guard does not
                        // skip a qualifying selection.
                        if (!entryIds.isEmpty()) {
                            execRowClose(model, entityName, itemKey, entryIds, paramsCredit);
                        }

                    } else {
                        // No row qualified, so the user gets a tip and a failure entry goes to the
                        // application log.
                        String msg = showNoRowCloseMsg(itemKey);
                        writeAppLog(itemKey, msg);
                    }
                    log.info("行关闭-执行结束"+isSuccess);
                    break;
            default:
                break;
        }
    }

    /**
     * Returns the failure text for the log; the tip shown to the user carries no bill number.
     */
    private String showNoRowCloseMsg(String itemKey) {
        this.getView().showTipNotification(ResManager.loadKDString("选中的分录行不可关闭。",
                "DeliverNoticeRowClosePlugin_2", "scmc-sm-formplugin"));

        String msg = String.format(ResManager.loadKDString("编号“%1$s”，“%2$s”失败。", "DeliverNoticeRowClosePlugin_7",
                "scmc-sm-formplugin"), this.getModel().getValue("billno"),
                RowOPHelper.getOpName("sm_delivernotice", itemKey));

        return msg;
    }

    /**
     * Writes msg to the application log under the bill's organization for sm_delivernotice.
     */
    private void writeAppLog(String itemKey, String msg) {
        DynamicObject org = (DynamicObject)  this.getModel().getValue("org");
        OperationResult operationResult = RowOPHelper.createOperationResult();
        RowOPHelper.writeLog(operationResult, org, itemKey, msg , "sm_delivernotice");
    }

    /**
     * Runs the credit check once for this bill and the given entries, and only the first returned
     * message is used. A warning parks everything doRowClose needs and asks the user; any other
     * message type stops with a tip. With no messages, or when no credit check is needed, the
     * close goes ahead at once.
     */
    private void execRowClose(IDataModel model, String entityName, String itemKey, List<Long> entryIds, Map<String, Object> paramsCredit) {
        Set<Long> successIDs = new HashSet<>(1);
        successIDs.add(model.getDataEntity().getLong("id"));
        boolean isCredit = RowOPHelper.needInvokeCredit(entityName, itemKey);
        if (isCredit) {
            List<Map<String, String>> returnMsgList = RowOPHelper.checkCredit(entityName, successIDs,
                    new HashSet<>(entryIds), "billentry", itemKey);
            if (!returnMsgList.isEmpty()) {
                String message = returnMsgList.get(0).get("message");
                if ("warning".equals(returnMsgList.get(0).get("messageType"))) {
                    ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(ROWCLOSE_CONFIRM_CALLBACK, this);
                    this.getView().showConfirm(message, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBack);

                    // confirmCallBack rebuilds the close from this parked data; without it a Yes
                    // could not resume.
                    String packageDataStr = getPackageDataStr(entryIds, entityName, itemKey,paramsCredit);
                    this.getView().getPageCache().put("rowclosePageCache", packageDataStr);
                } else {
                    this.getView().showTipNotification(message);
                }
                return;
            }
        }

        doRowClose(entityName, itemKey, entryIds, isCredit,paramsCredit);
    }

    private void doRowClose(String entityName, String itemKey, List<Long> entryIds, boolean isCredit, Map<String, Object> paramsCredit) {
        // The bill and sales order updates share one transaction, and any exception marks it for
        // rollback and shows the message instead of being thrown.
        try (TXHandle h = TX.required(this.getClass().getName() + "update")) {
        	log.info("行关闭-开启事务，准备更新");
            try {
            	
                // Only the status fields are loaded; entries matched by id get the closed row
                // status.
                DynamicObject[] deliverNoticeBill = BusinessDataServiceHelper.load(entityName, "rowclosestatus,closestatus,closer,closedate",
                        new QFilter[]{new QFilter("id", "=", this.getModel().getValue("id"))});
                for (DynamicObject dynamicObject : deliverNoticeBill) {
                    DynamicObjectCollection billentry = dynamicObject.getDynamicObjectCollection("billentry");
                    for (DynamicObject entry : billentry) {
                        if (entryIds.contains(entry.getLong("id"))) {
                            entry.set("rowclosestatus", RowCloseStatusEnum.ROWCLOSE.getValue());
                        }
                    }
                    dynamicObject.set("closestatus", paramsCredit.get("CLOSE_STATUS"));
                    if (paramsCredit.get("needUpdateBill") != null && (Boolean)paramsCredit.get("needUpdateBill")) {
                    	dynamicObject.set("closer", paramsCredit.get("CLOSER"));
                        // After a confirmation the date comes back from JSON as text or a number.
                        dynamicObject.set("closedate", TypeUtils.castToDate(paramsCredit.get("CLOSE_DATE")));
					}
                }
                SaveServiceHelper.update(deliverNoticeBill);
                if (paramsCredit.get("needUpdateSalOrder") != null && (Boolean)paramsCredit.get("needUpdateSalOrder")) {
                	String salOrderCollStr = (String) paramsCredit.get("salOrderColl");
                	// At least one id is present here, because itemClick sets needUpdateSalOrder
                	// only when srcBillIDs is not empty.
                	String[] salOrderCollStrArray = salOrderCollStr.split(",");
                	Set<Long> salOrderColl = new HashSet<>(salOrderCollStrArray.length);
                	for (String salOrderId : salOrderCollStrArray) {
                		salOrderColl.add(Long.parseLong(salOrderId));
					}
                	QFBuilder idFilter = new QFBuilder();
                	idFilter.add("id", "in",salOrderColl);
                	List selecties = Arrays.asList(new String[]{"billno", "associatedbaseqty", "associatedqty","basedeliqty","deliqty","billno","seq","unit",
					        "baseunit","material"});
                	
                    //加载销售订单
                    DynamicObject[] salorderBill = BusinessDataServiceHelper.load("sm_salorder",
                    		String.join(",", selecties), idFilter.toArray());
                    Map<String,Map<String,String>> returnMap = (Map<String, Map<String, String>>) paramsCredit.get("salOrderCollEntry");
                    //对销售订单进行回写
                    for (DynamicObject salorder : salorderBill)
					{
						DynamicObjectCollection salOrderEntrys = salorder.getDynamicObjectCollection("billentry");
						for (DynamicObject entry :salOrderEntrys) {
							// Only entries captured in itemClick are changed; other entries of the
							// same order keep their quantities.
							if (returnMap.containsKey(entry.getString("id"))) {
								Map<String,String> entryMap = returnMap.get(entry.getString("id"));
								// The quantities to give back, captured when the button was
								// clicked, are taken from the order entries as they stand now,
								// never below 0, so a change saved meanwhile is kept.
								entry.set("associatedbaseqty",BigDecimal.ZERO.max(entry.getBigDecimal("associatedbaseqty").subtract(new BigDecimal(entryMap.get("associatedbaseqty")))));
								entry.set("associatedqty",BigDecimal.ZERO.max(entry.getBigDecimal("associatedqty").subtract(new BigDecimal(entryMap.get("associatedqty")))));
								entry.set("basedeliqty",BigDecimal.ZERO.max(entry.getBigDecimal("basedeliqty").subtract(new BigDecimal(entryMap.get("basedeliqty")))));
								// Example: an order entry now showing deliqty 8 with 6 to give
								// back ends at 2; if it shows 5, it ends at 0 rather than -1.
								entry.set("deliqty",BigDecimal.ZERO.max(entry.getBigDecimal("deliqty").subtract(new BigDecimal(entryMap.get("deliqty")))));
							}
						}
					}
					// Saved in the same transaction as the bill above.
					SaveServiceHelper.update(salorderBill);
				}

                // Credit is updated only when the close went through the credit check, which
                // includes a close resumed from the confirmation.
                if (isCredit) {
                    Set<Long> successIDs = new HashSet<>();
                    successIDs.add((Long) this.getModel().getValue("id"));
                    RowOPHelper.updateCredit(entityName, successIDs, new HashSet<>(entryIds), "billentry", itemKey);
                    // Registers CreditTxListener with this bill id and operation, to run when the
                    // transaction commits.
                    TX.addCommitListener(CreditTxListener.create(successIDs, itemKey));
                }

                Set<Long> entryIdSet = new HashSet<>(entryIds);
                // Asks the mscommon reserve service to release reservations of the closed entries,
                // keyed by entity sm_delivernotice and operation rowclose.
                DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "MpsReserveService",
                        "doReleaseReserveByEntryIds",
                        new Object[]{"sm_delivernotice",
                                "rowclose",
                                "rowclose",
                                entryIdSet});

                String msg = showRowCloseSuccessMsg(itemKey, entityName);
                writeAppLog(itemKey, msg);
                // The refresh reloads the form so the grid shows the saved statuses.
                this.getView().invokeOperation("refresh");
            } 
            catch (Exception kde) {
                h.markRollback();
                showRowCloseErrMsg(kde.getMessage());
            }
        }
    }

    private void showRowCloseErrMsg(String message) {
        String errorMsg = ResManager.loadKDString("行关闭失败:", "DeliverNoticeRowClosePlugin_0", "scmc-sm-formplugin");
        this.getView().showMessage(errorMsg + message);
        log.error(errorMsg+message);
    }

    private String showRowCloseSuccessMsg(String itemKey, String entityName) {

        this.getView().showSuccessNotification(ResManager.loadKDString("行关闭操作成功。",
                "DeliverNoticeRowClosePlugin_1", "scmc-sm-formplugin"));
        String msg = String.format(ResManager.loadKDString("编号“%1$s”，“%2$s”成功。", "DeliverNoticeRowClosePlugin_8",
                "scmc-sm-formplugin"), this.getModel().getValue("billno"),
                RowOPHelper.getOpName("sm_delivernotice", itemKey));
        return msg;
    }

    /**
     * Packs the entry ids as one comma-separated string, together with the entity, the item key
     * and paramsCredit, into a single JSON text for the page cache.
     */
    private String getPackageDataStr(List<Long> entryIds, String entityName, String itemKey, Map<String,Object> paramsCredit) {
        JSONObject json = new JSONObject();
        json.put(CREDIT_JSON_KEY_ENTRYIDS, StringUtils.join(entryIds.toArray(), ","));
        json.put(CREDIT_JSON_KEY_ENTITYNAME, entityName);
        json.put(CREDIT_JSON_KEY_ITEMKEY, itemKey);
        json.put(CREDIT_JSON_KEY_PARAMSCREDIT, paramsCredit);
        return json.toString();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // Only a Yes on the row close confirmation resumes; a No, or any other box, does nothing
        // and leaves the parked data in the cache.
        if (ROWCLOSE_CONFIRM_CALLBACK.equals(callBackId) && e.getResult().equals(MessageBoxResult.Yes)) {
            IPageCache pageCache = this.getView().getPageCache();
            String rowClosePageCache = pageCache.get("rowclosePageCache");
            JSONObject json = JSONObject.parseObject(rowClosePageCache);
            String entityName = (String) json.get(CREDIT_JSON_KEY_ENTITYNAME);
            String itemKey = (String) json.get(CREDIT_JSON_KEY_ITEMKEY);
            String rowCloseEntryIdsStr = (String) json.get(CREDIT_JSON_KEY_ENTRYIDS);
            // The ids pass through a set, so duplicates are dropped and their order is not kept;
            // doRowClose only tests membership.
            Set<Long> rowCloseEntryIds = new HashSet<>();
            if (StringUtils.isNotBlank(rowCloseEntryIdsStr)) {
                String[] rowCloseEntryIdsStrArray = rowCloseEntryIdsStr.split(",");
                for (String rowCloseEntryId : rowCloseEntryIdsStrArray) {
                    rowCloseEntryIds.add(Long.parseLong(rowCloseEntryId));
                }
            }
            // paramsCredit comes back as a fastjson map, so numbers and dates may not keep their
            // original types; doRowClose converts the close date.
            Map paramsCredit = (Map) json.get("paramsCredit");

            // isCredit is passed as true because this path is reached only after a credit warning,
            // and the credit check is not run again.
            doRowClose(entityName, itemKey, new ArrayList<>(rowCloseEntryIds), true, paramsCredit);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
        // Vets the click before itemClick does any work; cancelling here stops the close.
        EntryGrid entryGrid = this.getControl("billentry");
        int[] selectRows = null;
        if (null != entryGrid) {
            selectRows = entryGrid.getSelectRows();
        }

        String itemKey = e.getItemKey();
        switch (itemKey) {
            case "rowclose":
                Long pk = (Long) this.getModel().getValue("id");
                Set<Long> pkSet =new HashSet<>();
                pkSet.add(pk);
            	// A lookup that returns nothing means the bill is no longer stored, so the click
            	// is cancelled with an error.
            	DynamicObject[] deliverBills = RowOPHelper.getDeliverBills(pkSet,false);
                if (deliverBills.length == 0) {
                    String tips = ResManager.loadKDString("数据不存在，可能已被删除。",
                            "DeliverNoticeRowClosePlugin_9", "scmc-sm-formplugin");
                    this.getView().showErrorNotification(tips);
                    e.setCancel(true);
                    return;
                }
            	DynamicObject bill = deliverBills[0];
                // A cancel already set on the event is kept.
                if (e.isCancel()||!checkRowOperation(selectRows, bill))
					e.setCancel(true);
                break;
            default:
                break;
        }
    }

	/**
	 * The checks run in order, and each later one runs only if the earlier ones passed, so the
	 * user sees a single tip. The downstream check always runs and blocks while any sales outbound
	 * bill sourced from this bill is saved or submitted. After that a selection is required, and
	 * the loaded bill must be audited and have the unclosed close status.
	 */
	private boolean checkRowOperation(int[] selectRows, DynamicObject bill) {
		boolean check = true;
		
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add("billentry.srcbillentity", "=", this.getModel().getDataEntityType().getName());
		qfBuilder.add("billentry.srcbillid", "=", this.getModel().getDataEntity().getPkValue());
		qfBuilder.add("billstatus", "in", Arrays.asList(StatusEnum.SAVE.getValue(),StatusEnum.SUBMIT.getValue()));
		if (QueryServiceHelper.exists("im_saloutbill", qfBuilder.toArray()))
		{
			this.getView().showTipNotification(
                    ResManager.loadKDString("下游单据存在“保存”或“提交”状态，无法进行行关闭。",
                            "DeliverNoticeRowClosePlugin_3", "scmc-sm-formplugin"));

            check = false;
		}
		
		if (check && (null == selectRows || selectRows.length == 0)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择分录行。", "DeliverNoticeRowClosePlugin_4",
                    "scmc-sm-formplugin"));

            check = false;
        }

        String billStatus = bill.getString("billstatus");
        String closeStatus = bill.getString("closestatus");
        if (check && !StatusEnum.AUDIT.getValue().equals(billStatus)) {
            this.getView().showTipNotification(ResManager.loadKDString("单据状态必须为“已审核”才能进行操作。",
                    "DeliverNoticeRowClosePlugin_5", "scmc-sm-formplugin"));

            check = false;
        }

        if (check && !CloseStatusEnum.UNCLOSED.getValue().equals(closeStatus)) {
        	this.getView().showTipNotification(ResManager.loadKDString("单据关闭状态为“正常”才能操作。",
                    "DeliverNoticeRowClosePlugin_6", "scmc-sm-formplugin"));

            check = false;
        }
        return check;
	}
	
	/**
	 * Returns the first KITPARENT row that shares the given row's kitpid, or null when the kit has
	 * no parent row.
	 */
	private Integer getParentIndex(int childRowIndex) {
		int rowCount = this.getModel().getEntryRowCount("billentry");
		Long parentPid = (Long)this.getModel().getValue("kitpid",childRowIndex);
		for(int i=0;i<rowCount;i++) {
			Long pID = (Long)this.getModel().getValue("kitpid",i);
			String productType = (String)this.getModel().getValue("producttype",i);
			if(ProductTypeEnum.KITPARENT.getValue().equals(productType)&&parentPid.longValue()==pID.longValue()) {
				return i;
			}
		}
		return null;
	}
	
	/**
	 * Collects every KITCHILD row that shares the given row's kitpid, in grid order; the list is
	 * empty, never null, when none match.
	 */
	private List<Integer> getAllChildIndex(int parentRowIndex) {
		DynamicObject parentEntry = this.getModel().getEntryRowEntity("billentry",parentRowIndex);
		Long parentPid = parentEntry.getLong("kitpid");
		List<Integer> childEntryList = new ArrayList<Integer>();
		int rowCount = this.getModel().getEntryRowCount("billentry");
		for(int i=0;i<rowCount;i++) {
			Long pID = (Long)this.getModel().getValue("kitpid",i);
			String productType = (String)this.getModel().getValue("producttype",i);
			if(ProductTypeEnum.KITCHILD.getValue().equals(productType)&& parentPid.longValue()==pID.longValue()) {
				childEntryList.add(i);
			}
		}
		return childEntryList;
	}
}
