/*
 * Extends OperationServiceHelper with entry points that set the option variable "ishasright" to
 * "true" and then call executeOperate. Depending on the variant, a failed result is either turned
 * into a KDBizException or returned as is. The RequireNew overloads can run the throwing variant
 * inside a transaction opened by TX.requiresNew. The decode methods turn a result's error and
 * validation infos into one string or into a map from primary key to message. They pick the single
 * or multi form by counting errors plus successful primary keys.
 */
package kd.fi.cas.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public class OperateServiceHelper extends OperationServiceHelper {

    private static Log log = LogFactory.getLog(OperateServiceHelper.class);

    /**
     * With RequireNew true, the call runs under a new transaction handle that try-with-resources
     * closes on return or throw. Otherwise no handle is opened.
     */
    public static OperationResult execOperate(String operationKey,String entityNumber,DynamicObject[] dataEntities,OperateOption option,boolean RequireNew){
        if (RequireNew){
            try(TXHandle tx =  TX.requiresNew()) {
                    return execOperate(operationKey, entityNumber, dataEntities, option);
            }
        }else{
            return execOperate(operationKey, entityNumber, dataEntities, option);
        }
    }
    public static OperationResult execOperate(String operationKey,String entityNumber,Object[] ids,OperateOption option,boolean RequireNew){
        if (RequireNew){
            try(TXHandle tx =  TX.requiresNew()) {
                return execOperate(operationKey, entityNumber, ids, option);
            }
        }else{
            return execOperate(operationKey, entityNumber, ids, option);
        }
    }
    /**
     * 绕过用户环境重算验证，并且封装提示内容
     * @param operationKey
     * @param entityNumber
     * @param dataEntities
     * @param option
     * @return
     */
    @SdkDeprecated
    public static OperationResult execOperate(String operationKey,String entityNumber,DynamicObject[] dataEntities,OperateOption option){
        // Writes into the caller's option, so option must be non-null, and the caller's object
        // keeps the variable afterwards.
        option.setVariableValue("ishasright", "true");
        OperationResult operationResult=executeOperate(operationKey, entityNumber ,dataEntities, option);
        // A failed result is never returned here: its decoded message becomes the exception text.
        if (!operationResult.isSuccess()){
            throw new KDBizException(decodeErrorMsg(operationResult));
        }
        return operationResult;
    }
    /**
     * 绕过用户环境重算验证，并且封装提示内容
     * @param operationKey
     * @param entityNumber
     * @param ids
     * @param option
     * @return
     */
    public static OperationResult execOperate(String operationKey,String entityNumber,Object[] ids,OperateOption option){
        option.setVariableValue("ishasright", "true");
        OperationResult operationResult=executeOperate(operationKey, entityNumber ,ids, option);
        if (!operationResult.isSuccess()){
            throw new KDBizException(decodeErrorMsg(operationResult));
        }
        return operationResult;
    }

    /**
     * 绕过用户环境重算验证，并且封装提示内容，不抛异常
     * @param operationKey
     * @param entityNumber
     * @param ids
     * @param option
     * @return
     */
    public static OperationResult execOperateWithoutThrow(String operationKey,String entityNumber,Object[] ids,OperateOption option){
        // Same preparation as execOperate, but the caller must check isSuccess itself.
        option.setVariableValue("ishasright", "true");
        return executeOperate(operationKey, entityNumber ,ids, option);
    }
    /**
     * 绕过用户环境重算验证，并且封装提示内容，不抛异常
     * @param operationKey
     * @param entityNumber
     * @param dataEntities
     * @param option
     * @return
     */
    public static OperationResult execOperateWithoutThrow(String operationKey,String entityNumber,DynamicObject[] dataEntities,OperateOption option){
        option.setVariableValue("ishasright", "true");
        return executeOperate(operationKey, entityNumber ,dataEntities, option);
    }

    public static String decodeErrorMsg(OperationResult operationResult){
        List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
        // Successes are counted too, so one error alongside two successes gives size 3 and takes
        // the multi form. One error with no successes returns that error's message alone, and no
        // errors with no successes returns the result's own message.
        int size = errorInfos.size()+operationResult.getSuccessPkIds().size();
        String errMsg;
        if (size > 1){
            errMsg = decodeMultiErrorMsg(operationResult);
        }
        else if (!errorInfos.isEmpty()){
            // Assumes the first info is an OperateErrorInfo; any other type fails the cast.
            OperateErrorInfo errorInfo = (OperateErrorInfo)errorInfos.get(0);
            errMsg = errorInfo.getMessage();
        }
        else {
            errMsg = operationResult.getMessage();
        }
        return errMsg;
    }
    public static String decodeMultiErrorMsg(OperationResult operationResult){
        List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
        StringBuilder buf = new StringBuilder();
        int len = errorInfos.size();
        // Keeps at most the first five messages, each followed by a newline, so seven errors give
        // five lines. With only successes and no errors, the result is "".
        for (int i = 0;i<5 && i< len ;i++){
            buf.append(errorInfos.get(i).getMessage()).append('\n');
        }
        return buf.toString();
    }
    
    public static Map<Long,String> decodeErrorMessage(OperationResult operationResult){
        List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
        int size = errorInfos.size()+operationResult.getSuccessPkIds().size();
        Map<Long, String> errMsg = new HashMap<>(size);
        if (size > 1){
            errMsg.putAll (decodeMultiErrorMessage(operationResult));
        }
        else if (!errorInfos.isEmpty()){
            OperateErrorInfo errorInfo = (OperateErrorInfo)errorInfos.get(0);
            String err = errorInfo.getMessage();
            // The primary key must be a Long or the cast throws.
            errMsg.put((Long) errorInfo.getPkValue(),err);
        }
        else {
            String err = operationResult.getMessage();
            // -999 is the key for the result's own message when there is no per-record error.
            errMsg.put( -999L,err);
        }
        return errMsg;
    }
    public static Map<Long,String> decodeMultiErrorMessage(OperationResult operationResult){
        List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
        int len = errorInfos.size();
        Map<Long, String> result = new HashMap<>(len);
        // Unlike decodeMultiErrorMsg, every error is kept. Entries that share a primary key keep
        // only the last message.
        for (int i = 0;i< len ;i++){
            IOperateInfo iOperateInfo = errorInfos.get(i);
            String message = iOperateInfo.getMessage();
            Long pkValue = (Long) iOperateInfo.getPkValue();
            result.put(pkValue,message);
        }
        return result;
    }
}
