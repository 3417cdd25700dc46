/*
 * Supports the receipt and payment claim flow around claim notice bills (cas_claimcenterbill) and
 * claim bills (cas_claimbill). It loads notices by status, resolves recipient users and sends
 * message-center notices. It also recomputes confirmed, pending and unconfirmed amounts and
 * derives the claim status and progress-bar nodes from them. A second path turns claim entries
 * that point at ar_finarbill core bills into ClaimCoreInfo records, grouped by core bill and entry
 * id and netted against the stored copy of the claim, and writeBackAmt sends their non-zero
 * differences to the ar ReceiptClaimSetlleService. The amount helpers write straight into the
 * DynamicObject passed in, so calPartConfirmClaimNoticeInfo must run before the status is derived,
 * which processClaimNoticeInfo does itself.
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.func.BaseDataBean;
import kd.bos.ext.fi.func.BasedataMatcher;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.entity.claim.NoticeClaimProgressBarNode;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BusinessTypeEnum;
import kd.fi.cas.enums.ClaimPaymentTypeEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.ClaimTypeEnum;
import kd.fi.cas.info.ClaimCoreInfo;
import kd.fi.cas.param.ClaimNoticeMesParam;
import kd.fi.cas.param.RecPayRuleParam;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.xnyos.BillTransXnyosCommon;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Static helper with no state beyond the logger. Each method either queries through the platform
 * service helpers or changes the DynamicObject or collection handed to it. Callers own saving the
 * changed objects, except updateClaimStatus, which saves on its own.
 */
public class RecClaimHelper {
    private static final Log logger = LogFactory.getLog(RecClaimHelper.class);
    /**
     * 根据id数组过滤已认领的认领公告单
     * @param ids   认领公告单id数组
     * @return  DynamicObject[] 认领公告单集合对象，无数据时返回null
     */
    public static DynamicObject[] getAuditNotConfirm(Object[] ids) {
        // Only notices whose status is CLAIMED are kept, and only id and billno are loaded, so
        // callers must not read other properties from the result.
        QFilter filter = new QFilter("id", "in", ids)
                .and("claimstatus", "=", ClaimStatusEnum.CLAIMED.getValue());
        // 根据id获取认领公告单据
        DynamicObject[] claimNoticeBills = BusinessDataServiceHelper
                .load("cas_claimcenterbill","id,billno",
                        new QFilter[] { filter });
        // An empty result becomes null rather than an empty array, so callers must null-check
        // before iterating.
        if(!CasHelper.isEmpty(claimNoticeBills)) {
            return claimNoticeBills;
        }
        return null;
    }

    /**
     * 根据id数组过滤未确认的认领公告单
     * @param ids   认领公告单id数组
     * @return  DynamicObject[] 认领公告单集合对象，无数据时返回null
     */
    public static DynamicObject[] getClaimNoticeConfirm(Object[] ids) {
        // Keeps every notice among ids whose status is anything but SURE; only id and claimstatus
        // are loaded, which is enough for callers that inspect or change the status.
        QFilter filter = new QFilter("id", "in", ids)
                .and(new QFilter("claimstatus","!=",ClaimStatusEnum.SURE.getValue()));
        // 根据id获取认领公告单据
        DynamicObject[] claimNoticeBills = BusinessDataServiceHelper.load("cas_claimcenterbill","id,claimstatus",
                new QFilter[] { filter });
        if(!CasHelper.isEmpty(claimNoticeBills)) {
            return claimNoticeBills;
        }
        return null;
    }

    /**
     * 发送消息
     * @param claimTypeMap  消息告警参数
     * @param noticeType ：cancel 撤销 notice ：公告
     * @return 消息ID集合
     */
    @SdkDeprecated
    public static List<Long> sendClaimNoticeMessage(Map<Object, Map<String, List<Object>>> claimTypeMap, String noticeType) {
        // Each key of claimTypeMap is one rule, and its value maps list names (usergroupids,
        // orgids, roleids, userids, title, content, biztype) to value lists. The method resolves
        // each rule to a user set, then sends one message per rule for cancel, or one message per
        // hit-count group for notice. Any other noticeType resolves the users but sends nothing
        // and returns an empty list.
        List<Long> messIds = new ArrayList<>();
        if(!EmptyUtil.isEmpty(claimTypeMap)) {
            Map<String, List<Object>> typeValue = null;
            //map<标识, 指定用户集合>
            Map<Object, Set<Long>> ruleList = new HashMap<>(claimTypeMap.size());
            Set<Long> allUserId = new HashSet<>();
            //标识对应用户
            for (Map.Entry<Object, Map<String, List<Object>>> rule : claimTypeMap.entrySet()) {
                typeValue = rule.getValue();
                //获取用户组集合；
                List<Object> userGroupids = typeValue.get("usergroupids");
                //获取组织及角色
                List<Object> orgids = typeValue.get("orgids");
                List<Object> roleids = typeValue.get("roleids");
                List<Object> userids = typeValue.get("userids");
                Set<Long> userIds = new HashSet<>();
                if (!EmptyUtil.isEmpty(userGroupids)) {
                    for (int i = 0; i < userGroupids.size(); i++) {
                        // One query is run per group id. A disabled group (enable not 1)
                        // contributes no users; otherwise every member row's userfield is added.
                        DynamicObjectCollection query = QueryServiceHelper.query("fbd_usergroup", "entryentity.userfield",
                                new QFilter[]{new QFilter("id", "=", userGroupids.get(i))
                                        .and("enable", "=", "1")}, null);
                        userIds.addAll(query.stream().map(o -> o.getLong("entryentity.userfield")).collect(Collectors.toList()));
                    }
                }
                // With both orgs and roles, a user must belong to one of the roles and to one of
                // the orgs, so role members are filtered by the org user set. Example: org users
                // {1,2,3} and role users {2,4} give {2}. With only one of the two lists, all of
                // its users are taken unfiltered.
                if (!EmptyUtil.isEmpty(orgids) && !EmptyUtil.isEmpty(roleids)) {
                    // Org ids are turned into text and parsed with Long.valueOf, so each entry
                    // must print as a decimal number or a NumberFormatException is thrown.
                    Set<Long> orguserids = UserServiceHelper.getAllUsersOfOrg(0, orgids.stream().map(l -> Long.valueOf(l.toString())).collect(Collectors.toList()), true, false);
                    List<Long> roleuserids = new ArrayList<>();
                    for (int i = 0; i < roleids.size(); i++) {
                        roleuserids.addAll(PermissionServiceHelper.getUsersByRoleID(String.valueOf(roleids.get(i))));
                    }
                    //和组织取交集
                    roleuserids = roleuserids.stream().filter(l -> orguserids.contains(l)).collect(Collectors.toCollection(ArrayList::new));
                    userIds.addAll(roleuserids);
                } else if (!EmptyUtil.isEmpty(orgids) && EmptyUtil.isEmpty(roleids)) {
                    userIds.addAll(UserServiceHelper.getAllUsersOfOrg(0, orgids.stream().map(l -> Long.valueOf(l.toString())).collect(Collectors.toList()), true, false));
                } else if (!EmptyUtil.isEmpty(roleids) && EmptyUtil.isEmpty(orgids)) {
                    for (int i = 0; i < roleids.size(); i++) {
                        userIds.addAll(PermissionServiceHelper.getUsersByRoleID(String.valueOf(roleids.get(i))));
                    }
                }
                if (!EmptyUtil.isEmpty(userids)) {
                    // Explicit user ids are added last. Empty entries are dropped before parsing,
                    // and the set merges duplicates with users already found through groups, orgs
                    // or roles.
                    userIds.addAll(userids.stream().filter(EmptyUtil::isNoEmpty).map(u -> Long.valueOf(u.toString())).collect(Collectors.toList()));
                }
                ruleList.put(rule.getKey(), userIds);
                allUserId.addAll(userIds);
            }
            if (StringUtils.equals("cancel", noticeType)) {
                Map<String, List<Object>> claimType = null;
                List<Object> noticeMes = null;
                // Cancel sends one message per rule to that rule's own users. Title and content
                // are taken from the first value of the rule's title and content lists when those
                // lists are present.
                for (Map.Entry<Object, Set<Long>> cancelnotice : ruleList.entrySet()) {
                    MessageInfo messageInfo = new MessageInfo();
                    messageInfo.setTag(ResManager.loadKDString("收付认领","ClaimRecWorkbenchPlugin_11","fi-cas-formplugin", new Object[0]));
                    claimType = claimTypeMap.get(cancelnotice.getKey());
                    //标题
                    noticeMes = claimType.get("title");
                    if (!EmptyUtil.isEmpty(noticeMes)) {
                        messageInfo.setTitle((String) noticeMes.get(0));
                    }
                    //内容
                    noticeMes = claimType.get("content");
                    if (!EmptyUtil.isEmpty(noticeMes)) {
                        messageInfo.setContent((String) noticeMes.get(0));
                    }
                    messageInfo.setUserIds(new ArrayList<>(cancelnotice.getValue()));
                    // 设置跳转链接
                    String billType = (String) claimType.get("biztype").get(0);
                    messageInfo.setType(noticeType);
                    messageInfo.setType("message");
                    String formId = "rec".equals(billType) ? "bei_intelrec" : "bei_intelpay";
                    String listFormId = "rec".equals(billType) ? "bei_intelrec_list" : "bei_intelpay_list";
                    messageInfo.setContentUrl(UrlService.getDomainContextUrl() + "/index.html?formId=" + formId + "&type=list&list_formId=" + listFormId);
                    //发送消息
                    messIds.add(MessageCenterServiceHelper.sendMessage(messageInfo));
                }
            } else if (StringUtils.equals("notice", noticeType)) {
                //计算各用户命中的规则数；
                Map<Long, Integer> userCount = new HashMap<>(ruleList.size());
                int count = 0;
                for (Long userId : allUserId) {
                    count = 0;
                    for (Set<Long> set : ruleList.values()) {
                        if (set.contains(userId)) {
                            count++;
                        }
                    }
                    userCount.put(userId, count);
                }
                //按次数对用户分组；
                Map<Integer, Set<Long>> noticeUsers = new HashMap<>(userCount.size());
                Set<Long> users = null;
                for (Map.Entry<Long, Integer> user : userCount.entrySet()) {
                    users = noticeUsers.get(user.getValue());
                    // The set for this count is reused if it already exists; put then stores the
                    // same set back under the count.
                    if (EmptyUtil.isEmpty(users)) {
                        users = new HashSet<>();
                    }
                    users.add(user.getKey());
                    noticeUsers.put(user.getValue(), users);
                }
                //把数据导入参数中；
                ClaimNoticeMesParam param = null;
                for (Map.Entry<Integer, Set<Long>> notice : noticeUsers.entrySet()) {
                    param = new ClaimNoticeMesParam();
                    param.setTag(ResManager.loadKDString("收付认领","ClaimRecWorkbenchPlugin_11","fi-cas-formplugin", new Object[0]));
                    // The hit count fills the %s of the localized title, and the content is a
                    // fixed localized text shared by every group.
                    param.setTitle(String.format(ResManager.loadKDString("%s笔款项需要认领，请尽快处理","RecClaimHelper_2","fi-cas-common",new Object[0]), notice.getKey()));
                    param.setContent(ResManager.loadKDString("请进入PC端“收付认领>认领公告菜单”，或点击以下链接进行处理。","RecClaimHelper_3","fi-cas-common",new Object[0]));
                    param.setUserIds(notice.getValue());
                    param.setNoticeType(noticeType);
                    // Link building and delivery are delegated to sendNoticeMessage with
                    // noticeType notice, and each returned message id is collected.
                    messIds.add(RecClaimHelper.sendNoticeMessage(param));
                }
            }
        }
        return messIds;
    }

    /**
     * 发送消息
     * @param param 消息告警参数
     * @return  消息ID
     */
    public static Long sendNoticeMessage(ClaimNoticeMesParam param){
        //获取当前登录租户
        CtsyTenant tenant_login = BillTransXnyosCommon.getLoginTenant();
        //判断当前登录租户是否为主租户
        boolean isMainTenant = BillTransXnyosCommon.isMainTenant(tenant_login);
        // Builds one MessageInfo whose PC link, mobile link and message type depend on param's
        // noticeType. A type not matched below gets only tag, title, content and users. pkId is
        // concatenated into the link as given, so the reject, pay, agentpay and chargeback types
        // need it set.
        MessageInfo message = new MessageInfo();
        message.setTag(param.getTag());
        message.setTitle(param.getTitle());
        message.setContent(param.getContent());
        String url = "";
        //移动端消息显示地址
        String url_mob = "";
        // Reject links to the claim bill. The mobile link is the claim-bill mobile form, but when
        // the login tenant is the main tenant it is replaced by the link from getPcUrlXnyos.
        if (StringUtils.equals("reject",param.getNoticeType())){
            //账套ID
            String accountId = RequestContext.get().getAccountId();
            url = UrlService.getDomainContextUrl() + "/index.html?formId=cas_claimbill&pkId="
                        + param.getPkId();
            //拼接返回地址
            message.setContentUrl(url);
            // 拼接移动端地址
            url_mob = String
                        .format("%s/mobile.html?form=cas_claimbill_m&app=tr&pkId=%s&accountId=%s",
                                UrlService.getDomainContextUrl(), param.getPkId(), accountId);
            url_mob = isMainTenant ? BillTransXnyosCommon.getPcUrlXnyos("cas_claimbill", "bos_list", tenant_login, param.getPkId(),false) : url_mob;
            logger.info("kd.fi.cas.helper.reject.url_mob:{}.",url_mob);
            // 设置移动端地址
            message.setMobContentUrl(url_mob);
            message.setType("casmessage");
        }else if(StringUtils.equals("notice",param.getNoticeType())){
            // Notice links to the claim announcement list and needs no pkId. The same main-tenant
            // replacement of the mobile link applies.
            url = UrlService.getDomainContextUrl() + "/index.html?formId=cas_claimannounce&type=list&list_formId=cas_claim";
            message.setContentUrl(url);
            //给移动端进行适配
            String accountId = RequestContext.get().getAccountId();
            url_mob = String
                    .format("%s/mobile.html?form=cas_claimnotice_m&app=tr&accountId=%s",
                            UrlService.getDomainContextUrl(),accountId);
            url_mob = isMainTenant ? BillTransXnyosCommon.getPcUrlXnyos("cas_claimannounce", "cas_claim", tenant_login,null,true) : url_mob;
            logger.info("kd.fi.cas.helper.notice.url_mob:{}.",url_mob);
            // 设置移动端app地址
            message.setMobContentUrl(url_mob);
            message.setType("casmessage");
        }else if(StringUtils.equals("pay",param.getNoticeType())){
            // Pay and agentpay set only a PC link with no mobile link. Only pay also sets the
            // notify type to the message center's MC channel.
            url = UrlService.getDomainContextUrl() + "/index.html?formId=bei_bankpaybill&pkId="
                        + param.getPkId();
            logger.info("kd.fi.cas.helper.sendNoticeMessage.url:{}.",url);
            message.setContentUrl(url);
            message.setNotifyType(MessageChannels.MC.getNumber());
            message.setType("message");
        }else if(StringUtils.equals("agentpay",param.getNoticeType())){
            url = UrlService.getDomainContextUrl() + "/index.html?formId=bei_bankagentpay&pkId="
                        + param.getPkId();
            logger.info("kd.fi.cas.helper.sendNoticeMessage.url:{}.",url);
            message.setContentUrl(url);
            message.setType("message");
        }else if(StringUtils.equals("chargeback",param.getNoticeType())){
            // Chargeback and payInfoChg set a mobile link only for the main tenant. For other
            // tenants the message carries a PC link alone.
            url = UrlService.getDomainContextUrl() + "/index.html?formId=cas_claimcenterbill&pkId="
                        + param.getPkId();
            logger.info("kd.fi.cas.helper.sendNoticeMessage.url:{}.",url);
            message.setContentUrl(url);
            message.setType("casmessage");
            //当前登录租户为主租户
            if (isMainTenant) {
                url_mob = BillTransXnyosCommon.getPcUrlXnyos("cas_claimcenterbill", "bos_list", tenant_login,param.getPkId(),false);
                logger.info("kd.fi.cas.helper.chargeback.url_mob:{}.",url_mob);
                // 设置移动端app地址
                message.setMobContentUrl(url_mob);
            }
        }else if(StringUtils.equals("payInfoChg",param.getNoticeType())){
            url = UrlService.getDomainContextUrl() + "/index.html?formId=cas_paychgbill&type=list&list_formId=bos_list";
            message.setContentUrl(url);
            message.setType("message");
            //当前登录租户为主租户
            if (isMainTenant) {
                url_mob = BillTransXnyosCommon.getPcUrlXnyos("cas_paychgbill", "bos_list", tenant_login, null, true);
                logger.info("kd.fi.cas.helper.payInfoChg.url_mob:{}.",url_mob);
                // 设置移动端app地址
                message.setMobContentUrl(url_mob);
            }
        }else if(StringUtils.equals("cancel",param.getNoticeType())){
            // Cancel sets only the message type; no link is built for it here.
            message.setType("casmessage");
        }
        // getUserIds must not be null; its users are copied into a new list for the message.
        message.setUserIds(new ArrayList<>(param.getUserIds()));
        return MessageCenterServiceHelper.sendMessage(message);
    }
    /**
     * 更新认领状态
     * @param claimNo 认领公告单号
     * @param noUpdateBillNos  不更新的认领单号
     * @param updateStatus 目标认领状态
     */
    public static void updateClaimStatus(String claimNo, Set<String> noUpdateBillNos, String updateStatus) {
        // Nothing happens when claimNo or updateStatus is empty.
        if (EmptyUtil.isNoEmpty(claimNo) && EmptyUtil.isNoEmpty(updateStatus)) {
            //追加过滤条件；
            QFilter qFilter = new QFilter("claimno", "=", claimNo);
            // noUpdateBillNos excludes those claim bills by billno. An empty or null set lets
            // every claim bill of the notice be updated.
            if (EmptyUtil.isNoEmpty(noUpdateBillNos)) {
                qFilter.and(new QFilter("billno", "not in", noUpdateBillNos));
            }
            DynamicObject[] colls = BusinessDataServiceHelper.load("cas_claimbill", "id,claimstatus",
                    new QFilter[]{qFilter});
            if (EmptyUtil.isNoEmpty(colls)) {
                DynamicObject[] dys = new DynamicObject[colls.length];
                DynamicObject dynamicObject = null;
                for (int i = 0; i < colls.length; i++) {
                    dynamicObject = colls[i];
                    if(StringUtils.equals(updateStatus,dynamicObject.getString("claimstatus"))){
                        return;
                    }
                    dynamicObject.set("claimstatus", updateStatus);
                    dys[i] = dynamicObject;
                }
                // All changed bills are saved in one call.
                SaveServiceHelper.save(dys);
            }
        }
    }
    /**
     * Walks the merge tree under noticePk depth first and returns only the leaf notices, fully
     * loaded. A notice with children contributes its descendants, and a notice without children
     * contributes itself. An empty noticePk yields an empty list. Example: A merged from B and C,
     * with C merged from D and E, gives [B, D, E].
     */
    @SdkDeprecated
    public static List<DynamicObject> getAllChildNoticeBill(Object noticePk){
        List<DynamicObject> childNoticeSet = new ArrayList<>();
        if (EmptyUtil.isNoEmpty(noticePk)) {
            DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(noticePk,"cas_claimcenterbill");
            //获取合单返回的单据信息
            DynamicObject[] childNotices = getChildNoticeBill(loadSingle.getPkValue());
            if (EmptyUtil.isNoEmpty(childNotices)) {
                for (DynamicObject dynamicObject : childNotices) {
                    childNoticeSet.addAll(getAllChildNoticeBill(dynamicObject.getPkValue()));
                }
            } else {
                childNoticeSet.add(loadSingle);
            }
        }
        return childNoticeSet;
    }

    /**
     * A merged notice's children are the notices whose margeid equals its pk. Only ids are loaded,
     * and an empty array means the notice is a leaf.
     */
    public static DynamicObject[] getChildNoticeBill(Object noticePk) {
        QFilter margeid = new QFilter("margeid", "=", noticePk);
        return BusinessDataServiceHelper.load("cas_claimcenterbill","id" ,
                new QFilter[] { margeid });
    }

    /**
     * 获取合单认领公告下所有子单的收款金额
     * @param claimNoticeDts 认领公告单集合
     * @return HashMap<子单来源ID, 子单收款金额>
     */
    public static HashMap<Long,BigDecimal> getAllChildNoticeBill(DynamicObject[] claimNoticeDts) {
        // Only notices without a sourceid are treated as merged parents; notices with a sourceid
        // add nothing. The result maps each child's sourceid to its reamount, so when two children
        // share a sourceid the last one loaded wins. Example: parent P with children of sourceid
        // 11 (amount 60) and 12 (amount 40) gives {11=60, 12=40}.
        HashMap<Long, BigDecimal> claimNoticeTranMap = new HashMap<>();
        List<Long> margeIdList = new ArrayList<>(10);
        for (DynamicObject claimNoticeDt : claimNoticeDts) {
            Long sourceId = claimNoticeDt.getLong("sourceid");
            if (CasHelper.isEmpty(sourceId)){
                margeIdList.add(claimNoticeDt.getLong("id"));
            }
        }
        //查询下面所有明细数据
        QFilter margeid = new QFilter("margeid", "in", margeIdList);
        // One query loads the children of all parents at once, and grouping by margeid then splits
        // them back per parent.
        DynamicObject[] claimMargeBills  =BusinessDataServiceHelper.load("cas_claimcenterbill","id,margeid,sourceid,reamount",
                new QFilter[] { margeid });
        // 按合单ID分组
        Map<Long, List<DynamicObject>> claimNoticeMargeTranceMap = Arrays.stream(claimMargeBills)
                .collect(Collectors.groupingBy(o -> o.getLong("margeid")));
        for (DynamicObject info : claimNoticeDts) {
            Long claimNoticeId = info.getLong("id");
            List<DynamicObject> claimNoticeList = claimNoticeMargeTranceMap.get(claimNoticeId);
            // A parent with no children, or a notice that has its own sourceid, finds no group
            // here and is skipped.
            if (null == claimNoticeList) {
                continue;
            }
            for (DynamicObject claimNotice : claimNoticeList) {
                long sourceid = claimNotice.getLong("sourceid");
                BigDecimal reamount = claimNotice.getBigDecimal("reamount");
                claimNoticeTranMap.put(sourceid, reamount);
            }
        }
        return claimNoticeTranMap;
    }

    /**
     * Maps each notice id to the source ids behind it. A notice with its own sourceid maps to that
     * single id. A merged notice (no sourceid) maps to its children's sourceids, and a merged
     * notice with no children is left out of the map. Example: N1 with sourceid 7 gives N1→[7];
     * merged N2 with children of sourceid 8 and 9 gives N2→[8, 9].
     */
    public static HashMap<Object, List<Object>> getAllChildNoticeBatchBill(DynamicObject[] claimNoticeDts) {
        HashMap<Object, List<Object>> claimNoticeTranMap = new HashMap<>();
        // 该认领公告生成的认领流水ID
        HashMap<Object, Long> claimNoticeTransMap = new HashMap<>(10);
        List<Long> margeIdList = new ArrayList<>(10);
        for (DynamicObject claimNoticeDt : claimNoticeDts) {
            Long sourceId = claimNoticeDt.getLong("sourceid");
            if (CasHelper.isNotEmpty(sourceId)){
                claimNoticeTransMap.put(claimNoticeDt.getPkValue(), claimNoticeDt.getLong("sourceid"));
            } else {
                margeIdList.add(claimNoticeDt.getLong("id"));
            }
        }
        //查询下面所有明细数据
        QFilter margeid = new QFilter("margeid", "in", margeIdList);
        DynamicObject[] claimMargeBills  =BusinessDataServiceHelper.load("cas_claimcenterbill","id,margeid,sourceid",
                new QFilter[] { margeid });
        // 按合单ID分组
        Map<Long, List<DynamicObject>> claimNoticeMargeTranceMap = Arrays.stream(claimMargeBills)
                .collect(Collectors.groupingBy(o -> o.getLong("margeid")));
        for (DynamicObject info : claimNoticeDts) {
            ArrayList<Object> sourceIdList = new ArrayList<>();
            Long claimNoticeId = info.getLong("id");
            // claimNoticeTransMap was filled in the first loop, so a hit here means the notice has
            // its own sourceid and its children are not looked at.
            Long tranceId = claimNoticeTransMap.get(claimNoticeId);
            if (CasHelper.isNotEmpty(tranceId)){
                sourceIdList.add(tranceId);
            } else {
                List<DynamicObject> claimNoticeList = claimNoticeMargeTranceMap.get(claimNoticeId);
                if (null == claimNoticeList) {
                    continue;
                }
                List<Long> sourceid = claimNoticeList.stream().map(o -> o.getLong("sourceid")).collect(Collectors.toList());
                sourceIdList.addAll(sourceid);
            }
            claimNoticeTranMap.put(claimNoticeId, sourceIdList);
        }
        return claimNoticeTranMap;
    }
    /**
     * Fills payer and payerType from customer or supplier master data, matched on the opposite
     * bank number, name and org. This runs only when the rule param exists and has no payer yet.
     * When isMatch is set, the saveNotifiTAG text decides which kinds to try through the
     * IsCustomer() and IsSupplier() markers; otherwise both kinds are tried. A customer match wins
     * and returns, so suppliers are tried only after no customer matched.
     */
    @SdkDeprecated
    public static void matchInfo(RecPayRuleParam recPayRuleParam){
        if(!EmptyUtil.isEmpty(recPayRuleParam) && !EmptyUtil.isNoEmpty(recPayRuleParam.getPayer())){
            boolean isCustomer = false;
            boolean isSupplier = false;
            //根据规则配置的标签判断是否匹配客户/供应商
            if(recPayRuleParam.getIsMatch()){
                String saveNotifiTAG = recPayRuleParam.getSaveNotifiTAG();
                if (EmptyUtil.isNoEmpty(saveNotifiTAG)) {
                    if (saveNotifiTAG.contains("IsCustomer()")) {
                        isCustomer = true;
                    }
                    if (saveNotifiTAG.contains("IsSupplier()")) {
                        isSupplier = true;
                    }
                }
            }else {
                isCustomer = true;
                isSupplier = true;
            }
            if(isCustomer){
                // String.valueOf turns a null bank number or name into the text null before
                // matching.
                BaseDataBean baseDataBean = new BasedataMatcher().dealBotpCustomerOrSupplier(AsstActTypeEnum.CUSTOMER.getValue(),
                        String.valueOf(recPayRuleParam.getOppBankNumber()), String.valueOf(recPayRuleParam.getName()),recPayRuleParam.getOrg());
                //匹配到客户,更新付款单位信息
                if (baseDataBean != null) {
                    recPayRuleParam.setPayerType(ClaimPaymentTypeEnum.CUSTOMER.getValue());
                    recPayRuleParam.setPayer(baseDataBean.getPkId());
                    return;
                }
            }
            if(isSupplier){
                BaseDataBean baseDataBean = new BasedataMatcher().dealBotpCustomerOrSupplier(AsstActTypeEnum.SUPPLIER.getValue(),
                        String.valueOf(recPayRuleParam.getOppBankNumber()), String.valueOf(recPayRuleParam.getName()),recPayRuleParam.getOrg());
                //匹配到供应商，更新付款单位信息
                if (baseDataBean != null) {
                    // A supplier payer type comes from the matched bean's entity, whereas the
                    // customer branch uses the CUSTOMER payment-type value.
                    recPayRuleParam.setPayerType(baseDataBean.getEntity());
                    recPayRuleParam.setPayer(baseDataBean.getPkId());
                }
            }
        }
    }
    /**
     * Builds the filter that limits notices to claim types visible to the current user. Claim-type
     * entries can hold user, org, role or user-group ids, so every id of the user in those four
     * kinds is collected as text into one in-list.
     */
    public static QFilter getAuthorityQfilter(){
        Set<String> claimtypeids = new HashSet<>();
        Long userId = RequestContext.get().getCurrUserId();
        claimtypeids.add(userId.toString());
        List<Long> orgs = PermissionServiceHelper.getUserOrgs(userId);
        if (orgs != null && !orgs.isEmpty()) {
            Set<String> userOrgs = orgs.stream().filter(CasHelper::isNotEmpty).map(String::valueOf).collect(Collectors.toSet());
            claimtypeids.addAll(userOrgs);
        }
        //查询用户角色id
        Set<String> rolesByUsers = PermissionServiceHelper.getRolesByUser(userId);
        if(!rolesByUsers.isEmpty()){
            claimtypeids.addAll(rolesByUsers);
        }
        QFilter userGroupFilter = new QFilter("entryentity.userfield", "=", userId).and("enable", "=", "1");
        Map<Object, DynamicObject> userGroups = BusinessDataServiceHelper.loadFromCache("fbd_usergroup", "id",
                userGroupFilter.toArray());
        if (!userGroups.isEmpty()) {
            Set<String> idStrList = userGroups.keySet().stream().map(String::valueOf).collect(Collectors.toSet());
            claimtypeids.addAll(idStrList);
        }
        // When the user has 5000 or more candidate ids and the noticeQueryExt config is on, the
        // list is cut down to ids that actually occur in claim-type entries. If none of the user's
        // ids occur there, or the table is empty, only the user id is kept, so the in-list is
        // never empty.
        if (claimtypeids.size() >= 5000 && noticeQueryExt()) {
            //只保留认领类型中实际配置过的id
            Set<String> bizIdSet = new HashSet<>(16);
            // try-with-resources closes the DataSet, and DISTINCT returns each configured
            // claim-type id once.
            try (DataSet dataSet = DB.queryDataSet("distinctFclaimtypeid",DBRouteConst.cas,"select DISTINCT(fclaimtypeid) claid from t_cas_claimtype_e ")) {
                if (!dataSet.isEmpty()) {
                    for (Row row : dataSet) {
                        bizIdSet.add(row.getString("claid"));
                    }
                }
            }
            if (!bizIdSet.isEmpty()){
                bizIdSet.retainAll(claimtypeids);
            }
            if (!bizIdSet.isEmpty()) {
                claimtypeids = bizIdSet;
            } else {
                claimtypeids = Collections.singleton(userId.toString());
            }
        }
        return new QFilter("entryentity1.claimtypeid", "in", claimtypeids);
    }

    /**
     * 是否启用了认领公告查询扩展配置
     * @return  true/false
     */
    private static boolean noticeQueryExt() {
        QFilter payWriteNumber = new QFilter("number", "=", "noticeQueryExt");
        QFilter enable = new QFilter("enable", "=", "1");
        // Reads from cache the enabled cas_extend_config row numbered noticeQueryExt. The feature
        // is on only when configvalue is exactly the text true, so a missing or disabled row means
        // off.
        DynamicObject conFig = BusinessDataServiceHelper.loadSingleFromCache("cas_extend_config","configvalue",new QFilter[]{payWriteNumber,enable});
        if(conFig != null && "true".equals(conFig.getString("configvalue"))){
            return true;
        }
        return false;
    }

    /**
     * Answers whether userId holds permItem on entityId for all orgs. A grant on only some orgs
     * gives false.
     */
    public static Boolean getCacheUserPermission(Long userId, String appId, String entityId, String permItem) {
            IAppCache cache = AppCache.get("cas..TmcOrgDataHelper");
            String key = userId + "-" + entityId + "-" + permItem;
            cache.remove(key);
            String value = cache.get(key, String.class);
            if (CasHelper.isEmpty(value)) {
                // A given appId is replaced by the id returned from the app metadata cache before
                // the permission query.
                if(CasHelper.isNotEmpty(appId)){
                    appId = AppMetadataCache.getAppInfo(appId).getId();
                }
                HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityId, permItem);
                if (result.hasAllOrgPerm()) {
                    return true;
                }
            }
        return false;
    }

    /**
     * Opens the core bill named on one entry row of the current form, read-only in a new main tab.
     * It looks the bill up by bill number in the entity given by the row's e_corebilltype.
     */
    public static void openCoreBillNo(IFormView iFormView, int rowIndex) {
        String entityId = iFormView.getEntityId();
        String entryName = "entryentity";
        // cas_recbill keeps these rows in entry; every other form uses entryentity.
        if ("cas_recbill".equals(entityId)) {
            entryName = "entry";
        }
        String propertyName = "billno";
        DynamicObject entryRowEntity = iFormView.getModel().getEntryRowEntity(entryName, rowIndex);
        String corebilltype = entryRowEntity.getString("e_corebilltype");
        // Core bill types without a billno property are ignored without any message, because they
        // cannot be looked up by number.
        if (EntityMetadataCache.getDataEntityType(corebilltype).getProperty(propertyName) == null) {
            return;
        }
        String corebillno = entryRowEntity.getString("e_corebillno");
        QFilter billno = new QFilter(propertyName, "=", corebillno);
        DynamicObject[] ids = BusinessDataServiceHelper.load(corebilltype, "id", new QFilter[] { billno });
        // No bill with that number means it was deleted, so a tip is shown instead. When several
        // bills match, the first one loaded is opened.
        if (ids.length < 1) {
            iFormView.showTipNotification(ResManager.loadKDString("此核心单据号对应单据已被删除，请检查","RecClaimHelper_0","fi-cas-common",new Object[0]));
            return;
        }
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(corebilltype);
        showParameter.setPkId(ids[0].getPkValue());
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        iFormView.showForm(showParameter);
    }

    /**
     * 校验认领公告单超额认领的金额
     * @param dynamicObject 认领单
     * @return 校验提示信息，通过时为空字符串
     */
    public static String validateAmount(DynamicObject dynamicObject) {
        String claimType = dynamicObject.getString("claimtype");
        String valuedateInfo = "";
        boolean isExcess = SystemParameterHelper.getParameterBoolean(dynamicObject.getDynamicObject("org").getLong("id"),"cs120");
        boolean isAppealOrChange = StringUtils.equals(claimType, ClaimTypeEnum.APPEAL.getValue()) || StringUtils.equals(claimType, ClaimTypeEnum.CHANGE.getValue());
        // 申诉、变更或允许超额认领时不校验
        if (!isAppealOrChange && !isExcess) {
            // The notice is found by a billno equal to the claim's claimno and must be in PART or
            // CLAIMED status. Otherwise no check is made and empty text is returned.
            String claimNo = dynamicObject.getString("claimno");
            //查询对应金额是否超额；
            QFilter claimNoQ = new QFilter("billno","=", claimNo).and(new QFilter("claimstatus","in", new String[]{ClaimStatusEnum.PART.getValue(),ClaimStatusEnum.CLAIMED.getValue()}));
            DynamicObject[] colls = BusinessDataServiceHelper.load("cas_claimcenterbill", "id,unclaimamount, reamount",
                    new QFilter[]{claimNoQ});
            if(EmptyUtil.isNoEmpty(colls)){
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                //认领单明细实收金额合计
                BigDecimal sumact = entryentity.stream().map(dy -> dy.getBigDecimal("e_actamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                // Only the first loaded notice is compared. For a receipt (reamount above zero)
                // the entry sum may not exceed unclaimamount; for a negative reamount it may not
                // fall below it. Example: reamount 100, unclaimamount 30 and entries totalling 40
                // give an error; reamount -100, unclaimamount -30 and entries -40 also give an
                // error. A zero reamount never produces an error.
                BigDecimal reamount = colls[0].getBigDecimal("reamount");
                BigDecimal unclaimamount = colls[0].getBigDecimal("unclaimamount");
                //若为收款
                if(reamount.compareTo(BigDecimal.ZERO) > 0 && sumact.compareTo(unclaimamount) > 0){
                    valuedateInfo =ResManager.loadKDString("不允许超额认领，即认领单明细的“实收金额”合计，必须小于等于未认领金额。","RecClaimHelper_1","fi-cas-common",new Object[0]);
                }else if(reamount.compareTo(BigDecimal.ZERO) < 0 && sumact.compareTo(unclaimamount) < 0){
                    valuedateInfo=ResManager.loadKDString("收款金额为负数，不允许超额认领，即认领单明细的“实收金额”合计需大于等于未认领金额。","RecClaimHelper_4","fi-cas-common",new Object[0]);
                }
            }
        }
        return valuedateInfo;
    }

    /**
     * 获取认领回写核心单据值实体List
     */
    public static List<ClaimCoreInfo>  getDelClaimCoreInfo(DynamicObject claim, List<ClaimCoreInfo> claimCoreInfoList) {
        // 获取核心单
        DynamicObjectCollection entryentity = claim.getDynamicObjectCollection("entryentity");
        // Builds reversal records for a claim being removed. Only ar_finarbill entries with
        // claimcomtrol set count, and entries with an empty e_corebillid are dropped. Each core
        // bill and entry pair yields one ClaimCoreInfo whose recAmt and recDiffAmt are both the
        // negated sum of e_receivableamt. Example: rows of 50 and 30 under key 1001-2001 give
        // recAmt = recDiffAmt = -80. Records are appended to the caller's list, which is also
        // returned.
        if (EmptyUtil.isNoEmpty(entryentity)) {
            List<DynamicObject> entryDtList = entryentity.stream()
                    .filter(o -> "ar_finarbill".equals(o.getString("e_corebilltype"))
                            && o.getBoolean("claimcomtrol"))
                    .collect(Collectors.toList());
            // 计算核心合单 根据单据ID进行分组 :
            Map<String, List<DynamicObject>> claimMap = entryDtList.stream()
                    .filter(k -> StringUtils.isNotEmpty(k.getString("e_corebillid")))
                    .collect(Collectors.groupingBy(o -> o.getString("e_corebillid") + "-"
                            + o.getString("e_corebillentryid")));
            claimMap.forEach((coreId, list) -> {
                ClaimCoreInfo claimCoreInfo = new ClaimCoreInfo();
                // 合计相同核心单金额
                BigDecimal receivableamt = list.stream()
                        .map(dy -> dy.getBigDecimal("e_receivableamt"))
                        .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                // The key is split back into its two ids, and each part must be numeric for
                // Long.valueOf.
                String[] split = coreId.split("-");
                if (CasHelper.isNotEmpty(split) && split.length > 0){
                    claimCoreInfo.setCoreBillId(Long.valueOf(split[0]));
                    if (split.length > 1){
                        claimCoreInfo.setCoreBillEntryId(Long.valueOf(split[1]));
                    }
                }
                // Dimension and control flag come from the first row of the group, so all rows of
                // one core entry are expected to agree.
                String claimDimenSion = list.get(0).getString("claimdimension");
                boolean claimComtrol = list.get(0).getBoolean("claimcomtrol");
                claimCoreInfo.setClaimDimension(claimDimenSion);
                claimCoreInfo.setClaimComrol(claimComtrol);
                claimCoreInfo.setRecAmt(receivableamt.negate());
                claimCoreInfo.setRecDiffAmt(receivableamt.negate());
                claimCoreInfoList.add(claimCoreInfo);
            });
        }
        return claimCoreInfoList;
    }
    /**
     * 获取认领回写核心单据值实体List
     */
    public static List<ClaimCoreInfo>  getClaimCoreInfo(DynamicObject claim, DynamicObject dbClaim, List<ClaimCoreInfo> claimCoreInfoList) {
        // 获取核心单
        DynamicObjectCollection entryentity = claim.getDynamicObjectCollection("entryentity");
        //本次认领涉及的核心单标识集合
        Set<String> coreIdStr = new HashSet<>(16);
        // Unlike the delete path, entries here qualify by a non-empty claimdimension rather than
        // by claimcomtrol. Each current core key gets a record with recAmt = recDiffAmt = its
        // summed receivable amount. The key is remembered in coreIdStr for the comparison with the
        // stored claim below.
        if (EmptyUtil.isNoEmpty(entryentity)) {
            List<DynamicObject> entryDtList = entryentity.stream()
                    .filter(o -> "ar_finarbill".equals(o.getString("e_corebilltype")) && CasHelper.isNotEmpty(o.getString("claimdimension")))
                    .collect(Collectors.toList());
            //计算核心合单 根据单据ID进行分组 :
            Map<String, List<DynamicObject>> claimMap = entryDtList.stream()
                    .filter(k -> StringUtils.isNotEmpty(k.getString("e_corebillid")))
                    .collect(Collectors.groupingBy(o -> o.getString("e_corebillid") + "-" + o.getString("e_corebillentryid")));
            claimMap.forEach((coreId, list) -> {
                coreIdStr.add(coreId);
                makeClaimCore(claimCoreInfoList, coreId, list, false);
            });
        }
        if (null != dbClaim) {
            // Indexes the caller's whole list by id pair. Collectors.toMap throws
            // IllegalStateException on a repeated pair, so the list passed in must not already
            // hold a record for a key created above.
            Map<String, ClaimCoreInfo> claimCoreInfoMap = claimCoreInfoList.stream().collect(Collectors.toMap(o -> o.getCoreBillId() + "-" + o.getCoreBillEntryId(), Function.identity()));
            DynamicObjectCollection dbEntry = dbClaim.getDynamicObjectCollection("entryentity");
            List<DynamicObject> DbEntryDtList = dbEntry.stream()
                    .filter(o -> "ar_finarbill".equals(o.getString("e_corebilltype")) && CasHelper.isNotEmpty(o.getString("claimdimension")))
                    .collect(Collectors.toList());
            if (null != DbEntryDtList && DbEntryDtList.size() > 0) {
                // 计算核心合单 根据单据ID进行分组 :
                Map<String, List<DynamicObject>> claimDbMap = DbEntryDtList.stream()
                        .filter(k -> StringUtils.isNotEmpty(k.getString("e_corebillid")))
                        .collect(Collectors.groupingBy(o -> o.getString("e_corebillid") + "-" + o.getString("e_corebillentryid")));
                // Keys found only in the stored claim were removed by this edit; they get recAmt =
                // stored sum with recDiffAmt negated. Keys in both versions keep recAmt and take
                // recDiffAmt = current − stored. Example: current 80 and stored 50 give a diff of
                // 30, and a stored-only 50 gives -50. Keys only in the current claim keep a diff
                // equal to their full amount.
                claimDbMap.forEach((coreId, list) -> {
                    if (!coreIdStr.contains(coreId)) {
                        makeClaimCore(claimCoreInfoList, coreId, list, true);
                    } else {
                        ClaimCoreInfo claimCoreInfo = claimCoreInfoMap.get(coreId);
                        BigDecimal dbAmt = list.stream().map(dy -> dy.getBigDecimal("e_receivableamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                        BigDecimal diffAmt = claimCoreInfo.getRecAmt().subtract(dbAmt);
                        claimCoreInfo.setRecDiffAmt(diffAmt);
                    }
                });
            }
        }
        return claimCoreInfoList;
    }

    /**
     * Sums e_receivableamt over one group and appends a record. diffBool negates only recDiffAmt
     * and leaves recAmt positive; getClaimCoreInfo uses this for core entries dropped since the
     * stored version.
     */
    private static void makeClaimCore(List<ClaimCoreInfo> claimCoreInfoList, String coreId, List<DynamicObject> list, boolean diffBool) {
        ClaimCoreInfo claimCoreInfo = new ClaimCoreInfo();
        // 合计相同核心单金额
        BigDecimal receivableamt = list.stream()
                .map(dy -> dy.getBigDecimal("e_receivableamt"))
                .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        String[] split = coreId.split("-");
        if (CasHelper.isNotEmpty(split) && split.length > 0){
            claimCoreInfo.setCoreBillId(Long.valueOf(split[0]));
            if (split.length > 1){
                claimCoreInfo.setCoreBillEntryId(Long.valueOf(split[1]));
            }
        }
        String claimDimenSion = list.get(0).getString("claimdimension");
        boolean claimComtrol = list.get(0).getBoolean("claimcomtrol");

        claimCoreInfo.setClaimDimension(claimDimenSion);
        claimCoreInfo.setClaimComrol(claimComtrol);
        claimCoreInfo.setRecAmt(receivableamt);
        claimCoreInfo.setRecDiffAmt(diffBool ? receivableamt.negate() : receivableamt);
        claimCoreInfoList.add(claimCoreInfo);
    }

    /**
     * 认领回写核心单据
     * 调用动态业务接口 writebackFinArBillLockAmt，参数为 List<Map<String,Object>>
     */
    public static void writeBackAmt(List<ClaimCoreInfo> coreInfoList) {
        // Records whose recDiffAmt is zero change nothing and are skipped; recDiffAmt must be
        // non-null for compareTo.
        List<Map<String, Object>> paramList = new ArrayList<>(coreInfoList.size());
        for (ClaimCoreInfo claimCoreInfo : coreInfoList) {
            BigDecimal recDiffAmt = claimCoreInfo.getRecDiffAmt();
            if (BigDecimal.ZERO.compareTo(recDiffAmt) == 0){
                continue;
            }
            Map<String, Object> map = new HashMap<>();
            map.put("corebillid",claimCoreInfo.getCoreBillId());
            map.put("corebillentryid",claimCoreInfo.getCoreBillEntryId());
            map.put("recamt",claimCoreInfo.getRecAmt());
            map.put("recdiffamt",claimCoreInfo.getRecDiffAmt());
            map.put("claimdimension",claimCoreInfo.getClaimDimension());
            map.put("claimcomrol",claimCoreInfo.isClaimComrol());
            // needbuildjournal is sent as true for every record.
            map.put("needbuildjournal", Boolean.TRUE);
            paramList.add(map);
        }
        // When nothing remains to write back, the ar service is not called.
        if (paramList.size() > 0){
            // 调用ReceiptClaimSetlleService 动态接口
            logger.info("begin ReceiptClaimSetlleService : {}",paramList);
            List<String> msgList = (List<String>) DispatchServiceHelper.invokeBizService("fi", "ar",
                    "ReceiptClaimSetlleService", "writebackFinArBillLockAmt", new Object[] { paramList });
            // Any message returned by the service counts as a failure. All messages are joined one
            // per line into a KDBizException, which propagates to the caller.
            if (EmptyUtil.isNoEmpty(msgList) && msgList.size() > 0){
                StringBuilder buf = new StringBuilder();
                for (String msg : msgList) {
                    buf.append(msg).append('\n');
                }
                throw new KDBizException(buf.toString());
            }

        }
    }

    /**
     * Copies a refund link onto the target receipt bill. This happens only for notices sourced
     * from bei_transdetail with a non-empty sourceid, and only when that transaction detail, read
     * through bei_transdetail_cas, has a non-blank refundsource. In every other case the target is
     * left unchanged.
     */
    public static void setRefundDetailId(DynamicObject sourceClaimNoticeBill, DynamicObject targetRecBill) {
        if (!"bei_transdetail".equals(sourceClaimNoticeBill.getString("sourcetype"))) {
            return;
        }
        long claimNoticeSourceId = sourceClaimNoticeBill.getLong("sourceid");
        if (EmptyUtil.isEmpty(claimNoticeSourceId)) {
            return;
        }
        QFilter transFilter = new QFilter("id", "=", claimNoticeSourceId);
        DynamicObject transDetail =
                QueryServiceHelper.queryOne("bei_transdetail_cas", "id,refundsource", transFilter.toArray());
        if (transDetail == null) {
            return;
        }
        if (!StringUtils.isNotBlank(transDetail.getString("refundsource"))) {
            return;
        }
        targetRecBill.set("refunddetailid", transDetail.get("id"));
    }

    /**
     * 根据未认领金额、待确认金额计算认领公告单的认领状态
     */
    public static void processClaimNoticeInfo(DynamicObject info) {
        // Amount fields are recomputed first so that the unconfirmamount read below is current;
        // unclaimamount is read as stored.
        calPartConfirmClaimNoticeInfo(info);
        BigDecimal unClaimAmount = info.getBigDecimal("unclaimamount");
        BigDecimal unConfirmAmount =info.getBigDecimal("unconfirmamount");
        // Status table: unclaimed not zero gives PART; unclaimed zero and unconfirmed zero gives
        // SURE; unclaimed zero with some amount unconfirmed gives WAIT when isunclaim is set, else
        // CLAIMED. Example: unclaimamount 0, unconfirmamount 20 and isunclaim false give CLAIMED.
        if (BigDecimal.ZERO.compareTo(unClaimAmount) == 0) {
            if (info.getBoolean("isunclaim")) {
                if (BigDecimal.ZERO.compareTo(unConfirmAmount) == 0) {
                    info.set("claimstatus", ClaimStatusEnum.SURE.getValue());
                } else {
                    info.set("claimstatus", ClaimStatusEnum.WAIT.getValue());
                }
            } else {
                if (BigDecimal.ZERO.compareTo(unConfirmAmount) == 0) {
                    info.set("claimstatus", ClaimStatusEnum.SURE.getValue());
                } else {
                    info.set("claimstatus", ClaimStatusEnum.CLAIMED.getValue());
                }
            }
        } else {
            info.set("claimstatus", ClaimStatusEnum.PART.getValue());
        }
    }

    /**
     * 计算认领公告单的已确认金额、待确认金额及未确认金额
     */
    public static void calPartConfirmClaimNoticeInfo(DynamicObject info) {
        // PAY and RECTICKET notices take an all-or-nothing split driven by the current status.
        // Other business types sum their claim entries.
        String businessType = info.getString("businesstype");
        if (StringUtils.equals(BusinessTypeEnum.PAY.getValue(), businessType)
                || StringUtils.equals(BusinessTypeEnum.RECTICKET.getValue(), businessType)) {
            // Example for PAY with payamount 200: status SURE gives confirmed 200, pending 0 and
            // unconfirmed 0; status CLAIMED gives confirmed 0, pending 200 and unconfirmed 200;
            // any other status gives 0, 0 and 200.
            BigDecimal amount =
                    StringUtils.equals(BusinessTypeEnum.PAY.getValue(),businessType) ? info.getBigDecimal("payamount") : info.getBigDecimal("reamount");
            BigDecimal confirmedAmount =
                    StringUtils.equals(info.getString("claimstatus"), ClaimStatusEnum.SURE.getValue()) ? amount : BigDecimal.ZERO;
            BigDecimal confirmAmount =
                    StringUtils.equals(info.getString("claimstatus"), ClaimStatusEnum.CLAIMED.getValue()) ? amount : BigDecimal.ZERO;
            info.set("confirmedamount", confirmedAmount);
            info.set("confirmamount", confirmAmount);
            info.set("unconfirmamount", amount.subtract(confirmedAmount));
        } else {
            DynamicObjectCollection entries = info.getDynamicObjectCollection("entryentity");
            // When the notice itself is in APPEAL or CHANGE, appeal and change entries count
            // toward the claimed amount only once confirmed. Entries of other types count as
            // usual, and outside those statuses all entries count. Entries with e_billstatus set
            // or an empty e_actamt are skipped in both sums.
            boolean isChangeOrAppeal = StringUtils.equals(info.getString("claimstatus"), ClaimStatusEnum.APPEAL.getValue())
                    || StringUtils.equals(info.getString("claimstatus"), ClaimStatusEnum.CHANGE.getValue());
            // 实际认领金额 = sum(认领单单据明细.实收金额)
            BigDecimal actAmount = entries.stream().filter(recInfoEntry -> !recInfoEntry.getBoolean("e_billstatus"))
                    .filter(recInfoEntry -> {
                                //如果是变更或者是申诉，已确认的申诉、变更明细才算认领金额
                                if (isChangeOrAppeal) {
                                    if (StringUtils.equals(recInfoEntry.getString("e_claimtype"), ClaimTypeEnum.APPEAL.getValue())
                                            || StringUtils.equals(recInfoEntry.getString("e_claimtype"), ClaimTypeEnum.CHANGE.getValue())) {
                                        if (!recInfoEntry.getBoolean("e_confirmed")) {
                                            return false;
                                        }
                                    }
                                }
                                return true;
                            }
                    ).filter(recInfoEntry -> EmptyUtil.isNoEmpty(recInfoEntry.getBigDecimal("e_actamt")))
                    .map(recInfoEntry -> recInfoEntry.getBigDecimal("e_actamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
            // 已确认金额 = sum(认领单单据明细.实收金额) (未驳回且已确认的明细)
            BigDecimal confirmedAmount = entries.stream().filter(recInfoEntry -> !recInfoEntry.getBoolean("e_billstatus"))
                    .filter(recInfoEntry -> recInfoEntry.getBoolean("e_confirmed"))
                    .filter(recInfoEntry -> EmptyUtil.isNoEmpty(recInfoEntry.getBigDecimal("e_actamt")))
                    .map(recInfoEntry -> recInfoEntry.getBigDecimal("e_actamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
            // 待确认金额 = 实际认领金额 -已确认金额
            BigDecimal confirmAmount = actAmount.subtract(confirmedAmount);
            // 收款金额
            BigDecimal recAmount = info.getBigDecimal("reamount");
            // 未确认金额 = 收款金额 - 已确认金额
            BigDecimal unConfirmAmount = recAmount.subtract(confirmedAmount);
            // Example: reamount 100 with entries of 40 confirmed, 30 unconfirmed and 20 with
            // e_billstatus set gives confirmed 40, pending 70 − 40 = 30 and unconfirmed 100 − 40 =
            // 60.
            info.set("confirmedamount", confirmedAmount);
            info.set("confirmamount", confirmAmount);
            info.set("unconfirmamount", unConfirmAmount);
        }
    }

    /**
     * 处理部分确认标识
     * @param info 认领公告单实体
     * @param isConfirm 是否点击确认
     */
    public static void processPartConfirmFlag(DynamicObject info, boolean isConfirm) {
        // 未认领金额
        BigDecimal unClaimAmount = info.getBigDecimal("unclaimamount");
        // 已确认金额
        BigDecimal confirmedAmount = info.getBigDecimal("confirmedamount");
        // 收款金额
        BigDecimal recAmount = info.getBigDecimal("reamount");
        //已确认金额大于0且小于收款金额即为部分确认
        boolean partConfirmVal = BigDecimal.ZERO.compareTo(confirmedAmount) < 0 && confirmedAmount.compareTo(recAmount) < 0;
        // Example: reamount 100 with confirmed 40 sets partconfirm true, while confirmed 0 or 100
        // sets it false. A negative reamount can never make it true, because confirmed would have
        // to be above zero and below reamount.
        info.set("partconfirm", partConfirmVal);
        // 部分确认参数
        boolean systemParam = SystemParameterHelper.getParameterBoolean(info.getDynamicObject("org").getLong("id"),
                "claimpartconfirm");
        boolean oldPartConfirmFlag = info.getBoolean("partconfirmflag");
        // On confirm with the org's claimpartconfirm parameter on, a flag once set stays set, and
        // an unset flag becomes set unless unclaimamount is zero and a single receiving org holds
        // the claim. With the parameter off, the old flag is kept. Outside confirm, a set flag
        // survives only while some amount is confirmed, and an unset flag stays unset.
        if (isConfirm) {
            if (systemParam) {
                if (oldPartConfirmFlag) {
                    info.set("partconfirmflag", true);
                } else {
                    if (BigDecimal.ZERO.compareTo(unClaimAmount) == 0 && isOneRec(info)) {
                        info.set("partconfirmflag", false);
                    } else {
                        info.set("partconfirmflag", true);
                    }
                }
            } else {
                info.set("partconfirmflag", oldPartConfirmFlag);
            }
        } else {
            if (oldPartConfirmFlag) {
                info.set("partconfirmflag", BigDecimal.ZERO.compareTo(confirmedAmount) != 0);
            } else {
                info.set("partconfirmflag", false);
            }
        }
    }

    /**
     * Entries without e_recorg are ignored. No orgs at all gives false, and exactly one distinct
     * org gives true. Example: entries with orgs 5, 5 and none give {5}, so the result is true.
     */
    public static boolean isOneRec(DynamicObject data) {
        // 获取认领单分录，根据收款组织ID分类，判断是否是一单多组织认领
        DynamicObjectCollection recClaimEntries = data.getDynamicObjectCollection("entryentity");
        // 认领中所有收款单据的组织ID，去重
        Set<Long> recOrgIdSet = recClaimEntries.stream()
                .filter(recClaim -> EmptyUtil.isNoEmpty(recClaim.getDynamicObject("e_recorg")))
                .map(recClaim -> recClaim.getDynamicObject("e_recorg").getLong("id"))
                .collect(Collectors.toSet());
        // 只有一个收款组织时为单组织认领
        return EmptyUtil.isNoEmpty(recOrgIdSet) && recOrgIdSet.size() == 1;
    }

    /**
     * 是否单收款组织，且收款组织与认领组织是否相同符合预期
     * @param data 认领公告单
     * @param equalOrg true: 收款组织与认领组织相同, false: 不同
     * @return 是否满足
     */
    public static boolean isOneRecAndDiffOrg(DynamicObject data, boolean equalOrg) {
        long orgId = data.getDynamicObject("org").getLong("id");
        // 获取认领单分录，根据收款组织ID分类，判断是否是一单多组织认领
        DynamicObjectCollection recClaimEntries = data.getDynamicObjectCollection("entryentity");
        // 认领中所有收款单据的组织ID，去重
        Set<Long> recOrgIdSet = recClaimEntries.stream()
                .filter(recClaim -> EmptyUtil.isNoEmpty(recClaim.getDynamicObject("e_recorg")))
                .map(recClaim -> recClaim.getDynamicObject("e_recorg").getLong("id"))
                .collect(Collectors.toSet());
        // Example: notice org 1 with a single receiving org 2 returns true for equalOrg false and
        // false for equalOrg true. Two or more distinct receiving orgs, or none, always return
        // false.
        return EmptyUtil.isNoEmpty(recOrgIdSet) && recOrgIdSet.size() == 1 && equalOrg == (recOrgIdSet.iterator().next() == orgId);
    }

    /**
     * 获取申诉或者变更的进度条节点链
     * @param data 认领公告单
     * @return 进度条节点链
     */
    public static List<NoticeClaimProgressBarNode> getAppealOrChangeProgressBarNodeChain(DynamicObject data) {
        String claimStatus = data.getString("claimstatus");
        // 未确认金额
        BigDecimal unConfirmAmount = data.getBigDecimal("unconfirmamount");
        // 未认领金额
        BigDecimal unClaimAmount = data.getBigDecimal("unclaimamount");
        // 已确认金额
        BigDecimal confirmedAmount = data.getBigDecimal("confirmedamount");
        // 是否收款
        boolean rec = BigDecimal.ZERO.compareTo(data.getBigDecimal("reamount")) < 0;
        // 收付金额
        BigDecimal amount =
                rec ? data.getBigDecimal("reamount") : data.getBigDecimal("payamount");
        // 获取进度节点信息
        List<NoticeClaimProgressBarNode> nodeList = NoticeClaimProgressBarNode.initProgressBar();
        // Only APPEAL and CHANGE get an extra node with image index 101 carrying the current
        // status; for other statuses the chain from initProgressBar is used as built. The node is
        // inserted at index 4 when nothing is left unconfirmed, 3 when fully claimed but not
        // confirmed, and 2 when partly claimed. List.add needs the initial chain to hold at least
        // four nodes for index 4 to be valid.
        if (StringUtils.equals(claimStatus, ClaimStatusEnum.APPEAL.getValue()) || StringUtils.equals(claimStatus, ClaimStatusEnum.CHANGE.getValue())) {
            // 针对于申诉或变更
            if (BigDecimal.ZERO.compareTo(unClaimAmount) == 0) {
                // 未认领金额为0，说明已经认领完成
                if (BigDecimal.ZERO.compareTo(unConfirmAmount) == 0) {
                    // 未确认为0，说明已经确认完成
                    nodeList.add(4, new NoticeClaimProgressBarNode(101, claimStatus));
                } else {
                    nodeList.add(3, new NoticeClaimProgressBarNode(101, claimStatus));
                }
            } else {
                // With some amount still unclaimed, completion is judged by the receipt or payment
                // amount equalling the confirmed amount. amount is reamount when reamount is above
                // zero, otherwise payamount.
                if (amount.compareTo(confirmedAmount) == 0) {
                    // 收付金额和已确认金额相同，说明已经确认完成
                    nodeList.add(4, new NoticeClaimProgressBarNode(101, claimStatus));
                } else {
                    // 否则部分认领
                    nodeList.add(2, new NoticeClaimProgressBarNode(101, claimStatus));
                }
            }
        }
        // 在链上获取单据状态所在节点
        NoticeClaimProgressBarNode currentNode =
                nodeList.stream().filter(node -> StringUtils.equals(claimStatus, node.getClaimStatus())).findAny().orElse(null);
        // A status that matches no node leaves every image index as initProgressBar set it.
        // Otherwise nodes before the matched one become 100, the matched node takes the absolute
        // value of its index, and later nodes keep theirs. For a SURE status the matched node is
        // set to 100 as well.
        if (currentNode != null) {
            // 获取当前状态节点位于整个链上的索引
            int currentNodeIndex = nodeList.indexOf(currentNode);
            for (int i = 0; i < nodeList.size(); i++) {
                NoticeClaimProgressBarNode node = nodeList.get(i);
                // 当前节点之前的节点全部置为100
                if (i < currentNodeIndex) {
                    node.setImgIndex(100);
                } else if (currentNodeIndex == i) {
                    // 当前节点设置为正数节点值，以区别未抵达的节点
                    node.setImgIndex(Math.abs(node.getImgIndex()));
                }
                // 已确认状态时当前节点也置为100
                if (currentNodeIndex == i && StringUtils.equals(claimStatus, ClaimStatusEnum.SURE.getValue())) {
                    node.setImgIndex(100);
                }
            }
        }
        return nodeList;
    }

    /**
     * Adds relaRec unless the set already holds an object with the same id, so uniqueness is
     * decided by id rather than by the set's own equality check. The check scans the whole set
     * each time.
     */
    public static void addWriteBackTransDetailRec(Set<DynamicObject> writeBackTransDetailRecSet, DynamicObject relaRec) {
        boolean exist = EmptyUtil.isNoEmpty(writeBackTransDetailRecSet)
                && writeBackTransDetailRecSet.stream().anyMatch(dy -> dy.getLong("id") == relaRec.getLong("id"));
        if (!exist) {
            writeBackTransDetailRecSet.add(relaRec);
        }
    }

    /**
     * Chooses which claim bill numbers to push. A non-empty selection is used as given, plus, for
     * a CHANGE notice, the numbers tied to rejected entries through shared receipt bills. Without
     * a selection, entries that are neither confirmed nor marked by e_billstatus are used. For
     * CHANGE these are narrowed to change-type entries, and for CHANGE or APPEAL the
     * rejection-linked numbers are added. The selection is copied and never modified.
     */
    public static Set<String> getPushClaimNoSet(List<DynamicObject> recBills, DynamicObject info, Set<String> selectedClaimNoSet) {
        String oldClaimStatus = info.getString("claimstatus");
        DynamicObjectCollection entries = info.getDynamicObjectCollection("entryentity");
        Set<String> pushClaimNoSet;
        if (EmptyUtil.isNoEmpty(selectedClaimNoSet)) {
            // 有选中的认领单号时，以选中的为准
            pushClaimNoSet = new HashSet<>(selectedClaimNoSet);
            // 变更状态下，还需加入受驳回影响的认领流水关联的认领单号
            if (StringUtils.equals(oldClaimStatus, ClaimStatusEnum.CHANGE.getValue())) {
                // 获取受驳回影响的认领流水关联的认领单号
                Set<String> relaRecClaimNoSet = getRelaRecClaimNoSet(recBills, entries);
                // 加入推送的认领单号中
                if (EmptyUtil.isNoEmpty(relaRecClaimNoSet)) {
                    pushClaimNoSet.addAll(relaRecClaimNoSet);
                }
            }
        } else {
            // 走到这里，选中的认领单号为空
            if (StringUtils.equals(oldClaimStatus, ClaimStatusEnum.CHANGE.getValue()) || StringUtils.equals(oldClaimStatus, ClaimStatusEnum.APPEAL.getValue())) {
                if (StringUtils.equals(oldClaimStatus, ClaimStatusEnum.CHANGE.getValue())) {
                    // 未确认、未驳回的数据
                    pushClaimNoSet = entries.stream().filter(entry -> !entry.getBoolean("e_confirmed") && !entry.getBoolean("e_billstatus"))
                            // 筛选出变更类型
                            .filter(entry -> StringUtils.equals(entry.getString("e_claimtype"), ClaimTypeEnum.CHANGE.getValue()))
                            // 获取认领单号进行收集
                            .map(entry -> entry.getString("e_claimbill")).collect(Collectors.toSet());
                } else {
                    // 未确认、未驳回的数据
                    pushClaimNoSet = entries.stream().filter(entry -> !entry.getBoolean("e_confirmed") && !entry.getBoolean("e_billstatus"))
                            // 获取认领单号进行收集
                            .map(entry -> entry.getString("e_claimbill")).collect(Collectors.toSet());
                }
                // 获取受驳回影响的认领流水关联的认领单号
                Set<String> relaRecClaimNoSet = getRelaRecClaimNoSet(recBills, entries);
                // 加入推送的认领单号中
                if (EmptyUtil.isNoEmpty(relaRecClaimNoSet)) {
                    pushClaimNoSet.addAll(relaRecClaimNoSet);
                }
            } else {
                // 其余场景，不包含已确认、已驳回的认领单
                pushClaimNoSet = entries.stream().filter(entry -> !entry.getBoolean("e_confirmed") && !entry.getBoolean("e_billstatus"))
                        .map(entry -> entry.getString("e_claimbill")).collect(Collectors.toSet());
            }
        }
        return pushClaimNoSet;
    }

    /**
     * 获取受驳回场景影响的认领流水关联的认领单号
     * @param recBills 收款单数据包对象
     * @param entries 认领分录集合
     * @return 认领单号
     */
    public static Set<String> getRelaRecClaimNoSet(List<DynamicObject> recBills, DynamicObjectCollection entries) {
        Set<String> relaRecClaimNoSet = new HashSet<>(16);
        // 获取已确认且已驳回的分录ID
        Set<Long> rejectClaimEntryIdSet = entries.stream().filter(entry -> entry.getBoolean("e_confirmed") && entry.getBoolean("e_billstatus"))
                .map(entry -> entry.getLong("id"))
                .collect(Collectors.toSet());
        // Runs only when at least one entry is both confirmed and marked by e_billstatus, and
        // recBills is not empty; otherwise an empty set is returned.
        if (EmptyUtil.isNoEmpty(rejectClaimEntryIdSet) && EmptyUtil.isNoEmpty(recBills)) {
            rejectClaimEntryIdSet.forEach(rejectClaimEntryId -> {
                // 获取与驳回分录同在一张多分录收款单上的来源分录ID
                Set<Long> relaRecSourceEntryIdSet = recBills.stream()
                        .filter(recBill -> {
                            DynamicObjectCollection recEntries = recBill.getDynamicObjectCollection("entry");
                            // Only receipt bills with more than one entry, one of which came from
                            // the rejected entry, are treated as related. Every entry of such a
                            // bill contributes its source entry id, including the rejected entry's
                            // own.
                            return EmptyUtil.isNoEmpty(recEntries) && recEntries.size() > 1
                                    && recEntries.stream().anyMatch(recEntry -> recEntry.getLong("e_sourcebillentryid") == rejectClaimEntryId);
                        })
                        // 收集来源分录ID
                        .map(recBill -> recBill.getDynamicObjectCollection("entry"))
                        .flatMap(Collection::stream)
                        .map(recBillEntry -> recBillEntry.getLong("e_sourcebillentryid"))
                        .collect(Collectors.toSet());
                // 根据来源分录ID反查对应的认领单号
                if (EmptyUtil.isNoEmpty(relaRecSourceEntryIdSet)) {
                    // Source entry ids are matched back to claim entries by id to get claim bill
                    // numbers. Example: rejected entry 10 shares a receipt bill with entries
                    // sourced from 11 and 12, giving the claim bill numbers of entries 10, 11 and
                    // 12.
                    relaRecClaimNoSet.addAll(entries.stream()
                            // 选中关联的分录
                            .filter(entry -> relaRecSourceEntryIdSet.contains(entry.getLong("id")))
                            // 获取其中的认领单号
                            .map(entry -> entry.getString("e_claimbill")).collect(Collectors.toSet()));
                }
            });
        }
        return relaRecClaimNoSet;
    }

    /**
     * 获取认领公告单据的状态
     * @param claimNotice 认领公告单
     * @param claimType 认领类型
     * @return 认领状态
     */
    public static final String getUpdateNoticeClaimStatus(DynamicObject claimNotice, String claimType) {
        // True when some entry that is neither rejected (e_billstatus) nor handled
        // (e_handlestatus) has the given claim type.
        BiPredicate<DynamicObjectCollection, String> isHaveCurClaimTypeEntry = (recInfoEntries, curClaimType) -> recInfoEntries.stream()
                .filter(recInfoEntry -> !(recInfoEntry.getBoolean("e_billstatus") || recInfoEntry.getBoolean("e_handlestatus")))
                .anyMatch(recInfoEntry -> StringUtils.equals(curClaimType, recInfoEntry.getString("e_claimtype")));

        // Unlike processClaimNoticeInfo, the unconfirmed amount here is recomputed from the
        // entries as reamount minus the e_actamt of entries that are confirmed and not rejected;
        // the stored unconfirmamount is not read.
        DynamicObjectCollection recInfoEntries = claimNotice.getDynamicObjectCollection("entryentity");
        // 获取更新之前的单据状态
        String oldClaimStatus = claimNotice.getString("claimstatus");
        // 获取未认领金额
        BigDecimal unClaimAmount = claimNotice.getBigDecimal("unclaimamount");
        // 已认领金额
        BigDecimal claimedAmount = claimNotice.getBigDecimal("claimedamount");
        // 确认金额，过滤单据未驳回且已确认的金额合计
        BigDecimal confirmedAmount = recInfoEntries.stream().filter(recInfoEntry -> !recInfoEntry.getBoolean("e_billstatus"))
                .filter(recInfoEntry -> recInfoEntry.getBoolean("e_confirmed"))
                .map(recInfoEntry -> recInfoEntry.getBigDecimal("e_actamt"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // 未确认金额，收款金额-确认金额的值
        BigDecimal unConfirmAmount = claimNotice.getBigDecimal("reamount").subtract(confirmedAmount);
        // When a change or appeal claim acts on a notice already in CHANGE or APPEAL, the old
        // status is kept while any open entry of that claim type remains. Otherwise the status is
        // recomputed from amounts: unclaimed not zero gives PART, then unconfirmed zero gives
        // SURE, else CLAIMED. This path never yields WAIT and never clears the payer fields.
        if ((StringUtils.equals(claimType, ClaimTypeEnum.CHANGE.getValue()) || StringUtils.equals(claimType, ClaimTypeEnum.APPEAL.getValue()))
            && (StringUtils.equals(ClaimStatusEnum.CHANGE.getValue(), oldClaimStatus) || StringUtils.equals(ClaimStatusEnum.APPEAL.getValue(), oldClaimStatus))) {
            // 是否存在该类型的未驳回且未处理的明细
            boolean haveChangeOrAppeal = isHaveCurClaimTypeEntry.test(recInfoEntries, claimType);
            // 存在时保持原状态，否则按金额重新计算
            return haveChangeOrAppeal ? oldClaimStatus
                    : (BigDecimal.ZERO.compareTo(unClaimAmount) == 0 ? (BigDecimal.ZERO.compareTo(unConfirmAmount) == 0 ? ClaimStatusEnum.SURE.getValue() : ClaimStatusEnum.CLAIMED.getValue()) : ClaimStatusEnum.PART.getValue());
        }
        // Example: claimedamount 0 gives WAIT. With claimedamount 100, unclaimamount 0 and
        // reamount 100, entries with 100 confirmed give SURE and entries with 60 confirmed give
        // CLAIMED. Any non-zero unclaimamount gives PART.
        String claimStatus;
        // 已认领金额为0，则为待认领状态
        if (claimedAmount.compareTo(BigDecimal.ZERO) == 0) {
            claimStatus = ClaimStatusEnum.WAIT.getValue();
            // 认领状态为待认领，直接清空认领信息
            claimNotice.set("recpaytype", null);
            claimNotice.set("paymenttype", null);
            claimNotice.set("recpayer", null);
            claimNotice.set("recbasepayer", null);
            claimNotice.set("paymentbasetype", null);
        } else if (BigDecimal.ZERO.compareTo(unClaimAmount) == 0) {
            // 未认领金额为0，且未确认金额为0，则为已确认状态；否则为已认领状态
            if (BigDecimal.ZERO.compareTo(unConfirmAmount) == 0) {
                claimStatus = ClaimStatusEnum.SURE.getValue();
            } else {
                claimStatus = ClaimStatusEnum.CLAIMED.getValue();
            }
        } else {
            // 未认领大于0，则为部分认领状态
            claimStatus = ClaimStatusEnum.PART.getValue();
        }
        return claimStatus;
    }
}
