/*
 * Reads convert rules from metadata keys rule.<id>.source; loadRules keeps only those matching
 * both entity numbers.
 */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.ConvertRuleElement;

/**
 * Stand-in for the platform: the convert rules held in the metadata.
 */
public class ConvertMetaServiceHelper {
    public static ConvertRuleElement loadRule(String ruleId) {
        return EntityMetadataCache.META.containsKey("rule." + ruleId + ".source") ? new ConvertRuleElement(ruleId) : null;
    }

    public static List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
        List<ConvertRuleElement> rules = new ArrayList<>();
        for (String key : EntityMetadataCache.META.stringPropertyNames()) {
            if (key.startsWith("rule.") && key.endsWith(".source")) {
                ConvertRuleElement rule = new ConvertRuleElement(key.substring(5, key.length() - 7));
                if (rule.getSourceEntityNumber().equals(sourceEntityNumber) && rule.getTargetEntityNumber().equals(targetEntityNumber)) {
                    rules.add(rule);
                }
            }
        }
        return rules;
    }
}
