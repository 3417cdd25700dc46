/*
 * Reads and writes per-organisation system parameters, mostly of CAS_APP_ID with view type "08"
 * and account book 0 through SystemParamServiceHelper's cache, with a few methods aimed at the AM,
 * CDM and base-data applications. Raw parameter values are turned into usable types by small
 * converters: getBoolean, getInteger and getComboxs. The cs105 journal mode is tested by comparing
 * it with fixed code strings, and tm018 falls back to TM018_BIZ when unset. Batch methods return
 * maps keyed by the org id as a string. One method bypasses the helper and reads parameter JSON
 * straight from the sys database.
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * CAS系统参数设置
 */
public class SystemParameterHelper {
    /**
     * Parameter keys passed as the key argument to the loaders below.
     */
    public final static String CS001 = "cs001";
    public final static String CS002 = "cs002";
    public final static String TM018 = "tm018";
    public final static String CS088 = "cs088";
    public final static String CS089 = "cs089";
    public final static String CS090 = "cs090";
    public final static String CS091 = "cs091";
    public final static String CS105 = "cs105";
    public final static String CS122 = "cs122";
    public final static String CS123 = "cs123";

    /**
     * 现金应解冻未解冻的单据日期CS1047
     */
    public final static String CS1047 = "cs1047";
    public final static String CS1049 = "cs1049";
    /**
     * 虚拟户中心服务，来自CDM
     */
    public final static String PSD001 = "psd001";

    /**
     * 回单退票后是否保持已认领
     */
    public final static String ISPAYCHARGEBACKRETAIN = "ispaychargebackretain";

    /**
     * Values of tm018: getTm018 and isBizBillCommitBe compare the parsed setting with these,
     * treating a missing or blank value as TM018_BIZ.
     */
    public final static int TM018_BIZ = 0;

    public final static int TM018_BANK = 1;

    /**
     * View type used for most parameter reads here; getBaseDataParameter uses "15" instead, and
     * getCASParamByOrgIds sets none.
     */
    public final static String viewType = "08";
    public final static String CAS_APP_ID = "d2bb1733000000ac";
    public final static String AM_APP_ID = "/LSWD74E9D/Q";
    public final static String BD_BASE_DATA_APP_ID = "0efa1992000000ac";//最大币别参数显示在公共配置里面
    public final static String CDM_APP_ID = "0=GV6L3QZ3D+";

    /**
     * 银企互联模块编码
     */
    public final static String CLOUD_ID_FIN = "83bfebc8000002ac";


    /**
     * 付款人不唯一认领
     */
    public final static String PAYER_NOT_UNIQUE = "payernotcliam";

    /**
     * 收款人不唯一认领
     */
    public final static String PAYEE_NOT_UNIQUE = "payeenotunique";


    public static void setParameter(long orgId, String paramKey, Object value) {
        // Capacity 1 because exactly one key is saved; the save targets CAS_APP_ID, this org and
        // account book 0.
        Map<String, Object> params = new HashMap<>(1);
        params.put(paramKey, value);
        SystemParamServiceHelper.saveAppParameter(CAS_APP_ID, viewType, orgId, 0L, params);
    }

    @SdkDeprecated
    public static boolean getParameterBoolean(long orgId, String key) {
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(CAS_APP_ID, viewType, orgId, 0L), key);
        return getBoolean(value);
    }

    public static int getParameterInteger(long orgId, String key) {
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(CAS_APP_ID, viewType, orgId, 0L), key);
        return getInteger(value);
    }

    /**
     * Null becomes 0; otherwise the text is parsed, so "12" gives 12, while non-integer text
     * throws NumberFormatException.
     */
    public static int getInteger(Object value) {
        if (value == null) {
            return 0;
        }
        return Integer.parseInt(value.toString());
    }

    //CAS增加参数-业务单据提交关联生成银行业务单据（默认生成） 提交业务单据“关联业务建立结算单”
    public static boolean isBizBillCommitBe(Map<String, Object> paramData) {
        // Null map or missing/blank tm018 gives true; "0" gives true and "1" gives false.
        if (paramData == null) {
            return true;
        }
        Object tm018Param = paramData.get(TM018);
        if (tm018Param == null || StringUtils.isBlank(tm018Param.toString())) {
            return true;
        } else {
            return Integer.parseInt(tm018Param.toString()) == TM018_BIZ;
        }
    }

    //CAS增加参数-业务单据提交关联生成银行业务单据（默认生成） 提交业务单据“关联业务建立结算单”
    public static boolean isBizBillCommitBe(long orgId) {
        return getTm018(orgId) == TM018_BIZ;
    }

    //按组织获取业务单据提交关联标识
    public static int getTm018(long orgId) {
        // The try covers both the load and the parse, so an unreadable value such as "abc" yields
        // TM018_BIZ instead of throwing.
        try {
            Object tm018 = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(CAS_APP_ID, viewType, orgId, 0L), TM018);
            if (tm018 == null || StringUtils.isBlank(tm018.toString())) {
                return TM018_BIZ;
            } else {
                return Integer.parseInt(tm018.toString());
            }
        } catch (Exception e) {
            return TM018_BIZ;
        }
    }

    public static Map<String, Integer> getBatchTm018(List<Long> orgIdList) {
        Map<String, Map<String, Object>> params = getSystemParamsByOrgIds(orgIdList);
        Map<String, Integer> result = new HashMap<>(params.size());
        for (Map.Entry<String, Map<String, Object>> entry : params.entrySet()) {
            Map<String, Object> paramData = entry.getValue();
            // Each org key in the batch result gets an entry: a null parameter map or blank tm018
            // maps to TM018_BIZ. Unlike getTm018, a non-numeric value throws here.
            Object tm018 = paramData == null ? null : paramData.get(TM018);
            if (tm018 != null && !StringUtils.isBlank(tm018.toString())) {
                result.put(entry.getKey(), Integer.parseInt(tm018.toString()));
            } else {
                result.put(entry.getKey(), TM018_BIZ);
            }
        }
        return result;
    }


    /**
     * 是否单据级流水入账
     */
    public static boolean isBillBookJournal(long orgId) {
        Object cs105 = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(CAS_APP_ID, viewType, orgId, 0L), CS105);
        return isBillBookJournalVal(cs105);
    }

    /**
     * cs105 holds one code per journal mode: "0" bill-level, "1" voucher, "2" manual, "3" voucher
     * mixed, "4" trade mixed manual. String.equals matches only a String with that exact text, so
     * an Integer 0 gives false.
     */
    public static boolean isBillBookJournalVal(Object value) {
        return "0".equals(value);
    }

    /**
     * 是否凭证入账
     */
    public static boolean isVoucherBookJournal(long orgId) {
        Object cs105 = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(CAS_APP_ID, viewType, orgId, 0L), CS105);
        return isVoucherBookJournalVal(cs105);
    }

    public static boolean isVoucherBookJournalVal(Object value) {
        return "1".equals(value);
    }

    /**
     * 是否凭证混合入账（参数编码cs105）
     */
    public static boolean isVoucherMixBookJournal(long orgId) {
        Object cs105 = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(CAS_APP_ID, viewType, orgId, 0L), CS105);
        return isVoucherMixBookJournalVal(cs105);
    }


    public static boolean isVoucherMixBookJournalVal(Object value) {
        return "3".equals(value);
    }

    /**
     * 是否交易混合手工入账（参数编码cs105）
     */
    public static boolean isTradeMixHandJournal(long orgId) {
        Object cs105 = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(CAS_APP_ID, viewType, orgId, 0L), CS105);
        return isTradeMixHandJournalVal(cs105);
    }


    public static boolean isTradeMixHandJournalVal(Object value) {
        return "4".equals(value);
    }


    /**
     * 是否手工入账（参数编码cs105）
     */
    public static boolean isManualJournal(long orgId) {
        Object cs105 = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(CAS_APP_ID, viewType, orgId, 0L), CS105);
        return isManualJournalVal(cs105);
    }

    public static boolean isManualJournalVal(Object value) {
        return "2".equals(value);
    }


    public static Object getCASParamByOrgIds(Long orgId, String paramName) {

        // Only the app id is set; view type and account book stay at AppParam defaults.
        AppParam appParam = new AppParam();
        appParam.setAppId(CAS_APP_ID);
        List<Long> orgIds = new ArrayList<>(1);
        orgIds.add(orgId);

        Map<String, Map<String, Object>> stringMapMap = SystemParamServiceHelper.loadBatchAppParameterByOrgFromCache(appParam, orgIds);

        // The batch result is keyed by org id text, so orgId 100 is looked up as "100".
        Map<String, Object> sysParams = stringMapMap.get(String.valueOf(orgId));

        return sysParams.get(paramName);
    }

    /**
     * 获取基础资料系统参数
     */
    public static Object getBaseDataParameter(long orgId, String key) {
        // Base-data parameters are read under view type "15", not viewType.
        return SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(BD_BASE_DATA_APP_ID, "15", orgId, 0L), key);
    }

    public static String getBaseDataParameterStringValue(long orgId, String key) {
        Object value = getBaseDataParameter(orgId, key);
        // Returns null when unset, unlike getParameterString, which returns "".
        return value != null ? value.toString() : null;
    }


    public static Set<String> getParameterComboxs(long orgId, String key) {
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(CAS_APP_ID, viewType, orgId, 0L), key);
        return getComboxs(value);
    }

    public static Set<String> getComboxs(Object value) {
        if (value == null) {
            return new HashSet<>(0);
        }
        // The value is split on commas and each part kept only if CasHelper.isNotEmpty accepts it;
        // "a,b,a" becomes {"a","b"}, so order and duplicates are lost.
        return Arrays.stream(String.valueOf(value).split(",")).filter(CasHelper::isNotEmpty).collect(Collectors.toSet());
    }

    public static Map<String, Map<String, Object>> getSystemParamsByOrgIds(List<Long> orgIds) {
        // The org in AppParam is null because the orgs come from the list argument.
        return SystemParamServiceHelper.loadBatchAppParameterByOrgFromCache(new AppParam(CAS_APP_ID, viewType, null, 0L), orgIds);
    }

    public static Map<String, Map<String, Object>> getSystemParamsCdmByOrgIds(List<Long> orgIds) {
        return SystemParamServiceHelper.loadBatchAppParameterByOrgFromCache(new AppParam(CDM_APP_ID, viewType, null, 0L), orgIds);
    }

    public static Map<String, Object> getSystemParamsByOrgIds(List<Long> orgIds, String key) {
        return getSystemParamsByOrgIds(CAS_APP_ID, orgIds, key);
    }

    public static Map<String, Object> getSystemParamsByOrgIds(String appId, List<Long> orgIds, String key) {
        Map<String, Map<String, Object>> params = SystemParamServiceHelper.loadBatchAppParameterByOrgFromCache(new AppParam(appId, viewType, null, 0L), orgIds);
        Map<String, Object> result = new HashMap<>(params.size());
        for (Map.Entry<String, Map<String, Object>> entry : params.entrySet()) {
            Map<String, Object> paramData = entry.getValue();
            // Every returned org key gets an entry even when the parameter map or key is missing,
            // so the value can be null.
            Object data = paramData == null ? null : paramData.get(key);
            result.put(entry.getKey(), data);
        }
        return result;
    }

    public static boolean getAmParameterBoolean(long orgId, String key) {
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(AM_APP_ID, viewType, orgId, 0L), key);
        return getBoolean(value);
    }

    public static boolean isShowInternalAccount(long orgId) {
        return getAmParameterBoolean(orgId, "isshowinternalaccount");
    }

    public static boolean getCdmParameterBoolean(long orgId, String key) {
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(CDM_APP_ID, viewType, orgId, 0L), key);

        return getBoolean(value);
    }


    public static boolean getBoolean(Object value) {
        if (value == null)
            return false;
        else return value instanceof Boolean ? (Boolean) value : "true".equals(value);
    }

    /**
     * Same conversion as getBoolean(Object), but reads from a map the caller already loaded, so
     * many keys can be checked without more cache lookups.
     */
    public static boolean getBoolean(Map<String, Object> currOrgSysParamMap, String key) {
        if (currOrgSysParamMap == null) {
            return false;
        }
        Object value = currOrgSysParamMap.get(key);
        if (value == null) {
            return false;
        }

        return value instanceof Boolean ? (Boolean) value : "true".equals(value);
    }

    public static BigDecimal getTuningRate(long orgId) {
        Object tuningrate = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(CAS_APP_ID, viewType, orgId, 0L), "changereate");
        // Defaults to 5 when unset; otherwise the value's text is parsed, so "2.5" gives 2.5 and
        // non-numeric text throws NumberFormatException.
        return (tuningrate == null) ? new BigDecimal("5") : new BigDecimal(String.valueOf(tuningrate));
    }

    /**
     * 查询系统参数（字符串）
     */
    public static String getParameterString(long orgId, String key) {
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(CAS_APP_ID, viewType, orgId, 0L), key);
        if (null == value)
            return "";
        else return String.valueOf(value);
    }

    public static Map<String, String> getBatchParameterString(List<Long> orgIds, String key) {
        return getBatchParameterString(CAS_APP_ID, orgIds, key);
    }

    public static Map<String, String> getBatchParameterString(String appId, List<Long> orgIds, String key) {
        AppParam appParam = new AppParam();
        appParam.setAppId(appId);
        appParam.setViewType(viewType);
        appParam.setActBookId(0L);
        Map<String, Map<String, Object>> paramMap = SystemParamServiceHelper.loadBatchAppParameterByOrgFromCache(appParam, orgIds);
        // Map keys are unique, so toMap cannot collide; a missing key value becomes "".
        return paramMap.entrySet().stream().collect(Collectors.toMap(
                k -> k.getKey(),
                //值为空时，返回“”
                v -> Objects.toString(v.getValue().get(key), "")
        ));
    }

    /**
     * 银行对账系统参数：是否可替单单据对账。
     * 返回该参数未开启的组织ID集合
     */
    public static Set<Long> loadBatchAppCS099ParameterByOrgIds(List<Long> orgIds) {

        Set<Long> result = new HashSet<>(16);
        // An empty org list returns the empty set without running the query.
        if (orgIds.isEmpty()) {
            return result;
        }

        // Joins each parameter row to its console entry by parameter id, keeps view type '08' rows
        // whose app id equals CAS_APP_ID, and lists the org ids joined by commas; fdata holds the
        // parameters as JSON.
        String sql = "select a.fdata parm,a.forgid org from T_bas_sysparameter a left join t_bas_sysparaconsole b on a.fparamid = b.fid " +
                "where a.fviewtypeid = '08' and b.fappid = 'd2bb1733000000ac' " +
                "and a.forgid in ("+ StringUtils.join(orgIds.toArray(), ",") +") ";
        try (DataSet queryDataSet = DB.queryDataSet(SystemParameterHelper.class.getName(), DBRoute.of("sys"), sql)) {
            Iterator<Row> iterator = queryDataSet.iterator();
            while(iterator.hasNext()){
                Row row = iterator.next();
                String data = row.getString("parm");
                Long orgId = row.getLong("org");
                // Rows with null data add nothing, and orgs with no row at all never appear, so
                // neither kind is reported.
                if (data == null){
                    continue;
                }
                Map<String,Object> fromJsonString = SerializationUtils.fromJsonString(data, Map.class);

                Object isPermitStatementObject = fromJsonString.get("cs099");
                // cs099 is cast to Boolean; a missing key counts as false, so that org is
                // reported.
                boolean isPermitStatement = isPermitStatementObject != null ? (Boolean) isPermitStatementObject : false;

                // Only orgs whose cs099 is not true are collected.
                if(isPermitStatement == false){
                    result.add(orgId);
                    continue;
                }

            }
        }
        return result;
    }


    public static Map<Long, List<String>> getSysParamCS1051(List<Long> orgIds) {
        Map<Long, List<String>> result = new HashMap<>(16);

        // Reads cs1051 for each org from the CAS parameters, working on a copy of the org list.
        Map<String, Object> systemCS1050 = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(orgIds), "cs1051");
        for (Map.Entry<String, Object> sysParam : systemCS1050.entrySet()) {
            String strKey = sysParam.getKey();
            Object object = sysParam.getValue();
            if (object == null) {
                continue;
            }
            // The value is cast to String; null or empty values are skipped, so those orgs have no
            // key in the result.
            String strValue = (String) object;
            if (StringUtils.isEmpty(strValue)) {
                continue;
            }
            String[] values = strValue.split(",");

            // Copied into an ArrayList so callers get a modifiable list, unlike the fixed-size
            // list from Arrays.asList; "a,b" under key "100" becomes 100L -> ["a","b"].
            List<String> valueList = new ArrayList<>(Arrays.asList(values));
            Long orgId = Long.valueOf(strKey);
            result.put(orgId, valueList);
        }
        return result;
    }

    public static boolean containBill(List<String> bills, String bill) {
        // A null or empty list contains nothing, so this returns false instead of throwing.
        if (bills == null || bills.isEmpty()) {
            return false;
        }
        return bills.contains(bill);
    }

    /**
     * 按组织批量加载am应用的系统参数
     */
    public static Map<String, Map<String, Object>> loadBatchAppParameterByOrg(List<Long> selectCompanyIds) {
        AppParam param = new AppParam();
        param.setViewType("08");
        // The app id is resolved from the metadata cache by the app number "am", and
        // loadBatchAppParameterByOrg is called rather than the FromCache variant used elsewhere
        // here.
        param.setAppId(AppMetadataCache.getAppInfo("am").getId());
        return SystemParamServiceHelper.loadBatchAppParameterByOrg(param, selectCompanyIds);
    }
}
