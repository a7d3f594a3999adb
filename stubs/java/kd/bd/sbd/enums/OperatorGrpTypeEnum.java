// Stand-in for the maker's operator group type enum: the value of bd_operatorgroup.operatorgrouptype,
// which says what kind of operators a group holds.
package kd.bd.sbd.enums;

public enum OperatorGrpTypeEnum {
    /** 销售组 */
    SALESGRP("XSZ"),
    /** 仓管员组 */
    INVENTORYGRP("KCZ");

    private final String value;

    OperatorGrpTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
