/*
 * Stand-in for the platform (not the real kd.bos API): a business exception.
 */
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }
}
