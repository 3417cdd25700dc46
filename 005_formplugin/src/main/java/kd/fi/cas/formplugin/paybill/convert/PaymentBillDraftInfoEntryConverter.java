/*
 * After field mapping from a payment application to a payment bill, copies the application's
 * cas_draftinfo rows into the target bill's cas_draftinfo. A row is copied only when its draft is
 * among the drafts selected in the target's draftbill. Target bills with no selected drafts are
 * skipped, and each copied row is stamped with srcbilltype cas_paybill and srcbillindex "1".
 */
package kd.fi.cas.formplugin.paybill.convert;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 下推时按已选票据带出付款申请的票据信息分录
 */
public class PaymentBillDraftInfoEntryConverter extends AbstractConvertPlugIn {

    private static final Log logger = LogFactory.getLog(PaymentBillDraftInfoEntryConverter.class);

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        String targetEntityNumber = this.getTgtMainType().getName();//目标实体名称
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            //目标数据
            DynamicObject targetBill = billDataEntity.getDataEntity();
            //源数据list
            List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            //源数据id的属性值
            Object pkValue = ((DynamicProperty) e.getFldProperties().get("id")).getValue(srcRows.get(0));
            //查询付款申请单据
            DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(pkValue, MetadataServiceHelper.getDataEntityType("cas_payapplybill"));
            //记录付款申请单编号
            logger.info("PaymentBillDraftInfoEntryConverter is start:{}",sourceBill.getString("billno"));
            //cas_draftinfo 支付申请 票据信息
            DynamicObjectCollection sourceFieldRows = sourceBill.getDynamicObjectCollection("cas_draftinfo");
            //draftbill 付款单票据
            DynamicObjectCollection draftbills = targetBill.getDynamicObjectCollection("draftbill");

            // With no selected drafts there is nothing to match against, so no draft info rows are
            // added for this target.
            if(EmptyUtil.isEmpty(draftbills) || draftbills.size() == 0){
                continue;
            }

            //过滤获取已选票据的id
            Set<Long> draftBillIds = draftbills.stream().filter(v -> v.getDynamicObject("fbasedataid") != null)
                    .map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
            // An empty cas_draftinfo on the application adds nothing, even when drafts are
            // selected.
            if (EmptyUtil.isNoEmpty(sourceFieldRows) && sourceFieldRows.size() > 0) {
                for (DynamicObject sourceFieldRow : sourceFieldRows) {
                    //源数据的票据id
                    long id = sourceFieldRow.getDynamicObject("draftbillinfo").getLong("id");
                    // Rows for unselected drafts are dropped; for example, selected drafts A and B
                    // with application rows A and C copy only row A, and two rows for A would both
                    // be copied.
                    if (!draftBillIds.contains(id)) {
                        continue;
                    }
                    //获取新的分录
                    DynamicObject entry = targetBill.getDynamicObjectCollection("cas_draftinfo").addNew();
                    DynamicObject draftinfo = sourceFieldRow.getDynamicObject("draftbillinfo");
                    BigDecimal transamount = sourceFieldRow.getBigDecimal("transamount");
                    Long draftBillLogId = sourceFieldRow.getLong("draftbilllogid");
                    DynamicObject paybillcurrency = sourceFieldRow.getDynamicObject("paybillcurrency");
                    entry.set("draftbillinfo", draftinfo);
                    entry.set("transamount", transamount);
                    // The log id and currency are copied as they are, including empty values.
                    entry.set("draftbilllogid", draftBillLogId);
                    entry.set("paybillcurrency", paybillcurrency);
                    // Every copied row gets the same fixed source type and index, whatever the
                    // row's position in the application.
                    entry.set("srcbilltype", "cas_paybill");
                    entry.set("srcbillindex","1");
                }
            }
        }
    }
}
