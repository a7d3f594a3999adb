/*
 * Cancels opening this list with an explanatory message whenever the sales order parameter
 * "enablexssalorderbill" is false, so the list is only usable once that parameter is turned on.
 */
package kd.scmc.sm.formplugin.order;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.scmc.sm.business.helper.BillParameterHelper;

/**
 * 新销售订单变更单列表插件
 */
public class XSSalesOrderListPlugin extends AbstractListPlugin {

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		Boolean enablexssalorderbill = (Boolean) BillParameterHelper.getSalesOrderParameter("enablexssalorderbill");
		if (!enablexssalorderbill) {
			e.setCancel(true);
			e.setCancelMessage(ResManager.loadKDString("销售订单未启用“新销售订单变更单”，请使用“订单变更处理”（如需使用“新订单变更处理”，请启用“配置工具>单据参数”中销售订单的“启用新销售订单变更单”参数）。",
					"XSSalesOrderListPlugin_0", "scmc-sm-formplugin"));
		}
	}

}
