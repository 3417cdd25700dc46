/*
 * Resolves cross-tenant link records between source and target bills through the platform's link
 * services. getSrcTargetBills decides which direction to query from the bill type and from whether
 * the login tenant is the main tenant. It returns a map keyed by the given bill ids.
 * getHasPushedTargetIds and getTargIds then read target ids out of such a map for a subset of
 * bills, while getTargetIds queries downstream targets directly. Downstream queries can be limited
 * to one target tenant; upstream queries treat the login tenant as the target side.
 */
package kd.fi.cas.business.xnyos.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.ctbotp.link.CtBillLinkService;
import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ctbotp.apiresponse.CtBillLkRes;
import kd.bos.entity.ctbotp.link.CtBillLk;
import kd.bos.entity.ctbotp.link.CtLkDownQueryArgs;
import kd.bos.entity.ctbotp.link.CtLkUpQueryArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ctbotp.service.CtBillLkServiceHelper;
import kd.fi.cas.xnyos.BillTransXnyosCommon;

public class BillTransReleationUtil {

    private static Log log = LogFactory.getLog(BillTransReleationUtil.class);

    public static Map<Long, Long> getSrcTargetBills(String billType,
                                                    CtsyTenant tenant_login,
                                                    CtsyTenant tenant_bill, List<Long> billIds) {
        // Null or empty input returns an empty map without calling the link services.
        if (billIds == null || billIds.size() == 0) {
            return new HashMap<>(0);
        }

        Map<Long, Long> returns = new HashMap<>(billIds.size());

        // When the login tenant is on the source side for this bill type, the given ids are source
        // ids and downstream links are read; otherwise they are target ids and upstream links are
        // read.
        boolean isSrcTenant = BillTransXnyosCommon.isSrcTenant(billType, BillTransXnyosCommon.isMainTenant(tenant_login));

        if (isSrcTenant) {
            log.info("BillTransReleationUtil.getSrcTargetBills.getTargIds.");
            List<CtBillLkRes> relations = getTargLks(tenant_login, tenant_bill, billType, billIds.toArray(new Long[0]));
            log.info("getSrcTargetBills CtBillLkRes：{}", SerializationUtils.toJsonString(relations));
            // Keyed by source id. If one source has several links, only the last one seen is kept,
            // because put overwrites the earlier entry.
            for (CtBillLkRes data : relations) {
                returns.put(data.getsBillId(), data.gettBillId());
            }

        } else {
            log.info("BillTransReleationUtil.getSrcTargetBills.getSrcIds.");
            List<CtBillLk> relations = getSrcLks(tenant_login.getTenantId(), tenant_login.getAccountId(), billType, billIds.toArray(new Long[0]));
            log.info("getSrcTargetBills CtBillLk：{}", SerializationUtils.toJsonString(relations));
            // Keyed by target id, with the source id as value, so in both branches the keys are
            // the ids passed in. E.g. billIds [7] with an upstream link from 3 to 7 gives {7=3}.
            for (CtBillLk data : relations) {
                returns.put(data.getTBillId(), data.getSBillId());

            }

        }
        log.info("BillTransReleationUtil.getSrcTargetBills.size:{},bills:{},relateions:{}", returns.size(), billIds.toString(), SerializationUtils.toJsonString(returns));
        return returns;

    }

    /**
     * Upstream query: the login tenant's code and account are passed as the target side, so links
     * are found for bills that tenant holds as targets. tAccountId must be non-null because
     * toString is called on it.
     */
    private static List<CtBillLk> getSrcLks(String tTenantCode, Long tAccountId, String entityNumber, Long[] billIds) {

        CtLkUpQueryArgs ctLkUpQueryArgs = new CtLkUpQueryArgs();
        ctLkUpQueryArgs.settTenantCode(tTenantCode);
        ctLkUpQueryArgs.settAccountId(tAccountId.toString());
        ctLkUpQueryArgs.settEntityKey(entityNumber);
        ctLkUpQueryArgs.settBillIds(Arrays.asList(billIds));
        return CtBillLinkService.getCtDirtBillLkUp(ctLkUpQueryArgs);

    }

    private static List<CtBillLkRes> getTargLks(CtsyTenant tenant_login, CtsyTenant tenant_bill, String entityNumber, Long[] billIds) {

        CtLkDownQueryArgs ctLkDownQueryArgs = new CtLkDownQueryArgs();
        ctLkDownQueryArgs.setsTenantCode(tenant_login.getTenantId());
        ctLkDownQueryArgs.setsAccountId(tenant_login.getAccountId().toString());
        ctLkDownQueryArgs.setsEntityKey(entityNumber);
        ctLkDownQueryArgs.setsBillIds(Arrays.asList(billIds));
        //down

        List<CtBillLkRes> billLks = CtBillLkServiceHelper.getDirtBillLkDown(ctLkDownQueryArgs);
        // Without a bill tenant, every downstream link is returned, across all target tenants.
        if (tenant_bill == null) {
            return billLks;
        }
        List<CtBillLkRes> returns = new ArrayList<>(16);
        // Keeps only links whose target tenant code equals the bill tenant's id and whose target
        // account equals the string form of the bill tenant's account id; both must match.
        for (CtBillLkRes billDown : billLks) {
            if (billDown.gettTenantCode().equals(tenant_bill.getTenantId()) &&
                    billDown.gettAccountId().equals(tenant_bill.getAccountId().toString())) {
                returns.add(billDown);
            }

        }

        return returns;

    }



    public static List<Long> getTargetIds(CtsyTenant tenant_login, CtsyTenant tenant_bill, String formid, Long[] sBillIds) {
        if (sBillIds == null || sBillIds.length == 0) {
            return new ArrayList<>();
        }

        // One entry is added per downstream link, so a source with several links contributes
        // several ids, and duplicates are not removed.
        List<Long> returns = new ArrayList<>(8);
        List<CtBillLkRes> billDowns = getTargLks(tenant_login, tenant_bill, formid, sBillIds);
        for (CtBillLkRes billDown : billDowns) {
            returns.add(billDown.gettBillId());
        }

        return returns;
    }

    public static List<Long> getHasPushedTargetIds(Map<Long, Long> billRelations, List<Long> operatBills) {
        // Returns null, not an empty list, when there are no relations, so callers must handle
        // null.
        if (billRelations == null || billRelations.size() == 0) {
            return null;
        }
        List<Long> returns = new ArrayList<>();

        Set<Long> bills = new HashSet<>(operatBills);

        // Collects the value of each relation whose key is one of operatBills, using the set for
        // constant-time lookups. E.g. {1=10, 2=20} with operatBills [2, 5] gives [20].
        for (Map.Entry<Long, Long> billRelation : billRelations.entrySet()) {
            if (bills.contains(billRelation.getKey())) {
                returns.add(billRelation.getValue());
            }

        }

        return returns;

    }

    /**
     * 根据源单ID取下游单据ID
     */
    public static Set<Long> getTargIds(Map<Long, Long> relations, List<Long> srcIds) {
        // Either input being null or empty gives null rather than an empty set.
        if (relations == null || relations.size() == 0) {
            return null;
        }
        if (srcIds == null || srcIds.size() == 0) {
            return null;
        }
        Set<Long> returns = new HashSet<>(16);
        for (Long srcId : srcIds) {
            Long targId = relations.get(srcId);
            // Missing relations and target ids of 0 are skipped, and the set drops duplicates when
            // several sources share a target. E.g. {1=10, 2=0, 3=10} with srcIds [1, 2, 3, 4]
            // gives {10}.
            if (targId != null && targId.compareTo(0L) != 0) {
                returns.add(targId);
            }
        }
        log.error("BillTransReleationUtil.getTargIds:{}", returns.toString());
        return returns;

    }

}
