/*
 * Runs a bank journal download request from start to finish. It keeps only the organizations for
 * which isTradeMixHandJournal is true, and takes a named mutex for each of them. It then queries
 * the not-yet-downloaded transaction details of the locked organizations and passes them to the
 * download bean chosen by BankJournalDownFactory. The returned list is the same list passed on as
 * resultIds, so the download step fills it. When no organization qualifies, the list holds a
 * single BankJournalDownIException instead. Acquired locks are released in the finally block even
 * on failure, and exceptions are logged and rethrown.
 */
package kd.fi.cas.business.journal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.cas.exception.BankJournalDownIException;
import kd.fi.cas.helper.FieldMapFillHelper;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.pojo.BankJournalDownload;
import kd.fi.cas.pojo.BankJournalParameter;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.fi.cas.extpoint.journal.IBankJournalField;

/**
 * 银行日记账下载业务获取
 */
public class BankJournalDownloadService {

    private static final Log logger = LogFactory.getLog(BankJournalDownloadService.class);

    /**
     * Initial capacity for working lists only; it does not limit how many ids are handled.
     */
    private static int INIT_CAPACITY = 1000;

    static class Singleton{
        private static BankJournalDownloadService instance = new BankJournalDownloadService();
    }

    public static BankJournalDownloadService getInstance(){
        return Singleton.instance;
    }
    public List<Object> download(BankJournalDownload bjd) throws Exception{
        List<Long> orgIds = bjd.getOrgIds();
        int orgIdsSize = orgIds.size();
        // 返回结果
        List<Object> idList = new ArrayList<>(orgIdsSize);
        List<Long> eligibleOrgIds = new ArrayList<>(INIT_CAPACITY);
        logger.info(String.format("BankJournalDownloadService::Receive the request parameters: size of orgIds:%s, size of accIds:%s, begin date:%s, end data:%s",
                orgIdsSize, bjd.getAcctIds().size(), bjd.getBeginDate(), bjd.getEndDate()));

        for (Long orgId : orgIds) {
            Boolean isTradeMixHand = SystemParameterHelper.isTradeMixHandJournal(orgId);
            if (isTradeMixHand){
                eligibleOrgIds.add(orgId);
            }
        }
        // With no eligible organization, the error travels back inside the result list instead of
        // being thrown, and no mutex is requested.
        if (CollectionUtils.isEmpty(eligibleOrgIds)){
            logger.info("BankJournalDownloadService::There is no legal organization's id!!!");
            BankJournalDownIException bankJournalDownIException = new BankJournalDownIException();
            bankJournalDownIException.setErrorCode("ILLEGAL-001");
            bankJournalDownIException.setDescription(ResManager.loadKDString("所选组织没有下载银行日记账权限。","BankJournalDownloadService_0","fi-cas-business",new Object[0]));
            idList.add(bankJournalDownIException);
            return idList;
        }
        logger.info(String.format("BankJournalDownloadService::After filtering the illegal organization's ids which size is:%s",eligibleOrgIds.size()));
        // From here on bjd carries only the eligible organization ids, which the lock request and
        // the query filters read.
        bjd.getOrgIds().clear();
        bjd.setOrgIds(eligibleOrgIds);
        List<String>  orgIdList= bjd.getOrgIds().stream().map(String::valueOf).collect(Collectors.toList());

        List<String>reqSuccessIds =new ArrayList<>(INIT_CAPACITY);
        List<String>reqFailIds =new ArrayList<>(INIT_CAPACITY);

        // Tries to lock each organization id and returns, per id, whether the lock was obtained;
        // ids locked elsewhere are only logged and left out of this download.
        Map<String, Boolean> request = MutexServiceHelper.batchRequest(orgIdList,"fi-cas-business", "downbankjournal_mutex");

        try {
            for (Map.Entry<String, Boolean> entry : request.entrySet()) {
                String key = entry.getKey();
                if (Boolean.TRUE.equals(entry.getValue())){
                    reqSuccessIds.add(key);
                }else {
                    reqFailIds.add(key);
                }
            }
            logger.info("BankJournalDownloadService::These ids of organization have been locked successfully :{}",reqSuccessIds);
            logger.info("BankJournalDownloadService::These ids of organization have been locked unsuccessfully:{}",reqFailIds);

            // Blank keys are dropped before parsing, so only non-blank ids become Long values.
            List<Long> lockSuccessOrgIds =
                    reqSuccessIds.stream().filter(StringUtils::isNotBlank).map(Long::valueOf).collect(Collectors.toList());

            // 保存加锁成功的id，用于下载数据
            bjd.setLockSuccessOrgIds(lockSuccessOrgIds);

            // Returns the still-empty list when every lock failed; the finally block still runs
            // but has no ids to release.
            if (CollectionUtils.isEmpty(lockSuccessOrgIds)){
                logger.info("BankJournalDownloadService:: There is no organization that had been locked!");
                return idList;
            }

            QFilter[] filters = getTransDetailFilters(bjd);
            Map<String, String> extFieldMap = getExtFieldMap();
            // The base field list is extended with the source field names held as values of the
            // extension map.
            String queryParameters = FieldMapFillHelper.getQueryField("id,billno,company,company.name,accountbank.bankaccountnumber,currency.name,accountbank,currency,bizdate,description,debitamount,datasource,creditamount,transbalance,oppunit,oppbanknumber,oppbank,biztype,bankcheckflag,detailid,sortno,bizrefno,businessbillnum,biztime",
                    new HashSet<>(extFieldMap.values()));
            // The sort order keeps the rows of one company, account and currency together, ordered
            // by business time and then sort number.
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bei_transdetail",queryParameters , filters, "company.name,accountbank.bankaccountnumber,currency.name,biztime,sortno asc");

            MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cas_bankjournal");
            // One timestamp, precise to the second, is shared by every row of this request and
            // becomes part of each batch number.
            String batchNoTime = DateUtils.formatString(new Date(), "yyyyMMddhhmmss");
            BankJournalParameter bjp = new BankJournalParameter()
                                            .setBjd(bjd)
                                            .setBatchNoTime(batchNoTime)
                                            .setDataSet(dataSet)
                                            .setEntityType(entityType)
                                            .setResultIds(idList)
                                            .setExtFieldMap(extFieldMap);
            // The bean the factory returns for the argument false decides whether the normal or
            // the segmented flow runs.
            BankJournalDownFactory.getInstance().getBean(false).doDownloadData(bjp);
        }catch (Exception e){
            logger.error(e);
            throw e;
        }finally {
            // Releases only the ids whose lock succeeded, so locks held by other requests are not
            // touched.
            MutexServiceHelper.batchRelease(reqSuccessIds, "fi-cas-business", "downbankjournal_mutex");
            logger.info("BankJournalDownloadService::Finally, release all locked objects!");
        }
        return idList;
    }


    private QFilter [] getTransDetailFilters(BankJournalDownload bjd){
        QFilter downloadStatusFilter = new QFilter("isdownbankjournal", "=", "0");//未下载标识
        QFilter orgFilter =  new QFilter("company","in",bjd.getLockSuccessOrgIds());
        // The account and date filters stay null when their criteria are absent; an empty account
        // list means no account restriction.
        QFilter acctFilter = null;
        if (!bjd.getAcctIds().isEmpty()){
            acctFilter = new QFilter("accountbank", "in", bjd.getAcctIds());
        }
        QFilter beginBizDateFilter = null;
        if (bjd.getBeginDate() != null){
            beginBizDateFilter = new QFilter("bizdate",">=",bjd.getBeginDate());
        }
        QFilter endBizDateFilter = null;
        if (bjd.getEndDate() != null){
            endBizDateFilter = new QFilter("bizdate","<=",bjd.getEndDate());
        }
        return new  QFilter[]{orgFilter,downloadStatusFilter,acctFilter,beginBizDateFilter,endBizDateFilter};
    }

    private Map<String, String> getExtFieldMap(){
        PluginProxy<IBankJournalField> pluginProxy = PluginProxy.create(IBankJournalField.class, "kd.sdk.fi.cas.extpoint.journal.IBankJournalField.getExtDownloadFieldMap");
        // Collects the field maps returned by each registered extension implementation.
        List<Map<String, String>> extFieldMaps = pluginProxy.callReplace(field -> field.getExtDownloadFieldMap());
        if (EmptyUtil.isNoEmpty(extFieldMaps)) {
            // 目前只允许找到一个实现，如果找到多个以第一个为准
            Map<String, String> extFieldMap = extFieldMaps.get(0);
            if (extFieldMap != null && !extFieldMap.isEmpty()) {
                return extFieldMap;
            }

        }

        // Returned when no implementation exists or the first one gives a null or empty map, so
        // callers never receive null.
        return Collections.emptyMap();
    }
}
