/*
 * Blocks cancelling receipt of a receiving bill when its receiving type biztype is
 * SETTLCENTER_COLLECT and a linked record shows a received bill number. The validator finds the
 * ifm_rectransbill whose sourcebillid is the bill's primary key. It then finds the bei_intelrec
 * whose sourcebillid is that record's id. An error is raised when that record's recedbillnumber is
 * not empty.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.util.StringUtils;

/**
 * @Description:收款单取消收款校验器——结算中心代收的收款单，若关联的内部账户收款已入账，则不允许取消收款
 **/
public class RecBillCancelRecForIfmValidator extends AbstractValidator {

    @Override
    public void validate() {
        for(ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            // The receiving type must be set, since its biztype is read without a null check.
            if(info.getDynamicObject("receivingtype").get("biztype").equals(PayAndRecBizTypeEnum.SETTLCENTER_COLLECT.getValue())) {
                QFilter qFilter = new QFilter("sourcebillid", "=", info.getPkValue());
                DynamicObjectCollection recTransBillRecords = QueryServiceHelper.query("ifm_rectransbill",
                        "id", new QFilter[]{qFilter});
                if(recTransBillRecords.size() > 0) {
                    // Only the first record returned at each step is examined, and any others are
                    // ignored.
                    Object recTransPkValue = recTransBillRecords.get(0).get("id");
                    QFilter transDetailFilter = new QFilter("sourcebillid", "=", recTransPkValue);
                    DynamicObjectCollection transDetailRecords = QueryServiceHelper.query("bei_intelrec",
                            "id,recedbillnumber", new QFilter[]{transDetailFilter});
                    if(transDetailRecords.size() > 0) {
                        String recedBillNumber = transDetailRecords.get(0).get("recedbillnumber").toString();
                        if(StringUtils.isNotEmpty(recedBillNumber)) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("请联系成员企业取消内部账户收款。", "RecBillCancelRecForIfmValidator_0", "fi-cas-opplugin"));
                        }
                    }
                }
            }
        }
    }
}
