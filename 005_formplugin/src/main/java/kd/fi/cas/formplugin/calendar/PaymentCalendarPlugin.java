/*
 * Draws a six-week month grid of payment-bill and agent-payment-bill totals for the selected orgs,
 * and lists one chosen day's bills in a card entry below it. Changes to the date, org or
 * statistic-way field rebuild the grid through setCalendar. setCalendar gets per-day counts and
 * per-currency amounts from getPayInfoMap and writes HTML into each htmlap_r_c control. Clicking a
 * flex_r_c cell maps it to a date with getDay, fills the entry with fillEntryData and highlights
 * the cell with markItemChosen. The highlighted cell is kept in the page cache so resetPrevBgColor
 * can restore it, and the date helpers all read the date field.
 */
package kd.fi.cas.formplugin.calendar;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

/**
 * 付款日历插件，作用是在日历的指定区域展示日历相关的日程。交互为鼠标hover在区域上会有提示信息，点击可以切换到具体的日期。
 */
public class PaymentCalendarPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    /**
     * ROW and COL are exclusive loop bounds, so rows 1..6 and columns 1..7 give the 42 cells whose
     * controls are keyed flex_i_j and htmlap_i_j.
     */
    private static final int ROW = 7;
    private static final int COL = 8;
    /**
     * 控件标识
     */
    private static final String TIME_KEY = "datefield", KEY_ORG = "mulorg", STATIC_WAY = "staticway",
            STATIC_WAY_PAY_DATE = "paydate",
            KEY_PREVREGION = "KEY_PREVREGION",
            BTN_PREV = "prevbtn",
            BTN_NEXT = "nextbtn",
            ENTRY = "entryentity", BILLNAME = "billname", BILLNO = "billno", PKID = "pkId", BILLSTATUS = "billstatus",
            ORG = "org", ACCT = "acct", CURRENCY = "currency",
            PAYAMT = "payamt", DESCRIPTION = "description",
            ISPAY = "ispay";

    /**
     * BG_BLUE marks the chosen day; resetPrevBgColor restores BG_GREY on columns 1 and 7 and
     * BG_WHITE on the others.
     */
    private static final String BG_BLUE = "rgba(85,130,243,0.1)",
            BG_WHITE = "rgb(255,255,255)",
            BG_GREY = "rgb(244,244,244)";

    /**
     * HTML line-feed reference, used to join tooltip lines and also as the separator between
     * per-currency amount strings that setCalendar splits apart again.
     */
    private static final String LINE_SP = "&#10";

    /**
     * Picks a default org the user has permission on and draws the current month; with no such org
     * only a message is shown and the grid stays undrawn.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //初始化默认组织
        Object currOrg = null;
        try{
            // The app id from the show parameter is resolved through the metadata cache, falling
            // back to the "cas" app when the form was opened without one.
            String appId = this.getView().getFormShowParameter().getAppId();
            if (EmptyUtil.isNotEmpty(appId)){
                appId = AppMetadataCache.getAppInfo(appId).getId();
            }else {
                appId = AppMetadataCache.getAppInfo("cas").getId();
            }
           // Any exception during the lookup leaves currOrg null, so the block below is skipped
           // instead of drawing with no org filter.
           currOrg = OrgHelper.getCurrentPermOrg(appId, "cas_paycalendar", "47150e89000000ac").getPkValue();
        }catch (Exception ex){
            getView().showMessage(ResManager.loadKDString("您当前没有有权限的资金组织。",
                    "PaymentCalendarPlugin_0", "fi-cas-formplugin", new Object[0]));
        }

        if (currOrg != null) {
            // The org field is multi-select, so the single org is wrapped in an array;
            // getOrgFilter later reads this field for every query.
            getModel().setValue(KEY_ORG, new Object[] { currOrg });
            setCalendar(new Date());
        }

    }

    /**
     * All three watched fields feed the grid queries, so a change to any of them redraws the whole
     * month from the current date field value.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (TIME_KEY.equals(e.getProperty().getName()) || KEY_ORG.equals(e.getProperty().getName())
                || STATIC_WAY.equals(e.getProperty().getName())) {
            Date datefield = (Date) getModel().getValue(TIME_KEY);

            // With the date cleared the grid keeps its previous content and only a tip is shown,
            // because getDay cannot work without a date.
            if(datefield != null){
                setCalendar(datefield);
            }else{
                getView().showTipNotification(ResManager.loadKDString("请选择日期。",
                        "PaymentCalendarPlugin_1", "fi-cas-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Wires the 42 day cells, the entry hyperlinks and the prev/next buttons to this plugin, and
     * narrows the org picker to orgs the user is authorized for.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        for(int i = 1; i < ROW; i++){
            for(int j =1; j <COL; j++){
                // Each flex_i_j container is the clickable area of one day cell; its key is parsed
                // back into row and column in click.
                Container flex = (Container) getControl("flex_" + i + "_" + j);
                flex.addClickListener(this);
            }
        }

        CardEntry cardEntry = getView().getControl(ENTRY);
        cardEntry.addHyperClickListener(this);

        Button prevBtn = (Button) getControl(BTN_PREV);
        prevBtn.addClickListener(this);
        Button nextBtn = (Button) getControl(BTN_NEXT);
        nextBtn.addClickListener(this);

        BasedataEdit orgF7 = (BasedataEdit) getControl(KEY_ORG);
        // The F7 list receives the authorized org ids as its "range" custom parameter. The app id
        // uses the same "cas" fallback as afterCreateNewData.
        orgF7.addBeforeF7SelectListener(
            beforeF7SelectEvent -> {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                String appId = this.getView().getFormShowParameter().getAppId();
                if (EmptyUtil.isNotEmpty(appId)){
                    appId = AppMetadataCache.getAppInfo(appId).getId();
                }else {
                    appId = AppMetadataCache.getAppInfo("cas").getId();
                }
                Set<Long> orgList = OrgHelper.getAuthBankOrgIds(Long.valueOf(RequestContext.get().getUserId()), appId, "cas_paycalendar",
                        "47150e89000000ac");
                showParameter.setCustomParam("range", new ArrayList<>(orgList));
            });
    }

    /**
     * Handles day-cell clicks and month paging. Every branch first needs the date field, since
     * cell positions and the displayed month are derived from it.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Object source = evt.getSource();
        if(source instanceof Control){
            String key = ((Control) source).getKey();
            Date currMonth = (Date)getModel().getValue(TIME_KEY);
            if(key.startsWith("flex_")){
                if (currMonth == null) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请选择日期。", "PaymentCalendarPlugin_1", "fi-cas-formplugin", new Object[0]));
                    return;
                }

                // A key such as "flex_2_4" becomes ["2","4"]; keys that do not split into exactly
                // two parts are ignored.
                String[] region = key.replace("flex_", "").split("_");
                if(region.length == 2){
                    Date currChooseDay = getDay(Integer.parseInt(region[0]), Integer.parseInt(region[1]));
                    // Clicking a grey day from the previous or next month moves the date field to
                    // that day; within the shown month only the entry and the highlight change.
                    if(!isCurrMonth(currChooseDay)){
                        getModel().setValue(TIME_KEY, currChooseDay);
                    }
                    // Entry filling comes before the highlight. markItemChosen checks the day
                    // against the date field, which by now holds the clicked day's month.
                    fillEntryData(currChooseDay);
                    markItemChosen(currChooseDay);
                }

            }else if(BTN_PREV.equals(key)){
                if (currMonth == null) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请选择日期。", "PaymentCalendarPlugin_1", "fi-cas-formplugin", new Object[0]));
                    return;
                }
                Date currTime = currMonth;
                // Prev and next only move the date field back or forward one month; they do not
                // call setCalendar themselves.
                getModel().setValue(TIME_KEY, DateUtils.addMonth(currTime, -1));
            }else if(BTN_NEXT.equals(key)){
                if (currMonth == null) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请选择日期。", "PaymentCalendarPlugin_1", "fi-cas-formplugin", new Object[0]));
                    return;
                }
                Date currTime = currMonth;
                getModel().setValue(TIME_KEY, DateUtils.addMonth(currTime, 1));
            }
        }
    }

    /**
     * Opens the bill behind a clicked entry row in view mode in a new main tab. The form id is
     * chosen from the row's bill name label.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        DynamicObject entryRow = getModel().getEntryRowEntity(ENTRY, rowIndex);

        Object billName = entryRow.get(BILLNAME);
        BillShowParameter sp = new BillShowParameter();
        String entityName;
        // The labels are loaded with the same resource keys fillEntryData uses to write them, so
        // the match holds in any language; rows with another name open nothing.
        if (ResManager.loadKDString("付款单", "PaymentCalendarPlugin_2", "fi-cas-formplugin", new Object[0]).equals(billName)) {
            entityName = "cas_paybill";
        }else if (ResManager.loadKDString("代发单", "PaymentCalendarPlugin_3", "fi-cas-formplugin", new Object[0]).equals(billName)) {
            entityName = "cas_agentpaybill";
        } else {
            return;
        }

        // PKID holds the bill id that fillEntryData copied from the query's id column.
        sp.setPkId(entryRow.get(PKID));
        sp.setBillStatus(BillOperationStatus.VIEW);
        sp.setStatus(OperationStatus.VIEW);
        sp.setBillTypeId(entryRow.getString(PKID));
        sp.setFormId(entityName);
        sp.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        getView().showForm(sp);
    }


    /**
     * Rebuilds the 42 cells for the month of the given date. The previous highlight and entry rows
     * are cleared first, because the cached cell position belongs to the old layout.
     */
    private void setCalendar(Date date){
        //每次设置前都重置之前背景
        resetPrevBgColor();
        //清空之前选择的纪录
        getPageCache().remove(KEY_PREVREGION);
        getModel().deleteEntryData(ENTRY);

        //设置日历
        Calendar current = Calendar.getInstance();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Moving to the 1st gives weekday 1 for Sunday through 7 for Saturday, as Calendar
        // constants fix it, so column 1 is always Sunday.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        int weekday = calendar.get(Calendar.DAY_OF_WEEK);
        int maxday = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        // Stepping back weekday days and then adding one day before each cell makes the first cell
        // the Sunday on or before the 1st. For example, if the 1st is a Wednesday (weekday 4), the
        // first cell is three days before the 1st.
        calendar.add(Calendar.DAY_OF_MONTH, 0 - weekday);
        SimpleDateFormat dfdd = new SimpleDateFormat("dd");
        SimpleDateFormat dfnyr = new SimpleDateFormat("yyyy-MM-dd");
        // Queried once per redraw; the keys are month times 1000 plus day, as built below.
        Map<String, Map<String, String>> infoMap = getPayInfoMap();
        int index = 0;
        for(int i = 1; i < ROW; i++) {
            for(int j = 1; j < COL; j ++){
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                Html html = (Html) getControl("htmlap_" + i + "_" + j);
                StringBuilder sb = new StringBuilder();
                String currDateStr = dfnyr.format(calendar.getTime());
                String currDayStr = dfdd.format(calendar.getTime());
                // For example, the 15th of the third month gives 3*1000+15 = "3015", the same form
                // getPayInfoMap produces. The year is left out, since 42 consecutive days never
                // repeat a month-day pair.
                String key = String.valueOf(((calendar.get(Calendar.MONTH) + 1) * 1000) +
                        calendar.get(Calendar.DAY_OF_MONTH));
                Map<String, String> dayInfo = infoMap.get(key);
                //未办事项和已办事项计数
                boolean isAllHandle = false;
                List<String> list  = new ArrayList<>();
                String unHandleAmt = "";
                String handleAmt = "";
                if (dayInfo != null) {
                    // Counts are stored as decimal strings in the day map, so they are parsed back
                    // here.
                    long unHandleCount = Long.parseLong(dayInfo.get("unhandle"));
                    long handleCount = Long.parseLong(dayInfo.get("handle"));
                    unHandleAmt = dayInfo.get("unhandleamt");
                    handleAmt = dayInfo.get("handleamt");

                    long count = unHandleCount + handleCount;
                    // The tooltip shows the total bill count of both states for the day.
                    list.add(String.format(ResManager.loadKDString("共%s笔", "PaymentCalendarPlugin_4", "fi-cas-formplugin", new Object[0]), count));
                }

                // The whole cell is wrapped in a div whose title attribute gives the hover
                // tooltip.
                sb.append("<div title=\"").append(String.join(LINE_SP, list)).
                        append("\"><div style=\"text-align:right;\">").
                        append("<span ").
                        append("style=\"width:28px;").
                        append("font-size:16px;").
                        append("height:28px;").
                        append("color:#333333;").
                        append("border-radius:50%;").
                        append("display:inline-block;").
                        append("line-height:28px;").
                        append("text-align:center;");
                // Leading days are indexes below weekday-1, and trailing days are those past
                // weekday+maxday-2. For a 31-day month starting on a Wednesday, indexes 0-2 and 34
                // onward are grey, and index 33 is the 31st.
                if(index < weekday -1 || index - weekday - maxday + 2 > 0){
                    sb.append("color:#999999;");
                }

                //如果当前时间是日期就用另一种色值来渲染
                if(dfnyr.format(current.getTime()).equals(currDateStr)){
                    // Today's cell gets a filled blue circle with white text, and the "今" label
                    // replaces the day number below.
                    sb.append("background:rgba(95,137,243,1);");
                    sb.append("color:#ffffff;");
                }else if(infoMap.size() != 0){
                    Iterator<Map.Entry<String, Map<String,String>>> its = infoMap.entrySet().iterator();
                    while(its.hasNext()) {
                        Map.Entry<String, Map<String,String>> entry= its.next();
                        String value = entry.getKey();
                        if(value.equals(currDateStr)){
                            sb.append("background:rgba(252,133,85,1);");
                            sb.append("color:#ffffff;");
                        }
                    }
                }

                sb.append("\">").
                        append(dfnyr.format(current.getTime()).equals(currDateStr) ?
                                ResManager.loadKDString("今", "PaymentCalendarPlugin_6","fi-cas-formplugin", new Object[0])
                                : currDayStr).
                        append("</span>").
                        append("</div>");

                // The count line goes first and comes from the List overload of getContext.
                if(EmptyUtil.isNoEmpty(list)) {
                    sb.append(getContext(list, i, j));
                }
                // Unhandled amounts are drawn first, and the number of lines they used is passed
                // on so handled amounts fill only what is left of three lines. For example, two
                // unhandled currencies leave one handled line before the ellipsis.
                int existContext = 0;
                if (EmptyUtil.isNoEmpty(unHandleAmt)) {
                    String[] split = unHandleAmt.split(LINE_SP);
                    Map<String, Object> context = getContext(split, i, j, Boolean.FALSE, existContext);
                    existContext = Integer.parseInt(context.get("contextCount").toString());
                    sb.append(context.get("context"));
                }

                if (EmptyUtil.isNoEmpty(handleAmt)) {
                    String[] split = handleAmt.split(LINE_SP);
                    Map<String, Object> context = getContext(split, i, j, Boolean.TRUE, existContext);
                    sb.append(context.get("context"));
                }
                sb.append("</div></div>");
                // The method name is spelled setConent on the Html control.
                html.setConent(sb.toString());
                index++;
            }
        }

        /*切换日期 是否初始化*/
        if (isSameMonth(date, new Date())) {
            // For the current calendar month, today's bills are listed and today is highlighted;
            // any other month leaves the entry empty.
            fillEntryData(new Date());
            markItemChosen(new Date());
        } else {
            getModel().deleteEntryData(ENTRY);
        }
    }

    /**
     * Renders amount lines with a coloured dot, green for handled and #FC8555 for unhandled. It
     * writes at most 3 - existContext lines and then an ellipsis line, and returns the HTML under
     * "context" and the number of lines written, ellipsis included, under "contextCount".
     */
    private Map<String, Object> getContext(String[] split, int i, int j, boolean isHandle, int existContext) {
        Map<String, Object> result = new HashMap<>(2);

        StringBuilder sb = new StringBuilder();
        String backGroundColor = "<span style=\"background:%s;width:4px;height:4px;display:inline-block;margin-bottom:2px;\"></span>";
        if (isHandle) {
            backGroundColor = String.format(backGroundColor, "green");
        } else {
            backGroundColor = String.format(backGroundColor, "#FC8555");
        }

        int contextCount = 0;

        for(int k = 0; k < split.length; k++){
            sb.append("<div style=\"text-align:left\" id=\"item_").
                    append(i).append("_").append(j).append("_").append(k).
                    append("\">");
            // A value above three means the earlier block already wrote its ellipsis, so no
            // further lines are added.
            if (existContext > 3) {
                break;
            }
            if(k < 3 - existContext){
                sb.append(backGroundColor);
                sb.append("<span style=\"margin-top:4px;color:rgba(51,51,51,1);margin-left:4px;\">").
                        append(split[k]).
                        append("</span>");
                sb.append("</div>");
                // contextCount ends as the index after the last line written. With five amounts
                // and existContext 0, it is 4: three amounts plus the ellipsis.
                contextCount = k + 1;
            }else{
                sb.append("<span style=\";width:4px;height:4px;display:inline-block;margin-bottom:2px;\"></span>");
                sb.append("<span style=\"margin-top:4px;color:rgba(51,51,51,1);margin-left:4px;\">").
                        append("......").
                        append("</span>");
                sb.append("</div>");
                contextCount  = k + 1;
                break;
            }
        }
        result.put("context", sb.toString());
        result.put("contextCount", contextCount);
        return result;
    }

    /**
     * Writes up to three lines with an uncoloured dot; a fourth element is replaced by an ellipsis
     * line and the rest are dropped.
     */
    private StringBuilder getContext(List<String> split, int i, int j){
        StringBuilder sb = new StringBuilder();
        for(int k = 0; k < split.size(); k++){
            if(k < 3){
                sb.append("<div style=\"text-align:left\" id=\"item_").
                        append(i).append("_").append(j).append("_").append(k).
                        append("\">");
                sb.append("<span style=\"width:4px;height:4px;display:inline-block;margin-bottom:2px;\"></span>");
                sb.append("<span style=\"margin-top:4px;color:rgba(51,51,51,1);margin-left:4px;\">").
                        append(split.get(k)).
                        append("</span>");
                sb.append("</div>");
            }else{
                sb.append("<div style=\"text-align:left\" id=\"item_").
                        append(i).append("_").append(j).append("_").append(k).
                        append("\">");
                sb.append("<span style=\";width:4px;height:4px;display:inline-block;margin-bottom:2px;\"></span>");
                sb.append("<span style=\"margin-top:4px;color:rgba(51,51,51,1);margin-left:4px;\">").
                        append("......").
                        append("</span>");
                sb.append("</div>");
                break;
            }
        }
        return sb;
    }

    /**
     * 获取一个具有月份+日子+已完成事项的纪录
     * @return 以"月*1000+日"为键的每日付款笔数与金额统计
     */
    private Map<String, Map<String, String>> getPayInfoMap(){
        // The query range runs from the first grid cell, getDay(1,1), to the last, getDay(6,7), so
        // grey days from neighbouring months also get totals.
        Date firstDate = getDay(1, 1);
        Date lastDay = getDay(ROW - 1,COL -1);
        QFilter orgFilter = getOrgFilter();
        IDataModel model = getModel();
        DataSet result;
        // In pay-date mode, payment bills are dated by paydate and agent bills by paytime.
        // Otherwise each bill uses its business date, with expectdate taking its place for payment
        // bills that have one.
        if(STATIC_WAY_PAY_DATE.equals(model.getValue(STATIC_WAY))){// 按照实付日期统计
            QFilter payDateStartFilter = new QFilter("paydate", ">=", firstDate);
            QFilter payDateEndFilter = new QFilter("paydate", "<=", lastDay);

            QFilter payTimeStartFilter = new QFilter("paytime", ">=", firstDate);
            QFilter payTimeEndFilter = new QFilter("paytime", "<=", lastDay);

            // ishandle is 0 for status codes A, B, C and E and 1 for any other, and the amount and
            // date columns are renamed to common names so the two sets can be unioned.
            DataSet paymentBillDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cas_paybill",
                            "currency as currencyid, case when billstatus in ('A','B','C','E') then 0 else 1 end as ishandle, actpayamt as amt, paydate as bizdate",
                    new QFilter[]{payDateStartFilter, payDateEndFilter, orgFilter}, "");

            DataSet agentBillDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cas_agentpaybill",
                            "currency.id as currencyid, case when billstatus in ('A','B','C','E') then 0 else 1 end as ishandle, payamount as amt, paytime as bizdate",
                    new QFilter[]{payTimeStartFilter, payTimeEndFilter, orgFilter}, "");

            result = paymentBillDs.union(agentBillDs);

        } else {
            QFilter expectDateStartFilter = new QFilter("expectdate", ">=", firstDate);
            QFilter expectDateEndFilter = new QFilter("expectdate", "<=", lastDay);
            // Payment bills are queried twice: by bizdate when expectdate is null, and by
            // expectdate otherwise. The null condition keeps the two sets apart, so no bill is
            // counted twice.
            QFilter expectDateIsNullFilter = QFilter.isNull("expectdate"); // 统计日期过滤条件，需要按单据日期和预计日期过滤两次，他们都按照单据日期显示

            QFilter bizDateStartFilter = new QFilter("bizdate", ">=", firstDate);
            QFilter bizDateEndFilter = new QFilter("bizdate", "<=", lastDay);

            DataSet bizDatePaymentBillDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cas_paybill",
                            "currency as currencyid, case when billstatus in ('A','B','C','E') then 0 else 1 end as ishandle, actpayamt as amt, bizdate",
                    new QFilter[]{bizDateStartFilter, bizDateEndFilter, expectDateIsNullFilter, orgFilter}, "");

            DataSet expectDatePaymentBillDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cas_paybill",
                            "currency as currencyid, case when billstatus in ('A','B','C','E') then 0 else 1 end as ishandle, actpayamt as amt, expectdate as bizdate",
                    new QFilter[]{expectDateStartFilter, expectDateEndFilter, orgFilter}, "");

            DataSet agentBillDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cas_agentpaybill",
                            "currency.id as currencyid, case when billstatus in ('A','B','C','E') then 0 else 1 end as ishandle, payamount as amt, bizdate",
                    new QFilter[]{bizDateStartFilter, bizDateEndFilter, orgFilter}, "");

            // Agent bills are always counted by bizdate in this mode.
            result = bizDatePaymentBillDs.union(expectDatePaymentBillDs).union(agentBillDs);
        }

        // Each resulting row is one day, currency and state, with the summed amount and a bill
        // count. The derived datestr uses the same month*1000+day key as setCalendar.
        result = result.addField("(MONTH(bizdate)*1000 + DAY(bizdate))", "datestr")
                .groupBy(new String[]{"datestr", "currencyid", "ishandle"}).sum("amt").count()
                .finish();

        Map<String, Map<String, String>> resultMap = new HashMap<>();

        for(Row row : result){
            String day = row.getString("datestr");
            // The computed key can come back as decimal text such as "3015.0", so anything from
            // the dot on is cut off to match the grid keys.
            int pointIdx = day.indexOf(".");
            if(pointIdx != -1){
                day = day.substring(0, pointIdx);
            }
            // Rows for the same day are merged: the count of the row's state accumulates, and its
            // formatted amount is appended to that state's amount string.
            Map<String, String> dayInfo = resultMap.get(day);
            boolean isHandle = row.getInteger("ishandle") == 1;
            // For example, two handled rows for "3015", one with 2 bills in one currency and one
            // with 1 bill in another, end as handle "3" with two amounts joined by LINE_SP.
            long handleCnt = isHandle ? row.getLong("count") : 0;
            long unHandleCnt = isHandle ? 0 : row.getLong("count");
            // 已办总金额，未办总金额
            BigDecimal amt = row.getBigDecimal("amt");
            Long currencyId = row.getLong("currencyid");
            if(dayInfo == null){
                dayInfo = new HashMap<>();
                dayInfo.put("unhandle", "0");
                dayInfo.put("handle", "0");
                dayInfo.put("unhandleamt", "");
                dayInfo.put("handleamt", "");
            }
            StringBuilder unHandleAmtStr = new StringBuilder(dayInfo.get("unhandleamt"));
            StringBuilder handleAmtStr = new StringBuilder(dayInfo.get("handleamt"));
            if(isHandle){
                handleCnt += Long.parseLong(dayInfo.get("handle"));
                // The other state's count is reread unchanged so the puts below do not reset it to
                // zero.
                unHandleCnt = Long.parseLong(dayInfo.get("unhandle"));

                if (handleAmtStr.length() > 0) {
                    handleAmtStr.append(LINE_SP);
                }
                handleAmtStr.append(formatAmt(currencyId, amt));
            }else{
                handleCnt = Long.parseLong(dayInfo.get("handle"));
                unHandleCnt += Long.parseLong(dayInfo.get("unhandle"));

                if (unHandleAmtStr.length() > 0) {
                    unHandleAmtStr.append(LINE_SP);
                }
                unHandleAmtStr.append(formatAmt(currencyId, amt));
            }
            dayInfo.put("unhandle", String.valueOf(unHandleCnt));
            dayInfo.put("handle", String.valueOf(handleCnt));
            dayInfo.put("unhandleamt", unHandleAmtStr.toString());
            dayInfo.put("handleamt", handleAmtStr.toString());
            resultMap.put(day, dayInfo);
        }
        // The grouped DataSet is closed after the loop has read every row.
        result.close();

        return resultMap;
    }

    /**
     * Lists the given day's bills in the entry, using the same date rules as getPayInfoMap but for
     * one day. Bills whose status matches PAY are sorted after the others.
     */
    private void fillEntryData(Date day){
        // Formatting and reparsing drops the time part, so the half-open range [day, tomorrow)
        // covers the whole calendar day whatever time the passed date carries.
        day = DateUtils.stringToDate(DateUtils.format(day, "yyyy-MM-dd"), "yyyy-MM-dd");//设置日期，填入当日纪录的数据填入下方信息面板
        // The constant '1' or '2' column tags each row as payment or agent bill, since the rows of
        // both queries are merged into one list.
        String payBillProps = "id,org, payeracctbank acct, payeracctcash cashacct, billno, billstatus, actpayamt payamt, currency, description, '1' as bill";
        String agentBillProps = "id,org, payeracctbank acct, accountcash cashacct, billno, billstatus, payamount payamt, currency, description, '2' as bill";

        Date tomorrow = DateUtils.addDay(day, 1);

        QFilter orgFilter = getOrgFilter();
        IDataModel model = getModel();
        List<DynamicObject> result;
        if(STATIC_WAY_PAY_DATE.equals(model.getValue(STATIC_WAY))) {// 按照实付日期统计

            QFilter payDateStartFilter = new QFilter("paydate", ">=", day);
            QFilter payDateEndFilter = new QFilter("paydate", "<", tomorrow);

            QFilter payTimeStartFilter = new QFilter("paytime", ">=", day);
            QFilter payTimeEndFilter = new QFilter("paytime", "<", tomorrow);

            DynamicObjectCollection paymentBillBizDate = QueryServiceHelper.query("cas_paybill", payBillProps, new QFilter[]{payDateStartFilter, payDateEndFilter, orgFilter});

            DynamicObjectCollection agentBill = QueryServiceHelper.query("cas_agentpaybill", agentBillProps, new QFilter[]{payTimeStartFilter, payTimeEndFilter, orgFilter});
            result = Stream.of(paymentBillBizDate, agentBill)
                    .flatMap(Collection::stream).collect(Collectors.toList());
        } else {
            QFilter expectDateStartFilter = new QFilter("expectdate", ">=", day);
            QFilter expectDateEndFilter = new QFilter("expectdate", "<", tomorrow);
            QFilter expectDateIsNullFilter = QFilter.isNull("expectdate"); // 统计日期过滤条件，需要按单据日期和预计日期过滤两次，他们都按照单据日期显示

            QFilter bizDateStartFilter = new QFilter("bizdate", ">=", day);
            QFilter bizDateEndFilter = new QFilter("bizdate", "<", tomorrow);

            DynamicObjectCollection paymentBillBizDate = QueryServiceHelper.query("cas_paybill", payBillProps, new QFilter[]{bizDateStartFilter, bizDateEndFilter, expectDateIsNullFilter, orgFilter});
            DynamicObjectCollection paymentBillExpectDate = QueryServiceHelper.query("cas_paybill", payBillProps, new QFilter[]{expectDateStartFilter, expectDateEndFilter, orgFilter});
            DynamicObjectCollection agentBill = QueryServiceHelper.query("cas_agentpaybill", agentBillProps, new QFilter[]{bizDateStartFilter, bizDateEndFilter, orgFilter});

            result = Stream.of(paymentBillBizDate,paymentBillExpectDate, agentBill)
                    .flatMap(Collection::stream).collect(Collectors.toList());
        }

        getModel().deleteEntryData(ENTRY);
        TableValueSetter vs = new TableValueSetter();
        String payBillName = ResManager.loadKDString("付款单", "PaymentCalendarPlugin_2", "fi-cas-formplugin", new Object[0]);
        String agentBillName = ResManager.loadKDString("代发单", "PaymentCalendarPlugin_3", "fi-cas-formplugin", new Object[0]);
        String emptyDesc = ResManager.loadKDString("无", "PaymentCalendarPlugin_7", "fi-cas-formplugin", new Object[0]);
        // Account ids are collected first so bank and cash account numbers are loaded in one
        // lookup each, not once per row.
        Set<Long> acctSet = result.stream().map(t -> t.getLong(ACCT)).collect(Collectors.toSet());
        Set<Long> cashAcctSet = result.stream().map(t -> t.getLong("cashacct")).collect(Collectors.toSet());
        Map<Long, String> acctMap = getAcctNumMap("bd_accountbanks", acctSet);
        Map<Long, String> cashAcctMap = getAcctNumMap("cas_accountcash", cashAcctSet);
        result.stream()
                .sorted((a, b) -> {
                    String statusA = a.getString(BILLSTATUS);
                    String statusB = b.getString(BILLSTATUS);
                    int sortA = 0;
                    int sortB = 0;

                    if(BillStatusEnum.PAY.getValue().equals(statusA)){
                        sortA = 1;
                    }

                    if(BillStatusEnum.PAY.getValue().equals(statusB)){
                        sortB = 1;
                    }
                    return sortA - sortB;
                })
                .forEach(o -> {
                    vs.addField(PAYAMT, o.getBigDecimal(PAYAMT));
                    String billName = "1".equals(o.getString("bill")) ? payBillName : agentBillName;
                    vs.addField(BILLNAME, billName);
                    // ISPAY is true unless the status is SAVE, SUBMIT, AUDIT or BEING.
                    List<String> unHandleStatusArr = Arrays.asList(BillStatusEnum.SAVE.getValue(),
                            BillStatusEnum.SUBMIT.getValue(), BillStatusEnum.AUDIT.getValue(), BillStatusEnum.BEING.getValue());
                    boolean isHandle = !unHandleStatusArr.contains(o.getString(BILLSTATUS));
                    vs.addField(BILLNO, o.getString(BILLNO));
                    vs.addField(BILLSTATUS, BillStatusEnum.getName(o.getString(BILLSTATUS)));
                    vs.addField(ORG, o.getLong(ORG));
                    vs.addField(CURRENCY, o.getLong(CURRENCY));
                    String description = o.getString(DESCRIPTION);
                    if (StringUtils.isEmpty(description)) {
                        description = emptyDesc;
                    }
                    vs.addField(DESCRIPTION, description);
                    vs.addField(PKID, o.getLong("id"));
                    vs.addField(ISPAY, isHandle);

                    long acctId = o.getLong(ACCT);
                    long cashAcctId = o.getLong("cashacct");
                    // The bank account number is preferred, and the cash account number is used
                    // when no bank number is found; with neither, no account value is added for
                    // the row.
                    if (EmptyUtil.isNoEmpty(acctId) && StringUtils.isNotEmpty(acctMap.get(acctId))) {
                        vs.addField(ACCT, acctMap.get(acctId));
                    } else if (EmptyUtil.isNoEmpty(cashAcctId) && StringUtils.isNotEmpty(cashAcctMap.get(cashAcctId))) {
                        vs.addField(ACCT, cashAcctMap.get(cashAcctId));
                    }
                });
        ((AbstractFormDataModel) getModel()).batchCreateNewEntryRow(ENTRY, vs);
    }

    /**
     * Maps account id to number for the given entity from the cache. An empty id set returns an
     * empty map without querying.
     */
    private Map<Long, String> getAcctNumMap(String billNumber, Set<Long> accIds) {
        if (accIds.isEmpty()) {
            return Collections.emptyMap();
        }
        return BusinessDataServiceHelper.loadFromCache(billNumber, "id,number",
            new QFilter("id", "in", accIds).toArray()).values().stream()
                .collect(Collectors.toMap(t -> t.getLong("id"), t -> t.getString("number")));
    }

    private void markItemChosen(Date day){
        // getRegion returns null for days outside the displayed month; those have no highlight,
        // and the previous one stays.
        int[] currRegion = getRegion(day);
        if(currRegion == null) {
            return;
        }

        //每次设置前都重置之前背景
        resetPrevBgColor();

        String currKey = "flex_" + currRegion[0] + "_" + currRegion[1];
        // The position is cached before painting so the next resetPrevBgColor can find and restore
        // this cell.
        getPageCache().put(KEY_PREVREGION, SerializationUtils.toJsonString(currRegion));
        updateBgColor(currKey, BG_BLUE);
    }

    /**
     * Repaints the last highlighted cell, if any, with its normal colour: grey for column 1
     * (Sunday) and column 7 (Saturday), and white otherwise.
     */
    private void resetPrevBgColor(){
        String prevRegionStr = getPageCache().get(KEY_PREVREGION);
        if(prevRegionStr == null){
            return;
        }

        int[] prevRegion = SerializationUtils.fromJsonString(prevRegionStr, int[].class);
        String prevKey = "flex_" + prevRegion[0] + "_" + prevRegion[1];
        if(prevRegion[1] == 1 || prevRegion[1] == 7){
            updateBgColor(prevKey, BG_GREY);
        }else{
            updateBgColor(prevKey, BG_WHITE);
        }

    }

    private void updateBgColor(String key, String color){
        Map<String, Object> map = new HashMap<>();
        map.put("bc", color);
        // The "bc" entry of the metadata map sets the container's background colour on the client.
        getView().updateControlMetadata(key, map);
    }

    /**
     * Builds an "org in" filter from the multi-select org field: each element's fbasedataid object
     * gives one org primary key.
     */
    private QFilter getOrgFilter(){
        DynamicObjectCollection currOrg = (DynamicObjectCollection) getModel().getValue(KEY_ORG);
        return new QFilter("org", "in", currOrg.stream().
                map(o -> o.getDynamicObject("fbasedataid"))
                .map(DataEntityBase::getPkValue).toArray());
    }

    /**
     * Gives the date of cell (row, col) for the month in the date field, using the same start as
     * setCalendar. If the 1st is a Wednesday (weekday 4), getDay(1,4) gives the 1st and
     * getDay(1,1) the Sunday three days before it.
     */
    private Date getDay(int row, int col) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime((Date) getModel().getValue(TIME_KEY));
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        int weekday = calendar.get(Calendar.DAY_OF_WEEK);

        calendar.add(Calendar.DAY_OF_MONTH, 0 - weekday);
        calendar.add(Calendar.DAY_OF_MONTH, (row - 1) * 7 + col);

        return calendar.getTime();
    }

    /**
     * The inverse of getDay for days in the displayed month: the whole days since the first cell
     * give the row and column. With the 1st on a Wednesday, the 10th is 12 days after the first
     * cell, so it maps to row 12/7+1 = 2 and column 12%7+1 = 6.
     */
    private int[] getRegion(Date day){
        if(!isCurrMonth(day)){
            return null;
        }

        Date firstDay = getDay(1,1);
        // The millisecond difference is divided by 86,400,000 and truncated, so a time of day
        // later than the first cell's does not push the result into the next day.
        long diff = (day.getTime() - firstDay.getTime()) / (1000 * 60 * 60 * 24);
        int dayDiff = (int) diff;

        return new int[]{dayDiff / 7 + 1, dayDiff % 7 + 1};
    }

    private boolean isCurrMonth(Date day){
        Date currMonth = (Date)getModel().getValue(TIME_KEY);
        return isSameMonth(day, currMonth);
    }

    /**
     * Compares year*100 plus the zero-based month, so two dates match only when both year and
     * month agree.
     */
    private boolean isSameMonth(Date date1, Date date2) {
        Calendar currMonthCal = Calendar.getInstance();
        currMonthCal.setTime(date1);

        Calendar currChooseDayCal = Calendar.getInstance();
        currChooseDayCal.setTime(date2);

        int monthDiff = ((currMonthCal.get(Calendar.YEAR) * 100 + currMonthCal.get(Calendar.MONTH)) -
                (currChooseDayCal.get(Calendar.YEAR) * 100 + currChooseDayCal.get(Calendar.MONTH)));

        return monthDiff == 0;
    }

    /**
     * 格式化金额
     */
    private String formatAmt(Long currencyId, BigDecimal amt) {
        // The currency comes from the cache by id. If none is found, the plain amount string is
        // returned.
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");
        if (currency == null) {
            return amt.toString();
        }
        String sign = currency.getString("number");
        int length = currency.getInt("amtprecision");
        // The result is the currency number, a space and the amount cut to the currency's
        // amtprecision decimals toward zero; for example, 12.345 with precision 2 gives 12.34
        // after the number.
        return sign + " " + amt.setScale(length, BigDecimal.ROUND_DOWN);
    }
}
