/*
 * Cleans up each sales order built by conversion and copies per-entry status from its source
 * order. Each target's source order is loaded by its srcid, with only the entry close and
 * terminate status fields. A receipt-plan row, an entry row or a delivery row whose source entry
 * id is the Long 0 is removed. Each remaining entry gets its profit centers cleared and both
 * status fields from the source entry with the same id.
 */
package kd.scmc.sm.formplugin.botp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.sm.util.CommonUtils;

/**
 * 销售订单转换插件：删除无来源的分录行，并带出源单分录的关闭、终止状态
 */
public class SalOrder2XOrderConvertPlugin extends AbstractConvertPlugIn {

	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		super.afterConvert(e);

		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(getTgtMainType().toString());
		for (ExtendedDataEntity entity : entitys) {
			DynamicObject bill = entity.getDataEntity();

			// srcid is taken as the id of a sales order; each target loads its own source bill, so
			// n targets mean n loads.
			Long srcBillID = bill.getLong("srcid");
			String selectStr ="rowclosestatus,rowterminatestatus";  //关闭、终止状态
			DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(srcBillID, "sm_salorder", selectStr);
			DynamicObjectCollection srcEntrys = srcBill.getDynamicObjectCollection("billentry");

			// 收款计划：仅一行且无来源时删除
			DynamicObjectCollection recBillEntrys = bill
					.getDynamicObjectCollection("recplanentry");
			// A receipt plan is trimmed only when it has exactly one row; with two or more rows
			// none is removed, even rows with source id 0.
			if (!CommonUtils.isNull(recBillEntrys) && recBillEntrys.size() == 1) {
				for (int i = 0; i < recBillEntrys.size(); i++) {
					DynamicObject recBillEntry = recBillEntrys.get(i);
					Object srcBillPayEntryID = recBillEntry.get("srcbillrecentryid");
					// A source id that is not a Long, such as null, does not count as 0, so that
					// row is kept.
					if ((srcBillPayEntryID instanceof Long) && srcBillPayEntryID.equals(0L)) {
						recBillEntrys.remove(i);
						break;
					}
				}
			}

			//BOTP转换后，删除多余0值分录行
			DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
			if (!CommonUtils.isNull(billEntrys)) {
				for (int i = 0; i < billEntrys.size(); i++) {
					DynamicObject billEntry = billEntrys.get(i);
					Object srcBillEntryID = billEntry.get("srcbillentryid");
					// After a removal i is stepped back, because later rows shift down one place;
					// e.g. with rows [id 0, id 5], the first is removed, i goes from 0 to -1 and
					// then to 0, and the row with id 5 is still checked.
					if ((srcBillEntryID instanceof Long) && ((Long) srcBillEntryID).equals(0L)) {
						billEntrys.remove(i);
						i--;
						continue;
					}
					// Both profit centers are cleared on every entry that stays, and are not
					// copied from the source.
					billEntry.set("profitcenter",null);
					billEntry.set("cprofitcenter",null);
					//分录行关闭、终止状态
					DynamicObject srcEntry = findSrcEntry(srcEntrys, srcBillEntryID);
					if (srcEntry != null) {
						billEntry.set("rowclosestatus", srcEntry.get("rowclosestatus"));
						billEntry.set("rowterminatestatus", srcEntry.get("rowterminatestatus"));
					}
					// 交货明细
					DynamicObjectCollection deliverBillEntrys = billEntry
							.getDynamicObjectCollection("orderdeliverentry");
					// As with the receipt plan, a delivery row is dropped only when it is the
					// entry's single row and has source id 0.
					if (!CommonUtils.isNull(deliverBillEntrys) && deliverBillEntrys.size() == 1) {
						for (int j = 0; j < deliverBillEntrys.size(); j++) {
							DynamicObject deliverBillEntry = deliverBillEntrys.get(j);
							Object srcBillDeliverEntryID = deliverBillEntry.get("srcbilldeliverentryid");
							if ((srcBillDeliverEntryID instanceof Long) && srcBillDeliverEntryID.equals(0L)) {
								deliverBillEntrys.remove(j);
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Scans the entries one by one and compares the string forms of the ids, so a Long 12 and an
	 * id whose string is "12" match; returns null when nothing matches.
	 */
	private static DynamicObject findSrcEntry(DynamicObjectCollection srcEntrys, Object srcBillEntryID) {
		for (DynamicObject srcEntry : srcEntrys) {
			if (String.valueOf(srcEntry.getPkValue()).equals(String.valueOf(srcBillEntryID))) {
				return srcEntry;
			}
		}
		return null;
	}

}
