/*
 * Backs a list of duplicate-entry warning results from cas_recwarnresult, always limited to
 * records the current user created. The caller passes in the total count and the warned count.
 * itemsure sets selected rows to status 1 and itemcancel sets them back to 0, each by a direct SQL
 * update and then a list refresh. ok returns true to the parent only when none of the user's
 * results is still at status 0, then closes the form.
 */
package kd.fi.cas.formplugin.rec;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.StringUtils;

public class RecWarnBillList extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("ok");
        this.addItemClickListeners("itemsure", "itemcancel");
        BillList billList = this.getControl("billlistap");
        billList.getClientQueryFilterParameter().getQFilters().add(new QFilter("creater","=", CasHelper.getCurrentUser()));
    }

    @Override
    public void afterCreateNewData(EventObject eventobject) {
        super.afterCreateNewData(eventobject);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        Object sumAll =customParams.get("sumAll");
        Object sumWarn =customParams.get("sumWarn");
        if(sumAll != null && sumWarn != null){
            Label tisp = this.getControl("labelap1") ;
            tisp.setText(String.format(ResManager.loadKDString("已选择“%1$s”条记录，其中%2$s条存在重复录入风险。请确认是否继续。",
                    "RecWarnBillList_1", "fi-cas-formplugin", new Object[0]), sumAll,sumWarn));
        }

        BillList billList = this.getControl("billlistap");
        //数据过滤
        billList.setFilter(new QFilter("creater","=", CasHelper.getCurrentUser()));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control)evt.getSource();
        String key = c.getKey().toLowerCase();
        switch (key) {
            case "ok":
                boolean isTrue = true;
                // Any result of the user still at status "0" makes the returned value false.
                DynamicObject[] results = BusinessDataServiceHelper.load("cas_recwarnresult", "id,status",
                        new QFilter[] { new QFilter("creater", "=", CasHelper.getCurrentUser()),new QFilter("status","=","0") });
                if(results!=null && results.length>0){
                    isTrue = false;
                }
               this.getView().returnDataToParent( isTrue);
               this.getView().close();
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        switch (operateKey){
            case "itemsure":
                if(selectedRows.size() == 0){
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择要执行的数据。", "RecWarnBillList_0", "fi-cas-formplugin", new Object[0]));
                    return;
                }
                Set<Long> ids = new HashSet<>(selectedRows.size());
                for (ListSelectedRow selRow : selectedRows) {
                    // A row without a primary key is recorded as id 0.
                    ids.add((selRow.getPrimaryKeyValue() == null) ? 0L : Long.parseLong(selRow.getPrimaryKeyValue().toString()));
                }
                // The whole selection is refused if any row is already confirmed. itemcancel
                // applies the same check for pending rows, so each update only flips rows from the
                // other status.
                boolean hasConfirmed =getStatusTrue("1",  ids);
                if(hasConfirmed){
                    this.getView().showTipNotification(
                            ResManager.loadKDString("选择的记录中包含已确认的记录，请重新选择。", "RecWarnBillList_2", "fi-cas-formplugin", new Object[0]));
                    return;
                }
                if(ids.size()>0) {
                    // The id set is joined into the IN list by StringUtils.setToString, and the
                    // statement runs on the database route of the cas_recwarnresult entity.
                    String stateSql = "update t_cas_recwarnresult set fstatus=1 where fid in " + StringUtils.setToString(ids);
                    DB.execute(new DBRoute(MetadataServiceHelper.getDataEntityType("cas_recwarnresult").getDBRouteKey()), stateSql, new Object[0]);
                    // The filter is reapplied before refreshData, so the list reloads showing only
                    // the user's records with their new status.
                    billList.setFilter(new QFilter("creater", "=", CasHelper.getCurrentUser()));
                    billList.refreshData();

                }

                break;
            case "itemcancel":
                if(selectedRows.size() == 0){
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择要执行的数据。", "RecWarnBillList_0", "fi-cas-formplugin", new Object[0]));
                    return;
                }
                Set<Long> cancelIds = new HashSet<>(selectedRows.size());
                for (ListSelectedRow selRow : selectedRows) {
                    cancelIds.add((selRow.getPrimaryKeyValue() == null) ? 0L : Long.parseLong(selRow.getPrimaryKeyValue().toString()));
                }
                boolean hasUnconfirmed =getStatusTrue("0",  cancelIds);
                if(hasUnconfirmed){
                    this.getView().showTipNotification(
                            ResManager.loadKDString("已选择的记录中包含待确认的记录，请重新选择。", "RecWarnBillList_3", "fi-cas-formplugin", new Object[0]));
                    return;
                }
                if(cancelIds.size()>0) {
                    String stateSql = "update t_cas_recwarnresult set fstatus=0 where fid in " + StringUtils.setToString(cancelIds);
                    DB.execute(new DBRoute(MetadataServiceHelper.getDataEntityType("cas_recwarnresult").getDBRouteKey()), stateSql, new Object[0]);
                    billList.setFilter(new QFilter("creater", "=", CasHelper.getCurrentUser()));

                    billList.refreshData();
                }

                break;
        }
    }

/**
 * Returns true when at least one of the given ids has the given status, and false when none match.
 */
public static boolean  getStatusTrue (String isOk, Set<Long> ids ){
    DynamicObject[] results = BusinessDataServiceHelper.load("cas_recwarnresult", "id",
            new QFilter[] { new QFilter("status", "=",  isOk),new QFilter("id", "in", ids) });
    if(results!=null && results.length>0){
       return true;
    }else{
        return false;
    }
 }
}
