/*
 * Provides helpers for scheduled data-check tasks kept in bd_datachecktask. sortTask returns the
 * enabled tasks in run order, isStop reports when the configured stop hour has been reached, and
 * saveResult records each outcome. saveResult writes a bd_datacheckrecord row and submits the
 * outcome to DataCollectServiceHelper; on failure it also asks notice to send yunzhijia and sms
 * messages to the phone's user. The latest bd_checkdata_parameter row supplies the stop hour and a
 * fallback phone, and the newest record feeds back into sortTask so the next run resumes after the
 * last recorded task.
 */
package kd.fi.cas.business.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.collect.model.DataCollect;
import kd.bos.data.collect.service.DataCollectServiceHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

public class FiDataCheckUtil {

    private static final String BD_DATACHECKTASK = "bd_datachecktask";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String PLUGIN = "plugin";
    private static final String CLOUDID = "cloudid";
    private static final String APPID = "appid";
    private static final String PHONE = "phone";

    private static final String BD_DATACHECKRECORD = "bd_datacheckrecord";
    private static final String TASKNO = "datachecktaskno";
    private static final String ISPASS = "ispass";  // 校验结果 0未通过 1通过
    private static final String CHECKRESULT = "checkresult"; // 校验信息

    private static Log logger = LogFactory.getLog(FiDataCheckUtil.class);

    //停止时间判断，如果大于参数设置的时间，stop，默认5点
    public static boolean isStop(){
        // The stop hour runs from 0 to 23; the parameter value replaces the default 5 only when a
        // parameter row exists and its stoptime is not blank.
        int time = 5;
        HashMap<String, Object> map = getParameters();

        if(!map.isEmpty() && StringUtils.isNotBlank(map.get("stoptime"))){
            time = (int)map.get("stoptime");
        }

        Date date = new Date();
        // Date.getHours reads the JVM's default time zone. For example, with stoptime 22, 21:40
        // gives false and 22:05 gives true; with the default 5, any time from 05:00 to 23:59 gives
        // true.
        int nowHour = date.getHours();

        return nowHour >= time ;
    }

    //在bd_datacheckrecord中记录结果
    @SdkDeprecated
    public static void saveResult( String taskId, String appid,
                                    boolean isPass, String checkResult,
                                    String plugin) {
        if (!isPass) {
            // 如果校验未通过，则发送短信通知
            String phone = null;
            DynamicObject taskObject = getTask(taskId);
            if (taskObject != null && StringUtils.isNotBlank(taskObject.getString(PHONE))) {
                phone = taskObject.getString(PHONE);
            } else {
                HashMap<String, Object> map = getParameters();
                if(!map.isEmpty() && StringUtils.isNotBlank(map.get(PHONE))){
                    phone = (String)map.get(PHONE);
                }
            }
            //定位参数表中未设置任务负责人手机号，不通知
            //或者开始定时任务与结束定时任务执行日志，不通知
            if (StringUtils.isNotBlank(phone) && !"FIDataCheckScheduleTask start".equals(checkResult)
                    && !"FIDataCheckScheduleTask end".equals(checkResult)) {
                notice(null, null, phone, checkResult);
                writeLog(taskId, appid, checkResult, plugin);
            }
        }

        // The record is saved on every call, passed or failed, including the start and end marker
        // messages.
        DynamicObject[] object = new DynamicObject[1];
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(BD_DATACHECKRECORD);
        DynamicObject dynamicObject = new DynamicObject(mainEntityType);
        dynamicObject.set(TASKNO, taskId);
        dynamicObject.set(APPID, appid);
        dynamicObject.set("createtime", new Date());
        dynamicObject.set(ISPASS, isPass ? "1" : "0");
        //checkresult超过255的，截取255的字符方便排查问题
        if (StringUtils.isNotBlank(checkResult)) {
			// checkresult_tag keeps the full text and checkresult at most 255 chars. A 300-char
			// message stores chars 0 to 254 in checkresult and all 300 in the tag; a blank message
			// leaves both unset.
			if (checkResult.length() <= 255) {
				dynamicObject.set(CHECKRESULT + "_tag", checkResult);
				dynamicObject.set(CHECKRESULT, checkResult);
			} else {
				dynamicObject.set(CHECKRESULT + "_tag", checkResult);
				// 单行文本长度限制255
				dynamicObject.set(CHECKRESULT, checkResult.substring(0, 255));
			}
        }
        object[0] = dynamicObject;
        //保存数据
        SaveServiceHelper.save(object);

        DataCollect data = new DataCollect();
        // 指定模型id
        data.setFormId("bd_datachecktask");
        // 指定项目空间id
        data.setProjectId("cosmic");
        // 指定数据库区域
        data.setStoreId("server_beacon");
        // 自定义数据项目名称
        data.setEventName("fi_datacheck");
        // 创建时间
        data.setCreatTime(new Date());
        Map<String, String> cusMap = new HashMap<>(1);
        cusMap.put(TASKNO, taskId);
        // getTask runs again here because the earlier lookup happens only on failure; an unknown
        // or disabled task just leaves out the task name.
        DynamicObject taskObject = getTask(taskId);
        if (taskObject != null) {
            cusMap.put("datachecktaskname", taskObject.getString("name"));
        }
        cusMap.put(CHECKRESULT, checkResult);
        cusMap.put(ISPASS, isPass ? "1" : "0");
        cusMap.put(APPID, appid);
        // 自定义数据
        data.setCusData(cusMap);
        //开始执行和结束执行日志不提交
        if ("FIDataCheckScheduleTask start".equals(checkResult) || "FIDataCheckScheduleTask end".equals(checkResult)) {
            return;
        }
        //提交参数
        DataCollectServiceHelper.addData(data, null);
    }

    //通知，同时发云之家和短信
    @SdkDeprecated
    public static void notice(String eid, String openid, String phone, String checkResult){

        DynamicObject object = null;
        // Without a phone, or when no bos_user has that phone, nothing is sent.
        if(EmptyUtil.isNoEmpty(phone)){
            QFilter phonefilter = new QFilter(PHONE, "=", phone);
            //获取用户，后续用于发云之家
            object = QueryServiceHelper.queryOne("bos_user", "id", new QFilter[]{phonefilter});
        }

        if(object != null){
            // Both sends share one try, so if the yunzhijia send throws, the sms send is skipped
            // and the error is only logged.
            try{
                //发云之家
                sendSmsMsg(checkResult, object.getLong("id"), "yunzhijia");
                //发短信
                sendSmsMsg(checkResult, object.getLong("id"), "sms");
            }catch(Exception e){
                logger.error("FiDataCheckUtil, notice() exception:", e);
            }
        }
    }

    //拼接校验失败信息
    @SdkDeprecated
    public static void writeLog(String taskId, String appid, String checkResult, String plugin){
        StringBuilder builder = new StringBuilder();
        builder.append("datacheckfailed:");
        builder.append(checkResult);
        builder.append("\n");
        builder.append("taskId:");
        builder.append(taskId);
        builder.append("\n");
        builder.append("appid:");
        builder.append(appid);
        builder.append("\n");
        builder.append("plugin:");
        builder.append(plugin);
        builder.append("\n");
    }

    //获取bd_datacheckrecord最新一条，如果与bd_datachecktask最新一条相同，则不需要排序，直接顺序执行
    public static List<DynamicObject> sortTask(){
        // Returns enabled tasks as number,appid,plugin,name,cloudid rows, rotated so the run
        // resumes after the task that wrote the newest record. For example, enabled tasks 001 to
        // 005 with newest record 003 give 004, 005, 001, 002, 003. If the newest record is 005, or
        // either lookup is empty or blank, the plain ascending order 001 to 005 is used.
        List<DynamicObject> list = new ArrayList<>(16);
        // 获取最后一条校验记录
        DynamicObject lastRecond = getLastRecond();
        // 获取最后一条校验任务
        DynamicObject lastTask = getLastTask();
        QFilter statusFilter = new QFilter("enable", "=", "1");//过滤禁用的任务
        //不相同，先执行编号在最后一条记录之后的任务
        if(lastRecond != null && lastTask != null && StringUtils.isNotBlank(lastRecond.getString(TASKNO))
                && StringUtils.isNotBlank(lastTask.getString(NUMBER))
                && !lastRecond.getString(TASKNO).equals(lastTask.getString(NUMBER))){

            //查询编号>最后一条校验记录的任务编号
            QFilter largeNumFilter = new QFilter(NUMBER, ">", lastRecond.getString(TASKNO));
            // Both halves are sorted by number ascending and joined with the later tasks first;
            // the two filters split the enabled tasks without overlap, so each task appears once.
            QFilter lessEqNumFilter = new QFilter(NUMBER, "<=", lastRecond.getString(TASKNO));
            List<DynamicObject> laterTasks = QueryServiceHelper.query(BD_DATACHECKTASK, "number,appid,plugin,name,cloudid",
                    new QFilter[]{largeNumFilter, statusFilter}, "number");
            List<DynamicObject> earlierTasks = QueryServiceHelper.query(BD_DATACHECKTASK, "number,appid,plugin,name,cloudid",
                    new QFilter[]{lessEqNumFilter, statusFilter}, "number");
            list.addAll(laterTasks);
            list.addAll(earlierTasks);
        }else{
            list = QueryServiceHelper.query(BD_DATACHECKTASK, "number,appid,plugin,name,cloudid",
                    new QFilter[] { statusFilter }, "number");
        }

        return list;
    }

    private static DynamicObject getLastRecond(){
        // Reads the newest record by createtime, one row only; returns null when the table is
        // empty, which sends sortTask to the plain order.
        List<DynamicObject> list = QueryServiceHelper.query(BD_DATACHECKRECORD, TASKNO, null, " createtime desc", 1);
        if (EmptyUtil.isNoEmpty(list)) {
            return list.get(0);
        }
        return null;
    }

    private static DynamicObject getLastTask(){
        QFilter statusFilter = new QFilter("enable", "=", "1");//过滤禁用的任务
        // Returns the highest number among enabled tasks, or null if there are none.
        List<DynamicObject> list = QueryServiceHelper.query(BD_DATACHECKTASK, NUMBER, new QFilter[]{statusFilter},
                "number desc", 1);
        if(!list.isEmpty() && list.size() > 0){
            return list.get(0);
        }
        return null;
    }

    //获取参数表信息
    private static HashMap<String, Object> getParameters(){
        HashMap<String, Object> map = new HashMap<>(16);
        // Only the most recently modified parameter row is read; with no row the map stays empty,
        // so callers check isEmpty before reading phone or stoptime.
        DynamicObjectCollection collections = QueryServiceHelper.query("bd_checkdata_parameter", "phone,stoptime",
                null, "modifydate desc", 1);
        if(!collections.isEmpty()){
            DynamicObject object = collections.get(0);
            map.put(PHONE, object.get(PHONE));
            map.put("stoptime", object.get("stoptime"));
        }
        return map;
    }

    private static void sendSmsMsg(String result, Long userId, String type){
        // Builds a message for one user, and the type argument is set as the notify type. The
        // title and tag text come from ResManager under bos-ext-fi.
        MessageInfo info = new MessageInfo();
        info.setTitle(ResManager.loadKDString("数据检查有问题", "FIDataCheckUtil_1", "bos-ext-fi",
                new Object[0]));
        StringBuilder sb = new StringBuilder();
        sb.append(result);
        info.setContent(sb.toString());
        List<Long> userIds = new ArrayList<>(16);
        userIds.add(userId);
        info.setUserIds(userIds);
        info.setType("message");
        ILocaleString messageTag = new LocaleString();
        messageTag.setLocaleValue_en("bec");
        messageTag.setLocaleValue_zh_CN(ResManager.loadKDString("紧急",
                "FIDataCheckUtil_2", "bos-ext-fi", new Object[0]));
        info.setMessageTag(messageTag);
        info.setNotifyType(type);
        MessageCenterServiceHelper.sendMessage(info);

    }

    private static DynamicObject getTask(String number){
        // Looks up the task by number among enabled tasks only and returns the first match, or
        // null if there is none.
        QFilter numberFilter = new QFilter("number", "=", number);
        QFilter statusFilter = new QFilter("enable", "=", "1");//过滤禁用的任务
        List<DynamicObject> list = QueryServiceHelper.query(BD_DATACHECKTASK, "name,phone",
                new QFilter[]{numberFilter, statusFilter});
        if(!list.isEmpty() && list.size() > 0){
            return list.get(0);
        }
        return null;
    }
}
