/*
 * Write-back plugin whose source-bill read hook only calls the base class, adding no field keys.
 */
package kd.scmc.sm.formplugin.wb;

import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;

public class SalesOrder2NotifyWriteBackPlugin extends AbstractWriteBackPlugIn {

	@Override
	public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
		super.beforeReadSourceBill(e);
	}

}
