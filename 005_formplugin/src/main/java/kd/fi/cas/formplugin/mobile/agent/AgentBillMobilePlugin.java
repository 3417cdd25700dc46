/*
 * Drives the mobile view of an agent payment bill. Before binding it collapses the detail and
 * attachment sections and fills the entry count, total and attachment count. It then hides fields
 * that do not apply to the bill's delegation, currency and cross-border settings, and lays out the
 * summary labels with a more/less toggle. Hidden summary fields are stored as JSON in the page
 * cache under the key that pageCacheKey returns. Clicks on section headers and icons collapse or
 * expand sections through flowUp. A click on a detail row opens the detail form and passes it
 * whether amounts are encoded.
 */
package kd.fi.cas.formplugin.mobile.agent;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.Format;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.bei.util.EmptyUtil;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.FieldEdit;
import kd.fi.cas.formplugin.mobile.AbstractMobilePlugin;
import kd.fi.cas.formplugin.mobile.CommonHelper;
import kd.fi.cas.helper.AgentPayBillPluginHelper;

/**
 * ClickListener serves the toggle, header and icon controls; RowClickEventListener serves the
 * detail card entry.
 */
public class AgentBillMobilePlugin extends AbstractMobilePlugin implements ClickListener, RowClickEventListener {
    /**
     * 按钮展开
     */
    private final static String AGENT_MORE = "agent_more";
    /**
     * 按钮收起
     */
    private final static String AGENT_LESS = "agent_less";
    /**
     * 付款单明细实体
     */
    private static final String AGENT_DETAIL_ENTRY = "entry";
    /**
     * 平台使用的pagechache,表示要隐藏的小控件
     */
    private static final String AGENT_CACHE_NAME = "hideAgentFields";

    /**
     * 显示收付款信息最多10项区域
     */
    private static final int TOP_AGENT = 10;

    /**
     * 付款明细移动端表单
     */
    private static final String AGENT_DETAIL_INFO_MOBILE = "cas_agentdetail_mobile";


    /**
     * 要处理的字段
     */
    private static final List<String> AGENT_DETAIL = new ArrayList<>(TOP_AGENT);

    /**
     * 列表展示行数多于此值就出现滑动条
     */
    private static final int PAGE_SIZE = 5;

    static {
        // These 26 keys, in this order, are the summary fields passed to dragLabel, showHide and
        // hideShow. setShowOrHideFields adds to the cache list only keys that appear here.
        AGENT_DETAIL.add("org");
        AGENT_DETAIL.add("openorg");
        AGENT_DETAIL.add("payeracctbank");
        AGENT_DETAIL.add("balance");
        AGENT_DETAIL.add("payerbank");
        AGENT_DETAIL.add("currency");
        AGENT_DETAIL.add("payamount");
        AGENT_DETAIL.add("exchangerate");
        AGENT_DETAIL.add("localamt");
        AGENT_DETAIL.add("dpcurrency");
        AGENT_DETAIL.add("dpamt");
        AGENT_DETAIL.add("dpexchangerate");
        AGENT_DETAIL.add("dplocalamt");
        AGENT_DETAIL.add("agreedrate");
        AGENT_DETAIL.add("contractno");
        AGENT_DETAIL.add("lossamt");
        AGENT_DETAIL.add("feepayer");
        AGENT_DETAIL.add("feeactbank");
        AGENT_DETAIL.add("feecurrency");
        AGENT_DETAIL.add("entrustamt");
        AGENT_DETAIL.add("serlevel");
        AGENT_DETAIL.add("instructmsg");
        AGENT_DETAIL.add("payproxybank");
        AGENT_DETAIL.add("settlementmethod");
        AGENT_DETAIL.add("applyname");
        AGENT_DETAIL.add("applyphone");
    }

    @Override
    public void registerListener(EventObject e) {
        // 明细列表单击事件
        AbstractGrid agentDetail = (AbstractGrid) getView().getControl(AGENT_DETAIL_ENTRY);
        // A row click on the detail entry reaches entryRowClick.
        agentDetail.addRowClickListener(this);

        // Each section has a flow_ header and an ico_ icon, and click routes both to the same
        // handler.
        this.addClickListeners(new String[]{AGENT_MORE, AGENT_LESS,
                "flow_base", "flow_agentinfo", "flow_agentdetail", "flow_atta",
                "ico_base", "ico_agentinfo", "ico_agentdetail", "ico_atta"});
    }

    @Override
    public void beforeBindData(EventObject e) {
        // The base class binds first; everything below adjusts its result.
        super.beforeBindData(e);

        // 默认收起明细和附件区域
        getView().setVisible(false, new String[]{"flex_agentdetail", "flex_atta"});

        // Only the base and agent-info sections get a "1" flag, matching the two sections left
        // visible above. click passes these same cache keys to flowUp.
        getPageCache().put("showBase", "1");
        getPageCache().put("showAgentInfo", "1");

        // 更改标签字体样式
        Vector vectorBase = this.getControl("ico_base");
        // Only the icons of the two open sections get this font class.
        vectorBase.setFontClass("kdfont kdfont-shangla");
        Vector vectorPayInfo = this.getControl("ico_agentinfo");
        vectorPayInfo.setFontClass("kdfont kdfont-shangla");
        // 明细信息的更多隐藏起来
        getView().setVisible(false, new String[]{AGENT_MORE});
        // Both toggles start hidden.
        getView().setVisible(false, new String[]{AGENT_LESS});
        // 计算明细条数和合计金额
        calculate(AGENT_DETAIL_ENTRY, "agent_count", "currency", "e_amount", "agentamount");
        // 计算附件总数
        calculateAttaCount("attachmentpanel", "atta_count");
        // 控制不显示不需要显示的字段
        setShowOrHideFields();
        // 控制最多显示哪些汇总字段
        dragLabel(TOP_AGENT, AGENT_MORE, AGENT_DETAIL, true);
        // 设置容器高度（实体的高度）(设置一个初始值)
        setContainerHeight(AGENT_DETAIL_ENTRY, PAGE_SIZE);

        DynamicObjectCollection entryCollection = (DynamicObjectCollection) getModel().getValue(AGENT_DETAIL_ENTRY);
        // The row count drives the loops that set per-row amount visibility below.
        int size = entryCollection.size();
        // This runs after calculate, so when amounts are encoded it overwrites the computed total
        // in agentamount with the bill's payamount, formatted in the bill currency.
        if (AgentPayBillPluginHelper.isEncodeAmount(getModel(), getView())) {
            DynamicObject currencyDynamic = (DynamicObject) getModel().getValue("currency");
            Format currencyFormat = CommonHelper.getCurrencyFormat(currencyDynamic);
            Label agentAmount = this.getControl("agentamount");
            BigDecimal payAmount = (BigDecimal) this.getValue("payamount");
            agentAmount.setText(currencyFormat.format(payAmount));

            // Each card row then shows label_amount in place of e_amount.
            for (int i = 0; i < size; i++) {
                CardEntry cardEntry = (CardEntry) this.getControl(AGENT_DETAIL_ENTRY);
                cardEntry.setChildVisible(false, i, new String[]{"e_amount"});
                cardEntry.setChildVisible(true, i, new String[]{"label_amount"});
            }


        } else {
            // When amounts are not encoded, each row shows the reverse: e_amount visible and
            // label_amount hidden.
            for (int i = 0; i < size; i++) {
                CardEntry cardEntry = (CardEntry) this.getControl(AGENT_DETAIL_ENTRY);
                cardEntry.setChildVisible(true, i, new String[]{"e_amount"});
                cardEntry.setChildVisible(false, i, new String[]{"label_amount"});
            }
        }
    }

    /**
     * 根据条件显示指定的字段
     */
    private void setShowOrHideFields() {
        // 收支类型未填写，不显示
        if (EmptyUtil.isEmpty(getModel().getValue("settletype"))) {
            // settletype and paymentchannel are not summary fields, so they are hidden without
            // entering hideFields.
            getView().setVisible(false, "settletype");
        }
        // 付款渠道未填写则不显示
        if (EmptyUtil.isEmpty(getModel().getValue("paymentchannel"))) {
            getView().setVisible(false, "paymentchannel");
        }

        // 需要隐藏的字段
        List<String> hideFields = new ArrayList<>(10);

        // 如果不是委托付款,则委托付款组织和委托金额置为不可见状态
        Object entrustOrg = this.getModel().getValue("delegorg");
        // With no delegating org, both delegorg and entrustamt are hidden. Only entrustamt goes
        // into the list, because delegorg is not in AGENT_DETAIL.
        if (EmptyUtil.isEmpty(entrustOrg)) {
            getView().setVisible(false, new String[]{"delegorg", "entrustamt"});
            hideFields.add("entrustamt");
        }
        // 当付款币别=本位币时，汇率和折本位币不显示
        DynamicObject currency = (DynamicObject) getModel().getValue("currency");
        DynamicObject baseCurrency = (DynamicObject) getModel().getValue("basecurrency");
        // Both currency and basecurrency must be set, since isSameCurrency dereferences them.
        if (CommonHelper.isSameCurrency(currency, baseCurrency)) {
            getView().setVisible(false, new String[]{"exchangerate", "localamt"});
            hideFields.add("exchangerate");
            hideFields.add("localamt");
        }
        // 当付款币别=结算币别时，不显示合同号约定汇率亏损金额收款币别收款汇率收款金额收款金额折本位币
        boolean isDiffCur = (boolean) getModel().getValue("isdiffcur");
        // The cast unboxes isdiffcur, so the field must hold a Boolean. With differing currencies
        // all eight captions are renamed to tell receiving from paying values.
        if (isDiffCur) {
            // 异币种时需要更换下名称
            ((FieldEdit) getControl("currency")).setCaption(new LocaleString(ResManager.loadKDString("收款币种", "PayBillDiffCurrency_1", "fi-cas-formplugin")));
            ((FieldEdit) getControl("exchangerate")).setCaption(new LocaleString(ResManager.loadKDString("收款汇率", "PayBillDiffCurrency_2", "fi-cas-formplugin")));
            ((FieldEdit) getControl("payamount")).setCaption(new LocaleString(ResManager.loadKDString("收款金额", "PayBillDiffCurrency_3", "fi-cas-formplugin")));
            ((FieldEdit) getControl("localamt")).setCaption(new LocaleString(ResManager.loadKDString("收款金额折本位币", "PayBillDiffCurrency_4", "fi-cas-formplugin")));
            ((FieldEdit) getControl("dpcurrency")).setCaption(new LocaleString(ResManager.loadKDString("付款币种", "PayBillDiffCurrency_5", "fi-cas-formplugin")));
            ((FieldEdit) getControl("dpexchangerate")).setCaption(new LocaleString(ResManager.loadKDString("付款汇率", "PayBillDiffCurrency_6", "fi-cas-formplugin")));
            ((FieldEdit) getControl("dpamt")).setCaption(new LocaleString(ResManager.loadKDString("付款金额", "PayBillDiffCurrency_7", "fi-cas-formplugin")));
            ((FieldEdit) getControl("dplocalamt")).setCaption(new LocaleString(ResManager.loadKDString("付款金额折本位币", "PayBillDiffCurrency_8", "fi-cas-formplugin")));
        } else {
            // With the same currency, the seven fields that only matter for a currency conversion
            // are hidden and listed.
            getView().setVisible(false, new String[]{"contractno", "agreedrate", "lossamt",
                    "dpcurrency", "dpexchangerate", "dpamt", "dplocalamt"});
            hideFields.add("contractno");
            hideFields.add("agreedrate");
            hideFields.add("lossamt");
            hideFields.add("dpcurrency");
            hideFields.add("dpexchangerate");
            hideFields.add("dpamt");
            hideFields.add("dplocalamt");
        }
        // 跨境付款业务时，已填写的跨境字段才显示；非跨境付款业务时，不显示这些字段
        boolean isCrossPay = (boolean) getModel().getValue("iscrosspay");
        // 当非跨境且非异币种时，不显示银行费用承担方、银行费用账号、银行费用币别
        if (!isCrossPay && !isDiffCur) {
            // The fee fields stay visible when the bill is cross-border, different-currency, or
            // both.
            getView().setVisible(false, new String[]{"feepayer", "feeactbank", "feecurrency"});
            hideFields.add("feepayer");
            hideFields.add("feeactbank");
            hideFields.add("feecurrency");
        }
        // Each of these six fields shows only on a cross-border bill whose value is filled. For
        // example, a cross-border bill with an empty serlevel hides serlevel, and a
        // non-cross-border bill hides all six.
        List<String> fields = new ArrayList<>(10);
        fields.add("serlevel");
        fields.add("instructmsg");
        fields.add("payproxybank");
        fields.add("settlementmethod");
        fields.add("applyname");
        fields.add("applyphone");
        for (String field : fields) {
            if (isCrossPay && !EmptyUtil.isEmpty(getModel().getValue(field))) {
                continue;
            }
            getView().setVisible(false, field);
            hideFields.add(field);
        }
        // The list is written even when empty, giving "[]"; otherwise it holds something like
        // ["exchangerate","localamt"].
        getPageCache().put(AGENT_CACHE_NAME, JSON.toJSONString(hideFields));
    }

    /**
     * 卡片分录行单击事件
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Only card entries raise this event here, so the source is cast straight to CardEntry.
        CardEntry source = (CardEntry) evt.getSource();
        // 获取cardentry的标识
        String key = source.getEntryKey();
        if (AGENT_DETAIL_ENTRY.equals(key)) {
            // isEncode is computed at click time and sent as the "isEncode" custom parameter that
            // AgentDetailBillMobilePlugin reads after binding.
            boolean isEncode = AgentPayBillPluginHelper.isEncodeAmount(getModel(), getView());
            Map<String, Object> params = new HashMap<>(16);
            params.put("isEncode", isEncode);
            this.showForm(AGENT_DETAIL_INFO_MOBILE, params);
        }
    }

    /**
     * 展开更多及图标收缩
     */
    @Override
    public void click(EventObject evt) {
        // The base class handles the click first; the switch then dispatches on the control key.
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case AGENT_MORE:
                // 显示逻辑
                showHide(TOP_AGENT, AGENT_MORE, AGENT_LESS, AGENT_DETAIL, true);
                break;
            case AGENT_LESS:
                // 隐藏逻辑
                hideShow(TOP_AGENT, AGENT_MORE, AGENT_LESS, AGENT_DETAIL, true);
                break;
            case "flow_base":
            case "ico_base":
                // Arguments are the icon to restyle, the page-cache flag set in beforeBindData and
                // the container to show or hide.
                flowUp("ico_base", "showBase", "flex_base");
                break;
            case "flow_agentinfo":
            case "ico_agentinfo":
                flowUp("ico_agentinfo", "showAgentInfo", "flex_agentinfo");
                break;
            case "flow_agentdetail":
            case "ico_agentdetail":
                flowUp("ico_agentdetail", "showAgentDetail", "flex_agentdetail");
                break;
            case "flow_atta":
            case "ico_atta":
                flowUp("ico_atta", "showAtta", "flex_atta");
                break;
            default:
                break;
        }
    }

    @Override
    protected String pageCacheKey() {
        // This tells the base class where setShowOrHideFields stored the hidden-field list.
        return AGENT_CACHE_NAME;
    }
}
