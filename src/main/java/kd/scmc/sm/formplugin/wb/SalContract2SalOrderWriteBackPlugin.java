/*
 * Keeps the closer and close-date fields of sales contract source bills in step with their close
 * status during write-back from audit, unaudit and save. beforeReadSourceBill adds the three
 * fields to the keys read from the source, so afterSaveSourceBill can test and set them.
 * afterSaveSourceBill then fills or clears the fields on each matching contract and saves all
 * changed ones in one batch.
 */
package kd.scmc.sm.formplugin.wb;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 销售合同审核、反审核、保存 时，根据关闭状态维护销售合同的关闭人、关闭日期。
 */
public class SalContract2SalOrderWriteBackPlugin extends AbstractWriteBackPlugIn {

	/**
	 * This fixed ID is written as closer whenever a contract is marked closed here; it is not
	 * taken from the current operator.
	 */
	private static final Long ADMINISTRATORID = 1L;
	private static final String CLOSESTATUS = "closestatus";
	private static final String CLOSER = "closer";
	private static final String CLOSEDATE = "closedate";


	@Override
	public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
		super.beforeReadSourceBill(e);
		String opType = getOpType();
		// Only conm_salcontract sources under audit, unaudit or save get the extra keys, which
		// matches the cases afterSaveSourceBill handles.
		if ("conm_salcontract".equals(e.getSrcMainType().getName()) &&
				( "audit".equalsIgnoreCase(opType) || "unaudit".equalsIgnoreCase(opType) || "save".equalsIgnoreCase(opType))) {
			e.getFieldKeys().add(CLOSER);
			e.getFieldKeys().add(CLOSEDATE);
			e.getFieldKeys().add(CLOSESTATUS);
		}
	}


	/**
	 * 审核、保存：关闭状态为B，且关闭人、关闭日期为空时，填写关闭人，关闭日期
	 * 反审核、保存：关闭状态为A，且关闭人、关闭日期不为空时，关闭人，关闭日期清空
	 */
	@Override
	public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
		super.afterSaveSourceBill(e);
		BillEntityType srcSubMainType = e.getSrcSubMainType();
		String opType = getOpType();
		if ("conm_salcontract".equals(srcSubMainType.getName())) {
			DynamicObject[] srcDataEntities = e.getSrcDataEntities();
			// A contract can pass both loops on save, but status B and status A exclude each
			// other, so at most one change applies to it.
			Set<DynamicObject> bills = new HashSet<>(16);
			if ("audit".equalsIgnoreCase(opType) || "save".equalsIgnoreCase(opType)) {//审核
				for (DynamicObject srcDataEntity : srcDataEntities) {
					// Example: status B with closer and date both null gets closer 1 and the
					// current time; if only one of the two is null, the bill is left unchanged.
					if (srcDataEntity.get(CLOSESTATUS).equals("B")
							&& srcDataEntity.get(CLOSER) == null
							&& srcDataEntity.get(CLOSEDATE) == null) {
						srcDataEntity.set(CLOSER, ADMINISTRATORID);
						srcDataEntity.set(CLOSEDATE, new Date());
						bills.add(srcDataEntity);
					}
				}
			}
			// Save runs this loop as well as the one above, so saving both fills and clears
			// fields, depending on status.
			if ("unaudit".equalsIgnoreCase(opType) || "save".equalsIgnoreCase(opType)) {//反审核
				for (DynamicObject srcDataEntity : srcDataEntities) {
					if (srcDataEntity.get(CLOSESTATUS).equals("A")
							&& srcDataEntity.get(CLOSER) != null
							&& srcDataEntity.get(CLOSEDATE) != null) {
						srcDataEntity.set(CLOSER, null);
						srcDataEntity.set(CLOSEDATE, null);
						bills.add(srcDataEntity);
					}
				}
			}
			//保存修改的合同单
			if(bills.size()>0){
				SaveServiceHelper.save(bills.toArray(new DynamicObject[bills.size()]));
			}
		}

	}
}
