/*
 * Runs an operation requested by the sending side on bills in the receiving tenant and reports the
 * outcome as a CustomApiResult. doOp first narrows the ids with getNeedDoIds to bills whose
 * current state fits the operation, then runs it with permission checks skipped. On the successful
 * ids it resets the match flag after submit or audit, auto-settles hot receipt bills after
 * receivingrec, and hands failures to the log service. Any exception along the way becomes a
 * failed result with empty data.
 */
package kd.fi.cas.business.xnyos.service;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.xnyos.BillTransXnyosCommon;

/**
 * <p>
 * 接收方审核，提交，受理
 * </p>
 */
public class BillTransDoOpApiImpl {

    private final static Log log = LogFactory.getLog(BillTransDoOpApiImpl.class);

    /**
     * Operations after which updateMatchFlag resets matchflag.
     */
    private static Set<String>  OP_MATCHFLAG = Sets.newHashSet("submit", "audit") ;

    public static CustomApiResult doOp(String entityKey,String operateKey, List<Long> ids){
        log.info("BillTransDoOpApiImpl.doOp:{},{},{}",entityKey,operateKey,ids==null ? "null":ids.toString() );
        // A null id list is treated as empty, which leads to the early success return below.
        if(ids == null ){
            ids = new ArrayList<>( 2);
        }
        Set<Long> needDoOpBillIds = getNeedDoIds(entityKey,operateKey,ids);
        // When no bill qualifies, the call still reports success and echoes the requested ids.
        // Bills already in the target state are therefore not reported as errors.
        if(needDoOpBillIds.size() == 0){
            log.info("BillTransDoOpApiImpl.needDoOpBillIds is empty");
            return  createApiResult(ids,"",true);
        }
        log.info("BillTransDoOpApiImpl.operateKey:{};needDoOpBillIds:{}",operateKey,needDoOpBillIds);
        try{
            OperateOption option = OperateOption.create() ;
            option.setVariableValue("ishasright", "true");
            //跳过数据权限校验
            option. setVariableValue("skipCheckDataPermission" , "true" );
            //跳过单据特殊数据权限校验
            option. setVariableValue("skipCheckSpecialDataPermission" , "true" );
            // Only the filtered ids are operated on; the result records which primary keys
            // succeeded.
            OperationResult opResult = OperationServiceHelper.executeOperate(operateKey,entityKey,needDoOpBillIds.toArray(),option);
            log.info("BillTransDoOpApiImpl.updateMatchFlag.");
            // Primary keys come back as objects and are converted to Long through their string
            // form.
            updateMatchFlag(entityKey,operateKey,opResult.getSuccessPkIds().stream().map(o-> Long.valueOf(o.toString())).collect(Collectors.toList()));
            log.info("BillTransDoOpApiImpl.doSettle.");
            // If doSettle throws, the error log below is skipped and the catch returns a failed
            // result, even though the operation itself has already run.
            doSettle(operateKey,opResult);
            log.info("BillTransDoOpApiImpl.doErrLog.");
            BillTransXnyosLogService.getInstance().doErrLog(entityKey,operateKey,needDoOpBillIds,opResult);
            // The data returned is the successful primary keys; the message is built from this
            // entity's operation errors.
            return  createApiResult(opResult.getSuccessPkIds(),BillTransXnyosCommon.errMsg(entityKey,opResult),opResult.isSuccess()) ;
        }catch (Exception e ){
            // Caught exceptions are logged at info level with only their message, and no ids are
            // returned.
            log.info("BillTransDoOpApiImpl error message:"+e.getMessage());
            return createApiResult(new ArrayList<>(0),e.getMessage(),false);
        }
    }

    private static void doSettle(String operateKey, OperationResult opResult) {
       // Settlement runs only when the whole operation succeeded and the operation is
       // receivingrec.
       if(!opResult.isSuccess()){
           return ;
       }
        if(! "receivingrec".equalsIgnoreCase(operateKey)){
            return;
        }
        Set<Long> sucIds = opResult.getSuccessPkIds().stream().map(o-> Long.valueOf(o.toString())).collect(Collectors.toSet());
        log.info("BillTransDoOpApiImpl.doSettle:{},{}",operateKey,sucIds.toString());
        DynamicObject[] targetBillDatas = BusinessDataServiceHelper.load( sucIds.toArray() , MetadataServiceHelper.getDataEntityType( "cas_recbill") ) ;
        // Of the received bills, only those whose hotaccount is "2" are settled.
        Set<DynamicObject> hotRecBills = Arrays.stream( targetBillDatas).filter( o -> "2".equals( o.getString( "hotaccount" ) ) ).collect( Collectors.toSet( ) );
        if (hotRecBills.size() > 0){
            for (DynamicObject targetHotRecbill : hotRecBills) {
                try {
                    long sourcebillid = targetHotRecbill.getLong("sourcebillid");
                    log.info("结算处理蓝单id:{},红单id:{}", sourcebillid, targetHotRecbill.getPkValue());
                    // sourcebillid is loaded as a cas_recbill; if nothing loads, this hot bill is
                    // skipped without error.
                    DynamicObject[] targetOldRecBill = BusinessDataServiceHelper.load(new Object[]{sourcebillid}, MetadataServiceHelper.getDataEntityType("cas_recbill"));
                    log.info("BillTransDoOpApiImpl中targetOldRecBill大小为:{}", targetOldRecBill.length);
                    if (targetOldRecBill.length > 0) {
                        // Calls autoSettle on the fi/ar recself service, passing the source bill
                        // and the hot bill as two one-element arrays. The result is only
                        // serialised for the log.
                        Object result = DispatchServiceHelper.invokeBizService("fi", "ar", "recself",
                                "autoSettle", new Object[]{new DynamicObject[]{targetOldRecBill[0]},
                                        new DynamicObject[]{targetHotRecbill}});
                        String message = SerializationUtils.toJsonString(result);
                        log.info("BillTransDoOpApiImpl autoSettle result:" + message);
                    }
                }catch (Exception exc){
                  log.error("BillTransDoOpApiImpl.autoSettle.error:",exc);
                  // Rethrowing ends the loop, so hot bills after a failing one are not settled.
                  throw  exc;
                }
            }
        }
    }

    /**
     * Wraps any list as data and prefixes the message with the localised receiver label from
     * resource BillTransDoOpApiService_1.
     */
    public static <T > CustomApiResult createApiResult(List<T> datas, String msg, boolean isSuc){
        CustomApiResult apiResult = new CustomApiResult() ;
        String info = ResManager.loadKDString("接收方：",
                "BillTransDoOpApiService_1", "bos-ext-tmc") ;
        apiResult.setData(datas);
        apiResult.setMessage(info+msg);
        apiResult.setStatus(isSuc);
        return apiResult;
    }

    /**
     * 根据ids获取需要处理的单据id,过滤掉状态与操作不符的单据
     * @param entityKey  处理的表单
     * @param operateKey  操作
     * @param ids  id
     * @return   返回需要处理的id
     */
    private static Set<Long>   getNeedDoIds(String entityKey, String operateKey, List<Long> ids) {
        Set<Long> returns = new HashSet<>(ids.size());
        // Delete operations only need the bills to exist, so ids that are not found are dropped.
        if("delete".equals(operateKey) || "deletehotrecbills".equals(operateKey))  {
            QFilter filter = new QFilter("id","in",ids);
            DynamicObjectCollection bills =  QueryServiceHelper.query(entityKey,"id",filter.toArray());
            returns.addAll(bills.stream().map( e->e.getLong("id")).collect(Collectors.toList()));
        }else {
            // Each operation maps to the state a bill must be in beforehand. An operation not
            // listed adds no condition, leaving only the existence check.
            ArrayList<String> billstatus = new ArrayList<>( );
            String isfinishinit="";
            String isrefund="";
            String changestatus="";
            // For example, audit keeps only bills in status B and submit only those in A, so an
            // already submitted bill is filtered out of a second submit.
            if("audit".equals(operateKey)) {
                billstatus.add("B");
            }else if("unaudit".equals(operateKey)) {
                billstatus.add("C");
            }else if("unsubmit".equals(operateKey)) {
                billstatus.add("B");
            }else if("submit".equals(operateKey)) {
                billstatus.add("A");
            }else if("antiinit".equals(operateKey)) {
                // The flag strings become boolean filters below: antiinit keeps bills whose
                // isfinishinit is true, finishinit those where it is false.
                isfinishinit="1";
            }else if("finishinit".equals(operateKey)) {
                isfinishinit="0";
            }else if("receivingrec".equals(operateKey)) {
                billstatus.add("C");
            }else if("cancelrec".equals(operateKey)) {
                billstatus.add("D");
            }else if("pay".equals(operateKey)) {
                billstatus.add("C");
            }else if("cancelpay".equals(operateKey)) {
                billstatus.add("D");
            }else if("transrefund".equals(operateKey)) {
                // The same applies to isrefund: transrefund needs false, cancelrefund needs true.
                isrefund="0";
            }else if("cancelrefund".equals(operateKey)) {
                isrefund="1";
            }else if("transchange".equals(operateKey) && entityKey.equals("cas_paybill")) {
                changestatus= "changed";
            }else if("transchange".equals(operateKey) && entityKey.equals("cas_recbill")) {
                billstatus.add("C");
                billstatus.add("D");
            } else if("invalid".equals(operateKey)) {
                billstatus.add("A");
                billstatus.add("B");
                billstatus.add("C");
            }
            //增加过滤，处理状态不一致的数据
            QFilter filter = new QFilter("id","in",ids);
            // An empty list or empty string skips its condition, which is how unused criteria drop
            // out.
            if(!ObjectUtils.isEmpty(billstatus)) {
                filter.and(new QFilter("billstatus","in",billstatus));
            }
            if(!ObjectUtils.isEmpty(isfinishinit)) {
                filter.and(new QFilter("isfinishinit","=","1".contentEquals(isfinishinit)));
            }
            if(!ObjectUtils.isEmpty(isrefund)) {
                filter.and(new QFilter("isrefund","=","1".contentEquals(isrefund)));
            }
            if(!ObjectUtils.isEmpty(changestatus)) {
                filter.and(new QFilter("changestatus","=",changestatus));
            }
            log.info("BillTransDoOpApiImpl doOp.filter:{}",SerializationUtils.toJsonString(filter));
            DynamicObjectCollection bills =  QueryServiceHelper.query(entityKey,"id",filter.toArray());
            List<Long> needIds = bills.stream().map( e-> e.getLong( "id" ) ).collect(Collectors.toList( )) ;
            log.info("BillTransDoOpApiImpl needIds:"+needIds);
            returns.addAll(needIds);
        }
      return   returns ;
    }


	/**
     * 提交、审核更新关联标识为0-未关联
     * @param formid  单据form
     * @param operateKey  操作
     * @param ids  单据id
     */
    private static void updateMatchFlag(String formid, String operateKey,List<Long> ids) {
        // Nothing happens for empty ids, for operations other than submit and audit, or for
        // entities other than cas_recbill and cas_paybill.
        if (ids == null || ids.size() == 0){
            return ;
        }
        if (!OP_MATCHFLAG.contains(operateKey)){
            return ;
        }
        log.info("BillTransDoOpApiImpl.updateMatchFlag:{},{},{}.",formid,operateKey,ids.toString());
        if (formid.equals("cas_recbill") || formid.equals("cas_paybill") ) {
            // Loads only id and matchflag; update then saves flag "0" on every loaded bill.
            DynamicObject[] targetBills = BusinessDataServiceHelper.load(formid, "id,matchflag", new QFilter[]{new QFilter("id", "in",ids)} );
            log.info("BillTransDoOpApiImpl.updateMatchFlag.size:{}",targetBills.length);
            for (DynamicObject targetBill : targetBills) {
                targetBill.set("matchflag","0");
            }
            if (targetBills != null && targetBills.length >0){
               SaveServiceHelper.update(targetBills);
            }
        }
    }
}
