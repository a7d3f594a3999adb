package kd.scmc.sm.consts;

/**
 * Field keys of the template bills' material entry (billentry).
 */
public class BillTplEntryConst {

    /** The entry's primary key, addressed through the model. */
    public static final String ENTRYID = "billentry.id";

    /** 套件字段: the kit-only columns, hidden on bills without kit sales. */
    public static final String[] KITFIELDS = {"producttype", "kitproduct", "kitqty", "parentqty", "pricemodel",
            "kittransfermodel"};

    /** 套件价格金额字段: the price, discount and amount columns that kit pricing locks. */
    public static final String[] KITAMOUNTANDPRICEFIELDS = {"price", "priceandtax", "discounttype", "discountrate",
            "discountamount", "amount", "taxamount", "amountandtax"};

    /** Id of the material service attribute 1001; it offers line type 1194150915045641216. */
    public static final Long MASTERSERVICEATTRIBUTE_1001 = 1001L;

    /** Id of the material service attribute 2001; it offers line type 1194153085623127040. */
    public static final Long MASTERSERVICEATTRIBUTE_2001 = 2001L;

    private BillTplEntryConst() {
    }
}
