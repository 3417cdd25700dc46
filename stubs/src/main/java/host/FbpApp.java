// Stand-in for the host platform: the tmc/fbp application (treasury base: balance model, net-bank export), its services answered from the stored rows.
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * The treasury base keeps no balances of its own: its balance model reads the balance rows that
 * cash management's balance model keeps (a balance type "1" cash "cas_cashbalance", "3" bank
 * statement "cas_statementbalance", "4" the bank's own "bei_bankbalance", else bank journal
 * "cas_bankjournalbalance"), for one account or a batch. Its net-bank export answers by the export template
 * ("fbd_export_template", "exporttype" txt or xls). Other services give null.
 */
public final class FbpApp {

    private FbpApp() {
    }

    public static Object invoke(String service, String method, Object... params) {
        switch (service + "." + method) {
            case "balanceModelService.getRunningBalance":
                return getRunningBalance((String) params[0], (Long) params[1], (Long) params[2]);
            case "balanceModelService.getRunningBalanceBatch":
                return getRunningBalanceBatch(JSON.parseObject((String) params[0]));
            case "eBankFetchValueHelper.exportData":
                return exportData(JSON.parseObject((String) params[0]));
            default:
                return null;
        }
    }

    /** The latest stored balance of the account in the currency (zero when none), as the balance type reads it. */
    private static Map<String, Object> getRunningBalance(String balanceType, Long accountId, Long currencyId) {
        boolean bank = "4".equals(balanceType);
        String entity = bank ? "bei_bankbalance" : "1".equals(balanceType) ? "cas_cashbalance"
                : "3".equals(balanceType) ? "cas_statementbalance" : "cas_bankjournalbalance";
        List<DynamicObject> rows = DataStore.find(entity, new QFilter[]{new QFilter(bank ? "accountbank" : "account", "=", accountId),
                new QFilter("currency", "=", currencyId)}, bank ? "bizdate desc" : "enddate desc", 1);
        Map<String, Object> balance = new LinkedHashMap<>();
        balance.put("accountId", accountId);
        balance.put("currencyId", currencyId);
        balance.put("balanceType", balanceType);
        balance.put("amount", rows.isEmpty() ? java.math.BigDecimal.ZERO : rows.get(0).getBigDecimal(bank ? "amount" : "monthbalance"));
        balance.put("lastTime", rows.isEmpty() ? null : rows.get(0).getDate(bank ? "bizdate" : "enddate"));
        return balance;
    }

    /**
     * The request's beans ("bizBeans": accountId, currencyId, balanceType), each with its balance as getRunningBalance gives it;
     * a bean whose account the balance model keeps no stored balance for is left out.
     */
    private static Map<String, Object> getRunningBalanceBatch(JSONObject request) {
        List<Map<String, Object>> balances = new ArrayList<>();
        for (Object bean : request.getJSONArray("bizBeans")) {
            JSONObject asked = (JSONObject) bean;
            Map<String, Object> balance = getRunningBalance(asked.getString("balanceType"), asked.getLong("accountId"), asked.getLong("currencyId"));
            if (balance.get("lastTime") != null) {
                balances.add(balance);
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("bizBeans", balances);
        return answer;
    }

    /**
     * The export of the requested bills ("billNo" their entity, "idSet", "templateId"): the header
     * carries the template's export type, the body the plain values of each stored bill ("datas") and, as
     * failed, the bills not stored, or all of them when the template is not stored.
     */
    private static String exportData(JSONObject request) {
        DynamicObject template = DataStore.byId("fbd_export_template", request.getLong("templateId"));
        Map<Long, String> failures = new LinkedHashMap<>();
        List<Map<String, Object>> datas = new ArrayList<>();
        for (Object id : request.getJSONArray("idSet")) {
            DynamicObject bill = DataStore.byId(request.getString("billNo"), id);
            if (template == null || bill == null) {
                failures.put(((Number) id).longValue(), template == null ? "export template not stored" : "bill not stored");
            } else {
                Map<String, Object> values = new LinkedHashMap<>();
                bill.getValues().forEach((key, value) -> {
                    if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof java.util.Date) {
                        values.put(key, value);
                    }
                });
                datas.add(values);
            }
        }
        Map<String, Object> header = new LinkedHashMap<>();
        header.put("exportType", template == null ? "" : template.getString("exporttype"));
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("datas", datas);
        body.put("failureDatas", failures);
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("header", header);
        response.put("body", body);
        return JSON.toJSONString(response);
    }
}
