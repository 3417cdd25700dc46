/*
 * Holds the single-letter codes A to E for reconciliation checks, and turns a code into either a
 * localized tip explaining the outcome or a short status label.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 对账结果枚举
 **/
public enum CheckResultEnum {
    //实际值为缩写字母
    RESULT_A("A"),
    RESULT_B("B"),
    RESULT_C("C"),
    RESULT_D("D"),
    RESULT_E("E");

    private String result = null;

    private String tips = null;

    private String descript = null;

    CheckResultEnum(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }

    public String getTips() {
        return tips;
    }

    public String getDescript() {
        return descript;
    }

    /**
     * Looks the message up by the raw letter rather than by constant, so callers can pass a stored
     * code. A null argument makes the String switch throw NullPointerException, and unknown
     * letters give an empty string. A and B describe failed checks, C and D successful ones, and E
     * asks for the first balance to be entered by hand.
     */
    public static String getTipByResult(String result) {
        switch (result) {
            case "A":
                return ResManager.loadKDString("完整性校验失败，对账单记录可能存在缺失，请检查更新重新上传文件。", "CheckResultEnum_0", "fi-cas-common");
            case "B":
                return ResManager.loadKDString("系统首日余额与文件首日余额不一致，可能有开始日期前对账单未导入，请检查更新重新上传文件。", "CheckResultEnum_1", "fi-cas-common");
            case "C":
                return ResManager.loadKDString("正常：导入时按对账单文件的余额导入。", "CheckResultEnum_2", "fi-cas-common");
            case "D":
                return ResManager.loadKDString("正常：导入对账单记录时，保存为对账单余额（计算之后进行覆盖）。", "CheckResultEnum_3", "fi-cas-common");
            case "E":
                return ResManager.loadKDString("系统首笔余额为空，请进行需要人工输入。", "CheckResultEnum_4", "fi-cas-common");
            default:
                return "";
        }
    }

    /**
     * Returns a short label for each letter. A and B share the failure wording under separate
     * resource keys, as do C and D for success.
     */
    public static String getDescByResult(String result) {
        switch (result) {
            case "A":
                return ResManager.loadKDString("校验失败", "CheckResultEnum_5", "fi-cas-common");
            case "B":
                return ResManager.loadKDString("校验失败", "CheckResultEnum_6", "fi-cas-common");
            case "C":
                return ResManager.loadKDString("校验成功", "CheckResultEnum_7", "fi-cas-common");
            case "D":
                return ResManager.loadKDString("校验成功", "CheckResultEnum_8", "fi-cas-common");
            case "E":
                return ResManager.loadKDString("输入首笔余额", "CheckResultEnum_9", "fi-cas-common");
            default:
                return "";
        }
    }
}
