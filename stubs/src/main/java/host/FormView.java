// Stand-in for the host platform: the plain view of a form: it records what it is asked to show (messages, forms, visibility, enabled state) and hands out its controls by key.
package host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.cache.PageCache;

/**
 * The view of a form opened by {@link Lifecycle#openForm}. What the plug-ins ask it to show is kept
 * in {@link #getMessages()}, {@link #getShownForms()}, {@link #getVisible()}, {@link #getEnabled()}
 * and the other getters, for the caller to read. {@link #invokeOperation} runs the operation as the
 * form's button would (see {@link Lifecycle#doOperation}).
 */
public class FormView implements IFormView {
    private final String pageId;
    private final FormShowParameter formShowParameter;
    private final IDataModel model;
    private final IPageCache pageCache;
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<String, FormView> shownPages = new HashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final List<String> updated = new ArrayList<>();
    private final List<ConfirmCallBackListener> confirms = new ArrayList<>();
    private final List<Runnable> signatures = new ArrayList<>();
    private IFormView parentView;
    private OperationStatus status;
    private Object returnData;
    private boolean closed;

    public FormView(FormShowParameter formShowParameter, IDataModel model) {
        this.formShowParameter = formShowParameter;
        this.model = model;
        this.pageId = formShowParameter.getPageId();
        this.pageCache = new PageCache(pageId);
        this.status = formShowParameter.getStatus();
        // a view always has its client proxy; no client here, so its calls do nothing
        services.put(kd.bos.form.IClientViewProxy.class, new kd.bos.form.IClientViewProxy() { });
    }

    /** The plug-ins of this form, in the order the host calls them. */
    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    /** Gives the control for a key, e.g. a typed control (an EntryGrid, a BasedataEdit) that the plug-ins cast to. */
    public void putControl(String key, Control control) {
        control.setKey(key);
        controls.put(key, control);
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    /** Messages, notifications and confirmations asked for, each as "kind: text". */
    public List<String> getMessages() {
        return messages;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** Last visibility asked for, by control key. */
    public Map<String, Boolean> getVisible() {
        return visible;
    }

    /** Last enabled state asked for, by control key ("key#row" for an entry row). */
    public Map<String, Boolean> getEnabled() {
        return enabled;
    }

    /** The texts the plug-ins set on the form's labels, by control key. */
    public Map<String, String> getLabelTexts() {
        Map<String, String> texts = new TreeMap<>();
        for (Control control : controls.values()) {
            if (control instanceof Label && ((Label) control).getText() != null) {
                texts.put(control.getKey(), ((Label) control).getText());
            }
        }
        return texts;
    }

    /** The filters that the plug-ins set on the form's list controls, by control key. */
    public Map<String, String> getControlFilters() {
        Map<String, String> filters = new TreeMap<>();
        for (Control control : controls.values()) {
            if (control instanceof kd.bos.list.BillList && ((kd.bos.list.BillList) control).getFilter() != null) {
                filters.put(control.getKey(), String.valueOf(((kd.bos.list.BillList) control).getFilter()));
            }
        }
        return filters;
    }

    /** The items the plug-ins set on the form's combo boxes ("value caption"), by control key. */
    public Map<String, List<String>> getListItems() {
        Map<String, List<String>> items = new TreeMap<>();
        for (Control control : controls.values()) {
            if (control instanceof kd.bos.form.field.ComboEdit && !((kd.bos.form.field.ComboEdit) control).getComboItems().isEmpty()) {
                List<String> texts = new ArrayList<>();
                for (kd.bos.form.field.ComboItem item : ((kd.bos.form.field.ComboEdit) control).getComboItems()) {
                    texts.add(item.getValue() + (item.getCaption() == null ? "" : " " + item.getCaption().getLocaleValue()));
                }
                items.put(control.getKey(), texts);
            }
        }
        return items;
    }

    /** The content the plug-ins set on the form's Html controls, by control key. */
    public Map<String, String> getHtmlContents() {
        Map<String, String> contents = new TreeMap<>();
        for (Control control : controls.values()) {
            if (control instanceof kd.bos.form.control.Html && ((kd.bos.form.control.Html) control).getConent() != null) {
                contents.put(control.getKey(), ((kd.bos.form.control.Html) control).getConent());
            }
        }
        return contents;
    }

    public List<String> getUpdated() {
        return updated;
    }

    /** The client's answers to the signatures asked of it (each hands its listener the signature), which Lifecycle.sign gives. */
    public List<Runnable> getSignatures() {
        return signatures;
    }

    /** The confirmation boxes asked for, whose answer the caller may give with Lifecycle.confirm. */
    public List<ConfirmCallBackListener> getConfirms() {
        return confirms;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    public String getPageId() {
        return pageId;
    }

    public String getEntityId() {
        return formShowParameter.getFormId();
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public IDataModel getModel() {
        return model;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public IFormView getParentView() {
        return parentView;
    }

    public IFormView getMainView() {
        return parentView == null ? this : parentView.getMainView();
    }

    /** This view, a page that this one showed (without its plug-ins), or one of the parent views', by page id; else null. */
    public IFormView getView(String pageId) {
        IFormView shown = this.pageId.equals(pageId) ? this : shownPage(pageId);
        return shown != null ? shown : parentView != null ? parentView.getView(pageId) : null;
    }

    public IFormView getViewNoPlugin(String pageId) {
        IFormView view = getView(pageId);
        return view != null ? view : shownPage(pageId);
    }

    /**
     * The page of a form that this one showed (a list shown in a tab), without its plug-ins: its show
     * parameter, and for a list its list control "billlistap" of the bills' form; null when no form
     * shown here has that page id.
     */
    public FormView shownPage(String pageId) {
        for (FormShowParameter parameter : shownForms) {
            if (parameter.getPageId().equals(pageId)) {
                return shownPages.computeIfAbsent(pageId, k -> {
                    FormView page = new FormView(parameter, new FormModel(new kd.bos.dataentity.entity.DynamicObject(DataStore.type(parameter.getFormId()))));
                    page.setParentView(this);
                    if (parameter instanceof kd.bos.list.ListShowParameter) {
                        kd.bos.list.BillList list = new kd.bos.list.BillList();
                        list.setEntityId(((kd.bos.list.ListShowParameter) parameter).getBillFormId());
                        page.putControl("billlistap", list);
                    }
                    return page;
                });
            }
        }
        return null;
    }

    /** The page last shown in the container of the given key (a tab page), without its plug-ins; null when none. */
    public FormView shownIn(String targetKey) {
        FormView page = null;
        for (FormShowParameter parameter : shownForms) {
            if (targetKey.equals(parameter.getOpenStyle().getTargetKey())) {
                page = shownPage(parameter.getPageId());
            }
        }
        return page;
    }

    /** The controls handed out so far. */
    public java.util.Collection<Control> getControls() {
        return controls.values();
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = new Control();
            control.setKey(key);
            controls.put(key, control);
        }
        if (control instanceof kd.bos.form.field.FieldEdit && ((kd.bos.form.field.FieldEdit) control).getProperty() == null) {
            // a field's editor hands out the property of the field it edits
            ((kd.bos.form.field.FieldEdit) control).setProperty(model.getProperty(key));
        }
        return (T) control;
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        return (T) services.get(type);
    }

    public void addService(Class<?> type, Object service) {
        services.put(type, service);
    }

    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + rowIndex, enable);
        }
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public void updateView() {
        updated.add("");
    }

    public void updateView(String key) {
        updated.add(key);
    }

    public void updateView(String key, int rowIndex) {
        updated.add(key + "#" + rowIndex);
    }

    /**
     * Only the key is recorded. The metadata is not applied to the control here, as it would be on
     * the platform's client.
     */
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        updated.add(key);
    }

    public void refresh() {
        updated.add("");
    }

    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    /**
     * Closes the form as the host does: the plug-ins hear beforeClosed first, and one that cancels it keeps the form open.
     * A bill form with the data-changed check left on and its data changed asks the user whether to save (a confirmation,
     * {@link #CLOSE_CHECK}) and the form stays open until the answer: yes saves and closes, no closes, cancel stays.
     * One that handed its data back to its parent (a dialog's OK) has nothing of its own to save: it closes.
     */
    public void close() {
        kd.bos.form.events.BeforeClosedEvent event = new kd.bos.form.events.BeforeClosedEvent(this);
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin instanceof kd.bos.form.plugin.AbstractFormPlugin) {
                ((kd.bos.form.plugin.AbstractFormPlugin) plugin).beforeClosed(event);
            }
        }
        closed = !event.isCancel();
        if (closed && this instanceof kd.bos.bill.IBillView && event.isCheckDataChange() && model != null && model.getDataChanged()
                && returnData == null) {
            closed = false;
            showConfirm("数据已修改，是否保存？", MessageBoxOptions.YesNoCancel, new ConfirmCallBackListener(CLOSE_CHECK));
        }
    }

    /** The callback id of the question whether to save a changed form on closing. */
    public static final String CLOSE_CHECK = "host_closecheck";

    /** The user's answer to the question on closing: yes saves (and closes when the save succeeds), no closes. */
    void closeAnswered(kd.bos.form.MessageBoxResult answer) {
        if (answer == kd.bos.form.MessageBoxResult.Yes) {
            OperationResult saved = invokeOperation("save");
            closed = saved != null && saved.isSuccess();
        } else if (answer == kd.bos.form.MessageBoxResult.No) {
            closed = true;
        }
    }

    public void returnDataToParent(Object data) {
        returnData = data;
    }

    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** Runs the operation as its button does; the messages record it as "invoked KEY: ...", and a failed one's result is shown. */
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        OperationResult result = Lifecycle.doOperation(this, operateKey, option);
        messages.add("invoked " + operateKey + ": " + (result == null ? "cancelled" : "success: " + result.isSuccess()));
        if (result != null && !result.isSuccess()) {
            showOperationResult(result);
        }
        return result;
    }

    public void showOperationResult(OperationResult result) {
        messages.add("operation result: " + result);
    }

    public void showMessage(String message) {
        messages.add("message: " + message);
    }

    /**
     * The message type is dropped in this stub, so an error and a warning are recorded alike,
     * while the platform shows the box according to its type.
     */
    public void showMessage(String message, String detail, MessageTypes type) {
        messages.add("message: " + message + (detail == null ? "" : " (" + detail + ")"));
    }

    public void showTipNotification(String message) {
        messages.add("tip: " + message);
    }

    public void showTipNotification(String message, Integer duration) {
        // The duration is ignored in this stub, while the platform shows the tip for that long
        // before hiding it.
        showTipNotification(message);
    }

    public void showErrorNotification(String message) {
        messages.add("error: " + message);
    }

    public void showSuccessNotification(String message) {
        messages.add("success: " + message);
    }

    public void showSuccessNotification(String message, Integer duration) {
        // The duration is ignored here as well, while the platform shows the success notice for
        // that long.
        showSuccessNotification(message);
    }

    public void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(message, options, null);
    }

    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        messages.add("confirm: " + message);
        if (listener != null) {
            confirms.add(listener);
        }
    }

    /**
     * The confirm type and the button captions are ignored in this stub, while the platform shows
     * the box with those buttons.
     */
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttons) {
        showConfirm(message, options, listener);
    }

    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener) {
        showConfirm(message + (detail == null ? "" : " (" + detail + ")"), options, listener);
    }

    public void showConfirm(String message, List<String> details, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttons) {
        showConfirm(message + (details == null || details.isEmpty() ? "" : " " + details), options, listener);
    }

    public void showFieldTip(FieldTip fieldTip) {
        messages.add("field tip: " + fieldTip);
    }

    public void showPictureView(String[] urls, int index) {
        messages.add("pictures: " + java.util.Arrays.toString(urls));
    }

    /**
     * In this stub this shows nothing, while the platform covers the page with a loading mask and
     * the text until hideLoading.
     */
    public void showLoading(LocaleString text) {
    }

    public void hideLoading() {
    }

    public void openUrl(String url) {
        messages.add("url: " + url);
    }

    public void download(String url) {
        messages.add("download: " + url);
    }

    public void sendFormAction(IFormView view) {
    }
}
