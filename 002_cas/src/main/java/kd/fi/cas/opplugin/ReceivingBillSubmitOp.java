/*
 * Runs the submit operation for receipt bills (cas_recbill), across the platform's operation
 * stages. Fields are declared for loading and validators are registered first. Before the
 * transaction each bill gets its entry receiving types and its links to repayment-bill rows.
 * Inside the transaction the header settled and unsettled totals are rebuilt from the entries, the
 * settlement status is derived, and several fields are normalised; book dates are then reset for
 * the whole batch. At transaction end, bills that carry a source bill type are written back in one
 * batch, and afterwards each bill runs the over-amount write-back. The errorInfo list is shared:
 * it is handed to ReceivingTypeValidator and copied into the operation result on return.
 */
package kd.fi.cas.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.cas.business.arap.ArApRecHelper;
import kd.fi.cas.business.helper.RecBillHepler;
import kd.fi.cas.business.helper.RecBillOverAmountHelper;
import kd.fi.cas.business.opservice.impl.BillPropertyValueHandle;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.RecBillSaveOrSubmitWriteBackConsumer;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.BookDateHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.PayAndRecFillTypeHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.util.CheckUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.FormUtils;
import kd.fi.cas.util.StringUtils;
import kd.fi.cas.validator.OrgFinishinitValidator;
import kd.fi.cas.validator.PayeeTypeEnableValidator;
import kd.fi.cas.validator.RecBillInnerAccountValidator;
import kd.fi.cas.validator.ReceivingBillSubmitValidator;
import kd.fi.cas.validator.common.TxLockValidator;
import kd.fi.cas.validator.rec.RecBillWriteBackValidator;
import kd.fi.cas.validator.rec.ReceivingAccountCashValidator;
import kd.fi.cas.validator.rec.ReceivingDcepSubmitValidator;
import kd.fi.cas.validator.receivingbill.RecAutoRenoteValidator;
import kd.fi.cas.validator.receivingbill.ReceivingTypeValidator;
import kd.fi.cas.validator.settletype.RecBillSettleTypeValidator;

/**
 * 【收款单提交】
 */
public class ReceivingBillSubmitOp extends AbstractOperationServicePlugIn {


	private static Log logger = LogFactory.getLog(ReceivingBillSubmitOp.class);
	/**
	 * Handed to ReceivingTypeValidator when validators are registered, and read in
	 * onReturnOperation, so whatever it holds when the operation returns is appended to the
	 * result's error list.
	 */
	private List<OperateErrorInfo> errorInfo = new ArrayList<>(5);



	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);

		// 提交校验
		ReceivingBillSubmitValidator validator = new ReceivingBillSubmitValidator();
		// The validator is tied to cas_recbill explicitly, so it works on that entity's keys even
		// when the bill being submitted is another entity such as cas_recbill_change.
		validator.setEntityKey("cas_recbill");
		e.addValidator(validator);

		e.addValidator(new PayeeTypeEnableValidator("cas_recbill"));
		e.getValidators().add(new OrgFinishinitValidator());
		e.getValidators().add(new ReceivingTypeValidator(errorInfo));
		//内部账户校验
		e.getValidators().add(new RecBillInnerAccountValidator());
		e.getValidators().add(new TxLockValidator());
		e.getValidators().add(new ReceivingDcepSubmitValidator());
		e.addValidator(new ReceivingAccountCashValidator());
		e.addValidator(new RecAutoRenoteValidator());
		// 校验回写
 		e.addValidator(new RecBillWriteBackValidator(WriteBackOperateEnum.SUBMITVALIDATE));
 		// 结算方式校验
		e.addValidator(new RecBillSettleTypeValidator());
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Only the keys listed here are loaded onto the data entities, so any field read in the
		// later stages must be added to this list, or it will not be loaded.
		List<String> lst = e.getFieldKeys();
		lst.add("billstatus");
		
		//业务类型
		lst.add("biztype");

		//来源单据类型
		lst.add("sourcebilltype");
		lst.add("billno");
		lst.add("bizdate");
		lst.add("receivingtype");
		lst.add("payertype");
		lst.add("org");
		lst.add("org.id");
		lst.add("currency");
		lst.add("exchangerate");
		lst.add("exratetable");
		lst.add("exratedate");
		lst.add("actrecamt");
		lst.add("localamt");
		lst.add("accountbank");
		lst.add("accountcash");
		lst.add("settletype");
		lst.add("payeebank");
		lst.add("payeraccformid");
		lst.add("payertype");
		lst.add("payeracctbank");
		lst.add("isagent");
		lst.add("sourcebillid");
		lst.add("sourcebillnumber");
		lst.add("payer");
		lst.add("payername");
		lst.add("itempayertype");
		lst.add("itempayer");
		lst.add("payeracctbanknum");
		lst.add("openorg");
		lst.add("payeraccformid");
		lst.add("isvirtual");


		lst.add("entry");
		lst.add("e_sourcebillentryid");
		lst.add("e_actamt");
		lst.add("e_localamt");

		lst.add("realreccompany");
		
		lst.add("currency.amtprecision");

		lst.add("sourcetype");

		//锁定金额，解锁金额，未结算金额
		lst.add("e_lockAmt");
		lst.add("e_unlockAmt");
		lst.add("e_unsettledamt");
		lst.add("e_receivableamt");

		lst.add("e_sourcebillid");

		lst.add("e_corebilltype");

		lst.add("confirmlogo");

		lst.add("e_settleorg");
		//备注
		lst.add("txt_description");
		lst.add("confirmlogo");

		//分录字段
		lst.addAll(EntityPropertyHelper.getEntryPropertys("cas_recbill", "entry"));
		//分录中来源分录ID
		lst.add("entry.entry_lk");
		lst.add("fee");
		lst.add("e_unsettledlocalamt");
		lst.add("quotation");
		lst.add("basecurrency");

		//已结算、未结算及对应本位币金额
		lst.add("inneraccount");
		lst.add("settlestatus");
		lst.add("unsettleamount");
		lst.add("unsettleamountbase");
		lst.add("settleamount");
		lst.add("settleamountbase");
		//分录本位币已结算金额
		lst.add("e_settledlocalamt");
		lst.add("relateotherflow");
		lst.add("org");

		//匹配信息
		lst.add("matchamountpay");
		lst.add("unmatchamountpay");
		lst.add("matchamountrec");
		lst.add("unmatchamountrec");
		lst.add("matchflag");
		lst.add("matchflagmsg");
		//多收款类型
		lst.add("multireceivingtype");
		//分录收款类型
		lst.add("e_receivingtype");

		lst.add("businesstype");

		//转单
        lst.add("transbillid");
        lst.add("businesstype");
        lst.add("accountcash");
        //结算代理标识
		lst.add("isagent");
		
		lst.add("bookdate");

		lst.add("refunddetailid");
		lst.add("payeedate");

		lst.add("sourcebillid");

		lst.add("settletnumber");
		
		lst.add("redvirtual");

		lst.add("isfromwriteoff");

	}


	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		// Runs outside the transaction for every bill. The entry receiving types must be filled
		// before the validators and the later stages read e_receivingtype.
		for (DynamicObject recbill : e.getDataEntities()){
			//填充分录收款类型
    		PayAndRecFillTypeHelper.fillReceBillEntryType(recbill);
    		//关联源分录 er_repaymentbill
    		CasBotpHelper.linkSourceRow(recbill,"er_repaymentbill","repaymententry");
		}
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] infos = e.getDataEntities();
		for (DynamicObject info : infos) {
			DynamicObject settleType =info.getDynamicObject("settletype");
			BigDecimal exchangeRate = info.getBigDecimal("exchangerate");
			// The base currency's amount precision sets the rounding of every local-currency
			// amount computed below, so basecurrency must be set on the bill.
			int round = info.getDynamicObject("basecurrency").getInt("amtprecision");
			String quotation = info.getString("quotation");
			// Under a cash settlement type a bank account has no meaning, so it is cleared,
			// leaving accountcash as the only account.
			if (BaseDataHelper.isSettleTypeCash(settleType)){
				info.set("accountbank",null);
			}

			//删除实收金额为空的分录
			FormUtils.deleteEmptyRows(info, "entry", new String[] {"e_actamt"});

            // These four totals are overwritten on the header after the loop. For
            // cas_recbill_change the loop is skipped, so all four header amounts become zero.
            BigDecimal settledamt = BigDecimal.ZERO;
            BigDecimal settledlocalamt = BigDecimal.ZERO;
            BigDecimal unsettledamt = BigDecimal.ZERO;
            BigDecimal unsettledlocalamtAll = BigDecimal.ZERO;
            DynamicObjectCollection entryColl =  info.getDynamicObjectCollection("entry");
            //变更单不计算分录结算金额
            String entityName = info.getDataEntityType().getName();
            if (!"cas_recbill_change".equals(entityName)){
                for (DynamicObject entry : entryColl){
                    //应收金额
                    BigDecimal e_receivableamt = entry.getBigDecimal("e_receivableamt");
                    //锁定金额
                    BigDecimal e_lockamt = entry.getBigDecimal("e_lockamt");
                    BigDecimal e_settledamt = entry.getBigDecimal("e_settledamt");

                    //分录的解锁金额=应收金额-锁定金额
                    DynamicObjectHelper.setValueIfAbsent(entry,"e_unlockAmt",e_receivableamt.subtract(e_lockamt));
                    //分录的未结算金额=应收金额-已结算金额
                    DynamicObjectHelper.setValueIfAbsent(entry,"e_unsettledamt",e_receivableamt.subtract(e_settledamt));

                    //分录的未结算本位币金额
                    BigDecimal unsettledlocalamt = QuotationHelper.callToCurrency(e_receivableamt.subtract(e_settledamt),exchangeRate,quotation,round);
                    DynamicObjectHelper.setValueIfAbsent(entry,"e_unsettledlocalamt",unsettledlocalamt);

                    //表头已结算、未结算金额及本位币金额由分录求和得到
                    settledamt = settledamt.add(entry.getBigDecimal("e_settledamt"));
                    settledlocalamt = settledlocalamt.add(entry.getBigDecimal("e_settledlocalamt"));
                    unsettledamt = unsettledamt.add(e_receivableamt.subtract(e_settledamt));
                    unsettledlocalamtAll = unsettledlocalamtAll.add(unsettledlocalamt);
                }
            }

            info.set("settleamount",settledamt);
            info.set("settleamountbase",settledlocalamt);
            info.set("unsettleamount",unsettledamt);
            info.set("unsettleamountbase",unsettledlocalamtAll);
            //结算状态
            if (settledamt.compareTo(BigDecimal.ZERO) >0 && unsettledamt.compareTo(BigDecimal.ZERO) == 0){
                info.set("settlestatus","settled");
            }
            if (settledamt.compareTo(BigDecimal.ZERO) >0 && unsettledamt.compareTo(BigDecimal.ZERO) > 0){
                info.set("settlestatus","partsettle");
            }
            if (settledamt.compareTo(BigDecimal.ZERO) == 0 && unsettledamt.compareTo(BigDecimal.ZERO) != 0) {
                info.set("settlestatus", "unsettle");
            }

			//锁定分录金额-收款单
			ArApRecHelper.lockEntryAmtForArBill(info);

			//来源单据编号过长时截断
			String sourcebillnumber = info.getString("sourcebillnumber");
			// A 300-character number keeps its first 252 characters plus "...", which is 255
			// characters in all, so the result never exceeds 255.
			if(StringUtils.isNotEmpty(sourcebillnumber) && sourcebillnumber.length() > 255) {
				sourcebillnumber = sourcebillnumber.substring(0, 252) + "...";
				info.set("sourcebillnumber", sourcebillnumber);
			}

			//校验处理付款账号
			DynamicObjectHelper.setValue(info, "payeracctbanknum", CheckUtils.bankNumberCheck(info.getString("payeracctbanknum")));

			//结算组织为空时取开户组织
			for (DynamicObject entry : entryColl){
				if (CasHelper.isEmpty(entry.get("e_settleorg"))){
					entry.set("e_settleorg",info.getDynamicObject("openorg"));
				}
			}

            //付款账户为空时，按付款人和付款账号查找银行账户
            long payerAcctBank = info.getLong("payeracctbank");
            if (CasHelper.isEmpty(payerAcctBank)){
                // 获取付款人和付款账号
                long payer = info.getLong("payer");
                String payerAcctBankNum = info.getString("payeracctbanknum");
                if (CasHelper.isNotEmpty(payer) && CasHelper.isNotEmpty(payerAcctBankNum)){
                    Map<Object, DynamicObject> bankAccount = BusinessDataServiceHelper.loadFromCache("bd_accountbanks",
                            new QFilter[]{new QFilter("company", "=", payer),
                                    new QFilter("bankaccountnumber", "=", payerAcctBankNum)});
                    if (bankAccount != null && bankAccount.size() > 0){
                        // 付款账户类型为 bd_accountbanks，付款账户取查到的第一个id
                        info.set("payeraccformid","bd_accountbanks");
                        // If several bank accounts match the payer and number, the one stored is
                        // whichever the returned map yields first. The form id is set alongside it
                        // so the account id is read as a bd_accountbanks record.
                        info.set("payeracctbank",bankAccount.keySet().iterator().next());
                    }
                }
            }

			// 处理冗余字段值
			new BillPropertyValueHandle(info);

			//处理匹配信息
			RecBillHepler.dealMatchInfo(info);
			
			//备注超长截取
			DynamicObjectHelper.subStringPropMaxLenth(info, "txt_description");
		}

		//重置记账日期
		BookDateHelper.resetBookDate(infos);
	}

	/**
	 * 来源单据回写
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		// Only bills with a non-empty source bill type are written back, all in a single batch
		// call with the SUBMIT operation and the save/submit consumer. Nothing is called when no
		// bill has a source bill type.
		List<DynamicObject> writeBackBills = Arrays.stream(e.getDataEntities())
				.filter(d -> EmptyUtil.isNoEmpty(d.getString("sourcebilltype")))
				.collect(Collectors.toList());
		if(CollectionUtils.isNotEmpty(writeBackBills)){
			WriteBackServiceImpl.getInstance().batchWrite(writeBackBills, WriteBackOperateEnum.SUBMIT, RecBillSaveOrSubmitWriteBackConsumer.class);
		}
	}
	

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		// Runs after the transaction has been committed, once per bill, with SUBMIT. The unaudit
		// operation calls the same helper with UNSUBMIT.
		for (DynamicObject info:e.getDataEntities()) {
			RecBillOverAmountHelper.writeBackOp(info, WriteBackOperateEnum.SUBMIT, false);
		}

	}



	@Override
	public void onReturnOperation(ReturnOperationArgs e) {
		super.onReturnOperation(e);
		// Each entry gathered in errorInfo during validation is added to the result here, so it
		// reaches the caller even though it was not raised through the validator's own result.
		for (OperateErrorInfo operateErrorInfo : errorInfo) {
			e.getOperationResult().addErrorInfo(operateErrorInfo);
		}

	}
}
