/*
 * Finds the counterpart record (customer, supplier, organization or user) for a receipt or payment
 * bill and writes its id into the bill's payer or payee. The public entry points load the bill's
 * source row by sourcebillid, either a transaction detail (bei_transdetail_cas) or a claim notice
 * (cas_claimcenterbill). They pick the counterpart name and the org to match under and pass them
 * to matchBaseData, which dispatches on eType to one matcher per record type. The newer matchers
 * try the counterpart bank account before the name and return an id, null for no match, or
 * LARGETHANONCE_FLAG for an ambiguous match; matchBaseData turns the last two into a message that
 * is thrown or returned. The overloads without isThrowErr follow an older name-first order and
 * report failures by throwing through the throwException helpers.
 */
package kd.fi.cas.business.opservice.helper;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BankAcctStatusEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 交易明细、索赔通知单生成收款信息,付款信息转单
 */
public class ValidAndSetMatchInfoHelper {

    /**
     * Field list used by the older name-first matching path.
     */
    private static final String BASE_SELECTOR = "id,name,number";
    /**
     * Sentinel the newer matchers return when more than one record qualifies; matchBaseData tests
     * dealId against the literal "999", which equals this value, so the two must stay in step.
     */
    private static final String LARGETHANONCE_FLAG = "999";
    private static final String EMPTY_REGEX = "\\s+";//清洗空行正则
    /**
     * Removes every character that is not a Unicode letter, a Unicode digit or a CJK ideograph in
     * U+4E00–U+9FFF; applied after the whitespace regex, "Acme Co., Ltd." becomes "AcmeCoLtd", and
     * the result is then compared ignoring case.
     */
    private static final String SYMBOL_REGEX = "[^\\p{L}\\p{N}\\u4e00-\\u9fff]";//清洗标点符号正则

    /**
     * 功能说明:通过 oppunit、banknumber 查询基础资料
     *
     * @param bizDy     收款或付款单 DynamicObject
     * @param eType     bd_customer、bos_org、bos_user、bd_supplier
     * @param thisType  付款单：pay 收款单：rec 费用报销单：other
     * @param isThrowErr	是否抛出异常
     * @param returnOrgId 匹配使用的组织，为空时取交易明细的核心企业
     * @return 错误信息
     */
    public static String validAndSetMatchInfo(DynamicObject bizDy, String eType, String thisType, boolean isThrowErr,Long returnOrgId) {

        // sourcebillid on the bill points at the transaction detail row whose counterpart data
        // drives the match.
        long sourcebillid = bizDy.getLong("sourcebillid");
        // billno 流水号
        // oppunit 对方户名
        // company 核心企业
        String sourceSelector = "id,billno,oppunit,company.id,oppBankNumber";
        QFilter sourceFilter = new QFilter("id", "=", sourcebillid);
        // Reads one plain row; the matchers later read the counterpart bank account from it under
        // the key oppbanknumber, and billno and oppunit feed the error messages.
        DynamicObject transDetailDy = QueryServiceHelper.queryOne("bei_transdetail_cas", sourceSelector,
                new QFilter[]{sourceFilter});

        // 对方户名
        String oppUnitName = transDetailDy.getString("oppunit");
        Long companyId = transDetailDy.getLong("company.id");
        // An explicit returnOrgId overrides the detail's company as the org used for base-data
        // visibility; with returnOrgId null, the company.id of the detail is used.
        Long checkOrgId = EmptyUtil.isNoEmpty(returnOrgId) ? returnOrgId : companyId;
        return matchBaseData(bizDy, transDetailDy, eType, thisType, oppUnitName,checkOrgId,isThrowErr);
    }

    /**
     * Old signature kept for callers; it passes a null org, so matching always runs under the
     * transaction detail's company.
     */
    @Deprecated
    public static String validAndSetMatchInfo(DynamicObject bizDy, String eType, String thisType, boolean isThrowErr) {
        return validAndSetMatchInfo(bizDy,eType,thisType,isThrowErr,null);
    }

    /**
     * Same flow for a claim notice: the source is loaded as a full entity from
     * cas_claimcenterbill, and its org.id is the org used for matching.
     */
    public static String validClaimNoticeInfo(DynamicObject bizDy, String eType, String thisType, boolean isThrowErr) {
        Long sourcebillid = bizDy.getLong("sourcebillid");
        // org 组织
        // oppunit 对方户名
        // description 摘要
        // org.id 核心企业
        String sourceSelector = "id,billno,oppunit,description,org.id,org";
        QFilter sourceFilter = new QFilter("id", "=", sourcebillid);
        DynamicObject transDetailDy = BusinessDataServiceHelper.loadSingle("cas_claimcenterbill", sourceSelector,
                new QFilter[]{sourceFilter});
        // 对方户名
        String oppUnitName = transDetailDy.getString("oppunit");
        // A blank counterpart name ends the match with an empty message; payer and payee stay
        // unchanged and nothing is thrown, even when isThrowErr is true.
        if (StringUtils.isBlank(oppUnitName)) {
            return "";
        }
        Long companyId = transDetailDy.getLong("org.id");
        return matchBaseData(bizDy, transDetailDy, eType, thisType, oppUnitName, companyId, isThrowErr);
    }

    /**
     * Returns "" on success or when eType needs no counterpart, otherwise the formatted error text
     * (or throws it when isThrowErr is set).
     */
    private static String matchBaseData(DynamicObject bizDy, DynamicObject transDetailDy, String eType, String thisType,
                                        String oppUnitName, Long companyId, boolean isThrowErr) {
        String errInfo = "";
        // The OTHER type has no counterpart record to look up, so it succeeds without touching the
        // bill.
        if (AsstActTypeEnum.OTHER.getValue().equals(eType)) {
            return errInfo;
        }
        // dealId stays null for any eType outside the four handled types, which is then reported
        // as a missing record.
        Object dealId = null;
        if(AsstActTypeEnum.CUSTOMER.getValue().equals(eType) || AsstActTypeEnum.SUPPLIER.getValue().equals(eType)){
            dealId = dealCustomerOrSupplier(eType,transDetailDy,oppUnitName,companyId);
        }else{
            if(AsstActTypeEnum.COMPANY.getValue().equals(eType)){
                dealId = dealBosOrg(transDetailDy, oppUnitName,companyId);
            }else if(AsstActTypeEnum.EMPLOYEE.getValue().equals(eType)){
                dealId = dealBosUser(transDetailDy, oppUnitName,companyId);
            }
        }
        String billno = transDetailDy.getString("billno");// 流水号
        // Display name of the record type, used as the third placeholder in both messages.
        String name = AsstActTypeEnum.getName(eType);
        if(dealId != null){
            // Ambiguous result: the message carries the detail's billno, the counterpart name and
            // the type name, and is thrown or returned according to isThrowErr.
            if("999".equals(dealId)){
                errInfo = String.format(ResManager.loadKDString("交易明细（编号：%1$s）生单失败，系统根据对方信息匹配到多个“%2$s”%3$s基础资料，匹配结果不唯一。", "CAS-E-647417", "fi-cas-business", new Object[0]),
                        billno, oppUnitName, name);
                if (isThrowErr) {
                    throw new KDBizException(errInfo);
                }
                return errInfo;
            }else{
                // A unique id was found; it is written into payer or payee along with its name and
                // number where the bill has those fields.
                updatePayRecId(dealId, bizDy, thisType, eType);
            }
        }else{
            // Reaching this line means no match was found. The error text is thrown when
            // isThrowErr is set, and returned otherwise.
            errInfo = String.format(ResManager.loadKDString("交易明细（编号：%1$s）生单失败。原因：“%2$s”%3$s基础数据不存在。","validatorMatchType_0", "fi-cas-business", new Object[0]),
                    billno, oppUnitName, name);
            if (isThrowErr) {
                throw new KDBizException(errInfo);
            }
            return errInfo;
        }
        // Only the success path reaches here, with errInfo still empty, so callers can treat any
        // non-empty result as failure.
        return errInfo;
    }

    /**
     * 匹配客户或供应商
     */
    //银行账号 -> 基础资料名称完全相同 -> 清洗字符+大小写
    private static Object dealCustomerOrSupplier(String oppType,DynamicObject detail,String matchingText,Long orgId){
        //统一参数
        QFilter baseFilter = new QFilter("enable","=","1");
        // Only enabled records with status C are candidates, in both the account stage and the
        // name stage.
        baseFilter.and("status","=","C");
        // Stage one matches the counterpart bank account against the records' bank entries. It
        // runs only when the source row and its account number are present; an empty result falls
        // through to the name stage.
        if (EmptyUtil.isNoEmpty(detail)){
            //由交易明细带的对方账户信息去查找
            String oppBankNumber = detail.getString("oppbanknumber");
            if(EmptyUtil.isNotEmpty(oppBankNumber)){
                // Restricted to records visible to orgId; each row carries the record id and the
                // account name on its bank entry.
                DynamicObjectCollection customerOrSupplier = BaseDataServiceHelper.queryBaseData(oppType, orgId,
                        new QFilter("entry_bank.bankaccount", "=", oppBankNumber).and(baseFilter),
                        "id,entry_bank.accountname");
                // Exactly one account hit decides the match outright, whatever the counterpart
                // name says.
                if(EmptyUtil.isNoEmpty(customerOrSupplier) && customerOrSupplier.size() == 1){
                    return customerOrSupplier.get(0).get("id");
                }else if(EmptyUtil.isNoEmpty(customerOrSupplier) && customerOrSupplier.size() > 1){
                    // Several records share the account, so the counterpart name must break the
                    // tie; with no name the result is reported as ambiguous.
                    if(EmptyUtil.isNoEmpty(matchingText)){
                        //若根据银行账号查询到有多个，再根据对方名称精确去查匹配
                        List<DynamicObject> filterNameData = customerOrSupplier.stream().filter(s -> matchingText.equals(s.getString("entry_bank.accountname"))).collect(Collectors.toList());
                        // An exact, case-sensitive account-name match wins when it is unique; zero
                        // or several exact hits move on to the cleaned comparison.
                        if(EmptyUtil.isNoEmpty(filterNameData) && filterNameData.size() == 1){
                            return filterNameData.get(0).get("id");
                        }else {
                            //替换正则
                            String cleanedString = matchingText.replaceAll(EMPTY_REGEX,"")
                                    .replaceAll(SYMBOL_REGEX,"");
                            List<DynamicObject> nameMatchList = customerOrSupplier.stream()
                                    .filter(s -> EmptyUtil.isNotEmpty(s.getString("entry_bank.accountname")) &&
                                            cleanedString.equalsIgnoreCase(s.getString("entry_bank.accountname")
                                                    .replaceAll(EMPTY_REGEX,"")
                                                    .replaceAll(SYMBOL_REGEX,"")))
                                    .collect(Collectors.toList());
                            if(EmptyUtil.isNoEmpty(nameMatchList) && nameMatchList.size() == 1){
                                return nameMatchList.get(0).get("id");
                            }else if(EmptyUtil.isNoEmpty(nameMatchList) && nameMatchList.size() > 1){
                                return LARGETHANONCE_FLAG;
                            }else{
                                // Returning null here skips the name stage entirely; the match is
                                // reported as not found even if a record has the exact name.
                                return null;
                            }
                        }
                    }else{
                        return LARGETHANONCE_FLAG;
                    }
                }
            }
        }
        //按名称匹配
        if (EmptyUtil.isNoEmpty(matchingText)){
            //按名称查询有几个
            DynamicObjectCollection customerOrSupplier = BaseDataServiceHelper.queryBaseData(oppType, orgId,
                            new QFilter("name", "=", matchingText).and(baseFilter), "id");
            // One record by name is taken as the match.
            if(customerOrSupplier != null && customerOrSupplier.size() == 1){
                return customerOrSupplier.get(0).get("id");
            }else if(!EmptyUtil.isEmpty(customerOrSupplier)){
                //非空（此时一定大于1）
                return LARGETHANONCE_FLAG;
            }else{
                //校验是否开启扩展配置
                QFilter qFilter = new QFilter("number", "=", "fi.cas.clean.name");
                qFilter.and("enable","=","1");
                qFilter.and("configvalue","=","true");
                DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache("cas_extend_config", "id", qFilter.toArray());
                if(config != null){
                    //替换正则
                    String cleanedString = matchingText.replaceAll(EMPTY_REGEX,"")
                            .replaceAll(SYMBOL_REGEX,"");
                    // Loads every enabled, status-C record visible to orgId (from cache, keyed by
                    // id), and the cleaned comparison runs over them in memory.
                    Map<Object, DynamicObject> oppTypeMap = BaseDataServiceHelper.queryBaseDataFromCache(oppType, orgId,
                            baseFilter, "id,name");
                    // No candidates at all leaves the method at the final return, reporting no
                    // match.
                    if(oppTypeMap != null && oppTypeMap.size() > 0){
                        List<DynamicObject> nameMatchList = oppTypeMap.values().stream()
                                .filter(s -> EmptyUtil.isNotEmpty(s.getString("name")) &&
                                        cleanedString.equalsIgnoreCase(s.getString("name")
                                                .replaceAll(EMPTY_REGEX,"")
                                                .replaceAll(SYMBOL_REGEX,"")))
                                .collect(Collectors.toList());
                        if(EmptyUtil.isNoEmpty(nameMatchList) && nameMatchList.size() == 1){
                            return nameMatchList.get(0).get("id");
                        }else if(EmptyUtil.isNoEmpty(nameMatchList) && nameMatchList.size() > 1){
                            return LARGETHANONCE_FLAG;
                        }else{
                            return null;
                        }
                    }
                }
            }
        }
        // null tells matchBaseData that nothing matched.
        return null;
    }

    private static Object dealBosOrg(DynamicObject detail,String matchingText,Long orgId){
        // Organizations are filtered on enable only; there is no status filter as there is for
        // customers and suppliers.
        QFilter baseFilter = new QFilter("enable","=","1");
        // Stage one resolves the counterpart account through the company's own bank accounts
        // (bd_accountbanks) rather than through organization data.
        if (EmptyUtil.isNoEmpty(detail)){
            String oppBankNumber = detail.getString("oppbanknumber");
            if(CasHelper.isNotEmpty(oppBankNumber)){
                //根据银行账号查询 自身账户集合
                QFilter accFilter = new QFilter("bankaccountnumber", "=", oppBankNumber);
                DynamicObjectCollection accountBanks = QueryServiceHelper.query("bd_accountbanks", "id,company.id", accFilter.toArray());
                // Several own accounts with the same number return null at once, and the name
                // stage is not tried for that case.
                if(EmptyUtil.isNoEmpty(accountBanks) && accountBanks.size() == 1){
                    //1.银行账号查询的单一自身账户存在单一归属组织，且自身账号归属公司启用且为单一组织，则取归属公司
                    DynamicObject accountBank = accountBanks.get(0);//单一自身账户
                    // The org set returned by AccountBankHelper.getUserAuthorityOrgs for the
                    // account decides the outcome: one org leads on to the owning company check,
                    // several mean ambiguity, and none means no match.
                    Set<Long> orgIds = AccountBankHelper.getUserAuthorityOrgs(accountBank.getLong("id"));
                    if(orgIds.size() == 1){
                        Long companyId = accountBank.getLong("company.id");
                        QFilter orgFilter = new QFilter("id","=",companyId);
                        orgFilter.and(baseFilter);
                        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id", orgFilter.toArray());
                        // The owning company counts only if it loads as an enabled bos_org;
                        // otherwise control falls through to the name stage.
                        if(EmptyUtil.isNoEmpty(org)){
                            return companyId;
                        }
                    }else if(orgIds.size() > 1){
                        return LARGETHANONCE_FLAG;
                    }else{
                        return null;
                    }
                } else if(EmptyUtil.isNoEmpty(accountBanks) && accountBanks.size() > 1){
                    return null;
                }
            }
        }
        //2.名称精确查询
        if(CasHelper.isNotEmpty(matchingText)){
            DynamicObjectCollection orgInfo = BaseDataServiceHelper.queryBaseData("bos_org", orgId,
                    new QFilter("name", "=", matchingText).and(baseFilter), "id,name,number");
            if (CasHelper.isNotEmpty(orgInfo) && orgInfo.size() == 1) {
                return orgInfo.get(0).get("id");
            } else if (CasHelper.isNotEmpty(orgInfo) && orgInfo.size() > 1) {
                return LARGETHANONCE_FLAG;
            }
        }
        // No account or name stage produced a unique organization.
        return null;
    }

    private static Object dealBosUser(DynamicObject detail,String matchingText,Long orgId){
        //1.对方账号查询数据主体
        if (EmptyUtil.isNoEmpty(detail)){
            // Stage one looks up payee records (er_payeer) flagged as employee, enabled, whose
            // account equals the counterpart account.
            String oppBankNumber = detail.getString("oppbanknumber");
            if(CasHelper.isNotEmpty(oppBankNumber)){
                //根据收款人账户查询数据主体
                QFilter payeerFilter = new QFilter("isemployee","=","1");
                payeerFilter.and("enable","=","1");
                payeerFilter.and("payeraccount","=",oppBankNumber);
                // The result is a map keyed by payee id; an empty map falls through to the name
                // stage.
                Map<Object, DynamicObject> payeerMap = BusinessDataServiceHelper.loadFromCache("er_payeer", "id,payer,payeraccountname", payeerFilter.toArray());
                if(payeerMap != null){
                    if (payeerMap.size() == 1) {
                        // A single payee record resolves to the user referenced by its payer
                        // field.
                        DynamicObject payeer = payeerMap.values().iterator().next();
                        if(EmptyUtil.isNoEmpty(payeer)){
                            //单一账户主体，且启用，取此主体
                            return payeer.getDynamicObject("payer").get("id");
                        }
                    }else if(!payeerMap.isEmpty()){
                        //结果不唯一，进行名称筛选，若存在相同户名匹配，且匹配到的结果唯一，则取匹配到的结果
                        if(!CasHelper.isNotEmpty(matchingText)){
                            //若对方户名为空，则无法匹配
                            return LARGETHANONCE_FLAG;
                        }else{
                            //此处只取名称相同，不使用全角半角转换方法、大小写忽略
                            Set<Long> payeeIds = payeerMap.values().stream().filter(s -> matchingText.equals(s.getString("payeraccountname")))
                                    .map(s->s.getDynamicObject("payer").getLong("id")).collect(Collectors.toSet());
                            // A Set of payer ids is used, so several payee rows with the same
                            // account name that point to the same user count once; two rows both
                            // pointing at user 42 give {42}, and 42 is returned. An empty set
                            // falls through to the name stage.
                            if(payeeIds.size() == 1){
                                return payeeIds.iterator().next();
                            }else if(payeeIds.size() > 1){
                                return LARGETHANONCE_FLAG;
                            }
                        }
                    }
                }
            }
        }
        //2.分支不成功，根据名称精确查询人员信息是否唯一，唯一取之
        if(CasHelper.isNotEmpty(matchingText)){
            // Stage two matches enabled users visible to orgId whose name equals the counterpart
            // name exactly.
            QFilter baseFilter = new QFilter("enable","=","1");
            DynamicObjectCollection user = BaseDataServiceHelper.queryBaseData("bos_user", orgId,
                    new QFilter("name", "=", matchingText).and(baseFilter), "id,name,number");
            if(CasHelper.isNotEmpty(user)){
                if(user.size() == 1){
                    return user.get(0).get("id");
                }else if(user.size() > 1){
                    return LARGETHANONCE_FLAG;
                }
            }
        }
        // Neither stage found a user.
        return null;
    }

    /**
     * 填入单据的收付款对象
     * @param dealId 主体ID
     * @param bizDy 单据对象
     * @param thisType 收付款类型 pay/rec
     * @param eType 收付款基础资料类型
     */
    private static void updatePayRecId(Object dealId, DynamicObject bizDy, String thisType,String eType) {

        // The id is compared as text with the bill's current value; for dealId 42 and payer 42
        // both sides read "42", so the bill is left as is and the extra lookup is skipped.
        String pkValueString = dealId + "";
        if ("rec".equals(thisType)) {// 收款

            long payer = bizDy.getLong("payer");

            if (!pkValueString.equals(payer + "")) {// 排除没有变化的场景

                bizDy.set("payer", dealId);
                // The matched record is read from the eType table so the bill's name and number
                // fields can be filled; the bill fields are set only when the bill defines them.
                DynamicObject baseData = QueryServiceHelper.queryOne(eType, "id,number,name",
                        new QFilter("id", "=", dealId).toArray());
                if(bizDy.containsProperty("itempayer")){
                    // The item-level payer is kept equal to the header payer when the bill has
                    // such a field.
                    bizDy.set("itempayer", dealId);
                }
                if(bizDy.containsProperty("payername")){
                    bizDy.set("payername", baseData.getString("name"));
                }
                if(bizDy.containsProperty("payernumber")){
                    bizDy.set("payernumber", baseData.getString("number"));
                }
            }

        } else if ("pay".equals(thisType)) {// 付款

            long payee = bizDy.getLong("payee");

            if (!pkValueString.equals(payee + "")) {// 排除没有变化的场景

                // The pay branch mirrors rec but fills only payee, payeenumber and payeename; any
                // other thisType leaves the bill untouched.
                bizDy.set("payee", dealId);
                DynamicObject baseData = QueryServiceHelper.queryOne(eType, "id,number,name",
                        new QFilter("id", "=", dealId).toArray());

                if(bizDy.containsProperty("payeenumber")){
                    bizDy.set("payeenumber", baseData.getString("number"));
                }
                if(bizDy.containsProperty("payeename")){
                    bizDy.set("payeename", baseData.getString("name"));
                }
            }
        }
    }

    /**
     * Blocks instantiation, including through reflection, since every member is static.
     */
    private ValidAndSetMatchInfoHelper() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 功能说明:通过 oppunit、banknumber 查询基础资料
     *
     * @param bizDy     收款或付款单
     * @param eType     bd_customer、bos_org、bos_user、bd_supplier
     * @param thisType  付款单：pay 收款单：rec 费用报销单：other
     */
    @SdkDeprecated
    public static void validAndSetMatchInfo(DynamicObject bizDy, String eType, String thisType) {

        // Older entry point: same source lookup as the five-argument version, but the account
        // number is passed on explicitly and failures are thrown rather than returned.
        long sourcebillid = bizDy.getLong("sourcebillid");
        // billno 流水号
        // oppunit 对方户名
        // company 核心企业
        String sourceSelector = "id,billno,oppunit,company.id,oppBankNumber";
        QFilter sourceFilter = new QFilter("id", "=", sourcebillid);
        DynamicObject transDetailDy = QueryServiceHelper.queryOne("bei_transdetail_cas", sourceSelector,
                new QFilter[]{sourceFilter});

        // 对方户名
        String oppUnitName = transDetailDy.getString("oppunit");
        String oppBankNumber = transDetailDy.getString("oppbanknumber");
        Long companyId = transDetailDy.getLong("company.id");
        matchBaseData(bizDy, transDetailDy, eType, thisType, oppUnitName, oppBankNumber, companyId);
    }


    /**
     * Older claim-notice entry point; a blank counterpart name returns silently, as in the newer
     * version.
     */
    public static void validClaimNoticeInfo(DynamicObject bizDy, String eType, String thisType) {
        Long sourcebillid = bizDy.getLong("sourcebillid");
        // org 组织
        // oppunit 对方户名
        // description 摘要
        // org.id 核心企业
        String sourceSelector = "id,billno,oppunit,description,org.id,org";
        QFilter sourceFilter = new QFilter("id", "=", sourcebillid);
        DynamicObject transDetailDy = BusinessDataServiceHelper.loadSingle("cas_claimcenterbill", sourceSelector,
                new QFilter[]{sourceFilter});
        // 对方户名
        String oppUnitName = transDetailDy.getString("oppunit");
        if (StringUtils.isBlank(oppUnitName)) {
            return;
        }
        Long companyId = transDetailDy.getLong("org.id");
        String oppBankNumber = transDetailDy.getString("oppbanknumber");
        matchBaseData(bizDy, transDetailDy, eType, thisType, oppUnitName, oppBankNumber, companyId);
    }

    /**
     * Name first, account second. Unlike the newer path, a failure always surfaces as a
     * KDBizException from the throwException helpers.
     */
    private static void matchBaseData(DynamicObject bizDy, DynamicObject transDetailDy, String eType, String thisType,
                                      String oppUnitName, String oppBankNumber, Long companyId) {

        // Exact-name filter shared by every branch below.
        QFilter filter = new QFilter("name", "=", oppUnitName);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter statusFilter = new QFilter("status", "=", "C");
        if (AsstActTypeEnum.CUSTOMER.getValue().equals(eType) || AsstActTypeEnum.SUPPLIER.getValue().equals(eType)) {
            DynamicObjectCollection customer = null;
            // The name query runs only for a non-blank name; otherwise customer stays null and the
            // account lookup alone decides. String.join with one argument returns BASE_SELECTOR
            // unchanged.
            if (StringUtils.isNotBlank(oppUnitName)) {
                    customer = BaseDataServiceHelper.queryBaseData(eType, companyId,
                            filter.and(enableFilter).and(statusFilter), String.join(",", BASE_SELECTOR));
            }
            // A unique name match is used without consulting the bank account.
            if (customer != null && customer.size() == 1) {
                Object pkValue = customer.get(0).get("id");
                updatePayRecId(pkValue, bizDy, thisType);
            } else {

                // Zero or several name hits fall to the account number. When the name matched
                // several, the account narrows that set (name and account together); when it
                // matched none, the account is queried alone.
                if (!StringUtils.isBlank(oppBankNumber)) {// 根据对方账户查询
                    QFilter accountBankFilter = new QFilter("entry_bank.bankaccount", "=",
                            oppBankNumber);
                    if (customer != null && !customer.isEmpty()) {
                        customer = BaseDataServiceHelper.queryBaseData(eType, companyId,
                                filter.and(accountBankFilter).and(enableFilter).and(statusFilter),
                                BASE_SELECTOR);
                    } else {
                        customer = BaseDataServiceHelper.queryBaseData(eType, companyId,
                                accountBankFilter.and(enableFilter).and(statusFilter), BASE_SELECTOR);
                    }
                    // One hit is written to the bill; none raises the not-found message; several
                    // raise the no-unique-value message.
                    if (customer.size() == 1) {// 正常情况只能有一个
                        Object pkValue = customer.get(0).get("id");
                        updatePayRecId(pkValue, bizDy, thisType);
                    } else if (customer.isEmpty()) {
                        throwException(transDetailDy, thisType, AsstActTypeEnum.getName(eType));
                    } else {
                        throwException(transDetailDy, AsstActTypeEnum.getName(eType));
                    }
                } else {
                    // Without an account number, the not-found message is raised, even when the
                    // name matched several records.
                    throwException(transDetailDy, thisType, AsstActTypeEnum.getName(eType));
                }
            }

        } else {
            // Organizations must be enabled, status C and business orgs; when the name matches
            // several, the first loaded row is used, and only a failed or blank name falls back to
            // the own-account lookup.
            if (AsstActTypeEnum.COMPANY.getValue().equals(eType)) {

                Object pkValue;
                if (!EmptyUtil.isEmpty(oppUnitName)) {
                    QFilter isBizOrgFilter = new QFilter("isbizorg", "=", "1");
                    DynamicObject[] org = BusinessDataServiceHelper.load("bos_org", BASE_SELECTOR,
                            new QFilter[]{filter, isBizOrgFilter, enableFilter, statusFilter});

                    if (org != null && org.length > 0) {
                        pkValue = org[0].getPkValue();
                    } else {
                        pkValue = getPayRecId(oppBankNumber);
                    }
                } else {
                    pkValue = getPayRecId(oppBankNumber);
                }
                if (pkValue == null) {
                    throwException(transDetailDy, thisType, AsstActTypeEnum.COMPANY.getName());
                } else {
                    updatePayRecId(pkValue, bizDy, thisType);
                }

            } else if (AsstActTypeEnum.EMPLOYEE.getValue().equals(eType)) {
                // Users are matched by name alone, with no bank-account fallback; the first loaded
                // user is taken when several share the name.
                DynamicObject[] user = BusinessDataServiceHelper.load("bos_user", BASE_SELECTOR,
                        new QFilter[]{filter.and(enableFilter).and(statusFilter)});
                if (user.length == 0) {
                    throwException(transDetailDy, thisType, AsstActTypeEnum.EMPLOYEE.getName());
                } else {
                    Object pkValue = user[0].getPkValue();
                    updatePayRecId(pkValue, bizDy, thisType);
                }

            }
        }
    }

    /**
     * 填入单据的收付款对象
     * @param pkValue 主体ID
     * @param bizDy 单据对象
     * @param thisType 收付款类型 pay/rec
     */
    private static void updatePayRecId(Object pkValue, DynamicObject bizDy, String thisType) {

        // Same unchanged-value check as the four-argument version, but only payer or payee is set,
        // without name or number fields.
        String pkValueString = pkValue + "";
        if ("rec".equals(thisType)) {// 收款

            long payer = bizDy.getLong("payer");

            if (!pkValueString.equals(payer + "")) {// 排除没有变化的场景

                bizDy.set("payer", pkValue);

            }

        } else if ("pay".equals(thisType)) {// 付款

            long payee = bizDy.getLong("payee");

            if (!pkValueString.equals(payee + "")) {// 排除没有变化的场景

                bizDy.set("payee", pkValue);

            }
        }
    }

    /**
     * Builds the not-found message only for rec and pay; for any other thisType the exception
     * carries an empty message.
     */
    private static void throwException(DynamicObject transDetailDy, String thisType, String name) {
        String oppUnitName = transDetailDy.getString("oppunit");
        String billno = transDetailDy.getString("billno");// 流水号
        String errorMsg = "";
        if ("rec".equals(thisType) || "pay".equals(thisType)) {
            errorMsg = String.format(ResManager.loadKDString("交易明细（编号：%1$s）生单失败。原因：“%2$s”%3$s基础数据不存在。",
                            "validatorMatchType_0", "fi-cas-business", new Object[0]), billno, oppUnitName,
                    name);
        }

        throw new KDBizException(errorMsg);
    }

    /**
     * Raised when several candidates remain after both the name and account checks.
     */
    private static void throwException(DynamicObject transDetailDy, String name) {
        String oppUnitName = transDetailDy.getString("oppunit");
        String billno = transDetailDy.getString("billno");// 流水号
        String errorMsg = "";

        errorMsg = String.format(ResManager.loadKDString("交易明细（编号：%1$s）生单失败，原因：“%2$s”%3$s基础数据不存在唯一值。", "validatorMatchType_2", "fi-cas-business", new Object[0]),
                billno, oppUnitName, name);

        throw new KDBizException(errorMsg);
    }

    /**
     * Maps an account number to the owning company through own bank accounts in normal status.
     * Only the first loaded account is examined, and its company is returned only when
     * getUserAuthorityOrgs yields exactly one org; a blank number, no account, or any other org
     * count gives null.
     */
    private static Object getPayRecId(String acctNum) {
        if (EmptyUtil.isEmpty(acctNum)) {
            return null;
        }
        DynamicObject[] banAcctList = BusinessDataServiceHelper.load("bd_accountbanks", "id,company",
                new QFilter[]{new QFilter("bankaccountnumber", "=", acctNum),
                        new QFilter("acctstatus", "=", BankAcctStatusEnum.NORMAL.getValue())});
        if (banAcctList == null || banAcctList.length == 0) {
            return null;
        }
        Set<Long> orgIds = AccountBankHelper.getUserAuthorityOrgs(banAcctList[0].getLong("id"));
        if (orgIds.size() == 1) {
            return banAcctList[0].getDynamicObject("company").getPkValue();
        } else {
            return null;
        }
    }

}
