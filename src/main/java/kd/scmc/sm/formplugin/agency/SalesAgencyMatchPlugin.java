/*
 * Runs a manual write-off matching form that pairs sales agency lists in entry_a with sales
 * outbound bills in entry_b. A new form gets a default sales org and the current month as its
 * search range. After data binding, the query operation runs once the scheme, org and both dates
 * are set, and addBillFilter turns those same search fields into filters for each bill type. Edits
 * to the current settlement quantity are refused before postback when blank or zero. After a
 * change, the quantity is converted to base units and capped by the unsettled base quantity; a
 * rejected value is restored inside a PropertyChangeHelper stop/release pair that propertyChanged
 * checks first.
 */
package kd.scmc.sm.formplugin.agency;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.form.manual.IWfManualExtService;
import kd.scmc.sm.business.helper.BillTplHelper;
import kd.scmc.sm.business.helper.OrgHelper;
import kd.scmc.sm.business.helper.PropertyChangeHelper;
import kd.scmc.sm.util.CommonUtils;
import kd.scmc.sm.util.DateUtils;

/**
 * Besides being a form plugin, it serves as the F7 listener for the org search field and as the
 * write-off manual extension, which supplies addBillFilter and the two message methods.
 */
public class SalesAgencyMatchPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, IWfManualExtService {

	private static final Log log = LogFactory.getLog(SalesAgencyMatchPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registering here is what lets beforeF7Select narrow the org picker.
		BasedataEdit orgControl = this.getControl("orgsearch");
		orgControl.addBeforeF7SelectListener(this);
	}
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Long orgId = RequestContext.get().getOrgId();
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        List<Long> salOrgList = OrgHelper.getHasPermissionOrg("sm_salagencymatch", OrgHelper.getFisSaleViewType());
        // The login org becomes the default only when it is flagged as a sales org and is in the
        // permitted list for sm_salagencymatch; a null or empty list leaves the field blank.
        if (salOrgList != null && salOrgList.size() > 0 && org.getBoolean("fissale") && salOrgList.contains(orgId)) {
        	getModel().setValue("orgsearch", org);
        }
        // The range runs from the start of the month's first day to the end of its last day, so
        // bills dated on either boundary day pass the inclusive filters in addBillFilter.
        getModel().setValue("startdatesearch", DateUtils.getStartOfDay(DateUtils.getStartDayOfCurMonth()));
        getModel().setValue("enddatesearch", DateUtils.getEndOfDay(DateUtils.getEndDayOfCurMonth()));
	}
	
	@Override
	public void addBillFilter(String curEntryKey, String entityNumber, List<QFilter> billFilters,Map<String, Object> pageDataMap) {
		// Each null search field adds no condition, so a blank org searches every org. Both bill
		// types use inclusive date bounds and differ only in field names: org and bizdate for
		// sales agency lists, bizorg and biztime for outbound bills. Any other entity number gets
		// no filter.
		IDataModel model = (IDataModel) pageDataMap.get("model");
        DynamicObject org = (DynamicObject) model.getValue("orgsearch");
        Date startDate = (Date) model.getValue("startdatesearch");
        Date endDate = (Date) model.getValue("enddatesearch");
    	if ("sm_salesagency".equalsIgnoreCase(entityNumber)) {
    		if (org != null) {
    			QFilter qFilter = new QFilter("org", "=",org.getPkValue());
    			billFilters.add(qFilter);
    		}
    		if (startDate != null) {
    			QFilter qFilter = new QFilter("bizdate", ">=",startDate);
    			billFilters.add(qFilter);
    		}
    		if (endDate != null) {
    			QFilter qFilter = new QFilter("bizdate", "<=",endDate);
    			billFilters.add(qFilter);
    		}
    	} else if ("im_saloutbill".equalsIgnoreCase(entityNumber)) {
    		if (org != null) {
    			QFilter qFilter = new QFilter("bizorg", "=",org.getPkValue());
    			billFilters.add(qFilter);
    		}
    		if (startDate != null) {
    			QFilter qFilter = new QFilter("biztime", ">=",startDate);
    			billFilters.add(qFilter);
    		}
    		if (endDate != null) {
    			QFilter qFilter = new QFilter("biztime", "<=",endDate);
    			billFilters.add(qFilter);
    		}
    	}
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String proName = e.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		switch (proName) {
		case "orgsearch":
			// This is the same permission list used for the default in afterCreateNewData, so a
			// picked org meets the same rule as the default one.
			List<Long> salOrgList = OrgHelper.getHasPermissionOrg("sm_salagencymatch", OrgHelper.getFisSaleViewType());
			showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", salOrgList));
			break;
		default:
			break;
		}		
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Object wfScheme = getModel().getValue("wfscheme");
		Object org = getModel().getValue("orgsearch");
		Object startDate = getModel().getValue("startdatesearch");
		Object endDate = getModel().getValue("enddatesearch");
		// The query runs automatically only when all four values are filled; otherwise the user
		// must start it.
		if (wfScheme != null && org != null && startDate != null && endDate != null) {
			this.getView().invokeOperation("query");
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Returns early while revertEntryValue writes back an old value, so the restored value is
		// not validated and converted a second time.
		if (PropertyChangeHelper.isStopPropertyChange(this.getPageCache())) {
			return;
		}
		String name = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		switch (name) {
		case "writeofftype":
			// Both grids are emptied so that rows loaded under the previous write-off type do not
			// stay on screen.
			getModel().deleteEntryData("entry_a");
			getModel().deleteEntryData("entry_b");
			break;
		case "entrustunverifyqty_cur_a":
			// A change set can hold several rows, and each really changed row is converted on its
			// own row index.
			for (int i = 0; i < changeSet.length; i++) {
				// 判断是否有数据改变
				if(CommonUtils.isRealChanged(changeSet[i])) {
					int rowIndex = changeSet[i].getRowIndex();
					calBaseCurQty(changeSet[i], rowIndex, name, "entrustunverifybaseqty_cur_a", "unit_a", "baseunit_a", "material_a", "entrustunverifybaseqty_a");
				}
			}
			break;
		case "entrustunverifyqty_cur_b":
			for (int i = 0; i < changeSet.length; i++) {
				// 判断是否有数据改变
				if(CommonUtils.isRealChanged(changeSet[i])) {
					int rowIndex = changeSet[i].getRowIndex();
					calBaseCurQty(changeSet[i], rowIndex, name, "entrustunverifybaseqty_cur_b", "unit_b", "baseunit_b", "material_b", "entrustunverifybaseqty_b");
				}
			}
			break;

		default:
			break;
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// 执行结算前的校验，目前只校验是否有勾选数据。
		AbstractOperate operate = (AbstractOperate) args.getSource();
        String key = operate.getOperateKey();
        if("wfmanual".equals(key)) {
        	// Because of short-circuiting, entry_b is checked only when entry_a has a selection,
        	// so at most one tip is shown.
        	if(!checkSelectedEntry("entry_a") || !checkSelectedEntry("entry_b")) {
        		args.setCancel(true);
        	}
        }
	}
	
	/**
	 * Converts the new settlement quantity of one row to base units, then rejects or stores it.
	 * The field names decide whether side a or side b is handled. For example, 3.456 with unit
	 * precision 2 and a half-up mode becomes 3.46, which the material master then converts to base
	 * units. A missing unit, base unit or material, or a zero quantity, leaves baseQty at zero and
	 * counts as a failed conversion. A result of 12 against 10 unsettled is reverted, and 8 would
	 * be stored.
	 */
	private void calBaseCurQty(ChangeData changeData, int rowIndex, String qtyCurField, String baseQtyCurField, 
			String unitField, String baseUnitField, String materialField, String baseQtyUnField) {
		BigDecimal baseQty = BigDecimal.ZERO;
        BigDecimal qtyCurA = (BigDecimal) changeData.getNewValue();// 本次结算数量
        // 本次结算基本数量不能大于未结算基本数量
        BigDecimal baseQtyA = (BigDecimal) getModel().getValue(baseQtyCurField, rowIndex);// 委托代销A方结算基本数量
        if (qtyCurA != null && baseQtyA != null) { 
            DynamicObject unitA = (DynamicObject) getModel().getValue(unitField, rowIndex);// 委托代销结算单位A
            if (unitA != null) {
                // 换算基本数量
            	int precision = unitA.getInt("precision");
                int precisionaccount = BillTplHelper.getRoundMode(unitA);// 舍入方式
    			// The unit supplies both the scale and the int rounding mode that
    			// BigDecimal.setScale expects.
    			qtyCurA = qtyCurA.setScale(precision, precisionaccount);

                DynamicObject baseUnitA = (DynamicObject) getModel().getValue(baseUnitField, rowIndex);// 委托代销基本单位A
                if (baseUnitA != null) {
                    DynamicObject materialA = (DynamicObject) getModel().getValue(materialField, rowIndex);// 委托代销物料A
                    if (materialA != null) {
                        DynamicObject masterMaterial = materialA.getDynamicObject("masterid");
                        // Skipping conversion for zero leaves baseQty at zero, which the check
                        // below treats as a failed conversion.
                        if (qtyCurA.compareTo(BigDecimal.ZERO) != 0) {
							baseQty = BillTplHelper.getDesQtyConv(masterMaterial, unitA, qtyCurA, baseUnitA);
                        }
                    }
                }
            }
        }
        BigDecimal baseQtyUnA = (BigDecimal) getModel().getValue(baseQtyUnField, rowIndex);// 未结算基本数量
		if (baseQty.compareTo(BigDecimal.ZERO) == 0) {
			// 基本数量转换不对
			this.getView().showTipNotification(ResManager.loadKDString("本次结算基本数量换算失败。", "SalesAgencyMatchPlugin_0", "scmc-sm-formplugin"));
			// 还原数据
			revertEntryValue(changeData, rowIndex, qtyCurField);
		} else if (baseQty.compareTo(baseQtyUnA) > 0) {// 本次结算基本数量不能大于未结算基本数量
			this.getView().showTipNotification(ResManager.loadKDString("本次结算基本数量不能超过未结算基本数量。", "SalesAgencyMatchPlugin_1", "scmc-sm-formplugin"));
			// 还原数据
			revertEntryValue(changeData, rowIndex, qtyCurField);
		} else {
			
			// Only the base quantity is written; the rounded qtyCurA is not written back to the
			// quantity field.
			getModel().setValue(baseQtyCurField,baseQty, rowIndex);	
		}
	}
	
	private void revertEntryValue(ChangeData changeData, int rowIndex, String propName) {
		// The stop/release pair surrounds the setValue, so propertyChanged ignores this restore
		// instead of rechecking it.
		PropertyChangeHelper.stopPropertyChange(this.getPageCache());
		getModel().setValue(propName, changeData.getOldValue(),rowIndex);
		PropertyChangeHelper.releasePropertyChange(this.getPageCache());
	}
	
	private boolean checkSelectedEntry(String entry) {
		EntryGrid entryGrid = this.getView().getControl(entry);
        // Only whether any row is selected is checked, not which rows are selected or how many.
        int[] rows = entryGrid.getSelectRows();
        if(rows.length <= 0) {
        	this.getView().showTipNotification(ResManager.loadKDString("请选择委托代销清单和销售出库单需要执行结算的数据。", "SalesAgencyMatchPlugin_2", "scmc-sm-formplugin"));
        	return false;
        }
        return true;
	}

	@Override
	public String wfManualConfirmMessage() {
		// Returns the same text in every case, telling the user that matched pairs differ in
		// current base quantity and must be reselected.
		return ResManager.loadKDString("存在匹配双方本次结算基本数量不一致的数据，请重新选择。", "SalesAgencyMatchPlugin_3", "scmc-sm-formplugin");
	}
	
	/**
    * 本次结算数量为空或为0时取消回传，刷新该单元格并提示
    * 
    * @param e
    */
   @Override
   public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
	   // Cancelling the postback keeps the model's value, and refreshing the cell shows that value
	   // again in place of the rejected entry.
	   Object fieldValue = e.getValue();
       String key = ((Control) e.getSource()).getKey();
       if ("entrustunverifyqty_cur_a".equalsIgnoreCase(key) || "entrustunverifyqty_cur_b".equalsIgnoreCase(key)) {
           if (fieldValue == null) {
               e.setCancel(true);
               int rowCount = 0;
               if ("entrustunverifyqty_cur_a".equalsIgnoreCase(key)) {
            	   rowCount = getModel().getEntryRowCount("entry_a");
               } else {
            	   rowCount = getModel().getEntryRowCount("entry_b");
               }
               
               // The refresh happens only when the row index lies inside the grid's current row
               // count.
               if (rowCount > e.getRowIndex()) {
                   this.getView().updateView(key, e.getRowIndex());
               }
               this.getView().showErrorNotification(ResManager.loadKDString("本次结算数量应大于0。", "SalesAgencyMatchPlugin_4", "scmc-sm-formplugin"));
               return;
           } else {
	           // The value goes through String.valueOf, and zero is detected with compareTo, so
	           // 0.00 is refused as well. A negative value passes this check.
	           BigDecimal value = new BigDecimal(String.valueOf(fieldValue));
	           if (BigDecimal.ZERO.compareTo(value) == 0) {
	               e.setCancel(true);
	               int rowCount = 0;
	               if ("entrustunverifyqty_cur_a".equalsIgnoreCase(key)) {
	            	   rowCount = getModel().getEntryRowCount("entry_a");
	               } else {
	            	   rowCount = getModel().getEntryRowCount("entry_b");
	               }
	               
	               if (rowCount > e.getRowIndex()) {
	                   this.getView().updateView(key, e.getRowIndex());
	               }
	               this.getView().showErrorNotification(ResManager.loadKDString("本次结算数量应大于0。", "SalesAgencyMatchPlugin_4", "scmc-sm-formplugin"));
	               return;
	           }
           }
       }
   }
   
   @Override
	public String wfQueryCheckMessage(String name, String number) {
		// Ignores name and number and always asks for the sales org and date range.
		return ResManager.loadKDString("请填写销售组织和日期范围。", "SalesAgencyMatchPlugin_5", "scmc-sm-formplugin");
	}
}
