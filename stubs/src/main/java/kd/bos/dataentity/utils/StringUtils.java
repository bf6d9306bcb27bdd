/*
 * Joins the String.valueOf of each element.
 */
package kd.bos.dataentity.utils;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Stand-in for the platform: text helpers.
 */
public class StringUtils {
    public static String join(Object[] array, String separator) {
        return Arrays.stream(array).map(String::valueOf).collect(Collectors.joining(separator));
    }
}
