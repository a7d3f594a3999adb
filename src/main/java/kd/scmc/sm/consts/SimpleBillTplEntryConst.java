package kd.scmc.sm.consts;

/**
 * Field keys of the simple template bills' entry (quotation), which has prices but no amounts.
 */
public class SimpleBillTplEntryConst {

    /** 套件价格字段: the price and discount columns that kit pricing locks. */
    public static final String[] KITAMOUNTANDPRICEFIELDS = {"price", "priceandtax", "discounttype", "discountrate"};

    private SimpleBillTplEntryConst() {
    }
}
