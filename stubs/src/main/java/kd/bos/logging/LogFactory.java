package kd.bos.logging;

/**
 * Stand-in for the platform: gives a log by name.
 */
public class LogFactory {
    public static Log getLog(String name) {
        return new Log(name);
    }

    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }
}
