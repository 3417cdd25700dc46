/*
 * Base class for mobile bill plugins that supplies helpers built on the form model, the page cache
 * and the view. It covers entry totals and row counts, attachment counts, a collapsible section
 * whose open state lives in the page cache, and opening forms as floating pages. It also shows
 * payer and payee running balances, either from the latest stored account balance or from the
 * tmc/fbp balance service. Field folding uses showOrHide as the common step: it splits fields into
 * displayed and hidden lists, using a page-cache list found through pageCacheKey, which subclasses
 * override. dragLabel, showHide and hideShow then limit, expand or collapse the displayed fields
 * around the first top entries.
 */
package kd.fi.cas.formplugin.mobile;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.Format;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.property.AmountProp;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.field.AmountEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.enums.AcctClassifyEnum;
import kd.fi.cas.helper.SystemParameterFcsHelper;
import kd.fi.cas.pojo.BizBalanceModelBean;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

public class AbstractMobilePlugin extends AbstractMobBillPlugIn{
    private static Log logger = LogFactory.getLog(AbstractMobilePlugin.class);


    /**
     * 金额合计计算
     * @param entry 单据分录标识
     * @param countLabel 计数器标签
     * @param currency 币别名称
     * @param entryAmount 分录金额字段
     * @param labelAmount 金额合计标签
     */
    protected void calculate(String entry, String countLabel, String currency, String entryAmount, String labelAmount) {
        // When the entry has no rows, the method returns early and neither the count label nor the
        // total label is touched.
        DynamicObjectCollection collection = (DynamicObjectCollection) getModel().getValue(entry);
        if(collection==null || collection.isEmpty()) {
            return;
        }
        int count = collection.size();
        Label cLabel = getControl(countLabel);
        // Uses full-width parentheses, so 3 rows show as "（3）".
        cLabel.setText("（".concat(String.valueOf(count)).concat("）"));
        AmountEdit amountEdit = getControl(entryAmount);
        AmountProp amountProp = (AmountProp) amountEdit.getProperty();
        String propName = amountProp.getControlPropName();
        // If the amount field is bound to a currency field, that field name replaces the currency
        // argument.
        if(StringUtils.isNotEmpty(propName)){
            currency = propName;
        }
        DynamicObject currencyDynamic;
        // For these three entries the currency is read through the model by field name. For other
        // entries it is taken from the first row, on the basis that all rows share one currency.
        if ("cas_payapplyentry".equals(entry) || "entry".equals(entry) || "cas_payinfo".equals(entry)){
            currencyDynamic = (DynamicObject) getModel().getValue(currency);
        }else {
            DynamicObject firstRow = collection.get(0);
            currencyDynamic = firstRow.getDynamicObject(currency);
        }
        Format currencyFormat = CommonHelper.getCurrencyFormat(currencyDynamic);
        // Sums the amount field over all rows starting from zero. For example, rows of 100.00 and
        // 50.50 give 150.50, which is then formatted with the currency's format.
        BigDecimal calculateAmount = collection.stream()
                .map(item -> {
                    return (BigDecimal) item.get(entryAmount);
                }).reduce(BigDecimal.ZERO, BigDecimal::add);
        Label applyAmountLabel = getControl(labelAmount);
        applyAmountLabel.setText(currencyFormat.format(calculateAmount));
    }

    /**
     * 附件数量统计
     */
    protected void calculateAttaCount(String metaName, String countLabel) {
        // Nothing is updated when the form has no attachment panel or no attachments.
        AttachmentPanel attachmentPanel = getControl("attachmentpanel");
        if(attachmentPanel == null){
            return;
        }
        List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
        if(attachmentData==null || attachmentData.isEmpty()) {
            return;
        }
        int count = attachmentData.size();
        Label cLabel = getControl(countLabel);
        cLabel.setText("（".concat(String.valueOf(count)).concat("）"));
    }

    /**
     * 箭头展开收起
     */
    protected void flowUp(String vectorName, String cacheName, String entry) {
        // Toggles visibility on each call. An absent or "0" flag shows the entry, stores "1" and
        // sets the up-arrow icon. "1" hides it, stores "0" and sets the down-arrow icon.
        String showFlow = getPageCache().get(cacheName);
        boolean isShow = true;
        //判断显示
        if (StringUtils.isEmpty(showFlow) || "0".equals(showFlow)){
            isShow = true;
            getPageCache().put(cacheName, "1");
        }else {
            getPageCache().put(cacheName, "0");
            isShow = false;
        }
        this.getView().setVisible(isShow,entry);
        Vector vector = (Vector)getControl(vectorName);
        if (isShow){
            vector.setFontClass("kdfont kdfont-shangla");
        }else {
            vector.setFontClass("kdfont kdfont-xiala");
        }
    }

    protected void showForm(String formId){
        // Opens the form with no custom parameters.
        showForm(formId,new HashMap<>(16));
    }

    /**
     * Opens the form as a floating page with rights checking on. Every map entry is copied into
     * the page's custom parameters.
     */
    protected void showForm(String formId,Map<String,Object> customParam){
        MobileBillShowParameter showParameter = new MobileBillShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setHasRight(true);
        for (Map.Entry<String, Object> param : customParam.entrySet()) {
            String key = param.getKey();
            Object value = param.getValue();
            showParameter.setCustomParam(key,value);
        }
        getView().showForm(showParameter);
    }

    /**
     * Payer balance. The payer org, a payer bank or cash account, and the currency must all be
     * set. The currency comes from dpcurrency when isdiffcur is true. If any is missing, the label
     * is reset to zero. When only a cash account is set, no balance is fetched and zero is shown
     * in the currency's format.
     */
    protected void showBalance(String orgName,String currencyName,String balanceName) {
        Long orgID = getPk(orgName);
        Long acctBankId = getPk("payeracctbank");
        Long acctCashId = getPk("payeracctcash");
        Long currencyId = getPk("currency");
        boolean isDiffCur = (boolean) getValue("isdiffcur");
        if (isDiffCur){
            currencyId = getPk("dpcurrency");
        }
        if (orgID == null || (acctBankId == null && acctCashId == null) || currencyId == null ) {
            clearBalanceValue(balanceName,currencyName);
            return;
        }
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId,"bd_currency");
        Format currencyFormat =  CommonHelper.getCurrencyFormat(currency);
        try {

            BigDecimal currentBalance = BigDecimal.ZERO;
            if(EmptyUtil.isNoEmpty(acctBankId)){
                DynamicObject acctBank = BusinessDataServiceHelper.loadSingle(acctBankId,"am_accountbank","acctclassify");
                // Accounts whose classification equals the value of AcctClassifyEnum.I read the
                // latest stored balance through getCurrBalance. All other accounts ask the balance
                // service.
                if(Objects.equals(acctBank.get("acctclassify"),AcctClassifyEnum.I.getValue())){
                    currentBalance = getCurrBalance(acctBank);
                }else{
                    // The org's "balancevalue" system parameter, the account and the currency are
                    // passed to getRunningBalance. The untyped result is turned into a
                    // BizBalanceModelBean by serializing it to JSON and reading that back.
                    String balanceType = SystemParameterFcsHelper.getParameterString(orgID, "balancevalue");
                    Object result = DispatchServiceHelper.invokeBizService("tmc", "fbp",
                            "balanceModelService", "getRunningBalance",
                            new Object[]{balanceType,acctBankId, currencyId});
                    BizBalanceModelBean bizBalanceModelBean = (BizBalanceModelBean) SerializationUtils.fromJsonString(SerializationUtils.toJsonString(result), BizBalanceModelBean.class);
                    currentBalance = bizBalanceModelBean.getAmount();//当前余额
                }
            }
            Label balanceLabel = getControl(balanceName);
            // A null amount from the service is shown as 0.
            balanceLabel.setText(currencyFormat.format(currentBalance == null ? 0 : currentBalance));

        } catch (Exception err) {
            clearBalanceValue(balanceName,currencyName);
            logger.error("付款即时余额刷新错误", err);
        }
    }

    /**
     * Payee balance. The panel starts hidden. A cash pay bill type returns with the panel still
     * hidden, and a syn bill type shows it. Otherwise the panel is shown only when the payee is of
     * type bos_org and equals the bill's org. The balance lookup then mirrors showBalance, using
     * the payee bank account only.
     */
    protected void showRBalance(String orgName,String currencyName,String balanceName) {
        getView().setVisible(false,"rbalanceflexpanelap");
        Object billType = getModel().getValue("billtype");
        boolean isPayBillSyn = false;
        if (billType != null){
            if (BillTypeConstants.PAYBILL_CASH.equals(((DynamicObject) billType).getPkValue())){
                return;
            }
            if (BillTypeConstants.PAYBILL_SYN.equals(((DynamicObject) billType).getPkValue())){
                getView().setVisible(true,"rbalanceflexpanelap");
                isPayBillSyn = true;
            }
        }
        if (getModel().getValue(orgName) != null){
            Long orgID = getPk(orgName);

            if (!isPayBillSyn && getModel().getValue("payee") != null ){
                // The payee value is converted to an id through its string form, so it must hold a
                // numeric id.
                Long payeeId = Long.valueOf(String.valueOf(getValue("payee")));
                if ("bos_org".equals(getModel().getValue("payeetype"))
                        && Objects.equals(orgID,payeeId)){
                    isPayBillSyn = true;
                    getView().setVisible(true,"rbalanceflexpanelap");
                }
            }
            if (!isPayBillSyn){
                return;
            }
            Long acctBankId = null;
            if (getValue("payeeacctbank") != null){
                acctBankId = Long.valueOf(String.valueOf(getValue("payeeacctbank")));
            }
            Long currencyId = getPk("currency");
            boolean isDiffCur = (boolean) getValue("isdiffcur");
            if (isDiffCur){
                currencyId = getPk("dpcurrency");
            }
            // orgID can still be null here if the org field holds an object without a primary key.
            if (orgID == null || acctBankId == null || currencyId == null ) {
                clearRBalanceValue(balanceName,currencyName);
                return;
            }
            DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId,"bd_currency");
            Format currencyFormat =  CommonHelper.getCurrencyFormat(currency);

            BigDecimal currentBalance = BigDecimal.ZERO;
            try {
                if(EmptyUtil.isNoEmpty(acctBankId)){
                    DynamicObject acctBank = BusinessDataServiceHelper.loadSingle(acctBankId,"am_accountbank","acctclassify");
                    if(Objects.equals(acctBank.get("acctclassify"),AcctClassifyEnum.I.getValue())){
                        currentBalance = getCurrBalance(acctBank);
                    }else{
                        String balanceType = SystemParameterFcsHelper.getParameterString(orgID, "balancevalue");
                        Object result = DispatchServiceHelper.invokeBizService("tmc", "fbp",
                                "balanceModelService", "getRunningBalance",
                                new Object[]{balanceType,acctBankId, currencyId});
                        BizBalanceModelBean bizBalanceModelBean = (BizBalanceModelBean) SerializationUtils.fromJsonString(SerializationUtils.toJsonString(result), BizBalanceModelBean.class);
                        currentBalance = bizBalanceModelBean.getAmount();//当前余额
                    }
                }
                Label balanceLabel = getControl(balanceName);
                balanceLabel.setText(currencyFormat.format(currentBalance == null ? 0 : currentBalance));

            } catch (Exception err) {
                clearRBalanceValue(balanceName,currencyName);
                logger.error("收款即时余额刷新错误", err);
            }
        }
    }

    /**
     * Loads only the single ifm_accountbalance row with the latest bizdate for the account. Zero
     * is returned when none exists.
     */
    private static BigDecimal getCurrBalance(DynamicObject bankAcct) {
        DynamicObject[] balances = BusinessDataServiceHelper.load("ifm_accountbalance", "amount",
                new QFilter("accountbank", "=", bankAcct.getPkValue()).toArray(), "bizdate desc", 1);
        return balances.length > 0 ? balances[0].getBigDecimal("amount") : BigDecimal.ZERO;
    }



    /**
     * Shows zero in the currency's format. The currency is dpcurrency when isdiffcur is true,
     * otherwise the named field. With no currency, the fixed text "￥0.00" is used.
     */
    protected void clearBalanceValue(String balanceName,String currencyName) {
        DynamicObject currency = getDynamicObject(currencyName);
        // Unboxing assumes isdiffcur always holds a value.
        Boolean isDiffCur = (Boolean) getValue("isdiffcur");
        if (isDiffCur){
            currency = getDynamicObject("dpcurrency");
        }
        if (!EmptyUtil.isEmpty(currency)){
            Format currencyFormat =  CommonHelper.getCurrencyFormat(currency);
            Label balanceLabel = getControl(balanceName);
            balanceLabel.setText(currencyFormat.format(BigDecimal.ZERO));

        }else {
            Label balanceLabel = getControl(balanceName);
            balanceLabel.setText("￥0.00");

        }
    }

    /**
     * Same reset as clearBalanceValue, used by the payee balance path.
     */
    protected void clearRBalanceValue(String balanceName,String currencyName) {
        DynamicObject currency = getDynamicObject(currencyName);
        Boolean isDiffCur = (Boolean) getValue("isdiffcur");
        if (isDiffCur){
            currency = getDynamicObject("dpcurrency");
        }
        if (!EmptyUtil.isEmpty(currency)){
            Format currencyFormat =  CommonHelper.getCurrencyFormat(currency);
            Label balanceLabel = getControl(balanceName);
            balanceLabel.setText(currencyFormat.format(BigDecimal.ZERO));

        }else {
            Label balanceLabel = getControl(balanceName);
            balanceLabel.setText("￥0.00");

        }
    }

    /**
     * 拖拽隐藏超出显示
     * @param top 最多显示字段数
     * @param fixMoreName 超出显示容器
     * @param data 需要动态显示、隐藏的字段集合
     * @param showNull 为空是否显示
     */
    protected void dragLabel(int top,String fixMoreName,List<String> data,boolean showNull){
        int index = 0;
        List<String> disPlayFields = new ArrayList<>(10);
        List<String> hideFields = new ArrayList<>(10);
        showOrHide(disPlayFields,hideFields,data,showNull);
        if (hideFields.size()>0){
            getView().setVisible(false,hideFields.toArray(new String[hideFields.size()]));
        }
        for (int i = 0; i < disPlayFields.size(); i++) {
            if (++index > top){
                getView().setVisible(false,disPlayFields.get(i));
            }
        }
        if (index > top){
            getView().setVisible(true,fixMoreName);
        }
    }

    /**
     * 判断显示隐藏字段
     * @param disPlayFields 显示字段集合
     * @param hideFields 隐藏字段集合
     * @param data 需要动态显示、隐藏的字段集合
     * @param showNull 为空是否显示
     */
    protected void showOrHide(List<String> disPlayFields,List<String> hideFields,List<String> data,boolean showNull){
        // The page cache entry, if present, is a JSON array of field names to hide. The input
        // order is kept in both output lists.
        String hideFieldsStr = getPageCache().get(pageCacheKey());
        List<String> hideFildsList = new ArrayList<>(10);
        if (EmptyUtil.isNotEmpty(hideFieldsStr)){
            hideFildsList.addAll(JSON.parseArray(hideFieldsStr,String.class));
        }
        for (String field : data) {
            Object value = getModel().getValue(field);
            // A field is hidden when it is empty and showNull is false, or when it is in the
            // cached hide list.
            if ((!showNull && EmptyUtil.isEmpty(value)) || hideFildsList.contains(field)){
                hideFields.add(field);
            }else {
                disPlayFields.add(field);
            }
        }
    }

    /**
     * Expands the fold: hides the "more" control, shows the "less" control and shows the displayed
     * fields from position top onward.
     */
    protected void showHide(int top,String fixMoreName,String fixLessNName,List<String> data,boolean showNull){
        this.getView().setVisible(false,fixMoreName);
        this.getView().setVisible(true,fixLessNName);
        List<String> disPlayFields = new ArrayList<>(10);
        List<String> hideFields = new ArrayList<>(10);
        showOrHide(disPlayFields,hideFields,data,showNull);
        for (int i = top; i < disPlayFields.size(); i++) {
            this.getView().setVisible(true,disPlayFields.get(i));
        }
    }

    /**
     * Collapses the fold: the reverse of showHide. Displayed fields from position top onward are
     * hidden again.
     */
    protected void hideShow(int top,String fixMoreName,String fixLessNName,List<String> data,boolean showNull){
        this.getView().setVisible(true,fixMoreName);
        this.getView().setVisible(false,fixLessNName);
        List<String> disPlayFields = new ArrayList<>(10);
        List<String> hideFields = new ArrayList<>(10);
        showOrHide(disPlayFields,hideFields,data,showNull);
        for (int i = top; i < disPlayFields.size(); i++) {
            this.getView().setVisible(false,disPlayFields.get(i));
        }
    }

    /**
     * Sets the container height to 100 per row when the rows fit within pageSize, so 3 rows give
     * h=300 and a missing collection gives 0. When there are more rows than pageSize, the metadata
     * is left unchanged.
     */
    protected void setContainerHeight(String containerName,int pageSize){
        DynamicObjectCollection applyDetailInfo = (DynamicObjectCollection)getModel().getValue(containerName);
        int size = applyDetailInfo == null ? 0 : applyDetailInfo.size();
        HashMap<String, Object> fieldMap = new HashMap<>(16);
        if (applyDetailInfo != null &&  size> pageSize ){
            return;
        }else {
            int height = 100 * size;
            fieldMap.put("h",height);
            getView().updateControlMetadata(containerName,fieldMap);
        }
    }

    protected String getString(String key){
        return (String) getModel().getValue(key);
    }

    protected Object getValue(String key){
        return getModel().getValue(key);
    }

    protected DynamicObject getDynamicObject(String key){
        Object value = getModel().getValue(key);
        return value != null ? (DynamicObject) value : null;
    }

    protected Long getPk(String key) {
        DynamicObject basedata = getDynamicObject(key);
        // Assumes the referenced data uses a Long primary key.
        return basedata == null ? null : (Long) basedata.getPkValue();
    }

    /**
     * Subclasses override this to name the page cache entry that showOrHide reads its hidden-field
     * list from.
     */
    protected String pageCacheKey(){
        return "";
    }
}
