package kd.scmc.pms.consts;

/**
 * Entry field keys of the sales price list that a price adjustment loads and copies.
 */
public class SalesPriceAdjustEntryConst {

    /** Fields of the customer entry (customerentryentity). */
    public static final String[] CUSTOME_ENTRY_FIELD = {"customer", "customergroup"};

    /** Fields of the price entry (priceentryentity). */
    public static final String[] PRICE_ENTRY_FIELD = {"material", "materialgroup"};

    private SalesPriceAdjustEntryConst() {
    }
}
