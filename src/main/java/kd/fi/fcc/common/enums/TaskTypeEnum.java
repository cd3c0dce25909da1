/*
 * Type of a checkout task: a task set that groups other tasks, or a manual task. getType gives the
 * code stored in the task's tasktype.
 */
package kd.fi.fcc.common.enums;

/**
 * 结账任务类型枚举
 */
public enum TaskTypeEnum {
    /**
     * 任务集
     */
    TASK_SET("1"),

    /**
     * 手工任务
     */
    MANUAL_TASKS("2");

    private final String type;

    TaskTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
