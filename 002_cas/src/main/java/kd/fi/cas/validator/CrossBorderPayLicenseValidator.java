/*
 * Refuses the cross-border bills (iscrosspay true) of the operation when the cross-border license
 * group is not licensed. Other bills are skipped and are never refused here.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 跨境支付许可校验：跨境支付的单据须有跨境支付的产品许可。
 */
public class CrossBorderPayLicenseValidator extends AbstractValidator {

    /**
     * 跨境支付的许可分组
     */
    private static final String CROSS_BORDER_PAY_LICENSE = "cas_crossborderpay";

    @Override
    public void validate() {
        // Null means the license has not been asked yet; once it is set, that one answer holds for
        // every later cross-border bill in this run.
        Boolean licensed = null;
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            if (!dataEntity.getDataEntity().getBoolean("iscrosspay")) {
                continue;
            }
            // Asked once per operation, and only when a cross-border bill is present.
            if (licensed == null) {
                licensed = LicenseServiceHelper.checkLicense(CROSS_BORDER_PAY_LICENSE);
            }
            if (!licensed) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("未获得跨境支付的许可，无法进行跨境支付。",
                        "CrossBorderPayLicenseValidator_0", "fi-cas-opplugin"));
            }
        }
    }
}
