/*
 * Base form plugin for the refund selection dialogs. It hooks the search box "searchap" and the
 * button "btnok" to this plugin, refills the "entryentity" grid from a list of ReceiptRefund rows,
 * and reads custom parameters passed in by the form that opened the dialog. Subclasses supply the
 * search and click handling and call addRows whenever the grid contents must change.
 */
package kd.fi.cas.formplugin.refund;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.cas.pojo.ReceiptRefund;

public class RefundCommonFormPlugin extends AbstractFormPlugin implements SearchEnterListener {

    /**
     * TableValueSetter pairs values with these columns by position, so this order must match the
     * row arrays built in addRows.
     */
    private static final String[] LIST_FIELDS = {"id", "targetbilltype", "billno", "payeracctbank", "currency", "actpayamt", "payee",
            "payeebanknum", "description", "usage", "sourcebilltype", "billtype", "entryid"};

    /**
     * Field paths for payment bills; a dotted path such as currency.id reads a property of a
     * referenced object.
     */
    public static final Set<String> PAY_BILL_FIELDS = new HashSet<String>() {

        {
            add("id");
            add("billno");
            add("payeracctbank.bankaccountnumber");
            add("currency.id");
            add("actpayamt");
            add("description");
            add("usage");
            add("payeename");
            add("payeebanknum");
            add("sourcebilltype");
            add("dpcurrency.id");
            add("dpamt");
        }
    };

    /**
     * Field paths for agent payment bills; the entry.* paths address columns of the bill's entry
     * rows.
     */
    public static final Set<String> AGENT_BILL_FIELDS = new HashSet<String>() {

        {
            add("id");
            add("billno");
            add("payeracctbank.bankaccountnumber");
            add("currency.id");
            add("description");
            add("isencryption");
            add("sourcebilltype");
            add("entry.id");
            add("entry.e_remark");
            add("entry.payeename");
            add("entry.payeeacctbank");
            add("entry.e_encryptamount");
            add("entry.e_amount");
        }
    };

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Search search = getControl("searchap");
        search.addEnterListener(this);
        this.addClickListeners("btnok");
    }

    /**
     * Left empty here; subclasses give the search box its behaviour.
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {

    }


    /**
     * Existing rows are deleted first, so each call replaces the grid rather than appending to it;
     * an empty list leaves the grid empty.
     */
    public void addRows(List<ReceiptRefund> dataList) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.deleteEntryData("entryentity");
        model.beginInit();
        TableValueSetter vs = new TableValueSetter(LIST_FIELDS);
        for (ReceiptRefund receiptRefund : dataList) {
            // Values follow LIST_FIELDS exactly; adding a column means changing both places in the
            // same order.
            Object[] rowData = {receiptRefund.getId(), receiptRefund.getTargetBillType(), receiptRefund.getBillNo(),
                    receiptRefund.getPayerAccountBank(), receiptRefund.getCurrency(), receiptRefund.getPaymentAmt(),
                    receiptRefund.getPayee(), receiptRefund.getPayeeBankNum(), receiptRefund.getDescription(),
                    receiptRefund.getUsage(), receiptRefund.getSourceBillType(), receiptRefund.getBillType(),
                    receiptRefund.getEntryid()};
            vs.addRow(rowData);
        }
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * The cast is unchecked, so a mismatched T surfaces as a ClassCastException where the caller
     * assigns the result.
     */
    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String paramKey) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        return (T) showParameter.getCustomParam(paramKey);
    }
}
