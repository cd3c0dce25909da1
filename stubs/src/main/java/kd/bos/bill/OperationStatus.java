/*
 * Stand-in for the platform (not the real kd.bos API): the status of a bill form.
 */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW
}
