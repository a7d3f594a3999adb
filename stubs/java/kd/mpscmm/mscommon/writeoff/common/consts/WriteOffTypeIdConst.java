// Stand-in for the maker's write-off type ids: the ids of the preset write-off types (bd_wftype).
package kd.mpscmm.mscommon.writeoff.common.consts;

public class WriteOffTypeIdConst {
    /** 销售订单收款计划与收款单核销: sales order receipt plans against receipts (cas_recbill). */
    public static final Long HXLB_ORDER_PLAN = Long.valueOf(1000001L);

    private WriteOffTypeIdConst() {
    }
}
