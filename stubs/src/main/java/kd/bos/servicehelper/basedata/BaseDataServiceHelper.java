// Stand-in for the host platform: BaseDataServiceHelper, base data and exchange rates read from the in-memory store (no sharing by org, no accounting system).
package kd.bos.servicehelper.basedata;

public class BaseDataServiceHelper {
    /**
     * The rate from one currency to another in a rate table on a date, as {"exchangeRate": rate,
     * "quoteType": false} (the stored rates are direct quotes):
     * 1 for the same currency, else the latest rate of the stored "bd_exrate" rows (exctable,
     * orgcur, cur, excval, effectdate) in force on the date; null when there is none.
     */
    public static java.util.Map<String, Object> getExchangeRateMap(Long sourceCurrencyId, Long targetCurrencyId, long exrateTableId, java.util.Date date) {
        java.util.Map<String, Object> result = new java.util.HashMap<>();
        result.put("quoteType", Boolean.FALSE);
        if (sourceCurrencyId != null && sourceCurrencyId.equals(targetCurrencyId)) {
            result.put("exchangeRate", java.math.BigDecimal.ONE);
            return result;
        }
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("exctable", "=", exrateTableId)
                .and("orgcur", "=", sourceCurrencyId).and("cur", "=", targetCurrencyId)
                .and("effectdate", "<=", date == null ? new java.util.Date() : date);
        kd.bos.dataentity.entity.DynamicObjectCollection rates = kd.bos.servicehelper.QueryServiceHelper.query("bd_exrate",
                "excval,effectdate", new kd.bos.orm.query.QFilter[]{filter}, "effectdate desc");
        if (rates.isEmpty()) {
            return null;
        }
        result.put("exchangeRate", rates.get(0).getBigDecimal("excval"));
        return result;
    }

    /** Rows of the base data entity that the org may use (all of them here) and that pass the filter. */
    public static kd.bos.dataentity.entity.DynamicObjectCollection queryBaseData(String entity, Long orgId,
            kd.bos.orm.query.QFilter filter, String selectFields) {
        return kd.bos.servicehelper.QueryServiceHelper.query(entity, selectFields, new kd.bos.orm.query.QFilter[]{filter});
    }

    /** As queryBaseData, keyed by id. */
    public static java.util.Map<Object, kd.bos.dataentity.entity.DynamicObject> queryBaseDataFromCache(String entity, Long orgId,
            kd.bos.orm.query.QFilter filter, String selectFields) {
        java.util.Map<Object, kd.bos.dataentity.entity.DynamicObject> result = new java.util.LinkedHashMap<>();
        for (kd.bos.dataentity.entity.DynamicObject row : queryBaseData(entity, orgId, filter, selectFields)) {
            result.put(row.get("id"), row);
        }
        return result;
    }

    /** Base data of the entity that the org may use: all of it here, since base data is not shared out by org. */
    public static kd.bos.orm.query.QFilter getBaseDataFilter(String entity, Long orgId) {
        return new kd.bos.orm.query.QFilter("id", "is not null", null);
    }

    /** The rate (see getExchangeRateMap), or null when there is none. */
    public static java.math.BigDecimal getExchangeRate(Long exrateTableId, Long sourceCurrencyId, Long targetCurrencyId, java.util.Date date) {
        java.util.Map<String, Object> rate = getExchangeRateMap(sourceCurrencyId, targetCurrencyId, exrateTableId == null ? 0L : exrateTableId, date);
        return rate == null ? null : (java.math.BigDecimal) rate.get("exchangeRate");
    }

    /** The accounting system settings of a company (base currency, rate table ...): the accounting system is not here, so none. */
    public static java.util.Map<String, Long> getBaseAccountingInfo(Long orgId) {
        return new java.util.HashMap<>();
    }

    /** Base data of the entity that the orgs may use: all of it here, since base data is not shared out by org. */
    public static kd.bos.orm.query.QFilter getBaseDataFilter(String entity, java.util.List<Long> orgIds, boolean removeDuplicate) {
        return new kd.bos.orm.query.QFilter("id", "is not null", null);
    }

    /** The filter of the base data list shown to the org: all of it here. */
    public static kd.bos.orm.query.QFilter getLookUpListFilter(String entity, Long orgId, String viewType) {
        return new kd.bos.orm.query.QFilter("id", "is not null", null);
    }
}
