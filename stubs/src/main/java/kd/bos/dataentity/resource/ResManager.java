package kd.bos.dataentity.resource;

/**
 * Stand-in for the platform: answers the given text, with %1, %2... filled from the arguments.
 */
public class ResManager {
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return text;
    }

    public static String loadResFormat(String text, String resourceId, String systemType, Object... args) {
        for (int i = 0; i < args.length; i++) {
            text = text.replace("%" + (i + 1), String.valueOf(args[i]));
        }
        return text;
    }
}
