/*
 * Before converted sales order bills are saved, runs the interface's default beforeSave and then
 * hands the whole batch to SalOrderBillHelper.completeBillInfo.
 */
package kd.scmc.sm.formplugin.botp.ct;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ctbotp.plugin.save.ICtSavePlugIn;
import kd.bos.entity.ctbotp.plugin.save.args.BeforeSaveEventArgs;
import kd.scmc.sm.business.helper.SalOrderBillHelper;

/**
 * 销售订单转换保存插件，保存前补全单据信息
 */
public class CtSalOrderConvertPlugin implements ICtSavePlugIn {

	@Override
	public void beforeSave(BeforeSaveEventArgs e) {
		ICtSavePlugIn.super.beforeSave(e);
		List<DynamicObject> bills = e.getDynamicObjects();
		// The helper receives the full list at once, so every bill in the save batch is completed
		// together.
		SalOrderBillHelper.completeBillInfo(bills);
	}
	
}
