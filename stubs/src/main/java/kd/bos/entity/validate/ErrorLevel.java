/*
 * Stand-in for the platform (not the real kd.bos API): the level of an operation message.
 */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error, Warning
}
