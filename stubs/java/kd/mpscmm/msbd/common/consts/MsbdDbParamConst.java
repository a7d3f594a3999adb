// Stand-in for the maker's keys of one-time upgrades, each recorded as done in msbd_dbparam.
package kd.mpscmm.msbd.common.consts;

public class MsbdDbParamConst {
    public static final String MAP_UPGRADE_ARJOINAMOUNT = "map_upgrade_arjoinamount";
    public static final String UPGRADE_SALORDER_PROFITCENTER = "upgrade_salorder_profitcenter";
    public static final String UPGRADE_SALORDER_ASSOCIATEDPROQTY = "upgrade_salorder_associatedproqty";
    public static final String UPGRADE_SALORDER_RECDIMENSION_CONDI = "upgrade_salorder_recdimension_condi";
    public static final String UPGRADE_SALORDER_PROJECT = "upgrade_salorder_project";

    private MsbdDbParamConst() {
    }
}
