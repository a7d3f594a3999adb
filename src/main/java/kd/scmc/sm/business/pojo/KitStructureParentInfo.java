/*
 * Carries the price, amounts and discount of a kit parent row as plain mutable fields. Each figure
 * starts at zero rather than null, so a parent whose expansion set only some figures still returns
 * numbers for the others.
 */
package kd.scmc.sm.business.pojo;

import java.math.BigDecimal;

/**
 * 套件结构父项信息: the price and amounts of a kit parent row as its expanded structure gives them.
 */
public class KitStructureParentInfo {
    /**
     * Sharing BigDecimal.ZERO between instances is harmless because BigDecimal is immutable; a
     * setter replaces the reference instead of changing the value.
     */
    private BigDecimal price = BigDecimal.ZERO;
    private BigDecimal priceAndTax = BigDecimal.ZERO;
    private BigDecimal amount = BigDecimal.ZERO;
    private BigDecimal curAmount = BigDecimal.ZERO;
    private BigDecimal amountAndTax = BigDecimal.ZERO;
    private BigDecimal taxAmount = BigDecimal.ZERO;
    private BigDecimal discountAmount = BigDecimal.ZERO;
    private BigDecimal discountRate = BigDecimal.ZERO;

    public BigDecimal getPrice() {
        return price;
    }

    /**
     * A null passed to any setter replaces the zero default, and the matching getter then returns
     * null.
     */
    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getPriceAndTax() {
        return priceAndTax;
    }

    public void setPriceAndTax(BigDecimal priceAndTax) {
        this.priceAndTax = priceAndTax;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getCurAmount() {
        return curAmount;
    }

    public void setCurAmount(BigDecimal curAmount) {
        this.curAmount = curAmount;
    }

    public BigDecimal getAmountAndTax() {
        return amountAndTax;
    }

    public void setAmountAndTax(BigDecimal amountAndTax) {
        this.amountAndTax = amountAndTax;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public BigDecimal getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(BigDecimal discountAmount) {
        this.discountAmount = discountAmount;
    }

    public BigDecimal getDiscountRate() {
        return discountRate;
    }

    public void setDiscountRate(BigDecimal discountRate) {
        this.discountRate = discountRate;
    }
}
