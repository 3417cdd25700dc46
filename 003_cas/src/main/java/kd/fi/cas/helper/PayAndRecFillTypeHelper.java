/*
 * Aligns a bill's header receiving or payment type and its multi-type flag with the types on its
 * entry rows, editing the bill in place. Both methods gather the distinct non-null entry types and
 * note whether any row is empty. With several distinct types they set the flag to true and fill an
 * empty header with a default type. With one type they copy it to an empty header. With none they
 * push the header type down to every row. The receiving variant adds a rule for bills whose source
 * is cas_claimcenterbill.
 */
package kd.fi.cas.helper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PayAndRecFillTypeHelper {

    public static void fillReceBillEntryType(DynamicObject targetBill) {
        if (targetBill == null) {
            return;
        }
        boolean ishavenull = false;
        DynamicObject receivingtype = targetBill.getDynamicObject("receivingtype");
        // The size of this set decides the branch taken: more than one, exactly one, or none.
        Set<DynamicObject> entryReceTypes = new HashSet<>(4);
        DynamicObjectCollection entrys = targetBill.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entrys) {
            DynamicObject e_paymenttype = entry.getDynamicObject("e_receivingtype");
            if(e_paymenttype!= null){
                entryReceTypes.add(e_paymenttype);
            }else {
                // With a single distinct type, this decides whether the flag is cleared. For
                // example, rows [A, A] set multireceivingtype to false, while rows [A, empty]
                // leave it unchanged.
                ishavenull = true;
            }
        }
        //分录有收款类型
        if(entryReceTypes.size()>0){
            //分录收款类型多于一种
            if (entryReceTypes.size() > 1) {
                //设置多收款类型为是
                targetBill.set("multireceivingtype",true);
                // A blank header receives the enabled default type with biztype 110. If no such
                // type exists, the header is set to null and stays blank.
                if (receivingtype == null) {//头收款类型为空
                    DynamicObject defaultPayMentBillType = null;
                    //取收付类型=110、默认且启用的收款类型
                    QFilter qFilter = new QFilter("biztype", "=","110").and(new QFilter("default", "=", "1")).and(new QFilter("enable", "=","1"));
                    DynamicObject receivingBillType = BusinessDataServiceHelper.loadSingleFromCache("cas_receivingbilltype", "id,biztype,ispartreceivable", new QFilter[]{qFilter});
                    if(receivingBillType != null){
                        defaultPayMentBillType = receivingBillType;
                    }
                    targetBill.set("receivingtype",defaultPayMentBillType);
                }
            //分录只有一种收款类型
            }else {

                // For claim-center sources already flagged as multi-type, the single entry type is
                // forced into the header and the flag cleared, even when some rows are empty.
                if(StringUtils.equals("cas_claimcenterbill",targetBill.getString("sourcebilltype")) && targetBill.getBoolean("multireceivingtype")){
                    targetBill.set("receivingtype",entryReceTypes.iterator().next());
                    targetBill.set("multireceivingtype",false);
                }
                if(!ishavenull){
                    targetBill.set("multireceivingtype",false);
                }

                // receivingtype holds the header as read at the start, so a header just filled by
                // the claim-center rule is written again with the same single type.
                if (receivingtype == null) {//头收款类型为空
                    Iterator<DynamicObject> iterator = entryReceTypes.iterator();
                    if (iterator.hasNext()) {
                        DynamicObject next = iterator.next();
                        targetBill.set("receivingtype",next);
                    }
                }
            }
        }else {//分录无收款类型
            //头有收款类型
            if(receivingtype != null){
               //则自动填充行上，并且多收款类型默认为否
                for (DynamicObject entry : entrys) {
                    // The flag is cleared inside the loop, so a bill with no entry rows keeps its
                    // existing flag.
                    entry.set("e_receivingtype", receivingtype);
                    targetBill.set("multireceivingtype", false);
                }
            }
        }
    }

    /**
     * Payment counterpart of fillReceBillEntryType, with the same branches but no claim-center
     * rule.
     */
    public static void fillpayMentBillEntryType(DynamicObject targetBill) {
        if (targetBill == null) {
            return;
        }
        boolean ishavenull = false;
        DynamicObject paymenttype = targetBill.getDynamicObject("paymenttype");
        Set<DynamicObject> entryPaymentTypes = new HashSet<>(4);
        DynamicObjectCollection entrys = targetBill.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entrys) {
            DynamicObject e_paymenttype = entry.getDynamicObject("e_paymenttype");
            if(e_paymenttype!= null){
                entryPaymentTypes.add(e_paymenttype);
            }else {
                ishavenull = true;
            }
        }
        //分录有付款类型
        if(entryPaymentTypes != null && entryPaymentTypes.size()>0){
            //分录付款类型多于一种
            if (entryPaymentTypes.size() > 1) {
                //设置多付款类型为是
                targetBill.set("multipaymenttype",true);
                if (paymenttype == null) {//头付款类型为空
                    DynamicObject defaultPayMentBillType = null;
                    //取收付类型=110、默认且启用的付款类型
                    QFilter qFilter = new QFilter("biztype", "=","110").and(new QFilter("default", "=", "1")).and(new QFilter("enable", "=","1"));
                    // The default is looked up in cas_paymentbilltype with the same biztype,
                    // default and enable conditions.
                    DynamicObject paymentBillType = BusinessDataServiceHelper.loadSingleFromCache("cas_paymentbilltype", "id,biztype,ispartpayment", new QFilter[]{qFilter});
                    if(paymentBillType != null){
                        defaultPayMentBillType = paymentBillType;
                    }
                    targetBill.set("paymenttype",defaultPayMentBillType);
                }
                //分录只有一种付款类型
            }else {
                // The flag is cleared only when every row carries the single payment type.
                if(!ishavenull){
                    targetBill.set("multipaymenttype",false);
                }
                if (paymenttype == null) {//头付款类型为空
                    Iterator<DynamicObject> iterator = entryPaymentTypes.iterator();
                    if (iterator.hasNext()) {
                        DynamicObject next = iterator.next();
                        targetBill.set("paymenttype",next);
                    }
                }
            }
        }else {//分录无付款类型
            //头有付款类型
            if(paymenttype != null){
                //则自动填充行上，并且多付款类型默认为否
                for (DynamicObject entry : entrys) {
                    // As on the receiving side, an empty entry collection leaves multipaymenttype
                    // unchanged.
                    entry.set("e_paymenttype", paymenttype);
                    targetBill.set("multipaymenttype", false);
                }
            }
        }
    }
}
