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
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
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
import kd.bos.exception.KDBizException;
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
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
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
import kd.bos.print.core.data.datasource.MainDataSource;
import kd.bos.print.core.data.field.CollectionField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.sdk.fi.fcm.extpoint.checkitem.CheckContext;
import kd.sdk.fi.fcm.extpoint.checkitem.CheckResult;
import kd.sdk.fi.fcm.extpoint.checkitem.IClosePeriodCheckPlugin;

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
 * getValidateResult(); a validator that throws a KDBizException fails the operation with its message, nothing done);
 * then beforeExecuteOperationTransaction (setCancel stops the operation),
 * beginOperationTransaction, the operation's own effect on the store
 * ({@link OperationServiceHelper#applyEffect}: save and submit store the bills, delete removes
 * them, submit/unsubmit/audit/unaudit move billstatus, other operations store new bills as the plug-ins
 * left them and of stored ones only the fields changed since the operation began; rows the plug-ins
 * saved or deleted themselves during the operation are left as they did), endOperationTransaction,
 * afterExecuteOperationTransaction and onReturnOperation. From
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
 * holding the data entity, after calling preOpenForm (a cancel keeps the form closed), setView, initialize, registerListener, then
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
 * is what it fed back). {@link #runPrint(String, ReportQueryParam, Object, List, String...)} prints a
 * bill (its main data source, afterLoadData) or a report's rows, {@link #runPrintService} asks a print
 * service plug-in for them. {@link #runUpgrade}, {@link #runEvent} and {@link #runCheckItem} make the
 * one call the host makes to an upgrade step, a business event handler and a period-close check item. A report form's query events run when its "reportfilterap" control
 * (a ReportFilter) is asked to search.
 */
public final class Lifecycle {
    private Lifecycle() {
    }

    // ---------------------------------------------------------------- operations

    /** Runs an operation with one operation plug-in, or with one validator that the operation's metadata attaches (by class name). */
    public static OperationResult runOperation(String pluginClass, String entity, String operationKey,
            DynamicObject[] bills, OperateOption option) {
        Object created = newInstance(pluginClass);
        if (created instanceof AbstractValidator) {
            return runOperation(adding((AbstractValidator) created), entity, operationKey, bills, option);
        }
        return runOperation((AbstractOperationServicePlugIn) created, entity, operationKey, bills, option);
    }

    /** A plug-in that only adds a validator that the operation's metadata names (as a plug-in's onAddValidators does). */
    static AbstractOperationServicePlugIn adding(AbstractValidator validator) {
        return new AbstractOperationServicePlugIn() {
            @Override
            public void onAddValidators(AddValidatorsEventArgs e) {
                e.addValidator(validator);
            }
        };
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
        // the bills as given: an operation that neither saves, moves a status nor deletes stores of them only what it changed
        Map<DynamicObject, DynamicObject> given = new java.util.IdentityHashMap<>();
        for (DynamicObject bill : bills) {
            given.put(bill, DataStore.copy(bill));
        }
        OperateOption opt = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        Map<String, Object> operateMeta = new HashMap<>();
        operateMeta.put("key", operationKey);
        // In this stub the name and the type are both the operation key, while the platform's
        // operation metadata gives each its own value. A plug-in that reads either one sees the
        // key here.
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
            try {
                validator.validate();
            } catch (KDBizException e) {
                // a refusal thrown by a validator fails the whole operation with its message: nothing is done
                result.setSuccess(false);
                result.setMessage(e.getMessage());
                for (AbstractOperationServicePlugIn plugin : plugins) {
                    plugin.onReturnOperation(new ReturnOperationArgs(result));
                }
                return result;
            }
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
                List<DynamicObject> effect = new ArrayList<>();
                for (DynamicObject bill : done) {
                    if (OperationServiceHelper.storesBills(operationKey) || !given.containsKey(bill) || DataStore.stored(bill) == null
                            || touched.contains(DataStore.key(entity, bill.getPkValue()))) {
                        effect.add(bill);
                    } else {
                        DataStore.putChanges(entity, bill, given.get(bill));
                    }
                }
                OperationServiceHelper.applyEffect(operationKey, entity, effect.toArray(new DynamicObject[0]), touched);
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
     * ListShowParameter of the bill formId; a form plug-in given a list control "billlistap" of an
     * entity is attached to that entity's list, and runs on its list view.
     */
    public static FormView openForm(String pluginClass, String formId, DynamicObject dataEntity,
            Map<String, Control> controls) {
        return openForm(pluginClass, formId, dataEntity, controls, Collections.<String, Object>emptyMap());
    }

    /** Opens a form as {@link #openForm(String, String, DynamicObject, Map)} does, with the custom parameters its opener passes. */
    public static FormView openForm(String pluginClass, String formId, DynamicObject dataEntity,
            Map<String, Control> controls, Map<String, Object> customParams) {
        return openForm(pluginClass, formId, dataEntity, controls, customParams, null);
    }

    /**
     * Opens a form from another (parent, e.g. from {@link #openParent}): the parent is its parent
     * view, as its show parameter's parent page and form id name it.
     */
    public static FormView openForm(String pluginClass, String formId, DynamicObject dataEntity,
            Map<String, Control> controls, Map<String, Object> customParams, FormView parent) {
        IFormPlugin plugin = (IFormPlugin) newInstance(pluginClass);
        kd.bos.list.ListShowParameter list = new kd.bos.list.ListShowParameter();
        list.setBillFormId(formId);
        // a form plug-in that the host attaches to a list form: its list control shows the bills of an entity
        String listEntity = controls.get("billlistap") instanceof kd.bos.list.BillList ? ((kd.bos.list.BillList) controls.get("billlistap")).getEntityId() : null;
        boolean onList = listEntity != null && !(plugin instanceof AbstractListPlugin || plugin instanceof AbstractBillPlugIn || plugin instanceof AbstractReportFormPlugin);
        if (onList) {
            list.setBillFormId(listEntity);
        }
        FormShowParameter parameter = plugin instanceof AbstractListPlugin || onList ? list
                : plugin instanceof AbstractBillPlugIn ? new BillShowParameter() : new FormShowParameter();
        parameter.getCustomParams().putAll(customParams);
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
            parameter.setParentFormId(parent.getEntityId());
        }
        return openForm(plugin, formId, dataEntity, controls, parameter);
    }

    /**
     * The form a user opened another from, with no plug-in of its own: its data entity, and for
     * each entry the row the user tapped (its current row). It is kept in the session by its page id.
     */
    public static FormView openParent(String formId, DynamicObject dataEntity, Map<String, Integer> currentRows) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        FormModel model = new FormModel(dataEntity);
        for (Map.Entry<String, Integer> row : currentRows.entrySet()) {
            model.setEntryCurrentRowIndex(row.getKey(), row.getValue());
        }
        FormView view = new FormView(parameter, model);
        SessionManager.getCurrent().put(view.getPageId(), view);
        return view;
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
        FormView view = plugin instanceof AbstractListPlugin || parameter instanceof kd.bos.list.ListShowParameter ? new ListView(parameter, model)
                : plugin instanceof AbstractReportFormPlugin || Declarations.reportPlugin(formId, "listdata") != null ? new ReportView(parameter, model)
                : plugin instanceof AbstractBillPlugIn ? new BillView(parameter, model)
                : new FormView(parameter, model);
        for (Map.Entry<String, Control> control : controls.entrySet()) {
            view.putControl(control.getKey(), control.getValue());
        }
        for (Map.Entry<String, List<String>> tab : Declarations.tabPages(formId).entrySet()) {
            // a tab that the form's metadata gives its pages
            if (!(controls.get(tab.getKey()) instanceof kd.bos.form.container.Tab)) {
                view.putControl(tab.getKey(), new kd.bos.form.container.Tab());
            }
            kd.bos.form.container.Tab control = view.getControl(tab.getKey());
            for (String page : control.getItems().isEmpty() ? tab.getValue() : Collections.<String>emptyList()) {
                control.addControls(Collections.singletonList(Collections.<String, Object>singletonMap("key", page)));
            }
        }
        if (parameter.getParentPageId() != null) {
            view.setParentView(SessionManager.getCurrent().getView(parameter.getParentPageId()));
        }
        if (plugin instanceof AbstractFormPlugin && !preOpen((AbstractFormPlugin) plugin, view)) {
            return view;
        }
        view.getPlugins().add(plugin);
        model.getPlugins().add(plugin);
        plugin.setView(view);
        plugin.initialize();
        plugin.registerListener(new EventObject(view));
        if (isNew) {
            model.createDefaultRows();
            plugin.afterCreateNewData(new EventObject(model));
        } else if (plugin instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) plugin).afterLoadData(new EventObject(model));
        }
        if (plugin instanceof AbstractReportFormPlugin) {
            // the report form sets its default filter; the values the form was opened with stand
            Map<String, Object> given = new LinkedHashMap<>(dataEntity.getValues());
            ((AbstractReportFormPlugin) plugin).initDefaultQueryParam(((ReportView) view).getQueryParam());
            dataEntity.getValues().putAll(given);
        }
        plugin.beforeBindData(new EventObject(view));
        plugin.afterBindData(new EventObject(view));
        if (plugin instanceof kd.bos.list.plugin.AbstractTreeListPlugin) {
            openTreeList((AbstractListView) view, (kd.bos.list.plugin.AbstractTreeListPlugin) plugin);
        }
        if (plugin instanceof AbstractListPlugin) {
            filterContainerInit((AbstractListView) view);
            // a form that holds its own list controls (and no list of the list form): each loads its page
            List<kd.bos.list.BillList> own = new ArrayList<>();
            for (Control control : controls.containsKey("billlistap") ? Collections.<Control>emptyList() : controls.values()) {
                if (control instanceof kd.bos.list.BillList) {
                    own.add((kd.bos.list.BillList) control);
                }
            }
            if (own.isEmpty()) {
                setFilter((AbstractListView) view);
            }
            own.forEach(kd.bos.list.BillList::refresh);
        }
        return view;
    }

    /**
     * A bill form fills a new bill from an imported row, as the host's import does: the form opens on
     * a new bill (setView, initialize, registerListener), its plug-ins hear initImportData, then
     * afterCreateNewData; the row's values are set on the bill (no propertyChanged, its entry rows
     * with new ids), and the plug-ins hear afterImportData, the row as the file gives it their source
     * data. Gives the form's view.
     */
    public static FormView importBill(String pluginClass, String formId, Map<String, Control> controls,
            DynamicObject row, Map<String, Object> sourceData) {
        IFormPlugin plugin = (IFormPlugin) newInstance(pluginClass);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        FormModel model = new FormModel(kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(formId));
        FormView view = plugin instanceof AbstractBillPlugIn ? new BillView(parameter, model) : new FormView(parameter, model);
        controls.forEach(view::putControl);
        view.getPlugins().add(plugin);
        model.getPlugins().add(plugin);
        plugin.setView(view);
        plugin.initialize();
        plugin.registerListener(new EventObject(view));
        kd.bos.entity.datamodel.events.InitImportDataEventArgs init = new kd.bos.entity.datamodel.events.InitImportDataEventArgs(model);
        init.getSourceDataList().putAll(sourceData);
        kd.bos.entity.datamodel.events.ImportDataEventArgs imported = new kd.bos.entity.datamodel.events.ImportDataEventArgs(model);
        imported.setSourceData(sourceData);
        if (plugin instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) plugin).initImportData(init);
        }
        model.createDefaultRows();
        plugin.afterCreateNewData(new EventObject(model));
        copyValues(row, model.getDataEntity());
        if (plugin instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) plugin).afterImportData(imported);
        }
        return view;
    }

    /** A list's filter panel ("filtercontainerap"), a FilterContainer. */
    private static kd.bos.filter.FilterContainer filterPanel(AbstractListView view) {
        if (!(view.getControl("filtercontainerap") instanceof kd.bos.filter.FilterContainer)) {
            view.putControl("filtercontainerap", new kd.bos.filter.FilterContainer());
        }
        return view.getControl("filtercontainerap");
    }

    /** A value chosen in a filter panel as its columns and search hand it on: a text (a date yyyy-MM-dd). */
    private static String filterText(Object value) {
        return value instanceof java.util.Date ? new java.text.SimpleDateFormat("yyyy-MM-dd").format((java.util.Date) value) : String.valueOf(value);
    }

    /**
     * A list's filter panel is set up as the list opens: the list plug-ins hear filterContainerInit with
     * its common filter columns: "org.id", whose choices are the user's orgs (every stored org: the one
     * user holds every permission), and one a field the user chose values for, those values its defaults.
     */
    public static void filterContainerInit(AbstractListView view) {
        kd.bos.filter.FilterContainer panel = filterPanel(view);
        kd.bos.form.events.FilterContainerInitEvent event = new kd.bos.form.events.FilterContainerInitEvent(panel);
        CommonFilterColumn org = new CommonFilterColumn("org.id");
        for (DynamicObject row : DataStore.rows("bos_org")) {
            org.getComboItems().add(new kd.bos.form.field.ComboItem(new kd.bos.dataentity.entity.LocaleString(row.getString("name")), String.valueOf(row.getPkValue())));
        }
        event.getCommonFilterColumns().add(org);
        for (Map.Entry<String, List<Object>> chosen : panel.getFilterValues().entrySet()) {
            CommonFilterColumn column = "org.id".equals(chosen.getKey()) ? org : new CommonFilterColumn(chosen.getKey());
            List<Object> defaults = new ArrayList<>();
            for (Object value : chosen.getValue()) {
                defaults.add(filterText(value));
            }
            column.setDefaultValues(defaults);
            if (column != org) {
                event.getCommonFilterColumns().add(column);
            }
        }
        kd.bos.form.events.FilterContainerInitArgs args = new kd.bos.form.events.FilterContainerInitArgs(event);
        for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).filterContainerInit(args);
            }
        }
    }

    /**
     * The conditions of the values chosen in a list's filter panel: dates a range from the first day
     * to the end of the last (FIELD >= first and FIELD < the day after the last), one value FIELD = value, several FIELD in values.
     */
    private static List<QFilter> filterConditions(AbstractListView view) {
        return filterConditions(filterPanel(view).getFilterValues());
    }

    /** The conditions of the values chosen in a filter panel, by field, as a list's panel makes them. */
    private static List<QFilter> filterConditions(Map<String, List<Object>> chosenValues) {
        List<QFilter> conditions = new ArrayList<>();
        for (Map.Entry<String, List<Object>> chosen : chosenValues.entrySet()) {
            List<Object> values = chosen.getValue();
            if (!values.isEmpty() && values.stream().allMatch(value -> value instanceof java.util.Date)) {
                java.util.Date first = (java.util.Date) Collections.min(values, java.util.Comparator.comparing(value -> (java.util.Date) value));
                java.util.Date last = (java.util.Date) Collections.max(values, java.util.Comparator.comparing(value -> (java.util.Date) value));
                conditions.add(new QFilter(chosen.getKey(), ">=", first).and(chosen.getKey(), "<", new java.util.Date(last.getTime() + 24L * 3600 * 1000)));
            } else if (values.size() == 1) {
                conditions.add(new QFilter(chosen.getKey(), "=", values.get(0)));
            } else if (!values.isEmpty()) {
                conditions.add(new QFilter(chosen.getKey(), "in", values));
            }
        }
        return conditions;
    }

    /**
     * The user presses the search of a list's filter panel: the list plug-ins hear
     * filterContainerSearchClick (the values chosen as "customfilter", the chosen orgs of "org.id" as the
     * main orgs), then the panel's search listeners; the list takes its filter again and loads its page.
     */
    public static void filterContainerSearch(AbstractListView view) {
        kd.bos.filter.FilterContainer panel = filterPanel(view);
        kd.bos.form.control.events.SearchClickEvent search = new kd.bos.form.control.events.SearchClickEvent(panel);
        List<Map<String, List<Object>>> custom = new ArrayList<>();
        for (Map.Entry<String, List<Object>> chosen : panel.getFilterValues().entrySet()) {
            Map<String, List<Object>> condition = new HashMap<>();
            condition.put("FieldName", new ArrayList<>(Collections.singletonList(chosen.getKey())));
            List<Object> texts = new ArrayList<>();
            for (Object value : chosen.getValue()) {
                texts.add(filterText(value));
                if ("org.id".equals(chosen.getKey())) {
                    search.getFilterModel().getSelectedMainOrgIds().add(Long.valueOf(filterText(value)));
                }
            }
            condition.put("Value", texts);
            custom.add(condition);
        }
        search.getFilterValues().put("customfilter", custom);
        kd.bos.form.events.FilterContainerSearchClickArgs args = new kd.bos.form.events.FilterContainerSearchClickArgs(search);
        for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).filterContainerSearchClick(args);
            }
        }
        for (java.util.function.Consumer<kd.bos.form.control.events.SearchClickEvent> listener : new ArrayList<>(panel.getSearchClickListeners())) {
            listener.accept(search);
        }
        setFilter(view);
        loadList(view);
    }

    /**
     * The user presses the search of a form's filter panel "filtercontainerap" (a form that is no
     * list): the panel's search listeners hear it, the conditions of the values chosen its filter
     * QFilters, those of the panel's fast search its fast QFilters.
     */
    public static void filterPanelSearch(FormView view, List<QFilter> fast) {
        kd.bos.filter.FilterContainer panel = view.getControl("filtercontainerap");
        kd.bos.form.control.events.SearchClickEvent search = new kd.bos.form.control.events.SearchClickEvent(panel);
        search.getFilterParameter().getQFilters().addAll(filterConditions(panel.getFilterValues()));
        search.getFastQFilters().addAll(fast);
        for (java.util.function.Consumer<kd.bos.form.control.events.SearchClickEvent> listener : new ArrayList<>(panel.getSearchClickListeners())) {
            listener.accept(search);
        }
    }

    /**
     * A tree list form's tree: the plug-in may give its tree list view (createTreeListView), else
     * the standard one; it is initialized with the form's tree control "treeview" and its tree
     * model is created; the tree control's clicks the
     * plug-in and the tree list view (when it listens) hear, and built (refresh).
     */
    private static void openTreeList(AbstractListView view, kd.bos.list.plugin.AbstractTreeListPlugin plugin) {
        if (view.getService(kd.bos.form.IPageCache.class) == null) {
            view.addService(kd.bos.form.IPageCache.class, view.getPageCache());
        }
        if (view.getService(kd.bos.form.plugin.FormViewPluginProxy.class) == null) {
            view.addService(kd.bos.form.plugin.FormViewPluginProxy.class, new kd.bos.list.plugin.ListViewPluginProxy());
        }
        if (!(view.getControl("billlistap") instanceof kd.bos.list.BillList)) {
            // the list beside the tree, which its clicks refresh
            kd.bos.list.BillList list = new kd.bos.list.BillList();
            list.setEntityId(view.getBillFormId());
            view.putControl("billlistap", list);
        }
        kd.bos.list.events.CreateTreeListViewEvent created = new kd.bos.list.events.CreateTreeListViewEvent(view);
        plugin.createTreeListView(created);
        kd.bos.list.AbstractTreeListView tree = created.getView() == null ? new kd.bos.list.StandardTreeListView() : created.getView();
        if (!(view.getControl("treeview") instanceof kd.bos.form.control.TreeView)) {
            view.putControl("treeview", new kd.bos.form.control.TreeView());
        }
        kd.bos.form.control.TreeView control = view.getControl("treeview");
        tree.initialize(view, control);
        // the tree model is created with the view
        tree.getTreeModel();
        plugin.setTreeListView(tree);
        control.addTreeNodeClickListener(plugin);
        if (tree instanceof kd.bos.form.control.events.TreeNodeClickListener) {
            control.addTreeNodeClickListener((kd.bos.form.control.events.TreeNodeClickListener) tree);
        }
        tree.refresh();
    }

    /** The client's timer ticks a progress bar: its listeners hear onProgress, once a tick, while it runs. */
    public static void tickProgress(kd.bos.form.control.ProgressBar bar, int ticks) {
        for (int i = 0; i < ticks && bar.isRunning(); i++) {
            bar.tick();
        }
    }

    /**
     * The user clicks a node of a tree list's tree: the tree focuses it, its listeners hear
     * treeNodeClick, then the list takes its filter again (setFilter, with the tree's,
     * buildTreeListFilter) and loads its page.
     */
    public static void treeNodeClick(AbstractListView view, String nodeId) {
        kd.bos.form.control.TreeView control = view.getControl("treeview");
        kd.bos.entity.tree.TreeNode node = control.getNodes().get(nodeId);
        if (node == null) {
            throw new IllegalArgumentException("no tree node " + nodeId + " in " + control.getNodes().keySet());
        }
        for (IFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof kd.bos.list.plugin.AbstractTreeListPlugin && ((kd.bos.list.plugin.AbstractTreeListPlugin) plugin).getTreeModel() != null) {
                ((kd.bos.list.plugin.AbstractTreeListPlugin) plugin).getTreeModel().setCurrentNodeId(nodeId);
            }
        }
        control.focusNode(node);
        control.treeNodeClick(node.getParentid(), nodeId);
        setFilter(view);
        loadList(view);
    }

    /** A list loads its rows: setFilter (its filter panel's conditions first), whose filters and order the list view keeps ({@link AbstractListView#getListFilters}). */
    public static void setFilter(AbstractListView view) {
        if (!(view.getControl("billlistap") instanceof kd.bos.list.BillList)) {
            // the list form's list control raises it
            kd.bos.list.BillList list = new kd.bos.list.BillList();
            list.setEntityId(view.getBillFormId());
            view.putControl("billlistap", list);
        }
        SetFilterEvent event = new SetFilterEvent(view.getControl("billlistap"));
        // the conditions of the values the user chose in the list's filter panel come first
        event.getQFilters().addAll(filterConditions(view));
        for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).setFilter(event);
            }
        }
        view.getListFilters().clear();
        view.getListFilters().addAll(event.getQFilters());
        view.getListFilters().addAll(event.getCustomQFilters());
        view.setListOrderBy(event.getOrderBy());
        // a tree list adds the filter of the tree's chosen node
        kd.bos.form.control.TreeView tree = view.getControl("treeview") instanceof kd.bos.form.control.TreeView ? view.getControl("treeview") : null;
        for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            if (plugin instanceof kd.bos.list.plugin.AbstractTreeListPlugin && tree != null) {
                kd.bos.list.events.BuildTreeListFilterEvent built = new kd.bos.list.events.BuildTreeListFilterEvent(tree, tree.getTreeState().getFocusNodeId());
                ((kd.bos.list.plugin.AbstractTreeListPlugin) plugin).buildTreeListFilter(built);
                view.getListFilters().addAll(built.getQFilters());
            }
        }
    }

    /**
     * The form is about to open: preOpenForm with its show parameter. A plug-in that cancels it
     * keeps it from opening: the view is closed, its message shown, and no other event runs.
     */
    private static boolean preOpen(AbstractFormPlugin plugin, FormView view) {
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(view.getFormShowParameter());
        plugin.preOpenForm(preOpen);
        if (preOpen.isCancel()) {
            view.getMessages().add("cancelled: " + preOpen.getCancelMessage());
            view.close();
        }
        return !preOpen.isCancel();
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

    /** Clicks a button (or any control) of the form: beforeClick, then click unless cancelled; a tab's page is selected (tabSelected). */
    public static void click(FormView view, String key) {
        for (Control tab : new ArrayList<>(view.getControls())) {
            if (tab instanceof kd.bos.form.container.Tab && ((kd.bos.form.container.Tab) tab).getItems().stream().anyMatch(page -> key.equals(page.getKey()))) {
                // a page of a tab: the user selects it, and the tab's listeners hear it
                ((kd.bos.form.container.Tab) tab).activeTab(key);
                for (kd.bos.form.control.events.TabSelectListener listener : ((kd.bos.form.container.Tab) tab).getTabSelectListeners()) {
                    listener.tabSelected(new kd.bos.form.control.events.TabSelectEvent(tab, key));
                }
                return;
            }
        }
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
            // a list view's refresh loads its page again
            view.refresh();
            result = new OperationResult();
        } else if ("close".equals(operateKey)) {
            close(view);
            result = new OperationResult();
        } else if (view instanceof AbstractListView && ("new".equals(operateKey) || "copy".equals(operateKey))) {
            // a list's new opens a new bill of the list, its copy a new bill copied from the (first) selected row's
            result = new OperationResult();
            ListSelectedRowCollection rows = ((AbstractListView) view).getSelectedRows();
            if ("copy".equals(operateKey) && rows.isEmpty()) {
                result.setSuccess(false);
            } else {
                openListBill(view, ((AbstractListView) view).getBillFormId(), "new".equals(operateKey) ? null : rows.get(0).getPrimaryKeyValue(), OperationStatus.ADDNEW);
            }
        } else if ("copy".equals(operateKey) && view.getModel() instanceof FormModel) {
            // a bill form's copy shows a new bill on a copy of its data
            copyBill(view);
            result = new OperationResult();
        } else if (("newentry".equals(operateKey) || "deleteentry".equals(operateKey)) && view.getModel() instanceof FormModel) {
            // the entry grid's own row operations change the form's rows, not the store
            entryRows(view, "newentry".equals(operateKey));
            result = new OperationResult();
        } else if (view instanceof AbstractListView) {
            List<Object> pks = new ArrayList<>();
            for (ListSelectedRow row : ((AbstractListView) view).getSelectedRows()) {
                pks.add(row.getPrimaryKeyValue());
            }
            result = OperationServiceHelper.executeOperate(operateKey, ((AbstractListView) view).getBillFormId(), pks.toArray(), operate.getOption());
        } else {
            if (view.getModel() instanceof FormModel) {
                ((FormModel) view.getModel()).keepStored();
            }
            result = OperationServiceHelper.executeOperate(operateKey, view.getEntityId(),
                    new DynamicObject[] {view.getModel().getDataEntity()}, operate.getOption());
            if (result.isSuccess() && OperationServiceHelper.storesBills(operateKey)) {
                // what the form holds is stored: no unsaved changes
                view.getModel().setDataChanged(false);
            }
        }
        for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            plugin.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result));
        }
        return result;
    }

    /**
     * A bill form's copy: the form shows a new bill (ADDNEW, no pk) on a copy of its data, its entry
     * rows with new ids, its status A; the plug-ins hear afterCopyData in place of afterCreateNewData,
     * then beforeBindData and afterBindData. The bill copied stays as it is.
     */
    private static void copyBill(FormView view) {
        FormModel model = (FormModel) view.getModel();
        DynamicObject source = model.getDataEntity();
        model.createNewData();
        DynamicObject copy = model.getDataEntity();
        copyValues(source, copy);
        copy.getValues().remove("id");
        if (copy.containsProperty("billstatus")) {
            copy.set("billstatus", "A");
        }
        view.getFormShowParameter().setPkId(null);
        view.getFormShowParameter().setStatus(OperationStatus.ADDNEW);
        view.setStatus(OperationStatus.ADDNEW);
        for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            if (plugin instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) plugin).afterCopyData(new EventObject(model));
            }
        }
        for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            plugin.beforeBindData(new EventObject(view));
        }
        for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            plugin.afterBindData(new EventObject(view));
        }
    }

    /** Copies a bill's values onto another: its entry rows are copied with new ids, the rows it refers to are shared. */
    private static void copyValues(DynamicObject source, DynamicObject target) {
        for (Map.Entry<String, Object> value : source.getValues().entrySet()) {
            Object copied = value.getValue();
            if (copied instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) copied).getDynamicObjectType(), target);
                for (DynamicObject row : (DynamicObjectCollection) copied) {
                    DynamicObject copiedRow = new DynamicObject(row.getDynamicObjectType());
                    copyValues(row, copiedRow);
                    copiedRow.getValues().put("id", DataStore.newId());
                    rows.add(copiedRow);
                }
                copied = rows;
            }
            target.getValues().put(value.getKey(), copied);
        }
    }

    /**
     * The grid's new row (createNewEntryRow, then the plug-ins hear afterAddRow) or delete of its ticked
     * rows (beforeDeleteRow, which may cancel it; the rows are deleted; afterDeleteRow, then afterDeleteEntry). The grid is the
     * entry whose rows the user ticked, else the form's first entry.
     */
    private static void entryRows(FormView view, boolean add) {
        FormModel model = (FormModel) view.getModel();
        String entryKey = null;
        int[] ticked = new int[0];
        for (Map.Entry<String, Object> value : model.getDataEntity().getValues().entrySet()) {
            if (!(value.getValue() instanceof DynamicObjectCollection) || model.getProperty(value.getKey()) instanceof kd.bos.entity.property.MulBasedataProp) {
                continue;
            }
            Control grid = view.getControls().stream().filter(control -> value.getKey().equals(control.getKey())).findFirst().orElse(null);
            if (grid instanceof EntryGrid && ((EntryGrid) grid).getSelectRows().length > 0 && ticked.length == 0) {
                entryKey = value.getKey();
                ticked = ((EntryGrid) grid).getSelectRows();
            } else if (entryKey == null) {
                entryKey = value.getKey();
            }
        }
        if (entryKey == null || !add && ticked.length == 0) {
            return;
        }
        kd.bos.entity.property.EntryProp entry = new kd.bos.entity.property.EntryProp(entryKey, model.getEntryEntity(entryKey).getDynamicObjectType());
        List<AbstractFormPlugin> plugins = new ArrayList<>();
        for (IFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof AbstractFormPlugin) {
                plugins.add((AbstractFormPlugin) plugin);
            }
        }
        if (add) {
            int row = model.createNewEntryRow(entryKey);
            kd.bos.entity.datamodel.RowDataEntity[] added = {new kd.bos.entity.datamodel.RowDataEntity(row, model.getEntryRowEntity(entryKey, row))};
            for (AbstractFormPlugin plugin : plugins) {
                plugin.afterAddRow(new kd.bos.entity.datamodel.events.AfterAddRowEventArgs(entry, added));
            }
            return;
        }
        for (AbstractFormPlugin plugin : plugins) {
            kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs before = new kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs(entry, ticked);
            plugin.beforeDeleteRow(before);
            if (before.isCancel()) {
                return;
            }
        }
        model.deleteEntryRows(entryKey, ticked);
        ((EntryGrid) view.getControl(entryKey)).selectRows(new int[0], -1);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterDeleteRow(new kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs(entry, ticked));
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterDeleteEntry(new kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs());
        }
    }

    /**
     * The user selected rows of a list: the list control's row-click listeners hear listRowClick (on
     * the last row selected); on a list form, its list plug-ins do.
     */
    public static void listRowClick(FormView view, kd.bos.list.BillList list) {
        kd.bos.entity.datamodel.ListSelectedRowCollection rows = list == null
                ? ((AbstractListView) view).getSelectedRows() : list.getSelectedRows();
        kd.bos.list.events.ListRowClickEvent event = new kd.bos.list.events.ListRowClickEvent(list == null ? view : list, rows.size() - 1, rows);
        List<Object> listeners = new ArrayList<>();
        if (list != null) {
            listeners.addAll(list.getListRowClickListeners());
        }
        for (IFormPlugin plugin : view.getPlugins()) {
            if (list == null && plugin instanceof AbstractListPlugin) {
                listeners.add(plugin);
            }
        }
        for (Object listener : listeners) {
            ((kd.bos.list.events.ListRowClickListener) listener).listRowClick(event);
        }
    }

    /**
     * Loads a list's page as the host does: the list plug-ins may hand a provider of their own
     * (beforeCreateListDataProvider), whose getData gives the stored rows of the list's bills that its
     * filters (setFilter) let through, in its order, each
     * field of the bill (not its entries) a column; each row shown goes into the view's messages.
     */
    public static kd.bos.dataentity.entity.DynamicObjectCollection loadList(AbstractListView view) {
        kd.bos.form.events.BeforeCreateListDataProviderArgs args = new kd.bos.form.events.BeforeCreateListDataProviderArgs(view);
        for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).beforeCreateListDataProvider(args);
            }
        }
        kd.bos.mvc.list.ListDataProvider provider = args.getListDataProvider() == null
                ? new kd.bos.mvc.list.ListDataProvider() : args.getListDataProvider();
        List<kd.bos.entity.datamodel.ListField> fields = new ArrayList<>();
        StringBuilder select = new StringBuilder("id");
        for (kd.bos.dataentity.metadata.IDataEntityProperty property : DataStore.type(view.getBillFormId()).getProperties()) {
            if (!"id".equals(property.getName()) && !(property instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty)) {
                fields.add(new kd.bos.entity.datamodel.ListField(property.getName()));
                select.append(',').append(property.getName());
            }
        }
        provider.setEntityName(view.getBillFormId());
        provider.setQFilters(new ArrayList<>(view.getListFilters()));
        if (view.getListOrderBy() != null) {
            provider.setOrderBy(view.getListOrderBy());
        }
        provider.setSelectFields(select.toString());
        provider.setListFields(fields);
        kd.bos.dataentity.entity.DynamicObjectCollection rows = provider.getData(0, Integer.MAX_VALUE);
        for (DynamicObject row : rows) {
            view.getMessages().add("list row: " + listed(row));
        }
        return rows;
    }

    /** A list row as its columns show it: a base data field by its pk (the row itself holds the stored row). */
    private static DynamicObject listed(DynamicObject row) {
        DynamicObject shown = new DynamicObject(row.getDynamicObjectType());
        for (Map.Entry<String, Object> value : row.getValues().entrySet()) {
            Object v = value.getValue();
            shown.getValues().put(value.getKey(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        return shown;
    }

    /**
     * The user uploads a file to an upload control (an Image, a Toolbar or an AttachmentPanel): the
     * file is put in the file service under "upload/NAME", and the control's upload listeners hear
     * upload with its url; an AttachmentPanel's file is put in the temporary file cache and its
     * listeners hear the attachment (name, url, uid) that the panel's data then holds.
     */
    public static void upload(FormView view, String controlKey, String file) {
        java.nio.file.Path path = java.nio.file.Paths.get(file);
        String url = "upload/" + path.getFileName();
        try {
            kd.bos.fileservice.FileServiceFactory.getAttachmentFileService().put(url, java.nio.file.Files.readAllBytes(path));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        Control control = view.getControl(controlKey);
        List<kd.bos.form.control.events.UploadListener> listeners = control instanceof kd.bos.form.control.Image
                ? ((kd.bos.form.control.Image) control).getUploadListeners()
                : control instanceof kd.bos.form.control.Toolbar ? ((kd.bos.form.control.Toolbar) control).getUploadListeners()
                : control instanceof kd.bos.form.control.AttachmentPanel ? ((kd.bos.form.control.AttachmentPanel) control).getUploadListeners()
                : Collections.<kd.bos.form.control.events.UploadListener>emptyList();
        Object uploaded = url;
        if (control instanceof kd.bos.form.control.AttachmentPanel) {
            // an attachment panel's file goes to the temporary file cache; the panel holds it as a map of name, url and uid
            List<Map<String, Object>> attachments = ((kd.bos.form.control.AttachmentPanel) control).getAttachmentData();
            Map<String, Object> attachment = new java.util.LinkedHashMap<>();
            attachment.put("name", path.getFileName().toString());
            try (java.io.InputStream in = java.nio.file.Files.newInputStream(path)) {
                attachment.put("url", kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(path.getFileName().toString(), in, 7200));
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
            attachment.put("uid", "upload-" + controlKey + "-" + (attachments.size() + 1));
            attachments.add(attachment);
            uploaded = attachment;
        }
        for (kd.bos.form.control.events.UploadListener listener : new ArrayList<>(listeners)) {
            listener.upload(new kd.bos.form.control.events.UploadEvent(control, new Object[] {uploaded}));
        }
    }

    /** A form that this one showed was closed: closedCallBack with its action id and returned data. */
    public static void closeChild(FormView view, String actionId, Object returnData) {
        for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            plugin.closedCallBack(new ClosedCallBackEvent(view, actionId, returnData));
        }
    }

    /** The user's client signs what an action asked it to: each signature's listener hears signCallback. */
    public static void sign(FormView view) {
        while (!view.getSignatures().isEmpty()) {
            view.getSignatures().remove(0).run();
        }
    }

    /** The user answered a confirmation box: confirmCallBack with its callback id and the answer. */
    public static void confirm(FormView view, String callBackId, MessageBoxResult answer) {
        if (FormView.CLOSE_CHECK.equals(callBackId)) {
            view.closeAnswered(answer);
            return;
        }
        for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            plugin.confirmCallBack(new MessageBoxClosedEvent(view, callBackId, answer));
        }
    }

    /** The user answers the last confirmation box still open: confirmCallBack with its callback id; false when none is open. */
    public static boolean answer(FormView view, MessageBoxResult answer) {
        if (view.getConfirms().isEmpty()) {
            return false;
        }
        confirm(view, view.getConfirms().remove(view.getConfirms().size() - 1).getCallBackId(), answer);
        return true;
    }

    /**
     * A row the user selects in a list of the entity's bills: "PK", or "PK:ENTRYPK" for a row of one
     * of the bill's entries; its bill number, status, name, main org (its "org") and entry key are the stored bill's.
     */
    public static ListSelectedRow listRow(String entity, String given) {
        String[] keys = given.split(":");
        ListSelectedRow row = new ListSelectedRow(Long.valueOf(keys[0]));
        DynamicObject bill = entity == null ? null : DataStore.byId(entity, row.getPrimaryKeyValue());
        if (bill != null) {
            row.setBillNo(bill.getString("billno"));
            row.setBillStatus(bill.getString("billstatus"));
            row.setName(bill.getString("name"));
            Object org = bill.get("org");
            org = org instanceof DynamicObject ? ((DynamicObject) org).getPkValue() : org;
            if (org instanceof Number) {
                row.setMainOrgId(((Number) org).longValue());
            }
        }
        if (keys.length > 1) {
            row.setEntryPrimaryKeyValue(Long.valueOf(keys[1]));
            for (Map.Entry<String, Object> value : bill == null ? Collections.<String, Object>emptyMap().entrySet() : bill.getValues().entrySet()) {
                if (value.getValue() instanceof DynamicObjectCollection) {
                    for (DynamicObject entryRow : (DynamicObjectCollection) value.getValue()) {
                        if (row.getEntryPrimaryKeyValue().equals(entryRow.getPkValue())) {
                            row.setEntryEntityKey(value.getKey());
                        }
                    }
                }
            }
        }
        return row;
    }

    /** The user ticks rows (from 0) of an entry's grid: its selected rows, the last one focused. */
    public static void tick(FormView view, String entryKey, int[] rows) {
        if (!(view.getControl(entryKey) instanceof EntryGrid)) {
            view.putControl(entryKey, new EntryGrid());
        }
        ((EntryGrid) view.getControl(entryKey)).selectRows(rows, rows.length == 0 ? -1 : rows[rows.length - 1]);
    }

    /**
     * Clicks the hyperlink of a field in entry row ROW: the row becomes the entry's current row and
     * the grid's hyperlink listeners (the plug-ins that listen, when the grid is no EntryGrid) hear hyperLinkClick.
     */
    public static void hyperLinkClick(FormView view, String field, int row) {
        String entryKey = null;
        for (Map.Entry<String, Object> value : view.getModel().getDataEntity().getValues().entrySet()) {
            if (value.getValue() instanceof DynamicObjectCollection && (((DynamicObjectCollection) value.getValue()).getDynamicObjectType() != null
                    && ((DynamicObjectCollection) value.getValue()).getDynamicObjectType().getProperty(field) != null
                    || !((DynamicObjectCollection) value.getValue()).isEmpty() && ((DynamicObjectCollection) value.getValue()).get(0).containsProperty(field))) {
                entryKey = value.getKey();
            }
        }
        if (entryKey != null) {
            view.getModel().setEntryCurrentRowIndex(entryKey, row);
        }
        Control grid = entryKey == null ? null : view.getControl(entryKey);
        List<Object> listeners = new ArrayList<>();
        if (grid instanceof EntryGrid && !((EntryGrid) grid).getHyperClickListeners().isEmpty()) {
            listeners.addAll(((EntryGrid) grid).getHyperClickListeners());
        } else {
            listeners.addAll(view.getPlugins());
        }
        for (Object listener : listeners) {
            if (listener instanceof HyperLinkClickListener) {
                ((HyperLinkClickListener) listener).hyperLinkClick(new HyperLinkClickEvent(grid, field, row));
            }
        }
    }

    /**
     * Clicks the hyperlink of a field in the list's focused row (the last one selected):
     * billListHyperLinkClick; unless a plug-in cancels it, the list opens that row's bill ({@link #showBill}).
     */
    public static void listHyperLinkClick(AbstractListView view, String field) {
        ListSelectedRowCollection rows = view.getSelectedRows();
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(view.getControl("billlistap"), field, rows.size() - 1));
        for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).billListHyperLinkClick(args);
            }
        }
        if (!args.isCancel() && !rows.isEmpty()) {
            showBill(view, rows.get(rows.size() - 1).getPrimaryKeyValue());
        }
    }

    /** The list opens a bill of its rows, to view: beforeShowBill with its show parameter, then the bill is shown. */
    public static void showBill(AbstractListView view, Object pk) {
        openListRow(view, view.getBillFormId(), pk);
    }

    /**
     * The user opens the choices of a list's filter field: a common filter column
     * (filterColumnSetFilter, f7 false) or a field's picker in the filter panel
     * (filterContainerBeforeF7Select, f7 true); gives the filters that limit the choices.
     */
    public static List<QFilter> filterChoices(FormView view, String field, boolean f7) {
        SetFilterEvent column = new SetFilterEvent(new CommonFilterColumn(field));
        // the picker names the entity the filter field refers to (FIELD of REF.FIELD) and the key it picks by
        int dot = field.lastIndexOf('.');
        BeforeFilterF7SelectEvent picker = new BeforeFilterF7SelectEvent(view, field, referredEntity(view, dot < 0 ? field : field.substring(0, dot)),
                dot < 0 ? field : field.substring(dot + 1));
        for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            if (plugin instanceof AbstractListPlugin && f7) {
                ((AbstractListPlugin) plugin).filterContainerBeforeF7Select(picker);
            } else if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).filterColumnSetFilter(column);
            }
        }
        return f7 ? picker.getQfilters() : column.getQFilters();
    }

    /** The entity a list's base data field refers to: as declared, else as its stored rows hold it; null when neither tells. */
    private static String referredEntity(FormView view, String field) {
        String entity = view instanceof AbstractListView ? ((AbstractListView) view).getBillFormId() : view.getEntityId();
        if (entity == null) {
            return null;
        }
        kd.bos.dataentity.metadata.IDataEntityProperty property = DataStore.type(entity).getProperty(field);
        if (property instanceof kd.bos.entity.property.BasedataProp) {
            return ((kd.bos.entity.property.BasedataProp) property).getBaseEntityId();
        }
        for (DynamicObject row : DataStore.rows(entity)) {
            if (row.getDataEntityType().getProperty(field) != null && row.get(field) instanceof DynamicObject) {
                return ((DynamicObject) row.get(field)).getDataEntityType().getName();
            }
        }
        return null;
    }

    /** The user presses enter in a search box: its enter listeners hear search with the text and the fields searched in, each with the words searched for ("value"). */
    public static void searchEnter(FormView view, String key, String text, List<String> fields) {
        List<Map<String, Object>> searchFields = new ArrayList<>();
        for (String field : fields) {
            Map<String, Object> searchField = new HashMap<>();
            searchField.put("fieldName", Collections.singletonList(field));
            // the values searched for: the text's words
            searchField.put("value", new ArrayList<Object>(java.util.Arrays.asList(text.trim().isEmpty() ? new String[0] : text.trim().split("\\s+"))));
            searchFields.add(searchField);
        }
        Control search = view.getControl(key);
        if (search instanceof Search) {
            for (SearchEnterListener listener : new ArrayList<>(((Search) search).getEnterListeners())) {
                listener.search(new SearchEnterEvent(search, text, searchFields));
            }
        } else if (search instanceof kd.bos.filter.FilterContainer && "filtercontainerap".equals(key) && !(view instanceof AbstractListView)) {
            // the fast search of a form's filter panel: each word in any of the fields (like), all the words
            List<QFilter> fast = new ArrayList<>();
            for (String word : text.trim().isEmpty() ? new String[0] : text.trim().split("\\s+")) {
                QFilter any = null;
                for (String field : fields) {
                    any = any == null ? new QFilter(field, "like", "%" + word + "%") : any.or(new QFilter(field, "like", "%" + word + "%"));
                }
                if (any != null) {
                    fast.add(any);
                }
            }
            filterPanelSearch(view, fast);
        }
    }

    /** The user closes the form: the view runs beforeClosed (a plug-in may cancel it), then closes. */
    public static void close(FormView view) {
        view.close();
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
        return openListBill(view, billFormId, pk, OperationStatus.VIEW);
    }

    /**
     * The list shows a bill in that status (VIEW a row's; ADDNEW a new one, with no pk, or a copy of
     * the row's): beforeShowBill with its show parameter, then the bill is shown, unless a plug-in showed it.
     */
    private static BillShowParameter openListBill(FormView view, String billFormId, Object pk, OperationStatus status) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(billFormId);
        parameter.setPkId(pk);
        parameter.setStatus(status);
        for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).beforeShowBill(new kd.bos.list.events.BeforeShowBillFormEvent(view, parameter));
            }
        }
        if (!view.getShownForms().contains(parameter)) {
            view.showForm(parameter);
        }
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
     * A report form's query after its search, as the host runs it: the report's tree plug-in (the
     * form's metadata names it, {@link Declarations#reportPlugin}) gives the tree's nodes for the
     * filter, and the list-data plug-in's query runs for the tree's first leaf below another node
     * (none: no query; null without a tree); its rows become the report list's rows, which the form's plug-ins
     * process (processRowData). The nodes and rows go into the view's messages.
     */
    public static void queryReport(ReportView view, ReportQueryParam param) {
        String listData = Declarations.reportPlugin(view.getEntityId(), "listdata");
        String tree = Declarations.reportPlugin(view.getEntityId(), "tree");
        kd.bos.report.AbstractReportListModel listModel = view.getReportList().getAbstractReportModel();
        listModel.setReportQueryParam(param);
        try {
            String selected = null;
            if (tree != null) {
                List<kd.bos.entity.tree.TreeNode> nodes = runReportTree(tree, param, null);
                Set<String> parents = new java.util.HashSet<>();
                for (kd.bos.entity.tree.TreeNode node : nodes) {
                    parents.add(node.getParentid());
                }
                for (kd.bos.entity.tree.TreeNode node : nodes) {
                    view.getMessages().add("report node: id=" + node.getId() + ", text=" + node.getText() + ", parent=" + node.getParentid());
                    selected = selected == null && node.getParentid() != null && !parents.contains(node.getId()) ? node.getId() : selected;
                }
            }
            if (listData == null || tree != null && selected == null) {
                return;
            }
            DataSet data = runReport(listData, param, selected);
            keepReportResult(view.getPageId(), "reportlistap", data);
            DynamicObjectCollection rows = reportRows(data);
            listModel.setRows(rows);
            for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
                if (plugin instanceof AbstractReportFormPlugin) {
                    ((AbstractReportFormPlugin) plugin).processRowData("reportlistap", rows, param);
                }
            }
            for (DynamicObject row : rows) {
                view.getMessages().add("report row: " + row.getValues());
            }
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    /** Keeps a report query's rows as the task result of the page's list in the report cache (read back by Algo.getCacheDataSet). */
    public static void keepReportResult(String pageId, String listKey, DataSet data) {
        String cacheId = new kd.bos.algo.dataset.cache.CachedDataSet(data.getRowMeta(), data.remainingRows()).getCacheId();
        kd.bos.entity.report.ReportCacheManager.getInstance().getCache().setReportTaskResult(pageId, listKey,
                new kd.bos.entity.report.ReportTaskResult(cacheId, new ArrayList<>()));
    }

    /** A report query's rows as the report list shows them, one row each with the query's fields. */
    public static DynamicObjectCollection reportRows(DataSet data) {
        DynamicObjectType type = new DynamicObjectType("report");
        String[] fields = data.getRowMeta().getFieldNames();
        for (String field : fields) {
            type.registerProperty(field, Object.class, null, false);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (kd.bos.algo.Row row : data) {
            DynamicObject line = new DynamicObject(type);
            for (String field : fields) {
                line.set(field, row.get(field));
            }
            rows.add(line);
        }
        return rows;
    }

    /** Runs a report tree plug-in's query with the parameter: the tree's nodes below nodeId (all of them when null). */
    public static List<kd.bos.entity.tree.TreeNode> runReportTree(String pluginClass, ReportQueryParam param, String nodeId) throws Throwable {
        return ((kd.bos.entity.report.AbstractReportTreeDataPlugin) newInstance(pluginClass)).query(param, nodeId);
    }

    /**
     * Prints a report: the report's view holds the query parameter, and the print plug-in is asked
     * for the rows of each of its custom data sources (loadCustomData); gives the rows by data source.
     */
    public static Map<String, List<DataRowSet>> runPrint(String pluginClass, ReportQueryParam param, String... dataSources) {
        return runPrint(pluginClass, param, null, Collections.<DynamicObject>emptyList(), dataSources);
    }

    /**
     * Prints a bill or a report as the print engine does. The report's view holds the query
     * parameter and the report's rows (its list model). The main data source is the data source
     * named after the entity of the bill pkId (its row is the stored bill: fields, and entries as
     * collections), else the report's page (one row whose "id" is pkId); afterLoadData may change
     * its rows. Then each custom data source is asked (loadCustomData) once for each main row, with
     * that row's "id" as its pk. Gives the rows by data source (the main one only when named).
     */
    public static Map<String, List<DataRowSet>> runPrint(String pluginClass, ReportQueryParam param, Object pkId,
            List<DynamicObject> reportRows, String... dataSources) {
        AbstractPrintPlugin plugin = (AbstractPrintPlugin) newInstance(pluginClass);
        ReportView view = printView(param, reportRows);
        plugin.getExtParam().put("pageIDForPrint", view.getPageId());
        Map<String, List<DataRowSet>> rows = new LinkedHashMap<>();
        String main = null;
        List<DataRowSet> mainRows = new ArrayList<>();
        for (String dataSource : dataSources) {
            DynamicObject bill = pkId == null ? null : DataStore.byId(dataSource, pkId);
            if (bill != null && main == null) {
                main = dataSource;
                mainRows.add(printRow(bill));
            }
        }
        if (main == null) {
            DataRowSet page = new DataRowSet();
            page.put("id", new kd.bos.print.core.data.field.ObjectField(pkId));
            mainRows.add(page);
        }
        AfterLoadDataEvent loaded = new AfterLoadDataEvent(new MainDataSource(main == null ? "report" : main, view.getPageId(), pkId), mainRows);
        plugin.afterLoadData(loaded);
        if (main != null) {
            rows.put(main, loaded.getDataRowSets());
        }
        for (String dataSource : dataSources) {
            if (dataSource.equals(main)) {
                continue;
            }
            List<DataRowSet> dataRows = new ArrayList<>();
            for (DataRowSet mainRow : loaded.getDataRowSets()) {
                Object pk = mainRow.getField("id") == null ? pkId : mainRow.getField("id").getValue();
                CustomDataLoadEvent event = new CustomDataLoadEvent(new CustomDataSource(dataSource, view.getPageId(), pk));
                plugin.loadCustomData(event);
                dataRows.addAll(event.getCustomDataRows());
            }
            rows.put(dataSource, dataRows);
        }
        return rows;
    }

    /**
     * Prints a report through a print service plug-in: customPrintDataEntities for the header (the
     * main data source), then for the entries, on the report's rows and query parameter. Gives the
     * data entities under "head" and "entry".
     */
    public static Map<String, List<DynamicObject>> runPrintService(String pluginClass, ReportQueryParam param, List<DynamicObject> reportRows) {
        AbstractPrintServicePlugin plugin = (AbstractPrintServicePlugin) newInstance(pluginClass);
        ReportView view = printView(param, reportRows);
        Map<String, List<DynamicObject>> entities = new LinkedHashMap<>();
        CustomPrintDataEntitiesArgs head = new CustomPrintDataEntitiesArgs(view.getPageId(), true);
        plugin.customPrintDataEntities(head);
        entities.put("head", head.getDataEntities());
        CustomPrintDataEntitiesArgs entry = new CustomPrintDataEntitiesArgs(view.getPageId(), false);
        plugin.customPrintDataEntities(entry);
        entities.put("entry", entry.getDataEntities());
        return entities;
    }

    /** The report's view that a print reads: its query parameter, and its list holding the report's rows. */
    private static ReportView printView(ReportQueryParam param, List<DynamicObject> reportRows) {
        ReportView view = new ReportView(new FormShowParameter(), new FormModel(new DynamicObject(DataStore.type("report"))));
        view.setQueryParam(param);
        kd.bos.report.AbstractReportListModel listModel = view.getReportList().getAbstractReportModel();
        listModel.setReportQueryParam(param);
        listModel.setRows(new kd.bos.dataentity.entity.DynamicObjectCollection(null, null, reportRows));
        listModel.setPageId(view.getPageId());
        SessionManager.getCurrent().put(view.getPageId(), view);
        return view;
    }

    /** A bill's row as the print engine loads it: each field, an entry as the collection of its rows. */
    private static DataRowSet printRow(DynamicObject bill) {
        DataRowSet row = new DataRowSet();
        for (Map.Entry<String, Object> value : bill.getValues().entrySet()) {
            if (value.getValue() instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                CollectionField entry = new CollectionField();
                for (DynamicObject item : (kd.bos.dataentity.entity.DynamicObjectCollection) value.getValue()) {
                    entry.getValue().add(printRow(item));
                }
                row.put(value.getKey(), entry);
            } else {
                row.put(value.getKey(), new kd.bos.print.core.data.field.ObjectField(value.getValue()));
            }
        }
        return row;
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

    // ---------------------------------------------------------------- upgrade steps, business events, period-close check items

    /** Runs an upgrade step as the upgrade runner does: beforeExecuteSqlWithResult, then afterExecuteSqlWithResult; gives both results. */
    public static List<UpgradeResult> runUpgrade(String stepClass, String ver, String iteration, String dbKey, String sqlFileName) {
        IUpgradeService step = (IUpgradeService) newInstance(stepClass);
        List<UpgradeResult> results = new ArrayList<>();
        results.add(step.beforeExecuteSqlWithResult(ver, iteration, dbKey, sqlFileName));
        results.add(step.afterExecuteSqlWithResult(ver, iteration, dbKey, sqlFileName));
        return results;
    }

    /** Hands a business event handler the event of an operation on an entity's bills (their ids); gives its answer. */
    public static Object runEvent(String handlerClass, String entity, String operation, List<String> businessKeys) {
        EntityEvent event = new EntityEvent();
        event.setEntityNumber(entity);
        event.setOperation(operation);
        event.setBusinesskeys(businessKeys);
        return ((IEventServicePlugin) newInstance(handlerClass)).handleEvent(event);
    }

    /** Runs a period-close check item's execute for the org and period; gives its result. */
    public static CheckResult runCheckItem(String pluginClass, long orgId, long periodId) throws Throwable {
        CheckContext context = new CheckContext();
        context.setOrgId(orgId);
        context.setPeriodId(periodId);
        return ((IClosePeriodCheckPlugin) newInstance(pluginClass)).execute(context);
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + className + ": " + e, e);
        }
    }
}
