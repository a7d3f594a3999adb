/*
 * Holds the inputs and results of one entry row's amount figures as plain mutable fields with no
 * logic of its own. Each value is read and written only through its getter and setter, and nothing
 * here computes, checks or rounds. Whatever code does the calculation is therefore responsible for
 * keeping inputs and results consistent, and the row it was built for travels with the figures.
 */
package kd.scmc.sm.business.pojo;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The figures of one entry row for the amount calculation (BillTplHelper.getAmount): the inputs
 * (tax flag, quantity, prices, tax rate in %, discount, exchange rate and type, precisions) and the
 * results (prices, discount, amounts in settlement and in local currency).
 */
public class AmountInfo {

    /**
     * Fixed at construction, so the figures stay tied to the one row they describe. The reference
     * is stored as given, so later changes to that row show through.
     */
    private final DynamicObject entryRow;

    /**
     * False until set, so a row whose tax flag is never filled counts as not taxed.
     */
    private boolean tax;
    /**
     * Every BigDecimal input and result starts null, unlike KitStructureParentInfo's zeros. A
     * reader must handle an unset figure as null, not zero.
     */
    private BigDecimal qty;
    private BigDecimal price;
    private BigDecimal priceAndTax;
    private BigDecimal taxRate;
    private String discountType;
    private BigDecimal discountRate;
    private BigDecimal discountAmount;
    private BigDecimal exChangeRate;
    private String exchangeType;
    /**
     * The default of 10 applies when the caller sets no precision. These values are only stored;
     * nothing in this class rounds with them.
     */
    private int settleAmtPrecision = 10;
    private int currencyAmtPrecision = 10;

    /**
     * Result fields stay null until a setter fills them, so reading them before the calculation
     * has run yields null.
     */
    private BigDecimal amount;
    private BigDecimal taxAmount;
    private BigDecimal amountAndTax;
    private BigDecimal curAmount;
    private BigDecimal curTaxAmount;
    private BigDecimal curAmountAndTax;

    /**
     * Only the row is needed up front; every other figure is filled afterwards through its setter.
     */
    public AmountInfo(String entityName, DynamicObject entryRow) {
        this.entryRow = entryRow;
    }

    public DynamicObject getEntryRow() {
        return entryRow;
    }

    public boolean isTax() {
        return tax;
    }

    public void setTax(boolean tax) {
        this.tax = tax;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getPriceAndTax() {
        return priceAndTax;
    }

    public void setPriceAndTax(BigDecimal priceAndTax) {
        this.priceAndTax = priceAndTax;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public String getDiscountType() {
        return discountType;
    }

    public void setDiscountType(String discountType) {
        this.discountType = discountType;
    }

    public BigDecimal getDiscountRate() {
        return discountRate;
    }

    public void setDiscountRate(BigDecimal discountRate) {
        this.discountRate = discountRate;
    }

    public BigDecimal getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(BigDecimal discountAmount) {
        this.discountAmount = discountAmount;
    }

    public BigDecimal getExChangeRate() {
        return exChangeRate;
    }

    public void setExChangeRate(BigDecimal exChangeRate) {
        this.exChangeRate = exChangeRate;
    }

    public String getExchangeType() {
        return exchangeType;
    }

    public void setExchangeType(String exchangeType) {
        this.exchangeType = exchangeType;
    }

    public int getSettleAmtPrecision() {
        return settleAmtPrecision;
    }

    /**
     * Any int is accepted, including a negative one, without a range check.
     */
    public void setSettleAmtPrecision(int settleAmtPrecision) {
        this.settleAmtPrecision = settleAmtPrecision;
    }

    public int getCurrencyAmtPrecision() {
        return currencyAmtPrecision;
    }

    public void setCurrencyAmtPrecision(int currencyAmtPrecision) {
        this.currencyAmtPrecision = currencyAmtPrecision;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public BigDecimal getAmountAndTax() {
        return amountAndTax;
    }

    public void setAmountAndTax(BigDecimal amountAndTax) {
        this.amountAndTax = amountAndTax;
    }

    public BigDecimal getCurAmount() {
        return curAmount;
    }

    public void setCurAmount(BigDecimal curAmount) {
        this.curAmount = curAmount;
    }

    public BigDecimal getCurTaxAmount() {
        return curTaxAmount;
    }

    public void setCurTaxAmount(BigDecimal curTaxAmount) {
        this.curTaxAmount = curTaxAmount;
    }

    public BigDecimal getCurAmountAndTax() {
        return curAmountAndTax;
    }

    public void setCurAmountAndTax(BigDecimal curAmountAndTax) {
        this.curAmountAndTax = curAmountAndTax;
    }
}
