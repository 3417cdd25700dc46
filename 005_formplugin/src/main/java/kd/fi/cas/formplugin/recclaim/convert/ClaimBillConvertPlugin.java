/*
 * Sets the claim type of each target bill pushed from a claim bill after field mapping. For each
 * target bill it reloads the source claim bill using the id of its first source row. It derives
 * the claim type from that bill's billstatus and claimstatus. It then writes the claim type, the
 * source id and the current date onto the target.
 */
package kd.fi.cas.formplugin.recclaim.convert;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.ClaimTypeEnum;

/**
 * @Description 认领单下推插件：根据源认领单状态设置认领类型
 */
public class ClaimBillConvertPlugin extends AbstractConvertPlugIn {
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);

        //目标单实体标识
        String targetEntityNumber = this.getTgtMainType().getName();

        //目标单单据对象
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        for(ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject targetBill = billDataEntity.getDataEntity();

            //获取源单数据
            List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");

            Object pkValue;
            // If neither condition below matches, the empty string stays and is written to the
            // target as the claim type.
            String claimtype = "";

            // Only the first source row is used; the id is read through the "id" field property of
            // the mapping.
            pkValue = e.getFldProperties().get("id").getValue(srcRows.get(0));

            String properties = "claimtype,billstatus,claimstatus";
            // Only claimtype, billstatus and claimstatus are loaded, filtered by the single source
            // id.
            DynamicObject[] claimbills = BusinessDataServiceHelper.load("cas_claimbill",properties,new QFilter[]{new QFilter("id", "=", Long.valueOf(pkValue.toString()))});
            DynamicObject claimBill = claimbills[0];

            // Because && binds tighter than ||, a CLAIMED claim status gives CHANGE whatever the
            // billstatus. SURE, CHANGE or PART give CHANGE only together with billstatus "C".
            if (StringUtils.equals("C",claimBill.getString("billstatus"))
                    && ( StringUtils.equals(ClaimStatusEnum.SURE.getValue(),claimBill.getString("claimstatus"))
                    || StringUtils.equals(ClaimStatusEnum.CHANGE.getValue(),claimBill.getString("claimstatus"))
                    || StringUtils.equals(ClaimStatusEnum.PART.getValue(),claimBill.getString("claimstatus")))
                ||  StringUtils.equals(ClaimStatusEnum.CLAIMED.getValue(),claimBill.getString("claimstatus"))
            ){
                claimtype = ClaimTypeEnum.CHANGE.getValue();
            }
            // This check runs after the first one, so when it matches, ADJUST replaces any CHANGE
            // set above.
            if (StringUtils.equals("H",claimBill.getString("billstatus"))
                    && StringUtils.equals(ClaimStatusEnum.APPEAL.getValue(),claimBill.getString("claimstatus"))){
                claimtype = ClaimTypeEnum.ADJUST.getValue();

            }

            targetBill.set("claimtype", claimtype);
            targetBill.set("sourceclaimid", pkValue);
            // bizdate is set to the current time, not copied from the source.
            targetBill.set("bizdate",new Date());
        }
    }
}
