/*
 * Sets isgetreceipt on paid-type bills once the electronic receipt service reports receipts for
 * them. onPreparePropertys always loads billno, billstatus and isgetreceipt, and adds bank and
 * bank-check fields chosen by the entity type name. In the transaction, only bills whose status is
 * PAY, RENOTE or REFUND are kept. Their ids are sent, together with the entity name, to the
 * tmc/bei viewreceipt findReceiptIdByids service. Bills whose id maps to a non-empty set of
 * receipt ids are flagged and saved directly.
 */
package kd.fi.cas.opplugin.receipt;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.SourceBillTypeEnum;

@Deprecated
public class SyncReceiptStatusOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(SyncReceiptStatusOp.class);

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        // Pay and agent-pay bills load the payer account bank and the entry's ebankcheckflag.
        // Receipt bills load accountbank instead. Transfer bills load only the entry-level
        // bankcheckflag, and any other type loads just the three base fields.
        final String entityTypeName = this.billEntityType.getName();
        args.getFieldKeys().add("billno");
        args.getFieldKeys().add("billstatus");
        args.getFieldKeys().add("isgetreceipt");
        if (SourceBillTypeEnum.PAYBILL.getValue().equals(entityTypeName)
                || SourceBillTypeEnum.AGENTPAYBILL.getValue().equals(entityTypeName)) {
            args.getFieldKeys().add("payeracctbank");
            args.getFieldKeys().add("bankcheckentity.ebankcheckflag");
        } else if (SourceBillTypeEnum.RECBILL.getValue().equals(entityTypeName)) {
            args.getFieldKeys().add("accountbank");
            args.getFieldKeys().add("bankcheckentity.ebankcheckflag");
        } else if (SourceBillTypeEnum.TRANSDOWNBILL.getValue().equals(entityTypeName)
                || SourceBillTypeEnum.TRANSUPBILL.getValue().equals(entityTypeName)) {
            args.getFieldKeys().add("entrys.bankcheckflag");
        }
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs args) {
        final String entityTypeName = this.billEntityType.getName();
        // 获取单据集合
        Set<DynamicObject> bills = Arrays.stream(args.getDataEntities()).collect(Collectors.toSet());
        bills = bills.stream().filter(bill -> {
            final String billStatus = bill.getString("billstatus");
            return BillStatusEnum.PAY.getValue().equals(billStatus) ||
                    BillStatusEnum.RENOTE.getValue().equals(billStatus) ||
                    BillStatusEnum.REFUND.getValue().equals(billStatus);
        }).collect(Collectors.toSet());
        // With no bill in a qualifying status, the method logs and returns without calling the
        // service or saving anything.
        if (bills.isEmpty()) {
            logger.warn("SyncReceiptStatusOp billStatus validate fail.");
            return;
        }
        //调用回单服务，查询是否已生成回单
        final Set<Long> pkSet = bills.stream().map(bill -> bill.getLong("id")).collect(Collectors.toSet());
        Object result = null;
        try {
            final long startTime = System.currentTimeMillis();
            // The result is later cast to a map from bill id to a set of receipt ids.
            result = DispatchServiceHelper.invokeBizService("tmc", "bei", "viewreceipt", "findReceiptIdByids",
                    new Object[]{entityTypeName, pkSet});
        } catch (final Exception e) {
            logger.error("beiQueryReceiptService Exception: ", e);
            // Any failure of the remote call is logged and turned into a localized business
            // exception, which fails the operation.
            throw new KDBizException(ResManager.loadKDString("同步电子回单状态异常，请查看日志。",
                    "SyncReceiptStatusOp_1", "fi-cas-opplugin", new Object[0]));
        }
        final Set<Long> getReceiptSet = new HashSet<>(32);
        // A null result leaves every bill unflagged and ends in the empty-set warning below.
        if (result != null) {
            final Map<Long, Set<Long>> receiptMap = (Map<Long, Set<Long>>) result;
            for (final Long id : pkSet) {
                // For ids {10,11,12} and a reply {10:[500], 11:[]}, only bill 10 is flagged; 11
                // has an empty set and 12 is missing.
                if (receiptMap.containsKey(id) && !receiptMap.get(id).isEmpty()) {
                    getReceiptSet.add(id);
                }
            }
        }
        if (!getReceiptSet.isEmpty()) {
            // 过滤掉未获得回单的单据
            bills = bills.stream().filter(bill -> getReceiptSet.contains(bill.getLong("id"))).collect(Collectors.toSet());

            final String billNoStrs = bills.stream().map(bill -> bill.getString("billno")).collect(Collectors.toSet()).toString();

            for (final DynamicObject bill : bills) {
                // 标记为已获取回单
                bill.set("isgetreceipt", true);
            }
            // Saves the filtered bills directly rather than through a further operation, so only
            // bills with receipts are written.
            SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        } else {
            logger.warn("SyncReceiptStatusOp getReceiptSet is empty.");
        }
    }
}
