/*
 * Restricts the organisation list shown in an F7 selection dialog. Each public method asks
 * OrgHelper for the bank or accounting organisation ids the current user may use for the given
 * app, entity and permission item, in some overloads also passing a showEnable flag. It then hands
 * that set to orgF7QFilter. That method narrows the set to the caller's Ids when any are given,
 * stores it as the "range" custom parameter on the event's list show parameter, and returns that
 * same parameter.
 */
package kd.fi.cas.util;

import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.sdk.annotation.SdkDeprecated;

public class F7FilterUtil {

    /**
     * @description f7过滤条件--银行组织（按权限过滤，并限定在传入的组织范围内）
     * @param beforeF7SelectEvent
     * @param appid
     * @param entity
     * @param permissionItem
     * @param Ids
     *            限定的组织范围，为空时不限定
     * @return
     */
    @SdkDeprecated
    public static ListShowParameter bankrollOrgF7QFilter(BeforeF7SelectEvent beforeF7SelectEvent, String appid,
        String entity, String permissionItem, List<Long> Ids) {
        // The permission lookup is made only for the user of the current request.
        Set<Long> orgList =
            OrgHelper.getAuthBankOrgIds(Long.valueOf(RequestContext.get().getCurrUserId()), appid, entity,
                permissionItem);
        return orgF7QFilter(beforeF7SelectEvent, orgList, Ids);
    }

    /**
     * @description f7过滤条件--银行组织（按权限过滤，并限定在传入的组织范围内）
     * @param beforeF7SelectEvent
     * @param appid
     * @param entity
     * @param permissionItem
     * @param Ids
     *            限定的组织范围，为空时不限定
     * @return
     */
    public static ListShowParameter bankrollOrgF7QFilter(BeforeF7SelectEvent beforeF7SelectEvent, String appid,
        String entity, String permissionItem, List<Long> Ids, boolean showEnable) {
        // showEnable is passed straight through to OrgHelper; apart from that, this overload
        // behaves like the five-argument one.
        Set<Long> orgList =
            OrgHelper.getAuthBankOrgIds(Long.valueOf(RequestContext.get().getCurrUserId()), appid, entity,
                permissionItem, showEnable);
        return orgF7QFilter(beforeF7SelectEvent, orgList, Ids);
    }

    /**
     * @description f7过滤条件--核算组织（按权限过滤，并限定在传入的组织范围内）
     * @param beforeF7SelectEvent
     * @param appid
     * @param entity
     * @param permissionItem
     * @param Ids
     *            限定的组织范围，为空时不限定
     * @return
     */
    @SdkDeprecated
    public static ListShowParameter accountingOrgF7QFilter(BeforeF7SelectEvent beforeF7SelectEvent, String appid,
        String entity, String permissionItem, List<Long> Ids) {
        Set<Long> orgIds =
            OrgHelper.getAuthAcctOrgIds(Long.valueOf(RequestContext.get().getCurrUserId()), appid, entity,
                permissionItem);
        return orgF7QFilter(beforeF7SelectEvent, orgIds, Ids);
    }

    /**
     * @description f7过滤条件--核算组织（按权限过滤，并限定在传入的组织范围内）
     * @param beforeF7SelectEvent
     * @param appid
     * @param entity
     * @param permissionItem
     * @param Ids
     *            限定的组织范围，为空时不限定
     * @return
     */
    public static ListShowParameter accountingOrgF7QFilter(BeforeF7SelectEvent beforeF7SelectEvent, String appid,
        String entity, String permissionItem, List<Long> Ids, boolean showEnable) {
        // Same flow as the bank variant, but asks for accounting organisations, with showEnable
        // forwarded unchanged.
        Set<Long> orgIds =
            OrgHelper.getAuthAcctOrgIds(Long.valueOf(RequestContext.get().getCurrUserId()), appid, entity,
                permissionItem, showEnable);
        return orgF7QFilter(beforeF7SelectEvent, orgIds, Ids);
    }

    private static ListShowParameter orgF7QFilter(BeforeF7SelectEvent beforeF7SelectEvent, Set<Long> orgIds,
        List<Long> Ids) {
        // The event's show parameter must be a ListShowParameter, otherwise the cast throws
        // ClassCastException. Changes made here land on the very object the event holds.
        ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        if (CasHelper.isNotEmpty(Ids)) {
            // Intersects in place: e.g. authorised {1, 2, 3} with Ids [2, 4] leaves {2}. An empty
            // result is still stored as the range. When CasHelper.isNotEmpty rejects Ids, the full
            // authorised set is kept.
            orgIds.retainAll(Ids);
        }
        showParameter.setCustomParam("range", orgIds);
        return showParameter;
    }
}
