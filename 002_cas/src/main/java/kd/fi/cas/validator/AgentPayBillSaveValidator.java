/*
 * Asks CheckPayOrRecPeriodByDate for a pass or fail verdict per bill id, using the "agent" and "C"
 * arguments, and adds the BIZDATE_BEFORE_CURRENTPERIOD message at error level for each bill that
 * fails.
 */
package kd.fi.cas.validator;

import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.fi.cas.business.check.CheckPayOrRecPeriodByDate;
import kd.fi.cas.business.errorcode.AgentPayErrorCode;

public class AgentPayBillSaveValidator extends AbstractValidator {
    @Override
    public void validate() {

        Map<Long, Boolean> map;
        // key:单据id，value:校验是否通过
        map = CheckPayOrRecPeriodByDate.checkByBusiness("agent", "C", dataEntities);
        AgentPayErrorCode agentPayErrorCode = new AgentPayErrorCode();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Bills whose id is missing from the map are not checked at all and pass.
            if(!map.isEmpty() && map.containsKey(dataEntity.getDataEntity().getLong("id"))){
                Boolean check = map.get(dataEntity.getDataEntity().getLong("id"));
                if(!check){
                    // 不通过
                    exceptionProcess(dataEntity, new KDBizException(agentPayErrorCode.BIZDATE_BEFORE_CURRENTPERIOD()), ErrorLevel.Error);
                }
            }
        }
    }

    /**
     * 添加异常提示信息
     *
     * @param data     DataEntity，一行数据对应一个DataEntity
     * @param e        异常信息对象
     * @param logLevel ErrorLevel，异常级别对象
     */
    protected void exceptionProcess(ExtendedDataEntity data, Exception e, ErrorLevel logLevel) {
        // The exception only carries the message and is never thrown; besides the per-bill
        // message, the whole validation result is marked failed.
        addMessage(data, e.getMessage(), logLevel);
        // 设置整体校验结果为失败
        getValidateResult().setSuccess(false);
    }
}
