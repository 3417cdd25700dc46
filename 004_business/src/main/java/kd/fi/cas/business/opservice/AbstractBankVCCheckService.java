/*
 * Holds the state and database steps shared by automatic bank deposit checks. doCheck copies the
 * account, currency, check type, check date and scheme from a BankVCCheckInfo into protected
 * fields that later calls read, so it must run before getBaseFilter or getTotalCount.
 * addEntryResult adds one five-value row for a statement or journal to entryParamsList.
 * updateTable writes the results and entries in batches, then sets fischeck to '1' on the matched
 * statements and journals.
 */
package kd.fi.cas.business.opservice;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.pojo.BankVCCheckInfo;
import kd.fi.cas.consts.DBRouteConst;

/**
 * 银行存款自动对账服务基类：对账范围(未勾对、截止日期前的对账单和日记账)与对账结果的保存
 */
public abstract class AbstractBankVCCheckService {

    /**
     * Each result row has ten placeholders, filled in column order from each array in the
     * paramsList given to updateTable.
     */
    private static final String INSERT_RESULT_SQL = "insert into t_cas_checkedresult (fid, faccountbankid, fcurrencyid, fchecktype, "
            + "fcompanyid, fstateamount, fjournalamount, fstatedirection, fjournaldirection, fcheckdate) values (?,?,?,?,?,?,?,?,?,?)";

    /**
     * Each entry row links a result fid to one bill through fentitykey and fbillid; addEntryResult
     * builds its five values in this column order.
     */
    private static final String INSERT_ENTRY_SQL = "insert into t_cas_checkedresultentry (fentryid, fid, fentitykey, fbillid, forgid) values (?,?,?,?,?)";

    private static final String UPDATE_STATEMENT_SQL = "update t_cas_bankstatement set fischeck = '1' where fid = ?";

    private static final String UPDATE_JOURNAL_SQL = "update t_cas_bankjournal set fischeck = '1' where fid = ?";

    /** 每批对账的对账单数量，取对账方案的 oncecount */
    protected int onceCount = 500;

    protected DynamicObject checkScheme;

    protected long accountBankId;

    protected long currencyId;

    protected String checkType;

    protected Date checkDate;

    public void doCheck(BankVCCheckInfo checkInfo) {
        this.accountBankId = checkInfo.getAccountBankId();
        this.currencyId = checkInfo.getCurrencyId();
        this.checkType = checkInfo.getCheckType();
        this.checkDate = checkInfo.getCheckDate();
        this.checkScheme = checkInfo.getCheckScheme();
        // onceCount changes only when the scheme gives a positive oncecount. On a fresh instance,
        // no scheme, 0 or a negative count leaves 500, and 200 sets 200. That 200 then stays for
        // later calls on the same instance whose scheme gives none.
        if (checkScheme != null && checkScheme.getInt("oncecount") > 0) {
            this.onceCount = checkScheme.getInt("oncecount");
        }
    }

    /**
     * 对账范围：本账户、本币别、未勾对、业务日期不晚于截止日期；每次返回新的过滤条件
     */
    protected QFilter getBaseFilter() {
        // Built from the fields doCheck set; bizdate uses <=, so rows dated on the check date
        // itself are included.
        return new QFilter("accountbank", "=", accountBankId)
                .and(new QFilter("currency", "=", currencyId))
                .and(new QFilter("ischeck", "=", false))
                .and(new QFilter("bizdate", "<=", checkDate));
    }

    /**
     * 对账范围内的银行对账单数量
     */
    protected int getTotalCount(QFilter filter) {
        QFilter countFilter = getBaseFilter();
        if (filter != null) {
            countFilter = countFilter.and(filter);
        }
        // The count is the size of the id query, so every matching id is loaded; a null filter
        // counts the whole base scope.
        return QueryServiceHelper.query("cas_bankstatement", "id", countFilter.toArray()).size();
    }

    /**
     * 对账结果的一行分录：对账单或日记账
     */
    protected void addEntryResult(DynamicObject row, String entityKey, long rowId, List<Object[]> entryParamsList,
                                  long resultId, long orgId) {
        SqlParameter[] params = new SqlParameter[5];
        // Each entry gets a fresh id from DB.genLongId for the entry table.
        params[0] = new SqlParameter(":fentryid", Types.BIGINT, DB.genLongId("t_cas_checkedresultentry"));
        params[1] = new SqlParameter(":fid", Types.BIGINT, resultId);
        params[2] = new SqlParameter(":fentitykey", Types.VARCHAR, entityKey);
        params[3] = new SqlParameter(":fbillid", Types.BIGINT, rowId);
        params[4] = new SqlParameter(":forgid", Types.BIGINT, orgId);
        entryParamsList.add(params);
    }

    /**
     * 保存对账结果，并把已勾对的对账单、日记账标记为已对账
     */
    protected void updateTable(List<Object[]> paramsList, List<Object[]> entryParamsList, Set<Long> stateIdset,
                               Set<Long> journalIdset) {
        // With no result rows nothing is written at all, neither entries nor check flags.
        if (paramsList.isEmpty()) {
            return;
        }
        DB.executeBatch(DBRouteConst.cas, INSERT_RESULT_SQL, paramsList);
        DB.executeBatch(DBRouteConst.cas, INSERT_ENTRY_SQL, entryParamsList);
        DB.executeBatch(DBRouteConst.cas, UPDATE_STATEMENT_SQL, toParams(stateIdset));
        DB.executeBatch(DBRouteConst.cas, UPDATE_JOURNAL_SQL, toParams(journalIdset));
    }

    private static List<Object[]> toParams(Set<Long> ids) {
        List<Object[]> params = new ArrayList<>(ids.size());
        for (Long id : ids) {
            params.add(new Object[]{id});
        }
        return params;
    }
}
