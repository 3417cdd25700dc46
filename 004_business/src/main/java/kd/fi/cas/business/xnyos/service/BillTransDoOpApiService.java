/*
 * Exposes two OpenAPI POST endpoints. The first runs a list of operations, in order, on a set of
 * bill ids through BillTransDoOpApiImpl.doOp. The second looks up the most recently modified
 * change bill whose sourcebillid is a given bill id. Both return a CustomApiResult; the lookup
 * builds it with BillTransDoOpApiImpl.createApiResult from a list of ids, a message and a status
 * flag.
 */
package kd.fi.cas.business.xnyos.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

@ApiController(value = "BillTransDoOpApiService", desc = "多租户调用操作API")
public class BillTransDoOpApiService {

    private static final Log log = LogFactory.getLog(BillTransDoOpApiService.class);

    @ApiPostMapping(value = "/casCtOpApi", desc = "多租户调用操作API")
    public <@ApiResponseBody OperationResult> CustomApiResult casCtOpApi(@ApiParam(value = "entityKey", required = true) String entityKey,
                                                        @ApiParam(value = "operateKeys", required = true) List<String> operateKeys,
                                                        @ApiParam(value = "ids", required = true) List<Long> ids) {

        // Stays null if operateKeys is empty, so an empty operation list yields a null response.
        CustomApiResult returns = null;
        log.info("BillTransDoOpApiService.casCtOpApi:{};{};{}", entityKey, operateKeys.toString(), ids.toString());
        // Operations run in list order, and each one gets the same ids. The first result whose
        // status is false stops the loop, so later operations are skipped and that failed result
        // is returned; otherwise the last operation's result is returned. E.g. keys [a, b] with a
        // failing returns a's result, and b never runs.
        for (String operateKey : operateKeys) {
            returns = BillTransDoOpApiImpl.doOp(entityKey, operateKey, ids);
            if (!returns.isStatus()) {
                break;
            }

        }

        return returns;

    }


    @ApiPostMapping(value = "/getChangeBill", desc = "通过源业务单ID获取源变更单ID")
    public CustomApiResult<@ApiResponseBody OperationResult> getChangeBill(@ApiParam(value = "entityKey", required = true) String entityKey,
                                                          @ApiParam(value = "id", required = true) Long id) {


        log.info("BillTransDoOpApiService.getRecChgBill:{}", id);
        String entityName = null;
        // Only the exact key cas_recbill selects cas_recchgbill; every other entityKey falls
        // through to cas_paychgbill.
        if (entityKey.equals("cas_recbill")) {
            entityName = "cas_recchgbill";
        } else {
            entityName = "cas_paychgbill";
        }
        QFilter queryFilter = new QFilter("sourcebillid", "=", id);
        // Sorting by modifytime descending puts the most recently modified change bill first, so
        // get(0) below picks the latest one when several share the same source bill.
        DynamicObjectCollection sourceChangeBills = QueryServiceHelper.query(entityName, "id,billno", new QFilter[]{queryFilter}, "modifytime desc");
        if (sourceChangeBills != null && !sourceChangeBills.isEmpty()) {
            return BillTransDoOpApiImpl.createApiResult(Collections.singletonList(sourceChangeBills.get(0).getLong("id")), "getChangeBill true", true);
        }
        // No match returns a failed result with an empty id list rather than null.
        return BillTransDoOpApiImpl.createApiResult(new ArrayList<>(0), "getChangeBill false", false);

    }

}
