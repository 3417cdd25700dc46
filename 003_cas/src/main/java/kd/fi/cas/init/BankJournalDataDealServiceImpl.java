/*
 * Runs data-maintenance jobs over cash management records, each returning an RpcResult serialized
 * with fastjson. ruleDataDeal loads transaction plans and, depending on each plan's data source,
 * resets bank journal flags or deletes transaction rows for the plan's orgs. It then reruns the
 * matching helpers and saves the results. The his* methods backfill or rebuild stored data: bank
 * journal extension rows, account balances, balance adjustment fields, receipt entry fields, and
 * the two unreached-detail tables. Every public method catches any exception, sets status ERROR,
 * puts the stack trace in the message and logs it at info level instead of rethrowing.
 */
package kd.fi.cas.init;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.dao.RpcResult;
import kd.fi.cas.enums.RpcResultStatusCode;
import kd.fi.cas.enums.SourceBillTypeEnum;
import kd.fi.cas.helper.BalanceAdjustHelper;
import kd.fi.cas.helper.CasBankJournalHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.util.EmptyUtil;

public class BankJournalDataDealServiceImpl {

    /**
     * Shared logger; it records the generated delete SQL and the stack trace of every caught
     * exception, both at info level.
     */
    private static final Log logger = LogFactory.getLog(BankJournalDataDealServiceImpl.class);

    /**
     * Only the first element of ids is read; it must be a JSON array of transaction plan ids, and
     * any further elements are ignored. An empty or null list skips all work and returns the
     * default RpcResult.
     */
    public String ruleDataDeal(List<String> ids) {
        RpcResult recResult = new RpcResult();
        if(EmptyUtil.isNoEmpty(ids)){
            String idStr = ids.get(0);
            // fastjson chooses the element type of the parsed Set; the values are passed straight
            // to load as primary keys.
            Set<Long> idSet = JSON.parseObject(idStr,Set.class);
            try {
                DynamicObject[] transactionplanDys = BusinessDataServiceHelper.load(idSet.toArray(),
                        EntityMetadataCache.getDataEntityType("mon_transactionplan"));
                if(EmptyUtil.isNoEmpty(transactionplanDys)){
                    // Each plan is handled in turn and saves its own results, so a failure in a
                    // later plan leaves earlier plans' saves in place; the catch below only
                    // reports it.
                    for (DynamicObject transactionplanDy : transactionplanDys) {
                        DynamicObjectCollection coll = transactionplanDy.getDynamicObjectCollection("entryentity");
                        // Org ids come from the plan's entry rows, one per entry; duplicates are
                        // kept, and the list is reused below as the org filter and as the target
                        // of the reset/delete SQL.
                        List<Long> Ids = coll.stream().map(v->v.getLong("e_org.id")).collect(Collectors.toList());
                        List<QFilter> bankJournalQFilters = new ArrayList<>(3);
                        List<QFilter> transDetailQFilters = new ArrayList<>(3);
                        QFilter fOrg = new QFilter("org", "in", Ids);
                        // Only records booked on or after the plan's valid date are matched, e.g.
                        // validdate 1 March excludes a journal with bookdate 28 February.
                        QFilter fValidDate = new QFilter("bookdate", ">=", transactionplanDy.getDate("validdate"));
                        bankJournalQFilters.add(fOrg);
                        bankJournalQFilters.add(fValidDate);
                        boolean statsInnerAcct = transactionplanDy.getBoolean("statsinneracct");
                        // When the plan does not count inner accounts, both the journal and the
                        // transaction-detail queries are narrowed to bank accounts whose inneracct
                        // is 0.
                        if(!statsInnerAcct){
                            QFilter acctFilter = new QFilter("inneracct","=",0L);
                            DynamicObjectCollection accts = QueryServiceHelper.query("am_accountbank", "id", new QFilter[]{acctFilter});
                            List<Long> acctIds = accts.stream().map(e->e.getLong("id")).collect(Collectors.toList());
                            // The same filter object goes into both lists; it filters on the
                            // accountbank field, so both entities are expected to carry that
                            // field.
                            QFilter innerAcctFilter = new QFilter("accountbank", "in", acctIds);
                            bankJournalQFilters.add(innerAcctFilter);
                            transDetailQFilters.add(innerAcctFilter);
                        }
                        String dataSource = transactionplanDy.getString("datasource");
                        // A plan is routed by its datasource string: "bankjournal" and
                        // "bankbalance" each have a branch, and any other value does nothing for
                        // that plan.
                        if("bankjournal".equals(dataSource)){
                            if(Ids.size() > 0){
                                // Clears the four flags on the extension rows of these orgs'
                                // journals before matching, so a flag set by an earlier run does
                                // not survive unless the matching sets it again.
                                executeBankJournal(Ids);
                            }
                            // This first load fetches only ids through the filters; the full
                            // objects are then reloaded by primary key so the matching helper sees
                            // every property.
                            DynamicObject[] journals = BusinessDataServiceHelper.load("cas_bankjournal", "id",
                                    bankJournalQFilters.toArray(new QFilter[0]));
                            if(journals.length > 0){
                                Object[] journalIdArr  = Arrays.stream(journals).map(DataEntityBase::getPkValue).toArray();
                                journals = BusinessDataServiceHelper.load(journalIdArr,EntityMetadataCache.getDataEntityType("cas_bankjournal"));
                            }
                            if(EmptyUtil.isNoEmpty(journals)){
                                for(int i = 0;i < journals.length;i ++){
                                    // The helper receives the index and the whole array rather
                                    // than one journal and updates the journals in place; the full
                                    // array is then saved in one call.
                                    CasBankJournalHelper.getAllMetchResult(i,journals,transactionplanDy);
                                }
                                SaveServiceHelper.save(journals);
                            }
                        }
                        if ("bankbalance".equals(dataSource)) {
                            QFilter fCompany = new QFilter("company", "in", Ids);
                            QFilter fBizDate = new QFilter("bizdate", ">=", transactionplanDy.getDate("validdate"));
                            transDetailQFilters.add(fCompany);
                            transDetailQFilters.add(fBizDate);
                            // Transaction details are loaded in the same two steps as journals:
                            // ids via the company/bizdate/account filters, then full objects by
                            // key.
                            DynamicObject[] transDetails = BusinessDataServiceHelper.load("bei_transdetail", "id",
                                    transDetailQFilters.toArray(new QFilter[0]));
                            // The id array is built before the length check because it is reused
                            // below to load the mon_transaction_bei objects; with no matches it is
                            // simply empty.
                            Object[] transDetailIdArr = Arrays.stream(transDetails).map(DataEntityBase::getPkValue).toArray();
                            if (transDetails.length > 0) {
                                transDetails = BusinessDataServiceHelper.load(transDetailIdArr, EntityMetadataCache.getDataEntityType("bei_transdetail"));
                            }
                            if (Ids.size() > 0) {
                                // The delete of this org's t_mon_transaction_bei rows runs before
                                // those objects are loaded at the next step, so the map below is
                                // built from rows left after the deletion.
                                executeTransaction(Ids);
                            }
                            if (EmptyUtil.isNoEmpty(transDetails)) {
                                List<DynamicObject> newDyList = new ArrayList<>(10);
                                // mon_transaction_bei objects are loaded with the
                                // transaction-detail ids as keys, so each map entry is found by
                                // the same primary key as its transaction detail.
                                DynamicObject[] transactionBei =
                                        BusinessDataServiceHelper.load(transDetailIdArr, EntityMetadataCache.getDataEntityType("mon_transaction_bei"));
                                Map<Object, DynamicObject> transDetailMap =
                                        Arrays.stream(transactionBei).collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v));
                                for (int i = 0; i < transDetails.length; i++) {
                                    // The helper may return null when it produces no record for a
                                    // detail; only non-null results are collected for saving.
                                    DynamicObject newDy =
                                            TransDetailsHelper.getAllMatchResult(i, transDetails, transactionplanDy, transDetailMap);
                                    if (newDy != null) {
                                        newDyList.add(newDy);
                                    }
                                    // Saves in batches: the list is flushed once it reaches 1000
                                    // entries, e.g. 2500 results are saved as 1000, 1000 and then
                                    // the remaining 500 after the loop.
                                    if (newDyList.size() > 999) {
                                        SaveServiceHelper.save(newDyList.toArray(new DynamicObject[0]));
                                        newDyList.clear();
                                    }
                                }
                                if (newDyList.size() > 0) {
                                    SaveServiceHelper.save(newDyList.toArray(new DynamicObject[0]));
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, including one in a helper or a save, ends the whole run here; the
                // stack trace text becomes the returned message.
                String exception = ExceptionUtils.getExceptionStackTraceMessage(e);
                recResult.setStatusCode(RpcResultStatusCode.ERROR);
                recResult.setMessage(exception);
                logger.info(exception);
            }
        }
        return JSON.toJSONString(recResult);
    }

    /**
     * Deletes every t_mon_transaction_bei row whose forgid is among the given org ids, with the
     * ids bound as an IN list.
     */
    private void executeTransaction(List<Long> Ids) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("delete from t_mon_transaction_bei where", new Object[0]);
        sql.appendIn("forgid", Ids.toArray());
        logger.info("BankJournalDataDealServiceImpl: sql : {}", sql);
        // The route is taken from the entity's metadata so the statement runs on the database that
        // stores mon_transaction_bei.
        DB.execute(new DBRoute(MetadataServiceHelper.getDataEntityType("mon_transaction_bei").getDBRouteKey()), sql);
    }

    /**
     * Sets fislargeamount, fissensitive, fisattention and fisdoubt to '0' on extension rows whose
     * fid belongs to a t_cas_bankjournal header with one of the given orgs; the subquery links the
     * two tables by fid.
     */
    private void executeBankJournal(List<Long> Ids) {
        SqlBuilder journalSql = new SqlBuilder();
        journalSql.append("update t_cas_bankjournal_e set fislargeamount = '0',fissensitive='0',fisattention='0',fisdoubt='0' where fid in(", new Object[0]);
        journalSql.append("select fid from t_cas_bankjournal where ", new Object[0]);
        journalSql.appendIn("forgid", Ids.toArray());
        journalSql.append(")", new Object[0]);
        DB.execute(new DBRoute(MetadataServiceHelper.getDataEntityType("cas_bankjournal").getDBRouteKey()), journalSql);
    }

    /**
     * Creates the missing t_cas_bankjournal_e row for each bank journal that has none, using
     * values computed by CasBankJournalHelper, and reports counts and timestamps.
     */
    public String hisDataDeal() {
        RpcResult recResult = new RpcResult();
        try {
            // A new formatter per call, with millisecond precision, stamps the start and end times
            // placed in the result message.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
            String startDate = sdf.format( new Date());
            // Reads the fid of every existing extension row; the list's size is reported as the
            // original count, and the ids exclude journals that already have a row.
            List<Long> haveCount = DB.query(DBRouteConst.cas,"select fid from t_cas_bankjournal_e", new ResultSetHandler<List<Long>>() {
                public List<Long> handle(ResultSet resultSet) throws Exception {
                    List<Long> haveCount = new ArrayList<>(10);
                    while (resultSet.next()) {
                        haveCount.add(resultSet.getLong(1));
                    }
                    return haveCount;
                }
            });
            // Loads, with all properties from EntityPropertyHelper, only journals whose id is not
            // in the existing list, so rerunning the job inserts rows only for journals still
            // lacking one.
            DynamicObject[] journals =
                    BusinessDataServiceHelper.load("cas_bankjournal", String.join(",", EntityPropertyHelper.getPropertys("cas_bankjournal")),
                            new QFilter[] {new QFilter("id", "not in" , haveCount.toArray())});
            int executeCount = 0;
            if(EmptyUtil.isNoEmpty(journals)){
                    // The helper fills the derived fields on the loaded journals in memory; they
                    // are read back below and written by plain SQL, not saved through the entity
                    // layer.
                    CasBankJournalHelper.updateAllBillValue(journals);
                    String insertSql = "insert into t_cas_bankjournal_e (FID, FRECPAYTYPE, FRECPAYTYPEID, FRECPAYERTYPE, FRECPAYER, FISINTERNAL, FISLARGEAMOUNT, FISSENSITIVE, FISATTENTION, FISDOUBT) "
                            + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                    // One parameter array per journal, in the insert's column order; empty
                    // receive/pay type and payer values become " " and empty ids become 0L, while
                    // the five flag values are passed as read.
                    int[] executeBatch = DB.executeBatch(DBRouteConst.cas, insertSql, Stream.of(journals).map(dy -> {
                        return new Object[]{dy.getPkValue(), EmptyUtil.isNoEmpty(dy.get("recpaytype")) ?  dy.get("recpaytype") : " ", EmptyUtil.isNoEmpty(dy.get("recpaytypeid_id")) ? dy.get("recpaytypeid_id") : 0L,
                                EmptyUtil.isNoEmpty(dy.get("recpayertype")) ?  dy.get("recpayertype") : " ", EmptyUtil.isNoEmpty(dy.get("recpayer_id")) ? dy.get("recpayer_id") : 0L,
                                dy.get("isinternal"), dy.get("islargeamount"),
                                dy.get("issensitive"), dy.get("isattention"), dy.get("isdoubt")};
                    }).collect(Collectors.toList()));
                    // The count is the number of parameter rows sent in the batch, one per
                    // journal, not a sum of affected-row results.
                    executeCount = executeBatch.length;
            }

            // The five placeholders receive the original row count and then four preformatted
            // lines: inserted count, total, start time and end time, e.g. 120 existing plus 30
            // inserted reports a total of 150.
            recResult.setMessage(String.format(ResManager.loadKDString("银行日记账扩展表t_cas_bankjournal_e历史数据升级成功\n银行日记账扩展表原有数据条数：%1$s%2$s%3$s%4$s%5$s","BankJournalDataDealServiceImpl_0", "fi-cas-common", new Object[0]),haveCount.size(),
                    String.format(ResManager.loadKDString("\n此次升级条数：%s","BankJournalDataDealServiceImpl_1", "fi-cas-common", new Object[0]),executeCount),
                    String.format(ResManager.loadKDString("\n升级后总条数： %s","BankJournalDataDealServiceImpl_2", "fi-cas-common", new Object[0]),haveCount.size() + executeCount),
                    String.format(ResManager.loadKDString("\n开始升级时间为：%s","BankJournalDataDealServiceImpl_3", "fi-cas-common", new Object[0]),startDate),
                    String.format(ResManager.loadKDString("\n结束升级时间为：%s","BankJournalDataDealServiceImpl_4", "fi-cas-common", new Object[0]),sdf.format(new Date())) ));
        } catch (Exception e) {
            String exception = ExceptionUtils.getExceptionStackTraceMessage(e);
            recResult.setStatusCode(RpcResultStatusCode.ERROR);
            recResult.setMessage(exception);
            logger.info(exception);
        }
        return JSON.toJSONString(recResult);
    }

    /**
     * Rebuilds bank account balances from completed cash management initializations, refusing to
     * run while a balance task has status "1".
     */
    public String hisBalanceDeal() {
        RpcResult recResult = new RpcResult();
        try {
            // Returns an ERROR result without touching data when any cas_balancetask has
            // taskstatus "1".
            if (QueryServiceHelper.exists("cas_balancetask", new QFilter[]{new QFilter("taskstatus", "=", "1")})) {
                recResult.setStatusCode(RpcResultStatusCode.ERROR);
                recResult.setMessage(ResManager.loadKDString("含有余额任务正在处理中，请稍后重试","BankJournalDataDealServiceImpl_5", "fi-cas-common", new Object[0]));
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
                String startDate = sdf.format( new Date());
                // A filter of id not in 0 matches every row with a nonzero id, so both deletes
                // below clear effectively all balance tasks and account balances.
                QFilter[] filters = {new QFilter("id", "not in", 0L)};
                DeleteServiceHelper.delete("cas_balancetask", filters);
                DeleteServiceHelper.delete("cas_accountbalance", filters);
                List<String> fieldKeys = new ArrayList<>();
                // The field list for cas_cashmgtinit comes from EntityPropertyHelper so the loaded
                // objects carry the entry properties the balance initialization reads.
                fieldKeys.addAll(EntityPropertyHelper.getEntryPropertys("cas_cashmgtinit",""));
                DynamicObject[] load = BusinessDataServiceHelper.load("cas_cashmgtinit",
                        String.join(",", fieldKeys),
                        new QFilter[]{new QFilter("isfinishinit", "=", Boolean.TRUE)});
                if (EmptyUtil.isNoEmpty(load)) {
                    for (DynamicObject cashMgtInit : load) {
                        // Balances are rebuilt one initialization at a time after the deletes
                        // above; an exception partway leaves the earlier rebuilds in place and the
                        // rest undone.
                        CasBankJournalHelper.initBalanceAccount(cashMgtInit);
                    }
                }
                recResult.setMessage(String.format(ResManager.loadKDString("银行日记账账户余额升级成功%1$s%2$s","BankJournalDataDealServiceImpl_6", "fi-cas-common", new Object[0]),
                        String.format(ResManager.loadKDString("\n开始升级时间为：%s","BankJournalDataDealServiceImpl_3", "fi-cas-common", new Object[0]),startDate),
                        String.format(ResManager.loadKDString("\n结束升级时间为：%s","BankJournalDataDealServiceImpl_4", "fi-cas-common", new Object[0]),sdf.format(new Date())) ));
            }
        } catch (Exception e) {
            String exception = ExceptionUtils.getExceptionStackTraceMessage(e);
            recResult.setStatusCode(RpcResultStatusCode.ERROR);
            recResult.setMessage(exception);
            logger.info(exception);
        }
        return JSON.toJSONString(recResult);
    }

    /**
     * Recomputes the difference and bank category fields on every balance adjustment record
     * through BalanceAdjustHelper and saves them all in one call.
     */
    public String hisAdjustDeal() {
        RpcResult recResult = new RpcResult();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
            String startDate = sdf.format( new Date());
            QFilter[] filters = {new QFilter("id", "not in", 0L)};
            // Loads all cas_balanceadjust records with every property, via the same id not in 0
            // filter, so the helper has the fields it reads.
            DynamicObject[] balanceDys =  BusinessDataServiceHelper.load("cas_balanceadjust",
                    String.join(",", EntityPropertyHelper.getPropertys("cas_balanceadjust")),
                    filters);
            if (EmptyUtil.isNoEmpty(balanceDys)) {
                for(DynamicObject balanceDy :balanceDys){
                    BalanceAdjustHelper.setDiffAndBankCg(balanceDy);
                }
            }
            // Runs even when nothing was loaded; the save then receives an empty array.
            SaveServiceHelper.save(balanceDys);
            recResult.setMessage(String.format(ResManager.loadKDString("余额调节表差异和银行类别字段升级成功%1$s%2$s","BankJournalDataDealServiceImpl_7", "fi-cas-common", new Object[0]),
                    String.format(ResManager.loadKDString("\n开始升级时间为：%s","BankJournalDataDealServiceImpl_3", "fi-cas-common", new Object[0]),startDate),
                    String.format(ResManager.loadKDString("\n结束升级时间为：%s","BankJournalDataDealServiceImpl_4", "fi-cas-common", new Object[0]),sdf.format(new Date())) ));
        } catch (Exception e) {
            String exception = ExceptionUtils.getExceptionStackTraceMessage(e);
            recResult.setStatusCode(RpcResultStatusCode.ERROR);
            recResult.setMessage(exception);
            logger.info(exception);
        }
        return JSON.toJSONString(recResult);
    }

    /**
     * Copies header hihn_productcode and hihn_salesman onto each receipt entry, loading only those
     * four fields.
     */
    public String hisRecProductAndSalesMan() {
        RpcResult recResult = new RpcResult();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
            String startDate = sdf.format( new Date());
            QFilter[] filters = {new QFilter("id", "not in", 0L)};
            DynamicObject[] recBills =  BusinessDataServiceHelper.load("cas_recbill",
                    "hihn_productcode,hihn_salesman,entry.hihn_e_productcode,entry.hihn_e_salesman",
                    filters);
            if (EmptyUtil.isNoEmpty(recBills)) {
                for(DynamicObject recBill :recBills){
                    DynamicObjectCollection entrys = recBill.getDynamicObjectCollection("entry");
                    for(DynamicObject entry :entrys){
                        // A header value is copied only when the header has one and the entry's
                        // own value is empty, so entry values already present are kept and a rerun
                        // changes nothing new.
                        if (EmptyUtil.isNoEmpty(recBill.get("hihn_productcode")) && EmptyUtil.isEmpty(entry.get("hihn_e_productcode"))) {
                            entry.set("hihn_e_productcode",recBill.get("hihn_productcode"));
                        }
                        if (EmptyUtil.isNoEmpty(recBill.get("hihn_salesman")) && EmptyUtil.isEmpty(entry.get("hihn_e_salesman"))) {
                            entry.set("hihn_e_salesman",recBill.get("hihn_salesman"));
                        }
                    }
                }
            }
            // All receipts are saved in one call whether or not any entry changed.
            SaveServiceHelper.save(recBills);
            recResult.setMessage(String.format(ResManager.loadKDString("收款单产品和区域升级到分录字段成功%1$s%2$s","BankJournalDataDealServiceImpl_8", "fi-cas-common", new Object[0]),
                    String.format(ResManager.loadKDString("\n开始升级时间为：%s","BankJournalDataDealServiceImpl_3", "fi-cas-common", new Object[0]),startDate),
                    String.format(ResManager.loadKDString("\n结束升级时间为：%s","BankJournalDataDealServiceImpl_4", "fi-cas-common", new Object[0]),sdf.format(new Date())) ));
        } catch (Exception e) {
            String exception = ExceptionUtils.getExceptionStackTraceMessage(e);
            recResult.setStatusCode(RpcResultStatusCode.ERROR);
            recResult.setMessage(exception);
            logger.info(exception);
        }
        return JSON.toJSONString(recResult);
    }

    /**
     * Fills t_cas_uncompanydetail and t_cas_unbankdetail from t_cas_unreachdetail rows not yet
     * copied, taking extra columns from the referenced bank statement or bank journal.
     */
    public String hisBalanceAdjustEntry() {
        RpcResult recResult = new RpcResult();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
            String startDate = sdf.format( new Date());
            // Collects fids already in t_cas_uncompanydetail as strings so they can be joined into
            // the SQL exclusion list below.
            List<String> uncompanyIds = DB.query(DBRouteConst.cas,"select fid from t_cas_uncompanydetail", new ResultSetHandler<List<String>>() {
                public List<String> handle(ResultSet resultSet) throws Exception {
                    List<String> uncompanyIds = new ArrayList<>(10);
                    while (resultSet.next()) {
                        uncompanyIds.add(Long.toString(resultSet.getLong(1)));
                    }
                    return uncompanyIds;
                }
            });
            List<String> unbankIds = DB.query(DBRouteConst.cas,"select fid from t_cas_unbankdetail", new ResultSetHandler<List<String>>() {
                public List<String> handle(ResultSet resultSet) throws Exception {
                    List<String> unbankIds = new ArrayList<>(10);
                    while (resultSet.next()) {
                        unbankIds.add(Long.toString(resultSet.getLong(1)));
                    }
                    return unbankIds;
                }
            });
            // "0" is used when neither table has rows, giving fid not in (0); otherwise both id
            // lists are joined, e.g. [11,12] and [20] give "11,12,20".
            String whereStr = "0";
            if (!uncompanyIds.isEmpty() || !unbankIds.isEmpty()) {
                uncompanyIds.addAll(unbankIds);
                whereStr = String.join(",", uncompanyIds);
            }
            // Each row array holds fentryid, fid, fseq, fbillid, fsourcetype and freason at
            // positions 0 to 5; fbillid is the id of the source bill named by fsourcetype.
            List<Object[]> haveCount = DB.query(DBRouteConst.cas,"select fentryid,fid,fseq,fbillid,fsourcetype,freason from t_cas_unreachdetail where fid not in ("+whereStr+")",
                    new ResultSetHandler<List<Object[]>>() {
                        public List<Object[]> handle(ResultSet resultSet) throws Exception {
                            List<Object[]> haveCount = new ArrayList<>(10);
                            while (resultSet.next()) {
                                Object[] result = new Object[6];
                                result[0] = resultSet.getLong(1);
                                result[1] = resultSet.getLong(2);
                                result[2] = resultSet.getLong(3);
                                result[3] = resultSet.getLong(4);
                                result[4] = resultSet.getObject(5);
                                result[5] = resultSet.getObject(6);
                                haveCount.add(result);
                            }
                            return haveCount;
                        }
                    });
            // Bill ids of rows sourced from cas_bankstatement; the Set removes duplicates before
            // loading.
            Set<Object> bankIds = haveCount.stream().filter(h->"cas_bankstatement".equals(h[4])).map(h-> h[3]).collect(Collectors.toSet());
            if(EmptyUtil.isNoEmpty(bankIds)){
                DynamicObject[] journals =
                        BusinessDataServiceHelper.load("cas_bankstatement", String.join(",", EntityPropertyHelper.getPropertys("cas_bankstatement")),
                                new QFilter[] {new QFilter("id", "in" , bankIds.toArray())});
                // Keyed by primary key, keeping the first object if a key repeats.
                Map<Object, DynamicObject> journalMap = Stream.of(journals).collect(Collectors.toMap(DataEntityBase::getPkValue, dy -> dy,(m1,m2) -> m1));
                int executeCount = 0;
                if(EmptyUtil.isNoEmpty(journals)){
                    String insertSql = "insert into t_cas_uncompanydetail (fentryid,fid,fseq,fbillid,fsourcetype,freason,fdescription,fsettletype,fsettlenumber," +
                            "fbizdate,fdebitamount,fcreditamount,fratesdate,fbankvouvherno,ftradenumber,fsource,fbalanceamt) " +
                            " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                    List<Object[]> paramsList = new ArrayList<>(10);
                    for(Object[] objects : haveCount) {
                        // Only bank-statement rows go to t_cas_uncompanydetail; a row whose
                        // statement was not loaded is skipped entirely, so it is neither inserted
                        // nor counted.
                        if ("cas_bankstatement".equals(objects[4])) {
                            // Seventeen values matching the seventeen columns of the insert; text
                            // gaps become " ", amount gaps become zero, and the two dates are
                            // passed as read.
                            Object[] params = new Object[17];
                            params[0] = EmptyUtil.isEmpty(objects[0]) ? 0L : objects[0];
                            params[1] = EmptyUtil.isEmpty(objects[1]) ? 0L : objects[1];
                            params[2] = EmptyUtil.isEmpty(objects[2]) ? 0L : objects[2];
                            params[3] = EmptyUtil.isEmpty(objects[3]) ? 0L : objects[3];
                            params[4] = EmptyUtil.isEmpty(objects[4]) ? " " : objects[4];
                            params[5] = EmptyUtil.isEmpty(objects[5]) ? " " : objects[5];
                            DynamicObject journal = journalMap.get(objects[3]);
                            if (journal != null) {
                                params[6] = EmptyUtil.isEmpty(journal.get("description")) ? " " : journal.get("description");
                                params[7] = EmptyUtil.isEmpty(journal.getString("settlementtype.name")) ? " " : journal.getString("settlementtype.name");
                                params[8] = EmptyUtil.isEmpty(journal.get("settlementnumber")) ? " " : journal.get("settlementnumber");
                                params[9] = journal.get("bizdate");
                                params[10] = EmptyUtil.isEmpty(journal.get("debitamount")) ? BigDecimal.ZERO : journal.get("debitamount");
                                params[11] = EmptyUtil.isEmpty(journal.get("creditamount")) ? BigDecimal.ZERO : journal.get("creditamount");
                                params[12] = journal.get("ratesdate");
                                params[13] = EmptyUtil.isEmpty(journal.get("bankvouvherno")) ? " " : journal.get("bankvouvherno");
                                params[14] = EmptyUtil.isEmpty(journal.get("tradenumber")) ? " " : journal.get("tradenumber");
                                params[15] = EmptyUtil.isEmpty(journal.get("source")) ? " " : journal.get("source");
                                params[16] = EmptyUtil.isEmpty(journal.get("balanceamt")) ? BigDecimal.ZERO : journal.get("balanceamt");
                                paramsList.add(params);
                            }
                        }
                    }
                    int[] executeBatch = DB.executeBatch(DBRouteConst.cas, insertSql, paramsList);
                    executeCount = executeBatch.length;
                }

                // Sets the first part of the message; the bank journal branch below prefixes
                // whatever message is present at that point.
                recResult.setMessage(String.format(ResManager.loadKDString("企业未达账明细表t_cas_uncompanydetail历史数据升级成功%s","BankJournalDataDealServiceImpl_9", "fi-cas-common", new Object[0]),
                        String.format(ResManager.loadKDString("\n此次升级条数：%s","BankJournalDataDealServiceImpl_10", "fi-cas-common", new Object[0]),executeCount)
                        ));
            }

            // Bill ids of rows sourced from cas_bankjournal; these rows are written to
            // t_cas_unbankdetail.
            Set<Object> companyIds = haveCount.stream().filter(h->"cas_bankjournal".equals(h[4])).map(h-> h[3]).collect(Collectors.toSet());
            if(EmptyUtil.isNoEmpty(companyIds)){
                DynamicObject[] bankstatements =
                        BusinessDataServiceHelper.load("cas_bankjournal", String.join(",", EntityPropertyHelper.getPropertys("cas_bankjournal")),
                                new QFilter[] {new QFilter("id", "in" , companyIds.toArray())});
                Map<Object, DynamicObject> bankstatementMap = Stream.of(bankstatements).collect(Collectors.toMap(DataEntityBase::getPkValue, dy -> dy,(m1,m2) -> m1));
                int executeCount = 0;
                if(EmptyUtil.isNoEmpty(bankstatements)){
                    // Voucher details per journal keyed by the journal's primary key; each
                    // String[] is read by index below, with a missing entry treated as no voucher.
                    Map<Object, String[]> result = BalanceAdjustHelper.getBankJournalVoucher(bankstatements);
                    // This flag adds the fk_hihn_voucherbatchnum and fk_hihn_paynum columns,
                    // raising the insert from 24 to 26 columns; the parameter array size below
                    // must follow it.
                    boolean isHW = BalanceAdjustHelper.isHWProperty();
                    String insertSql = "insert into t_cas_unbankdetail (fentryid,fid,fseq,fbankbillid,fbanksourcetype,freason,fdescription,fvouchertype," +
                            "fvouchernumber,fbilltype,fbillnumber,fsettletype,fsettlenumber,fbookdate,fbizdate," +
                            "fdebitamount,fcreditamount,fpddate,favddate,fpreparationdate,fsysdate," +
                            "fbanksource,fcashier,ffeepayer) " +
                            " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                    if(isHW){
                         insertSql = "insert into t_cas_unbankdetail (fentryid,fid,fseq,fbankbillid,fbanksourcetype,freason,fdescription,fvouchertype," +
                                "fvouchernumber,fbilltype,fbillnumber,fsettletype,fsettlenumber,fbookdate,fbizdate," +
                                "fdebitamount,fcreditamount,fpddate,favddate,fpreparationdate,fsysdate," +
                                "fbanksource,fcashier,ffeepayer,fk_hihn_voucherbatchnum,fk_hihn_paynum) " +
                                " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? , ? , ?)";
                    }
                    List<Object[]> paramsList = new ArrayList<>(10);
                    for(Object[] objects : haveCount){
                        if("cas_bankjournal".equals(objects[4])){
                            // The array length is tied to the chosen insert so every placeholder
                            // gets a value.
                            Object[] params = new Object[isHW ? 26 : 24];
                            params[0] = EmptyUtil.isEmpty(objects[0]) ? 0L : objects[0];
                            params[1] = EmptyUtil.isEmpty(objects[1]) ? 0L : objects[1];
                            params[2] = EmptyUtil.isEmpty(objects[2]) ? 0L : objects[2];
                            params[3] = EmptyUtil.isEmpty(objects[3]) ? 0L : objects[3];
                            params[4] = EmptyUtil.isEmpty(objects[4]) ? " " : objects[4];
                            params[5] = EmptyUtil.isEmpty(objects[5]) ? " " : objects[5];
                            // Rows whose journal was not loaded are skipped, like the statement
                            // rows above.
                            DynamicObject bankstatement = bankstatementMap.get(objects[3]);
                            if (bankstatement != null) {
                                params[6] = EmptyUtil.isEmpty(bankstatement.get("description")) ? " " : bankstatement.get("description");
                                // Voucher array indexes map to columns: 3 to fvouchertype, 1 to
                                // fvouchernumber, 2 to fbillnumber, and 4 to
                                // fk_hihn_voucherbatchnum when that column is present.
                                String[] voucherInfo = result.get(bankstatement.getPkValue());
                                if (voucherInfo != null) {
                                    params[7] = EmptyUtil.isEmpty(voucherInfo[3]) ? " " : voucherInfo[3];
                                    params[8] = EmptyUtil.isEmpty(voucherInfo[1]) ? " " : voucherInfo[1];
                                    params[9] = SourceBillTypeEnum.getName(bankstatement.getString("sourcebilltype"));
                                    params[10] = EmptyUtil.isEmpty(voucherInfo[2]) ? " " :  voucherInfo[2];
                                }else{
                                    params[7] = " ";
                                    params[8] = " ";
                                    params[9] = SourceBillTypeEnum.getName(bankstatement.getString("sourcebilltype"));
                                    params[10] = " ";
                                }
                                // SourceBillTypeEnum may give an empty name for the source bill
                                // type; it is stored as " " like the other text columns.
                                if(EmptyUtil.isEmpty(params[9])){
                                    params[9] = " ";
                                }
                                params[11] = EmptyUtil.isEmpty(bankstatement.getString("settlementtype.name")) ? " " : bankstatement.getString("settlementtype.name");
                                params[12] = EmptyUtil.isEmpty(bankstatement.get("settlementnumber")) ? " " : bankstatement.get("settlementnumber");
                                params[13] = bankstatement.get("bookdate");
                                params[14] = bankstatement.get("bizdate");
                                params[15] = EmptyUtil.isEmpty(bankstatement.get("debitamount")) ? BigDecimal.ZERO : bankstatement.get("debitamount");
                                params[16] = EmptyUtil.isEmpty(bankstatement.get("creditamount")) ? BigDecimal.ZERO : bankstatement.get("creditamount");
                                params[17] = bankstatement.get("pddate");
                                params[18] = bankstatement.get("avddate");
                                params[19] = bankstatement.get("preparationdate");
                                // fsysdate is filled from the journal's createtime.
                                params[20] = bankstatement.get("createtime");
                                params[21] = EmptyUtil.isEmpty(bankstatement.get("source")) ? " " : bankstatement.get("source");
                                params[22] = EmptyUtil.isEmpty(bankstatement.getString("cashier.name")) ? " " : bankstatement.getString("cashier.name");
                                params[23] = EmptyUtil.isEmpty(bankstatement.get("feepayer")) ? " " : bankstatement.get("feepayer");
                                if(isHW){
                                    if (voucherInfo != null) {
                                        params[24] = EmptyUtil.isEmpty(voucherInfo[4]) ? " " : voucherInfo[4];
                                    }else{
                                        params[24] = " ";
                                    }
                                    params[25] = EmptyUtil.isEmpty(bankstatement.get("hihn_paynum")) ? " " : bankstatement.get("hihn_paynum");
                                }
                                paramsList.add(params);
                            }
                        }
                    }
                    int[] executeBatch = DB.executeBatch(DBRouteConst.cas, insertSql, paramsList);
                    executeCount = executeBatch.length;
                }
                // The first placeholder carries the message set by the statement branch, so a run
                // with both kinds of rows reports both tables in one text.
                recResult.setMessage(String.format(ResManager.loadKDString("%1$s\n银行未达账明细表t_cas_unbankdetail历史数据升级成功%2$s%3$s%4$s","BankJournalDataDealServiceImpl_11", "fi-cas-common", new Object[0]),
                        recResult.getMessage(),
                       String.format(ResManager.loadKDString("\n此次升级条数：%s","BankJournalDataDealServiceImpl_10", "fi-cas-common", new Object[0]),executeCount),
                        String.format(ResManager.loadKDString("\n开始升级时间为：%s","BankJournalDataDealServiceImpl_3", "fi-cas-common", new Object[0]),startDate),
                        String.format(ResManager.loadKDString("\n结束升级时间为：%s","BankJournalDataDealServiceImpl_4", "fi-cas-common", new Object[0]),sdf.format(new Date())) ));
            }
        } catch (Exception e) {
            String exception = ExceptionUtils.getExceptionStackTraceMessage(e);
            recResult.setStatusCode(RpcResultStatusCode.ERROR);
            recResult.setMessage(exception);
            logger.info(exception);
        }
        return JSON.toJSONString(recResult);
    }
}
