/*
 * Stand-in for the platform (not the real kd.bos API): a log, written through java.util.logging.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    Log(String name) {
        logger = Logger.getLogger(name);
    }

    public void info(String message) {
        logger.log(Level.FINE, message);
    }

    public void error(String message) {
        logger.log(Level.SEVERE, message);
    }
}
