/*
 * Handles the two steps of a submit that returned warnings. showWarningMsg keeps only
 * warning-level errors and merges their messages per primary key. It stores all bill keys and the
 * warned keys in the page cache, then shows a Yes/No confirm tagged "CONFIRM_WARING_MSG".
 * showWarningMsgConfirmCallBack reads those cache entries back, so it only works after
 * showWarningMsg has stored them. It resubmits either every bill or only the bills without
 * warnings, with warnings switched off, then refreshes the view.
 */
package kd.fi.cas.formplugin.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 提交操作警告提示抽取类
 */
public class WarningMsgHelper {

    /**
     * 提交时显示警告消息
     *
     * @param errorInfos 操作时异常信息
     * @param billNos    单据编码缓存
     * @param pageCache  pagecache缓存
     * @param formView   view缓存
     * @param formPlugin 当前代码所在界面
     */
    public static void showWarningMsg(List<OperateErrorInfo> errorInfos, Map<Object, String> billNos,
                                IPageCache pageCache, IFormView formView, IFormPlugin formPlugin) {
        // Errors of other levels are dropped, so a result with only non-warning errors shows no
        // confirm.
        errorInfos = errorInfos.stream().filter(e -> e.getLevel() == ErrorLevel.Warning).collect(Collectors.toList());
        if (!errorInfos.isEmpty()) {
            String mwarningTitle = ResManager.loadKDString(
                    "有警告消息需要您确认，是否继续？", "AgentPayBillList_26",
                    "fi-cas-formplugin");

            // Several warnings for one bill are joined with newlines into a single entry under
            // that key.
            Map<Object, String> pkToMsgMap = errorInfos.stream()
                    .collect(Collectors.toMap(OperateInfo::getPkValue, OperateInfo::getMessage, (existing, replacement) -> existing + "\n" + replacement));

            // All bill keys are cached, not just the warned ones, so the Yes answer can resubmit
            // the whole batch.
            pageCache.put("submitallpks", SerializationUtils.toJsonString(billNos.keySet()));
            pageCache.put("submitwarningpks", SerializationUtils.toJsonString(pkToMsgMap.keySet()));
            // One warned bill shows its message directly; several are concatenated, each followed
            // by a newline.
            if (pkToMsgMap.size() == 1) {
                formView.showConfirm(mwarningTitle, pkToMsgMap.values().iterator().next(),
                        MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener("CONFIRM_WARING_MSG", formPlugin));
            } else {
                StringBuilder msgs = new StringBuilder();
                for (Map.Entry<Object, String> entry : pkToMsgMap.entrySet()) {
                    msgs.append(entry.getValue()).append("\n");
                }
                formView.showConfirm(mwarningTitle, msgs.toString(), MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener("CONFIRM_WARING_MSG", formPlugin));
            }
        }
    }

    /**
     * 处理警告提示返回
     *
     * @param pageCache  缓存
     * @param formView   view缓存
     * @param entityNumber    当前界面类型
     * @param res      提示框返回
     */
    public static void showWarningMsgConfirmCallBack(IPageCache pageCache, IFormView formView,
                                               String entityNumber, MessageBoxResult res) {
        String allPksCache = pageCache.get("submitallpks");
        List<Object> allPks = SerializationUtils.fromJsonStringToList(allPksCache, Object.class);

        OperateOption op = OperateOption.create();
        // Setting showwarnmsg to false makes the repeated submit skip the warning prompt.
        op.setVariableValue("showwarnmsg", "false");
        OperationResult opResult = null;
        if (MessageBoxResult.Yes.equals(res) && EmptyUtil.isNoEmpty(allPks)) {
            // Keys coming back from JSON are converted to Long, so every cached key must be
            // numeric text.
            allPks = parseLongList(allPks);
            opResult = OperationServiceHelper.executeOperate("submit", entityNumber, allPks.toArray(), op);
        } else if (MessageBoxResult.No.equals(res)) {
            String submitWarningPksCache = pageCache.get("submitwarningpks");
            List<Object> submitWarningPks = SerializationUtils.fromJsonStringToList(submitWarningPksCache, Object.class);
             // For example, all keys [1001, 1002] with warned [1002] leave ["1001"], which is
             // submitted as 1001L.
             List<Object> successPks = removeWarningPks(allPks, submitWarningPks);
            if (!successPks.isEmpty()) {
                successPks =parseLongList(successPks);
                opResult = OperationServiceHelper.executeOperate("submit", entityNumber, successPks.toArray(), op);
            }
        }
        if (null != opResult) {
            if (opResult.isSuccess()) {
                formView.showSuccessNotification(ResManager.loadKDString("提交成功。",
                        "AgentPayBillList_14", "fi-cas-formplugin"));
            } else {
                formView.showOperationResult(opResult);
            }
        }
        // The refresh runs for every answer, including one that submitted nothing.
        formView.invokeOperation("refresh");
    }

    private static List<Object> parseLongList(List<Object> allPks) {
        return allPks.stream()
                .map(v -> Long.parseLong(v.toString()))
                .collect(Collectors.toList());
    }

    private static List<Object> removeWarningPks(List<Object> allPks, List<Object> submitWarningPks) {
        // Both key sets are compared as strings, and the returned list follows HashSet order, not
        // the original bill order.
        Set<Object> pkSet = allPks.stream().map(v->v.toString()).collect(Collectors.toSet());
        Set<Object> warningPkSet = new HashSet<>(submitWarningPks);
        // Both pk sets are turned into strings before removal, so numeric and string entries
        // from JSON are matched alike.
        warningPkSet = warningPkSet.stream().map(v->v.toString()).collect(Collectors.toSet());

        // 去掉allPks中与submitWarningpks相同的元素
        pkSet.removeAll(warningPkSet);

        // 转回List
        return new ArrayList<>(pkSet);
    }
}
