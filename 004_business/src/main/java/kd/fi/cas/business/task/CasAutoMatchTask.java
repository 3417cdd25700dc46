/*
 * Scheduled task that runs the "autocheck" operation on bank deposit statements (cas_bankvccheck)
 * that are still unmatched, meaning verifystatus is "1". Each non-empty schedule parameter becomes
 * an extra equality condition on the field with the same name. For org, accountbank, currency and
 * bankcgsetting, the value is first turned into an id, either read from a JSON object or looked up
 * by number in the related base table. The matching ids go to OperateServiceHelper and the outcome
 * is logged. An exception whose message is the localized "no unmatched statement" text is logged
 * and swallowed, and any other exception is rethrown.
 */
package kd.fi.cas.business.task;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.Pair;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 银行存款对账
 */
public class CasAutoMatchTask extends AbstractTask {

    /**
     * 日志工具类
     */
    private static final Log logger = LogFactory.getLog(CasAutoMatchTask.class);
    private static final String OPERATE_KEY = "autocheck";

    private static final String ORG = "org";
    private static final String ACCOUNTBANK = "accountbank";
    private static final String CURRENCY = "currency";
    private static final String BANKCGSETTING = "bankcgsetting";
    private static final String ID = "id";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // The map has to exist before initCustomFilter runs, because that method uses it to decide
        // which parameters need an id lookup.
        Map<String,Pair<String,String>> initParamMap = initParamMap();

        QFilter qFilter = initCustomFilter(map,initParamMap);
        DynamicObjectCollection bankvcchecks = QueryServiceHelper.query("cas_bankvccheck", "id", qFilter.toArray());
        // If nothing matched, the operation is not run at all.
        if(bankvcchecks.size() == 0){
            return;
        }
        Object[] bankvccheckIds = bankvcchecks.stream()
                .map(dynamicObject -> dynamicObject.getLong("id"))
                .toArray();
        logger.info("将要执行银行存款对账单记录数为：", bankvccheckIds.length);
        OperateOption operateOption = OperateOption.create();
        //特殊情况：没有数据执行单据操作时报错的处理
        OperationResult result = null;
        try {
            result = OperateServiceHelper.execOperateWithoutThrow(OPERATE_KEY,"cas_bankvccheck",bankvccheckIds,operateOption);
            // 记录业务日志
            buildLog(result);
        } catch (Exception e) {
            // The exception message is trimmed and compared with this localized text, so only that
            // one expected case is tolerated. A null message is always rethrown.
            String s = ResManager.loadKDString("暂无未匹配的银行存款对账单。", "CasAutoMatchTask_0", "fi-cas-business");
            logger.error("执行调度任务类的错误信息：", e);
            if (e.getMessage() == null || !s.equals(e.getMessage().trim())) {
                throw e;
            }
        }
    }

    /**
     * 初始化 入参关联表名 及 对应number
     * 存 pair<tableName,number>
     */
    private Map<String,Pair<String,String>> initParamMap(){
        // The key is the schedule parameter name. The pair holds the base table to query and the
        // field the value is matched against, for example accountbank values are matched on
        // bankaccountnumber in bd_accountbanks.
        Map<String,Pair<String,String>> initParamMap = new HashMap<>();
        initParamMap.put(ORG,new Pair<>("bos_org","number"));
        initParamMap.put(ACCOUNTBANK,new Pair<>("bd_accountbanks","bankaccountnumber"));
        initParamMap.put(CURRENCY,new Pair<>("bd_currency","number"));
        initParamMap.put(BANKCGSETTING,new Pair<>("bd_bankcgsetting","number"));

        return initParamMap;
    }

    /**
     * 初始化 自定义查询过滤条件
     * @param initParamMap    关联表名 及 对应number
     */
    private QFilter initCustomFilter (Map<String,Object> map,
                                      Map<String,Pair<String,String>> initParamMap){
        //未匹配的数据
        QFilter qFilter = new QFilter("verifystatus", "=", "1");

        if(EmptyUtil.isNoEmpty(map)){
            map.forEach((fieldName,fieldValue)->{

                // Empty values are skipped and add no condition.
                if(EmptyUtil.isNoEmpty(fieldValue)){
                    Object value = fieldValue;     //如果不是通过number 就会设置为fieldValue
                    if(initParamMap.containsKey(fieldName)){
                        //关联查询其number对应的id
                        //json对象形式的入参，如 {"id":"10","number":"11"}
                        if(value.toString().contains(ID)){
                            Map<String,Object> valueMap = JSON.parseObject((String)fieldValue,Map.class);
                            if(EmptyUtil.isNoEmpty(valueMap.get(ID))){
                                value = valueMap.get(ID);
                            }
                        } else {
                            // For example, org = "1001" queries bos_org for number 1001 and uses
                            // the returned id. If no row is found, the raw "1001" goes into the
                            // condition.
                            Pair<String,String> paramInfoPair = initParamMap.get(fieldName);
                            QFilter queryIdFilter = new QFilter(paramInfoPair.getValue(),"=",fieldValue);
                            DynamicObject dynamicObject = QueryServiceHelper.queryOne(paramInfoPair.getKey(),"id", queryIdFilter.toArray());
                            if(EmptyUtil.isNoEmpty(dynamicObject) && EmptyUtil.isNoEmpty(dynamicObject.getLong(ID))){
                                value = dynamicObject.getLong(ID);
                            }
                        }
                    }

                    // Parameters not listed in initParamMap are added as they are, with their
                    // names used directly as field names of cas_bankvccheck.
                    qFilter.and(fieldName,"=",value);
                }
            });
        }

        return qFilter;
    }

    /**
     * 记录业务日志
     */
    private void buildLog(OperationResult result){
        // This runs only when the operation returns without throwing. It logs the success count,
        // the validation message, the overall message and the sponsor.
        logger.info("操作名称：" + OPERATE_KEY);
        logger.info("成功条数" + result.getSuccessPkIds().size());
        logger.info("校验信息" + result.getValidateResult().getMessage());
        logger.info("总信息" + result.getMessage());
        logger.info("总信息" + result.getSponsor());
    }
}
