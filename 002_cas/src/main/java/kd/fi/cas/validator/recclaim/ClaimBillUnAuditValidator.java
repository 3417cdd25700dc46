/*
 * Validates claim bills before unaudit. It first collects the claimno of every entity and runs one
 * query that maps each notification billno to its claimstatus. It then checks each entity's bill
 * status, handle status and claim type against the mapped notification status. Appeal claims also
 * trigger a per-entity query for other claim bills under the same notification, and every failure
 * is added as an error while checking continues.
 */
package kd.fi.cas.validator.recclaim;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ClaimHandleStatusEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.ClaimTypeEnum;
import kd.fi.cas.util.EmptyUtil;

/**
 * 描述: 反审核
 */
public class ClaimBillUnAuditValidator extends AbstractValidator {

    /**
     * The status map is filled before the per-entity loop, so the notification table is queried
     * once for the whole batch.
     */
    @Override
    public void validate() {
        //获取校验单据数据包
        Set<String> claimNoSet = Arrays.stream(this.dataEntities).map(dataEntity -> {

            DynamicObject claimDataObj = dataEntity.getDataEntity();
            return claimDataObj.getString("claimno");
        }).collect(Collectors.toSet());
        // Keyed by notification billno; if the query returns duplicate billnos, the last row read
        // wins.
        Map<String, String> billNo_claimStatus = new HashMap<>(10);
        QFilter billnoQf = new QFilter("billno", QCP.in, claimNoSet);
        DataSet ds = QueryServiceHelper.queryDataSet("queryClaimCenterBill", "cas_claimcenterbill", "id,billno,claimstatus", new QFilter[]{billnoQf},null);
        try{
            while (ds.hasNext()){
                Row row = ds.next();
                billNo_claimStatus.put(row.getString("billno"), row.getString("claimstatus"));
            }
        }finally {
            // The DataSet is closed in finally, so the query resource is released even if reading
            // a row throws.
            if (ds != null){
                ds.close();
            }
        }
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject claimData = data.getDataEntity();
            //判断是否已审核
            String billstatus = claimData.getString("billstatus");
            // Only the audited status passes; any other status adds an error, but the remaining
            // checks still run.
            if (!BillStatusEnum.AUDIT.getValue().equals(billstatus)) {
                String msg = ResManager.loadKDString("\u53ea\u6709\u5df2\u5ba1\u6838\u7684\u5355\u636e\u624d\u80fd\u6267\u884c\u53cd\u5ba1\u6838\u64cd\u4f5c\u3002",
                        "ClaimBillUnSubmitValidator_0", "fi-cas-opplugin", new Object[0]);
                this.addMessage(data, msg, ErrorLevel.Error);
            }
            //获取对应的通知单
            String claimno = claimData.getString("claimno");
            if (!billNo_claimStatus.containsKey(claimno)){
                String msg = ResManager.loadKDString("\u672a\u627e\u5230\u5bf9\u5e94\u901a\u77e5\u5355\u3002",
                        "ClaimBillUnSubmitValidator_1", "fi-cas-opplugin", new Object[0]);
                this.addMessage(data, msg, ErrorLevel.Error);
            }
            // When no notification was found this is null, so the claim, change and appeal/adjust
            // status checks below also fail for those types.
            String claimstatus = billNo_claimStatus.get(claimno);
            String claimtype = claimData.getString("claimtype");
            String handlestatus = claimData.getString("handlestatus");
            //已确认的认领单无法反审核
            if (StringUtils.equals(handlestatus, ClaimHandleStatusEnum.CLAIMED.getValue())){
                // A handle status equal to the claimed value blocks unaudit whatever the claim
                // type.
                String msg = ResManager.loadKDString("\u5df2\u786e\u8ba4\u7684\u8ba4\u9886\u5355\u65e0\u6cd5\u53cd\u5ba1\u6838\u3002",
                        "ClaimBillUnSubmitValidator_4", "fi-cas-opplugin", new Object[0]);
                this.addMessage(data, msg, ErrorLevel.Error);
            }
            //增加校验，只有认领单状态为“待认领”、“部分认领”、“已认领”，才可进行反审核
            if (StringUtils.equals(claimtype, ClaimTypeEnum.CLAIM.getValue()) && (
                    !ClaimStatusEnum.WAIT.getValue().equals(claimstatus) && !ClaimStatusEnum.PART.getValue().equals(claimstatus)
            &&  !ClaimStatusEnum.CLAIMED.getValue().equals(claimstatus))){
                // Reached for claim-type bills whose notification status is none of wait, part or
                // claimed.
                String msg = ResManager.loadKDString("\u8ba4\u9886\u5355\u72b6\u6001\u5fc5\u987b\u4e3a\u5f85\u8ba4\u9886\u3001\u90e8\u5206\u8ba4\u9886\u6216\u5df2\u8ba4\u9886\u624d\u53ef\u8fdb\u884c\u53cd\u5ba1\u6838\u3002",
                        "ClaimBillUnSubmitValidator_5", "fi-cas-opplugin", new Object[0]);
                this.addMessage(data, msg, ErrorLevel.Error);
            }
            //变更单的话，判断是否通知单变更
            if (StringUtils.equals(claimtype, ClaimTypeEnum.CHANGE.getValue()) &&
                    !ClaimStatusEnum.CHANGE.getValue().equals(claimstatus)){
                // A change claim needs its notification to be in the change status.
                String msg = ResManager.loadKDString("\u53d8\u66f4\u5355\u65e0\u6cd5\u53cd\u5ba1\u6838\uff0c\u56e0\u901a\u77e5\u5355\u672a\u53d8\u66f4\u3002",
                        "ClaimBillUnSubmitValidator_6", "fi-cas-opplugin", new Object[0]);
                this.addMessage(data, msg, ErrorLevel.Error);
            }
            //增加判断，申诉单和调整单时，若通知单不为“申诉中”，则无法反审核
            if ((StringUtils.equals(claimtype, ClaimTypeEnum.APPEAL.getValue()) || StringUtils.equals(claimtype,ClaimTypeEnum.ADJUST.getValue())) &&
                    !ClaimStatusEnum.APPEAL.getValue().equals(claimstatus)){
                // Appeal and adjust claims both need the notification to be in the appeal status.
                String msg = ResManager.loadKDString("\u901a\u77e5\u5355\u4e0d\u4e3a\u201c\u7533\u8bc9\u4e2d\u201d\uff0c\u65e0\u6cd5\u53cd\u5ba1\u6838\u7533\u8bc9\u5355\u6216\u8c03\u6574\u5355\u3002",
                        "ClaimBillUnSubmitValidator_7", "fi-cas-opplugin", new Object[0]);
                this.addMessage(data, msg, ErrorLevel.Error);
            }
            //申诉单：若存在同一通知单下未认领且单据状态为H的认领单，则无法反审核
            if (StringUtils.equals(claimtype, ClaimTypeEnum.APPEAL.getValue())){
                // Looks for claim bills under the same claimno whose handle status is the
                // not-claimed value and whose billstatus is "H".
                QFilter qFilter = new QFilter("claimno", QCP.equals, claimno);
                qFilter.and(new QFilter("handlestatus",QCP.equals,ClaimHandleStatusEnum.NOTCLAIM.getValue()))
                        .and(new QFilter("billstatus",QCP.equals,"H"));
                DynamicObject[] claimbills = BusinessDataServiceHelper.load("cas_claimbill", "id",
                                new QFilter[]{qFilter});
                // Finding even one such bill is enough to block unaudit of the appeal.
                if (EmptyUtil.isNoEmpty(claimbills)){
                    String msg = ResManager.loadKDString("\u7533\u8bc9\u6b63\u5728\u5904\u7406\u4e2d\uff0c\u65e0\u6cd5\u53cd\u5ba1\u6838\u3002\u5982\u6709\u7591\u95ee\uff0c\u8bf7\u8054\u7cfb\u8ba4\u9886\u7ed3\u679c\u786e\u8ba4\u4eba\u5458\u4ee5\u8fdb\u884c\u9a73\u56de\u3002",
                            "ClaimBillUnSubmitValidator_8", "fi-cas-opplugin", new Object[0]);
                    this.addMessage(data, msg, ErrorLevel.Error);
                }

            }
        }
    }
}
