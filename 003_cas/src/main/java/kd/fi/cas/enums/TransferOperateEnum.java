/*
 * Defines the push-down operations for transfer applications; the codes "save" and "submit" name
 * the operations to run. The instance getName passes the constant's code to the static lookup for
 * a localized label.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 调拨申请下推操作
 */
public enum TransferOperateEnum {
    /** 保存调拨申请 */
    SAVE_TRANSFER_APPLY("save"),
    /** 提交调拨申请 */
    SUBMIT_TRANSFER_APPLY("submit");

    private final String value;

    TransferOperateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return getName(value);
    }

    /**
     * 按值取名称，未知值返回空串
     */
    public static String getName(String value) {
        if ("save".equals(value)) {
            return ResManager.loadKDString("保存调拨申请", "TransferOperateEnum_0", "fi-cas-common");
        }
        if ("submit".equals(value)) {
            return ResManager.loadKDString("提交调拨申请", "TransferOperateEnum_1", "fi-cas-common");
        }
        // Null or any code other than "save" and "submit" returns the empty string.
        return "";
    }
}
