/*
 * Checkout cycle of a plan or template: month-end or day-end. getValue gives the code stored in the
 * plan's method and the template's checkouttype.
 */
package kd.fi.fcc.common.enums;

/**
 * 结账周期枚举
 */
public enum CheckoutCycleEnum {
    /**
     * 月结
     */
    MONTH_END("1"),

    /**
     * 日结
     */
    DAY_END("2");

    private final String value;

    CheckoutCycleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
