/*
 * Runs after every target bill of the conversion is built, and fixes the entry amounts. When the
 * target is a sales order and kit sales are on, each bill's billentry rows first pass through the
 * kit entry setup, limited to the kit amount and price field keys. Then every bill, kit or not,
 * goes through the shared amount processing, so that step always sees entries the kit pass has
 * already prepared.
 */
package kd.scmc.sm.formplugin.botp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.scmc.sm.business.helper.BillTplHelper;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.consts.BillTplEntryConst;

/**
 * 
 * @Title: SMBillConvertPlugin
 * @Description:（单据模板公共的转换插件）
 */
public class SMBillConvertPlugin extends AbstractConvertPlugIn {

	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		super.afterConvert(e);

		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		// Only targets of the main target entity are handled, looked up by its entity key.
		ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(getTgtMainType().toString());

		// Field keys the kit setup may touch; a set, so a key listed twice in the constant is held
		// once.
		Set<String> enableColumn = new HashSet<String>();
		enableColumn.addAll(Arrays.asList(BillTplEntryConst.KITAMOUNTANDPRICEFIELDS));
		String targetBillType = getTgtMainType().getName();// 目标单据的类型
		// 目标单是销售订单且启用套件销售时，先按套件处理分录的金额与价格字段
		if ("sm_salorder".equals(targetBillType) && KitSalesHelper.isKitSale()) {
			for (ExtendedDataEntity entity : entitys) {
				DynamicObject bill = entity.getDataEntity();
				DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
				// Each bill gets its own fresh empty map, so nothing carries over between bills.
				KitSalesHelper.initEntryInfo4KitForBOTP(entrys, enableColumn, new HashMap<>());
			}
		}
		// Runs after the kit loop on purpose: amounts are processed on entries the kit setup has
		// already changed.
		for (ExtendedDataEntity entity : entitys) {
			DynamicObject bill = entity.getDataEntity();
			BillTplHelper.processAmount4BotpConvert(bill);
		}
	}

}
