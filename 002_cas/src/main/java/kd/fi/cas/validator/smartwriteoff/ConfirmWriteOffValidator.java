/*
 * Checks the result ids that the operation option passes in before write-off is generated from
 * automatic write-off results. It loads the chosen cas_autowriteoffresult records and takes from
 * each the entry that points at a transaction detail. It rejects the whole selection by throwing
 * KDBizException if any result is already matched, if two results point at the same transaction
 * detail number, or if any of those details has a write-off status other than "A" or empty.
 * Nothing is checked when the option has no selectedRowsData variable.
 */
package kd.fi.cas.validator.smartwriteoff;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cas.enums.ResultSaveAutoMatchStatus;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 智能核销-生成核销校验器
 */
public class ConfirmWriteOffValidator extends AbstractValidator {
    @Override
    public void validate() {
        if (getOption().containsVariable("selectedRowsData")) {
            // 检查参数表单参数是否可以查询出数据
            String selectedRowsDatas = getOption().getVariableValue("selectedRowsData");
            // The variable holds a comma-separated list of primary keys, and each key is later
            // parsed with Long.valueOf.
            String[] selectedPkDatas = selectedRowsDatas.split(",");
            if (CasHelper.isEmpty(selectedRowsDatas) || selectedPkDatas.length == 0) {
                // 请选择数据行。
                throw new KDBizException(ResManager.loadKDString("请选择数据行。", "ConfirmWriteOffValidator_0", "fi-cas-opplugin"));
            }
            // 查询所选的数据
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("cas_autowriteoffresult");
            List<Long> selectedPkDatasNew = Arrays.stream(selectedPkDatas).map(Long::valueOf).collect(Collectors.toList());
            DynamicObject[] objs = BusinessDataServiceHelper.load(selectedPkDatasNew.toArray(), mainEntityType);
            // exitTrades holds each detail number seen so far, and a number met a second time goes
            // into repDetailBillNo. Results with numbers T1, T2, T1 leave repDetailBillNo as {T1},
            // so the message reports a count of 1.
            Set<String> exitTrades = new HashSet<>(objs.length);
            Set<String> repDetailBillNo = new HashSet<>(16);
            List<Long> detailBillIdList = new ArrayList<>(objs.length);
            for (DynamicObject obj : objs) {
                DynamicObjectCollection entryColl = obj.getDynamicObjectCollection("entryentity");
                DynamicObject record = entryColl.stream().filter(item -> "bei_transdetail_cas".equals(item.get("record"))).findFirst().get();
                String detailBillNo = record.getString("num");
                Long detailBillId = record.getLong("billid");
                detailBillIdList.add(detailBillId);
                if (exitTrades.contains(detailBillNo)) {
                    repDetailBillNo.add(detailBillNo);
                }
                exitTrades.add(detailBillNo);
                // 如果核销状态为已核销
                if (ResultSaveAutoMatchStatus.AlMATCH.getValue().equals(obj.get("matchstatus"))) {
                    // 选择的记录中包含已核销的记录，请重新选择。
                    throw new KDBizException(ResManager.loadKDString("选择的记录中包含已核销的记录，请重新选择。", "ConfirmWriteOffValidator_1", "fi-cas-opplugin"));
                }
            }
            if (repDetailBillNo.size() > 0) {
                // 选择的记录中包含%1$s条交易明细记录（交易明细单据编号：%2$s）核销了多个不同类型的业务单据，请重新选择。
                throw new KDBizException(String.format(ResManager.loadKDString("选择的记录中包含%1$s条交易明细记录（交易明细单据编号：%2$s）核销了多个不同类型的业务单据，请重新选择。", "ConfirmWriteOffValidator_2", "fi-cas-opplugin"), repDetailBillNo.size(), String.join(",", repDetailBillNo)));
            }
            // Details are loaded again by billid from bei_transdetail_cas, so the status checked
            // is the one held on the detail bill itself.
            DynamicObject[] detailArr = BusinessDataServiceHelper.load(detailBillIdList.toArray(), MetadataServiceHelper.getDataEntityType("bei_transdetail_cas"));
            List<DynamicObject> smartMatchList = Arrays.stream(detailArr).filter(item -> !"A".equals(item.getString("writeoffstatus")) && !EmptyUtil.isEmpty(item.getString("writeoffstatus"))).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(smartMatchList)) {
                List<String> billNoList = smartMatchList.stream().map(item -> item.getString("billno")).collect(Collectors.toList());
                throw new KDBizException(String.format(ResManager.loadKDString("交易明细（交易明细单据编号：%s）核销状态不是“未核销”，请重新选择。", "ConfirmWriteOffValidator_3", "fi-cas-opplugin"), String.join(",", billNoList)));
            }
        }

    }
}
