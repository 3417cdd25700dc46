/*
 * Downloads bank transactions into the bank journal for the organisations and bank accounts chosen
 * on the first data entity, then turns the outcome into the operation result. The org ids, the
 * account ids, the begin date and the end date as returned by DateUtils.getDataFormat are packed
 * into one BankJournalDownload request for BankJournalDownloadService. When nothing comes back,
 * checkPeriod first reports organisations whose current period starts after the begin date.
 * Otherwise an empty result, a single returned BankJournalDownIException, or the list of
 * downloaded ids decides the message and the success flag.
 */
package kd.fi.cas.opplugin.journal;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.journal.BankJournalDownloadService;
import kd.fi.cas.exception.BankJournalDownIException;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.pojo.BankJournalDownload;
import kd.fi.cas.util.DateUtils;

public class BankJournalDownloadOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(BankJournalDownloadOp.class);
    /**
     * Used as a positional index, not a property name, to read the account id from each
     * accountbank row.
     */
    private static final Integer GET_ARRAY_INDEX = 2;
    private static final Integer INITIAL_CAPACITY = 10;

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Only the first data entity is read; its org and accountbank multi-select collections
        // drive the whole download.
        DynamicObject data = e.getDataEntities()[0];
        DynamicObjectCollection orgColl = data.getDynamicObjectCollection("org");
        List<Long> orgIds = orgColl.stream().map(org -> org.getLong("fbasedataid_id")).collect(Collectors.toList());
        // System parameters are fetched once per organisation here and handed to checkPeriod,
        // which looks up the cs1044 flag by organisation id string.
        Map<String, Map<String, Object>> systemParamsMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(orgIds));

        DynamicObjectCollection accounts = data.getDynamicObjectCollection("accountbank");

        List<Long> accountIds = accounts.stream().map(account -> account.getLong(GET_ARRAY_INDEX)).collect(Collectors.toList());
        Date beginDate = data.getDate("begindate");
        Date endDate = DateUtils.getDataFormat(data.getDate("enddate"),false);
        List<Object> ids = new ArrayList<>(INITIAL_CAPACITY);
        BankJournalDownload bjd = new BankJournalDownload().setOrgIds(orgIds).setAcctIds(accountIds).setBeginDate(beginDate).setEndDate(endDate);
        // A failed download is logged and its message becomes the failure message; the period
        // check and the "no transactions" message are skipped.
        try {
            ids.addAll(BankJournalDownloadService.getInstance().download(bjd));
        } catch (Exception exception){
            logger.error(exception);
            this.operationResult.setMessage(exception.getMessage());
            this.operationResult.setSuccess(false);
            return;
        }

        // A true result means checkPeriod has already set a failure message, so nothing further is
        // written.
        Boolean pass = checkPeriod(data, ids, beginDate, systemParamsMap);
        if(pass)
            return;


        // Reached with an empty list only when checkPeriod found no organisation to reject.
        if (ids.isEmpty()) {
            this.operationResult.setMessage(ResManager.loadKDString("日期范围内没有交易明细可下载为对银行日记账。", "BankJournalDownloadOp_0", "fi-cas-opplugin", new Object[0]));
            this.operationResult.setSuccess(false);
            return;
        }
        // The service can return an error object instead of ids; when it is the only element, its
        // description becomes the failure message rather than being reported as a successful key.
        if (ids.size() == 1) {
            Object object = ids.get(0);
            if (object instanceof BankJournalDownIException) {
                BankJournalDownIException bankJournalDownIException = (BankJournalDownIException)object;
                this.operationResult.setMessage(bankJournalDownIException.getDescription());
                this.operationResult.setSuccess(false);
                return;
            }
        }
        // Every returned element is passed on as a successful primary key of the operation.
        this.operationResult.setSuccess(true);
        this.operationResult.setSuccessPkIds(ids);
    }

    /**
     * Returns true only when the download produced nothing and at least one organisation rejects
     * the begin date; with any ids it returns false at once without querying.
     */
    private Boolean checkPeriod(DynamicObject data, List<Object> ids,Date beginDate, Map<String, Map<String, Object>> systemParamsMap) {
        if (!ids.isEmpty()) {
            return false;
        }
        DynamicObjectCollection orgColl = data.getDynamicObjectCollection("org");
        List<Long> orgIds = orgColl.stream().map(org -> org.getLong("fbasedataid_id")).collect(Collectors.toList());
        QFilter filter = new QFilter("org","in",orgIds);
        // Reads the cash management initialisation of each selected organisation to get the start
        // date of its current period.
        DynamicObject[] initDays = BusinessDataServiceHelper.load("cas_cashmgtinit","startperiod,currentperiod,org", new QFilter[]{filter});
        List<String> endPeriodOrg = new ArrayList<>(initDays.length);
        for(DynamicObject initDay : initDays){
            Date currentPeriodBegin = initDay.getDate("currentperiod.begindate");
            if (currentPeriodBegin != null){
                String orgId = initDay.getString("org.id");
                boolean isAllowChgDate = (boolean) systemParamsMap.get(orgId).get("cs1044");
                // Example: a begin date one day before the current period start adds that
                // organisation, unless its cs1044 parameter is true; organisations without a
                // current period are not checked.
                if (beginDate.compareTo(currentPeriodBegin) < 0 && !isAllowChgDate) {
                    String orgName = initDay.getString("org.name");
                    endPeriodOrg.add(orgName);
                }
            }
        }

        if (endPeriodOrg.size() > 0) {
            // All rejected organisation names go into one message, inserted as the list's string
            // form.
            String error = String.format(ResManager.loadKDString("%1$s期间已结账。", "BankJournalDownloadOp_1", "fi-cas-opplugin", new Object[0]), endPeriodOrg);
            this.operationResult.setMessage(error);
            this.operationResult.setSuccess(false);
            return true;
        }
        return false;
    }

}
