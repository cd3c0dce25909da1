/*
 * Stand-in for the platform (not the real kd.bos API): the answer of a message box; Yes has the value 6.
 */
package kd.bos.form;

public enum MessageBoxResult {
    Yes(6);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
