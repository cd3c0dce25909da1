/*
 * Status of a task row of a checkout flow. getType gives the code stored in taskentry.taskstatus.
 */
package kd.fi.fcc.common.enums;

/**
 * 结账任务状态枚举
 */
public enum TaskStatusEnum {
    /**
     * 未开始
     */
    NOT_START("a"),

    /**
     * 已完成
     */
    DONE("c");

    private final String type;

    TaskStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
