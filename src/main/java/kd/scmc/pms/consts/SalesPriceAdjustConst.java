package kd.scmc.pms.consts;

/**
 * Header field keys of the sales price list (sm_salepricelist) that a price adjustment loads and copies.
 */
public class SalesPriceAdjustConst {

    public static final String[] HEAD_FIELD = {"id", "org", "pricelisttype", "group", "currency"};

    private SalesPriceAdjustConst() {
    }
}
