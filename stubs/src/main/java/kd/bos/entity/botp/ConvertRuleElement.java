/*
 * Reads each setting from rule.ID.key on every call. An absent key reads as empty text, so an
 * absent flag is false.
 */
package kd.bos.entity.botp;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;

/**
 * Stand-in for the platform: a convert rule, read from the metadata keys rule.ID.*. Its map lists
 * target[:source] fields, entry fields as entry.field.
 */
public class ConvertRuleElement {
    private final String id;

    public ConvertRuleElement(String id) {
        this.id = id;
    }

    private String meta(String key) {
        return EntityMetadataCache.META.getProperty("rule." + id + "." + key, "");
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return new LocaleString(meta("name"));
    }

    public boolean isEnabled() {
        return Boolean.parseBoolean(meta("enabled"));
    }

    public boolean isDefRule() {
        return Boolean.parseBoolean(meta("default"));
    }

    public String getSourceEntityNumber() {
        return meta("source");
    }

    public String getTargetEntityNumber() {
        return meta("target");
    }

    public List<String> getFieldMap() {
        return Arrays.asList(meta("map").split(","));
    }

    public List<String> getPlugins() {
        return Arrays.asList(meta("plugins").split(","));
    }
}
