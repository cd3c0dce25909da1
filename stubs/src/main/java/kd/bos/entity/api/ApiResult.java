/*
 * Stand-in for the platform (not the real kd.bos API): what the import host's save returns.
 */
package kd.bos.entity.api;

public class ApiResult {
    private final boolean success;

    public ApiResult(boolean success) {
        this.success = success;
    }
}
