package kd.fi.cas.example;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.helper.SystemParameterHelper;

/**
 * Runs a plug-in the way the host does, on the host stand-in (package host of stubs):
 * <pre>
 *   op     CLASS ENTITY OPERATION FILE    the operation plug-in's lifecycle on the bills of FILE
 *   form   CLASS FORMID FILE [FIELD=VALUE ...]   opens the form on FILE's data entity, sets the fields
 *   report CLASS FILE                     the report list-data plug-in's query with FILE's filter
 *   task   CLASS FILE                     the task's execute with FILE's parameters
 * </pre>
 * FILE is JSON: "store" (rows by entity, put in the store first), "appparams" (app id, org id, key:
 * value, saved before the run), and "bills" + "option" (op), "data" + "controls" (form: control
 * classes by key), "filter" + "customParam" (report), "params" (task); in op and task, "show" names
 * entities whose stored rows are printed after it. In rows, an object is a referenced row: {"entity": "bd_currency", "id": 1} is the stored
 * row (also one stored later in "store"), other objects become data objects of their "entity"; an array of objects is an entry; a text
 * "yyyy-MM-dd" is a date, a text "12.50" an amount; a whole number is an Integer, a Long under an id key. A FIELD=VALUE of the form mode is
 * read the same way, and "bd_currency:1" is the stored row.
 */
public final class Start {

    private Start() {
    }

    public static void main(String[] args) throws Throwable {
        if (args.length < 3 || "op".equals(args[0]) && args.length < 5 || "form".equals(args[0]) && args.length < 4) {
            System.out.println("usage: op CLASS ENTITY OPERATION FILE | form CLASS FORMID FILE [FIELD=VALUE ...]"
                    + " | report CLASS FILE | task CLASS FILE");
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
            DataStore.put(entity, bills.toArray(new DynamicObject[0]));
            OperateOption option = OperateOption.create();
            JSONObject variables = input.getJSONObject("option");
            if (variables != null) {
                for (String key : variables.keySet()) {
                    option.setVariableValue(key, variables.getString(key));
                }
            }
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
        } else if ("form".equals(mode)) {
            JSONObject input = read(args[3]);
            String formId = args[2];
            Map<String, Control> controls = new HashMap<>();
            JSONObject controlClasses = input.getJSONObject("controls");
            if (controlClasses != null) {
                for (String key : controlClasses.keySet()) {
                    controls.put(key, (Control) Class.forName(controlClasses.getString(key)).getDeclaredConstructor().newInstance());
                }
            }
            JSONObject data = input.getJSONObject("data");
            DynamicObject dataEntity = toObject(formId, data == null ? new JSONObject() : data);
            FormView view = Lifecycle.openForm(pluginClass, formId, dataEntity, controls);
            for (int i = 4; i < args.length; i++) {
                int eq = args[i].indexOf('=');
                Lifecycle.setValue(view, args[i].substring(0, eq), toValue(args[i].substring(eq + 1)));
            }
            System.out.println("data: " + view.getModel().getDataEntity());
            for (String message : view.getMessages()) {
                System.out.println(message);
            }
            for (FormShowParameter shown : view.getShownForms()) {
                System.out.println("shows " + shown);
            }
            System.out.println("visible: " + view.getVisible());
            System.out.println("enabled: " + view.getEnabled());
        } else if ("report".equals(mode)) {
            JSONObject input = read(args[2]);
            ReportQueryParam param = new ReportQueryParam();
            JSONObject filter = input.getJSONObject("filter");
            if (filter != null) {
                for (String key : filter.keySet()) {
                    param.getFilter().addFilterItem(key, toValue(null, filter.get(key)));
                }
            }
            JSONObject customParam = input.getJSONObject("customParam");
            if (customParam != null) {
                param.getCustomParam().putAll(customParam);
            }
            DataSet rows = Lifecycle.runReport(pluginClass, param);
            String[] fields = rows.getRowMeta().getFieldNames();
            for (Row row : rows) {
                StringBuilder line = new StringBuilder();
                for (String field : fields) {
                    line.append(line.length() == 0 ? "" : ", ").append(field).append('=').append(row.get(field));
                }
                System.out.println(line);
            }
        } else if ("task".equals(mode)) {
            JSONObject input = read(args[2]);
            Map<String, Object> params = new HashMap<>();
            JSONObject given = input.getJSONObject("params");
            if (given != null) {
                params.putAll(given);
            }
            AbstractTask task = Lifecycle.runTask(pluginClass, RequestContext.get(), params);
            System.out.println("task done");
            if (task.getCustomData() != null) {
                for (Map.Entry<String, Object> data : task.getCustomData().entrySet()) {
                    String value = String.valueOf(data.getValue());
                    System.out.println("fed back " + data.getKey() + ": " + (value.length() > 80 ? value.substring(0, 80) + "..." : value));
                }
            }
            show(input);
        } else {
            System.out.println("unknown mode " + mode);
        }
    }

    /** Prints the stored rows of each entity that FILE names under "show". */
    private static void show(JSONObject input) {
        JSONArray show = input.getJSONArray("show");
        for (int i = 0; show != null && i < show.size(); i++) {
            System.out.println("stored " + show.getString(i) + ":");
            for (DynamicObject row : DataStore.rows(show.getString(i))) {
                System.out.println("  " + row);
            }
        }
    }

    /** Reads FILE, puts its "store" rows in the store and saves its "appparams". */
    private static JSONObject read(String file) throws IOException {
        JSONObject input = JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        JSONObject store = input.getJSONObject("store");
        if (store != null) {
            for (String entity : store.keySet()) {
                JSONArray rows = store.getJSONArray(entity);
                for (int i = 0; i < rows.size(); i++) {
                    DataStore.put(entity, toObject(entity, rows.getJSONObject(i)));
                }
            }
            for (String entity : store.keySet()) {
                for (DynamicObject row : DataStore.rows(entity)) {
                    link(row);
                }
            }
        }
        JSONObject appParams = input.getJSONObject("appparams");
        if (appParams != null) {
            for (String appId : appParams.keySet()) {
                JSONObject orgs = appParams.getJSONObject(appId);
                for (String orgId : orgs.keySet()) {
                    SystemParamServiceHelper.saveAppParameter(appId, SystemParameterHelper.viewType, Long.valueOf(orgId), 0L, orgs.getJSONObject(orgId));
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
            if (entity != null && json.size() == 2 && json.containsKey("id")) {
                DynamicObject stored = DataStore.byId(entity, json.getLong("id"));
                if (stored != null) {
                    return stored;
                }
            }
            return toObject(entity == null ? key : entity, json);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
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
        if (value instanceof Integer && key != null && key.toLowerCase().matches("(.*id|.*pk)")) {
            // a whole number keeps the type the code reads (int); ids are Long
            return ((Integer) value).longValue();
        }
        return value;
    }

    /** A text as the user typed it: a stored row ("bd_currency:1"), a date, an amount ("12.50") or a text (a combo's "1"). */
    private static Object toValue(String text) {
        if (text.matches("[a-z][a-z0-9_]*:\\d+")) {
            int colon = text.indexOf(':');
            DynamicObject stored = DataStore.byId(text.substring(0, colon), Long.valueOf(text.substring(colon + 1)));
            if (stored != null) {
                return stored;
            }
        }
        if (text.matches("\\d{4}-\\d{2}-\\d{2}")) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd").parse(text);
            } catch (ParseException e) {
                return text;
            }
        }
        if (text.matches("-?\\d+\\.\\d+")) {
            return new BigDecimal(text);
        }
        return text;
    }
}
