/*
 * Answers workflow relation lookups by finding related bills of the same entity through the
 * sourcebillid and hotaccount fields. The source-to-target lookup loads the requested bills and
 * sends each one down one of four routes. Claim-center bills collect siblings that share their
 * sourcebillid. Bills with hotaccount "1" collect the "2" bills made from them and the bills made
 * from those. Bills with "2" collect their "1" origin and their own generated bills, and any other
 * bill collects a "2" parent and that parent's source. The target-to-source lookup is left to the
 * interface default.
 */
package kd.fi.cas.mservice.billrelation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.IRelationService;
import kd.fi.cas.util.EmptyUtil;

/**
 * @Description 收款单关联关系服务
 **/
public class CasRecRelationServiceImpl implements IRelationService {

    protected static Log logger = LogFactory.getLog(CasRecRelationServiceImpl.class);

    @Override
    public Map<String, Set<String>> getDirectSrcBillByTargetBill(String targetEntiyNumber, List<String> tpk, Map<String, Object> extraParams) {
        // Uses the interface's default implementation unchanged, so no custom upstream lookup is
        // done here.
        return IRelationService.super.getDirectSrcBillByTargetBill(targetEntiyNumber, tpk, extraParams);
    }

    /**
     * Returns an empty map when spks is empty or no source rows match; otherwise the map has one
     * entry, srcEntityNumber mapped to the related bill ids as strings. Each key must parse as a
     * long, because convertLong uses Long.valueOf and throws NumberFormatException on non-numeric
     * text.
     */
    public Map<String, Set<String>> getDirectTargetBillBySrcBill(String srcEntityNumber, List<String> spks, Map<String, Object> extraParams) {
        if (spks.isEmpty()) {
            return new HashMap<>(16);
        }

        Map<String, Set<String>> ret = new HashMap<>(16);
        DynamicObjectCollection srcObjs = QueryServiceHelper.query(srcEntityNumber, "id,hotaccount,sourcebillid,sourcebilltype",
                new QFilter[]{new QFilter("id", "in", convertLong(spks))});

        if (EmptyUtil.isNoEmpty(srcObjs)) {
            // One set is shared by every requested bill, so relatives of all bills are merged into
            // it and duplicate ids collapse.
            Set<String> retSet = new HashSet<>(16);
            for (DynamicObject srcObj : srcObjs) {
                String sourceBillType = srcObj.getString("sourcebilltype");
                // Bills whose sourcebilltype is the claim center take the sibling branch below
                // instead of the hotaccount routing.
                boolean isNotice = "cas_claimcenterbill".equals(sourceBillType);
                if(!isNotice) {
                    String hotAccount = srcObj.getString("hotaccount");
                    if ("1".equals(hotAccount)) {
                        // 原始单：查找由其生成的单据及再下游的单据
                        QFilter hotAccountQFilter = new QFilter("sourcebillid", "=", srcObj.getLong("id"));
                        hotAccountQFilter.and("hotaccount", "=", "2");
                        List<Object> hotAccountIds = QueryServiceHelper.queryPrimaryKeys(srcEntityNumber, hotAccountQFilter.toArray(), null, 1);

                        QFilter newBillFilter = new QFilter("sourcebillid", "in", hotAccountIds);
                        List<Object> newBillIds = QueryServiceHelper.queryPrimaryKeys(srcEntityNumber, newBillFilter.toArray(), null, 1);

                        retSet.addAll(convertString(hotAccountIds));
                        retSet.addAll(convertString(newBillIds));
                    } else if ("2".equals(hotAccount)) {
                        // 查找来源原始单及由本单生成的单据
                        Long sourceBillId = srcObj.getLong("sourcebillid");
                        // The source bill is added only when it is marked "1"; the second query
                        // adds every bill whose sourcebillid is this bill's id.
                        QFilter hotAccountQFilter = new QFilter("id", "=", sourceBillId);
                        hotAccountQFilter.and("hotaccount", "=", "1");
                        List<Object> hotAccountIds = QueryServiceHelper.queryPrimaryKeys(srcEntityNumber, hotAccountQFilter.toArray(), null, 1);

                        QFilter newBillFilter = new QFilter("sourcebillid", "=", srcObj.getLong("id"));
                        List<Object> newBillIds = QueryServiceHelper.queryPrimaryKeys(srcEntityNumber, newBillFilter.toArray(), null, 1);

                        retSet.addAll(convertString(hotAccountIds));
                        retSet.addAll(convertString(newBillIds));
                    } else {
                        // Reached for any other hotaccount value, including a missing one. If the
                        // source bill is a "2" bill, both its id and its own sourcebillid are
                        // added, which reaches the origin one level further up.
                        Long sourceBillId = srcObj.getLong("sourcebillid");
                        QFilter hotAccountQFilter = new QFilter("id", "=", sourceBillId);
                        hotAccountQFilter.and("hotaccount", "=", "2");
                        Boolean result = QueryServiceHelper.exists(srcEntityNumber, hotAccountQFilter.toArray());
                        if (result) {
                            DynamicObjectCollection hotAccountDOs = QueryServiceHelper.query(srcEntityNumber, "id,sourcebillid", hotAccountQFilter.toArray());
                            if (EmptyUtil.isNoEmpty(hotAccountDOs)) {
                                retSet.addAll(convertString(hotAccountDOs.stream().map(o -> o.get("id")).collect(Collectors.toList())));
                                retSet.addAll(convertString(hotAccountDOs.stream().map(o -> o.get("sourcebillid")).collect(Collectors.toList())));
                            }
                        }
                    }
                } else {
                    //认领中心
                    Long sourceBillId = srcObj.getLong("sourcebillid");
                    // Siblings are all other bills with the same sourcebillid; this bill is left
                    // out by its own id.
                    QFilter filter = new QFilter("sourceBillId","=",sourceBillId);
                    filter.and("id","!=",srcObj.getLong("id"));
                    List<Object> hotAccountIds = QueryServiceHelper.queryPrimaryKeys(srcEntityNumber, filter.toArray(), null, -1);
                    retSet.addAll(convertString(hotAccountIds));
                }
            }
            ret.put(srcEntityNumber, retSet);
        } else {
            // The requested keys matched no rows, so the entity number and the comma-joined keys
            // are logged and an empty map is returned.
            logger.warn(String.format("关联类型计算失败，找不到number为[%s]PK为[%s]的实体", srcEntityNumber, listToString(spks, ",")));
            return new HashMap<>(16);
        }
        return ret;
    }

    /**
     * Appends the separator after each value and then drops the last character, which removes the
     * trailing one-character "," used here. For example, ["1","2"] gives "1,2", and a null or
     * empty list gives "".
     */
    private String listToString(List<String> userIds, String split) {
        StringBuilder sb = new StringBuilder();
        if (userIds != null && !userIds.isEmpty()) {
            for (String obj : userIds) {
                sb.append(obj).append(split);
            }
        }
        return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : sb.toString();
    }

    /**
     * Turns each queried id into its toString form, keeping order and duplicates.
     */
    private List<String> convertString(List<Object> ids) {
        return ids.stream().map(l -> l.toString()).collect(Collectors.toList());
    }

    /**
     * Parses each key with Long.valueOf so that the id "in" filter compares numeric ids.
     */
    private List<Long> convertLong(List<String> ids) {
        return ids.stream().map(l -> Long.valueOf(l)).collect(Collectors.toList());
    }
}
