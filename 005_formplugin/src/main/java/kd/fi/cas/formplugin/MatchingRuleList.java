/*
 * List plugin for matching rules: it opens existing enabled rules in edit status and runs two
 * data-synchronization actions from toolbar items.
 */
package kd.fi.cas.formplugin;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cas.formplugin.common.CasCommonFilterListPlugin;
import kd.fi.cas.init.MatchingRuleSynDataHelper;

public class MatchingRuleList extends CasCommonFilterListPlugin {

    private static final Log logger = LogFactory.getLog(MatchingRuleList.class);

    @Override
    protected String getAcctEntity() {
        return "bd_accountbanks";
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        OperationStatus status = e.getParameter().getStatus();
        // Add-new keeps its status. Otherwise the first selected row's "enable" field is loaded,
        // and a value equal to "1" switches the form to edit status.
        if (!status.equals(OperationStatus.ADDNEW)) {
            BillList list = (BillList) getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            Object[] pks = selectedRows.getPrimaryKeyValues();
            DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(pks[0], "cas_matchingrule", "enable");
            Object enable = loadSingle.get("enable");
            if (enable.equals("1")) {
                e.getParameter().setStatus(OperationStatus.EDIT);
            }
        }
    }

    /**
     * 单击事件
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Keys match case-insensitively. Failures in either action are only logged, so the user
        // sees no error.
        if ("updatedata".equalsIgnoreCase(key)) {
            try {
                MatchingRuleSynDataHelper.syncMatchingRule();
            } catch (Exception e) {
                logger.error(e);
            }
        }
        if("updatebydbapi".equalsIgnoreCase(key)){
            try {
                // Calls afterExecuteSql on the fi/cas MatchingRuleSynDataServiceImpl service with
                // four empty-string arguments and logs the returned value as text.
                Object o = DispatchServiceHelper.invokeBizService("fi", "cas", "MatchingRuleSynDataServiceImpl",
                        "afterExecuteSql", new Object[]{"", "", "", ""});
                logger.info(o.toString());
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }
}
