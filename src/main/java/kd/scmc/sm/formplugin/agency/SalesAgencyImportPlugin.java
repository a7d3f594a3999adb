package kd.scmc.sm.formplugin.agency;

/**
 * 委托代销清单引入插件. The sales-agency bill's import plug-in; the first commit names it only for
 * its logger (SaleReturnApplyImportPlugin logs under this class), so it has no behaviour of its own.
 */
public class SalesAgencyImportPlugin {
}
