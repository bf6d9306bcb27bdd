package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOptionPrivate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the platform's push: builds one target bill per source bill from the selected rows by the
 * rule's field map, calling the rule's plug-ins; rows failing an evaluable row condition are left out.
 */
public class ConvertServiceHelper {
    public static ConvertOperationResult push(PushArgs pushArgs) {
        ConvertRuleElement rule = ConvertMetaServiceHelper.loadRule(pushArgs.getRuleId());
        OperateOptionPrivate option = new OperateOptionPrivate();
        option.getVariables().putAll(pushArgs.getCustomParams());
        List<AbstractConvertPlugIn> plugIns = new ArrayList<>();
        for (String className : rule.getPlugins()) {
            try {
                AbstractConvertPlugIn plugIn = (AbstractConvertPlugIn) Class.forName(className).getDeclaredConstructor().newInstance();
                plugIn.setOption(option);
                plugIns.add(plugIn);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        BeforeBuildRowConditionEventArgs rowCondition = new BeforeBuildRowConditionEventArgs(pushArgs.getSelectedRows());
        plugIns.forEach(plugIn -> plugIn.beforeBuildRowCondition(rowCondition));
        Map<Object, Set<String>> selectedEntries = new LinkedHashMap<>();
        for (ListSelectedRow row : pushArgs.getSelectedRows()) {
            selectedEntries.computeIfAbsent(row.getPrimaryKeyValue(), key -> new LinkedHashSet<>()).add(String.valueOf(row.getEntryPrimaryKeyValue()));
        }
        String entryKey = pushArgs.getSelectedRows().get(0).getEntryEntityKey();
        List<DynamicObject> targets = new ArrayList<>();
        List<SourceBillReport> reports = new ArrayList<>();
        for (Map.Entry<Object, Set<String>> selected : selectedEntries.entrySet()) {
            DynamicObject target = new DynamicObject(EntityMetadataCache.getDataEntityType(pushArgs.getTargetEntityNumber()));
            for (DynamicObject source : BusinessDataServiceHelper.load(pushArgs.getSourceEntityNumber(), "",
                    new QFilter("id", "=", selected.getKey()).toArray())) {
                copyFields(rule, source, target, "");
                for (DynamicObject row : source.getDynamicObjectCollection(entryKey)) {
                    // Only evaluable custom filters drop rows here, so a filter made by QFilter.of
                    // and any filter expression a plug-in sets do not limit the rows. The
                    // platform, by contrast, applies the plug-in's row condition when it reads the
                    // source rows.
                    if (selected.getValue().contains(row.getString("id")) && rowCondition.getCustQFilters().stream()
                            .allMatch(filter -> !filter.isEvaluable() || filter.test(row))) {
                        DynamicObject targetRow = target.getDynamicObjectCollection(entryKey).addNew();
                        copyFields(rule, row, targetRow, entryKey + ".");
                        targetRow.set("srcbillid", source.getPkValue());
                        targetRow.set("srcentryid", row.getPkValue());
                    }
                }
            }
            if (target.getDynamicObjectCollection(entryKey).isEmpty()) {
                reports.add(new SourceBillReport(rowCondition.getCustFilterDesc()));
            } else {
                targets.add(target);
            }
        }
        AfterConvertEventArgs afterConvert = new AfterConvertEventArgs(new ExtendedDataEntitySet(pushArgs.getTargetEntityNumber(), targets));
        plugIns.forEach(plugIn -> plugIn.afterConvert(afterConvert));
        return new ConvertOperationResult(targets, reports, targets.isEmpty() ? "No source row can be pushed." : "");
    }

    /** Copies the mapped fields whose target starts with the prefix (and holds no further dot). */
    private static void copyFields(ConvertRuleElement rule, DynamicObject source, DynamicObject target, String prefix) {
        for (String mapping : rule.getFieldMap()) {
            String[] names = mapping.trim().split(":");
            String targetField = names[0];
            String sourceField = names.length > 1 ? names[1] : names[0];
            if (targetField.startsWith(prefix) && targetField.indexOf('.', prefix.length()) < 0) {
                target.set(targetField.substring(prefix.length()), source.get(sourceField.substring(sourceField.indexOf('.') + 1)));
            }
        }
    }
}
