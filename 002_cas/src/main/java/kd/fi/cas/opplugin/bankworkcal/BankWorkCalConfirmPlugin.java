/*
 * Backs a confirmation dialog for operations outside a paying bank's working hours. On creation it
 * reads a JSON BankWorkCalCtrlResult from the "data" custom parameter and shows the total and
 * confirm counts. It lists the entries whose strategy is "confirm" in a grid, and caches the
 * result and the caller's "from" value. Clicking a bill number opens that bill read-only. Confirm
 * needs at least one selected row. Both confirm and cancel set each entry's confirm flag from the
 * selection and return to the parent: a boolean for workflow callers, the updated JSON otherwise.
 */
package kd.fi.cas.opplugin.bankworkcal;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.cas.entity.BankWorkCalCtrlResult;
import kd.fi.cas.entity.BillValidateResult;

/**
 * 
* @Description: 确认弹窗
 */
public class BankWorkCalConfirmPlugin extends AbstractFormPlugin implements HyperLinkClickListener{

    private static final String FROM_KEY = "from";

    @Override
    public void registerListener(EventObject e) {
        // Registering here is what routes clicks on the entryentity grid, such as on billno, to
        // hyperLinkClick.
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object data = customParams.getOrDefault("data",null);
        // The caller origin is kept in the page cache because returnDataToParentView reads it in a
        // later event to choose what to send back. A missing value is stored as "".
        getPageCache().put("from",(String)customParams.getOrDefault("from",""));

        IDataModel model = getModel();
        IFormView view = getView();
        if (data != null) {
            // 解析data
            BankWorkCalCtrlResult bankWorkCalCtrlResult = SerializationUtils.fromJsonString(data.toString(),
                    BankWorkCalCtrlResult.class);
            List<BillValidateResult> workTimeConfirmEntries = bankWorkCalCtrlResult.getWorkTimeConfirmEntries();
            ((Label) view.getControl("countlabel")).setText(bankWorkCalCtrlResult.getCount() + "");
            // Entries with any other control strategy are not shown. The second label counts only
            // the confirm rows, while the first shows the result's own count.
            List<BillValidateResult> confirmList = workTimeConfirmEntries.stream()
                    .filter(e -> StringUtils.equals("confirm", e.getCtrlStrategy())).collect(Collectors.toList());
            ((Label) view.getControl("confirmcountlabel")).setText(confirmList.size()+"");
            DynamicObjectCollection confirmEntries = model.getEntryEntity("entryentity");
            confirmList.forEach(confirmData->{
                // Each row keeps the entry id, which is used both to open the bill and to map the
                // selection back. The tip is the entry's message inserted into a localized
                // sentence about the next bank working time.
                DynamicObject entry = confirmEntries.addNew();
                entry.set("id",confirmData.getId());
                entry.set("billno",confirmData.getBillNo());
                String operationDesc = ResManager.loadKDString("当前非该付款银行的工作时间段，下一次银行的工作时间为“%s”。请确认是否还要继续操作？","CAS-C-371007",
                        "fi-cas-opplugin", new Object[]{confirmData.getTipMsg()});
                entry.set("tipmsg",operationDesc);
            });

            view.updateView("entryentity");
            model.setValue("entityname",bankWorkCalCtrlResult.getEntityName());
            // The whole result is cached as JSON so that returnDataToParentView can rebuild it and
            // set flags on every entry, including those not listed.
            view.getPageCache().put("data",SerializationUtils.toJsonString(bankWorkCalCtrlResult));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = ((FormOperate) args.getSource());
        String opKey = formOperate.getOperateKey();
        IFormView view = this.getView();
        switch (opKey) {
            case "confirm":
                EntryGrid entryGrid = this.getControl("entryentity");
                int[] selectRows = entryGrid.getSelectRows();
                // With no row selected, the confirm operation is cancelled and the dialog stays
                // open showing a tip.
                if(selectRows==null || selectRows.length == 0){
                    view.showTipNotification(ResManager.loadKDString("请确认是否继续操作。", "CAS-W-423067",
                            "fi-cas-opplugin", new Object[0]));
                    args.setCancel(true);
                }else{
                    returnDataToParentView(false);
                }
                break;
            case "cancel":
                // Cancel returns without looking at the selection.
                returnDataToParentView(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldKey = event.getFieldName();
        IDataModel model = this.getModel();
        switch (fieldKey) {
            case "billno":
                int rowIndex = event.getRowIndex();
                BillShowParameter showForm = new BillShowParameter();
                // The form id comes from entityname, set during creation, and the primary key from
                // the row's id field. The bill opens in view status on a new main tab.
                showForm.setFormId(model.getValue("entityname").toString());
                showForm.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showForm.setPkId(this.getModel().getValue("id",rowIndex));
                showForm.setStatus(OperationStatus.VIEW);
                this.getView().showForm(showForm);

                break;
            default:
                break;
        }
    }

    private void returnDataToParentView(boolean cancel) {
        EntryGrid entryGrid = this.getControl("entryentity");
        // The result is rebuilt from the JSON cached in afterCreateNewData, so every original
        // entry is present, not only the grid rows.
        BankWorkCalCtrlResult bankWorkCalCtrlResult = SerializationUtils.fromJsonString(this.getView().getPageCache().get("data"),
                BankWorkCalCtrlResult.class);
        // On cancel the set stays empty, so every entry's confirm flag becomes false. On confirm,
        // only entries whose id is in a selected row get true. Example: rows for ids 11 and 12 are
        // shown and only 12 is selected, so 12 becomes true while 11 and any unlisted entries
        // become false.
        Set<Object> selectIds = new HashSet(16);
        if(!cancel){
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows != null) {
                DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
                for (int selectRow : selectRows) {
                    selectIds.add(entries.get(selectRow).get("id"));
                }
            }
        }

        bankWorkCalCtrlResult.getWorkTimeConfirmEntries().forEach(e -> e.setConfirm(selectIds.contains(e.getId())));
        bankWorkCalCtrlResult.setCancelOp(cancel);
        String comeFrom = this.getPageCache().get("from");
        // Workflow callers get only a boolean: true when confirmed, false when cancelled. Other
        // callers get the whole result as JSON, including the cancelOp flag.
        if (StringUtils.equals(comeFrom, "workflow")) {
            this.getView().returnDataToParent(!cancel);
        } else {
            this.getView().returnDataToParent(SerializationUtils.toJsonString(bankWorkCalCtrlResult));
        }
    }
}
