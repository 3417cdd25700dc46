/*
 * Runs the posting-rule sync and then the automatic-matching-rule sync in one call.
 */
package kd.fi.cas.init;

import com.alibaba.fastjson.JSON;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.dao.RpcResult;
import kd.fi.cas.enums.RpcResultStatusCode;

/**
 * Runs the rule syncs in one call and returns the outcome as a JSON-serialized RpcResult.
 */
public class RuleSynDataOrgChangeServiceImpl{

    private static final Log logger = LogFactory.getLog(RuleSynDataOrgChangeServiceImpl.class);

    public String beforeExecuteSqlWithResult() {
        // Only the failure path sets a status code; on success the RpcResult is serialized as
        // constructed.
        RpcResult recResult = new RpcResult();
        try {
            // If this first sync throws, the second one is skipped and its rules are not synced.
            MatchingRuleSynDataHelper.syncMatchingRule();
            SmartchRuleSynDataHelper.syncMatchingRule();
        } catch (Exception e) {
            recResult.setStatusCode(RpcResultStatusCode.ERROR);
            recResult.setMessage(e.getMessage());
            logger.error(e);
        }
        return JSON.toJSONString(recResult);
    }
}
