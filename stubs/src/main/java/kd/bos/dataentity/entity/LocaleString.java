package kd.bos.dataentity.entity;

/**
 * Stand-in for the platform: a multilingual text, holding the one language used here.
 */
public class LocaleString {
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
