// Stand-in for the host platform: FormShowParameter, what form to show and with which parameters (form id, status, custom parameters, close callback).
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    private String formId;
    private String appId;
    private String caption;
    private static int pages;

    private String pageId = "page" + (++pages);
    private String parentPageId;
    private String parentFormId;
    private Object pkId;
    private OperationStatus status = OperationStatus.ADDNEW;
    private CloseCallBack closeCallBack;
    private OpenStyle openStyle = new OpenStyle();
    private Map<String, Object> customParams = new HashMap<>();
    private final List<String> custPlugins = new ArrayList<>();
    private FormConfig formConfig;
    private boolean listentimerElapsed;
    private final Map<String, Object> clientParams = new HashMap<>();
    private boolean showTitle = true;
    private boolean hasRight;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    /** The parameter the form was shown with: this one. */
    public FormShowParameter getShowParameter() {
        return this;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public void setClientParam(String key, Object value) {
        clientParams.put(key, value);
    }

    /** The form's configuration: the one set, else the plain one the host gives every form (created on first get). */
    public FormConfig getFormConfig() {
        if (formConfig == null) {
            formConfig = new FormConfig();
        }
        return formConfig;
    }

    public void setFormConfig(FormConfig formConfig) {
        this.formConfig = formConfig;
    }

    /** Adds a plug-in (by class name) to the form to be shown. */
    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }

    /** Creates the form's added plug-ins. */
    public List<Object> createPlugin() {
        List<Object> plugins = new ArrayList<>();
        for (String className : custPlugins) {
            try {
                plugins.add(Class.forName(className).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + className, e);
            }
        }
        return plugins;
    }

    public boolean isListentimerElapsed() {
        return listentimerElapsed;
    }

    public void setListentimerElapsed(boolean listentimerElapsed) {
        this.listentimerElapsed = listentimerElapsed;
    }

    /** The parameter is being filled (between beginInit and endInit). */
    public void beginInit() {
    }

    public void endInit() {
    }

    /** The parameter as JSON: form, page, status, caption and custom parameters. */
    public static String toJsonString(FormShowParameter parameter) {
        Map<String, Object> json = new HashMap<>();
        json.put("formId", parameter.getFormId());
        json.put("pageId", parameter.getPageId());
        json.put("status", parameter.getStatus());
        json.put("caption", parameter.getCaption());
        json.put("customParams", parameter.getCustomParams());
        return com.alibaba.fastjson.JSON.toJSONString(json);
    }

    /** The view that shows this form: the plain host view over a new data entity of the form. */
    public IFormView createView() {
        return new host.FormView(this, new host.FormModel(
                kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(formId)));
    }

    @Override
    public String toString() {
        return "form " + formId + (pkId == null ? "" : " pk " + pkId) + (customParams.isEmpty() ? "" : " " + customParams);
    }

    public void setOpenStyle(OpenStyle openStyle) {
        this.openStyle = openStyle;
    }

    /** Sets the status by its number (see OperationStatus.getValue). */
    public void setStatusValue(int statusValue) {
        setStatus(OperationStatus.values()[statusValue]);
    }
}
