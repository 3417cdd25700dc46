/*
 * Fills the "sbilltype" of payment change bills from their source bills. Each change bill's
 * "sourcetype" routes its "sourcebillid" into one of three id lists: payment apply, payment, or
 * agent pay. The source bills are loaded with one query per list. Each change bill whose sbilltype
 * is empty is then matched to its source by primary key and given a type derived from the source's
 * bill type. setSBillTypeForSave first marks the loaded payment and agent pay sources as changing
 * through direct SQL. For payment changes on bills with a different currency, it also copies the
 * source currency.
 */
package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.consts.AgentPayBillModel;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.ChangeStatusEnum;
import kd.fi.cas.enums.ChgTypeEnum;
import kd.fi.cas.enums.SBillTypeEnum;
import kd.fi.cas.util.EmptyUtil;

public class SBillTypeHelper {

    private static Log logger = LogFactory.getLog(SBillTypeHelper.class);

    /**
     * 更新源单变更状态
     */
    private static final String SQL_UPDATE_AGPAYBILL = "update t_cas_agentpaybill_e set fchangestatus = ? where fid = ? and fchangestatus in('unchange','changing','changed')";
    /**
     * Both statements touch a row only while its change status is one of the three listed values.
     * Any other status updates zero rows, which updateBill treats as a failure.
     */
    private static final String SQL_UPDATE_PAYMENTBILL = "update t_cas_paymentbill_e set fchangestatus = ? where fid = ? and fchangestatus in('unchange','changing','changed')";

    public static void setSBillType(DynamicObject[] payChgBills) {
        List<Long> payApplyBillIds = new ArrayList<>();
        List<Long> paymentBillIds = new ArrayList<>();
        List<Long> agentPayBillIds = new ArrayList<>();
        splitDifList(payChgBills, payApplyBillIds, paymentBillIds, agentPayBillIds);

        // Payment apply bills need only their id, since any match gives the same type. The other
        // two sources need "billtype" for the mapping.
        DynamicObject[] payApplyBills = BusinessDataServiceHelper.load("cas_payapplybill", "id", new QFilter("id", QCP.in, payApplyBillIds).toArray());
        DynamicObject[] paymentBills = BusinessDataServiceHelper.load("cas_paybill", "billtype", new QFilter("id", QCP.in, paymentBillIds).toArray());
        DynamicObject[] agentPayBills = BusinessDataServiceHelper.load("cas_agentpaybill", "billtype", new QFilter("id", QCP.in, agentPayBillIds).toArray());

        // Matching uses only the id, not the source type. If an id appears in more than one loaded
        // set, the last loop to match sets the value.
        for (DynamicObject payChgBill : payChgBills) {
            // A sbilltype that already has a value is never overwritten.
            if (!StringUtils.isNotEmpty(payChgBill.getString("sbilltype"))) {
                for (DynamicObject payApplyBill : payApplyBills) {
                    // 付款申请单
                    if (Objects.equals(payChgBill.get("sourcebillid"), payApplyBill.getPkValue())) {
                        payChgBill.set("sbilltype", SBillTypeEnum.PAY_APPLY.getValue());
                    }
                }
                for (DynamicObject paymentBill : paymentBills) {
                    // 付款单
                    if (Objects.equals(payChgBill.get("sourcebillid"), paymentBill.getPkValue())) {
                        setPaymentBillSBillType(payChgBill, paymentBill);
                    }
                }
                for (DynamicObject agentPayBill : agentPayBills) {
                    // 代发单
                    if (Objects.equals(payChgBill.get("sourcebillid"), agentPayBill.getPkValue())) {
                        setAgentPayBillSBillType(payChgBill, agentPayBill);
                    }
                }
            }
        }
    }

    /**
     * A change bill with any other source type, or none, adds no id, so its sbilltype stays empty.
     */
    private static void splitDifList(DynamicObject[] payChgBills, List<Long> payApplyBillIds, List<Long> paymentBillIds, List<Long> agentPayBillIds){
        for (DynamicObject payChgBill : payChgBills) {
            String sourceType = payChgBill.getString("sourcetype");
            if (Objects.equals(sourceType, "cas_payapplybill")) {
                payApplyBillIds.add(payChgBill.getLong("sourcebillid"));
            } else if (Objects.equals(sourceType, "cas_paybill")) {
                paymentBillIds.add(payChgBill.getLong("sourcebillid"));
            } else if (Objects.equals(sourceType, "cas_agentpaybill")) {
                agentPayBillIds.add(payChgBill.getLong("sourcebillid"));
            }
        }
    }

    /**
     * Runs one update per bill and throws KDBizException, formatted with that bill's "billno", at
     * the first update that changes no row. Updates made before that point have already been
     * issued. An empty or null array does nothing.
     */
    private static void updateBill(DynamicObject[] paymentBills, String sql, String changeStaus){
        if (EmptyUtil.isNoEmpty(paymentBills)) {
            for (DynamicObject paymentBill : paymentBills) {
                Long billId = paymentBill.getLong("id");
                int result = DB.update(DBRouteConst.cas, sql, new Object[]{changeStaus, billId });
                logger.info("update bill sql:{}, result:{},billId:{}", sql, result, billId);
                if (result < 1) {
                    throw new KDBizException(String.format(ResManager.loadKDString("源代发单%1$s更新变更状态不成功，请重试。", "PaySureRecChgOp_1", "fi-cas-opplugin",new Object[0]), paymentBill.getString("billno")));
                }
            }
        }
    }

    /**
     *  根据源单据区分出源单类型分别设置sbilltype
     * @param payChgBills
     */
    public static void setSBillTypeForSave(DynamicObject[] payChgBills) {
        List<Long> payApplyBillIds = new ArrayList<>();
        List<Long> paymentBillIds = new ArrayList<>();
        List<Long> agentPayBillIds = new ArrayList<>();
        splitDifList(payChgBills, payApplyBillIds, paymentBillIds, agentPayBillIds);

        DynamicObject[] payApplyBills = BusinessDataServiceHelper.load("cas_payapplybill", "id", new QFilter("id", QCP.in, payApplyBillIds).toArray());
        // The extra fields serve the update error message and the currency copy below.
        DynamicObject[] paymentBills = BusinessDataServiceHelper.load("cas_paybill", "id,billtype,changestatus,billno,isdiffcur,currency,dpcurrency", new QFilter("id", QCP.in, paymentBillIds).toArray());
        DynamicObject[] agentPayBills = BusinessDataServiceHelper.load("cas_agentpaybill", "id,billtype,changestatus,billno", new QFilter("id", QCP.in, agentPayBillIds).toArray());

        // 修改源单变更状态为变更中
        String changeStaus = ChangeStatusEnum.CHANGING.getValue();
        // Status updates run before any sbilltype is set. They cover every loaded source bill,
        // even when the change bill's sbilltype is already filled.
        updateBill(paymentBills, SQL_UPDATE_PAYMENTBILL, changeStaus);
        updateBill(agentPayBills, SQL_UPDATE_AGPAYBILL, changeStaus);

        for (DynamicObject payChgBill : payChgBills) {
            if (!StringUtils.isNotEmpty(payChgBill.getString("sbilltype"))) {
                for (DynamicObject payApplyBill : payApplyBills) {
                    // 付款申请单
                    if (Objects.equals(payChgBill.get("sourcebillid"), payApplyBill.getPkValue())) {
                        payChgBill.set("sbilltype", SBillTypeEnum.PAY_APPLY.getValue());
                    }
                }
                for (DynamicObject paymentBill : paymentBills) {
                    // 付款单
                    if (Objects.equals(payChgBill.get("sourcebillid"), paymentBill.getPkValue())) {
                        setPaymentBillSBillType(payChgBill, paymentBill);
                        // 付款变更且异币种时，源币种取dpcurrency
                        if(ChgTypeEnum.PAYCHG.getValue().equals(payChgBill.getString("chgtype"))){
                            if(paymentBill.getBoolean("isdiffcur")){
                                payChgBill.set("sourcecurrency",paymentBill.get("dpcurrency"));
                            }
                        }
                    }
                }
                for (DynamicObject agentPayBill : agentPayBills) {
                    // 代发单
                    if (Objects.equals(payChgBill.get("sourcebillid"), agentPayBill.getPkValue())) {
                        setAgentPayBillSBillType(payChgBill, agentPayBill);
                    }
                }
            }
        }
    }

    /**
     * 设置代发单据的业务类型
     * @param payChgBill
     * @param sourceBill
     */
    private static void setAgentPayBillSBillType(DynamicObject payChgBill, DynamicObject sourceBill){
        // The fee and salary types map to EXPENSES and WAGE_PAYMENT; any other or missing bill
        // type leaves sbilltype unchanged.
        DynamicObject billType = sourceBill.getDynamicObject("billtype");
        if (Objects.nonNull(billType)) {
            // 基础资料代发类型设置SBillType值
            Object billTypeId = billType.getPkValue();
            if (Objects.equals(billTypeId, AgentPayBillModel.ENUM_FEE)) {
                // 费用
                payChgBill.set("sbilltype", SBillTypeEnum.EXPENSES.getValue());
            } else if (Objects.equals(billTypeId, AgentPayBillModel.ENUM_SALARY)) {
                // 工资
                payChgBill.set("sbilltype", SBillTypeEnum.WAGE_PAYMENT.getValue());
            }
        }
    }

    /**
     * 设置付款单据的业务类型
     * @param payChgBill
     * @param sourceBill
     */
    private static void setPaymentBillSBillType(DynamicObject payChgBill, DynamicObject sourceBill) {
        // Six payment bill types are mapped; an unlisted type leaves sbilltype unchanged.
        if (Objects.nonNull(sourceBill)) {
            DynamicObject billType = sourceBill.getDynamicObject("billtype");
            if (Objects.nonNull(billType)) {
                // 基础资料付款类型设置SBillType值
                Object billTypeId = billType.getPkValue();
                if (Objects.equals(billTypeId, BillTypeConstants.PAYBILL_CASH)) {
                    // 现金
                    payChgBill.set("sbilltype", SBillTypeEnum.CASH_ACCESS.getValue());
                } else if (Objects.equals(billTypeId, BillTypeConstants.PAYBILL_EXP)) {
                    // 费用
                    payChgBill.set("sbilltype", SBillTypeEnum.OTHER_SETTLEMENT.getValue());
                } else if (Objects.equals(billTypeId, BillTypeConstants.PAYBILL_OTR)) {
                    // 其他
                    payChgBill.set("sbilltype", SBillTypeEnum.OTHER.getValue());
                } else if (Objects.equals(billTypeId, BillTypeConstants.PAYBILL_PUR)) {
                    // 采购
                    payChgBill.set("sbilltype", SBillTypeEnum.PURCHASE.getValue());
                } else if (Objects.equals(billTypeId, BillTypeConstants.PAYBILL_SPAN)) {
                    // 跨境
                    payChgBill.set("sbilltype", SBillTypeEnum.SPAN.getValue());
                } else if (Objects.equals(billTypeId, BillTypeConstants.PAYBILL_SYN)) {
                    // 同币种划转
                    payChgBill.set("sbilltype", SBillTypeEnum.TRANSFER_SAME.getValue());
                }
            }
        }
    }

    /**
     * Only static helpers, so instances are not allowed.
     */
    private SBillTypeHelper() {}
}
