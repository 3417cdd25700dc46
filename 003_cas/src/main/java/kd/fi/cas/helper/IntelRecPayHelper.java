/*
 * Keeps a form's org field in step with the bank account ids passed in the custom parameter
 * accountBankIdSet, and carries the chosen org back to a caller through a return-data map.
 * getAccountBankIdSet is the shared source. With several accounts, the org F7 is narrowed to orgs
 * allowed by all of them; with exactly one, the org is filled from that account's company.
 * setOrgVisible shows the field only when the parameter exists. On the way back, the org object is
 * serialized into the return map, later deserialized in place, and then read as an id or set on a
 * bill.
 */
package kd.fi.cas.helper;

import com.alibaba.fastjson.JSONArray;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.SerializeHelper;

import org.apache.commons.collections4.CollectionUtils;

public class IntelRecPayHelper {

    /**
     * 注册组织设置事件
     *
     * @param view        当前视图
     * @param orgPropName 表体组织字段标识
     */
    public static void regOrgSelectEvent(IFormView view, String orgPropName) {
        // Returns without registering when the view is missing or the key is empty. Otherwise the
        // control is cast to BasedataEdit, so the field must be a base data field.
        if (view == null || !EmptyUtil.isNoEmpty(orgPropName)) {
            return;
        }
        BasedataEdit orgF7 = (BasedataEdit) view.getControl(orgPropName);
        // The filter is rebuilt each time the F7 opens, so it reflects the account ids and the
        // current user at that moment.
        orgF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            //仅取启用的组织
            QFilter qFilter = new QFilter("enable", "=", "1");
            //当前有多个银行账号,单据上组织F7要根据多个银行账号组织交集进行过滤
            Set<Long> accountBankIdSet = getAccountBankIdSet(view);
            if (accountBankIdSet != null && !accountBankIdSet.isEmpty()) {
                Map<Long, Set<Long>> acctOrgIdMap = AccountBankHelper.getUseAuthorityOrgByAccIds(accountBankIdSet.toArray());

                //取交集
                Iterator<Map.Entry<Long, Set<Long>>> iterator = acctOrgIdMap.entrySet().iterator();
                // Seeds the result with the first account's org set and intersects each further
                // set into it. For example, {1,2,3} and {2,3,4} leave {2,3}, so an org missing
                // from any account drops out.
                Collection<Long> orgIds = iterator.next().getValue();
                while (iterator.hasNext()) {
                    Set<Long> nextAcctOrgIds = iterator.next().getValue();
                    orgIds = CollectionUtils.intersection(orgIds, nextAcctOrgIds);
                }
                qFilter.and("id", "in", orgIds);
            } else {
                //优先使用传入的应用与上级表单,未传入时使用当前页面参数
                String appId = EmptyUtil.isEmpty(showParameter.getAppId()) ? "cas"
                        : showParameter.getAppId();
                // The app key, which defaults to cas, is resolved to the app's id before the
                // authorized orgs are looked up.
                appId = AppMetadataCache.getAppInfo(appId).getId();
                // The parent form id is used when present; otherwise the form's own id is used.
                String formId = EmptyUtil.isEmpty(showParameter.getParentFormId()) ?
                        showParameter.getFormId() : showParameter.getParentFormId();
                Set<Long> orgIds = OrgHelper.getAuthBankOrgIds(RequestContext.get().getCurrUserId(),
                        appId, formId, "47150e89000000ac");
                qFilter.and("id", "in", orgIds);
            }
            // Sets the list filter to the one built here, for both the account path and the
            // authorization path.
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }


    /**
     * 根据银行账号设置组织
     *
     * @param view        当前视图
     * @param orgPropName 表体组织字段标识
     */
    public static void setOrgByAcctBank(IFormView view, String orgPropName) {
        if (view == null || !EmptyUtil.isNoEmpty(orgPropName)) {
            return;
        }
        //只有一个银行账号时,将该银行账号的组织带回
        Set<Long> accountBankIdSet = getAccountBankIdSet(view);
        // Acts only when exactly one account id is present. With none or several, the org field is
        // left to the user or to the F7 filter above.
        if (accountBankIdSet != null && accountBankIdSet.size() == 1) {
            Long accountBankId = accountBankIdSet.iterator().next();
            if (EmptyUtil.isNoEmpty(accountBankId)) {
                QFilter acctFilter = new QFilter("id", "=", accountBankId);
                // Loads only id, company and ctrlstrategy through the cache. A missing account
                // leaves the field unchanged.
                DynamicObject acctBank = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbanks"
                        , "id,company,ctrlstrategy", acctFilter.toArray());
                if (acctBank != null) {
                    DynamicObject company = acctBank.getDynamicObject("company");
                    // The account's company becomes the org value.
                    view.getModel().setValue(orgPropName, company);
                    //控制策略为"7"时,不允许切换组织
                    view.setEnable(!"7".equals(acctBank.getString("ctrlstrategy")), orgPropName);
                }
            }
        }
    }

    /**
     * 根据CustomParam设置组织
     *
     * @param view        当前视图
     * @param orgPropName 表体组织字段标识
     */
    public static void setOrgByCustParam(IFormView view, String orgPropName) {
        if (view != null && EmptyUtil.isNoEmpty(orgPropName)) {
            // Copies the custom parameter stored under the same key as the field straight into the
            // model.
            Object companyId = view.getFormShowParameter().getCustomParam(orgPropName);
            view.getModel().setValue(orgPropName, companyId);
        }
    }

    /**
     * 从页面CustomParam中获取银行账号id集合
     *
     * @param view 当前视图
     * @return 银行账号id集合
     */
    public static Set<Long> getAccountBankIdSet(IFormView view) {
        if (view != null) {
            // When present, the parameter must be a JSONArray. Entries are filtered by EmptyUtil
            // and parsed through toString, so numeric and string ids both become Long, and
            // duplicates collapse in the set.
            JSONArray accountBankIdArray = (JSONArray) view.getFormShowParameter().getCustomParam("accountBankIdSet");
            if (accountBankIdArray != null && !accountBankIdArray.isEmpty()) {
                return accountBankIdArray.stream()
                        .filter(EmptyUtil::isNoEmpty)
                        .map(item -> Long.valueOf(item.toString()))
                        .collect(Collectors.toSet());
            }
        }
        // Null, rather than an empty set, signals no view or no account ids, which is why callers
        // test for null before size.
        return null;
    }


    /**
     * 将单据体上的动态对象组织序列化存放到返回值(Map)中
     *
     * @param dataEntity  当前实体对象
     * @param orgPropName 组织标识
     * @param returnData  返回参数
     * @param key         map中存储的键
     */
    public static void serializeObjToReturnData(DynamicObject dataEntity, String orgPropName, Map<String, Object> returnData, String key) {
        // Does nothing unless entity, map and key are given. An empty org value leaves the map
        // untouched; otherwise the key holds the serialized string form.
        if (dataEntity != null && returnData != null && EmptyUtil.isNoEmpty(key)) {
            DynamicObject propVal = dataEntity.getDynamicObject(orgPropName);
            if (EmptyUtil.isNoEmpty(propVal)) {
                returnData.put(key, SerializeHelper.serializeDynamicObj(propVal));
            }
        }
    }

    /**
     * 反序列化返回值中动态对象
     *
     * @param returnData 返回参数
     * @param key        返回参数中存储的key
     * @param entityName 实体名
     */
    public static void resetObjToReturnData(Map<String, Object> returnData, String key, String entityName) {
        if (returnData != null && EmptyUtil.isNoEmpty(key)) {
            // Replaces the serialized string under key with the deserialized object, so the map
            // value changes from String to DynamicObject. If deserialization yields nothing, the
            // string is kept.
            DynamicObject dynamicObject = deserializeObjFromReturnData(returnData, key, entityName);
            if (EmptyUtil.isNoEmpty(dynamicObject)) {
                returnData.put(key, dynamicObject);
            }
        }
    }

    /**
     * 反序列化返回值中动态对象
     *
     * @param returnData 返回参数
     * @param key        返回参数中存储的key
     * @param entityName 实体名
     * @return 动态对象
     */
    public static DynamicObject deserializeObjFromReturnData(Map<String, Object> returnData, String key, String entityName) {
        if (returnData != null && EmptyUtil.isNoEmpty(key) && EmptyUtil.isNoEmpty(entityName)) {
            Object objJson = returnData.get(key);
            if (EmptyUtil.isNoEmpty(objJson)) {
                // Any stored value is turned into text with String.valueOf before it is
                // deserialized as an entity of entityName.
                String objSeri = String.valueOf(objJson);
                if (EmptyUtil.isNoEmpty(objJson)) {
                    return SerializeHelper.deserializeDynamicObj(entityName, objSeri);
                }
            }
        }
        return null;
    }

    /**
     * 将返回参数中的组织设置为单据上的组织
     *
     * @param returnData  返回参数
     * @param bizBill     单据实体对象
     * @param orgPropName 组织属性标识
     */
    public static void setBizBillOrg(Map<String, Object> returnData, DynamicObject bizBill, String orgPropName) {
        if (returnData != null && bizBill != null && EmptyUtil.isNoEmpty(orgPropName)) {
            Object org = returnData.get(orgPropName);
            if (org != null) {
                // Reads the value stored under orgPropName itself, so the org must sit under the
                // same key as the bill property. A missing value leaves the bill unchanged.
                bizBill.set(orgPropName, org);
            }
        }
    }

    /**
     * 获取返回参数中组织id
     *
     * @param returnData  返回参数
     * @param orgPropName 组织属性标识
     */
    public static Long getReturnOrgId(Map<String, Object> returnData, String orgPropName) {
        Long returnOrgId = null;
        if (returnData != null && EmptyUtil.isNoEmpty(orgPropName)) {
            Object org = returnData.get(orgPropName);
            if (org != null) {
                // Accepts a raw Long id or an object already restored by resetObjToReturnData. Any
                // other type, such as a still-serialized string, gives null.
                if (org instanceof Long) {
                    returnOrgId = (Long) org;
                } else if (org instanceof DynamicObject) {
                    returnOrgId = ((DynamicObject) org).getLong("id");
                }
            }
        }
        return returnOrgId;
    }

    /**
     * 设置组织字段是否可见
     */
    public static void setOrgVisible(IFormView view, String orgPropName) {
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        // The field is shown only when accountBankIdSet exists, matching the account-driven paths
        // above.
        view.setVisible(customParams.containsKey("accountBankIdSet"), orgPropName);
    }

}
