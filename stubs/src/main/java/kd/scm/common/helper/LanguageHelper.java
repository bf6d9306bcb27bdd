package kd.scm.common.helper;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Stand-in for the suite's shared library: the local value of a multilingual text.
 */
public class LanguageHelper {
    public static String getLocalValue(Object text) {
        return text instanceof LocaleString ? ((LocaleString) text).getLocaleValue() : text == null ? "" : text.toString();
    }
}
