/*
 * Status of a checkout plan after release or close. getType gives the code stored in the plan's
 * planstatus; a new plan's planstatus is empty.
 */
package kd.fi.fcc.common.enums;

/**
 * 结账计划状态枚举
 */
public enum CheckoutPlanStatusEnum {
    /**
     * 已发布
     */
    RELEASE("B"),

    /**
     * 部分发布
     */
    PARTRELEASE("C"),

    /**
     * 已关闭
     */
    CLOSE("D");

    private final String type;

    CheckoutPlanStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
