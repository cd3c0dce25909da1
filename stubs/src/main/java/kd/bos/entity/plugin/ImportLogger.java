/*
 * Stand-in for the platform (not the real kd.bos API): the log of an import: messages by row and
 * the number of failed rows.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {
    private final List<String> messages = new ArrayList<>();
    private int failed;

    public void log(int rowIndex, String message) {
        messages.add(rowIndex + ": " + message);
    }

    public void fail() {
        failed++;
    }

    public List<String> getMessages() {
        return messages;
    }

    public int getFailed() {
        return failed;
    }
}
