package kd.bos.logging;

import java.util.logging.Logger;

/**
 * Stand-in for the platform: a log over java.util.logging.
 */
public class Log {
    private final Logger logger;

    Log(String name) {
        logger = Logger.getLogger(name);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void error(String message) {
        logger.severe(message);
    }
}
