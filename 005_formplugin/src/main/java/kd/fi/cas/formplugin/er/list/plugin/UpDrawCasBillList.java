/*
 * A list plugin that restricts which bills can be picked from a parent page, using the values the
 * user has entered on that parent page. When the list builds its filter, setFilter reads the
 * parent page's approved amount, the receipt entry ids, the company, the cost company and a payer.
 * It sends them in one map to the remote "getUpDrawCasBillFilter" service and adds the QFilter
 * that comes back. beforeShowBill also tells any bill form opened from the list not to merge rows.
 */
package kd.fi.cas.formplugin.er.list.plugin;

import java.util.HashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * the up draw cas bill list plugin<br>
 *
 */
public class UpDrawCasBillList extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(UpDrawCasBillList.class);

    /**
     * Runs before a bill form is opened from this list. The super call keeps the base handling,
     * and the opened form receives the flag through its show parameter's custom params.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // set the param is merge rows false  
        e.getParameter().setCustomParam("ismergerows", Boolean.FALSE);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The parent page id comes from this list's own show parameter. The view is fetched
        // without plugins because only its data model is read.
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        //get the parent view
        IFormView parentView = getView().getViewNoPlugin(showParameter.getParentPageId());
        // If there is no parent view or no parent model, no custom filter is added and the list
        // keeps its default filtering.
        if (parentView != null) {
            IDataModel parentModel = parentView.getModel();
            if (parentModel == null) {
                return;
            }
            try {
                // The map keys form the contract with the remote filter service, so renaming a key
                // changes what that service receives.
                HashMap<Object, Object> params = new HashMap<>(16);
                params.put("approveamount", parentModel.getValue("approveamount"));
                // The entry ids are built from every row of the "recentry" collection, taking each
                // row's "recbillid" as a long. For example, rows with ids 11 and 12 give [11, 12].
                // An empty entry gives an empty list.
                params.put("selectedEntryIDs", parentModel.getDataEntity(true)
                        .getDynamicObjectCollection("recentry").stream()
                        .map(r -> r.getLong("recbillid")).collect(Collectors.toList()));
                // An empty company or cost company is sent as 0L, never as null. The primary key
                // is assumed to be a Long, so any other key type throws ClassCastException and
                // lands in the catch below.
                Long companyId = parentModel.getValue("company") != null
                        ? ((Long) ((DynamicObject) parentModel.getValue("company")).getPkValue()).longValue() : 0L;
                params.put("company", companyId);
                Long costcompanyId = parentModel.getValue("costcompany") != null
                        ? ((Long) ((DynamicObject) parentModel.getValue("costcompany")).getPkValue()).longValue() : 0L;
                params.put("costcompany", costcompanyId);
                // payerId stays 0 when the payer type is empty or unknown, or when the referenced
                // object is missing.
                Long payerId = 0L;
                String billPayerType = (String) parentModel.getValue("payertype");
                if (!StringUtils.isEmpty(billPayerType)) {
                    switch (billPayerType) {
                    // For this type the id comes from the nested "payer" field inside the selected
                    // payer object, not from that object's own key.
                    case "er_payeer":
                        DynamicObject payer = (DynamicObject) parentModel.getValue("payer");
                        if (payer != null) {
                            DynamicObject nestedPayer = (DynamicObject) payer.get("payer");
                            if (nestedPayer != null && nestedPayer.getPkValue() != null) {
                                payerId = (Long) nestedPayer.getPkValue();
                            }
                        }
                        break;
                    case "bd_supplier":
                        DynamicObject supplier = (DynamicObject) parentModel.getValue("supplier");
                        if (supplier != null) {
                            payerId = (Long) supplier.getPkValue();
                        }
                        break;
                    case "bd_customer":
                        DynamicObject customer = (DynamicObject) parentModel.getValue("customer");
                        if (customer != null) {
                            payerId = (Long) customer.getPkValue();
                        }
                        break;
                    case "bos_org":
                        DynamicObject casorg = (DynamicObject) parentModel.getValue("casorg");
                        if (casorg != null) {
                            payerId = (Long) casorg.getPkValue();
                        }
                        break;
                    default:
                        break;
                    }
                }
                params.put("payer", payerId);
                // The remote "fi"/"er" service builds the actual condition. Its result is cast to
                // QFilter and can be null, which the log line below allows for.
                QFilter selectedEntryQfilter = (QFilter) DispatchServiceHelper.invokeBizService("fi", "er",
                        "CasListFilterServiceImpl", "getUpDrawCasBillFilter",
                        new Object[] { params });
                log.info("-----selectedEntryQfilter-----",
                        selectedEntryQfilter != null ? selectedEntryQfilter.toString() : "empty filterString");
                // The special data-permission filter is cleared so that the returned filter
                // decides which rows are eligible.
                e.setSpecialDataPermQFilter(null);
                e.addCustomQFilter(selectedEntryQfilter);
            } catch (Exception ex) {
                log.error(ex);
            }
        }
    }
}
