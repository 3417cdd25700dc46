/*
 * Supplies per-bill-type field mappings for bank-enterprise receipt sync, and copies counterparty
 * details from a source bill onto a journal record. Each map getter builds a new HashMap keyed by
 * bill entity name on every call, so a caller can change its copy without affecting later calls.
 * setOppBySourceBill uses getFields only to decide whether a bill type qualifies, then fills the
 * journal's opp fields from the payee or payer. isCommitbe and isCheckVoucherMixBook are stateless
 * checks on the bill type, its iscommitbe flag and a source type code.
 */
package kd.fi.cas.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.helper.CasHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 银企联数据同步，获取对应字段
 */
public class JournalSyncHepler {

    /**
     * 获取一笔回单生成一张单据的字段
     */
    public static Map<String, String> getConfigMap(){
        Map<String,String> map = new HashMap<>(16);
        map.put("cas_paybill", "bankcheckflag_tag");
        map.put("cas_recbill", "bankcheckflag_tag");
        map.put("cas_agentpaybill", "bankcheckflag_tag");
        return map;
    }

    /**
     * 获取一笔回单生成多张单的字段
     */
    public static Map<String, String> getEntryMap(){
        Map<String,String> map = new HashMap<>(16);
        // Entry-level bills point at a field inside the entrys collection, unlike the header field
        // used in getConfigMap.
        map.put("fca_transupbill", "entrys.bankcheckflag");
        map.put("fca_transdownbill", "entrys.bankcheckflag");
        return map;
    }

    /**
     * 标记为银企联详情回单的字段  key为区分是哪里同步的，后面同步几个字段，就给几个需要mapper的字段
     */
    public static Map<String, String> getFields(){
        Map<String,String> map = new HashMap<>(16);
        // Each value starts with a comma, so String.split(",") gives an empty first element before
        // the field names.
        map.put("cas_paybill", ",payeename,payeebanknum,payeebank,payeebankname,iscommitbe,feepayer");
        map.put("cas_recbill", ",payername,payeracctbanknum,f7_payerbank,payerbankname");
        map.put("cas_agentpaybill", ",iscommitbe");
        return map;
    }


    /**
     * 根据对应关系赋值,取对方字段
     * @param info 源单
     * @param journal 目标
     * @param billType 单据类型
     */
    public static Boolean setOppBySourceBill(DynamicObject info, DynamicObject journal, String billType){
        // Only cas_paybill and cas_recbill pass this check. A journal whose oppunit is already
        // filled is left unchanged and FALSE is returned.
        if(getFields().containsKey(billType) && CasHelper.isEmpty(journal.getString("oppunit")) && !StringUtils.equals(billType, "cas_agentpaybill")){
            switch (billType) {
                case "cas_paybill":
                    journal.set("oppunit", info.getString("payeename"));
                    journal.set("oppacctnumber", info.getString("payeebanknum"));
                    // The bank reference is preferred, and the free-text bank name is used only
                    // when the reference is null.
                    DynamicObject payeeBankInfo = info.getDynamicObject("payeebank");
                    if (payeeBankInfo != null){
                        journal.set("oppbank", payeeBankInfo.getLocaleString("name").getLocaleValue());
                    }else {
                        journal.set("oppbank", info.getString("payeebankname"));
                    }
                    break;
                case "cas_recbill":
                    journal.set("oppunit", info.getString("payername"));
                    journal.set("oppacctnumber", info.getString("payeracctbanknum"));
                    DynamicObject payerBankInfo = info.getDynamicObject("f7_payerbank");
                    if (payerBankInfo != null){
                        // Unlike the pay bill branch, this reads name with getString rather than
                        // its locale value.
                        journal.set("oppbank", payerBankInfo.getString("name"));
                    }else {
                        journal.set("oppbank", info.getString("payerbankname"));
                    }
                    break;
                default:
                    break;
            }
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * 付款单、代发付款单是否勾选了iscommitbe
     * @param info 源单
     * @param billType 单据类型
     */
    public static Boolean isCommitbe(DynamicObject info, String billType){
        // Any other bill type returns FALSE without reading iscommitbe.
        if (StringUtils.equals(billType, "cas_paybill") || StringUtils.equals(billType, "cas_agentpaybill")) {
            boolean isCommitbe = info.getBoolean("iscommitbe");
            if (isCommitbe) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 来源于银行对账单的需要校验账簿是否主账本、业务账簿
     */
    public static Boolean isCheckVoucherMixBook(String sourceType) {
        // Calling equals on the literal means a null sourceType returns false.
        return "0".equals(sourceType) || "3".equals(sourceType)
                || "7".equals(sourceType) || "8".equals(sourceType);
    }
}
