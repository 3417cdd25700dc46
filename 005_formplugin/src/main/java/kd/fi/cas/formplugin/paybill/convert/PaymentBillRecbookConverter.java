/*
 * Fills the target bill built from a payment bill during a bill conversion.
 * afterBuildQueryParemeter adds the org and payer account to the source query. afterFieldMapping
 * then handles each target bill in turn: it reloads the source payment bill by id and copies
 * amounts and usage. Next it picks a draft bill type and document type from the settlement type,
 * and fills drawer and accepter bank data from the payer account or the org's default pay account.
 * Last, fillAutoFieldByBankCode sets the auto-accept and auto-receive flags from the base config,
 * which is why the bill type and drawer account must be set before it runs.
 */
package kd.fi.cas.formplugin.paybill.convert;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.consts.CdmBizConstant;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 付款单单据转换插件
 */
public class PaymentBillRecbookConverter extends AbstractConvertPlugIn {

    /**
     * Returned as one comma-joined string, "org,payeracctbank", which addSrcField receives as a
     * single argument.
     */
    protected String getSourceKey() {
        return String.join(",", "org", "payeracctbank");
    }

    protected String getTargetKey() {
        return String.join(",", "draweraccount", "drawerbankname", "drawerbankno", "payeetype");
    }

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        e.addSrcField(this.getSourceKey());
    }

    // 单据转换生成目标单据，字段填充时会执行
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);

        String targetEntityNumber = this.getTgtMainType().getName();
        // Each extended entity is one target bill of the target main entity and is filled on its
        // own, with no state carried between iterations.
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            /* 目标单据 */
            DynamicObject targetBill = billDataEntity.getDataEntity();
            /* 源单据：付款单 */
            List<DynamicObject> srcRows = (List<DynamicObject>)billDataEntity.getValue("ConvertSource");
            // Only the first linked source row's id is read, so when several payment bills feed
            // one target, the first one drives every value below.
            Object pkValue = ((DynamicProperty) e.getFldProperties().get("id")).getValue(srcRows.get(0));
            // Reloading the whole payment bill gives access to fields that are not in the
            // conversion query, such as settletype, actpayamt, usage, payeebank and recbanknumber.
            DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(pkValue, "cas_paybill");
            DynamicObject type = sourceBill.getDynamicObject("settletype");
            BigDecimal actpayamt = sourceBill.getBigDecimal("actpayamt");
            // The actual paid amount is the single source for casamount, supperbillamount and the
            // sub-bill info that DraftHelper builds.
            targetBill.set("casamount", actpayamt);
            targetBill.set("supperbillamount", actpayamt);
            DraftHelper.setSubBillInfo(targetBill, actpayamt);
            String description = targetBill.getString("description");
            // A description already set by field mapping is kept; the payment usage is copied only
            // when the description is empty.
            if (EmptyUtil.isEmpty(description)) {
                targetBill.set("description", sourceBill.getString("usage"));
            }
            
        	// Finds enabled draft bill types whose settlement-type multi-select contains the
        	// payment's settlement type; when several match, the first one returned is used.
        	DynamicObject[] dynObjWithId= BusinessDataServiceHelper.load("cdm_billtype", 
        			"id,settlementtype,billmedium", new QFilter[] {
        			new QFilter("settlementtypebd.fbasedataid.id", "=", type.getPkValue()),
        			new QFilter("enable", "=", "1")});
        	// With no matching bill type, draftbilltype stays unset, so fillAutoFieldByBankCode
        	// below changes nothing.
        	if(dynObjWithId.length!=0) {
        		targetBill.set("draftbilltype", dynObjWithId[0]);
        		this.draftbilltypeChange(dynObjWithId[0],targetBill);
        	}
        	
            // Compares the settlement type record's settlementtype code with the commercial-draft
            // code; the result also decides below whether accepter bank numbers are filled.
            Boolean isBusiness = SettleMentTypeEnum.BUSINESS.getValue().equals(type.get("settlementtype"));
            if (isBusiness) { // 商业，收款人名称（出票人）
                // drawercompany comes from field mapping; when it is null, acceptername is left as
                // mapped.
                DynamicObject drawercompany = targetBill.getDynamicObject("drawercompany");
                if (drawercompany != null) {
                    targetBill.set("acceptername", drawercompany.getString("name"));
                }
            }
            if (CasHelper.isEmpty(sourceBill.get("payeracctbank"))){
                // 付款单没有付款账号，默认取默认付款账号
                DynamicObject org = sourceBill.getDynamicObject("org");
                QFilter filter = new QFilter("company", "=", org.getPkValue());
                QFilter deffilter = new QFilter("isdefaultpay", "=", "1");
                // 启用
                QFilter statusFilter = new QFilter("acctstatus", "=", "normal");
                // Only an account of the payment org that is flagged default-pay and has status
                // normal qualifies; the first one found fills the drawer fields.
                DynamicObject[] accountBank = BusinessDataServiceHelper.load("bd_accountbanks",
                        "id,bankaccountnumber,bank,isdefaultpay", new QFilter[]{filter,deffilter,statusFilter});
                if (null != accountBank && accountBank.length > 0) {
                    setValue(targetBill, accountBank[0], type.getString("settlementtype"));
                }
            } else {
                // 付款单有付款账号
                DynamicObject accountBank = sourceBill.getDynamicObject("payeracctbank"); // 账号
                // The bank account is matched by its number rather than its id. In this branch
                // only bank numbers and the check drawerorg are set, so draweraccount and
                // drawerbankname keep whatever field mapping gave them.
                QFilter filter = new QFilter("bankaccountnumber", "=", accountBank.getString("number"));
                DynamicObject[] acctBank = BusinessDataServiceHelper.load("bd_accountbanks",
                        "id,bankaccountnumber,bank", new QFilter[]{filter});
                if (acctBank != null && acctBank.length > 0) {
                    DynamicObject bank = acctBank[0];
                    // Commercial drafts keep the accepter bank number empty here; every other type
                    // gets the drawer's union number in both fields.
                    targetBill.set("drawerbankno", bank.get("bank.union_number")); // 出票人开户行行号
                    if (!isBusiness) {
                        targetBill.set("accepterbankno", bank.get("bank.union_number")); // 收款人开户行行号
                    }
                    if (SettleMentTypeEnum.CHECK.getValue().equals(type.get("settlementtype"))) {
                        targetBill.set("drawerorg", bank.get("bank"));
                    }
                }
            }
            // Handles a payment that has a receiving bank number but no bank: the bank is resolved
            // from the financial org whose union_number equals that number, and the first match is
            // used.
            if (CasHelper.isEmpty(sourceBill.get("payeebank"))
                    && !CasHelper.isEmpty(sourceBill.get("recbanknumber"))) { // 有行号没有银行
                DynamicObject[] finOrgInfos = BusinessDataServiceHelper.load("bd_finorginfo", "id,bebank",
                        new QFilter[]{new QFilter("union_number", "=", sourceBill.get("recbanknumber"))});
                if (finOrgInfos != null && finOrgInfos.length > 0) {
                    targetBill.set("receiverbank", finOrgInfos[0].getDynamicObject("bebank")); // 收款人开户行
                }
            }
            // 根据银行的类型自动填充审单字段
            this.fillAutoFieldByBankCode(targetBill);
        }
    }

    /**
     * For checks, the bank goes into drawerorg and the account number goes into the text field
     * draweraccountname instead of the draweraccount reference. For other types, draweraccount
     * holds the account. Types that are neither check nor commercial also copy the bank name and
     * number into the accepter fields.
     */
    private void setValue(DynamicObject targetBill, DynamicObject accountBank, String settleType){
        targetBill.set("drawerbankname", accountBank.get("bank.name"));
        targetBill.set("drawerbankno", accountBank.get("bank.union_number"));
        if (SettleMentTypeEnum.CHECK.getValue().equals(settleType)) {
            targetBill.set("drawerorg", accountBank.get("bank"));
            targetBill.set("draweraccountname", accountBank.get("bankaccountnumber"));
        } else {
            targetBill.set("draweraccount", accountBank);
            if (!SettleMentTypeEnum.BUSINESS.getValue().equals(settleType)) {
            	targetBill.set("acceptername", accountBank.get("bank.name")); // 收款人名称
                targetBill.set("accepterbankname", accountBank.get("bank.name")); // 收款人开户行名称
                targetBill.set("accepterbankno", accountBank.get("bank.union_number")); // 收款人开户行行号
            }
        }
    }
    
    /**转换每种结算方式的票据类型
    */
    private void draftbilltypeChange(DynamicObject draftbilltypeDO,DynamicObject targetBill){
    	// billtypeId starts as the paper bank-acceptance type and keeps that value for any
    	// settlement type not listed below. For example, commercial with billmedium "2" gives
    	// PAYABLEBILL_BUSINESS_ELECT, and bank with "1" gives PAYABLEBILL_BANK.
    	if(EmptyUtil.isNoEmpty(draftbilltypeDO)){
    		String settlementtype = draftbilltypeDO.getString("settlementtype");
    		long billtypeId =CdmBizConstant.PAYABLEBILL_BANK;
    		String billMedium = draftbilltypeDO.getString("billmedium");
    		if(StringUtils.equals(settlementtype,SettleMentTypeEnum.BANK.getValue())){
    			// Any billmedium other than "1", null included, is treated as electronic.
    			if("1".equals(billMedium)){//纸票
    				billtypeId=CdmBizConstant.PAYABLEBILL_BANK;
    			}else{//电票
    				billtypeId=CdmBizConstant.PAYABLEBILL_BANK_ELECT;
    			}
    		}else if(StringUtils.equals(settlementtype,SettleMentTypeEnum.BUSINESS.getValue())){
    			if("1".equals(billMedium)){//纸票
    				billtypeId=CdmBizConstant.PAYABLEBILL_BUSINESS;
    			}else{//电票
    				billtypeId=CdmBizConstant.PAYABLEBILL_BUSINESS_ELECT;
    			}
    		}else if(StringUtils.equals(settlementtype,SettleMentTypeEnum.CHECK.getValue())){
    			billtypeId=CdmBizConstant.PAYABLEBILL_CHECK;
    		}else if(StringUtils.equals(settlementtype,SettleMentTypeEnum.PROMISSORY.getValue())){
    			billtypeId=CdmBizConstant.PAYABLEBILL_PROMISSORY;
    		}
    		// The chosen id is loaded as a bos_billtype record and becomes the target's document
    		// type.
    		DynamicObject dyBilltype= BusinessDataServiceHelper.loadSingle(Long.valueOf(billtypeId), "bos_billtype");
    		targetBill.set("billtype",dyBilltype);
    	}
    }
    
    /**根据银行类型自动填充审单逻辑
    */
    public void fillAutoFieldByBankCode(DynamicObject targetBill){
    	//出票人开户行、票据类型
    	DynamicObject drawerAccount = targetBill.getDynamicObject("draweraccount");
    	DynamicObject draftTypeDy = targetBill.getDynamicObject("draftbilltype");
    	// Needs a drawer account that has a bank, plus a draft bill type; when any of these is
    	// empty, both auto flags keep their mapped values.
    	if(!EmptyUtil.isEmpty(drawerAccount) && !EmptyUtil.isEmpty(drawerAccount.getDynamicObject("bank")) 
    			&& !EmptyUtil.isEmpty(draftTypeDy)){
    		String settlementType = draftTypeDy.getString("settlementtype");
    		String billmedium = draftTypeDy.getString("billmedium");
    		//银票或者商票电票
    		if(StringUtils.equals(settlementType,SettleMentTypeEnum.BANK.getValue()) 
    				|| (StringUtils.equals(settlementType,SettleMentTypeEnum.BUSINESS.getValue()) && "2".equals(billmedium))){
    			// Only bank acceptance drafts and electronic commercial drafts (billmedium "2")
    			// get here. The drawer bank's union number is read from its financial org record.
    			DynamicObject finOrgInfoDO = QueryServiceHelper.queryOne("bd_finorginfo", "union_number",new QFilter[]{
        				new QFilter("id","=",drawerAccount.getDynamicObject("bank").getLong("id"))});
        		if(EmptyUtil.isNoEmpty(finOrgInfoDO)){
        			String union_number = finOrgInfoDO.getString("union_number");//出票人开户行行号
        			// A union number shorter than three characters cannot give a bank-type prefix,
        			// so the method returns early.
        			if(EmptyUtil.isEmpty(union_number) || union_number.length() <3){
        				return;
        			}
        			// The first three characters select the bank type; for example, union number
        			// "123456789012" gives "123".
        			String substring = union_number.substring(0,3);
        			/**查询票据基础配置中按银行类型的配置*/
    	    		DynamicObjectCollection configColl = QueryServiceHelper.query("cdm_baseconfig", 
    	    				"id,discountbank,discountbank.banktype,discountbank.banktype.type_code,discountbank.iscallbyworkcalendar,discountbank.autoaccept,discountbank.autoreceive", null);
    	    		// With a null filter, the query returns every base config row, one row per
    	    		// discountbank entry, each carrying its header id.
    	    		if(EmptyUtil.isNoEmpty(configColl)){
    	    			// Only the entries of the first returned config header are considered:
    	    			// grouping by id and then taking that id's list drops the rows of any
    	    			// other header.
    	    			long baseConfigId = configColl.get(0).getLong("id");
    	    			Map<Long, List<DynamicObject>> baseConfigMap = configColl.stream().collect(Collectors.groupingBy(e -> e.getLong("id")));
    	    			List<DynamicObject> discountbankColl = baseConfigMap.get(baseConfigId);
    	    			for(DynamicObject discountbank : discountbankColl){
    	    				if(EmptyUtil.isNoEmpty(discountbank.getLong("discountbank.banktype")) 
    	    						&& EmptyUtil.isNoEmpty(discountbank.getString("discountbank.banktype.type_code"))){
    	    					String typeCodeStr = discountbank.getString("discountbank.banktype.type_code");//银行类型编码，多个银行类型编码用分隔符隔开
    	    					// The code string may hold several bank type codes, and this is a
    	    					// plain substring test on the whole string.
    	    					if(typeCodeStr.contains(substring)){
    	    						//满足行号前三位对应的银行类型
    	    						String autoaccept = discountbank.getString("discountbank.autoaccept");//是否自动承兑(A:是；B:否)
    	    						String autoreceive = discountbank.getString("discountbank.autoreceive");//是否自动收票(A:是；B:否)
    	    						this.setAutoParamField(autoaccept,"autoaccept",targetBill);
    	    						this.setAutoParamField(autoreceive,"autoreceive",targetBill);
    	    						// The first matching entry decides both flags; later entries
    	    						// are ignored.
    	    						break;
    	    					}
    	    				}
    	    			}
    	    		}
        		}
    		}
    	}
    }
    
    private void setAutoParamField(String autoaccept, String field, DynamicObject targetBill){
    	// "A" sets the field to true and "B" sets it to false; any other value, null included,
    	// leaves the field unchanged.
    	if("A".equals(autoaccept)){
    		targetBill.set(field, true);
    	}else if("B".equals(autoaccept)){
    		targetBill.set(field, false);
    	}
    }
}
