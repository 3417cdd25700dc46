// Stand-in for the host platform: the conversion engine kept plain (stored rules, same-named and mapped fields, the rule's conversion plug-ins, the links between bills).
package host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeGetSourceDataEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Conversion between bills, as the platform's engine does it, kept plain.
 * <ul>
 * <li>A rule is a stored row of {@link #RULES} ({@link #CT_RULES} across tenants):
 * {@code sourceentitynumber}, {@code targetentitynumber}, {@code enabled}, {@code defrule},
 * {@code plugins} (the classes of its conversion plug-ins, comma-separated) and {@code fieldmap}
 * ({@code {TARGET: SOURCE}} where the names differ; a target {@code ENTRY.FIELD} is set on each row of
 * the target's entry, one row made when it has none, and from a source {@code ENTRY.FIELD} row by row
 * (a header field from it: the selected rows' sum of an amount);
 * a SOURCE in single quotes, or one that is no text, is a fixed value); its id is the rule id. Without a rule id the
 * enabled default rule of the pair converts.</li>
 * <li>One target bill per selected source bill: the source's same-named fields (not its id, number
 * and status) and the mapped ones; an entry copies the rows of the source's same-named (or mapped)
 * entry, only the selected ones when entry rows are selected. The target names its source in
 * {@code sourcebilltype}, {@code sourcebillid} and {@code sourcebillnumber}, as the link.</li>
 * <li>The rule's plug-ins get beforeBuildRowCondition, afterBuildQueryParemeter,
 * beforeGetSourceData (its filters narrow the source bills, and the rows of the entries they
 * name), afterFieldMapping and afterConvert;
 * a target's "ConvertSource" is its source bill.</li>
 * <li>A push-and-save numbers the targets by the code rule, gives them the saved status, saves
 * them through their save operation and keeps a link for each
 * (rows of {@link #LINKS}, as the project's own code writes them), which the link lookups read.</li>
 * </ul>
 */
public final class Convert {

    public static final String RULES = "botp_crlist";
    public static final String CT_RULES = "botp_ctcrlist";
    /** The links between bills: stableid, sbillid, ttableid, tbillid (the platform's tracker table). */
    public static final String LINKS = "t_botp_billtracker";

    /** The push operations that the project runs by key: entity, operation key, target entity. */
    private static final String[][] PUSH_OPERATIONS = {
        {"cas_claimcenterbill", "unclaimpush", "cas_recbill"},
        {"cas_claimcenterbill", "partunclaimpush", "cas_recbill"},
        {"cas_claimcenterbill", "pushandsave", "cas_recbill"},
        {"cas_claimcenterbill", "pushpayment", "cas_paybill"},
    };

    private static final Set<String> NOT_COPIED = new HashSet<>(java.util.Arrays.asList("id", "billno", "billstatus"));

    private Convert() {
    }

    // ---------------------------------------------------------------- rules

    /** The stored rules of a table from source to target (either may be null: any). */
    public static List<DynamicObject> rules(String table, String source, String target) {
        List<DynamicObject> rules = new ArrayList<>();
        for (DynamicObject rule : DataStore.rows(table)) {
            if ((source == null || source.equals(rule.getString("sourceentitynumber")))
                    && (target == null || target.equals(rule.getString("targetentitynumber")))) {
                rules.add(rule);
            }
        }
        return rules;
    }

    public static boolean enabled(DynamicObject rule) {
        Object value = rule.get("enabled");
        return value instanceof Boolean ? (Boolean) value : "1".equals(String.valueOf(value)) || "true".equals(String.valueOf(value));
    }

    /** The rule of the given id, else the enabled default rule of the pair; null when there is none. */
    public static DynamicObject rule(String table, String ruleId, String source, String target) {
        for (DynamicObject rule : rules(table, source, target)) {
            if (ruleId != null && !ruleId.isEmpty() ? ruleId.equals(String.valueOf(rule.getPkValue()))
                    : enabled(rule) && rule.getBoolean("defrule")) {
                return rule;
            }
        }
        return null;
    }

    public static ConvertRuleElement element(DynamicObject rule) {
        ConvertRuleElement element = new ConvertRuleElement();
        element.setId(String.valueOf(rule.getPkValue()));
        element.setDefRule(rule.getBoolean("defrule"));
        element.setEnabled(enabled(rule));
        return element;
    }

    /** The target of a push operation run by key, or null when it is no push operation. */
    public static String pushTarget(String entity, String operationKey) {
        for (String[] row : PUSH_OPERATIONS) {
            if (row[0].equals(entity) && row[1].equals(operationKey)) {
                return row[2];
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- conversion

    /** Converts the selected source bills by the rule into target bills (not saved), firing the rule's plug-ins. */
    public static List<DynamicObject> convert(DynamicObject rule, String source, String target,
            List<ListSelectedRow> selected, OperateOption option) {
        OperateOption opt = option == null ? OperateOption.create() : option;
        MainEntityType sourceType = DataStore.type(source);
        MainEntityType targetType = DataStore.type(target);
        List<AbstractConvertPlugIn> plugins = plugins(rule, AbstractConvertPlugIn.class);
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.initialize(sourceType instanceof BillEntityType ? (BillEntityType) sourceType : null,
                    targetType instanceof BillEntityType ? (BillEntityType) targetType : null, element(rule), opt);
        }
        BeforeBuildRowConditionEventArgs rowCondition = new BeforeBuildRowConditionEventArgs(rule);
        rowCondition.setSelectedRows(new ArrayList<>(selected));
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.beforeBuildRowCondition(rowCondition);
        }
        for (AbstractConvertPlugIn plugin : plugins) {
            // The event gets empty arguments here rather than the query the engine built, so a
            // plug-in that reads or changes that query sees none of it.
            plugin.afterBuildQueryParemeter(new AfterBuildQueryParemeterEventArgs());
        }
        BeforeGetSourceDataEventArgs getSource = new BeforeGetSourceDataEventArgs(rowCondition.getSelectedRows());
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.beforeGetSourceData(getSource);
        }
        Map<Object, Set<Object>> chosen = new LinkedHashMap<>();
        for (ListSelectedRow row : getSource.getSelectedRows()) {
            Set<Object> entries = chosen.computeIfAbsent(row.getPrimaryKeyValue(), k -> new HashSet<>());
            if (row.getEntryPrimaryKeyValue() != null) {
                entries.add(String.valueOf(row.getEntryPrimaryKeyValue()));
            }
        }
        List<QFilter> filters = new ArrayList<>(getSource.getQFilters());
        filters.add(new QFilter("id", "in", new ArrayList<>(chosen.keySet())));
        Map<String, DynamicObject> sources = new HashMap<>();
        for (DynamicObject bill : DataStore.find(source, filters.toArray(new QFilter[0]))) {
            DynamicObject copy = DataStore.copy(bill);
            narrowEntries(copy, filters.toArray(new QFilter[0]));
            sources.put(String.valueOf(bill.getPkValue()), copy);
        }
        Map<String, Object> map = fieldMap(rule.get("fieldmap"));
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        Map<String, DynamicProperty> properties = new HashMap<>();
        List<DynamicObject> targets = new ArrayList<>();
        for (Map.Entry<Object, Set<Object>> pick : chosen.entrySet()) {
            DynamicObject bill = sources.get(String.valueOf(pick.getKey()));
            if (bill == null) {
                continue;
            }
            DynamicObject made = new DynamicObject(targetType);
            for (Map.Entry<String, Object> value : bill.getValues().entrySet()) {
                properties.computeIfAbsent(value.getKey(), k -> new DynamicProperty(k, Object.class, null));
                if (!NOT_COPIED.contains(value.getKey()) && !map.containsKey(value.getKey())) {
                    put(made, value.getKey(), value.getValue(), pick.getValue());
                }
            }
            properties.computeIfAbsent("id", k -> new DynamicProperty(k, Object.class, null));
            made.set("sourcebilltype", source);
            made.set("sourcebillid", bill.getPkValue());
            made.set("sourcebillnumber", bill.getString("billno"));
            for (Map.Entry<String, Object> mapped : map.entrySet()) {
                if (mapped.getKey().indexOf('.') < 0) {
                    List<DynamicObject> sourceRows = sourceRows(bill, mapped.getValue(), pick.getValue());
                    put(made, mapped.getKey(), sourceRows == null ? mappedValue(bill, mapped.getValue())
                            : total(sourceRows, String.valueOf(mapped.getValue()).substring(String.valueOf(mapped.getValue()).indexOf('.') + 1)), pick.getValue());
                }
            }
            for (Map.Entry<String, Object> mapped : map.entrySet()) {
                int dot = mapped.getKey().indexOf('.');
                if (dot > 0) {
                    DynamicObjectCollection rows = made.getDynamicObjectCollection(mapped.getKey().substring(0, dot));
                    List<DynamicObject> sourceRows = sourceRows(bill, mapped.getValue(), pick.getValue());
                    if (sourceRows != null) {
                        // a field of the target's entry from a field of the source's entry: row by row
                        while (rows.size() < sourceRows.size()) {
                            rows.addNew().set("id", DataStore.newId());
                        }
                        String from = String.valueOf(mapped.getValue());
                        for (int i = 0; i < sourceRows.size(); i++) {
                            rows.get(i).set(mapped.getKey().substring(dot + 1), sourceRows.get(i).get(from.substring(from.indexOf('.') + 1)));
                        }
                        continue;
                    }
                    // a field of the target's entry from a field of the source bill or a fixed value: on each row (one row when it has none)
                    if (rows.isEmpty()) {
                        rows.addNew().set("id", DataStore.newId());
                    }
                    for (DynamicObject row : rows) {
                        row.set(mapped.getKey().substring(dot + 1), mappedValue(bill, mapped.getValue()));
                    }
                }
            }
            made.set("id", DataStore.newId());
            targets.add(made);
            List<DynamicObject> convertSource = new ArrayList<>();
            convertSource.add(bill);
            set.addExtendedDataEntity(target, new Target(made, targets.size() - 1, convertSource));
        }
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.afterFieldMapping(new AfterFieldMappingEventArgs(set, properties));
        }
        for (AbstractConvertPlugIn plugin : plugins) {
            AfterConvertEventArgs after = new AfterConvertEventArgs(set);
            after.getFldProperties().putAll(properties);
            plugin.afterConvert(after);
        }
        for (DynamicObject made : targets) {
            if (targetType instanceof BillEntityType && (made.getString("billstatus") == null || made.getString("billstatus").isEmpty())) {
                // a new bill is saved (status A), whatever its source's status, unless the plug-ins gave it one;
                // it holds the status where a new bill does, beside the fields that name its source
                Map<String, Object> values = new LinkedHashMap<>(made.getValues());
                made.getValues().clear();
                for (Map.Entry<String, Object> value : values.entrySet()) {
                    made.getValues().put(value.getKey(), value.getValue());
                    if ("sourcebillnumber".equals(value.getKey())) {
                        made.set("billstatus", "A");
                    }
                }
            }
        }
        return targets;
    }

    /** Keeps of each entry that the filters name ("entry.e_issuccess") only the rows that meet them. */
    private static void narrowEntries(DynamicObject bill, QFilter[] filters) {
        Set<String> entries = new LinkedHashSet<>();
        for (QFilter filter : filters) {
            List<QFilter> all = new ArrayList<>();
            all.add(filter);
            for (QFilter.QFilterNest nest : filter.getNests(true)) {
                all.add(nest.getFilter());
            }
            for (QFilter one : all) {
                String property = one.getProperty() == null ? "" : one.getProperty().trim();
                int dot = property.indexOf('.');
                if (dot > 0 && bill.getValues().get(property.substring(0, dot)) instanceof DynamicObjectCollection) {
                    entries.add(property.substring(0, dot));
                }
            }
        }
        for (String entry : entries) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection(entry);
            List<DynamicObject> kept = new ArrayList<>();
            for (DynamicObject row : new ArrayList<>(rows)) {
                rows.clear();
                rows.add(row);
                if (Filters.matches(bill, filters)) {
                    kept.add(row);
                }
            }
            rows.clear();
            rows.addAll(kept);
        }
    }

    /** New instances of the rule's plug-ins of one kind: its conversion plug-ins, or a cross-tenant rule's save plug-ins. */
    public static <T> List<T> plugins(DynamicObject rule, Class<T> kind) {
        List<T> plugins = new ArrayList<>();
        for (String name : rule.getString("plugins") == null ? new String[0] : rule.getString("plugins").split(",")) {
            try {
                Class<?> type = name.trim().isEmpty() ? Object.class : Class.forName(name.trim());
                if (kind.isAssignableFrom(type)) {
                    plugins.add(kind.cast(type.getDeclaredConstructor().newInstance()));
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create conversion plug-in " + name + ": " + e, e);
            }
        }
        return plugins;
    }

    /** The targets as a save gives them: a bill without a number gets one of the code rule, and the saved status. */
    public static void numberAsSaved(String target, List<DynamicObject> targets) {
        for (DynamicObject made : targets) {
            if (made.getString("billno") == null || made.getString("billno").trim().isEmpty()) {
                made.set("billno", kd.bos.servicehelper.coderule.CodeRuleServiceHelper.getNumber(target, made, null));
            }
            if (DataStore.type(target) instanceof BillEntityType) {
                made.set("billstatus", "A");
            }
        }
    }

    /** A field of the target: a value, or the rows of an entry (the selected ones, when rows are selected). */
    private static void put(DynamicObject made, String field, Object value, Set<Object> selectedRows) {
        if (!(value instanceof DynamicObjectCollection)) {
            made.set(field, value);
            return;
        }
        DynamicObjectCollection rows = made.getDynamicObjectCollection(field);
        rows.clear();
        for (DynamicObject row : (DynamicObjectCollection) value) {
            if (!selectedRows.isEmpty() && !selectedRows.contains(String.valueOf(row.getPkValue()))) {
                continue;
            }
            DynamicObject copy = rows.addNew();
            for (Map.Entry<String, Object> cell : row.getValues().entrySet()) {
                if (!"id".equals(cell.getKey())) {
                    copy.set(cell.getKey(), cell.getValue() instanceof DynamicObjectCollection
                            ? DataStore.copy(row).get(cell.getKey()) : cell.getValue());
                }
            }
            copy.set("id", DataStore.newId());
        }
    }

    /**
     * The value a field map gives: a source field's value for a name, the text itself for a
     * text in single quotes ('A'), the stored row for a row, and another value that is no text (a number, true) as it is.
     */
    private static Object mappedValue(DynamicObject bill, Object from) {
        if (from instanceof DynamicObject) {
            DynamicObject row = DataStore.byId(((DynamicObject) from).getDataEntityType().getName(), ((DynamicObject) from).getPkValue());
            return row == null ? from : row;
        }
        if (!(from instanceof String)) {
            return from;
        }
        String name = (String) from;
        return name.length() > 1 && name.startsWith("'") && name.endsWith("'") ? name.substring(1, name.length() - 1) : bill.get(name);
    }

    /** The source entry's rows (the selected ones) that a field map's ENTRY.FIELD names; null when it names none. */
    private static List<DynamicObject> sourceRows(DynamicObject bill, Object from, Set<Object> selectedRows) {
        int dot = from instanceof String ? ((String) from).indexOf('.') : -1;
        Object entry = dot > 0 ? bill.getValues().get(((String) from).substring(0, dot)) : null;
        if (!(entry instanceof DynamicObjectCollection)) {
            return null;
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : (DynamicObjectCollection) entry) {
            if (selectedRows.isEmpty() || selectedRows.contains(String.valueOf(row.getPkValue()))) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** A header field from a source entry's field: the rows' sum for an amount, else the first row's value. */
    private static Object total(List<DynamicObject> rows, String field) {
        Object first = rows.isEmpty() ? null : rows.get(0).get(field);
        if (!(first instanceof java.math.BigDecimal)) {
            return first;
        }
        java.math.BigDecimal sum = java.math.BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            sum = sum.add(row.getBigDecimal(field));
        }
        return sum;
    }

    /** The rule's field map: a stored object (a data object or a map) or its JSON text. */
    private static Map<String, Object> fieldMap(Object given) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (given instanceof DynamicObject) {
            map.putAll(((DynamicObject) given).getValues());
            map.remove("id");
        } else if (given instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) given).entrySet()) {
                map.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        } else if (given instanceof String && !((String) given).trim().isEmpty()) {
            map.putAll(com.alibaba.fastjson.JSON.parseObject((String) given));
        }
        return map;
    }

    /**
     * Saves converted bills through the target's save operation with the given option and keeps a
     * link from each saved one to its source; gives the save's result.
     */
    public static OperationResult save(String source, String target, List<DynamicObject> targets, OperateOption option) {
        numberAsSaved(target, targets);
        OperationResult saved = OperationServiceHelper.executeOperate("save", target,
                targets.toArray(new DynamicObject[0]), option == null ? OperateOption.create() : option);
        for (DynamicObject made : targets) {
            if (saved.getSuccessPkIds().contains(made.getPkValue())) {
                link(source, made.get("sourcebillid"), target, made.getPkValue());
            }
        }
        return saved;
    }

    /** A conversion's result from the save of its targets: the saved pks, a report for each failure. */
    public static ConvertOperationResult result(List<DynamicObject> targets, OperationResult saved, ConvertOperationResult result) {
        result.getTargetDataObjects().addAll(targets);
        result.setSuccess(saved == null || saved.isSuccess());
        for (DynamicObject made : targets) {
            if (saved == null || saved.getSuccessPkIds().contains(made.getPkValue())) {
                result.getTargetBillIds().add(made.getPkValue());
            }
        }
        if (saved != null && !saved.isSuccess()) {
            result.setMessage(saved.getMessage());
            for (IOperateInfo info : saved.getAllErrorOrValidateInfo()) {
                SourceBillReport report = new SourceBillReport();
                report.setFailMessage(info.getMessage());
                result.getBillReports().add(report);
            }
        }
        return result;
    }

    /**
     * A push operation run by key on source bills: converts them by the enabled default rule of the
     * pair and saves the targets with the operation's option; the result's success pks are the
     * source bills whose target was saved, its errors those of the save. Null when the pair has no
     * rule (the operation then has its plain effect).
     */
    public static OperationResult pushOperation(String entity, String operationKey, DynamicObject[] bills, OperateOption option) {
        String target = pushTarget(entity, operationKey);
        DynamicObject rule = target == null ? null : rule(RULES, null, entity, target);
        if (rule == null) {
            return null;
        }
        List<ListSelectedRow> rows = new ArrayList<>();
        for (DynamicObject bill : bills) {
            rows.add(new ListSelectedRow(bill.getPkValue()));
        }
        List<DynamicObject> targets = convert(rule, entity, target, rows, option);
        OperationResult saved = save(entity, target, targets, option);
        OperationResult result = new OperationResult();
        result.setBillCount(bills.length);
        for (DynamicObject made : targets) {
            if (saved.getSuccessPkIds().contains(made.getPkValue())) {
                result.getSuccessPkIds().add(made.get("sourcebillid"));
            }
        }
        for (DynamicObject bill : bills) {
            result.getBillNos().put(bill.getPkValue(), bill.getString("billno"));
        }
        for (IOperateInfo info : saved.getAllErrorOrValidateInfo()) {
            kd.bos.entity.operate.result.OperateErrorInfo error = new kd.bos.entity.operate.result.OperateErrorInfo();
            error.setPkValue(info.getPkValue());
            error.setTitle(info.getTitle());
            error.setLevel(info.getLevel());
            error.setMessage(info.getMessage());
            result.addErrorInfo(error);
        }
        result.setSuccess(saved.isSuccess() && result.getSuccessPkIds().size() == bills.length);
        result.setMessage(saved.getMessage());
        return result;
    }

    // ---------------------------------------------------------------- links

    /** Keeps a link from a source bill to a target bill. */
    public static void link(String source, Object sourcePk, String target, Object targetPk) {
        DynamicObject link = new DynamicObject(DataStore.type(LINKS));
        link.set("stableid", EntityMetadataCache.loadTableDefine(source, source).getTableId());
        link.set("sbillid", Long.valueOf(String.valueOf(sourcePk)));
        link.set("ttableid", EntityMetadataCache.loadTableDefine(target, target).getTableId());
        link.set("tbillid", Long.valueOf(String.valueOf(targetPk)));
        DataStore.put(LINKS, link);
    }

    /**
     * The kept links of the given bills, each as {given bill id, other bill's table id, other bill
     * id}: to their targets (down) or their sources (up).
     */
    public static List<long[]> links(String entity, Long[] billIds, boolean down) {
        List<long[]> found = new ArrayList<>();
        Set<Long> ids = new LinkedHashSet<>(java.util.Arrays.asList(billIds));
        long table = EntityMetadataCache.loadTableDefine(entity, entity).getTableId();
        for (DynamicObject link : DataStore.rows(LINKS)) {
            if (link.getLong(down ? "stableid" : "ttableid") == table && ids.contains(link.getLong(down ? "sbillid" : "tbillid"))) {
                found.add(new long[] {link.getLong(down ? "sbillid" : "tbillid"), link.getLong(down ? "ttableid" : "stableid"),
                        link.getLong(down ? "tbillid" : "sbillid")});
            }
        }
        return found;
    }

    /** The bills linked to the given ones, by entity: their targets (down) or their sources (up). */
    public static Map<String, HashSet<Long>> linked(String entity, Long[] billIds, boolean down) {
        Map<String, HashSet<Long>> found = new LinkedHashMap<>();
        for (long[] link : links(entity, billIds, down)) {
            kd.bos.entity.botp.runtime.TableDefine other = EntityMetadataCache.loadTableDefine(link[1]);
            if (other != null) {
                found.computeIfAbsent(other.getEntityNumber(), k -> new HashSet<>()).add(link[2]);
            }
        }
        return found;
    }

    /** A target bill of a conversion, whose "ConvertSource" is its source rows. */
    private static final class Target extends ExtendedDataEntity {
        private final List<DynamicObject> convertSource;

        Target(DynamicObject dataEntity, int index, List<DynamicObject> convertSource) {
            super(dataEntity, index, 0);
            this.convertSource = convertSource;
        }

        @Override
        public Object getValue(String name) {
            return "ConvertSource".equals(name) ? convertSource : super.getValue(name);
        }
    }
}
