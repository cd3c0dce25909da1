/*
 * Stand-in for the platform (not the real kd.bos API): thread pools of background tasks.
 */
package kd.bos.ext.fi.thread;

public enum TaskType {
    PMGT_RPASCHEMESETTLE_POOL_TASK
}
