/*
 * List plugin for the bank statement import log. A click on a row's batch number replaces the
 * default hyperlink action with opening the statements that import created. It loads the log
 * record, collects statement ids from its entry rows, and keeps only the ids that still exist in
 * cas_bankstatement. If any remain, it opens a list restricted to them in a new main tab;
 * otherwise it shows a message.
 */
package kd.fi.cas.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 银行对账单导入日志列表：点击批次号查看导入的银行对账单
 */
public class BankStatementImportLogListPlugin extends AbstractListPlugin {

    /**
     * 银行对账单
     */
    public static final String CAS_BANKSTATEMENT = "cas_bankstatement";
    /**
     * Field key of the batch number column; only clicks on this column are intercepted.
     */
    public static final String BATCHNO = "batchno";


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        if (BATCHNO.equals(fieldName)) {
            BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
            // Without a current selected row there is no log id, and the click keeps its default
            // handling because cancel has not been set yet.
            ListSelectedRow selectedRowInfo = billList.getCurrentSelectedRowInfo();
            if (null == selectedRowInfo) {
                return;
            }
            // The platform's default hyperlink behaviour is cancelled only once a row is known, so
            // this handler alone reacts to the click.
            args.setCancel(true);
            Long id = (Long) selectedRowInfo.getPrimaryKeyValue();
            QFilter qFilter = new QFilter("id", QCP.equals, id);
            // Loads only bankstatementid and importresult. Each row of the entryentity collection
            // carries one statement id.
            DynamicObject bankStatementImportlog = BusinessDataServiceHelper.loadSingle("cas_bankstatement_imlog", "bankstatementid,importresult", new QFilter[]{qFilter});
            //只有导入结果：成功 才展示具体数据
            if (bankStatementImportlog == null || !"1".equals(bankStatementImportlog.getString("importresult"))) {
                getView().showMessage(ResManager.loadKDString("无对应的银行对账单。", "BankStatementImportLogListPlugin_1", "fi-cas-formplugin"));
                return;
            }
            List<Long> bankstatementPKs = new ArrayList<>();
            for (DynamicObject dyEntry : bankStatementImportlog.getDynamicObjectCollection("entryentity")) {
                bankstatementPKs.add(dyEntry.getLong("bankstatementid"));
            }
            // Statements deleted after the import drop out here. If all of them are gone, the user
            // gets the possibly-deleted message instead of an empty list.
            List<Long> queryBankstatementIds = getAssociativeLookupBankstatementId(bankstatementPKs);
            if (queryBankstatementIds.isEmpty()) {
                getView().showMessage(ResManager.loadKDString("无对应的银行对账单，可能已经被删除。", "BankStatementImportLogListPlugin_2", "fi-cas-formplugin"));
            } else {
                ListShowParameter para = new ListShowParameter();
                para.setBillFormId(CAS_BANKSTATEMENT);
                para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                para.setShowFilter(false);
                para.setShowQuickFilter(false);
                // Turns off organization isolation and both filter panels, so the opened list is
                // bounded by the linked primary keys added below.
                para.setIsolationOrg(false);

                for (Long queryBankstatementId : queryBankstatementIds) {
                    para.addLinkQueryPkId(queryBankstatementId);
                }
                this.getView().showForm(para);
            }

        }
    }

    /**
     * Returns the subset of the given ids that still exist as bank statements; null or empty input
     * gives an empty list without a query. Example: ids [5, 7] where 7 was deleted returns [5].
     */
    private List<Long> getAssociativeLookupBankstatementId(List<Long> bankStatementPKs) {
        List<Long> resultBankStatementPKs = new ArrayList<>(2);
        if (bankStatementPKs == null || bankStatementPKs.isEmpty()) {
            return resultBankStatementPKs;
        }
        QFilter qFilter = new QFilter("id", QCP.in, bankStatementPKs);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(CAS_BANKSTATEMENT, "id", new QFilter[]{qFilter});
        for (DynamicObject dy : dynamicObjects) {
            resultBankStatementPKs.add(dy.getLong("id"));
        }
        return resultBankStatementPKs;
    }


}
