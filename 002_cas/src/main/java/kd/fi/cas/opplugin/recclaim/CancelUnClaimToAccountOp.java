/*
 * Cancels the unclaimed-to-account state of claim notice bills. Each notice has isunclaim cleared.
 * Receipts made from the notice that are still in save status are found, their transaction details
 * are written back, and they are deleted without validation. A notice with receipt business type
 * and partconfirmflag set deletes only those receipts that are themselves flagged isunclaim; every
 * other notice deletes all of its matching receipts. All notices are saved before any receipt is
 * deleted.
 */
package kd.fi.cas.opplugin.recclaim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.RecClaimBillHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.BusinessTypeEnum;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.recclaim.CancelUnClaimToAccountValidator;

public class CancelUnClaimToAccountOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        List<String> lst = args.getFieldKeys();
        lst.add("isunclaim");
        lst.add("billno");
        lst.add("billno"); //编号
        lst.add("sourceid"); //来源单据id
        lst.add("businesstype"); //业务类型
        lst.add("partconfirmflag"); //部分确认标志
        lst.add("isunclaim"); //是否认领状态
        lst.add("e_handlestatus"); //明细-处理状态
        lst.add("e_confirmed"); //明细-确认关联
        lst.add("unclaimamount"); //待确认|认领|关闭金额
        lst.add("e_billstatus");//明细-单据状态
        lst.add("e_actamt");//明细-账户实收金额
        lst.add("reamount");//明细-实收金额
        lst.add("org"); //组织
        lst.add("partconfirm"); //是否部分确认关联
        lst.add("confirmedamount");//待确认|认领金额
        lst.add("confirmamount");//确认|认领金额
        lst.add("unconfirmamount"); //待认领|确认金额
    }

    /**
     * 添加服务端校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new CancelUnClaimToAccountValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 获取所有认领通知单id
        List<Object> claimNoticeIdList = Arrays.stream(e.getDataEntities()).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        // 通过 部分确认标志 支持部分确认的收款单 和 非部分确认的认领通知单
        Map<String, List<DynamicObject>> partConfirmClaimGroupMap = Arrays.stream(e.getDataEntities()).
                collect(Collectors.groupingBy(data -> {
                    // Example: businesstype equal to the REC value with partconfirmflag true goes
                    // to "partConfirm". REC with the flag false, or any other business type, goes
                    // to "confirm".
                    if (StringUtils.equals(data.getString("businesstype"), BusinessTypeEnum.REC.getValue()) && data.getBoolean("partconfirmflag")) {
                        return "partConfirm";
                    }
                    return "confirm";
                }));
        // 组装收款单查询条件
        QFilter qFilter = new QFilter("sourcebillid", "in", claimNoticeIdList)
                .and(new QFilter("sourcebilltype", "=", "cas_claimcenterbill").and(new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue())));
        // 查询来源为认领通知单的暂存收款单
        DynamicObject[] recBills = BusinessDataServiceHelper.load("cas_recbill",
                "id,billstatus,sourcebillid,sourcebilltype,billno,isunclaim,actrecamt",
                new QFilter[]{qFilter});
        // 按照 认领通知单id 分组的收款单
        Map<Long, List<DynamicObject>> recBillGroupMap = Arrays.stream(recBills).collect(Collectors.groupingBy(o -> o.getLong("sourcebillid")));
        // 存放关联删除的收款单
        Set<DynamicObject> relaRecSet = new HashSet<>(16);
        // 存放需要更新的认领通知单
        Set<DynamicObject> updateClaimNoticeSet = new HashSet<>(8);
        // 非部分确认
        List<DynamicObject> claimNoticeList = partConfirmClaimGroupMap.getOrDefault("confirm", new ArrayList<>(0));
        // In this group every save-status receipt found for the notice is queued for deletion,
        // with no check on the receipt's own isunclaim.
        if (EmptyUtil.isNoEmpty(claimNoticeList)) {
            for (DynamicObject claimNotice : claimNoticeList) {
                // 清除未认领标记
                claimNotice.set("isunclaim", false);
                // 查询关联收款单,关联删除
                List<DynamicObject> relaRecList = recBillGroupMap.get(claimNotice.getLong("id"));
                if (EmptyUtil.isNoEmpty(relaRecList)) {
                    relaRecSet.addAll(relaRecList);
                }
                updateClaimNoticeSet.add(claimNotice);
            }
        }
        List<DynamicObject> partConfirmNoticeList = partConfirmClaimGroupMap.getOrDefault("partConfirm", new ArrayList<>(0));
        if (EmptyUtil.isNoEmpty(partConfirmNoticeList)) {
            for (DynamicObject claimNotice : partConfirmNoticeList) {
                claimNotice.set("isunclaim", false);
                // 查询关联收款单,关联删除
                List<DynamicObject> relaRecList = recBillGroupMap.get(claimNotice.getLong("id"));
                if (EmptyUtil.isNoEmpty(relaRecList)) {
                    // Only receipts still flagged isunclaim are kept. Example: a notice with three
                    // save-status receipts, one of them flagged, queues just that one receipt.
                    relaRecList = relaRecList.stream().filter(relaRec -> relaRec.getBoolean("isunclaim")).collect(Collectors.toList());
                    if (EmptyUtil.isNoEmpty(relaRecList)) {
                        relaRecSet.addAll(relaRecList);
                    }
                }
                // The notice is saved even when no receipt was queued for it.
                updateClaimNoticeSet.add(claimNotice);
            }
        }
        // Notices are saved here for both groups. This happens before any receipt is deleted and
        // also when the receipt set is empty.
        SaveServiceHelper.save(updateClaimNoticeSet.toArray(new DynamicObject[]{}));
        if (EmptyUtil.isNoEmpty(relaRecSet)){
            // The write-back runs on the loaded receipts before they are deleted, while their data
            // is still there.
            RecClaimBillHelper.writeBackTransDetail(relaRecSet.toArray(new DynamicObject[]{}), false);
            // 组装待删除收款单id 并删除
            List<Object> ids = relaRecSet.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            // The platform "deletenotvalidate" operation is used on cas_recbill with a new empty
            // option, so the ids are passed as primary keys.
            OperateServiceHelper.execOperate("deletenotvalidate", "cas_recbill", ids.toArray(), OperateOption.create());
        }
    }
}
