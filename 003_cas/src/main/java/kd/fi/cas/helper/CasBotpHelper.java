/*
 * Creates downstream bills from source bills through the platform's conversion-rule (BOTP)
 * services, and reads, writes and deletes the link records that tie source and target bills
 * together. Pushing can be checked first with checkpush/checkPushValidity; the push overloads that
 * go through dopushs then pick a rule, call ConvertServiceHelper.push, stamp bill numbers and
 * persist attachment info. Link records live in two places: the target entity's tc and lk tables
 * on a business route (DBRouteConst.cas unless one is passed) and T_BOTP_BillTracker on the
 * basedata route. The saveRelation and deleteRation_NewMethod paths write the business tables
 * first and the tracker table afterwards inside TX.requiresNew. Further helpers resolve entity
 * keys and table ids through T_META_EntityInfo, drive the select-and-draw flow, open tracking
 * forms and test rule conditions against a bill.
 */
package kd.fi.cas.helper;

import java.security.SecureRandom;
import java.sql.ResultSet;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FilterPolicy;
import kd.bos.entity.botp.runtime.AttachmentInfoPackage;
import kd.bos.entity.botp.runtime.AttachmentItemInfo;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BeforeDrawArgs;
import kd.bos.entity.botp.runtime.BeforeDrawOpResult;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.ConvertReport;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.operate.botp.Push;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cas.arap.ArApHelper;
import kd.fi.cas.consts.CasBFRow;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.pojo.BotpBackValue;
import kd.fi.cas.util.ConditionFactory;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds only static helpers; the logger is its only field, so calls share no state beyond the
 * database and metadata caches they use.
 */
public class CasBotpHelper {
    /**
     * Records the route-mismatch notice in deleteRation_NewMethod, the draw filter in doBeforeDraw
     * and the reason a bill fails a rule in matchDefaultRuleCondition.
     */
    private static final Log logger = LogFactory.getLog(CasBotpHelper.class);

    /**
     * 根据源单ID获取下游目标单据ID集合。
     * key 源单id
     */
    public static Map<Long, Map<String, Set<Long>>> getTargetBillIdMap(String sourceEntity, List<Long> billIds,
                                                                       Set<String> excludeTargetEntitys, Set<String> includeTargetEntitys, boolean onlyDirtTarget) {
        // Walks each source bill's downstream link node, groups the bill id of each node from
        // findAllChildNodes by the entity number of its main table, and applies the exclude list
        // before the include list. Example: billIds [1, 2], bill 1 has nodes in entity A with ids
        // 10 and 11 and one in entity B, include list {A}: result {1 -> {A -> {10, 11}}, 2 -> {}}.
        // A bill the tracker returned nothing for gets Collections.emptyMap, which is immutable,
        // so callers must not add to it.
        Map<Long, Map<String, Set<Long>>> map = new HashMap<>(billIds.size());
        // 获取目标单信息
        Map<Long, BFRowLinkDownNode> targetBillMap = BFTrackerServiceHelper.loadBillLinkDownNodes(sourceEntity, billIds.toArray(new Long[0]), onlyDirtTarget);
        for (Map.Entry<Long, BFRowLinkDownNode> entry : targetBillMap.entrySet()) {
            Long billId = entry.getKey();
            Map<String, Set<Long>> targetIdMap = new HashMap<>(10);
            BFRowLinkDownNode linkDownNode = entry.getValue();
            List<BFRowLinkDownNode> childNodes = linkDownNode.findAllChildNodes();
            for (BFRowLinkDownNode childNode : childNodes) {
                BFRowId rowId = childNode.getRowId();
                // The entity number is resolved from the node's main table id through the metadata
                // cache, so grouping is by target entity rather than by table.
                String entityNumber = EntityMetadataCache.loadTableDefine(rowId.getMainTableId()).getEntityNumber();
                // 目标单据实体号, 过滤黑白名单
                if ((EmptyUtil.isNoEmpty(excludeTargetEntitys) && excludeTargetEntitys.contains(entityNumber))
                        || (EmptyUtil.isNoEmpty(includeTargetEntitys) && !includeTargetEntitys.contains(entityNumber))) {
                    continue;
                }
                Set<Long> idSet = targetIdMap.computeIfAbsent(entityNumber, key -> new HashSet<>(2));
                idSet.add(rowId.getBillId());
            }
            map.put(billId, targetIdMap);
        }
        // 保证每张单据都有结果集合
        billIds.forEach(d -> map.putIfAbsent(d, Collections.<String, Set<Long>>emptyMap()));
        return map;
    }

    /**
     * 根据源单据生成下游单据
     *
     * @param srcBills     源单据
     * @param targetEntity 目标单据formId
     * @return 下游单据
     */
    public static DynamicObject[] push(DynamicObject[] srcBills, String targetEntity) {
        // Pushes all given bills in one call with rights checking bypassed (hasRight true), an
        // empty app id, default org 0 and an empty rule id. The source entity is read from the
        // first bill, so the array must be non-empty and hold a single entity. Unlike dopushs, the
        // returned targets get no bill number here, attachments are not copied, and this method
        // does not save them.
        PushArgs pushArgs = new PushArgs();
        String srcEntityName = srcBills[0].getDataEntityType().getName();
        pushArgs.setSourceEntityNumber(srcEntityName);
        pushArgs.setTargetEntityNumber(targetEntity);
        pushArgs.setHasRight(true);
        pushArgs.setAppId("");
        pushArgs.setDefOrgId(0L);
        pushArgs.setRuleId("");
        pushArgs.setBuildConvReport(true);

        List<ListSelectedRow> selectedRows = new ArrayList<>(10);
        for (DynamicObject srcBill : srcBills) {
            ListSelectedRow row = new ListSelectedRow(srcBill.getLong("id"));
            selectedRows.add(row);
        }
        pushArgs.setSelectedRows(selectedRows);
        // A failed push becomes a KDBizException whose message comes from getErrInfo, so callers
        // see the service message plus any per-bill reports.
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        if (!pushResult.isSuccess()) {
            String errMessage = getErrInfo(pushResult);
            ErrorCode ec = new ErrorCode("", errMessage);
            throw new KDBizException(ec);
        }
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetEntity);
        // Target objects are built against the target entity's main type; the anonymous provider
        // fills referenced base data through BusinessDataReader.
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(new IRefrencedataProvider() {
            @Override
            public void fillReferenceData(Object[] objs, IDataEntityType dType) {
                BusinessDataReader.loadRefence(objs, dType);
            }
        }, targetMainType);
        return targetBillObjs.toArray(new DynamicObject[0]);
    }

    /**
     * 检查是否可以下推
     */
    public static void checkpush(String sourceEntity, String[] TargetEntitys) {
        // Validates pushing from one source to several targets: a null source and an empty target
        // array each raise KDException with code getBotp; then each target is checked in array
        // order, and the first one that fails stops the loop with its exception.
        if (sourceEntity == null) {
            ErrorCode ec = new ErrorCode("getBotp", ResManager.loadKDString("源单没有指定。",
                    "CasBotpHelper_0", "fi-cas-common"));
            throw new KDException(ec);
        }
        if (TargetEntitys.length < 1) {
            ErrorCode ec = new ErrorCode("getBotp", ResManager.loadKDString("目标单没有指定。",
                    "CasBotpHelper_1", "fi-cas-common"));
            throw new KDException(ec);
        }
        for (int i = 0; i < TargetEntitys.length; i++) {
            checkPushValidity(sourceEntity, TargetEntitys[i]);
        }

    }

    /*
    验证转换关系是否正确。
     */
    private static void checkPushValidity(String sourceEntity, String targetEntity) {
        // Runs three checks in order, each throwing KDException: at least one enabled rule exists
        // in botp_crlist for this source/target pair; the target's link set has a non-empty item
        // list (the lk tables saveRelation writes to); and the target has at least one code rule.
        // The code-rule check is skipped in a development environment, where dopushs makes up a
        // bill number instead.
        QFilter[] filter = {new QFilter("sourceentitynumber", "=", sourceEntity),
                new QFilter("targetentitynumber", "=", targetEntity), new QFilter("enabled", "=", "1")};
        boolean existsRule = QueryServiceHelper.exists("botp_crlist", filter);
        if (!existsRule) {
            ErrorCode ec = new ErrorCode("getBotp", ResManager.loadKDString("没有符合条件的转换规则。",
                    "CasBotpHelper_2", "fi-cas-common"));
            throw new KDException(ec);
        }
        LinkSetElement linkSet = EntityMetadataCache.getLinkSet(targetEntity);
        List<LinkSetItemElement> items = linkSet.getItems();
        if (items == null || items.isEmpty()) {
            throw new KDException(new ErrorCode("CASBOTPERROR",
                    ResManager.loadKDString("没有定义lk表，请在目标单据设计页面配置。", "CasBotpHelper_3",
                            "fi-cas-common")));
        }
        CodeRuleServiceHelper helper = new CodeRuleServiceHelper();
        List<CodeRuleInfo> codeRuleList = helper.getAllCodeRuleByEntity(targetEntity);
        if (codeRuleList == null || codeRuleList.size() == 0) {
            if (DevHelper.isDevEnv()) {
                return;
            }
            ErrorCode ec = new ErrorCode("number", ResManager.loadKDString("下游单据没有编码规则不能生成。",
                    "CasBotpHelper_4", "fi-cas-common"));
            throw new KDException(ec);
        }

    }

    /**
     * 下推单据：此接口只推一个
     *
     * @param sourceEntity
     * @param TargetEntity
     * @param info
     * @return
     */
    @Deprecated
    public static DynamicObject[] push(String sourceEntity, String TargetEntity, DynamicObject info) {
        // The sourceEntity argument is not read; the source entity comes from info itself, and the
        // rule is picked inside dopushs because none is passed.
        return push(info, TargetEntity);
    }

    /**
     * 下推单张单据
     *
     * @param info
     * @param TargetEntity
     * @return
     */
    @SdkDeprecated
    public static DynamicObject[] push(DynamicObject info, String TargetEntity) {
        // Selects the whole bill by primary key only, without entry rows, and passes a null rule
        // so dopushs falls back to getDefaultBotpRule.
        String sourceEntity = info.getDataEntityType().getName();
        List<ListSelectedRow> selectedRows = new ArrayList<>();
        ListSelectedRow row = new ListSelectedRow();
        row.setPrimaryKeyValue(info.getPkValue());
        selectedRows.add(row);
        return dopushs(sourceEntity, TargetEntity, selectedRows, null);
    }

    /**
     * Joins the result message and, when there are any, the bill reports' string form, each
     * followed by CRLF. Example: message "failed" with no reports gives "failed\r\n"; with reports
     * a second line holds the list's toString.
     */
    private static String getErrInfo(ConvertOperationResult result) {
        List<SourceBillReport> billReports = result.getBillReports();
        StringBuilder sb = new StringBuilder();
        sb.append(result.getMessage()).append("\r\n");
        if (billReports != null && billReports.size() > 0) {
            sb.append(billReports.toString()).append("\r\n");
        }
        return sb.toString();
    }

    /**
     * 按指定规则下推单张单据
     *
     * @param sourceInfo
     * @param targetEntity
     * @param ruleId
     * @return
     */
    public static DynamicObject[] push(DynamicObject sourceInfo, String targetEntity, String ruleId) {
        // Delegates with no entry key or entry ids, so the whole bill is pushed under the given
        // rule; a null or empty ruleId still falls back to the default rule inside dopushs.
        return push(sourceInfo, null, null, targetEntity, ruleId);
    }

    /**
     * 一次通过指定几行分录来生成目标单
     *
     * @param sourceInfo
     * @param sourceEntryKey
     * @param sourceEntryIds
     * @param targetEntity
     * @param ruleId
     * @return
     */
    public static DynamicObject[] push(DynamicObject sourceInfo, String sourceEntryKey, Collection<Long> sourceEntryIds, String targetEntity, String ruleId) {
        // Builds one selected row per entry id when both an entry key and a non-empty id
        // collection are given, each row carrying the bill pk plus that entry; otherwise it builds
        // one whole-bill row. Example: key entry and ids [7, 8] give two rows for the same bill,
        // so only those two entries are handed to the conversion service.
        String sourceEntity = sourceInfo.getDataEntityType().getName();
        List<ListSelectedRow> selectedRows = new ArrayList<>();
        if (StringUtils.isNotEmpty(sourceEntryKey) && !CollectionUtils.isEmpty(sourceEntryIds)) {
            for (Object entryId : sourceEntryIds) {
                ListSelectedRow row = new ListSelectedRow();
                row.setPrimaryKeyValue(sourceInfo.getPkValue());
                row.setEntryEntityKey(sourceEntryKey);
                row.setEntryPrimaryKeyValue(entryId);
                selectedRows.add(row);
            }
        } else {
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(sourceInfo.getPkValue());
            selectedRows.add(row);
        }
        return dopushs(sourceEntity, targetEntity, selectedRows, ruleId);
    }

    /**
     * 执行下推动作。
     */
    private static DynamicObject[] dopushs(String sourceEntity, String targetEntity, List<ListSelectedRow> selectedRows, String ruleId) {
        // Shared push path for the single, entry-level and multi-bill overloads: chooses a rule
        // when none is given, pushes, loads the target objects, stamps a bill number on each, then
        // persists attachment info. PushArgs here leaves app id, org and rights flags at their
        // defaults. The returned targets themselves are not saved by this method.
        if (EmptyUtil.isEmpty(ruleId)) {
            // getDefaultBotpRule throws when no enabled rule exists, so a missing rule fails
            // before the push is attempted.
            ruleId = getDefaultBotpRule(sourceEntity, targetEntity);
        }
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(sourceEntity);
        args.setTargetEntityNumber(targetEntity);
        args.setRuleId(ruleId);
        args.setSelectedRows(selectedRows);
        ConvertOperationResult result = ConvertServiceHelper.push(args);
        if (!result.isSuccess()) {
            String errMessage = getErrInfo(result);
            ErrorCode ec = new ErrorCode("", errMessage);
            throw new KDBizException(ec);
        }
        // Reference data is filled through BusinessDataServiceHelper here, whereas
        // push(DynamicObject[], String) uses BusinessDataReader.
        IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {

            @Override
            public void fillReferenceData(Object[] dynamicObjects, IDataEntityType dType) {
                BusinessDataServiceHelper.loadRefence(dynamicObjects, dType);
            }

        };

        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(targetEntity);
        List<DynamicObject> dynamicresults = result.loadTargetDataObjects(refDataProvider, mainType);
        DynamicObject[] dataEntities = new DynamicObject[dynamicresults.size()];
        // When the service factory has no code-rule service, an instance is created by class name
        // through TypesContainer.
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        if (codeRuleService == null) {
            codeRuleService = TypesContainer.createInstance("kd.bos.coderule.service.CodeRuleServiceImp");
        }

        // Created once and reused for every target that needs a fallback number.
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < dynamicresults.size(); i++) {
            dataEntities[i] = dynamicresults.get(i);
            // The number is requested per target, from the target entity, the target object and
            // that object's org id as a string.
            String number = codeRuleService.getNumber(targetEntity,
                    dynamicresults.get(i), dynamicresults.get(i).getString("org.id"));
            // An empty number means no code rule produced one: outside a development environment
            // the whole push fails with CasBotpHelper_4; inside one, a number is built from
            // today's date as yyyy-MM-dd followed by a random integer from 0 to 999999, i.e. ten
            // date characters plus one to six digits.
            if (StringUtils.isEmpty(number)) {
                if (!DevHelper.isDevEnv()) {
                    ErrorCode ec = new ErrorCode("billNo", ResManager.loadKDString("下游单据没有编码规则不能生成。",
                            "CasBotpHelper_4", "fi-cas-common"));
                    throw new KDBizException(ec);
                } else {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    number = simpleDateFormat.format(new Date());
                    number = number + String.valueOf(random.nextInt(1000000));

                }

            }
            // Written before attachments are handled, so every returned target carries a number,
            // either from a code rule or from the development fallback.
            dataEntities[i].set("billno", number);
        }
        // 处理附件
        saveAttachmentPanelInfos(mainType, result);
        return dataEntities;
    }

    /**
     * 同时下推多张单据。
     *
     * @param infos
     * @param TargetEntity
     * @return
     */
    public static DynamicObject[] pushs(DynamicObject[] infos, String TargetEntity) {

        // Pushes several bills in one call as whole-bill rows with the default rule; the source
        // entity is read from the first element, so the array must be non-empty and hold one
        // entity type.
        String sourceEntity = infos[0].getDataEntityType().getName();
        List<ListSelectedRow> selectedRows = new ArrayList<>(infos.length);
        for (DynamicObject info : infos) {
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(info.getPkValue());
            selectedRows.add(row);
        }
        return dopushs(sourceEntity, TargetEntity, selectedRows, null);
    }

    /**
     * 获取满足条件的转换规则。
     *
     * @param sourceEntity 源单
     * @param targetEntity 目标单
     * @return
     */
    private static String getDefaultBotpRule(String sourceEntity, String targetEntity) {
        // Loads enabled rules for the pair from botp_crlist and throws KDException when there are
        // none. With more than one rule, the first flagged defrule wins; if none is flagged, or
        // there is exactly one rule, the first loaded rule is used. Example: [r1, r2(defrule), r3]
        // gives r2; [r1, r2] with no default gives r1; a single rule is returned even when its
        // defrule is false. getRule, by contrast, returns an empty string instead of throwing.
        QFilter[] filter = {new QFilter("sourceentitynumber", "=", sourceEntity),
                new QFilter("targetentitynumber", "=", targetEntity), new QFilter("enabled", "=", "1")};
        DynamicObject[] rules = BusinessDataServiceHelper.load("botp_crlist", "id,defrule", filter);
        if (rules.length < 1) {
            ErrorCode ec = new ErrorCode("getBotp", ResManager.loadKDString("没有符合条件的转换规则。",
                    "CasBotpHelper_2", "fi-cas-common"));
            throw new KDException(ec);
        }
        if (rules.length > 1) {
            for (DynamicObject rule : rules) {
                if (!rule.getBoolean("defrule")) {
                    continue;
                }
                return rule.getString("id");
            }

        }
        return rules[0].getString("id");
    }

    /**
     * 显示下游单据
     *
     * @param entitynumber    formid
     * @param primaryKeyValue 主键ID
     * @param opeat           下游或者上游：lookdown 下游；其他 上游。
     * @param iFormView       当前界面。
     */
    public static void showParamter(String entitynumber,
                                    Long primaryKeyValue, String opeat, IFormView iFormView) {
        // Opens the tracker form botp_lookuptracker in a new main tab. An opeat of lookdown loads
        // downstream nodes, any other value loads upstream nodes; both calls use an empty entry
        // key. With no nodes only a tip is shown and no form opens. The nodes reach the form as a
        // Base64 string under linknodes, together with the look-up type. opeat must not be null,
        // since equals is called on it.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_lookuptracker");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The set only serves to build the id array; with one id it holds exactly that id.
        HashSet<Long> subEntryIds = new HashSet<>();
        subEntryIds.add(primaryKeyValue);
        String linkNodesJson = null;
        List nodes = null;
        if (opeat.equals("lookdown")) {
            nodes = BFTrackerServiceHelper.loadLinkDownNodes(entitynumber, "", subEntryIds.toArray(new Long[subEntryIds.size()]));
        } else {
            nodes = BFTrackerServiceHelper.loadLinkUpNodes(entitynumber, "", subEntryIds.toArray(new Long[subEntryIds.size()]));
        }
        if (nodes.isEmpty()) {
            iFormView.showTipNotification(ResManager.loadKDString("没有关联数据",
                    "CasBotpHelper_5", "fi-cas-common"));
            return;
        }
        linkNodesJson = SerializationUtils.serializeToBase64(nodes);

        showParameter.getCustomParams().put("linknodes", linkNodesJson);
        showParameter.getCustomParams().put("lookuptype", opeat);
        iFormView.showForm(showParameter);


    }

    /**
     * <p>判断逻辑单据是否是由possibleSource对象推送产生的</p>
     * 来源为草稿贸易单时跳过校验，返回false
     *
     * @Params: bill, possibleSource
     * @Return boolean
     */
    public static boolean isPushedBy(DynamicObject bill, String possibleSource) {
        // Looks up every tracked source of this bill and returns true only when at least one
        // source of entity possibleSource exists and the bill's own sourcebilltype is not
        // cdm_drafttradebill. Example: tracked source ids {5} under possibleSource but
        // sourcebilltype cdm_drafttradebill gives false. The pk must be a Long and sourcebilltype
        // a String, as both are cast directly.
        String entity = bill.getDataEntityType().getName();
        String sourceBillType = (String) bill.get("sourcebilltype");
        Long pk = (Long) bill.getPkValue();
        Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills(entity, new Long[]{pk});
        HashSet<Long> sourcePks = sourceBills.get(possibleSource);
        if (sourcePks == null || sourcePks.isEmpty()) {
            return false;
        }
        if ("cdm_drafttradebill".equals(sourceBillType)) {
            return false;
        }
        return true;
    }

    /**
     * <p>
     * 获取上游或者下游单
     * isLinkUp true获得上游单，false 获得下游单
     *
     * @Params: Long id
     * @Return List<CasBFRow>
     */
    private static List<CasBFRow> getLinkedBill(Long id, boolean isLinkUp) {
        // Reads raw rows from T_BOTP_BillTracker on the basedata route: isLinkUp matches rows
        // where id is the target bill (giving its sources), otherwise rows where id is the source
        // bill (giving its targets). Each row becomes a CasBFRow built in the order id, source
        // bill, source table, target table, target bill, which the delete helpers read back
        // through the matching getters. No rows gives an empty list.
        String sql = null;
        List<SqlParameter> params = new ArrayList<>();
        if (isLinkUp) { //获得上游单
            sql = "select FID,FSTABLEID,FSBILLID,FTTABLEID,FTBILLID from T_BOTP_BillTracker " +
                    " WHERE FTBILLID= ?";
            params.add(new SqlParameter(":FTBILLID", Types.BIGINT, id));
        } else {
            sql = "select FID,FSTABLEID,FSBILLID,FTTABLEID,FTBILLID from T_BOTP_BillTracker " +
                    " WHERE FSBILLID= ?";
            params.add(new SqlParameter(":FSBILLID", Types.BIGINT, id));
        }
        // 处理查询结果
        ResultSetHandler<List<CasBFRow>> action = new ResultSetHandler<List<CasBFRow>>() {
            public List<CasBFRow> handle(ResultSet rs) throws Exception {
                List<CasBFRow> rowIds = new ArrayList<>(10);
                while (rs.next()) {
                    Long id = rs.getLong("FID");
                    Long sTableId = rs.getLong("FSTABLEID");
                    Long sBillId = rs.getLong("FSBILLID");
                    Long tTableId = rs.getLong("FTTABLEID");
                    Long tBillId = rs.getLong("FTBILLID");
                    CasBFRow rowId = new CasBFRow(id, sBillId, sTableId, tTableId, tBillId);
                    rowIds.add(rowId);
                }
                return rowIds;
            }
        };
        return DB.query(DBRoute.basedata, sql, params.toArray(new SqlParameter[params.size()]), action);
    }

    /**
     * 从关联日志表中取源单或目标单的ID。
     */
    public static List<String> getIdByLink(String souTable,
                                           String entTable,
                                           Boolean isSource) {

        // Resolves both entity keys to table ids through T_META_EntityInfo, then for every tracker
        // row linking those two tables returns either the source bill id (isSource true) or the
        // target bill id, as a string. One item is added per row, so an id linked several times
        // appears several times. isSource must not be null, as it is unboxed for each row.
        Long souTableId = getTableIdByEntityKey(souTable);
        Long entTableId = getTableIdByEntityKey(entTable);
        String sql = "SELECT FSBILLID,FTBILLID FROM T_BOTP_BILLTRACKER WHERE FSTABLEID= ? AND FTTABLEID= ?";
        List<SqlParameter> params = new ArrayList<>();
        params.add(new SqlParameter(":FSTABLEID", Types.BIGINT, souTableId));
        params.add(new SqlParameter(":FTTABLEID", Types.BIGINT, entTableId));
        ResultSetHandler<List<String>> action = new ResultSetHandler<List<String>>() {
            public List<String> handle(ResultSet rs) throws Exception {
                List<String> list = new ArrayList<>(10);
                while (rs.next()) {
                    String column = isSource ? "FSBILLID" : "FTBILLID";
                    list.add(rs.getString(column));
                }
                return list;
            }
        };
        return DB.query(DBRoute.basedata, sql, params.toArray(new SqlParameter[params.size()]), action);
    }

    @Deprecated
    /**
     * 根据单据ID，获取目标单据的id和entitykey
     *
     * @param id
     * @return List<Map> ： map中的key字段，entity表示目标单据的entitykey,id表示目标单据的ID，
     * sourceEntity表示源单据的entitykey,sourceBillId表示源单据的ID。
     */
    public static List<Map<String, Object>> gettargetBill(Long id) {
        // Turns each downstream tracker row of the bill into a map with keys id (target bill id),
        // entity, sourceEntity (both from getEntiKeyByTableId) and sourceBillId. Two metadata
        // queries run per row. deleteRation(Object, String...) and deleteRation_NewMethod read
        // exactly these keys.
        List<CasBFRow> list = getLinkedBill(id, false);
        List<Map<String, Object>> result = new ArrayList<>(list.size());
        Map<String, Object> temp = null;
        for (int i = 0; i < list.size(); i++) {
            temp = new HashMap<>();
            temp.put("id", list.get(i).getTbillId());
            temp.put("entity", getEntiKeyByTableId(list.get(i).gettTableId()));
            temp.put("sourceEntity", getEntiKeyByTableId(list.get(i).getsTableId()));
            temp.put("sourceBillId", list.get(i).getsBillid());
            result.add(temp);
        }
        return result;
    }

    /**
     * 根据表名取ID。
     */
    @SdkDeprecated
    public static Long getTableIdByEntityKey(String entityName) {
        // Queries T_META_EntityInfo on the meta route by FEntityKey and returns FTableId from the
        // first row; further matching rows are not read. entityName must have a row in that table.
        SqlParameter[] parameters = new SqlParameter[1];
        final StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("SELECT FId, FEntityKey, FTableId ");
        sBuilder.append("FROM T_META_EntityInfo ");
        sBuilder.append("WHERE FEntityKey = ? ");
        parameters[0] = new SqlParameter(":FEntityKey", Types.VARCHAR, entityName);
        ResultSetHandler<TableDefine> action = new ResultSetHandler<TableDefine>() {
            public TableDefine handle(ResultSet rs) throws Exception {
                TableDefine tableDefine = null;
                if (rs.next()) {
                    tableDefine = new TableDefine();
                    tableDefine.setEntityNumber(rs.getString("FId"));
                    tableDefine.setEntityKey(entityName);
                    tableDefine.setTableId(rs.getLong("FTableId"));
                }
                return tableDefine;
            }
        };
        TableDefine tableDefine = DB.query(DBRoute.meta, sBuilder.toString(), parameters, action);
        return tableDefine.getTableId();
    }

    /**
     * Queries T_META_EntityInfo on the meta route by FTableId and returns the value the handler
     * stored as entity number, which is the FId column, not FEntityKey. The relation maps in this
     * class keep that value under entity and sourceEntity, and deleteRation_NewMethod passes it to
     * EntityMetadataCache.getDataEntityType. The table id must have a row in that table.
     */
    public static String getEntiKeyByTableId(Long tableId) {
        SqlParameter[] parameters = new SqlParameter[1];
        final StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("SELECT FId, FEntityKey, FTableId ");
        sBuilder.append("FROM T_META_EntityInfo ");
        sBuilder.append("WHERE FTableId = ? ");
        parameters[0] = new SqlParameter(":FTableId", Types.BIGINT, tableId);
        ResultSetHandler<TableDefine> action = new ResultSetHandler<TableDefine>() {
            public TableDefine handle(ResultSet rs) throws Exception {
                TableDefine tableDefine = null;
                if (rs.next()) {
                    tableDefine = new TableDefine();
                    tableDefine.setEntityNumber(rs.getString("FId"));
                    tableDefine.setEntityKey(rs.getString("FEntityKey"));
                    tableDefine.setTableId(tableId);
                }
                return tableDefine;
            }
        };
        TableDefine tableDefine = DB.query(DBRoute.meta, sBuilder.toString(), parameters, action);
        return tableDefine.getEntityNumber();
    }

    /**
     * 删除关联关系。
     */
    @SdkDeprecated
    public static void deleteRation(Object Pk, String... entityKeys) {
        // Collects every relation where Pk is the source (through gettargetBill) and every one
        // where Pk is the target (rebuilt here from upstream rows with the same keys), then
        // deletes them on DBRouteConst.cas. With no entity keys every collected relation is
        // deleted; otherwise each relation whose target or source entity equals a given key is
        // deleted, once for every key it matches. Pk must be a Long.
        List<Map<String, Object>> relations = new ArrayList<>();
        List<Map<String, Object>> target = gettargetBill((Long) Pk);
        relations.addAll(target);
        List<CasBFRow> list = getLinkedBill((Long) Pk, true);

        List<Map<String, Object>> source = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> temp = new HashMap<>();
            // For upstream rows Pk is the target, so id holds Pk itself and sourceBillId holds the
            // upstream bill.
            temp.put("id", list.get(i).getTbillId());
            temp.put("entity", getEntiKeyByTableId(list.get(i).gettTableId()));
            temp.put("sourceEntity", getEntiKeyByTableId(list.get(i).getsTableId()));
            temp.put("sourceBillId", list.get(i).getsBillid());
            source.add(temp);
        }
        relations.addAll(source);

        if (entityKeys.length == 0) {
            for (int j = 0; j < relations.size(); j++) {
                deleteRation_NewMethod(relations.get(j));
            }
        } else {
            for (int i = 0; i < entityKeys.length; i++) {
                for (int j = 0; j < relations.size(); j++) {
                    String entityKey = (String) relations.get(j).get("entity");
                    String sourceEntityKey = (String) relations.get(j).get("sourceEntity");
                    if (entityKey.equals(entityKeys[i]) || sourceEntityKey.equals(entityKeys[i])) {
                        deleteRation_NewMethod(relations.get(j));
                    }
                }
            }
        }
    }

    /**
     * Uses DBRouteConst.cas as the business route.
     */
    private static void deleteRation_NewMethod(Map<String, Object> map) {
        deleteRation_NewMethod(DBRouteConst.cas, map);
    }

    /**
     * 删除关联关系。
     * 先删除业务关联表，再在新事务中删除日志表记录。
     */
    private static void deleteRation_NewMethod(DBRoute dbRoute, Map<String, Object> map) {
        // Deletes one relation map: first the target entity's tc and lk rows on dbRoute, then the
        // tracker row on the basedata route. The relation is skipped, with only an info log, when
        // dbRoute's route key matches neither the target entity's DB route key nor its app id,
        // ignoring case, so relations of entities stored under another route are left untouched.
        // With no link items a KDException (CasBotpHelper_6) is thrown before anything is deleted.
        String entityKey = (String) map.get("entity");
        // 判断下要操作的记录route是否一致
        String routeKey = dbRoute.getRouteKey();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityKey);
        if (!routeKey.equalsIgnoreCase(dataEntityType.getDBRouteKey()) && !routeKey.equalsIgnoreCase(dataEntityType.getAppId())) {
            logger.info("CasBotpHelper.deleteRation_NewMethod dbRoute:{} and {}'s routeKey:{} or appId:{} not the same!", routeKey, entityKey,
                    dataEntityType.getDBRouteKey(), dataEntityType.getAppId());
            return;
        }
        LinkSetElement linkSet = EntityMetadataCache.getLinkSet(entityKey);
        // tc is the target entity's tracker table from its link set, the same table the save path
        // writes to.
        String tc = linkSet.getTrackerTable();


        String lk = null;
        List<LinkSetItemElement> items = linkSet.getItems();
        if (items != null && items.size() > 0) {
            // Only the first link item's table is used here, whereas saveRelation picks the item
            // whose parent entity is the target.
            lk = items.get(0).getTableName();
        } else {
            throw new KDException(new ErrorCode("CASBOTPERROR",
                    String.format(ResManager.loadKDString("%s没有定义lk表，请在目标单据设计页面配置。", "CasBotpHelper_6",
                            "fi-cas-common"), entityKey)));
        }
        //先删关联关系表
        deleteDBRation(dbRoute, map, tc, lk);
        //新事务中删除日志表
        try (TXHandle h = TX.requiresNew()) {
            // Runs in the transaction opened by TX.requiresNew rather than the caller's one, which
            // holds the tc and lk deletes.
            deleteRation(map);
        }
    }

    /**
     * @param dbRoute
     * @return void
     * @description 删除数据关联表和基础表
     * @params [map, tc, lk]
     */
    private static void deleteDBRation(DBRoute dbRoute, Map<String, Object> map, String tc, String lk) {
        // Deletes by the pair of source bill id and target bill id: in tc the target column is
        // FTId, in lk it is FId, both fed from the map's id. Table names come from link-set
        // metadata and are concatenated into the SQL; the ids are bound as BIGINT parameters. Both
        // map values must be Long, as they are cast directly.
        Long FSBillId = (Long) map.get("sourceBillId");
        Long FTBILLID = (Long) map.get("id");
        String sBuilder_tc = "";
        List<SqlParameter> params_tc = new ArrayList<>();
        sBuilder_tc = "delete from  " + tc + " where FSBillId= ? and FTId= ?";
        params_tc.add(new SqlParameter(":FSBillId", Types.BIGINT, FSBillId));
        params_tc.add(new SqlParameter(":FTId", Types.BIGINT, FTBILLID));
        DB.execute(dbRoute, sBuilder_tc, params_tc.toArray(new SqlParameter[params_tc.size()]));
        String sBuilder_lk = "";
        List<SqlParameter> params_lk = new ArrayList<>();
        sBuilder_lk = "delete from  " + lk + " where FSBillId= ? and FId= ?";
        params_lk.add(new SqlParameter(":FSBillId", Types.BIGINT, FSBillId));
        params_lk.add(new SqlParameter(":FId", Types.BIGINT, FTBILLID));
        DB.execute(dbRoute, sBuilder_lk, params_lk.toArray(new SqlParameter[params_lk.size()]));
    }

    /**
     * @param
     * @return void
     * @description 日志表的删除
     */
    private static void deleteRation(Map<String, Object> map) {
        // Removes tracker rows on the basedata route matching the map's sourceBillId and id
        // (target bill id); every matching row goes, whatever tables it links.
        Long FSBillId = (Long) map.get("sourceBillId");
        Long FTBILLID = (Long) map.get("id");

        String sBuilder = "";
        List<SqlParameter> params = new ArrayList<>();
        sBuilder = "delete from T_BOTP_BillTracker where FSBillId= ? and FTBillId= ?";
        params.add(new SqlParameter(":FSBillId", Types.BIGINT, FSBillId));
        params.add(new SqlParameter(":FTBillId", Types.BIGINT, FTBILLID));
        DB.execute(DBRoute.basedata, sBuilder, params.toArray(new SqlParameter[params.size()]));
    }

    /*********************************************************
     * 以下代码用来删除单据间的关联关系。
     */
    /*
     * 删除指定的单据和目标单据的 之间的关联关系。
     */
    public static void deleteRation(String FSEntityKey, Long[] FSBillIds, Long FTBILLID) {
        // Uses DBRouteConst.cas as the business route.
        deleteRation(DBRouteConst.cas, FSEntityKey, FSBillIds, FTBILLID);
    }

    /*
     * 删除指定的单据和目标单据的 之间的关联关系。
     */
    @SdkDeprecated
    public static void deleteRation(DBRoute dbRoute, String FSEntityKey, Long[] FSBillIds, Long FTBILLID) {
        // Gathers tracker rows where FTBILLID is the target and where it is the source, turns each
        // into a relation map, and deletes those whose target or source entity equals FSEntityKey.
        // A null or empty FSBillIds deletes all such relations; otherwise only those whose
        // sourceBillId equals one of the ids. Example: FSBillIds {5} with matching relations of
        // sourceBillId 5 and 6 deletes only the first. A null or empty FSEntityKey returns at
        // once.
        if (FSEntityKey == null || FSEntityKey.length() < 1) {
            return;
        }
        List<Map<String, Object>> relations = new ArrayList<>(0);
        List<CasBFRow> list = getLinkedBill(FTBILLID, true);
        // The downstream rows are appended to the upstream list, so relations in both directions
        // go through the same filter.
        list.addAll(getLinkedBill(FTBILLID, false));
        List<Map<String, Object>> source = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> temp = new HashMap<>();
            temp.put("id", list.get(i).getTbillId());
            temp.put("entity", getEntiKeyByTableId(list.get(i).gettTableId()));
            temp.put("sourceEntity", getEntiKeyByTableId(list.get(i).getsTableId()));
            temp.put("sourceBillId", list.get(i).getsBillid());
            source.add(temp);
        }
        relations.addAll(source);

        for (int j = 0; j < relations.size(); j++) {
            Map<String, Object> relation = relations.get(j);
            String entityKey = (String) relation.get("entity");
            String sourceEntityKey = (String) relation.get("sourceEntity");
            if (entityKey.equals(FSEntityKey) || sourceEntityKey.equals(FSEntityKey)) {
                if (FSBillIds == null || FSBillIds.length < 1) {
                    deleteRation_NewMethod(dbRoute, relation);
                } else {
                    // Long.equals compares the given id with the map value by value, not by
                    // reference.
                    if (Stream.of(FSBillIds).anyMatch(b -> b.equals(relation.get("sourceBillId")))) {
                        deleteRation_NewMethod(dbRoute, relation);
                    }
                }
            }
        }
    }

    /*
     * 删除指定的单据和目标单据的 之间的关联关系。
     *
     * @param isLinkUp true 查上游，false 查下游
     */
    public static void deleteRation(DBRoute dbRoute, String FSEntityKey, Long[] FSBillIds, Long FTBILLID, boolean isLinkUp) {
        // Same filtering as the overload above, but only one direction is read: isLinkUp true
        // takes rows where FTBILLID is the target, false takes rows where it is the source.
        if (FSEntityKey == null || FSEntityKey.length() < 1) {
            return;
        }
        List<Map<String, Object>> relations = new ArrayList<>(0);
        List<CasBFRow> list = getLinkedBill(FTBILLID, isLinkUp);
        List<Map<String, Object>> source = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> temp = new HashMap<>();
            temp.put("id", list.get(i).getTbillId());
            temp.put("entity", getEntiKeyByTableId(list.get(i).gettTableId()));
            temp.put("sourceEntity", getEntiKeyByTableId(list.get(i).getsTableId()));
            temp.put("sourceBillId", list.get(i).getsBillid());
            source.add(temp);
        }
        relations.addAll(source);
        for (int j = 0; j < relations.size(); j++) {
            Map<String, Object> relation = relations.get(j);
            String entityKey = (String) relation.get("entity");
            String sourceEntityKey = (String) relation.get("sourceEntity");
            if (entityKey.equals(FSEntityKey) || sourceEntityKey.equals(FSEntityKey)) {
                if (FSBillIds == null || FSBillIds.length < 1) {
                    deleteRation_NewMethod(dbRoute, relation);
                } else {
                    //匹配源单id数组，逐条删除
                    if (Stream.of(FSBillIds).anyMatch(b -> b.equals(relation.get("sourceBillId")))) {
                        deleteRation_NewMethod(dbRoute, relation);
                    }
                }

            }
        }
    }

    /**
     * * 保存关联关系
     *
     * @param targetBills
     */
    public static void saveRelation(DynamicObject[] targetBills) {
        // Saves each target bill's relation separately, so each one runs its own metadata lookups
        // and its own new transaction for the tracker insert.
        for (DynamicObject targetBill : targetBills) {
            saveRelation(targetBill);
        }
    }

    /*
     * 保存一条关联关系
     */
    @SdkDeprecated
    public static void saveRelation(DynamicObject targetBill) {
        // Reads the source entity key and id from the target's own sourcebilltype and sourcebillid
        // fields, so these must be filled before the call; the target pk must be a Long.
        String sourceKey = targetBill.getString("sourcebilltype");
        Long sourcePk = targetBill.getLong("sourcebillid");
        String targetKey = targetBill.getDataEntityType().getName();
        Long targetPk = (Long) targetBill.getPkValue();
        saveRelation(sourceKey, sourcePk, targetKey, targetPk);
    }

    /**
     * @param targetDbRoute
     * @param sourceBill
     * @param targetBill
     * @return void
     * @description 保存关联数据
     */
    public static void saveRelation(DBRoute targetDbRoute, DynamicObject sourceBill, DynamicObject targetBill) {
        // Takes entity names and primary keys from both bills; the pks must be Long, as they are
        // cast directly.
        String sourceKey = sourceBill.getDataEntityType().getName();
        Long sourcePk = (Long) sourceBill.getPkValue();
        String targetKey = targetBill.getDataEntityType().getName();
        Long targetPk = (Long) targetBill.getPkValue();
        saveRelation(targetDbRoute, sourceKey, sourcePk, targetKey, targetPk);
    }

    /*
     * 保存一条关联关系
     */
    @SdkDeprecated
    public static void saveRelation(DynamicObject sourceBill, DynamicObject targetBill) {
        // Uses DBRouteConst.cas as the business route.
        saveRelation(DBRouteConst.cas, sourceBill, targetBill);
    }

    /*
     * 指定一组源单到一张目标上。
     */
    public static void saveRelation(Collection<DynamicObject> sourceBills, DynamicObject targetBill) {
        // Links many sources to one target. The source entity key is taken from the last bill
        // iterated, so all sources must share one entity; an empty collection leaves it null.
        List<Long> sourcePks = new ArrayList<>(sourceBills.size());
        String sourceKey = null;
        for (DynamicObject sourceBill : sourceBills) {
            sourcePks.add((Long) sourceBill.getPkValue());
            sourceKey = sourceBill.getDataEntityType().getName();
        }
        String targetKey = targetBill.getDataEntityType().getName();
        saveRelation(sourceKey, sourcePks, targetKey, (Long) targetBill.getPkValue());
    }

    /*
     * 多张源单关联到一张目标单。
     */
    public static void saveRelation(String sourceEntityKey, Collection<Long> sourcePks, String targetEntityKey, Long targetPk) {
        // Builds one CasBFRow per source pk with a fresh global id, all pointing at the same
        // target bill and table, then saves them on DBRouteConst.cas. Example: sources [1, 2] and
        // target 9 give rows 1 -> 9 and 2 -> 9.
        Long sourceTableId = getTableIdByEntityKey(sourceEntityKey);
        Long targetTableId = getTableIdByEntityKey(targetEntityKey);
        List<CasBFRow> rows = new ArrayList<>(sourcePks.size());

        for (Long sourcePk : sourcePks) {
            long pk = DBServiceHelper.genGlobalLongId();
            CasBFRow row = new CasBFRow(pk, sourcePk, sourceTableId, targetTableId, targetPk);
            rows.add(row);
        }
        saveRelation(rows, targetEntityKey);
    }

    /*
     * 可以同时保存多个关联关系。
     */
    public static void saveRelation(DBRoute targetDBRoute, String sourceEntityKey, Collection<Long> sourcePks, String targetEntityKey, Long targetPk) {
        // Same as the overload above, but the tc and lk rows go to targetDBRoute.
        Long sourceTableId = getTableIdByEntityKey(sourceEntityKey);
        Long targetTableId = getTableIdByEntityKey(targetEntityKey);
        List<CasBFRow> rows = new ArrayList<>(sourcePks.size());
        for (Long sourcePk : sourcePks) {
            long pk = DBServiceHelper.genGlobalLongId();
            CasBFRow row = new CasBFRow(pk, sourcePk, sourceTableId, targetTableId, targetPk);
            rows.add(row);
        }
        saveRelation(targetDBRoute, rows, targetEntityKey);
    }

    /**
     * * 批量保存关联关系。需要提供源单id--目标单id这样的形式
     *
     * @param sourceEntityKey
     * @param targetEntityKey
     * @param srcTarIds       (源单ID,目标单ID，顺序不可错乱)
     */
    public static void batchSaveRelation(String sourceEntityKey, String targetEntityKey, List<Pair<Long, Long>> srcTarIds) {
        // Each pair becomes one row with the key as source bill id and the value as target bill
        // id; swapped pairs would link the bills the wrong way round. Example: [(1, 9), (2, 9),
        // (3, 10)] gives three rows across two targets. Saved on DBRouteConst.cas.
        Long sourceTableId = getTableIdByEntityKey(sourceEntityKey);
        Long targetTableId = getTableIdByEntityKey(targetEntityKey);
        List<CasBFRow> rows = new ArrayList<>(srcTarIds.size());

        for (Pair<Long, Long> srcTarId : srcTarIds) {
            long pk = DBServiceHelper.genGlobalLongId();
            CasBFRow row = new CasBFRow(pk, srcTarId.getKey(), sourceTableId, targetTableId, srcTarId.getValue());
            rows.add(row);
        }
        saveRelation(rows, targetEntityKey);
    }

    /*
     * 批量保存关联关系。需要提供源单id--目标单id这样的形式
     *
     * @param sourceEntityKey
     * @param targetEntityKey
     * @param srcTarIds（源单ID,目标单ID，顺序不可错乱）
     */
    public static void batchSaveRelation(DBRoute targetDBRoute, String sourceEntityKey, String targetEntityKey, List<Pair<Long, Long>> srcTarIds) {
        // Same as the overload above, but the tc and lk rows go to targetDBRoute.
        Long sourceTableId = getTableIdByEntityKey(sourceEntityKey);
        Long targetTableId = getTableIdByEntityKey(targetEntityKey);
        List<CasBFRow> rows = new ArrayList<>(srcTarIds.size());
        for (Pair<Long, Long> srcTarId : srcTarIds) {
            long pk = DBServiceHelper.genGlobalLongId();
            CasBFRow row = new CasBFRow(pk, srcTarId.getKey(), sourceTableId, targetTableId, srcTarId.getValue());
            rows.add(row);
        }
        saveRelation(targetDBRoute, rows, targetEntityKey);
    }

    /********************************************************************************
     * 下面是内部具体实现方法。
     ********************************************************************************/

    /*
     * 保存关联关系的明细。
     */
    public static void saveRelation(List<CasBFRow> rows, String targetEntityKey) {
        // Uses DBRouteConst.cas as the business route.
        saveRelation(DBRouteConst.cas, rows, targetEntityKey);
    }

    /*
     * 保存关联关系的明细。
     */
    @SdkDeprecated
    public static void saveRelation(DBRoute targetDBRoute, List<CasBFRow> rows, String targetEntityKey) {
        // Save layer that the other relation overloads reach. The lk table is the first link item
        // whose parent entity key equals targetEntityKey ignoring case; if none matches,
        // KDException CAS_BOTP_ERROR is thrown before any write. tc and lk rows are written in the
        // caller's transaction on targetDBRoute, then the tracker rows in a new one on the
        // basedata route. One tc and one lk table serve the whole batch, so all rows must target
        // targetEntityKey.
        LinkSetElement linkSet = EntityMetadataCache.getLinkSet(targetEntityKey);
        String tc = linkSet.getTrackerTable(); // 要往这里面写数据
        String lk = null;   // 要往这里面写数据

        // 取父实体为目标单的lk表
        for (LinkSetItemElement linkEntry : linkSet.getItems()) {
            if (kd.bos.dataentity.utils.StringUtils.equalsIgnoreCase(linkEntry.getParentEntityKey(), targetEntityKey)) {
                lk = linkEntry.getTableName();
                break;
            }
        }

        // 没定义lk表，此处直接抛异常
        if (lk == null) {
            throw new KDException(new ErrorCode("CAS_BOTP_ERROR",
                    String.format(ResManager.loadKDString("%s没有定义lk表，请在目标单据设计页面配置。", "CasBotpHelper_6",
                            "fi-cas-common"), targetEntityKey)));
        }
        //默认本地事务
        saveBizRelation(targetDBRoute, rows, tc, lk);
        try (TXHandle h = TX.requiresNew()) {
            // Tracker rows reuse each CasBFRow's own id, while the tc and lk rows get ids
            // generated in saveBizRelation.
            saveSysRelation(rows);
        }
    }


    /*
     * 保存关联关系。
     */
    @SdkDeprecated
    public static void saveRelation(String sourceEntityKey, Long sourcePk, String targetEntityKey,
                                    Long targetPk) {
        // Single-source, single-target form on DBRouteConst.cas.
        saveRelation(DBRouteConst.cas, sourceEntityKey, sourcePk, targetEntityKey, targetPk);
    }

    /*
     * 保存关联关系。
     */
    @SdkDeprecated
    public static void saveRelation(DBRoute targetDBRoute, String sourceEntityKey, Long sourcePk,
                                    String targetEntityKey, Long targetPk) {
        // Wraps the single target pk in a one-element list and reuses the one-source, many-targets
        // path.
        saveRelation(targetDBRoute, sourceEntityKey, sourcePk, targetEntityKey, Collections.singletonList(targetPk));
    }

    /**
     * One source linked to many targets on DBRouteConst.cas.
     */
    public static void saveRelation(String sourceEntityKey, Long sourcePk, String targetEntityKey,
                                    Collection<Long> targetPks) {
        saveRelation(DBRouteConst.cas, sourceEntityKey, sourcePk, targetEntityKey, targetPks);
    }

    /**
     * Builds one row per target pk with a fresh global id, all sharing the same source bill and
     * table. Example: source 5 and targets [9, 10] give rows 5 -> 9 and 5 -> 10. An empty
     * collection yields no rows, but the lk lookup in the next call still runs and can throw.
     */
    public static void saveRelation(DBRoute targetDBRoute, String sourceEntityKey, Long sourcePk,
                                    String targetEntityKey, Collection<Long> targetPks) {
        Long sourceTableId = getTableIdByEntityKey(sourceEntityKey);
        Long targetTableId = getTableIdByEntityKey(targetEntityKey);
        List<CasBFRow> rows = new ArrayList<>(targetPks.size());
        for (Long targetPk : targetPks) {
            long pk = DBServiceHelper.genGlobalLongId();
            CasBFRow row = new CasBFRow(pk, sourcePk, sourceTableId, targetTableId, targetPk);
            rows.add(row);
        }
        saveRelation(targetDBRoute, rows, targetEntityKey);
    }


    // 删除日志表中的关联记录
    public static void deleteRation(Long sourceBillId, Long id) {
        // Removes only the tracker rows on the basedata route for this source/target pair; tc and
        // lk are not touched, and it runs in the caller's transaction.
        String sBuilder = "";
        List<SqlParameter> params = new ArrayList<>();
        sBuilder = "delete from T_BOTP_BillTracker where FSBillId= ? and FTBillId= ?";
        params.add(new SqlParameter(":FSBillId", Types.BIGINT, sourceBillId));
        params.add(new SqlParameter(":FTBillId", Types.BIGINT, id));
        DB.execute(DBRoute.basedata, sBuilder, params.toArray(new SqlParameter[params.size()]));
    }

    /**
     * 保存日志表关联记录
     *
     * @param rows rows
     */
    private static void saveSysRelation(List<CasBFRow> rows) {
        // Builds one six-value batch row per CasBFRow, stamping FCREATETIME with the current time
        // bound as SQL DATE, and inserts them all in one batch on the basedata route. The params
        // list can be cleared and refilled per row because toArray has already copied its elements
        // into the array kept in the batch.
        List<Object[]> batchParameters = new ArrayList<>(rows.size());

        List<SqlParameter> params = new ArrayList<>(10);
        for (CasBFRow row : rows) {
            params.clear();
            // 保存日志表
            params.add(new SqlParameter(":FID", java.sql.Types.BIGINT, row.getId()));
            params.add(new SqlParameter(":FSTABLEID", java.sql.Types.BIGINT, row.getsTableId()));
            params.add(new SqlParameter(":FSBILLID", java.sql.Types.BIGINT, row.getsBillid()));
            params.add(new SqlParameter(":FTTABLEID", java.sql.Types.BIGINT, row.gettTableId()));
            params.add(new SqlParameter(":FTBILLID", java.sql.Types.BIGINT, row.getTbillId()));
            params.add(new SqlParameter(":FCREATETIME", java.sql.Types.DATE, new Date()));
            batchParameters.add(params.toArray(new SqlParameter[params.size()]));
        }
        String sBuilder = "INSERT INTO T_BOTP_BillTracker (FID, FSTABLEID, FSBILLID, FTTABLEID, FTBILLID, FCREATETIME)"
                + " VALUES (?, ?, ?, ?, ?, ?)";
        // 基础库
        DB.executeBatch(DBRoute.basedata, sBuilder, batchParameters);
    }


    /**
     * Writes the business link rows in three batches in fixed order: insert into tc, delete
     * matching lk rows, insert into lk. Each tc row gets a new id, with FTBillId and FTId both set
     * to the target bill id and FSBillId and FSId to the source bill id. Saving the same relation
     * again replaces its lk row rather than adding a second one.
     */
    private static void saveBizRelation(DBRoute dbRoute, List<CasBFRow> rows, String tc, String lk) {
        List<Object[]> tcBatchParameters = new ArrayList<>(rows.size());
        List<Object[]> lkBatchParameters = new ArrayList<>(rows.size());
        List<Object[]> deleteBatchParameters = new ArrayList<>(rows.size());
        List<SqlParameter> params_tc = new ArrayList<>(10);
        List<SqlParameter> params_lk = new ArrayList<>(10);
        List<SqlParameter> delParams_lk = new ArrayList<>(10);
        for (CasBFRow row : rows) {
            params_tc.clear();
            params_lk.clear();
            delParams_lk.clear();
            Long id_tc = DBServiceHelper.genGlobalLongId();
            Long FTBillId = row.getTbillId();
            Long FTTableId = row.gettTableId();
            // FTId and FSId take the bill ids, the same values as FTBillId and FSBillId, so links
            // are recorded at bill level rather than per entry row.
            Long FTId = row.getTbillId();
            Long FSBillId = row.getsBillid();
            Long FSTableId = row.getsTableId();
            Long FSId = row.getsBillid();
            // 保存tc表
            params_tc.add(new SqlParameter(":FID", java.sql.Types.BIGINT, id_tc));
            params_tc.add(new SqlParameter(":FTBillId", java.sql.Types.BIGINT, FTBillId));
            params_tc.add(new SqlParameter(":FTTableId", java.sql.Types.BIGINT, FTTableId));
            params_tc.add(new SqlParameter(":FTId", java.sql.Types.BIGINT, FTId));
            params_tc.add(new SqlParameter(":FSBillId", java.sql.Types.BIGINT, FSBillId));
            params_tc.add(new SqlParameter(":FSTableId", java.sql.Types.BIGINT, FSTableId));
            params_tc.add(new SqlParameter(":FSId", java.sql.Types.BIGINT, FSId));
            tcBatchParameters.add(params_tc.toArray(new SqlParameter[params_tc.size()]));

            // 保存lk表
            Long id_lk = DBServiceHelper.genGlobalLongId();
            // In lk, FId is the target bill id and FPKId the row's own key; FSId is filled with
            // the source bill id, matching the tc row.
            params_lk.add(new SqlParameter(":FId", java.sql.Types.BIGINT, FTId));
            // lk表的主键不能为空
            params_lk.add(new SqlParameter(":FPKId", java.sql.Types.BIGINT, id_lk));
            params_lk.add(new SqlParameter(":FSeq", java.sql.Types.INTEGER, 1));// 固定值
            params_lk.add(new SqlParameter(":FSTableId", java.sql.Types.BIGINT, FSTableId));
            params_lk.add(new SqlParameter(":FSBillId", java.sql.Types.BIGINT, FSBillId));
            params_lk.add(new SqlParameter(":FSId", java.sql.Types.BIGINT, FSBillId));
            lkBatchParameters.add(params_lk.toArray(new SqlParameter[params_lk.size()]));

            // 删除lk表
            delParams_lk.add(new SqlParameter(":FId", java.sql.Types.BIGINT, FTId));
            delParams_lk.add(new SqlParameter(":FSTableId", java.sql.Types.BIGINT, FSTableId));
            delParams_lk.add(new SqlParameter(":FSBillId", java.sql.Types.BIGINT, FSBillId));
            delParams_lk.add(new SqlParameter(":FSId", java.sql.Types.BIGINT, FSBillId));
            deleteBatchParameters.add(delParams_lk.toArray(new SqlParameter[delParams_lk.size()]));
        }

        String sBuilder_tc = "INSERT INTO " + tc
                + " (FID, FTBillId, FTTableId,FTId,FSBillId,FSTableId,FSId)" + " VALUES (?, ?,?,?, ?,?,?)";
        // 业务库
        DB.executeBatch(dbRoute, sBuilder_tc, tcBatchParameters);

        // 删除重复数据
        String delete_lk = "delete from  " + lk + " where  FId= ? and FSTableId=? and FSBillId=? and FSId=?";
        // Runs before the lk insert batch so an existing identical link is removed first; running
        // the two batches the other way round would delete the rows just inserted.
        DB.executeBatch(dbRoute, delete_lk, deleteBatchParameters);


        String sBuilder_lk = "INSERT INTO " + lk
                + " (FId, FPKId, FSeq,FSTableId,FSBillId,FSId)" + " VALUES (?, ?,?,?, ?,?)";
        // 业务库
        DB.executeBatch(dbRoute, sBuilder_lk, lkBatchParameters);
    }


    /**
     * 根据目标单数据ID获取源单id集合
     *
     * @param destBillId
     * @param destEntityKey
     * @param srcEntityKey
     * @return
     */
    public static Set<Long> getSrcBillByDestBill(Long destBillId, String destEntityKey, String srcEntityKey) {

        // Asks the tracker for all sources of the one destination bill, grouped by source entity,
        // and returns the set for srcEntityKey, or null when the bill has no source of that
        // entity.
        Map<String, HashSet<Long>> srcBills = BFTrackerServiceHelper.findSourceBills(destEntityKey, new Long[]{destBillId});
        Set<Map.Entry<String, HashSet<Long>>> entrySet = srcBills.entrySet();
        for (Map.Entry<String, HashSet<Long>> entry : entrySet) {
            String key = entry.getKey();
            HashSet<Long> value = entry.getValue();
            if (srcEntityKey.equals(key)) {
                return value;
            }
        }
        return null;
    }

    /**
     * 批量获取目标单对应的源单号
     *
     * @param destBillIds
     * @param destEntityKey
     * @param srcEntityKey
     * @return key:目标单据ID,value:源单据ID
     */
    public static Map<Long, Set<Long>> batchGetSrcBillByDestBill(Long[] destBillIds, String destEntityKey, String srcEntityKey) {
        // Returns an empty map for null or empty input; otherwise every destination id becomes a
        // key, with a null value when it has no source of srcEntityKey. The tracker is queried
        // once per destination id.
        if (EmptyUtil.isEmpty(destBillIds)) {
            return new HashMap<>(0);
        }
        Map<Long, Set<Long>> map = new HashMap<>(destBillIds.length);
        for (Long destBillId : destBillIds) {
            Set<Long> srcIds = getSrcBillByDestBill(destBillId, destEntityKey, srcEntityKey);
            map.put(destBillId, srcIds);
        }
        return map;
    }

    /**
     * <p>
     * 验证推送单据规则
     *
     * @Params: sourcebill  源单， targetEntitys  目标单据
     * @Return void
     */
    @Deprecated
    public static void checkPushRule(String sourcebill, String[] targetEntitys) {
        // Delegates all checking to ArApHelper.checkPushRule.
        ArApHelper.checkPushRule(sourcebill, targetEntitys);
    }

    /**
     * Same three checks as checkPushValidity for one source/target pair, except that a non-empty
     * msg replaces the default no-rule message; the link-set and code-rule errors keep their fixed
     * texts, and the code-rule check is again skipped in a development environment.
     */
    public static void checkPushMsg(String sourceEntity, String targetEntity, String msg) {
        QFilter[] filter = {new QFilter("sourceentitynumber", "=", sourceEntity),
                new QFilter("targetentitynumber", "=", targetEntity), new QFilter("enabled", "=", "1")};
        boolean exists = QueryServiceHelper.exists("botp_crlist", filter);
        if (!exists) {
            ErrorCode ec =
                    new ErrorCode("getBotp", CasHelper.isEmpty(msg) ? ResManager.loadKDString("没有符合条件的转换规则。",
                            "CasBotpHelper_2", "fi-cas-common") : msg);
            throw new KDException(ec);
        }
        LinkSetElement linkSet = EntityMetadataCache.getLinkSet(targetEntity);
        List<LinkSetItemElement> items = linkSet.getItems();
        if (items == null || items.isEmpty()) {
            throw new KDException(new ErrorCode("CASBOTPERROR",
                    ResManager.loadKDString("没有定义lk表，请在目标单据设计页面配置。", "CasBotpHelper_3", "fi-cas-common")));
        }
        CodeRuleServiceHelper helper = new CodeRuleServiceHelper();
        List<CodeRuleInfo> codeRuleList = helper.getAllCodeRuleByEntity(targetEntity);
        if (codeRuleList == null || codeRuleList.size() == 0) {
            if (DevHelper.isDevEnv()) {
                return;
            }
            ErrorCode ec = new ErrorCode("number", ResManager.loadKDString("下游单据没有编码规则不能生成。",
                    "CasBotpHelper_4", "fi-cas-common"));
            throw new KDException(ec);
        }

    }

    /**
     * 是否找到目标单
     */
    public static boolean isFindTargetBill(String sourceEntity, String targetEntity, Long[] sourceBill) {

        // Returns true only when the tracker reports a non-empty id set for targetEntity among the
        // targets of the given sources; a null or empty map or no entry for targetEntity gives
        // false. The ids may come from any of the source bills.
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(sourceEntity, sourceBill);
        if (CasHelper.isEmpty(targetBills) || targetBills.size() <= 0 || CasHelper.isEmpty(targetBills.get(targetEntity))) {
            return false;
        }
        return true;
    }

    /**
     * * 为目标单分录生成源单关联行(entry_lk)。
     *
     * @param targetObj     单据头表单
     * @param entityNumber  源单实体编码
     * @param entityKey     源单实体key
     */
    @SdkDeprecated
    public static void linkSourceRow(DynamicObject targetObj, String entityNumber,
                                     String entityKey) {
        // Rebuilds the entry_lk link rows of each row in the target's entry collection, but only
        // when the header sourcebilltype is empty or one of bei_intelrec, bei_transdetail_cas or
        // bei_transdetail; for any other source type nothing changes. A row gets one link when
        // e_corebilltype equals entityNumber and e_sourcebillid, e_sourcebillentryid and
        // e_corebillno are all non-empty. Example: a row with matching core type but no
        // e_corebillno ends up with no links.
        if (EmptyUtil.isEmpty(targetObj) || EmptyUtil.isEmpty(entityNumber) || EmptyUtil.isEmpty(entityKey)) {
            return;
        }
        // The source table id is resolved from entityNumber together with entityKey and written
        // into every link row added below.
        TableDefine tableDefine = EntityMetadataCache.loadTableDefine(entityNumber, entityKey);
        Long srcTableId = tableDefine.getTableId();
        String lkEntryKey = "entry_lk";
        DynamicObjectCollection targetRows = targetObj.getDynamicObjectCollection("entry");
        if (EmptyUtil.isEmpty(targetObj.get("sourcebilltype"))
                || "bei_intelrec".equals(targetObj.get("sourcebilltype"))
                || "bei_transdetail_cas".equals(targetObj.get("sourcebilltype"))
                || "bei_transdetail".equals(targetObj.get("sourcebilltype"))
        ) {
            for (DynamicObject targetRow : targetRows) {
                DynamicObjectCollection linkRows = targetRow.getDynamicObjectCollection(lkEntryKey);
                Long sourcebillid = targetRow.getLong("e_sourcebillid");
                Long sourcebillentryid = targetRow.getLong("e_sourcebillentryid");
                String corebillno = targetRow.getString("e_corebillno");
                // Clearing happens before the condition, so a row that no longer qualifies loses
                // its old links instead of keeping them.
                linkRows.clear();
                if (entityNumber.equals(targetRow.getString("e_corebilltype")) && !EmptyUtil.isEmpty(sourcebillid)
                        && !EmptyUtil.isEmpty(sourcebillentryid) && !EmptyUtil.isEmpty(corebillno)) {
                    DynamicObject linkRow = new DynamicObject(linkRows.getDynamicObjectType());
                    linkRows.add(linkRow);
                    // Link field names are the entry key plus a suffix: _stableid for the source
                    // table, _sbillid for the source bill and _sid for the source entry.
                    linkRow.set(lkEntryKey + "_stableid", srcTableId);
                    linkRow.set(lkEntryKey + "_sbillid", sourcebillid);
                    linkRow.set(lkEntryKey + "_sid", sourcebillentryid);
                }
            }
        }

    }

    /**
     * * 为目标单分录生成源单关联行(entry_lk)，源单实体key与实体编码相同。
     *
     * @param targetObj     单据头表单
     * @param entityNumber  源单实体编码
     */
    public static void linkSource(DynamicObject targetObj, String entityNumber) {
        // Same rebuild as linkSourceRow, except that the source table is resolved with
        // entityNumber as both entity number and entity key. A null or empty target or entity
        // number returns without changes.
        if (EmptyUtil.isEmpty(targetObj) || EmptyUtil.isEmpty(entityNumber)) {
            return;
        }
        TableDefine tableDefine = EntityMetadataCache.loadTableDefine(entityNumber, entityNumber);
        Long srcTableId = tableDefine.getTableId();
        String lkEntryKey = "entry_lk";
        DynamicObjectCollection targetRows = targetObj.getDynamicObjectCollection("entry");
        if (EmptyUtil.isEmpty(targetObj.get("sourcebilltype"))
                || "bei_intelrec".equals(targetObj.get("sourcebilltype"))
                || "bei_transdetail_cas".equals(targetObj.get("sourcebilltype"))
                || "bei_transdetail".equals(targetObj.get("sourcebilltype"))
        ) {
            for (DynamicObject targetRow : targetRows) {
                DynamicObjectCollection linkRows = targetRow.getDynamicObjectCollection(lkEntryKey);
                Long sourcebillid = targetRow.getLong("e_sourcebillid");
                Long sourcebillentryid = targetRow.getLong("e_sourcebillentryid");
                String corebillno = targetRow.getString("e_corebillno");
                linkRows.clear();
                if (entityNumber.equals(targetRow.getString("e_corebilltype")) && !EmptyUtil.isEmpty(sourcebillid)
                        && !EmptyUtil.isEmpty(sourcebillentryid) && !EmptyUtil.isEmpty(corebillno)) {
                    DynamicObject linkRow = new DynamicObject(linkRows.getDynamicObjectType());
                    linkRows.add(linkRow);
                    linkRow.set(lkEntryKey + "_stableid", srcTableId);
                    linkRow.set(lkEntryKey + "_sbillid", sourcebillid);
                    linkRow.set(lkEntryKey + "_sid", sourcebillentryid);
                }
            }
        }
    }

    /**
     * @param view           字表单view
     * @param soureEntity    源单实体标识
     * @param targetEntity   目标单实体标识
     * @param isMultiSelect  是否多选
     * @param filter         过滤条件
     * @param closeCallBack  点击返回后的回调函数
     * @return void
     * @description 点下推按钮时处理逻辑
     */
    public static void doBeforeDraw(IFormView view, String soureEntity, String targetEntity, Boolean isMultiSelect, QFilter filter, CloseCallBack closeCallBack) {
        // Uses the source entity itself as the list layout form.
        doBeforeDraw(view, soureEntity, soureEntity, targetEntity, isMultiSelect, filter, closeCallBack);
    }

    /**
     * @param view           字表单view
     * @param soureEntity    源单实体标识
     * @param srcLayoutFormId 显示源单列表或者卡片的布局
     * @param targetEntity   目标单实体标识
     * @param isMultiSelect  是否多选
     * @param filter         过滤条件
     * @param closeCallBack  点击返回后的回调函数
     * @return void
     * @description 点下推按钮时处理逻辑
     */
    public static void doBeforeDraw(IFormView view, String soureEntity, String srcLayoutFormId, String targetEntity, Boolean isMultiSelect, QFilter filter, CloseCallBack closeCallBack) {
        // Starts the select-source step of drawing: picks a rule with getRule and only shows a tip
        // when no enabled rule exists. Otherwise the service's before-draw check runs; on failure
        // every report, or the bare message when there are none, is joined into one error
        // notification. On success a list of srcLayoutFormId opens, filtered to audited bills, the
        // rule's draw filter and the caller's filter combined with AND, and closeCallBack is
        // attached to receive the selection.
        String ruleId = getRule(soureEntity, targetEntity);
        if (EmptyUtil.isEmpty(ruleId)) {
            view.showTipNotification(ResManager.loadKDString("没有有效的转换规则,请联系管理员配置", "CasBotpHelper_7", "fi-cas-common"));
            return;
        }
        BeforeDrawArgs args = new BeforeDrawArgs();
        args.setSourceEntityNumber(soureEntity);
        args.setTargetEntityNumber(targetEntity);
        args.setTargetPageId(view.getPageId());
        args.setRuleId(ruleId);
        ConvertOperationResult opResult = ConvertServiceHelper.beforeDraw(args);
        // The draw filter, selected entities and source main org read below exist only on
        // BeforeDrawOpResult, hence the cast.
        BeforeDrawOpResult result = (BeforeDrawOpResult) opResult;
        if (!result.isSuccess()) {

            StringBuilder sBuilder = new StringBuilder();
            if (result.getReports().size() == 0) {
                sBuilder.append(result.getMessage());
            } else {
                for (ConvertReport report : result.getReports()) {
                    sBuilder.append(report).append("; ");
                }
            }

            view.showErrorNotification(sBuilder.toString());
        } else {
            String drawFilter = result.getDrawFilter();
            ListShowParameter showParameter = ShowFormHelper.createShowListForm(srcLayoutFormId, isMultiSelect.booleanValue());
            // 默认过滤为审核态
            QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
            if (EmptyUtil.isNoEmpty(drawFilter)) {
                // A draw filter that does not deserialize to a QFilter is skipped rather than
                // failing.
                QFilter fi = QFilter.fromSerializedString(drawFilter);
                if (fi != null) {
                    qFilter.and(fi);
                }
            }
            // The caller's filter is ANDed last, after the audit status and the rule's draw
            // filter.
            if (filter != null) {
                qFilter.and(filter);
            }
            showParameter.getListFilterParameter().setFilter(qFilter);
            logger.info("选单的过滤条件:{}", qFilter.toString());
            // When the result names selected entities, the last one becomes the list's select
            // entity and ismergerows is passed as false.
            if (result.getDrawSelectedEntity().size() > 0) {
                String selectEntity = (String) result.getDrawSelectedEntity().get(result.getDrawSelectedEntity().size() - 1);
                showParameter.getListFilterParameter().setSelectEntity(selectEntity);
                showParameter.getCustomParams().put("ismergerows", Boolean.valueOf(false));
            }

            // With a source main org the list is isolated to that org; without one, org isolation
            // is turned off.
            if (result.getSrcMainOrgId() != null) {
                showParameter.setIsolationOrg(true);
                showParameter.setUseOrgId(result.getSrcMainOrgId());
            } else {
                showParameter.setIsolationOrg(false);
            }

            showParameter.setCloseCallBack(closeCallBack);//添加回调函数，不然无法实现，下推单据后的操作
            view.showForm(showParameter);
        }
    }


    /**
     * @param view           字表单view
     * @param soureEntity    源单实体标识
     * @param targetEntity   目标单实体标识
     * @param rows           制单需要的数据
     * @return void
     * @description 回调函数执行生单逻辑
     */
    public static void doDraw(IFormView view, String soureEntity, String targetEntity, ListSelectedRowCollection rows) {
        // Runs the draw for the rows picked in the list into the current bill page. On failure, or
        // when the service cached no target pages, Push.showReport displays the report and the
        // page is left as it is. Otherwise only the first loaded target object is used: it gets a
        // bill number from the code rule when needed, is pushed into the page's bill model, and
        // the view is refreshed and sent before the draw cache is released.
        String mianOrgFieldName = "org";
        // The main org field defaults to org and is replaced by the target entity's configured
        // main org when set; it supplies the org id for the code rule.
        MainEntityType tagEntityType = MetadataServiceHelper.getDataEntityType(targetEntity);
        String mainOrg = tagEntityType.getMainOrg();
        if (!EmptyUtil.isEmpty(mainOrg)) {
            mianOrgFieldName = mainOrg;
        }
        // ruleId can be an empty string here when no enabled rule exists, since this method does
        // not stop in that case as doBeforeDraw does.
        String ruleId = getRule(soureEntity, targetEntity);
        DrawArgs args = new DrawArgs();
        args.setSourceEntityNumber(soureEntity);
        args.setTargetEntityNumber(targetEntity);
        args.getSelectedRows().addAll(rows);
        args.setTargetPageId(view.getPageId());
        args.setRuleId(ruleId);
        args.setBuildConvReport(true);
        ConvertOperationResult result = ConvertServiceHelper.draw(args);
        if (!result.isSuccess() || result.getCachePageIds().size() == 0) {
            Push.showReport(view, args, result);

        } else {
            // The view behind the current page id is cast to IBillView, so the page must be a bill
            // form.
            IBillView billView = (IBillView) view.getView(view.getPageId());

            IRefrencedataProvider refProvider = BusinessDataReader::loadRefence;
            List<DynamicObject> dataEntitys = result.loadTargetDataObjects(refProvider, billView.getModel().getDataEntityType());
            DynamicObject dataEntity = dataEntitys.get(0);
            String tagBillno = dataEntity.getString("billno");
            // A target that already has a bill number, or has no value in its main org field,
            // keeps billno unchanged.
            if (EmptyUtil.isEmpty(tagBillno) && EmptyUtil.isNoEmpty(dataEntity.getDynamicObject(mianOrgFieldName))) {
                String codeNumber = CodeRuleHelper.generateNumber(dataEntity.getDataEntityType().getName(), dataEntity, dataEntity.getDynamicObject(mianOrgFieldName).getPkValue().toString(), "");
                dataEntity.set("billno", codeNumber);
            }
            ((IBillModel) billView.getModel()).push(dataEntity);
            billView.updateView();
            view.sendFormAction((IFormView) billView);
            // Release comes after the object has been pushed into the model and the view updated,
            // so the cached target data is freed last.
            result.release(refProvider, billView.getModel().getDataEntityType());
        }
    }

    /**
     * @param soureEntity  源单实体标识
     * @param targetEntity 目标单实体标识
     * @return 获得配置好的规则
     */
    private static String getRule(String soureEntity, String targetEntity) {
        // Prefers the first rule that is both default and enabled; failing that, the first enabled
        // rule; otherwise an empty string. Example: [A disabled default, B enabled, C enabled
        // default] gives C; [A disabled default, B enabled] gives B; all disabled gives an empty
        // string.
        List<ConvertRuleElement> rules = ConvertMetaServiceHelper.loadRules(soureEntity, targetEntity);
        String ruleId = "";
        if (EmptyUtil.isEmpty(rules)) {
            return ruleId;
        }
        // 规则过滤，优先已启用的默认规则
        for (ConvertRuleElement rule : rules) {
            if (rule.isDefRule() && rule.isEnabled()) {
                ruleId = rule.getId();
                break;
            }
        }
        if (EmptyUtil.isEmpty(ruleId)) {
            ruleId = rules.stream().filter(ConvertRuleElement::isEnabled).findFirst()
                    .map(ConvertRuleElement::getId).orElse("");
        }
        return ruleId;
    }


    /**
     * @param srcEntity 单据实体
     * @param srcIds    单据id
     * @return 目标单信息
     * @description 获取生成下游单据
     */
    public static List<BotpBackValue> getDestBillBySrcBill(String srcEntity, Long[] srcIds) {
        // Queries the tracker once per source id and emits one BotpBackValue per target entity
        // found, holding that source id and its set of target ids. Example: source 1 with targets
        // in entities X and Y and source 2 with none give two values, both for source 1. Null or
        // empty input yields an empty list.
        if (srcIds == null || srcIds.length == 0) {
            return new ArrayList<>();
        }
        List<BotpBackValue> returns = new ArrayList<>(srcIds.length);
        for (Long srcId : srcIds) {
            Map<String, HashSet<Long>> tarIds = BFTrackerServiceHelper.findTargetBills(srcEntity, new Long[]{srcId});
            if (tarIds != null && tarIds.size() > 0) {
                for (Map.Entry<String, HashSet<Long>> tarId : tarIds.entrySet()) {
                    BotpBackValue botpValue = new BotpBackValue();
                    botpValue.setSrcEntity(srcEntity);
                    botpValue.setSrcId(srcId);
                    botpValue.setTargetEntity(tarId.getKey());
                    botpValue.setTargetIds(tarId.getValue());
                    returns.add(botpValue);
                }
            }
        }
        return returns;
    }


    /**
     * <p>
     * 根据cas单据ID获取存在下游cdm应收单的单据ID
     *
     * @Params: srcIds 源单id
     * @Return Set<Long>
     */
    public static Set<Long> getDestCdmRecBillSet(Long[] srcIds) {
        // Queries cdm_receivablebill rather than the tracker: returns the sourcebillid of every
        // receivable bill whose sourcebillid is among srcIds, whose source is cas and whose
        // billstatus is neither A nor H. Source ids with no such bill are absent; null or empty
        // input gives an empty set.
        Set<Long> hasNextCdmRecBillIdSet = new HashSet<>(8);
        if (srcIds == null || srcIds.length <= 0) {
            return hasNextCdmRecBillIdSet;
        }
        DynamicObjectCollection draftbills = QueryServiceHelper.query("cdm_receivablebill", "id,sourcebillid",
                new QFilter[] { new QFilter("sourcebillid", "in", srcIds).and("source", "=", "cas")
                        .and("billstatus", "not in", new String[] { "A", "H" }) });
        if (draftbills != null && draftbills.size() > 0) {
            // Collecting into a set drops repeats when several receivable bills come from the same
            // source.
            hasNextCdmRecBillIdSet = draftbills.stream().map(e -> e.getLong("sourcebillid")).collect(Collectors.toSet());
        }
        return hasNextCdmRecBillIdSet;
    }

    /**
     * @param srcEntity    单据实体
     * @param srcBillId    单据id
     * @param targetEntity 目标单实体
     * @return 目标单id集合
     * @description 获取生成下游单据
     */
    public static Set<Long> getDestBillBySrcBill(String srcEntity, Long srcBillId, String targetEntity) {
        // Single-source form of batchGetDestBillIds: the union of target ids of targetEntity,
        // empty when there are none.
        return batchGetDestBillIds(srcEntity, new Long[]{srcBillId}, targetEntity);

    }

    /**
     * Sources with no target of targetEntity get no key at all, so a missing key means no targets.
     * srcIds must not be null here, since its length is read before getDestBillBySrcBill's null
     * check.
     */
    public static Map<Long, Set<Long>> batchGetDestBillBySrcBill(String srcEntity, Long[] srcIds, String targetEntity) {
        Map<Long, Set<Long>> map = new HashMap<>(srcIds.length);
        List<BotpBackValue> botpValues = getDestBillBySrcBill(srcEntity, srcIds);
        // Only ids of the requested target entity are kept for each source.
        botpValues.stream().filter(e -> targetEntity.equals(e.getTargetEntity()))
                .forEach(e -> map.put(e.getSrcId(), e.getTargetIds()));
        return map;
    }


    /**
     * Merges the target id sets of targetEntity across all given sources into one set, so an id
     * shared by several sources appears once and its source is not kept. Example: sources 1 -> {9,
     * 10} and 2 -> {10} give {9, 10}.
     */
    public static Set<Long> batchGetDestBillIds(String srcEntity, Long[] srcIds, String targetEntity) {
        List<BotpBackValue> botpValues = getDestBillBySrcBill(srcEntity, srcIds);
        return botpValues.stream().filter(o -> targetEntity.equals(o.getTargetEntity())).map(e -> e.getTargetIds())
                .flatMap(Collection::stream).collect(Collectors.toSet());
    }


    /**
     * @param billTuple 关联关系
     * @param iFormView 控件view
     * @description 显示追踪表单
     */
    public static void showTrackParameter(List<Tuple<String, List<Long>>> billTuple, IFormView iFormView) {
        // Opens one form per tuple: a tuple whose id list has exactly one id opens that bill in
        // view mode, any other list opens a bos_list filtered to those ids. A null or empty tuple
        // list only shows a tip, using a resource key from tmc-fbp-common.
        if (CollectionUtils.isEmpty(billTuple)) {
            iFormView.showTipNotification(
                    ResManager.loadKDString("没有关联数据", "TmcBotpHelper_0", "tmc-fbp-common"));
            return;
        }
        for (Tuple<String, List<Long>> tuple : billTuple) {
            String entityNumber = tuple.item1;
            List<Long> billIds = tuple.item2;
            if (billIds.size() == 1) {
                //如果只有一条数据，则显示为单据页面
                BillShowParameter showParameter = createBillShowParameter(entityNumber, billIds.get(0));
                if (showParameter != null) {
                    iFormView.showForm(showParameter);
                }
            } else {
                // 如果查出来多条数据 则显示为列表页面
                ListShowParameter showParameter = createShowParameter(entityNumber, new HashSet<Long>(billIds));
                if (showParameter != null) {
                    iFormView.showForm(showParameter);
                }
            }
        }
    }

    /**
     * Opens the bill read-only in the main tab area under target key tabbills, without title, with
     * the entity display name as caption and rights checking bypassed; isIgnoreLicense and
     * isFromTrack go to the opened form as custom parameters.
     */
    private static BillShowParameter createBillShowParameter(String entityNumber, Long billId) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(entityNumber);
        showParameter.setPkId(billId);
        showParameter.getCustomParams().put("isIgnoreLicense", true);
        showParameter.getCustomParams().put("isFromTrack", "true");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 切页签时打开同一的页签
        showParameter.getOpenStyle().setTargetKey("tabbills");
        // 不显示页签标题
        showParameter.setShowTitle(false);
        // 设置目录名称
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        showParameter.setCaption(mainType.getDisplayName().toString());
        // 以查看状态打开
        showParameter.setStatusValue(OperationStatus.VIEW.getValue());
        showParameter.setHasRight(true);

        return showParameter;
    }


    /**
     * @param entityNumber
     * @param billIds
     * @return kd.bos.list.ListShowParameter
     * @description 生成所要显示的列表
     */
    public static ListShowParameter createShowParameter(String entityNumber, HashSet<Long> billIds) {
        // 查询条件
        QFilter qFilter = null;
        // Filters by id with = for a single id and in otherwise, and also registers every id as a
        // link-query pk for the LookUpTrackerList plugin added below. Example: {7} gives id = 7;
        // {7, 8} gives id in (7, 8).
        if (billIds.size() == 1) {
            qFilter = new QFilter("id", "=", billIds.iterator().next());
        } else {
            qFilter = new QFilter("id", "in", billIds.toArray(new Long[billIds.size()]));
        }
        // 根据查询条件，显示列表界面
        ListShowParameter showParameter = new ListShowParameter();
        // The list runs in the generic bos_list form, while setBillFormId chooses which entity it
        // lists.
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId(entityNumber);
        // 主页的页签界面打开
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 切页签时打开同一的页签
        showParameter.getOpenStyle().setTargetKey("tabbills");
        // 不显示页签标题
        showParameter.setShowTitle(false);
        // 设置目录名称
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        showParameter.setCaption(mainType.getDisplayName().toString());
        // 放入回查的单据主键
        for (Long billId : billIds) {
            showParameter.addLinkQueryPkId(billId);
        }
        showParameter.getListFilterParameter().setFilter(qFilter);
        // 添加回查列表插件
        showParameter.addCustPlugin("kd.bos.form.plugin.botp.LookUpTrackerList");
        showParameter.setHasRight(true);
        return showParameter;
    }

    /**
     * @param sourceIds 源单Id
     * @param selectIds 选中下游单据id
     * @param isConfirm 是否确认付款
     * @return 源单应付状态
     * @description 应付审核状态判断，判断出源单状态
     */
    public static Map<Long, String> sourceBilStatus(Set<Long> sourceIds, Set<Long> selectIds, Boolean isConfirm) {
        // Derives a status per source id from the cas_paybill bills that reference it in their
        // entries, ignoring pay bills in selectIds. With isConfirm, a single PAY status gives PAY
        // and anything else BEING; without it, a single AUDIT status gives AUDIT, a set containing
        // PAY gives BEING, and other sets give an empty string. Sources with no remaining pay
        // bills get no key. An empty selectIds returns null; isConfirm must not be null, as it is
        // unboxed.
        if (selectIds.isEmpty()) {
            return null;
        }
        QFilter qFilter = new QFilter("entry.e_sourcebillid", "in", sourceIds);
        DynamicObject[] getPayBills = BusinessDataServiceHelper.load("cas_paybill",
                "id, billstatus, entry.e_sourcebillid", new QFilter[] { qFilter });
        Map<Long, Set<String>> payBillStatus = new HashMap<>(getPayBills.length);
        for (DynamicObject payBill : getPayBills) {
            Long id = payBill.getLong("id");
            // Pay bills in selectIds are skipped, so the result reflects only the other pay bills.
            // Example: source 1 has pay bills 11 (PAY) and 12 (AUDIT); with 12 selected and
            // isConfirm true, only PAY remains and the result is PAY.
            if (selectIds.contains(id)) {
                continue;
            }
            String billStatus = payBill.getString("billstatus");
            DynamicObjectCollection payBillInfo = payBill.getDynamicObjectCollection("entry");
            // A pay bill with several entries for the same source adds its status once, since each
            // source's collection is a set.
            for (DynamicObject payInfo : payBillInfo) {
                Long eSourceId = payInfo.getLong("e_sourcebillid");
                Set<String> statusList = payBillStatus.get(eSourceId);
                if (statusList == null) {
                    statusList = new HashSet<>(getPayBills.length);
                    payBillStatus.put(eSourceId, statusList);
                }
                statusList.add(billStatus);
            }
        }
        Map<Long, String> result = new HashMap<>(payBillStatus.size());
        for (Map.Entry<Long, Set<String>> billState : payBillStatus.entrySet()) {
            String status = "";
            Long keyValue = billState.getKey();
            Set<String> statusList = billState.getValue();
            if (isConfirm && statusList.isEmpty()) {
                result.put(keyValue, BillStatusEnum.PAY.getValue());
                continue;
            } else if (!isConfirm && statusList.isEmpty()) {
                // 无下游单据
                result.put(keyValue, BillStatusEnum.AUDIT.getValue());
                continue;
            } else if (isConfirm) {
                if (statusList.size() == 1 && statusList.contains(BillStatusEnum.PAY.getValue())) {
                    status = BillStatusEnum.PAY.getValue();
                } else {
                    status = BillStatusEnum.BEING.getValue();
                }
            } else {
                if (statusList.size() == 1 && statusList.contains(BillStatusEnum.AUDIT.getValue())) {
                    status = BillStatusEnum.AUDIT.getValue();
                } else if (statusList.contains(BillStatusEnum.PAY.getValue())) {
                    status = BillStatusEnum.BEING.getValue();
                }
            }
            result.put(keyValue, status);
        }
        return result;
    }

    /**
     * 获取单据转换规则默认规则
     *
     * @param sourceEntityNumber 源单实体编号
     * @param targetEntityNumber 目标单实体编号
     * @return 默认单据转换规则
     */
    public static ConvertRuleElement getDefaultRule(String sourceEntityNumber, String targetEntityNumber) {
        // Returns the first loaded rule flagged as default, without checking whether it is
        // enabled, or null when there are no rules or none is flagged; getRule, by contrast, also
        // requires the default rule to be enabled.
        List<ConvertRuleElement> rules = ConvertMetaServiceHelper.loadRules(sourceEntityNumber, targetEntityNumber);
        if (EmptyUtil.isEmpty(rules)) {
            return null;
        }
        Optional<ConvertRuleElement> firstRule = rules.stream().filter(ConvertRuleElement::isDefRule).findFirst();
        return firstRule.orElse(null);
    }

    /**
     * 获取单据转换规则
     *
     * @param sourceEntityNumber 源单实体编号
     * @param targetEntityNumber 目标单实体编号
     * @param ruleId             指定规则id
     * @return 根据规则id得到单据转换规则
     */
    public static ConvertRuleElement getRuleBydId(String sourceEntityNumber, String targetEntityNumber, String ruleId) {
        // Returns the loaded rule whose id equals ruleId, or null when the pair has no rules or
        // none matches; ruleId must not be null, as equals is called on it.
        List<ConvertRuleElement> rules = ConvertMetaServiceHelper.loadRules(sourceEntityNumber, targetEntityNumber);
        if (EmptyUtil.isEmpty(rules)) {
            return null;
        }
        Optional<ConvertRuleElement> firstRule =
                rules.stream().filter(rule -> ruleId.equals(rule.getId())).findFirst();
        return firstRule.orElse(null);
    }

    /**
     * @param rule               单据转换规则
     * @param sourceEntityNumber 源单实体编号
     * @param businessBill       具体业务单据数据
     * @return 单据转化规则条件是否匹配具体业务单据
     * @description 单据转化规则基础数据范围匹配业务单据数据
     */
    public static boolean matchDefaultRuleCondition(ConvertRuleElement rule, String sourceEntityNumber,
                                                    DynamicObject businessBill) {
        // Tests the bill in two stages, each building a ConditionFactory for the source entity and
        // converting the bill to a plain object holding only that condition's fields. The run
        // condition, when set, must match first. Then, in advanced mode, every listed condition
        // must match; otherwise the single filter condition, when set, decides. Missing conditions
        // count as matching, and any exception is logged and gives false. Example: run condition
        // matches, advanced mode with two conditions, the second fails: false.
        try {
            // 执行条件
            CRCondition runCondition = rule.getRunCondition();
            if (runCondition != null) {
                ConditionFactory conditionFactory = new ConditionFactory();
                conditionFactory.init(runCondition, sourceEntityNumber);
                DynamicObject obj = conditionFactory.convertToPlainObject(businessBill,
                        conditionFactory.getAllFields(runCondition));
                if (!conditionFactory.isMatchCondition(obj)) {
                    logger.info("[默认规则]不符合规则启用条件");
                    return false;
                }
            }
            // 数据范围
            FilterPolicy filterPolicy = rule.getFilterPolicy();
            if (filterPolicy.getAdvCondition()) {
                List<CRCondition> conditionList = filterPolicy.getConditionList();
                if (EmptyUtil.isNoEmpty(conditionList)) {
                    for (CRCondition c : conditionList) {
                        ConditionFactory conditionFactory = new ConditionFactory();
                        conditionFactory.init(c, sourceEntityNumber);
                        DynamicObject obj = conditionFactory.convertToPlainObject(businessBill,
                                conditionFactory.getAllFields(c));
                        if (!conditionFactory.isMatchCondition(obj)) {
                            logger.info("[默认规则]不符合高级条件范围");
                            return false;
                        }
                    }
                }
            } else {
                CRCondition filterCondition = filterPolicy.getCondition();
                if (filterCondition != null) {
                    ConditionFactory conditionFactory = new ConditionFactory();
                    conditionFactory.init(filterCondition, sourceEntityNumber);
                    DynamicObject obj = conditionFactory.convertToPlainObject(businessBill,
                            conditionFactory.getAllFields(filterCondition));
                    if (conditionFactory.isMatchCondition(obj)) {
                        return true;
                    } else {
                        logger.info("[默认规则]不符合数据范围");
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            logger.error("找默认botp规则判断单据是否满足要求失败！", e);
            return false;
        }
        return true;
    }

    /**
     * Builds selected rows from a map of bill id to entry ids: a non-empty set adds one
     * entry-level row per entry id, an empty or null set adds one whole-bill row. Example: {1 ->
     * {11, 12}, 2 -> {}} gives three rows, two entries of bill 1 and the whole of bill 2. The
     * service result is returned unchecked, so the caller must test success; no bill numbering or
     * attachment copying from dopushs happens here.
     */
    public static ConvertOperationResult pushAndSave(String ruleId, Map<Object, Set<Object>> billIdAndEntryIdSetMap,
                                                     String sourceEntity, String sourceEntryKey, String targetEntity) {
        List<ListSelectedRow> selectedRows = new ArrayList<>(10);
        billIdAndEntryIdSetMap.forEach((billId, entryIdSet) -> {
            if (EmptyUtil.isNoEmpty(entryIdSet)) {
                entryIdSet.forEach(entryId -> {
                    ListSelectedRow row = new ListSelectedRow();
                    row.setPrimaryKeyValue(billId);
                    row.setEntryEntityKey(sourceEntryKey);
                    row.setEntryPrimaryKeyValue(entryId);
                    selectedRows.add(row);
                });
            } else {
                ListSelectedRow row = new ListSelectedRow(billId);
                selectedRows.add(row);
            }
        });
        // 推送
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(sourceEntity);
        pushArgs.setTargetEntityNumber(targetEntity);
        pushArgs.setRuleId(ruleId);
        pushArgs.setSelectedRows(selectedRows);
        return ConvertServiceHelper.pushAndSave(pushArgs);
    }

    /**
     * 将源单据中的附件信息复制到目标单据上
     * @param targetEntityType
     * @param pushResult
     */
    private static void saveAttachmentPanelInfos(MainEntityType targetEntityType, ConvertOperationResult pushResult) {
        // For each target pk in the push result's attachment map, persists one
        // AttachmentInfoPackage with the target entity's app id and form id and that bill's
        // panel-to-attachments map; a null or empty map is skipped. Keys are parsed to Long
        // through toString, so a key that is not a numeric string throws NumberFormatException.
        Map<Object, Map<String, List<AttachmentItemInfo>>> sourceAttachmentPanelInfos = pushResult.getBillAttachmentPanelInfos();
        for (Map.Entry<Object, Map<String, List<AttachmentItemInfo>>> billAttachmentIndex : sourceAttachmentPanelInfos.entrySet()) {
            Long targetPk = Long.parseLong(billAttachmentIndex.getKey().toString());
            Map<String, List<AttachmentItemInfo>> billAttachmentItemInfoList = billAttachmentIndex.getValue();
            if(null == billAttachmentItemInfoList || billAttachmentItemInfoList.isEmpty()){
                continue;
            }
            AttachmentInfoPackage pkg = new AttachmentInfoPackage();
            pkg.setAppId(targetEntityType.getAppId());
            pkg.setFormId(targetEntityType.getName());
            pkg.setPkId(targetPk);
            pkg.setAttachmentInfo(billAttachmentItemInfoList);
            pkg.persist();
        }
    }

}
