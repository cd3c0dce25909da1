/*
 * Status of a checkout flow: unconfirmed, confirmed or released. getType gives the code stored in
 * the flow's flowstatus.
 */
package kd.fi.fcc.common.enums;

/**
 * 结账流程状态枚举
 */
public enum CheckoutFlowStatusEnum {
    /**
     * 未确认
     */
    unconfirm("A"),

    /**
     * 已确认
     */
    confirm("B"),

    /**
     * 已发布
     */
    release("C");

    private final String type;

    CheckoutFlowStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
