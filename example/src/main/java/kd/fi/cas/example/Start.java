package kd.fi.cas.example;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppMetadataCache;
import kd.bos.bill.BillShowParameter;
import kd.bos.exception.KDBizException;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.AbstractReportTreeDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportEntityMapping;
import kd.bos.list.BillList;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.report.filter.ReportFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.cas.business.task.check.IFiDataCheckTask;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.servicehelper.ServiceFactory;

/**
 * Runs a plug-in the way the host does, on the host stand-in (package host of stubs):
 * <pre>
 *   op     CLASS ENTITY OPERATION FILE    the operation plug-in's lifecycle on the bills of FILE
 *   form   CLASS FORMID FILE [ACTION ...]   opens the form on FILE's data entity, does the user's actions
 *   report CLASS FILE [DATASOURCE ...]    the report list-data plug-in's query with FILE's filter (print, analysis plug-ins)
 *   task   CLASS FILE                     the task's execute with FILE's parameters (a data check's execute)
 *   svc    SERVICE METHOD FILE            a "fi"/"cas" service called through the host's dispatch
 *   import CLASS ENTITY FILE              the import plug-in on FILE's rows (a bill form's plug-in: each row filled in on the form)
 *   upgrade CLASS FILE                    the upgrade step as the upgrade runner calls it (FILE: ver, iteration, dbKey, sqlFileName)
 *   event  CLASS FILE                     the business event handler on FILE's entity event (entity, operation, businesskeys)
 *   check  CLASS FILE                     the period-close check item's execute for FILE's org and period
 *   push   SOURCE TARGET FILE             converts FILE's bills by a stored rule (its conversion plug-ins), prints the targets
 * </pre>
 * FILE is JSON: "store" (rows by entity, put in the store first), "appparams" (app id, org id, key:
 * value, saved before the run), and "bills" + "option" (op),
 * "data" + "controls" (form: control classes by key), "filter" + "customParam" (report), "params"
 * (task; "show" names entities whose stored rows are printed after it). In rows, an object is a referenced row: {"entity": "bd_currency", "id": 1} is the stored
 * row (also one stored later in "store"), other objects become data objects of their "entity"; an array of objects is an entry; a text
 * "yyyy-MM-dd" (or "yyyy-MM-dd HH:mm:ss") is a date, a text "12.50" an amount; a whole number is an Integer, a Long under an id key or a reference (a key that FILE gives a referenced row under, or whose
 * entity a "KEYtype" field names). A FIELD=VALUE of the form mode is
 * read the same way, and "bd_currency:1" is the stored row.
 */
public final class Start {

    /** The keys that FILE gives a referenced row under, or whose entity a "KEYtype" field names: a whole number under them is a reference (a Long). */
    private static final Set<String> REFERENCES = new HashSet<>();

    private Start() {
    }

    public static void main(String[] args) throws Throwable {
        // op needs 5 arguments; form, import, svc and push need 4; every other mode needs 3.
        if (args.length < 3 || "op".equals(args[0]) && args.length < 5
                || ("form".equals(args[0]) || "import".equals(args[0]) || "svc".equals(args[0]) || "push".equals(args[0])) && args.length < 4) {
            System.out.println("usage: op CLASS ENTITY OPERATION FILE | form CLASS FORMID FILE [ACTION ...]"
                    + " | report CLASS FILE [DATASOURCE ...] | task CLASS FILE | svc SERVICE METHOD FILE | import CLASS ENTITY FILE");
            System.out.println("       upgrade CLASS FILE | event CLASS FILE | check CLASS FILE | push SOURCE TARGET FILE");
            return;
        }
        String mode = args[0];
        String pluginClass = args[1];
        if ("op".equals(mode)) {
            JSONObject input = read(args[4]);
            String entity = args[2];
            List<DynamicObject> bills = new ArrayList<>();
            JSONArray rows = input.getJSONArray("bills");
            for (int i = 0; rows != null && i < rows.size(); i++) {
                bills.add(toObject(entity, rows.getJSONObject(i)));
            }
            // The bills are stored before the run, so a plug-in that loads them by pk finds them.
            DataStore.put(entity, bills.toArray(new DynamicObject[0]));
            // a bill that FILE gives only under "bills", not under "store", is new: a save or submit gets it as a user's first save does
            JSONArray stored = input.getJSONObject("store") == null ? null : input.getJSONObject("store").getJSONArray(entity);
            // Only save and submit treat a bill as new; other operations run on the bills as if
            // loaded from the store.
            for (DynamicObject bill : "save".equals(args[3]) || "submit".equals(args[3]) ? bills : new ArrayList<DynamicObject>()) {
                // Compared as text, since FILE's id reads as an Integer and the bill's pk is a
                // Long.
                if (stored == null || stored.stream().noneMatch(row -> String.valueOf(bill.getPkValue()).equals(String.valueOf(((JSONObject) row).get("id"))))) {
                    // Marks the bill as never saved, so the operation takes the path of a first
                    // save.
                    bill.getDataEntityState().setFromDatabase(false);
                }
            }
            OperateOption option = OperateOption.create();
            JSONObject variables = input.getJSONObject("option");
            if (variables != null) {
                for (String key : variables.keySet()) {
                    // Every option variable is passed as text, whatever type FILE gives it.
                    option.setVariableValue(key, variables.getString(key));
                }
            }
            // The bills handed over are the same objects just stored, so the plug-in's changes
            // show in the stored rows printed below.
            OperationResult result = Lifecycle.runOperation(pluginClass, entity, args[3],
                    bills.toArray(new DynamicObject[0]), option);
            System.out.println("success: " + result.isSuccess());
            System.out.println("done: " + result.getSuccessPkIds());
            if (result.getMessage() != null) {
                System.out.println("message: " + result.getMessage());
            }
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                System.out.println("error: bill " + info.getPkValue() + ": " + info.getMessage());
            }
            System.out.println("stored " + entity + ":");
            for (DynamicObject bill : DataStore.rows(entity)) {
                System.out.println("  " + bill);
            }
            show(input);
        } else if ("import".equals(mode) || "form".equals(mode) && !IFormPlugin.class.isAssignableFrom(Class.forName(pluginClass))) {
            // Reached by import mode, or by form mode with a class that is not a form plug-in: an
            // import plug-in given as a form.
            importRows(pluginClass, args[2], read(args[3]));
        } else if ("form".equals(mode)) {
            JSONObject input = read(args[3]);
            String formId = args[2];
            Map<String, Control> controls = new HashMap<>();
            JSONObject controlClasses = input.getJSONObject("controls");
            if (controlClasses != null) {
                for (String key : controlClasses.keySet()) {
                    controls.put(key, control(controlClasses.get(key)));
                }
            }
            // Filter values go to a filter panel only for a list plug-in or when FILE declares a
            // filtercontainerap control. Otherwise "filter" is ignored in form mode.
            if (input.get("filter") instanceof JSONObject && (kd.bos.list.plugin.AbstractListPlugin.class.isAssignableFrom(Class.forName(pluginClass))
                    || controls.get("filtercontainerap") instanceof kd.bos.filter.FilterContainer)) {
                // a list's "filter" (or that of a form's filter panel): the values the user chose in its filter panel, by field
                kd.bos.filter.FilterContainer panel = controls.get("filtercontainerap") instanceof kd.bos.filter.FilterContainer
                        ? (kd.bos.filter.FilterContainer) controls.get("filtercontainerap") : new kd.bos.filter.FilterContainer();
                JSONObject filter = input.getJSONObject("filter");
                for (String field : filter.keySet()) {
                    List<Object> values = new ArrayList<>();
                    for (Object value : filter.get(field) instanceof JSONArray ? filter.getJSONArray(field) : Collections.singletonList(filter.get(field))) {
                        // Texts are read as typed values (rows, dates, amounts); whole numbers are
                        // widened to Long, as filter values hold ids.
                        values.add(value instanceof String ? toValue((String) value) : value instanceof Integer ? Long.valueOf((Integer) value) : value);
                    }
                    panel.getFilterValues().put(field, values);
                }
                controls.put("filtercontainerap", panel);
            }
            JSONObject data = input.getJSONObject("data");
            // A form without "data" opens on an empty data entity of its form id.
            DynamicObject dataEntity = toObject(formId, data == null ? new JSONObject() : data);
            // the form's data is loaded as one: its references to one stored row are one object
            DataStore.oneObjectPerRow(Collections.singletonList(dataEntity));
            FormView view = Lifecycle.openForm(pluginClass, formId, dataEntity, controls, customParams(input), parent(input));
            // a form that did not open (its preOpenForm cancelled it) takes no actions
            for (int i = view.isClosed() ? args.length : 4; i < args.length; i++) {
                // Actions run in command-line order; each may depend on the state the previous one
                // left.
                String action = args[i];
                // a word that is no action continues the text before it (the start's command splits a text at its blanks)
                while (i + 1 < args.length && !args[i + 1].matches(".*[:=].*|search|close")) {
                    action += " " + args[++i];
                }
                try {
                    act(view, action);
                    // the user's client signs what the action asked it to sign
                    Lifecycle.sign(view);
                } catch (KDBizException e) {
                    // the host shows a business refusal thrown in a form event as the view's error message
                    view.getMessages().add("error: " + e.getMessage());
                }
            }
            System.out.println("data: " + view.getModel().getDataEntity());
            for (String message : view.getMessages()) {
                System.out.println(message);
            }
            for (FormShowParameter shown : view.getShownForms()) {
                System.out.println("shows " + shown);
                // what the shown page was asked to show (a print page's notification)
                for (String message : view.shownPage(shown.getPageId()).getMessages()) {
                    System.out.println("  " + message);
                }
            }
            if (view.getReturnData() != null) {
                System.out.println("returned: " + JSON.toJSONString(view.getReturnData()));
            }
            System.out.println("visible: " + view.getVisible());
            System.out.println("enabled: " + view.getEnabled());
            System.out.println("labels: " + view.getLabelTexts());
            if (!view.getControlFilters().isEmpty()) {
                System.out.println("list filters: " + view.getControlFilters());
            }
            if (view.getControl("treeview") instanceof kd.bos.form.control.TreeView) {
                kd.bos.form.control.TreeView tree = view.getControl("treeview");
                for (TreeNode node : tree.getNodes().values()) {
                    System.out.println("tree node: id=" + node.getId() + ", text=" + node.getText() + ", parent=" + node.getParentid()
                            + (node.getId().equals(tree.getTreeState().getFocusNodeId()) ? " (focused)" : ""));
                }
            }
            if (view instanceof AbstractListView && !((AbstractListView) view).getListFilters().isEmpty()) {
                System.out.println("list filter: " + ((AbstractListView) view).getListFilters());
            }
            if (!view.getListItems().isEmpty()) {
                System.out.println("items: " + view.getListItems());
            }
            if (!view.getHtmlContents().isEmpty()) {
                System.out.println("html: " + view.getHtmlContents());
            }
            System.out.println("closed: " + view.isClosed());
            show(input);
        } else if ("report".equals(mode) && AbstractReportTreeDataPlugin.class.isAssignableFrom(Class.forName(pluginClass))) {
            // Tree plug-ins are tested first; the node to expand is customParam's nodeId, which
            // must be text.
            ReportQueryParam param = reportParam(read(args[2]));
            for (TreeNode node : Lifecycle.runReportTree(pluginClass, param, (String) param.getCustomParam().get("nodeId"))) {
                System.out.println("node: id=" + node.getId() + ", text=" + node.getText() + ", parent=" + node.getParentid());
            }
        } else if ("report".equals(mode) && !AbstractReportListDataPlugin.class.isAssignableFrom(Class.forName(pluginClass))) {
            // A report class that is no list-data plug-in is a print or analysis plug-in; the
            // words after FILE are its data sources.
            printReport(pluginClass, read(args[2]), Arrays.copyOfRange(args, 3, args.length));
        } else if ("report".equals(mode)) {
            ReportQueryParam param = reportParam(read(args[2]));
            // customParam's "selected" goes to the report as given in FILE.
            DataSet rows = Lifecycle.runReport(pluginClass, param, param.getCustomParam().get("selected"));
            String[] fields = rows.getRowMeta().getFieldNames();
            for (Row row : rows) {
                StringBuilder line = new StringBuilder();
                for (String field : fields) {
                    line.append(line.length() == 0 ? "" : ", ").append(field).append('=').append(row.get(field));
                }
                System.out.println(line);
            }
        } else if ("task".equals(mode) && IFiDataCheckTask.class.isAssignableFrom(Class.forName(pluginClass))) {
            JSONObject input = read(args[2]);
            // FILE is read first so its store rows exist; the check itself takes nothing from FILE
            // and is made by its no-argument constructor.
            System.out.println("check done: " + ((IFiDataCheckTask) Class.forName(pluginClass).getDeclaredConstructor().newInstance()).execute());
            for (DynamicObject record : DataStore.rows("bd_datacheckrecord")) {
                System.out.println("recorded " + record.getString("datachecktaskno") + ": " + record.getString("checkresult"));
            }
            show(input);
        } else if ("task".equals(mode)) {
            JSONObject input = read(args[2]);
            Map<String, Object> params = new HashMap<>();
            JSONObject given = input.getJSONObject("params");
            if (given != null) {
                // Task parameters are passed as JSON parsed them, not through toValue: no dates,
                // no Longs, no stored rows.
                params.putAll(given);
            }
            AbstractTask task = Lifecycle.runTask(pluginClass, RequestContext.get(), params);
            System.out.println("task done");
            if (task.getCustomData() != null) {
                for (Map.Entry<String, Object> data : task.getCustomData().entrySet()) {
                    String value = String.valueOf(data.getValue());
                    // Long fed-back values are cut to 80 characters plus "..." to keep the output
                    // readable.
                    System.out.println("fed back " + data.getKey() + ": " + (value.length() > 80 ? value.substring(0, 80) + "..." : value));
                }
            }
            show(input);
        } else if ("svc".equals(mode)) {
            callService(pluginClass, args[2], read(args[3]));
        } else if ("upgrade".equals(mode)) {
            JSONObject input = read(args[2]);
            List<UpgradeResult> results = Lifecycle.runUpgrade(pluginClass, input.getString("ver"), input.getString("iteration"),
                    input.getString("dbKey"), input.getString("sqlFileName"));
            // The upgrade runner's list holds the result before and after the step, in that order;
            // fewer than two entries throws.
            System.out.println("before: " + JSON.toJSONString(results.get(0)));
            System.out.println("after: " + JSON.toJSONString(results.get(1)));
            show(input);
        } else if ("event".equals(mode)) {
            JSONObject input = read(args[2]);
            JSONArray keys = input.getJSONArray("businesskeys");
            System.out.println("answer: " + Lifecycle.runEvent(pluginClass, input.getString("entity"), input.getString("operation"),
                    keys == null ? new ArrayList<String>() : keys.toJavaList(String.class)));
            show(input);
        } else if ("check".equals(mode)) {
            JSONObject input = read(args[2]);
            // A missing org or period reads as 0.
            System.out.println("result: " + JSON.toJSONString(Lifecycle.runCheckItem(pluginClass, input.getLongValue("org"), input.getLongValue("period"))));
            show(input);
        } else if ("push".equals(mode)) {
            push(pluginClass, args[2], read(args[3]));
        } else {
            System.out.println("unknown mode " + mode);
        }
    }

    /** Prints the stored rows of each entity named under "show". */
    private static void show(JSONObject input) {
        JSONArray show = input.getJSONArray("show");
        for (int i = 0; show != null && i < show.size(); i++) {
            System.out.println("stored " + show.getString(i) + ":");
            for (DynamicObject row : DataStore.rows(show.getString(i))) {
                System.out.println("  " + row);
            }
        }
    }

    /** A control of the form: its class, or {"class": CLASS, PROPERTY: VALUE ...} for one whose keys are set (a DateRangeEdit's startDateFieldKey ...). */
    private static Control control(Object given) throws ReflectiveOperationException {
        JSONObject json = given instanceof JSONObject ? (JSONObject) given : new JSONObject();
        // A text names the class; an object names it under "class" and sets its other keys.
        Control control = (Control) Class.forName(json.isEmpty() ? (String) given : json.getString("class")).getDeclaredConstructor().newInstance();
        for (String key : json.keySet()) {
            // An array on a container adds one item per key, such as a tab's pages.
            if (json.get(key) instanceof JSONArray && control instanceof kd.bos.form.container.Container) {
                // a container's items (a tab's pages) by their keys
                for (Object item : json.getJSONArray(key)) {
                    ((kd.bos.form.container.Container) control).addControls(Collections.singletonList(Collections.<String, Object>singletonMap("key", item)));
                }
            } else if (!"class".equals(key)) {
                // Every other key needs a public setter of one String parameter: startDateFieldKey
                // calls setStartDateFieldKey.
                control.getClass().getMethod("set" + Character.toUpperCase(key.charAt(0)) + key.substring(1), String.class)
                        .invoke(control, json.getString(key));
            }
        }
        return control;
    }

    /** The custom parameters that the form's opener passes ("customParams"), read as rows are, but for arrays. */
    private static Map<String, Object> customParams(JSONObject input) {
        Map<String, Object> params = new HashMap<>();
        JSONObject given = input.getJSONObject("customParams");
        for (String key : given == null ? new ArrayList<String>() : given.keySet()) {
            Object value = given.get(key);
            // an array or object that the opener passes stays what it is (a JSON array of maps or of
            // texts, a JSON object), not entry rows; {"entity": E, ...} is a row
            // (a date text stays the text the opener formats it as)
            Object read = value instanceof JSONArray || value instanceof JSONObject && !((JSONObject) value).containsKey("entity") ? value : toValue(key, value);
            // A value that reads as a date is passed as the original text, as the opener formats
            // it.
            params.put(key, read instanceof java.util.Date ? value : read);
        }
        return params;
    }

    /** The form the user opened this one from (FILE's "parent": "formId", "data" and under "rows" the row tapped in each entry), or null. */
    private static FormView parent(JSONObject input) {
        JSONObject parent = input.getJSONObject("parent");
        if (parent == null) {
            return null;
        }
        // Entry name to the index of the tapped row, from 0.
        Map<String, Integer> rows = new HashMap<>();
        JSONObject tapped = parent.getJSONObject("rows");
        for (String entry : tapped == null ? new ArrayList<String>() : tapped.keySet()) {
            rows.put(entry, tapped.getInteger(entry));
        }
        String formId = parent.getString("formId");
        JSONObject data = parent.getJSONObject("data");
        return Lifecycle.openParent(formId, toObject(formId, data == null ? new JSONObject() : data), rows);
    }

    /**
     * One action of the user, in the order of the command line: FIELD=VALUE, FIELD[ROW]=VALUE (an
     * entry row, from 0), click:KEY, item:KEY (a toolbar item), do:OPERATION, select:[LIST=]PK,...
     * (rows of a list control, or of the list form) and search (a report form's filter, a filter panel); confirm:ANSWER,
     * closed:ACTIONID=DATA, tick:ENTRY=ROW,..., link:FIELD[ROW], link:FIELD, filter:FIELD, filterf7:FIELD,
     * enter:KEY[FIELD,...]=TEXT and close (see the README).
     */
    private static void act(FormView view, String action) {
        int colon = action.indexOf(':');
        int eq = action.indexOf('=');
        // The kind is the text before ":" only when that colon comes before any "=". In "name=a:b"
        // the "=" comes first, so the action falls through to setting a field.
        String kind = colon > 0 && (eq < 0 || colon < eq) ? action.substring(0, colon) : action;
        // With no colon, colon is -1 and key is the whole action.
        String key = action.substring(colon + 1);
        if ("click".equals(kind)) {
            Lifecycle.click(view, key);
        } else if ("item".equals(kind)) {
            // The toolbar is always tbmain, and the key is both the item key and the operation
            // key.
            Lifecycle.itemClick(view, "tbmain", key, key);
        } else if ("do".equals(kind)) {
            OperationResult result = Lifecycle.doOperation(view, key, null);
            // A null result means the operation was cancelled before it ran.
            System.out.println("operation " + key + ": " + (result == null ? "cancelled"
                    : "success: " + result.isSuccess() + (result.getMessage() == null ? "" : ", " + result.getMessage())));
        } else if ("select".equals(kind) && key.contains("=") && view.shownIn(key.substring(0, key.indexOf('='))) != null) {
            // rows of the list shown in a tab page (a container of the form)
            act(view.shownIn(key.substring(0, key.indexOf('='))), "select:billlistap" + key.substring(key.indexOf('=')));
        } else if ("select".equals(kind)) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            Control list = key.contains("=") ? view.getControl(key.substring(0, key.indexOf('='))) : null;
            // The list control's entity if it names one, else the list form's bill form, else the
            // form's own entity.
            String entity = list instanceof BillList && ((BillList) list).getEntityId() != null ? ((BillList) list).getEntityId()
                    : view instanceof AbstractListView ? ((AbstractListView) view).getBillFormId() : view.getEntityId();
            // Without "=", indexOf gives -1, so the whole key is the pk list.
            for (String pk : key.substring(key.indexOf('=') + 1).split(",")) {
                rows.add(Lifecycle.listRow(entity, pk));
            }
            if (key.contains("=")) {
                ((BillList) view.getControl(key.substring(0, key.indexOf('=')))).setSelectedRows(rows);
            } else {
                ((AbstractListView) view).setSelectedRows(rows);
            }
            // Null means the rows of the list form itself.
            Lifecycle.listRowClick(view, key.contains("=") ? (BillList) view.getControl(key.substring(0, key.indexOf('='))) : null);
        } else if ("upload".equals(kind)) {
            Lifecycle.upload(view, key.substring(0, key.indexOf('=')), key.substring(key.indexOf('=') + 1));
        } else if ("confirm".equals(kind)) {
            // "yes" becomes "Yes", matching the MessageBoxResult constant; an unknown answer
            // throws IllegalArgumentException.
            if (!Lifecycle.answer(view, MessageBoxResult.valueOf(Character.toUpperCase(key.charAt(0)) + key.substring(1).toLowerCase()))) {
                System.out.println("no confirmation box to answer " + key);
            }
        } else if ("closed".equals(kind)) {
            String actionId = key.contains("=") ? key.substring(0, key.indexOf('=')) : key;
            // Without "=" the child closes returning nothing.
            Lifecycle.closeChild(view, actionId, key.contains("=") ? returned(view, actionId, key.substring(key.indexOf('=') + 1)) : null);
        } else if ("tick".equals(kind)) {
            String[] rows = key.substring(key.indexOf('=') + 1).split(",");
            // "tick:entry=" ticks no rows: splitting the empty text would give one empty item that
            // parseInt refuses.
            int[] indexes = new int[key.endsWith("=") ? 0 : rows.length];
            for (int i = 0; i < indexes.length; i++) {
                indexes[i] = Integer.parseInt(rows[i].trim());
            }
            Lifecycle.tick(view, key.substring(0, key.indexOf('=')), indexes);
        } else if ("link".equals(kind) && key.matches("\\w+\\[\\d+\\]")) {
            // link:FIELD[ROW] clicks a hyperlink in an entry row; link:FIELD without a row is a
            // list's hyperlink column.
            Lifecycle.hyperLinkClick(view, key.substring(0, key.indexOf('[')), Integer.parseInt(key.substring(key.indexOf('[') + 1, key.length() - 1)));
        } else if ("link".equals(kind)) {
            Lifecycle.listHyperLinkClick((AbstractListView) view, key);
        } else if ("filter".equals(kind) || "filterf7".equals(kind)) {
            System.out.println("filter " + key + ": " + Lifecycle.filterChoices(view, key, "filterf7".equals(kind)));
        } else if ("enter".equals(kind)) {
            // Example: enter:searchap[number,name]=abc gives box searchap, fields number and name,
            // and text abc. Without "=" the text is empty.
            String box = key.replaceAll("[\\[=].*", "");
            String fields = key.matches("\\w+\\[[^\\]]*\\].*") ? key.substring(key.indexOf('[') + 1, key.indexOf(']')) : "";
            Lifecycle.searchEnter(view, box, key.contains("=") ? key.substring(key.indexOf('=') + 1) : "",
                    fields.isEmpty() ? new ArrayList<String>() : Arrays.asList(fields.split(",")));
        } else if ("close".equals(kind)) {
            Lifecycle.close(view);
        } else if ("f7".equals(kind)) {
            pick(view, key);
        } else if ("open".equals(kind)) {
            // The pk must be a whole number; Long.valueOf below throws otherwise.
            String pk = key.substring(key.indexOf('=') + 1);
            String billFormId = view instanceof AbstractListView ? ((AbstractListView) view).getBillFormId() : view.getEntityId();
            // The row is selected first, as a user's click on it does, before the bill opens.
            act(view, "select:" + key);
            if (key.contains("=") && view.getControl(key.substring(0, key.indexOf('='))) instanceof BillList) {
                BillList list = view.getControl(key.substring(0, key.indexOf('=')));
                billFormId = list.getBillFormId() == null ? billFormId : list.getBillFormId();
            }
            // A list control with a bill form of its own opens that form instead of the list's.
            BillShowParameter shown = Lifecycle.openListRow(view, billFormId, Long.valueOf(pk));
            System.out.println("opens " + shown + ", status " + shown.getStatus());
        } else if ("progress".equals(kind)) {
            // Without "=", one tick.
            Lifecycle.tickProgress(view.getControl(key.replaceAll("=.*", "")), key.contains("=") ? Integer.parseInt(key.substring(key.indexOf('=') + 1)) : 1);
        } else if ("tree".equals(kind)) {
            // The search branches that follow take the report filter first, then a list's filter
            // panel, then a form's.
            Lifecycle.treeNodeClick((AbstractListView) view, key);
        } else if ("search".equals(kind) && view instanceof AbstractListView && !(view.getControl("reportfilterap") instanceof ReportFilter)) {
            // the search of a list's filter panel
            Lifecycle.filterContainerSearch((AbstractListView) view);
        } else if ("search".equals(kind) && !(view.getControl("reportfilterap") instanceof ReportFilter) && view.getControl("filtercontainerap") instanceof kd.bos.filter.FilterContainer) {
            // the search of a form's filter panel
            Lifecycle.filterPanelSearch(view, new ArrayList<>());
        } else if ("search".equals(kind)) {
            ((ReportFilter) view.getControl("reportfilterap")).search();
        } else if (action.matches("\\w+\\[\\d+\\]=.*")) {
            // Example: qty[2]=5 gives bracket 3 and eq 6; the row is the text between them, "2",
            // because eq - 1 is the "]".
            int bracket = action.indexOf('[');
            Lifecycle.setValue(view, action.substring(0, bracket), toValue(action.substring(eq + 1)),
                    Integer.parseInt(action.substring(bracket + 1, eq - 1)));
        } else {
            // FIELD= (nothing after "=") clears the field
            Lifecycle.setValue(view, action.substring(0, eq), eq == action.length() - 1 ? null : toValue(action.substring(eq + 1)));
        }
    }

    /**
     * The data a form that this one showed under the action id returns: from a list, the rows
     * chosen ("PK,..." or "PK:ENTRYPK,..."); from another form, entry rows of bills ("PK:ENTRYPK,...");
     * a JSON object or array; else a value as typed.
     */
    private static Object returned(FormView view, String actionId, String data) {
        FormShowParameter shown = null;
        // No break: when several shown forms share the action id, the last one shown answers.
        for (FormShowParameter parameter : view.getShownForms()) {
            if (parameter.getCloseCallBack() != null && actionId.equals(parameter.getCloseCallBack().getActionId())) {
                shown = parameter;
            }
        }
        // From a list, each pk is a row of the list's bill form.
        if (shown instanceof ListShowParameter) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            for (String pk : data.split(",")) {
                rows.add(Lifecycle.listRow(((ListShowParameter) shown).getBillFormId(), pk));
            }
            return rows;
        }
        // PK:ENTRYPK pairs, such as 10:101,10:102.
        if (shown != null && data.matches("\\d+:\\d+(,\\d+:\\d+)*")) {
            // entry rows of bills picked in a form that is no list: each bill's entity is the one whose stored bill of that pk holds the entry row
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            for (String pk : data.split(",")) {
                // Every stored entity is tried and the first that holds the row wins; none gives a
                // null entity.
                String entity = DataStore.entities().stream().filter(name -> Lifecycle.listRow(name, pk).getEntryEntityKey() != null).findFirst().orElse(null);
                rows.add(Lifecycle.listRow(entity, pk));
            }
            return rows;
        }
        // JSON is typed against the returning form's entity, so its date fields read as dates.
        // Anything else is read as typed text.
        Object value = data.startsWith("{") || data.startsWith("[")
                ? typed(shown == null || shown.getFormId() == null ? null : DataStore.type(shown.getFormId()), null, JSON.parse(data)) : toValue(data);
        // a closing form hands its opener a map of its own, a HashMap; a plug-in reading it as text gets the JSON
        return value instanceof JSONObject ? new LinkedHashMap<String, Object>((JSONObject) value) {
            @Override
            public String toString() {
                return JSON.toJSONString(this);
            }
        } : value;
    }

    /**
     * A JSON value given on the command line, under KEY: a quoted text stays a text (a sheet's "300.00" or
     * "2024-03-14"), but for a stored row ("bos_org:10"), which JSON cannot write, or a date under a key that
     * the returning FORM declares a date; a number stays a number, a whole one under an id key or a reference
     * a Long, as FILE's rows read it.
     */
    private static Object typed(kd.bos.entity.MainEntityType form, String key, Object value) {
        if (value instanceof JSONObject) {
            // Ordered, so the object keeps the key order given on the command line.
            JSONObject object = new JSONObject(true);
            ((JSONObject) value).forEach((name, item) -> object.put(name, typed(form, name, item)));
            return object;
        }
        if (value instanceof JSONArray) {
            // Array items are read under the array's own key.
            JSONArray array = new JSONArray();
            ((JSONArray) value).forEach(item -> array.add(typed(form, key, item)));
            return array;
        }
        if (value instanceof String) {
            Object read = toValue((String) value);
            boolean date = form != null && key != null && form.getProperty(key) != null
                    && form.getProperty(key).getPropertyType() == java.util.Date.class;
            // "2024-03-14" stays text unless KEY is a date property of the form; "bos_org:10"
            // becomes the stored row regardless of KEY.
            return read instanceof DynamicObject || read instanceof Object[] || read instanceof java.util.Date && date ? read : value;
        }
        // Numbers go through toValue, so a whole number under an id key or a reference becomes a
        // Long.
        return toValue(key, value);
    }

    /**
     * f7:FIELD[ROW]=ENTITY:PK,...: the user opens the field's selection list and picks those rows;
     * prints what the list offers and the picks it does not offer (f7:FIELD alone only opens it).
     */
    private static void pick(FormView view, String key) {
        int eq = key.indexOf('=');
        String field = eq < 0 ? key : key.substring(0, eq);
        // -1 stands for a header field, one not in an entry.
        int row = -1;
        if (field.matches("\\w+\\[\\d+\\]")) {
            row = Integer.parseInt(field.substring(field.indexOf('[') + 1, field.length() - 1));
            field = field.substring(0, field.indexOf('['));
        }
        String entity = null;
        List<Object> pks = new ArrayList<>();
        for (String chosen : eq < 0 ? new String[0] : key.substring(eq + 1).split(",")) {
            // A pick without an entity carries over the last one named: bd_currency:1,2 picks rows
            // 1 and 2 of bd_currency. A pk before any entity has a null entity.
            entity = chosen.contains(":") ? chosen.substring(0, chosen.indexOf(':')) : entity;
            // Each pk must be a whole number.
            pks.add(Long.valueOf(chosen.substring(chosen.indexOf(':') + 1)));
        }
        List<DynamicObject> offered = Lifecycle.selectF7(view, field, row, entity, pks.toArray());
        // Null means the selection list did not open.
        if (offered == null) {
            System.out.println("f7 " + field + ": cancelled");
            return;
        }
        List<Object> offeredPks = new ArrayList<>();
        offered.forEach(o -> offeredPks.add(o.getPkValue()));
        System.out.println("f7 " + field + " offers " + offeredPks);
        for (Object pk : pks) {
            if (!offeredPks.contains(pk)) {
                System.out.println("f7 " + field + ": " + pk + " is not offered");
            }
        }
    }

    /** A report's query parameter: FILE's "filter" and "customParam". */
    private static ReportQueryParam reportParam(JSONObject input) {
        ReportQueryParam param = new ReportQueryParam();
        JSONObject filter = input.getJSONObject("filter");
        if (filter != null) {
            for (String key : filter.keySet()) {
                // Read with no key, so whole numbers stay Integers and arrays become collections
                // of no entity type.
                param.getFilter().addFilterItem(key, toValue(null, filter.get(key)));
            }
        }
        JSONObject customParam = input.getJSONObject("customParam");
        if (customParam != null) {
            // Custom parameters keep the values JSON parsed, not read as rows.
            param.getCustomParam().putAll(customParam);
        }
        return param;
    }

    /** A report's print plug-in (the rows of each data source) or analysis plug-in (its rows) on FILE's filter. */
    private static void printReport(String pluginClass, JSONObject input, String[] dataSources) throws ClassNotFoundException {
        // The order matters: a print service plug-in, then a print plug-in, and anything else as
        // an analysis plug-in.
        if (AbstractPrintServicePlugin.class.isAssignableFrom(Class.forName(pluginClass))) {
            for (Map.Entry<String, List<DynamicObject>> rows : Lifecycle.runPrintService(pluginClass, reportParam(input), reportRows(input)).entrySet()) {
                for (DynamicObject row : rows.getValue()) {
                    System.out.println(rows.getKey() + ": " + row);
                }
            }
            return;
        }
        if (AbstractPrintPlugin.class.isAssignableFrom(Class.forName(pluginClass))) {
            ReportQueryParam param = reportParam(input);
            for (Map.Entry<String, List<DataRowSet>> rows : Lifecycle.runPrint(pluginClass, param, param.getCustomParam().get("pkId"),
                    reportRows(input), dataSources).entrySet()) {
                for (DataRowSet row : rows.getValue()) {
                    System.out.println(rows.getKey() + ": " + row);
                }
            }
            return;
        }
        // The analysis plug-in takes FILE's "filter" as JSON text; a FILE without "filter" throws
        // here.
        QingData data = Lifecycle.runAnalysis(pluginClass, input.getJSONObject("filter").toJSONString());
        // dataindex maps each field to its column, so the names are placed by index to print each
        // row's values in column order.
        String[] fields = new String[data.getDataindex().size()];
        for (Map.Entry<String, Integer> field : data.getDataindex().entrySet()) {
            fields[field.getValue()] = field.getKey();
        }
        for (Object[] row : data.getRows()) {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < fields.length; i++) {
                line.append(i == 0 ? "" : ", ").append(fields[i]).append('=').append(row[i]);
            }
            System.out.println(line);
        }
    }

    /** The report's rows as its list shows them, FILE's "rows" (read as rows are), that a print reads. */
    private static List<DynamicObject> reportRows(JSONObject input) {
        List<DynamicObject> rows = new ArrayList<>();
        JSONArray given = input.getJSONArray("rows");
        for (int i = 0; given != null && i < given.size(); i++) {
            // Rows are data objects of the entity "report".
            rows.add(toObject("report", given.getJSONObject(i)));
        }
        return rows;
    }

    /**
     * Another application's call of a "fi"/"cas" service through the host's dispatch: SERVICE is its
     * ServiceFactory name or the class that name stands for; a class that has no name (one the host
     * calls by its class) is called directly. The arguments are FILE's "entity" (when given), "arg"
     * (when given) and the items of "args", each read as the method's parameter takes it (see argument).
     * Prints the answer and the stored rows handed as arguments, after the call.
     */
    @SuppressWarnings("unchecked")
    private static void callService(String service, String method, JSONObject input) throws Throwable {
        String name = service;
        // The service names are read from ServiceFactory's private map of name to class name.
        Field names = ServiceFactory.class.getDeclaredField("serviceMap");
        names.setAccessible(true);
        String className = ((Map<String, String>) names.get(null)).get(service);
        // SERVICE given as a class name of the map is turned back into its name, which the
        // dispatch call needs.
        for (Map.Entry<String, String> known : ((Map<String, String>) names.get(null)).entrySet()) {
            if (known.getValue().equals(service)) {
                name = known.getKey();
                className = service;
            }
        }
        List<Object> given = new ArrayList<>();
        if (input.containsKey("entity")) {
            given.add(input.getString("entity"));
        }
        if (input.containsKey("arg")) {
            given.add(input.get("arg"));
        }
        if (input.containsKey("args")) {
            given.addAll(input.getJSONArray("args"));
        }
        // Neither a known name nor a mapped class, but with a dot: a class the host calls
        // directly. A name without a dot leaves no class, so the arguments go to the dispatch
        // unconverted.
        boolean direct = className == null && service.contains(".");
        Class<?> type = className == null && !direct ? null : Class.forName(direct ? service : className);
        Method called = null;
        Object[] params = given.toArray();
        for (Method candidate : type == null ? new Method[0] : type.getMethods()) {
            // The first method of that name and parameter count whose arguments all convert is
            // called. A conversion that throws moves on to the next overload.
            if (called == null && candidate.getName().equals(method) && candidate.getParameterCount() == given.size()) {
                try {
                    Object[] read = new Object[given.size()];
                    for (int i = 0; i < read.length; i++) {
                        read[i] = argument(null, given.get(i), candidate.getGenericParameterTypes()[i]);
                    }
                    params = read;
                    called = candidate;
                } catch (RuntimeException | ReflectiveOperationException e) {
                    // another method of that name takes other parameters
                }
            }
        }
        Object answer;
        if (direct) {
            if (called == null) {
                throw new NoSuchMethodException(service + "." + method);
            }
            try {
                // A static method is called with no instance; otherwise a new instance is made by
                // its no-argument constructor.
                answer = called.invoke(Modifier.isStatic(called.getModifiers()) ? null : type.getDeclaredConstructor().newInstance(), params);
            } catch (InvocationTargetException e) {
                // The service's own exception is rethrown, not the reflection wrapper.
                throw e.getCause();
            }
        } else {
            // Services are dispatched under the "fi" cloud and the "cas" app.
            answer = DispatchServiceHelper.invokeBizService("fi", "cas", name, method, params);
        }
        // an answer whose class has no toString of its own (a result bean) prints as its JSON
        boolean plain = answer != null && answer.getClass().getMethod("toString").getDeclaringClass() == Object.class;
        System.out.println("answer: " + (plain ? JSON.toJSONString(answer) : answer));
        for (Object param : params) {
            if (param instanceof DynamicObject) {
                System.out.println("arg: " + param);
            }
            if (param instanceof FormView) {
                // what the caller's view was asked to show
                ((FormView) param).getMessages().forEach(System.out::println);
                ((FormView) param).getShownForms().forEach(shown -> System.out.println("shows " + shown));
            }
        }
        show(input);
    }

    /**
     * One argument of svc mode as the parameter of TYPE takes it: {"entity": E, "id": N} is the stored
     * row; {"class": CLASS, KEY: VALUE ...} a map of that class (the CommonParam a step takes); an
     * array a list, or an array where the parameter is one (stored rows where it is untyped:
     * DynamicObject[]); another object a map; a text or number the
     * parameter's kind (an enum's name, a date, a Long ...), or where it is untyped as FILE's rows read it
     * under KEY (an id a Long, "yyyy-MM-dd" a date ...); a text parameter takes an object as JSON text.
     */
    private static Object argument(String key, Object value, Type type) throws ReflectiveOperationException {
        Class<?> raw = TypeUtils.getClass(type);
        // A text parameter takes an object or array as its JSON text; null passes through for
        // every type.
        if (value == null || raw == String.class) {
            return value == null || value instanceof String ? value : JSON.toJSONString(value);
        }
        // Both "entity" and "id" make a reference, loaded from the store.
        if (value instanceof JSONObject && ((JSONObject) value).containsKey("entity") && ((JSONObject) value).containsKey("id")) {
            return BusinessDataServiceHelper.loadSingle(((JSONObject) value).getLong("id"), ((JSONObject) value).getString("entity"));
        }
        // A copy, so removing "class" does not change FILE's object.
        JSONObject json = value instanceof JSONObject ? new JSONObject(new LinkedHashMap<>((JSONObject) value)) : null;
        boolean longs = false;
        if (json != null && json.containsKey("class")) {
            String named = (String) json.remove("class");
            // "java.lang.Long[]" names an array of that class
            raw = named.endsWith("[]") ? java.lang.reflect.Array.newInstance(Class.forName(named.substring(0, named.length() - 2)), 0).getClass() : Class.forName(named);
            type = raw;
            // Only an array or collection class with "items" takes them; any other class is built
            // from the object's keys.
            if (json.containsKey("items") && (raw.isArray() || Collection.class.isAssignableFrom(raw))) {
                // an array or collection of that class holds its items, whole numbers as Long
                value = json.getJSONArray("items");
                json = null;
                longs = true;
            }
        }
        // An object for a view parameter becomes the caller's view.
        if (json != null && raw == kd.bos.form.IFormView.class) {
            return callerView(json);
        }
        if (value instanceof JSONArray && raw == DynamicObjectCollection.class) {
            // rows typed as FILE's entries are
            return toValue(key == null ? "entry" : key, value);
        }
        // An untyped parameter (Object) also takes an object as a map.
        if (json != null && (Map.class.isAssignableFrom(raw) || raw == Object.class)) {
            @SuppressWarnings("unchecked")
            Map<Object, Object> map = raw.isInterface() || raw == Object.class ? new LinkedHashMap<>() : (Map<Object, Object>) raw.getDeclaredConstructor().newInstance();
            // Without type arguments, keys are Strings and values untyped.
            Type[] kinds = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : new Type[] {String.class, Object.class};
            for (String name : json.keySet()) {
                map.put(argument(null, name, kinds[0]), argument(name, json.get(name), kinds[1]));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            // Rows: a non-empty array whose items are all objects with "entity". An empty array is
            // never rows.
            boolean rows = !array.isEmpty() && array.stream().allMatch(item -> item instanceof JSONObject && ((JSONObject) item).containsKey("entity"));
            // An untyped parameter takes rows as a DynamicObject[].
            if (raw.isArray() || raw == Object.class && rows) {
                Class<?> kind = raw.isArray() ? raw.getComponentType() : DynamicObject.class;
                Object items = java.lang.reflect.Array.newInstance(kind, array.size());
                for (int i = 0; i < array.size(); i++) {
                    java.lang.reflect.Array.set(items, i, argument(key, array.get(i), kind));
                }
                return items;
            }
            Type kind = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
            // A type that ArrayList fits (List, Collection, Object) gets an ArrayList; another
            // interface or abstract type, such as Set, a LinkedHashSet; a concrete class its own
            // no-argument constructor.
            @SuppressWarnings("unchecked")
            Collection<Object> items = raw.isAssignableFrom(ArrayList.class) ? new ArrayList<>() : raw.isInterface() || Modifier.isAbstract(raw.getModifiers())
                    ? new LinkedHashSet<>() : (Collection<Object>) raw.getDeclaredConstructor().newInstance();
            for (Object item : array) {
                Object read = argument(key, item, kind);
                // Integers become Longs only for the items of a "class" object.
                items.add(longs && read instanceof Integer ? Long.valueOf((Integer) read) : read);
            }
            return items;
        }
        // Enums and java.* classes are never built from a constructor; they go to TypeUtils.cast
        // below.
        for (Constructor<?> made : raw.isEnum() || raw.getName().startsWith("java.") ? new Constructor<?>[0] : raw.getConstructors()) {
            // The first public constructor of one primitive or text parameter is used, in the
            // order reflection lists them.
            if (made.getParameterCount() == 1 && (made.getParameterTypes()[0].isPrimitive() || made.getParameterTypes()[0] == String.class)) {
                // a value of the one field an object is made of (a voucher of its id)
                return made.newInstance(argument(key, value, made.getGenericParameterTypes()[0]));
            }
        }
        return raw == Object.class ? toValue(key, value) : TypeUtils.cast(value, type, ParserConfig.getGlobalInstance());
    }

    /** The view of the caller's form ({"formId": F, "pageId": P, "data": {...}}) handed to a service: a view of no main page, that records what it is asked to show. */
    private static FormView callerView(JSONObject json) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(json.getString("formId"));
        if (json.containsKey("pageId")) {
            parameter.setPageId(json.getString("pageId"));
        }
        JSONObject data = json.getJSONObject("data");
        // No main view: a service that looks for the main page finds none.
        return new FormView(parameter, new host.FormModel(toObject(parameter.getFormId(), data == null ? new JSONObject() : data))) {
            @Override
            public kd.bos.form.IFormView getMainView() {
                return null;
            }
        };
    }

    /**
     * The import of FILE's rows ("bills", or the one row "data") as the import file gives them: a
     * referenced stored row becomes its plain values (number, name ...). An IImportPlugin checks
     * each row (beforeImportData), a BatchImportPlugin the whole batch (importBatch); the option
     * is FILE's "option" (importtype, KeyFields ...). Prints each row as imported or refused.
     */
    private static void importRows(String pluginClass, String entity, JSONObject input) throws ReflectiveOperationException {
        // "bills" gives several rows; otherwise the one row "data".
        JSONArray rows = input.containsKey("bills") ? input.getJSONArray("bills") : new JSONArray(Collections.<Object>singletonList(input.get("data")));
        // FILE's option object is used as the map itself, so the defaults below are put into it.
        Map<String, Object> option = input.containsKey("option") ? input.getJSONObject("option") : new HashMap<String, Object>();
        Object plugin = Class.forName(pluginClass).getDeclaredConstructor().newInstance();
        // Runs only for a form plug-in; a fresh set of controls is made for each row.
        for (int i = 0; plugin instanceof IFormPlugin && i < rows.size(); i++) {
            // a bill form's plug-in: each row fills a new bill on the form (initImportData, afterImportData), printed as the form holds it
            Map<String, Control> controls = new HashMap<>();
            JSONObject controlClasses = input.getJSONObject("controls");
            for (String key : controlClasses == null ? new ArrayList<String>() : controlClasses.keySet()) {
                controls.put(key, control(controlClasses.get(key)));
            }
            // The form gets the row both as a data object and as the plain values an import file
            // gives.
            FormView view = Lifecycle.importBill(pluginClass, entity, controls, toObject(entity, rows.getJSONObject(i)), (JSONObject) importValue(rows.get(i)));
            System.out.println("row " + (i + 1) + " imported: " + view.getModel().getDataEntity());
            view.getMessages().forEach(message -> System.out.println("  " + message));
        }
        if (plugin instanceof IFormPlugin) {
            show(input);
            return;
        }
        List<ImportBillData> batch = new ArrayList<>();
        ImportLogger logger = new ImportLogger();
        for (int i = 0; i < rows.size(); i++) {
            // References to stored rows are replaced by the rows' plain values, as the file has
            // them.
            JSONObject row = (JSONObject) importValue(rows.get(i));
            if (plugin instanceof IImportPlugin) {
                // Logs are kept by the row's number from 1, the same key used for the batch and
                // for printing.
                List<ImportLogger.ImportLog> logs = logger.getLogCache().computeIfAbsent(i + 1, k -> new ArrayList<>());
                // A false from beforeImportData fails every log of that row; a row refused without
                // any log is not marked failed.
                if (!((IImportPlugin) plugin).beforeImportData(row, option, logs)) {
                    logs.forEach(ImportLogger.ImportLog::fail);
                }
            }
            // the host's start index is the bill's row of the file (from 1), its data index the bill's place (from 0);
            // its mapping ties each column of the file to the entity's property of that key
            ImportEntityMapping mapping = new ImportEntityMapping();
            // Only columns that name a property of the entity are mapped; others stay in the row
            // data unmapped.
            Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> fields = DataStore.type(entity).getAllFields();
            for (String column : row.keySet()) {
                if (fields.containsKey(column)) {
                    mapping.getCols().put(column, new ImportEntityMapping.ColInfo(fields.get(column)));
                }
            }
            batch.add(new ImportBillData(row, i + 1, i, mapping));
        }
        if (plugin instanceof BatchImportPlugin) {
            BatchImportPlugin.ImportContext context = new BatchImportPlugin.ImportContext();
            // Defaults apply only when FILE gives no "option" at all; an option that omits
            // importtype gets no default.
            if (!input.containsKey("option")) {
                // no option chosen: the host takes the plug-in's default import type and key fields
                String type = ((BatchImportPlugin) plugin).getDefaultImportType();
                String keys = ((BatchImportPlugin) plugin).getDefaultKeyFields();
                if (type != null) {
                    option.put("importtype", type);
                }
                if (keys != null) {
                    option.put("KeyFields", keys);
                }
            }
            context.getOption().putAll(option);
            ((BatchImportPlugin) plugin).setContext(context);
            ((BatchImportPlugin) plugin).importBatch(batch, logger);
        }
        List<ImportLogger.ImportLog> afterLogs = new ArrayList<>();
        if (plugin instanceof IImportPlugin) {
            // after the batch the host tells the plug-in of the imported rows' pks (it stores none itself here)
            ((IImportPlugin) plugin).afterImportData(new ArrayList<>(), afterLogs);
        }
        for (ImportBillData row : batch) {
            // A row without logs prints with none.
            List<ImportLogger.ImportLog> logs = logger.getLogCache().getOrDefault(row.getStartIndex(), new ArrayList<>());
            System.out.println("row " + row.getStartIndex() + (logger.isFailed(row.getStartIndex()) ? " refused" : " imported")
                    + ": " + new LinkedHashMap<>(row.getData()));
            logs.forEach(log -> System.out.println("  " + log.getMessage()));
        }
        afterLogs.forEach(log -> System.out.println("after import: " + log.getMessage()));
        show(input);
    }

    private static Object importValue(Object value) {
        if (value instanceof JSONArray) {
            JSONArray rows = new JSONArray();
            ((JSONArray) value).forEach(row -> rows.add(importValue(row)));
            return rows;
        }
        if (!(value instanceof JSONObject)) {
            return value;
        }
        JSONObject json = (JSONObject) value;
        // A reference to a stored row is replaced by that row's values.
        DynamicObject stored = json.containsKey("entity") && json.containsKey("id") ? DataStore.byId(json.getString("entity"), json.getLong("id")) : null;
        JSONObject row = new JSONObject(true);
        for (Map.Entry<String, Object> field : stored == null ? json.entrySet() : stored.getValues().entrySet()) {
            // The stored row's own references and entries are dropped, leaving its plain values
            // only.
            if (stored == null || !(field.getValue() instanceof DynamicObject || field.getValue() instanceof DynamicObjectCollection)) {
                // an import file gives a multilingual value (a name) as its text
                Object text = field.getValue() instanceof kd.bos.dataentity.entity.ILocaleString ? ((kd.bos.dataentity.entity.ILocaleString) field.getValue()).getLocaleValue() : field.getValue();
                row.put(field.getKey(), stored == null ? importValue(field.getValue()) : text);
            }
        }
        return row;
    }

    /** Reads FILE, puts its "store" rows in the store and saves its "appparams". */
    /**
     * Converts FILE's "bills" of SOURCE into TARGET bills by the stored rule FILE's "rule" names (else
     * the enabled default rule of the pair), saving them when FILE's "save" is true; prints the result
     * and the target bills.
     */
    private static void push(String source, String target, JSONObject input) {
        // The source bills are converted as if the user had selected them in the source list.
        kd.bos.entity.botp.runtime.PushArgs push = new kd.bos.entity.botp.runtime.PushArgs();
        push.setSourceEntityNumber(source);
        push.setTargetEntityNumber(target);
        // A FILE without "rule" leaves the rule id null.
        push.setRuleId(input.getString("rule"));
        JSONArray rows = input.getJSONArray("bills");
        for (int i = 0; rows != null && i < rows.size(); i++) {
            DynamicObject bill = toObject(source, rows.getJSONObject(i));
            // Each source bill is stored first, so the conversion can load it by pk.
            DataStore.put(source, bill);
            push.getSelectedRows().add(new ListSelectedRow(bill.getPkValue()));
        }
        // "save" true saves the targets; otherwise they are only made.
        kd.bos.entity.botp.runtime.ConvertOperationResult result = input.getBooleanValue("save")
                ? kd.bos.servicehelper.botp.ConvertServiceHelper.pushAndSave(push) : kd.bos.servicehelper.botp.ConvertServiceHelper.push(push);
        System.out.println("success: " + result.isSuccess());
        if (result.getMessage() != null) {
            System.out.println("message: " + result.getMessage());
        }
        for (kd.bos.entity.botp.runtime.SourceBillReport report : result.getBillReports()) {
            System.out.println("error: " + report.getFailMessage());
        }
        for (DynamicObject made : result.loadTargetDataObjects(null, DataStore.type(target))) {
            System.out.println("target " + target + ": " + made);
        }
        show(input);
    }

    private static JSONObject read(String file) throws IOException {
        // FILE is read as UTF-8.
        JSONObject input = JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        JSONObject store = input.getJSONObject("store");
        if (store != null) {
            for (String entity : store.keySet()) {
                JSONArray rows = store.getJSONArray(entity);
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = toObject(entity, rows.getJSONObject(i));
                    // A row with the same id already stored under another entity name is the same
                    // row seen through another entity.
                    DynamicObject same = DataStore.stored(row);
                    if (same != null && !entity.equals(same.getDataEntityType().getName())) {
                        // a row given again under another name of the same rows (a view, see host.BeiApp) adds its values
                        row.getValues().forEach(same::set);
                        continue;
                    }
                    // Rows are stored in file order, so a row can refer by {"entity", "id"} only
                    // to one already stored. Later ones are linked in the second pass.
                    DataStore.put(entity, row);
                }
            }
            // The second pass runs after every entity is stored, so references to rows given later
            // in the file resolve.
            for (String entity : store.keySet()) {
                for (DynamicObject row : DataStore.rows(entity)) {
                    link(row);
                }
            }
        }
        // App parameters are saved after the store is filled.
        JSONObject appParams = input.getJSONObject("appparams");
        if (appParams != null) {
            for (String appId : appParams.keySet()) {
                JSONObject orgs = appParams.getJSONObject(appId);
                for (String orgId : orgs.keySet()) {
                    // an application given by its number is the application of that number's id
                    SystemParamServiceHelper.saveAppParameter(AppMetadataCache.getAppInfo(appId).getId(), SystemParameterHelper.viewType, Long.valueOf(orgId), 0L, orgs.getJSONObject(orgId));
                }
            }
        }
        return input;
    }

    /** Points the bare references of a stored row ({"entity": E, "id": N} read before row N was stored) at the stored rows. */
    private static void link(DynamicObject row) {
        for (Map.Entry<String, Object> value : row.getValues().entrySet()) {
            if (value.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject item : (DynamicObjectCollection) value.getValue()) {
                    link(item);
                }
            } else if (value.getValue() instanceof DynamicObject) {
                DynamicObject reference = (DynamicObject) value.getValue();
                // Only a bare reference, one holding nothing but its id, is replaced; a reference
                // with values of its own stays as given.
                DynamicObject stored = reference.getValues().keySet().equals(Collections.singleton("id")) ? DataStore.stored(reference) : null;
                if (stored != null) {
                    value.setValue(stored);
                }
            }
        }
    }

    private static DynamicObject toObject(String entity, JSONObject json) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (String key : json.keySet()) {
            // Example: "payeetype": "bd_supplier" makes payee a reference key, whatever order the
            // two keys come in.
            if (json.get(key + "type") instanceof String) {
                // a field whose entity another field names (payee and payeetype) refers to a row
                REFERENCES.add(key);
            }
            // "entity" only names the row's entity and is not a field.
            if (!"entity".equals(key)) {
                object.set(key, toValue(key, json.get(key)));
            }
        }
        return object;
    }

    private static Object toValue(String key, Object value) {
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            String entity = json.getString("entity");
            if (entity != null && key != null) {
                REFERENCES.add(key);
            }
            // Exactly "entity" and "id" make a reference; one not yet stored becomes a bare object
            // holding that id, which read later links.
            if (entity != null && json.size() == 2 && json.containsKey("id")) {
                DynamicObject stored = DataStore.byId(entity, json.getLong("id"));
                if (stored != null) {
                    return stored;
                }
            }
            // An object without "entity" is a row of the entity its key names, such as an entry's
            // row.
            return toObject(entity == null ? key : entity, json);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            // The collection is typed by the key's entity; items that are not objects are dropped.
            DynamicObjectCollection rows = new DynamicObjectCollection(key == null ? null : DataStore.type(key), null);
            for (int i = 0; i < array.size(); i++) {
                Object item = toValue(key, array.get(i));
                if (item instanceof DynamicObject) {
                    rows.add((DynamicObject) item);
                }
            }
            return rows;
        }
        if (value instanceof String) {
            return toValue((String) value);
        }
        // Case is ignored, and any key ending in "id" or "pk" counts: currencyId: 1 gives 1L.
        if (value instanceof Integer && key != null && (key.toLowerCase().matches("(.*id|.*pk)") || REFERENCES.contains(key))) {
            // a whole number keeps the type the code reads (int); ids and references are Long
            return ((Integer) value).longValue();
        }
        return value;
    }

    /** A text as the user typed it: a stored row ("bd_currency:1"), a date, an amount ("12.50"), a check box's true or false, or a text (a combo's "1"). */
    private static Object toValue(String text) {
        // Two or more stored rows joined by commas, such as bos_org:1,bos_org:2, give an array. A
        // single one is handled next.
        if (text.matches("[a-z][a-z0-9_]*:\\d+(,[a-z][a-z0-9_]*:\\d+)+")) {
            // several stored rows: a multi-select base data field's choice
            List<Object> rows = new ArrayList<>();
            for (String row : text.split(",")) {
                rows.add(toValue(row));
            }
            return rows.toArray();
        }
        // A row that is not stored falls through, and the text is returned as typed.
        if (text.matches("[a-z][a-z0-9_]*:\\d+")) {
            int colon = text.indexOf(':');
            DynamicObject stored = DataStore.byId(text.substring(0, colon), Long.valueOf(text.substring(colon + 1)));
            if (stored != null) {
                return stored;
            }
        }
        if (text.matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            try {
                // The parse is lenient, so 2024-02-30 reads as 2024-03-01. A time part switches to
                // the longer pattern.
                return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
            } catch (ParseException e) {
                return text;
            }
        }
        // A decimal point is needed: "12.50" is an amount of scale 2, while "12" stays text.
        if (text.matches("-?\\d+\\.\\d+")) {
            return new BigDecimal(text);
        }
        // Only lower-case true and false are check-box states; "True" stays text.
        if ("true".equals(text) || "false".equals(text)) {
            // a check box's state
            return Boolean.valueOf(text);
        }
        return text;
    }
}
