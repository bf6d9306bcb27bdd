/*
 * At class load, reads every metadata.properties on the class path into one Properties, where a
 * later file overrides an equal key. Each entity type is built once on first request and cached.
 * An entry or multi base data field reads its rows' fields from its own key plus the field name,
 * and a missing key throws.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Stand-in for the platform: metadata merged from every metadata.properties on the class path.
 * entity.NUMBER=field[:type[:caption]],... (type text when left out); entity.NUMBER.ENTRY=... for an entry's rows;
 * op.NUMBER.OPERATION.name / .successMsg; rule.ID.name / source / target / enabled / default / map / plugins.
 */
public class EntityMetadataCache {
    public static final Properties META = new Properties();
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    static {
        try {
            for (URL url : Collections.list(EntityMetadataCache.class.getClassLoader().getResources("metadata.properties"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    META.load(reader);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized MainEntityType getDataEntityType(String number) {
        return TYPES.computeIfAbsent(number, key -> {
            MainEntityType type = new MainEntityType(key);
            addFields(type, "entity." + key);
            return type;
        });
    }

    private static void addFields(DynamicObjectType type, String key) {
        String fields = META.getProperty(key);
        if (fields == null) {
            throw new IllegalArgumentException("no metadata " + key);
        }
        for (String field : fields.split(",")) {
            String[] parts = field.trim().split(":");
            String kind = parts.length > 1 ? parts[1] : "text";
            DynamicObjectType rowType = null;
            if ("entry".equals(kind) || "mulbasedata".equals(kind)) {
                rowType = new DynamicObjectType(parts[0]);
                addFields(rowType, key + "." + parts[0]);
            }
            type.addProperty(new DynamicProperty(parts[0], kind, new LocaleString(parts.length > 2 ? parts[2] : parts[0]), rowType));
        }
    }

    public static Map<String, Object> getDataEntityOperate(String number, String operation) {
        Map<String, Object> operate = new HashMap<>();
        String prefix = "op." + number + "." + operation + ".";
        for (String key : META.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                operate.put(key.substring(prefix.length()), new LocaleString(META.getProperty(key)));
            }
        }
        return operate;
    }
}
