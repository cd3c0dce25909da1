/*
 * Delay status of a task row of a checkout flow. getType gives the code stored in
 * taskentry.isdelay.
 */
package kd.fi.fcc.common.enums;

/**
 * 任务延期状态枚举
 */
public enum DelayStatusEnum {
    /**
     * 正常
     */
    NORMAL("0");

    private final String type;

    DelayStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
