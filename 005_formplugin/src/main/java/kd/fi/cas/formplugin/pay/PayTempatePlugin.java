/*
 * Adds a "paytemplate" toolbar action to a list. Clicking it requires at least one selected row,
 * then opens a modal cas_interpayplan list. That list is limited to enabled records in the bank
 * orgs the current user is authorized for. When the modal closes with a choice, closedCallBack
 * runs the list's own "paytemplate" operation, passing the first chosen record as the "tempid"
 * variable.
 */
package kd.fi.cas.formplugin.pay;

import java.util.EventObject;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.cas.errorcode.PayErrorCode;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang.StringUtils;

public class PayTempatePlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration itemClick would not receive the toolbar item.
        this.addItemClickListeners("paytemplate");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        final String itemKey = evt.getItemKey();
        if ("paytemplate".equals(itemKey)) {
            showInterPayPlan();
        }
    }

    private void showInterPayPlan() {
        final BillList list = (BillList) getView().getControl("billlistap");
        final ListSelectedRowCollection selectedRows = list.getSelectedRows();
        // The selected rows are only checked for being present. They are not passed to the modal.
        if (selectedRows.size() == 0) {
            this.getView().showTipNotification(new PayErrorCode().INTER_PAY_NOROW().getMessage());
            return;
        }

        final ListShowParameter parameter = ShowFormHelper.createShowListForm("cas_interpayplan", false, 2);
        parameter.getOpenStyle().setShowType(ShowType.Modal);

        // Uses the id of the app the list was opened from, or the "cas" app when none is set.
        // Either way the key is resolved to its id through AppMetadataCache for the permission
        // lookup.
        String appId = getView().getFormShowParameter().getAppId();
        if (EmptyUtil.isNotEmpty(appId)) {
            appId = AppMetadataCache.getAppInfo(appId).getId();
        } else {
            appId = AppMetadataCache.getAppInfo("cas").getId();
        }

        // Gets the orgs the current user is authorized for in this app for cas_paybill with the
        // given permission item. The modal then shows only records in those orgs with enable =
        // "1".
        Set<Long> orgList = OrgHelper.getAuthBankOrgIds(RequestContext.get().getCurrUserId(), appId, "cas_paybill", "4715a0df000000ac");
        QFilter qFilter = new QFilter("org", "in", orgList);
        qFilter.and(new QFilter("enable", "=", "1"));
        parameter.getListFilterParameter().getQFilters().add(qFilter);

        // The action id KEY_PAYTEMPLATE is what closedCallBack matches to tell this modal's close
        // apart from others.
        parameter.setCloseCallBack(new CloseCallBack(this, "KEY_PAYTEMPLATE"));
        getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Null return data means the modal was closed without a choice.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "KEY_PAYTEMPLATE") && closedCallBackEvent.getReturnData() != null) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (returnData.size() == 0) {
                return;
            }
            OperateOption option = OperateOption.create();
            // Only the first returned row is used. It is turned into text with String.valueOf and
            // handed to the operation as "tempid".
            option.setVariableValue("tempid", String.valueOf(returnData.get(0)));
            getView().invokeOperation("paytemplate", option);
        }
    }
}
