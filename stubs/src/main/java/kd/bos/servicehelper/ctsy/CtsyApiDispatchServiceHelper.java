// Stand-in for the host platform: CtsyApiDispatchServiceHelper, calls to another tenant's web API; no call reaches a server (no URL): the payment bills' refund query is answered from the stored rows, other APIs give null.
package kd.bos.servicehelper.ctsy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class CtsyApiDispatchServiceHelper {

    public static String getUrl(String tenantId, String accountId) {
        return null;
    }

    public static Object invokeWebApi(String tenantId, String accountId, String apiUrl, Map<String, Object> params) {
        if ("/v2/cas/cas_paybill/paybill_queryrefundbill".equals(apiUrl)) {
            return queryRefundBill(tenantId, params);
        }
        return null;
    }

    /**
     * The tenant's payment bills (stored "cas_paybill" rows whose "tenantid" names it) whose
     * "refundbillid" is the query's ("data"), up to "pageSize": {"status": true, "data": {"rows": [{"id", "billno"}]}}.
     */
    private static Map<String, Object> queryRefundBill(String tenantId, Map<String, Object> params) {
        Object refundBillId = ((Map<?, ?>) params.get("data")).get("refundbillid");
        int pageSize = params.get("pageSize") instanceof Number ? ((Number) params.get("pageSize")).intValue() : -1;
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject bill : DataStore.find("cas_paybill", new QFilter[]{new QFilter("tenantid", "=", tenantId),
                new QFilter("refundbillid", "=", refundBillId)}, null, pageSize)) {
            HashMap<String, Object> row = new HashMap<>();
            row.put("id", bill.getPkValue());
            row.put("billno", bill.getString("billno"));
            rows.add(row);
        }
        HashMap<String, Object> data = new HashMap<>();
        data.put("rows", rows);
        data.put("totalCount", rows.size());
        HashMap<String, Object> answer = new HashMap<>();
        answer.put("status", true);
        answer.put("data", data);
        return answer;
    }
}
