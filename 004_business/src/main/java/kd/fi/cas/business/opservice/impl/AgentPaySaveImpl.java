/*
 * Prepares an agent-pay bill for saving. validate decodes the amounts, trims the description, and
 * drops a delegated org that equals the bill's own org. process works out the header unmatched
 * amount and defaults the match flag. It reads the bill type's field-control settings to decide on
 * encryption, and on each entry it stores encoded amounts, resets unmatched amounts and cleans the
 * payee fields. Last, it forces "no need" matching where the settle type or a delegated org
 * requires it, cuts a long source bill number, and fills empty org, dp currency and rate fields
 * from the bill's own values.
 */
package kd.fi.cas.business.opservice.impl;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.helper.FilledRegisterAgentHelper;
import kd.fi.cas.business.opservice.AbstractOpService;
import kd.fi.cas.enums.AutoMatchFlagEnum;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.util.CheckUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

/**
 * @Description 代发单保存操作
 */
public class AgentPaySaveImpl extends AbstractOpService {
    @Override
    public List<String> getSelector() {
        return FilledRegisterAgentHelper.paySaveOnPreparePropertys();
    }

    @Override
    public void validate(DynamicObject info) throws KDException {
        AgentPayBillHelper.decodeAmount(info);
        // 备注length裁切
        DynamicObjectHelper.subStringPropMaxLenth(info, "description");

        //若委托组织与单据组织相同则委托组织清空
        DynamicObject org = info.getDynamicObject("org");
        DynamicObject delegOrg = info.getDynamicObject("delegorg");
        if (org != null && delegOrg != null && delegOrg.getPkValue().equals(org.getPkValue())) {
            info.set("delegorg", null);
        }
    }

    @Override
    public void process(DynamicObject info) throws KDException {
        super.process(info);
        String billStatus = info.getString("billstatus");
        boolean isDiffCur = info.getBoolean("isdiffcur");
        // dpamt must be set before it is read, so that payAmount is never null here. Note that
        // payAmount holds dpamt, not payamount.
        DynamicObjectHelper.setValueIfAbsent(info, "dpamt", info.get("payamount"));
        BigDecimal payAmount = info.getBigDecimal("dpamt");
        BigDecimal fee = info.getBigDecimal("fee");
        BigDecimal matchAmount = info.getBigDecimal("matchamount");
        // For status D the unmatched amount is based on what was actually paid, including the fee
        // for cross-currency bills; otherwise it uses dpamt, which defaults to the payable amount
        // when not yet set.
        if ("D".equalsIgnoreCase(billStatus)) {
            if (isDiffCur) {
                // For example, dpamt 100, fee 2 and matchamount 30 give unmatchamount 72.
                info.set("unmatchamount", payAmount.add(fee).subtract(matchAmount));
            }else{
                BigDecimal actPayAmount = info.getBigDecimal("actpayamount");
                info.set("unmatchamount", actPayAmount.subtract(matchAmount));
            }
        }else{
            info.set("unmatchamount", payAmount.subtract(matchAmount));
        }

        String matchFlag = info.getString("matchflag");
        if (EmptyUtil.isEmpty(matchFlag)) {
            info.set("matchflag", "0");
        }

        new BillPropertyValueHandle(info);

        boolean isencryption = Boolean.FALSE;
        String billtypeId = String.valueOf(info.getDynamicObject("billtype").getLong("id"));
        if(StringUtils.isNotEmpty(billtypeId)){
            DynamicObject dyBilltype = BusinessDataServiceHelper.loadSingle(billtypeId,"bos_billtype");
            DynamicObjectCollection coll = dyBilltype.getDynamicObjectCollection("fieldcontrolentry");
            // The value comes from the defaultvalue of field-control rows keyed isencryption. Only
            // exactly one such row counts, and only the text "true" turns encryption on. No match,
            // or several matches, leave it false.
            List<String> value = coll.stream().filter(field -> "isencryption".equals(field.get("fieldkey").toString())).map(field -> field.get("defaultvalue").toString()).collect(Collectors.toList());
            if(value.size() == 1){
                isencryption = (value.get(0)!=null && "true".equals(value.get(0)))?Boolean.TRUE:Boolean.FALSE;
            }
        }
        info.set("isencryption",isencryption);

        DynamicObjectCollection entry = info.getDynamicObjectCollection("entry");
        info.set("count", entry.size());
        for(DynamicObject row : entry){
            BigDecimal amount = row.getBigDecimal("e_amount");
            // Zero amounts get no encoded value, and their entry unmatched amount and match flag
            // are left as they were.
            if (BigDecimal.ZERO.compareTo(amount) != 0) {
                row.set("e_encryptamount", AgentPayBillHelper.encodeAmount(amount));
                // The unmatched amount is reset to the full amount only when the entry has no
                // match flag, or has NONE or NONEED. An empty flag is also set to "0".
                if(CasHelper.isEmpty(row.getString("entrymatchflag")) || AutoMatchFlagEnum.NONE.getValue().equals(row.getString("entrymatchflag"))
                        || AutoMatchFlagEnum.NONEED.getValue().equals(row.getString("entrymatchflag"))){
                    row.set("entryunmatchamount", amount);
                    if(StringUtils.isEmpty(row.getString("entrymatchflag"))){
                        row.set("entrymatchflag", "0");
                    }
                }
            }
            BigDecimal localAmount = row.getBigDecimal("e_localamt");
            if(localAmount.compareTo(BigDecimal.ZERO) != 0){
                row.set("e_encryptlocalamt", AgentPayBillHelper.encodeAmount(localAmount));
            }
            // Once the amounts are encoded, the plain amounts are cleared for encrypted bills, so
            // only the encoded values are stored. The pay operation therefore checks
            // e_encryptamount for these bills.
            if(isencryption){
                row.set("e_amount",null);
                row.set("e_localamt",null);
            }
            // Cleans the payee account number and strips spaces from the payee name and bank name,
            // so they can be used for payment.
            row.set("payeeacctbank", CheckUtils.bankNumberCheck(row.getString("payeeacctbank")));
            row.set("payeename", CheckUtils.removeSpaces(row.getString("payeename")));
            row.set("payeebankname", CheckUtils.removeSpaces(row.getString("payeebankname")));
            DynamicObjectHelper.subStringPropMaxLenth(row, "e_remark");
        }
        // This override runs after the entry loop, so it replaces any match flag set above, on the
        // header and on every entry.
        if(BaseDataHelper.isSettleTypeMatch(info.getDynamicObject("settletype"))
                || info.get("delegorg") != null){
            info.set("matchflag", AutoMatchFlagEnum.NONEED.getValue());
            for(DynamicObject row : entry){
                row.set("entrymatchflag", AutoMatchFlagEnum.NONEED.getValue());
            }
        }
        //源单编码 若大于255，截取252位+"..."
        String sourcebillnumber = info.getString("sourcebillnumber");
        // 252 characters plus "..." keeps the number at exactly 255 characters.
        if(StringUtils.isNotEmpty(sourcebillnumber) && sourcebillnumber.length() >255){
            sourcebillnumber = sourcebillnumber.substring(0,252)+"...";
            info.set("sourcebillnumber",sourcebillnumber);
        }

        DynamicObject accountBank = info.getDynamicObject("payeracctbank");
        DynamicObject accountCash = info.getDynamicObject("accountcash");
        // The open org is taken from the payer bank account first, and from the cash account only
        // when there is no bank account. Either way, an existing value is kept.
        if (accountBank != null) {
            DynamicObjectHelper.setValueIfAbsent(info, "openorg", accountBank.get("openorg"));
        } else if (accountCash != null) {
            DynamicObjectHelper.setValueIfAbsent(info, "openorg", accountCash.get("openorg"));
        }
        // For a same-currency bill, the dp currency and dp rate default to the bill's own currency
        // and rate, so the paid-side fields mirror the payable side.
        DynamicObjectHelper.setValueIfAbsent(info, "dpcurrency", info.get("currency"));
        DynamicObjectHelper.setValueIfAbsent(info, "dpamt", info.get("payamount"));
        DynamicObjectHelper.setValueIfAbsent(info, "dpexchangerate", info.get("exchangerate"));
    }

}
