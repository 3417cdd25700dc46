/*
 * Checks cashier data against the general ledger by calling the fi/ai ReconciliationService
 * through invokeGLMethord, which checkAndShowWithGL, checkWithGL and getCheckWithGL all share.
 * Each of these three treats a KDBizException with error code "2" as the reconciliation result.
 * checkAndShowWithGL reads that exception's first argument as the parameter for the result page.
 * checkWithGL turns it into a localized blocking error. getCheckWithGL collects it as a message
 * instead of throwing. needCheckWithGL tells beforehand whether the org's period-close check items
 * include the GL reconciliation item.
 */
package kd.fi.cas.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.fcm.mservice.CheckItemDetail;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cas.util.ClosePeriodUtils;
import kd.fi.cas.util.StringUtils;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class GLBusinessHelper {
    private static final Log logger = LogFactory.getLog(GLBusinessHelper.class);
    public static boolean isCheckWithGl(Long orgId){
        // Only reads the org's boolean system parameter cs091; the ledger itself is not queried
        // here.
        return SystemParameterHelper.getParameterBoolean(orgId,"cs091");
    }
    /**
     * 是否需要与总账对账
     * 获取组织结束期间的检查项目, 判断其中是否有与总账对账项目
     */
    public static boolean needCheckWithGL(long orgId){
        /**
         * 结束期间列表项目
         */
        List<CheckItemDetail> checkItems = ClosePeriodUtils.getCheckItemList(orgId, true);
        /**
         * 有效check值 与总账对账, 4.2-CheckWithGLChecker
         */
        return !checkItems.isEmpty() && checkItems.stream()
                .anyMatch(v -> "4.2-CheckWithGLChecker".equals(v.getNumber()));
    }

    /**
     * 调起与总账对账列表界面
     * @param view
     * @param orgId
     * @param periodId
     * @param isInit
     */
    public static void checkAndShowWithGL(IFormView view, Long orgId, Long periodId, Boolean isInit){
        // openParam stays null unless the service returns a value or a code-"2" exception carries
        // one. A null or empty result ends in the error below instead of opening the page.
        String openParam = null;
        try{
            openParam = invokeGLMethord(orgId, periodId, isInit);
        }catch (KDBizException e){
            // Any other business error propagates unchanged. For code "2", args[0] of the
            // exception becomes openParam through toString, and an empty argument array leaves it
            // null.
            if(!e.getErrorCode().getCode().equals("2")) throw e;
            if(e.getArgs().length > 0){
                openParam = e.getArgs()[0].toString();
            }
        }
        logger.info("openParam:{}", ToStringBuilder.reflectionToString(openParam, ToStringStyle.SHORT_PREFIX_STYLE));
        if(StringUtils.isEmpty(openParam)){
            throw new KDBizException(new ErrorCode("2", ResManager.loadKDString("当前方案找不到对账信息，请重新设置对账相关信息。", "GLBusinessHelper_1", "fi-cas-common")));
        }else{
            FormShowParameter parame = new FormShowParameter();
            // The service result is passed as the custom parameter "model" to
            // ai_reconciliation_rst_fst, which opens in a new main tab of the given view.
            parame.setFormId("ai_reconciliation_rst_fst");
            parame.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parame.setCustomParam("model",openParam);
            view.showForm(parame);
        }
    }

    /**
     * 调用总账接口
     * @param orgId
     * @param periodId
     * @param isInit
     * @return
     */
    public static String checkWithGL(Long orgId, Long periodId, Boolean isInit){
        // Returns the service's string result on success. A code-"2" exception is replaced by a
        // new code-"2" error whose message depends on isInit, and other codes are rethrown as they
        // are.
        try{
            String invokeGLMethord = invokeGLMethord(orgId, periodId, isInit);
            logger.info("gl result:{}", invokeGLMethord);
            return invokeGLMethord;
        }catch (KDBizException e){
            if(!e.getErrorCode().getCode().equals("2")) throw e;
            String msg = ResManager.loadKDString("与总账对账不平，不允许结束初始化，请调整出纳初始数据。","GLBusinessHelper_0", "fi-cas-common");
            // isInit is unboxed here, so it must be non-null. True keeps the end-initialization
            // message; false switches to the period-close message.
            if (!isInit) {
                msg = ResManager.loadKDString("与总账对账不平，不允许结账。", "GLBusinessHelper_2", "fi-cas-common");
            }
            throw new KDBizException(new ErrorCode("2",msg));
        }
    }

    /**
     * 调用总账接口, 返回对账异常信息
     * @param orgId
     * @param periodId
     * @param isInit
     * @return
     */
    public static List<String> getCheckWithGL(Long orgId, Long periodId, Boolean isInit){
        // Makes the same call as checkWithGL, but the outcome becomes data. The list holds at most
        // one message and is empty both on success and on any error code other than "2".
        List<String> messages = new ArrayList<>(2);
        try{
            String invokeGLMethord = invokeGLMethord(orgId, periodId, isInit);
            logger.info("gl result:{}", invokeGLMethord);
        }catch (KDBizException e){
            if(!e.getErrorCode().getCode().equals("2")) return messages;
            String msg = ResManager.loadKDString("与总账对账不平，不允许结束初始化，请调整出纳初始数据。","GLBusinessHelper_0", "fi-cas-common");
            if (!isInit) {
                msg = ResManager.loadKDString("与总账对账不平，不允许结账。", "GLBusinessHelper_2", "fi-cas-common");
            }
            // A code-"2" result adds exactly one message, so callers can test for a non-empty list
            // instead of catching.
            messages.add(msg);
            logger.info("与总账对账异常信息：{}", msg);
        }
        return messages;
    }


    /**
     * 调用 fi-ai 的对账服务 ReconciliationService
     * @param orgId
     * @param periodId
     * @param isInit
     * @return
     */
    private static String invokeGLMethord(Long orgId, Long periodId, Boolean isInit){
        // The request is a map of init, appNumber fixed to cas, orgId and periodId. It is sent as
        // a single JSON string argument to ReconciliationService.execute in cloud fi, app ai, and
        // the reply is cast to String.
        Map<String, Object> param = new HashMap<>();
        param.put("init", isInit); //初始化
        param.put("appNumber", "cas"); //来源系统编码cas出纳
        param.put("orgId", orgId); //组织
        param.put("periodId", periodId); //期间
        logger.info("glparam:{}", ToStringBuilder.reflectionToString(param, ToStringStyle.SHORT_PREFIX_STYLE));
        return (String)DispatchServiceHelper.invokeBizService("fi", "ai", "ReconciliationService",
                "execute", new Object[] {JSONObject.toJSONString(param) });
    }
}
