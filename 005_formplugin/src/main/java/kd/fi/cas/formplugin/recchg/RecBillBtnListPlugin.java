/*
 * A list-page plugin for receipt bills (cas_recbill) that checks two operations before they run.
 * For "recinfochg", infoChgvaild checks the single selected bill and the operation is cancelled if
 * any rule fails. For "trackdown", the first selected bill's settlement type is loaded. When that
 * type is in settleTypes, the operation option variable botp_track_edit_status is set to "true".
 * Both paths read their selection from the "billlistap" list control.
 */
package kd.fi.cas.formplugin.recchg;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.EmptyUtil;

public class RecBillBtnListPlugin extends AbstractListPlugin {

	private static final String SYSTEMTYPE = "fi-cas-formplugin";
	/**
	 * Settlement type values that turn on track-edit status for trackdown. Only membership is
	 * tested, so the order of these five values does not matter.
	 */
	private List<String> settleTypes = Arrays.asList(SettleMentTypeEnum.PROMISSORY.getValue(), SettleMentTypeEnum.CHECK.getValue(), SettleMentTypeEnum.DRAFT.getValue(),SettleMentTypeEnum.BUSINESS.getValue(),SettleMentTypeEnum.BANK.getValue());
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The cast assumes the event source is always an AbstractOperate.
        AbstractOperate op = (AbstractOperate)args.getSource();
        String key = op.getOperateKey();
        if ("recinfochg".equals(key)) {
            boolean infoChgvaild = infoChgvaild();
            if(!infoChgvaild){
                args.setCancel(true);
            }
        }else if ("trackdown".equals(key)){
            BillList list = (BillList)this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            // An empty selection cancels trackdown. With several rows, only the first row's bill
            // is examined below.
            if (selectedRows.size() < 1) {
                getView().showTipNotification(
                        ResManager.loadKDString("请选择要执行的数据。", "RecBillBtnListPlugin_1", SYSTEMTYPE));
                args.setCancel(true);
                return;
            }
            Object selectPk = selectedRows.get(0).getPrimaryKeyValue();
            DynamicObject recBill =
                    BusinessDataServiceHelper.loadSingle("cas_recbill", "id,settletype",
                            new QFilter[]{new QFilter("id", "=", selectPk)});
            //获取当前单据的结算信息
            DynamicObject settleType = recBill.getDynamicObject("settletype");
            if (settleType != null){
                String settlementtype = settleType.getString("settlementtype");
                // A blank settlement type, or one not in settleTypes, also leaves the option unset
                // without cancelling.
                if (EmptyUtil.isNoEmpty(settlementtype) && settleTypes.contains(settlementtype)){
                    //设置追踪编辑状态标识
                    op.getOption().setVariableValue("botp_track_edit_status", "true");
                }
            }
        }
    }

    /**
     * Returns true only when exactly one row is selected and the bill passes every rule below.
     * Each failing rule shows its own tip and returns false at once, so only the first failure is
     * reported.
     */
    private boolean infoChgvaild() {
        BillList list = (BillList)this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        // The multiple-row check runs before the empty check, so selecting two rows gives the
        // single-row message.
        if (selectedRows.getPrimaryKeyValues().length > 1) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择单条数据进行变更", "RecBillBtnListPlugin_0", SYSTEMTYPE));
            return false;
        }
        if (selectedRows.size() < 1) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "RecBillBtnListPlugin_1", SYSTEMTYPE));
            return false;
        }

        Object selectPk = selectedRows.get(0).getPrimaryKeyValue();
        DynamicObject recBill =
            BusinessDataServiceHelper.loadSingle("cas_recbill", "id,billno,billstatus,sourcebilltype,hotaccount,receivingtype",
                new QFilter[] {new QFilter("id", "=", selectPk)});

        String sourcebilltype = recBill.getString("sourcebilltype");
        String billstatus = recBill.getString("billstatus");


        //若单据已发生红冲业务，则无法进行业务变更。
        String hotAccount = recBill.getString("hotaccount");
        // An empty hotaccount or "0" means no red reversal. Any other value blocks the change.
        if(CasHelper.isNotEmpty(hotAccount) && !"0".equals(hotAccount)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("%s：收款单已发生红冲业务，无法进行业务变更。",
                            "RecBillBtnListPlugin_3", SYSTEMTYPE, new Object[0]), recBill.getString("billno")),
                    Integer.valueOf(6000));
            return false;
        }

        DynamicObject recType = recBill.getDynamicObject("receivingtype");
        // A bill without a receiving type skips the fund-transfer check entirely.
        if (recType != null) {
            String type = recType.getString("biztype");
            // 当“收款类型”的业务类型为“资金下拨”或“资金上划”时，不允许变更该单据的收款业务。
            if (PayAndRecBizTypeEnum.FUNDS_DOWN.getValue().equals(type)
                || PayAndRecBizTypeEnum.FUNDS_UP.getValue().equals(type)) {
                this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("%s：结算中心收款，不允许进行业务变更。",
                            "RecBillBtnListPlugin_4", SYSTEMTYPE, new Object[] {}),
                        recBill.getString("billno")),
                    6000);
                return false;
            }
        }
        // Status must be D or C, and the source type must be one of four listed types or empty.
        // For example, status "C" with source "bei_intelrec" passes, while status "A" fails
        // whatever the source.
        boolean sfFlag = ("D".equals(billstatus) || "C".equals(billstatus)) && ("bei_transdetail".equals(sourcebilltype) || "cas_betransdetail".equals(sourcebilltype)
            || "bei_intelrec".equals(sourcebilltype) || "cas_claimcenterbill".equals(sourcebilltype)
            || CasHelper.isEmpty(sourcebilltype));
        if (sfFlag) {
            return true;
        }else{
            this.getView().showTipNotification(
                    ResManager.loadKDString("所选单据不满足变更条件，只有单据状态为“已收款/已审核”且源单类型为“交易明细/认领通知单/空”的收款单才允许变更。", "RecBillBtnListPlugin_2_2", SYSTEMTYPE),
                    10000);
            return  false;
        }
    }
}
