/*
 * Stand-in for the platform (not the real kd.bos API): makes logs.
 */
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }
}
