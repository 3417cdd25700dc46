/*
 * Deletes receipt bills (cas_recbill) as an operation plugin and undoes the side effects each bill
 * left behind. It first requests the fields it needs and adds its validators. In
 * beginOperationTransaction it cancels claims or draft-trade draws depending on the source type.
 * It also reverses red-punch (HOTBILL) bills: it deletes their vouchers, journal bookings and the
 * red-punch bills themselves, restores the bills they reversed, and then writes back to source
 * bills. endOperationTransaction releases draft amount locks and clears the receivable-draft
 * receipt type, while afterExecuteOperationTransaction repairs claim-center sources and notifies
 * the AR RecBillListener. The hotRecBills field carries red-punch bills from
 * beginOperationTransaction to afterExecuteOperationTransaction, and draftLockServiceHelper is
 * shared by the lock release and rollbackOperation.
 */
package kd.fi.cas.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.business.helper.RecBillHepler;
import kd.fi.cas.business.helper.RecBillOverAmountHelper;
import kd.fi.cas.business.helper.RecClaimBillHelper;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.paysche.bean.DraftAmountLockSubInfo;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.paysche.serive.DraftLockServiceHelper;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.RecWriteBackConsumer;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ClaimHandleStatusEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.HotAccountEnum;
import kd.fi.cas.enums.LogBizTypeEnum;
import kd.fi.cas.enums.LogOperateTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.RecBillDeleteValidator;
import kd.fi.cas.validator.common.TxLockValidator;
import kd.fi.cas.validator.rec.RecBillWriteBackValidator;
import kd.fi.cas.xnyos.BillTransXnyosCommon;

/**
 * @Description 收款单删除
 */
public class ReceivingDeleteOp extends AbstractOperationServicePlugIn {

    private static Log logger = LogFactory.getLog(ReceivingDeleteOp.class);

    /**
     * Created once per plugin instance in the constructor; endOperationTransaction releases locks
     * through it and rollbackOperation calls its rollback, so both must use this same instance.
     */
    private DraftLockServiceHelper draftLockServiceHelper;

    public ReceivingDeleteOp() {
        this.draftLockServiceHelper = new DraftLockServiceHelper();
    }

    /**
     * Used to undo journal bookings of red-punch bills; every call site runs validateCancelBook
     * before cancelBook on the same bill.
     */
    private JournalServiceAdapter journalServiceAdapter = new JournalServiceAdapter();
    /**
     * Filled by dealChangeHotRecBill during beginOperationTransaction and read by
     * afterExecuteOperationTransaction. It holds the HOTBILL bills whose ids appear as
     * sourcebillid on deleted bills without a hot-account flag, and stays null until that call
     * runs.
     */
    private DynamicObject[] hotRecBills;


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Every field that the later hooks read from the data entities is requested here,
        // including the draft-info entry fields and the entry amounts, so a new read below needs a
        // matching key in this list.
        List<String> lst = e.getFieldKeys();
        lst.add("draftbill");
        lst.add("isunclaim");
        lst.add("hotaccount");
        lst.add("receivingtype");
        lst.add("sourcebillid");
        lst.add("sourcebilltype");
        lst.add("settletype");
        lst.add("sourcebilltype");
        lst.add("txt_description");
        lst.add("txt_description_tag");
        lst.add("billno");
        // The cas_draftinfo entry rows supply, per selected draft, the transamount, draftbilllogid
        // and draftbillinfo values that endOperationTransaction turns into lock-release amounts
        // and log ids.
        lst.add("cas_draftinfo");	// 票据信息：选择票据
        lst.add("cas_draftinfo.transamount"); // 票据信息：收款金额
        lst.add("cas_draftinfo.draftbilllogid");
        lst.add("cas_draftinfo.draftbillinfo");
        lst.add("draftbillinfo");
        lst.add("draftbilllogid");
        lst.add("transamount");
        lst.add("refunddetailid");
        lst.add("billstatus");
        lst.add("sourcetype");
        lst.add("actrecamt");
        lst.add("isvoucher"); // 是否生成凭证
        lst.add("org");
        lst.add("e_receivableamt");
        lst.add("e_actAmt");
        lst.add("e_sourcebillid");
        lst.add("e_sourcebillentryid");
        lst.add("matchflag");
        lst.add("transbillid");
    }

    /**
     * 增加操作校验器
     *
     * @param e 添加验证器参数信息
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Three checks run before any hook below: general delete rules, the receipt lock check,
        // and the write-back check in DELETEVALIDATE mode.
        e.getValidators().add(new RecBillDeleteValidator());
        e.getValidators().add(new TxLockValidator());// 收款单锁信息
        e.addValidator(new RecBillWriteBackValidator(WriteBackOperateEnum.DELETEVALIDATE));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Claim and draft-trade cancellation and journal checks run first, then red-punch
        // reversal, then the source write-back; a failure in an earlier step throws before the
        // later ones run.
        process_RecBillDeleteImpl(e);
        DynamicObject[] recBills = e.getDataEntities();
        // This fills the hotRecBills field, which afterExecuteOperationTransaction reads later to
        // notify AR for each of those red-punch bills.
        dealChangeHotRecBill(recBills);
        //反写有来源单据的收款单
        List<DynamicObject> writeBackBills = Arrays.stream(e.getDataEntities())
                .filter(d -> EmptyUtil.isNoEmpty(d.getString("sourcebilltype"))).collect(Collectors.toList());
        // Only bills with a non-empty sourcebilltype are written back, in one batch through
        // RecWriteBackConsumer with the DELETE operation; with none, no write-back call is made.
        if (EmptyUtil.isNoEmpty(writeBackBills)) {
            WriteBackServiceImpl.getInstance().batchWrite(writeBackBills,WriteBackOperateEnum.DELETE, RecWriteBackConsumer.class);
        }
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        Map<String, String> param = this.operateOption.getVariables();
        // Only the exact string "true" turns on partial-confirm claim mode; a missing option or
        // any other value leaves it off. In that mode the hot flags and claim statuses below are
        // left as they are.
        boolean byPartConfirmClaim = StringUtils.equals(param.getOrDefault("bypartclaim", "false"), "true");
        DynamicObject[] recBills = e.getDataEntities();
        // A null or empty set of data entities skips all post-transaction work, including the AR
        // notification for hotRecBills.
        if (recBills != null && recBills.length > 0) {

            List<DynamicObject> recBillsList = Arrays.asList(recBills);


            // Arrays.asList returns a fixed-size view, so it is copied into an ArrayList to let
            // the red-punch bills be appended further down.
            recBillsList = new ArrayList<>(recBillsList);
            // Collects the claim-center ids that deleted bills without a hot-account flag were
            // created from; these are the claims whose receipts may need repair.
            List<Long> collectRecBillId = Stream.of(recBills)
                    .filter(recBill -> StringUtils.isEmpty(recBill.getString("hotaccount"))
                            && "cas_claimcenterbill".equals(recBill.getString("sourcebilltype")))
                    .map(recBill -> recBill.getLong("sourcebillid")).collect(Collectors.toList());
            if (collectRecBillId != null && collectRecBillId.size() > 0) {
                // Loads the receipts under those claims that are marked as having been red-punched
                // (HOTEDBILL).
                DynamicObject[] hotedRecbills = BusinessDataServiceHelper.load("cas_recbill",
                        "id,draftbill,isunclaim,hotaccount,receivingtype,sourcebillid",
                        new QFilter[]{new QFilter("sourcebillid", "in", collectRecBillId),
                                new QFilter("hotaccount", "=", HotAccountEnum.HOTEDBILL.getValue())});

                List<Long> HotedBills = Stream.of(hotedRecbills).map(hotedBill -> hotedBill.getLong("id"))
                        .collect(Collectors.toList());
                // Loads every receipt whose source is one of those red-punched receipts, whatever
                // its status or flag; these counterparts are deleted below and then handled with
                // the deleted bills.
                DynamicObject[] HotRecBill = BusinessDataServiceHelper.load("cas_recbill",
                        "id,billstatus,draftbill,isunclaim,hotaccount,receivingtype,sourcebillid",
                        new QFilter[]{new QFilter("sourcebillid", "in", HotedBills)});

                List<Long> deleteHotBills = Stream.of(HotRecBill).map(deleteHotBill -> deleteHotBill.getLong("id"))
                        .collect(Collectors.toList());
                //清除被红冲单据的热账标识
                if (!byPartConfirmClaim) {
                    // The flag is cleared by writing a single space, the same value used elsewhere
                    // in this plugin.
                    for (DynamicObject dyobj : hotedRecbills) {
                        dyobj.set("hotaccount", " ");
                    }
                }
                // Saved in both modes; in partial-confirm mode the flags were not changed, so the
                // values are written back as loaded.
                SaveServiceHelper.save(hotedRecbills);
                // The counterparts are removed with the deletenotvalidate operation, so the
                // validators added in onAddValidators are not part of that call.
                OperationServiceHelper.executeOperate("deletenotvalidate",
                        "cas_recbill", deleteHotBills.toArray(), OperateOption.create());
                //重置认领单的认领状态
                if (!byPartConfirmClaim) {
                    // Reloads the claim-center bills themselves, with their entry rows and
                    // confirmation amounts, to reset their claim state.
                    DynamicObject[] claimBills = BusinessDataServiceHelper.load("cas_claimcenterbill",
                            "id,billno,entryentity,claimstatus,handlestatus,confirmuser,businesstype,partconfirmflag,"
                                    + "isunclaim,e_handlestatus,e_claimbill,e_confirmed,unclaimamount,e_billstatus,e_actamt,reamount,org,partconfirm,confirmedamount,"
                                    + "confirmamount,unconfirmamount,e_recorg",
                            new QFilter[]{new QFilter("id", "in", collectRecBillId)});

                    for (DynamicObject info : claimBills) {
                        //确定是否所有收款单都已取消认领
                        DynamicObject[] noticeRecBills = BusinessDataServiceHelper.load("cas_recbill",
                                "id,billstatus,sourcebilltype,sourcebillid,hotaccount,isunclaim",
                                new QFilter[]{new QFilter("sourcebillid", "=", info.getPkValue()),
                                        new QFilter("billstatus", "!=", BillStatusEnum.CHARGEBANK.getValue())});
                        // Stays true only if every remaining receipt is both isunclaim and
                        // HOTEDBILL, and also when none remain. For example, with one receipt that
                        // is unclaim and HOTEDBILL and a second that is claimed, the loop breaks
                        // on the second, and this claim is left unchanged.
                        boolean isAllunclaim = true;
                        if (noticeRecBills != null) {
                            for (DynamicObject recBill : noticeRecBills) {
                                if (recBill.getBoolean("isunclaim")
                                        && HotAccountEnum.HOTEDBILL.getValue().equals(recBill.getString("hotaccount"))) {
                                    isAllunclaim = true;
                                } else {
                                    isAllunclaim = false;
                                    break;
                                }
                            }
                        }

                        if (isAllunclaim) {
                            // 如果认领单下没有找到对应的收款单都为未认领
                            if (EmptyUtil.isEmpty(noticeRecBills) && info.getBoolean("isunclaim")) {
                                info.set("claimstatus", ClaimStatusEnum.WAIT.getValue());
                            } else {
                                info.set("claimstatus", ClaimStatusEnum.CLAIMED.getValue());
                            }
                            // Read back after the assignment above, so it holds WAIT or CLAIMED at
                            // this point.
                            String oldclaimstatus = info.getString("claimstatus");
                            if (ClaimStatusEnum.WAIT.getValue().equals(oldclaimstatus) ||
                                    ClaimStatusEnum.PART.getValue().equals(oldclaimstatus) ||
                                    ClaimStatusEnum.CLAIMED.getValue().equals(oldclaimstatus)) {
                                info.set("isunclaim", "0");
                            }
                            // The confirmer is cleared, and each entry row is reset to NOTCLAIM
                            // and unconfirmed.
                            info.set("confirmuser", null);
                            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
                            entrys.forEach(entry -> {
                                entry.set("e_handlestatus", ClaimHandleStatusEnum.NOTCLAIM.getValue());
                                entry.set("e_confirmed", false);
                            });

                            // The partial-confirm figures are recomputed from the reset entries
                            // before the claim is saved.
                            RecClaimHelper.calPartConfirmClaimNoticeInfo(info);
                            SaveServiceHelper.save(new DynamicObject[]{info});
                            // Claim bills linked through claimno to this claim's billno get the
                            // same WAIT-or-CLAIMED decision and a NOTCLAIM handle status; they are
                            // saved only if at least one is found.
                            QFilter qFilter = new QFilter("claimno", "=", info.getString("billno"));
                            DynamicObject[] colls = BusinessDataServiceHelper.load("cas_claimbill",
                                    "id,claimstatus,handlestatus", new QFilter[]{qFilter});
                            if (EmptyUtil.isNoEmpty(colls)) {
                                for (DynamicObject coll : colls) {
                                    // 如果认领单下没有找到对应的收款单都为未认领
                                    if (EmptyUtil.isEmpty(noticeRecBills) && info.getBoolean("isunclaim")) {
                                        coll.set("claimstatus", ClaimStatusEnum.WAIT.getValue());
                                    } else {
                                        coll.set("claimstatus", ClaimStatusEnum.CLAIMED.getValue());
                                    }

                                    coll.set("handlestatus", ClaimHandleStatusEnum.NOTCLAIM.getValue());
                                }
                                SaveServiceHelper.save(colls);
                            }
                        }
                    }
                }
                //合并到被删除的dataentities
                for (DynamicObject dyObj : HotRecBill) {
                    // The deleted counterparts are appended so the red-punch loop below also
                    // cancels receipts for them.
                    recBillsList.add(dyObj);
                }
            }
            //红冲单删除时取消源收款单的收款并回写
            for (DynamicObject recBill : recBillsList) {
                // For each HOTBILL with a source id, the source receipt is loaded, AR is told to
                // cancel its receipt, and its amount is written back with the RECEIVE operation. A
                // missing source receipt skips both steps.
                if (HotAccountEnum.HOTBILL.getValue().equals(recBill.getString("hotaccount"))
                        && null != recBill.getString("sourcebillid")) {
                    DynamicObject[] souRecBill = BusinessDataServiceHelper.load(new Object[]{recBill.getString("sourcebillid")},
                            MetadataServiceHelper.getDataEntityType("cas_recbill"));
                    if (!CasHelper.isEmpty(souRecBill)) {
                        DispatchServiceHelper.invokeBizService("fi", "ar", "RecBillListener",
                                "cancelRec", new Object[]{Collections.singletonList(souRecBill[0].getPkValue())});
                        //回写收款
                        RecBillOverAmountHelper.getWriteBackVad(souRecBill[0], WriteBackOperateEnum.RECEIVE, false);
                    }
                }

            }
            // The red-punch bills found in beginOperationTransaction go to AR cancelRec in a
            // single call with all their ids; when none were found, nothing is sent.
            if (EmptyUtil.isNoEmpty(hotRecBills)) {
                DispatchServiceHelper.invokeBizService("fi", "ar", "RecBillListener",
                    "cancelRec", new Object[]{Arrays.stream(hotRecBills).map(hotRecBill -> hotRecBill.getLong("id")).collect(Collectors.toList())});
            }

        }
    }
    /**
     * Runs last in endOperationTransaction. For bills that pass any of the three settle-type
     * checks, it loads the selected receivable drafts and blanks rectype and rulename on those
     * whose rectype is not "6". The HashSet holds each changed draft for one batch save.
     */
    private void updateDraftRecType(DynamicObject[] recBills) {
    Set<DynamicObject> needUpdateDraftDySet = new HashSet<>(16);
    for (DynamicObject recBill : recBills) {
      DynamicObject settleType = recBill.getDynamicObject("settletype"); // 结算方式
      boolean typeDraft = BaseDataHelper.isSettleTypeDraft(settleType);   //多类型票据
      boolean isSettleTypeProm = BaseDataHelper.isSettleTypeProm(settleType);
      boolean isSettleTypeCheck = BaseDataHelper.isSettleTypeCheck(settleType);

      // 选的是票据或支票结算方式的单据才需要处理
      if (typeDraft || isSettleTypeProm || isSettleTypeCheck) {
        DynamicObjectCollection draftDataColl = recBill.getDynamicObjectCollection("draftbill");
        // Each draftbill row points to its draft through fbasedataid; the resulting ids drive the
        // cdm_receivablebill load.
        List<Long> draftNoList = draftDataColl.stream()
            .map(o -> o.getDynamicObject("fbasedataid").getLong("id"))
            .collect(Collectors.toList()); // 选择的票据id

        DynamicObject[] recDraftBills = BusinessDataServiceHelper.load("cdm_receivablebill",
                "id,rectype,rulename", new QFilter[]{new QFilter("id", "in", draftNoList)});

        for (DynamicObject recDraftBill : recDraftBills) {
          String rectype = recDraftBill.getString("rectype");
          // Drafts with rectype "6" keep their values and are not saved.
          if (!"6".equals(rectype)) {
            recDraftBill.set("rectype", "");
            recDraftBill.set("rulename", "");
            needUpdateDraftDySet.add(recDraftBill);
          }
        }
      }
    }

    // 保存票据更新信息
    if (EmptyUtil.isNoEmpty(needUpdateDraftDySet)) {
      // The drafts are saved in a new transaction of their own. On failure that transaction is
      // marked for rollback and the error is logged but not rethrown, so the delete still
      // completes.
      try (TXHandle tx = TX.requiresNew()) {
        try {
          SaveServiceHelper.save(needUpdateDraftDySet.toArray(new DynamicObject[0]));
        } catch (Exception exception) {
          tx.markRollback();
          logger.error("ReceivingDeleteOp.afterExecuteOperationTransaction has Exception:", exception);
        }
      }
    }
  }
    /**
     * 红冲日记账处理
     */
    private void dealChangeHotRecBill(DynamicObject[] recBills) {

        // 获取无热账标识的收款单的源单id集合
        List<Long> collectRecBillId = Stream.of(recBills)
                .filter(recBill -> StringUtils.isEmpty(recBill.getString("hotaccount")))
                .map(recBill -> recBill.getLong("sourcebillid")).collect(Collectors.toList());
        // Loads the bills whose ids appear as sourcebillid on deleted bills without a hot-account
        // flag, keeping only those flagged HOTBILL, meaning deleting the reversing bill's target
        // pulls in its red-punch bill.
        hotRecBills = BusinessDataServiceHelper.load("cas_recbill",
                "id,hotaccount,receivingtype,sourcebillid",
                new QFilter[]{new QFilter("id", "in", collectRecBillId),
                        new QFilter("hotaccount", "=", HotAccountEnum.HOTBILL.getValue())});
        // With no red-punch bill found, the method stops here and hotRecBills keeps the empty
        // result, which the AR notification later skips.
        if (CasHelper.isEmpty(hotRecBills)) {
            return;
        }
        dealChangeHotData(hotRecBills);
    }

    /**
     * 红冲数据处理  多租户和单租户统一调用
     * @param hotRecBills 红冲单
     */
    public void dealChangeHotData(DynamicObject[] hotRecBills) {
        //删除凭证
        deleteRedPunchVouchers(hotRecBills);
        // 获取被红冲单据id集合
        List<Long> HotedBills = Stream.of(hotRecBills).map(hotedBill -> hotedBill.getLong("sourcebillid"))
                .collect(Collectors.toList());
        // Loads the bills these red-punch bills reversed, keeping only those still flagged
        // HOTEDBILL.
        DynamicObject[] hotedRecBills = BusinessDataServiceHelper.load("cas_recbill",
                "id,billstatus,hotaccount,receivingtype,sourcebillid,entry,entry.e_corebilltype,entry.e_corebillno",
                new QFilter[]{new QFilter("id", "in", HotedBills),
                        new QFilter("hotaccount", "=", HotAccountEnum.HOTEDBILL.getValue())});
        List<Long> deleteHotBills = Stream.of(hotRecBills).map(deleteHotBill -> deleteHotBill.getLong("id"))
                .collect(Collectors.toList());


        // For each reversed bill, linked change bills are reset first, then the RECEIVE write-back
        // runs, and only then are the hot flag and status changed in memory; all of them are saved
        // together afterwards.
        for (DynamicObject hotedBill : hotedRecBills) {
            //修改并保存变更收款单
            dealRecChangeBill(hotedBill);
            //回写收款
            RecBillOverAmountHelper.getWriteBackVad(hotedBill, WriteBackOperateEnum.RECEIVE, false);
            // 清除热账标识并将单据状态改为E
            hotedBill.set("hotaccount", " ");
            // Status "E" is set directly as a literal.
            hotedBill.set("billstatus", "E");
        }
        SaveServiceHelper.save(hotedRecBills);
        // Each red-punch bill's journal booking is validated and then cancelled before the bill is
        // deleted below.
        for (DynamicObject hotRecBill : hotRecBills) {
            journalServiceAdapter.validateCancelBook(hotRecBill);
            journalServiceAdapter.cancelBook(hotRecBill);
        }
        // Under the main tenant the extra deletehotrecbills operation runs on the same ids before
        // the deletenotvalidate operation that follows.
        boolean mainTenant = BillTransXnyosCommon.isMainTenant(BillTransXnyosCommon.getLoginTenant());
        if (mainTenant) {   //主租户下额外执行红冲单删除操作
            logger.info("多租户红冲单删除ID：{}", deleteHotBills);
            OperateServiceHelper.execOperate("deletehotrecbills", "cas_recbill", deleteHotBills.toArray(), OperateOption.create());
        }
        //删除热账单
        OperationServiceHelper.executeOperate("deletenotvalidate", "cas_recbill", deleteHotBills.toArray(), OperateOption.create());
    }

    /**
     * 重置关联变更收款单的单据状态和热账标识
     *
     * @param hotedBill    源单
     */
    public void dealRecChangeBill(DynamicObject hotedBill) {
        // Loads change bills sourced from this reversed bill that are flagged HOTBILL. It resets
        // them to SAVE status with the flag cleared, and saves the result even when none are
        // found.
        DynamicObject[] changeBills = BusinessDataServiceHelper.load("cas_recbill_change",
                "id,billstatus,hotaccount,sourcebillid",
                new QFilter[]{
                        new QFilter("sourcebillid", "=", hotedBill.getLong("id")),
                        new QFilter("hotaccount", "=", HotAccountEnum.HOTBILL.getValue())});
        for (DynamicObject changeBill : changeBills) {
            changeBill.set("billstatus", BillStatusEnum.SAVE.getValue());
            changeBill.set("hotaccount", " ");
        }
        SaveServiceHelper.save(changeBills);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Builds one DraftLockInfo per qualifying bill, with one sub-entry per selected draft. It
        // sends all of them in a single releaseOrLockDraft call, then clears the receivable-draft
        // receipt type.
        super.endOperationTransaction(e);
        List<DraftLockInfo> lockInfoList = new ArrayList<>(10);
        DynamicObject[] recBills = e.getDataEntities();
        for (DynamicObject recBill : recBills) {
            DynamicObject settleType = recBill.getDynamicObject("settletype");
            String sourcebilltype = recBill.getString("sourcebilltype");
            // 判断来源单据是否"票据交易处理"
            boolean isFromcdm = "cdm_drafttradebill".equals(sourcebilltype);
            // 判断是否来自"到账认领"
            boolean isFromclaim = "cas_claimcenterbill".equals(sourcebilltype);
            boolean typeDraft = BaseDataHelper.isSettleTypeDraft(settleType);
            boolean checkDraft = BaseDataHelper.isSettleTypeCheck(settleType);

            String txt_description = recBill.getString("txt_description");
            // A bill whose description equals the localized in-pool endorsement text (resource
            // ReceivRecOp_1) is excluded from lock release.
            boolean isAlloc = ResManager.loadKDString("票据池内背书","ReceivRecOp_1", "fi-cas-opplugin", new Object[0]).equals(txt_description);

            // 选的是票据或支票结算方式的单据才需要处理，剔除票据交易处理来源和票据池内背书的单据
            if ((typeDraft || checkDraft) && !isFromcdm && !isAlloc) {
                DynamicObjectCollection draftbillColl = recBill.getDynamicObjectCollection("draftbill");
                DynamicObjectCollection draftInfoEntrys = recBill.getDynamicObjectCollection("cas_draftinfo");
                // A bill with no selected drafts adds no lock info.
                if (draftbillColl.size() > 0) {
                    List<Long> draftBillIds = draftbillColl.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                    // Loads the current available amount of each selected draft, used when the
                    // bill has no transfer amount for that draft.
                    DynamicObject[] draftBills = BusinessDataServiceHelper.load("cdm_draftbillf7", "amount,availableamount", new QFilter("id", "in", draftBillIds).toArray());
                    // 选票据的金额（可用金额）
                    HashMap<Long, BigDecimal> draftIdTranAmountAmountMap = draftInfoEntrys.stream().collect(Collectors.toMap(
                            v -> v.getDynamicObject("draftbillinfo").getLong("id"),
                            o->o.getBigDecimal("transamount"),
                            (o1, o2) -> o1,
                            HashMap::new));
                    // When several rows share a draft id, each of these maps keeps the first
                    // value.
                    HashMap<Long, BigDecimal> draftIdAvailableAmountMap = Arrays.stream(draftBills).collect(Collectors.toMap(
                            v -> v.getLong("id"),
                            o->o.getBigDecimal("availableamount"),
                            (o1, o2) -> o1,
                            HashMap::new));
                    Map<Long, Long> draftIdLogIdMap = draftInfoEntrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"),
                            o->o.getLong("draftbilllogid"),
                            (o1, o2) -> o1,
                            HashMap::new));
                    DraftLockInfo draftLockInfo = new DraftLockInfo();
                    draftLockInfo.setOperateType(LogOperateTypeEnum.DELETE.getValue());
                    draftLockInfo.setSourceBillType(recBill.getDataEntityType().getName());
                    draftLockInfo.setBizBillNo(recBill.getString("billno"));
                    draftLockInfo.setSourceBillId(recBill.getLong("id"));
                    List<DraftAmountLockSubInfo> subInfoList = new ArrayList<>(8);
                    for (Long lockDraftId : draftBillIds) {
                        DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
                        draftAmountLockInfo.setBillId(lockDraftId);
                        // The deal amount is the bill's transamount for the draft, falling back to
                        // the draft's available amount and then to zero. For example, a draft with
                        // no draft-info row and 500 available is released for 500.
                        BigDecimal availableAmount = null == draftIdAvailableAmountMap.get(lockDraftId) ? BigDecimal.ZERO : draftIdAvailableAmountMap.get(lockDraftId);
                        BigDecimal transAmount = null == draftIdTranAmountAmountMap.get(lockDraftId) ? availableAmount : draftIdTranAmountAmountMap.get(lockDraftId);
                        draftAmountLockInfo.setDealAmount(transAmount);
                        // A missing log id becomes 0L; for claim-sourced bills the draft is
                        // skipped when EmptyUtil treats that log id as empty.
                        Long draftLogId = null == draftIdLogIdMap.get(lockDraftId) ? 0L : draftIdLogIdMap.get(lockDraftId);
                        if (EmptyUtil.isEmpty(draftLogId) && isFromclaim){
                            continue;
                        }
                        draftAmountLockInfo.setBillLogId(draftLogId);
                        draftAmountLockInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
                        draftAmountLockInfo.setOperateType(LogOperateTypeEnum.DELETE.getValue());
                        subInfoList.add(draftAmountLockInfo);
                    }
                    // Lock info is queued only when at least one draft sub-entry survived the
                    // loop.
                    if (EmptyUtil.isNoEmpty(subInfoList) && subInfoList.size() > 0) {
                        draftLockInfo.setLockSubInfoList(subInfoList);
                        lockInfoList.add(draftLockInfo);
                    }
                }
            }
        }
        if (!CollectionUtils.isEmpty(lockInfoList)) {
            draftLockServiceHelper.releaseOrLockDraft(lockInfoList);
        }


        updateDraftRecType(recBills);
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        // The helper's rollback undoes the lock data it cached during this operation.
        super.rollbackOperation(e);
        // 回滚缓存中的数据
        draftLockServiceHelper.rollback();

    }


    /**
     * 校验删除业务处理
     *
     * @param e
     * @throws KDException
     */
    private void process_RecBillDeleteImpl(final BeginOperationTransactionArgs e) throws KDException {
        // Handles each deleted bill by source type and collects the bills whose transaction
        // details are written back at the end. A claim-sourced bill whose red-punch counterpart is
        // removed here is left out.
        DynamicObject[] recBills = e.getDataEntities();
        Map<String, String> param = this.operateOption.getVariables();
        boolean byPartConfirmClaim = StringUtils.equals(param.getOrDefault("bypartclaim", "false"), "true");
        List<Long> orgIds = Arrays.stream(recBills).map(o -> o.getDynamicObject("org").getLong("id")).collect(Collectors.toList());
        // The cs114 system parameter is read per organization. A missing value counts as 0, and
        // only the value 2 changes behaviour, for red-punch bills.
        Map<String, Object> orgParams = SystemParameterHelper.getSystemParamsByOrgIds(orgIds, "cs114");
        // Maps claim-center id to its isunclaim flag; bills not sourced from a claim center have
        // no entry and fall into the else branch.
        Map<Long, Boolean> claimbills = getClaimcenterbills(e.getDataEntities());
        List<Object> ar_Listens = new ArrayList<>(16);
        List<DynamicObject> writeBackObjs = new ArrayList<>(16);
        List<DynamicObject> saveObjs = new ArrayList<>(16);
        for (DynamicObject info : recBills) {
            Long orgid = info.getDynamicObject("org").getLong("id");
            String sourceBillType = info.getString("sourcebilltype");
            String hotAccount = info.getString("hotaccount");
            int cs = orgParams.get(orgid + "") == null ? 0 : Integer.parseInt(orgParams.get(orgid + "").toString());
            if (cs == 2 && HotAccountEnum.HOTBILL.getValue().equals(hotAccount)) {
                RecBillHepler.checkJournal(info);
                // A journal-mode 2 red-punch bill skips the rest of this pass and is left out of
                // the final transaction-detail write-back; later bills are still processed.
                continue;
            }
            // Set to false only when a red-punch counterpart is deleted below, which keeps this
            // bill out of writeBackObjs.
            Boolean flag = true;
            if ("cas_claimcenterbill".equals(sourceBillType)) {
                Boolean claimBol = claimbills.get(info.getLong("sourcebillid"));
                if (claimBol != null && claimBol == true) {
                    QFilter hotedAccountFilter = new QFilter("hotaccount", "=", HotAccountEnum.HOTEDBILL.getValue());
                    QFilter hotAccountFilter = new QFilter("hotaccount", "=", HotAccountEnum.HOTBILL.getValue());
                    QFilter actrecamtQf = new QFilter("actrecamt", "<", BigDecimal.ZERO);
                    QFilter largeQf = new QFilter("actrecamt", ">", BigDecimal.ZERO);
                    QFilter sourcebillidQf = new QFilter("sourcebillid", "=", info.get("sourcebillid"));
                    // Acts only when exactly one negative-amount HOTBILL exists under the same
                    // claim. Zero or several matches change nothing and leave the flag true.
                    DynamicObjectCollection hotRecBills = QueryServiceHelper.query("cas_recbill", "id",
                            new QFilter[]{hotAccountFilter, actrecamtQf, sourcebillidQf});
                    if (hotRecBills != null && hotRecBills.size() == 1) {
                        DynamicObject hotBill = BusinessDataServiceHelper.loadSingle(hotRecBills.get(0).getLong("id"), "cas_recbill");
                        // The journal booking is cancelled only when RecBillHepler.isNeedBook says
                        // the bill was booked; the red-punch bill is then deleted without
                        // validation.
                        if (RecBillHepler.isNeedBook(hotBill)) {
                            journalServiceAdapter.validateCancelBook(hotBill);
                            journalServiceAdapter.cancelBook(hotBill);
                        }
                        OperateServiceHelper.execOperate("deletenotvalidate", "cas_recbill", new Object[]{hotBill.getPkValue()}, OperateOption.create());
                        if (!byPartConfirmClaim) {
                            // Outside partial-confirm mode the claim is cancelled with an empty
                            // reason list.
                            RecClaimBillHelper.claimCancelAccount(new String[]{info.getString("sourcebillid")}, sourceBillType, new String[]{});
                        }
                        flag = false;
                        DynamicObjectCollection hotedRecBills = QueryServiceHelper.query("cas_recbill", "id",
                                new QFilter[]{hotedAccountFilter, largeQf, sourcebillidQf});
                        // When exactly one positive-amount HOTEDBILL exists under the same claim,
                        // its flag is cleared, and it is queued both for the AR rec notice and for
                        // saving.
                        if (hotedRecBills != null && hotedRecBills.size() == 1) {
                            hotBill = BusinessDataServiceHelper.loadSingle(hotedRecBills.get(0).getLong("id"), "cas_recbill");
                            hotBill.set("hotaccount", " ");
                            ar_Listens.add(hotBill.getPkValue());
                            saveObjs.add(hotBill);

                        }
                    }
                } else {
                    //取消认领时记录退单原因
                    Object reason = param.get("chargereason");

                    if (!byPartConfirmClaim) {
                        if (CasHelper.isNotEmpty(reason)) {
                            RecClaimBillHelper.claimCancelAccount(new String[]{info.getString("sourcebillid")}, sourceBillType, new String[]{String.valueOf(reason)});
                        } else {
                            RecClaimBillHelper.claimCancelAccount(new String[]{info.getString("sourcebillid")}, sourceBillType, new String[]{});
                        }
                    }
                }
            } else if ("cdm_drafttradebill".equals(sourceBillType)) {
                Object ignoreValidator = param.get("cdm_drafttradebill_ignore");
                // Unless the option cdm_drafttradebill_ignore is exactly "1", the draw on the
                // source draft trade bill is cancelled.
                if (null == ignoreValidator || !"1".equals(ignoreValidator)) {
                    Long draftTradeBillId = info.getLong("sourcebillid");
                    Set<Long> draftTradeBillIdSet = new HashSet<>();
                    draftTradeBillIdSet.add(draftTradeBillId);
                    PayBillHepler.callCancleDraw(draftTradeBillIdSet, false);
                }
            }
            // This runs on every loop pass; the lists are cleared afterwards, so each id is sent
            // to the AR "rec" listener and saved only once.
            save(ar_Listens, saveObjs);
            ar_Listens.clear();
            saveObjs.clear();
            if (flag) {
                writeBackObjs.add(info);
            }
        }
        // One batch write-back, with false as the flag, covers every bill that was not skipped by
        // the journal-mode rule or flagged by a counterpart deletion.
        RecClaimBillHelper.writeBackTransDetail(writeBackObjs.toArray(new DynamicObject[0]), false);
    }

    /**
     * The AR rec notice and the save each run only when their list has items, so an empty pass
     * makes no remote call.
     */
    private void save(List<Object> ar_Listens, List<DynamicObject> saveObjs) {
        if (ar_Listens.size() > 0) {
            DispatchServiceHelper.invokeBizService("fi", "ar", "RecBillListener",
                    "rec", new Object[]{ar_Listens});
        }
        if (saveObjs.size() > 0) {
            SaveServiceHelper.save(saveObjs.toArray(new DynamicObject[0]));
        }
    }

    private Map<Long, Boolean> getClaimcenterbills(DynamicObject[] recBills) {
        // Source ids are deduplicated, and only those that exist as cas_claimcenterbill come back,
        // each keyed by id with its isunclaim value.
        Set<Long> srcBillIds = Arrays.stream(recBills).map(o -> o.getLong("sourcebillid")).collect(Collectors.toSet());
        DynamicObjectCollection bills = QueryServiceHelper.query("cas_claimcenterbill", "id,isunclaim",
                new QFilter[]{new QFilter("id", "in", srcBillIds)});
        return bills.stream().collect(Collectors.toMap(o -> o.getLong("id"), o -> o.getBoolean("isunclaim")));
    }

    private void deleteRedPunchVouchers(DynamicObject[] redPunchBills) {
        // Voucher links come from ai_daptracker rows whose source is one of these bills and whose
        // bill type number is cas_recbill. Voucher ids are deduplicated and deleted through the
        // gl_voucher delete operation; with no bills or no links, nothing is deleted.
        Set<Long> redPunchBillIds = Arrays.stream(redPunchBills).map(redPunchBill -> redPunchBill.getLong("id")).collect(Collectors.toSet());

        if (EmptyUtil.isEmpty(redPunchBillIds)) {
            return;
        }

        QFilter redPunchVoucherFilter = new QFilter("sourcebillid", "in", redPunchBillIds).and("billtype.number", "=", "cas_recbill");
        DynamicObjectCollection redPunchVouchers = QueryServiceHelper.query("ai_daptracker", "sourcebillid,voucherid", redPunchVoucherFilter.toArray());

        if (EmptyUtil.isNoEmpty(redPunchVouchers)) {
            Set<Long> redPunchVoucherIds = redPunchVouchers.stream().map(redPunchVoucher -> redPunchVoucher.getLong("voucherid")).collect(Collectors.toSet());
            OperateServiceHelper.execOperate("delete", "gl_voucher", redPunchVoucherIds.toArray(), OperateOption.create());
        }
    }
}
