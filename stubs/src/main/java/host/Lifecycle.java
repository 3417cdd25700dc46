// Stand-in for the host platform: the plug-in lifecycle runner, which calls a plug-in's events in the order the platform does.
package host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.bill.BillView;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.report.ReportView;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * The host's part in running a plug-in: the platform binds plug-ins to bills and forms, so the
 * caller names the plug-in class. Tests and the example call these static methods.
 *
 * <h3>Operation plug-ins</h3>
 * {@link #runOperation(String, String, String, DynamicObject[], OperateOption)} creates the plug-in
 * and calls, in order: setContext (entity type, operation metadata {"key", "name"}, option),
 * initializeOperationResult, initialize, onPreparePropertys, onAddValidators (the list starts with the
 * operation's own validator, which checks nothing here); then for each validator
 * its context (entity, operation key, option), initializeConfiguration and validate() on the bills still valid (a bill with an Error or FatalError message, or a Warning
 * unless option "ignorewarn" is "true", is dropped; all messages go into the result's
 * getValidateResult()); then beforeExecuteOperationTransaction (setCancel stops the operation),
 * beginOperationTransaction, the operation's own effect on the store
 * ({@link OperationServiceHelper#applyEffect}: save and submit store the bills, delete removes
 * them, submit/unsubmit/audit/unaudit move billstatus, other operations store them as the plug-ins
 * left them; rows the plug-ins saved or deleted themselves during the operation are left as they
 * did), endOperationTransaction, afterExecuteOperationTransaction and onReturnOperation. From
 * beginOperationTransaction to endOperationTransaction is one transaction ({@link TX#savepoint}: run
 * by key inside another operation, it joins that one's and rolls back alone): a runtime exception
 * inside it rolls it back (what plug-ins committed in a requiresNew scope or wrote in a thread task
 * stays), calls rollbackOperation and fails the result with the exception's message. The result is successful when no bill was
 * dropped and no error was added, and getSuccessPkIds() holds the pks of the bills that passed
 * validation, unless the plug-ins set them otherwise. Several plug-ins of one operation (as
 * {@link OperationPlugins} lists them for an operation run by key) each get every event in turn;
 * the bills' references to one stored row are made one object first, as the platform loads them.
 *
 * <h3>Forms, bills and lists</h3>
 * {@link #openForm(String, String, DynamicObject)} gives a {@link FormView} (a ListView for a list
 * plug-in, a ReportView for a report form plug-in, a BillView for a bill plug-in) over a {@link FormModel}
 * holding the data entity, after calling setView, initialize, registerListener, then
 * afterCreateNewData (a data entity without a pk) or afterLoadData, then beforeBindData and
 * afterBindData. After that, a user's actions: {@link #setValue} (the model's setValue: the
 * plug-ins hear propertyChanged), {@link #click}, {@link #itemClick}, {@link #doOperation}
 * (beforeDoOperation, the operation on the model's data entity, afterDoOperation), {@link #closeChild}
 * (closedCallBack) and {@link #confirm} (confirmCallBack). Controls that plug-ins cast to a type are
 * given with {@link FormView#putControl} before opening: use
 * {@link #openForm(String, String, DynamicObject, Map)}.
 *
 * <h3>Reports and tasks</h3>
 * {@link #runReport} calls the report list-data plug-in's query(param, selected tree node) and gives its DataSet;
 * {@link #runPrint} asks a print plug-in for the rows of its data sources on a report's view, and
 * {@link #runAnalysis} an analysis plug-in for its rows;
 * {@link #runTask} calls a task's execute(context, parameters) and gives the task (getCustomData()
 * is what it fed back). A report form's query events run when its "reportfilterap" control
 * (a ReportFilter) is asked to search.
 */
public final class Lifecycle {
    private Lifecycle() {
    }

    // ---------------------------------------------------------------- operations

    /** Runs an operation with one operation plug-in (by class name). */
    public static OperationResult runOperation(String pluginClass, String entity, String operationKey,
            DynamicObject[] bills, OperateOption option) {
        return runOperation((AbstractOperationServicePlugIn) newInstance(pluginClass), entity, operationKey, bills, option);
    }

    /** Runs an operation with the given operation plug-in. */
    public static OperationResult runOperation(AbstractOperationServicePlugIn plugin, String entity,
            String operationKey, DynamicObject[] bills, OperateOption option) {
        return runOperation(Collections.singletonList(plugin), entity, operationKey, bills, option);
    }

    /** Runs an operation with the given operation plug-ins, each event going to each in turn. */
    public static OperationResult runOperation(List<AbstractOperationServicePlugIn> plugins, String entity,
            String operationKey, DynamicObject[] bills, OperateOption option) {
        Set<String> touched = DataStore.watch();
        try {
            return runOperation(plugins, entity, operationKey, bills, option, touched);
        } finally {
            DataStore.unwatch(touched);
        }
    }

    private static OperationResult runOperation(List<AbstractOperationServicePlugIn> plugins, String entity,
            String operationKey, DynamicObject[] bills, OperateOption option, Set<String> touched) {
        // the platform loads an operation's bills together
        DataStore.oneObjectPerRow(java.util.Arrays.asList(bills));
        OperateOption opt = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        Map<String, Object> operateMeta = new HashMap<>();
        operateMeta.put("key", operationKey);
        operateMeta.put("name", operationKey);
        operateMeta.put("type", operationKey);
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs(bills);
        // the operation's own validator from its metadata comes first (its checks are the platform's: none here)
        AbstractValidator own = new AbstractValidator() {
            @Override
            public void validate() {
            }
        };
        own.setEntityKey(entity);
        own.setOperateKey(operationKey);
        own.initializeConfiguration();
        addValidators.addValidator(own);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.setContext(entityType(entity, bills), operateMeta, opt);
            plugin.initializeOperationResult(result);
            plugin.initialize(new InitOperationArgs());
        }
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onPreparePropertys(new PreparePropertysEventArgs());
        }
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onAddValidators(addValidators);
        }

        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (int i = 0; i < bills.length; i++) {
            valid.add(new ExtendedDataEntity(bills[i], i, 0));
            result.getBillNos().put(bills[i].getPkValue(), bills[i].getString("billno"));
        }
        result.setBillCount(bills.length);
        boolean ignoreWarn = "true".equalsIgnoreCase(opt.getVariableValue("ignorewarn"));
        for (AbstractValidator validator : addValidators.getValidators()) {
            if (valid.isEmpty()) {
                break;
            }
            validator.setEntityKey(entity);
            validator.setOperateKey(operationKey);
            validator.setOption(opt);
            validator.initializeConfiguration();
            validator.setDataEntities(valid.toArray(new ExtendedDataEntity[0]));
            validator.validate();
            ValidateResult validateResult = validator.getValidateResult();
            if (validateResult.getAllErrorInfo().isEmpty()) {
                continue;
            }
            result.getValidateResult().addValidateError(validator.getClass().getName(), validateResult);
            Set<Integer> dropped = new LinkedHashSet<>();
            for (OperateErrorInfo info : validateResult.getAllErrorInfo()) {
                if (info.getLevel() == ErrorLevel.Error || info.getLevel() == ErrorLevel.FatalError
                        || info.getLevel() == ErrorLevel.Warning && !ignoreWarn) {
                    dropped.add(indexOf(info, bills));
                }
            }
            valid.removeIf(e -> dropped.contains(e.getDataEntityIndex()));
        }
        boolean allValid = valid.size() == bills.length;

        BeforeOperationArgs before = new BeforeOperationArgs(operationKey, valid);
        // the runner's own outcome first, so that what the plug-ins set themselves stands
        result.setSuccess(allValid);
        List<Object> runnerPks = result.getSuccessPkIds();
        for (ExtendedDataEntity bill : valid) {
            runnerPks.add(bill.getDataEntity().getPkValue());
        }
        List<Object> givenPks = new ArrayList<>(runnerPks);
        for (AbstractOperationServicePlugIn plugin : valid.isEmpty() ? Collections.<AbstractOperationServicePlugIn>emptyList() : plugins) {
            plugin.beforeExecuteOperationTransaction(before);
        }
        if (before.isCancel()) {
            result.setSuccess(false);
            result.setMessage(before.getCancelMessage());
            result.setSuccessPkIds(new ArrayList<>());
        } else if (!valid.isEmpty()) {
            DynamicObject[] done = before.getDataEntities();
            TXHandle tx = TX.savepoint();
            boolean committed = false;
            try {
                BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, done);
                for (AbstractOperationServicePlugIn plugin : plugins) {
                    plugin.beginOperationTransaction(begin);
                }
                done = begin.getDataEntities();
                OperationServiceHelper.applyEffect(operationKey, entity, done, touched);
                for (AbstractOperationServicePlugIn plugin : plugins) {
                    plugin.endOperationTransaction(new EndOperationTransactionArgs(operationKey, done));
                }
                tx.close();
                committed = true;
                if (result.getSuccessPkIds() == runnerPks && runnerPks.equals(givenPks)) {
                    // new bills have their pks now
                    runnerPks.clear();
                    for (DynamicObject bill : done) {
                        runnerPks.add(bill.getPkValue());
                    }
                }
                if (!result.getAllErrorInfo().isEmpty()) {
                    result.setSuccess(false);
                }
                for (AbstractOperationServicePlugIn plugin : plugins) {
                    plugin.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, done));
                }
            } catch (RuntimeException ex) {
                if (!committed) {
                    tx.markRollback();
                    tx.close();
                }
                for (AbstractOperationServicePlugIn plugin : plugins) {
                    plugin.rollbackOperation(new RollbackOperationArgs(operationKey, done));
                }
                result.setSuccess(false);
                result.setMessage(ex.getMessage());
                result.setSuccessPkIds(new ArrayList<>());
                OperateErrorInfo info = new OperateErrorInfo();
                info.setMessage(ex.getMessage());
                result.addErrorInfo(info);
            } finally {
                tx.close();
            }
        }
        if (!result.isSuccess() && result.getMessage() == null) {
            result.setMessage(result.getValidateResult().getMessage());
        }
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onReturnOperation(new ReturnOperationArgs(result));
        }
        return result;
    }

    private static int indexOf(OperateErrorInfo info, DynamicObject[] bills) {
        if (info instanceof kd.bos.entity.validate.ValidationErrorInfo) {
            return ((kd.bos.entity.validate.ValidationErrorInfo) info).getDataEntityIndex();
        }
        for (int i = 0; i < bills.length; i++) {
            if (bills[i].getPkValue().equals(info.getPkValue())) {
                return i;
            }
        }
        return -1;
    }

    private static MainEntityType entityType(String entity, DynamicObject[] bills) {
        if (bills.length > 0 && bills[0].getDynamicObjectType() instanceof MainEntityType) {
            return (MainEntityType) bills[0].getDynamicObjectType();
        }
        return DataStore.type(entity);
    }

    // ---------------------------------------------------------------- forms

    /** Opens a form (bill, list ...) on the data entity with one plug-in (by class name). */
    public static FormView openForm(String pluginClass, String formId, DynamicObject dataEntity) {
        return openForm(pluginClass, formId, dataEntity, Collections.<String, Control>emptyMap());
    }

    /**
     * Opens a form; controls gives typed controls by key (e.g. an EntryGrid) that the plug-in casts to.
     * A bill plug-in gets a BillShowParameter, as the platform shows a bill; a list plug-in a
     * ListShowParameter of the bill formId.
     */
    public static FormView openForm(String pluginClass, String formId, DynamicObject dataEntity,
            Map<String, Control> controls) {
        return openForm(pluginClass, formId, dataEntity, controls, Collections.<String, Object>emptyMap());
    }

    /** Opens a form as {@link #openForm(String, String, DynamicObject, Map)} does, with the custom parameters its opener passes. */
    public static FormView openForm(String pluginClass, String formId, DynamicObject dataEntity,
            Map<String, Control> controls, Map<String, Object> customParams) {
        IFormPlugin plugin = (IFormPlugin) newInstance(pluginClass);
        kd.bos.list.ListShowParameter list = new kd.bos.list.ListShowParameter();
        list.setBillFormId(formId);
        FormShowParameter parameter = plugin instanceof AbstractListPlugin ? list
                : plugin instanceof AbstractBillPlugIn ? new BillShowParameter() : new FormShowParameter();
        parameter.getCustomParams().putAll(customParams);
        return openForm(plugin, formId, dataEntity, controls, parameter);
    }

    /** Opens a form with the given plug-in and show parameter (custom parameters, status ...). */
    public static FormView openForm(IFormPlugin plugin, String formId, DynamicObject dataEntity,
            Map<String, Control> controls, FormShowParameter parameter) {
        parameter.setFormId(formId);
        boolean isNew = isEmptyPk(dataEntity.getPkValue());
        if (parameter.getPkId() == null && !isNew) {
            parameter.setPkId(dataEntity.getPkValue());
        }
        if (!isNew && parameter.getStatus() == OperationStatus.ADDNEW) {
            parameter.setStatus(OperationStatus.EDIT);
        }
        FormModel model = new FormModel(dataEntity);
        FormView view = plugin instanceof AbstractListPlugin ? new ListView(parameter, model)
                : plugin instanceof AbstractReportFormPlugin ? new ReportView(parameter, model)
                : plugin instanceof AbstractBillPlugIn ? new BillView(parameter, model)
                : new FormView(parameter, model);
        for (Map.Entry<String, Control> control : controls.entrySet()) {
            view.putControl(control.getKey(), control.getValue());
        }
        view.getPlugins().add(plugin);
        model.getPlugins().add(plugin);
        plugin.setView(view);
        plugin.initialize();
        plugin.registerListener(new EventObject(view));
        if (isNew) {
            plugin.afterCreateNewData(new EventObject(model));
        } else if (plugin instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) plugin).afterLoadData(new EventObject(model));
        }
        plugin.beforeBindData(new EventObject(view));
        plugin.afterBindData(new EventObject(view));
        return view;
    }

    private static boolean isEmptyPk(Object pk) {
        return pk == null || pk instanceof Number && ((Number) pk).longValue() == 0L || "".equals(pk);
    }

    /** Sets a field as a user would: the plug-ins hear propertyChanged. */
    public static void setValue(FormView view, String field, Object value) {
        view.getModel().setValue(field, value);
    }

    /** Sets a field of an entry row as a user would: the row becomes the entry's current row first. */
    public static void setValue(FormView view, String field, Object value, int rowIndex) {
        if (view.getModel() instanceof FormModel) {
            ((FormModel) view.getModel()).focus(field, rowIndex);
        }
        view.getModel().setValue(field, value, rowIndex);
    }

    /** Clicks a button (or any control) of the form: beforeClick, then click unless cancelled. */
    public static void click(FormView view, String key) {
        Control control = view.getControl(key);
        for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            if (plugin instanceof ClickListener) {
                BeforeClickEvent before = new BeforeClickEvent(control);
                ((ClickListener) plugin).beforeClick(before);
                if (before.isCancel()) {
                    return;
                }
            }
            plugin.click(new EventObject(control));
        }
    }

    /** Clicks an item of a toolbar or menu: beforeItemClick, then itemClick unless cancelled. */
    public static void itemClick(FormView view, String toolbarKey, String itemKey, String operationKey) {
        Control control = view.getControl(toolbarKey);
        for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            if (plugin instanceof ItemClickListener) {
                BeforeItemClickEvent before = new BeforeItemClickEvent(control, itemKey, operationKey);
                ((ItemClickListener) plugin).beforeItemClick(before);
                if (before.isCancel()) {
                    return;
                }
            }
            plugin.itemClick(new ItemClickEvent(control, itemKey, operationKey));
        }
    }

    /**
     * Runs one of the form's operations as its button does: beforeDoOperation (setCancel stops it and
     * gives null), then the operation (OperationServiceHelper.executeOperate) on the model's data
     * entity, or on a list's selected rows ({@link AbstractListView#setSelectedRows}), except
     * "refresh" and "close" which only refresh or close the view; then afterDoOperation.
     */
    public static OperationResult doOperation(FormView view, String operateKey, OperateOption option) {
        OperateOption opt = option == null ? OperateOption.create() : option;
        FormOperate operate = new FormOperate(operateKey, opt, view);
        for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
            if (view instanceof AbstractListView) {
                before.setListSelectedData(((AbstractListView) view).getSelectedRows());
            }
            plugin.beforeDoOperation(before);
            if (before.isCancel()) {
                if (before.getCancelMessage() != null) {
                    view.getMessages().add("cancelled: " + before.getCancelMessage());
                }
                return null;
            }
        }
        OperationResult result;
        if ("refresh".equals(operateKey)) {
            view.refresh();
            result = new OperationResult();
        } else if ("close".equals(operateKey)) {
            view.close();
            result = new OperationResult();
        } else if (view instanceof AbstractListView) {
            List<Object> pks = new ArrayList<>();
            for (ListSelectedRow row : ((AbstractListView) view).getSelectedRows()) {
                pks.add(row.getPrimaryKeyValue());
            }
            result = OperationServiceHelper.executeOperate(operateKey, view.getEntityId(), pks.toArray(), operate.getOption());
        } else {
            result = OperationServiceHelper.executeOperate(operateKey, view.getEntityId(),
                    new DynamicObject[] {view.getModel().getDataEntity()}, operate.getOption());
        }
        for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            plugin.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result));
        }
        return result;
    }

    /** A form that this one showed was closed: closedCallBack with its action id and returned data. */
    public static void closeChild(FormView view, String actionId, Object returnData) {
        for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            plugin.closedCallBack(new ClosedCallBackEvent(view, actionId, returnData));
        }
    }

    /** The user answered a confirmation box: confirmCallBack with its callback id and the answer. */
    public static void confirm(FormView view, String callBackId, MessageBoxResult answer) {
        for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            plugin.confirmCallBack(new MessageBoxClosedEvent(view, callBackId, answer));
        }
    }

    /**
     * The user picks rows in a base data field's selection list (F7): the field's editor (a
     * BasedataEdit) tells its listeners beforeF7Select with the list's show parameter (a look-up list
     * of the field's base data entity, or of ENTITY, or of the entity of the row it holds); unless one
     * cancels, the list offers the stored rows that its filters (the parameter's list filters, the
     * editor's filter) let through, and the chosen pks among them are set on the field, or on its
     * entry row (several rows on a multi-select field). Gives the offered rows, or null when cancelled.
     */
    public static List<DynamicObject> selectF7(FormView view, String field, int rowIndex, String entity, Object... pks) {
        Control control = view.getControl(field);
        kd.bos.dataentity.metadata.IDataEntityProperty property = view.getModel().getProperty(field);
        String baseEntity = property instanceof kd.bos.entity.property.BasedataProp ? ((kd.bos.entity.property.BasedataProp) property).getBaseEntityId()
                : property instanceof kd.bos.entity.property.MulBasedataProp ? ((kd.bos.entity.property.MulBasedataProp) property).getBaseEntityId() : null;
        kd.bos.list.ListShowParameter list = new kd.bos.list.ListShowParameter();
        list.setFormId("bos_listf7");
        Object current = view.getModel().getValue(field, rowIndex);
        list.setBillFormId(baseEntity != null && !baseEntity.isEmpty() ? baseEntity : entity != null ? entity
                : current instanceof DynamicObject ? ((DynamicObject) current).getDataEntityType().getName() : field);
        list.setLookUp(true);
        list.setMultiSelect(control instanceof kd.bos.form.field.MulBasedataEdit || property instanceof kd.bos.entity.property.MulBasedataProp);
        if (rowIndex >= 0 && view.getModel() instanceof FormModel) {
            ((FormModel) view.getModel()).focus(field, rowIndex);
        }
        if (control instanceof kd.bos.form.field.BasedataEdit) {
            for (kd.bos.form.field.events.BeforeF7SelectListener listener : new ArrayList<>(((kd.bos.form.field.BasedataEdit) control).getBeforeF7SelectListeners())) {
                kd.bos.form.field.events.BeforeF7SelectEvent before = new kd.bos.form.field.events.BeforeF7SelectEvent(control, property, rowIndex, list);
                listener.beforeF7Select(before);
                if (before.isCancel()) {
                    return null;
                }
            }
        }
        List<kd.bos.orm.query.QFilter> filters = new ArrayList<>(list.getListFilterParameter().getQFilters());
        if (control instanceof kd.bos.form.field.BasedataEdit) {
            filters.add(((kd.bos.form.field.BasedataEdit) control).getQFilter());
        }
        filters.removeIf(java.util.Objects::isNull);
        List<DynamicObject> offered = DataStore.find(list.getBillFormId(), filters.toArray(new kd.bos.orm.query.QFilter[0]));
        List<DynamicObject> chosen = new ArrayList<>();
        for (Object pk : pks) {
            for (DynamicObject row : offered) {
                if (String.valueOf(row.getPkValue()).equals(String.valueOf(pk))) {
                    chosen.add(row);
                }
            }
        }
        if (!chosen.isEmpty()) {
            Object value = list.isMultiSelect() ? chosen.toArray() : chosen.get(0);
            view.getModel().setValue(field, value, rowIndex);
        }
        return offered;
    }

    /**
     * The user opens a row of a list (a double click): the list's plug-ins hear beforeShowBill with
     * the bill's show parameter (the row's pk, view status), which they may change, and the bill is shown.
     */
    public static BillShowParameter openListRow(FormView view, String billFormId, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(billFormId);
        parameter.setPkId(pk);
        parameter.setStatus(OperationStatus.VIEW);
        for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).beforeShowBill(new kd.bos.list.events.BeforeShowBillFormEvent(view, parameter));
            }
        }
        view.showForm(parameter);
        return parameter;
    }

    // ---------------------------------------------------------------- reports and tasks

    /** Runs a report list-data plug-in's query with the parameter and gives its rows. */
    public static DataSet runReport(String pluginClass, ReportQueryParam param) throws Throwable {
        return runReport(pluginClass, param, null);
    }

    /** Runs a report list-data plug-in's query for the node selected in the report's tree. */
    public static DataSet runReport(String pluginClass, ReportQueryParam param, Object selectedObj) throws Throwable {
        AbstractReportListDataPlugin plugin = (AbstractReportListDataPlugin) newInstance(pluginClass);
        plugin.setQueryParam(param);
        plugin.setSelectedObj(selectedObj);
        return plugin.query(param, selectedObj);
    }

    /**
     * Prints a report: the report's view holds the query parameter, and the print plug-in is asked
     * for the rows of each of its custom data sources (loadCustomData); gives the rows by data source.
     */
    public static Map<String, List<DataRowSet>> runPrint(String pluginClass, ReportQueryParam param, String... dataSources) {
        AbstractPrintPlugin plugin = (AbstractPrintPlugin) newInstance(pluginClass);
        ReportView view = new ReportView(new FormShowParameter(), new FormModel(new DynamicObject(DataStore.type("report"))));
        view.setQueryParam(param);
        SessionManager.getCurrent().put(view.getPageId(), view);
        plugin.getExtParam().put("pageIDForPrint", view.getPageId());
        Map<String, List<DataRowSet>> rows = new LinkedHashMap<>();
        for (String dataSource : dataSources) {
            CustomDataLoadEvent event = new CustomDataLoadEvent(new CustomDataSource(dataSource, view.getPageId(), null));
            plugin.loadCustomData(event);
            rows.put(dataSource, event.getCustomDataRows());
        }
        return rows;
    }

    /**
     * Runs an analysis plug-in (a form that is an IQingDataProvider): the form is opened, its page
     * cache holds the filter (JSON) under "qFilter", as the analysis screen leaves it, and the
     * plug-in gives its rows (getData).
     */
    public static QingData runAnalysis(String pluginClass, String filter) {
        IFormPlugin plugin = (IFormPlugin) newInstance(pluginClass);
        FormView view = openForm(plugin, "analysis", new DynamicObject(DataStore.type("analysis")),
                Collections.<String, Control>emptyMap(), new FormShowParameter());
        view.getPageCache().put("qFilter", filter);
        return ((IQingDataProvider) plugin).getData(view.getPageId(), 0, Integer.MAX_VALUE);
    }

    /** Runs a task's execute with the context and parameters; gives the task (its custom data is what it fed back). */
    public static AbstractTask runTask(String taskClass, RequestContext context, Map<String, Object> params) {
        AbstractTask task = (AbstractTask) newInstance(taskClass);
        task.execute(context, params);
        return task;
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + className + ": " + e, e);
        }
    }
}
