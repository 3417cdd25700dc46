/*
 * Checks each bill in a batch against the enabled bank work calendar rules for the bill's entity
 * and records a per-bill control result saying whether the current moment is outside the bank's
 * working hours. validate gives every bill a "none" entry and loads the calendars. For each bill
 * it then tries the calendars one by one, filtering by operation key, control strategy, use
 * condition, business date range, bank country and category, and cross-bank transaction type. The
 * first calendar that passes every filter ends the search for that bill. Its time zone comes from
 * the bank's city or country, and getNextBankWorkTime checks exception days, public holidays and
 * weekly hours in that zone, returning the next working window in the user's time zone. Public
 * holiday answers are kept in a map that lives as long as the manager instance.
 */
package kd.fi.cas.business.bizrule.bankworkcal;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.exception.KDBizException;
import kd.bos.i18n.mservice.I18nServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.util.Pair;
import kd.fi.cas.entity.BankWorkCalCtrlResult;
import kd.fi.cas.entity.BillValidateResult;
import kd.fi.cas.enums.BankWorkDateType;
import kd.fi.cas.util.ConditionFactory;
import kd.fi.cas.util.EmptyUtil;

/**
 * 按银行工作日历校验单据的操作时间
 *
 */
public class BankWorkCalendarManager {
    private static final Log LOGGER = LogFactory.getLog(BankWorkCalendarManager.class);

    /**
     * Its name selects the calendars in loadConfig and is matched against each validation entry's
     * main entity number; its display name fills the error messages.
     */
    private MainEntityType entityType; // dataEntities的类型

    /**
     * "all" (case-insensitive) passes the operation filter whatever operations a rule lists; any
     * other value must appear in the rule's comma-separated bve_opkey list.
     */
    private String opKey; // 操作名称的标识


    /**
     * When true, rules whose strategy is "confirm" are raised to "strict" in validate.
     */
    private Boolean strict; //控制策略

    /**
     * Keys are the calendar pk, "_" and a yyyy-MM-dd date; values are the holiday answers. It is a
     * plain HashMap with no synchronization.
     */
    private Map<String,Boolean> publicHolidayResultMap;

    /**
     * Defaults to opKey "all" and non-strict, so every configured operation matches and confirm
     * rules stay confirm.
     */
    public BankWorkCalendarManager(MainEntityType entityType) {
        this.entityType = entityType;
        this.opKey = "all";
        this.strict = false;
        this.publicHolidayResultMap = new HashMap<>(8);
    }

    /**
     * Non-strict, so confirm rules produce a confirm result rather than a block.
     */
    public BankWorkCalendarManager(MainEntityType entityType, String opKey) {
        this.entityType = entityType;
        this.opKey = opKey;
        this.strict = false;
        this.publicHolidayResultMap = new HashMap<>(8);
    }

    /**
     * The only constructor that can turn on escalation of confirm rules.
     */
    public BankWorkCalendarManager(MainEntityType entityType, String opKey, boolean isStrict) {
        this.entityType = entityType;
        this.opKey = opKey;
        this.strict = isStrict;
        this.publicHolidayResultMap = new HashMap<>(8);
    }

    /**
     * 加载所有正确配置数据
     *
     * @return 银行工作日历数据
     */
    private DynamicObject[] loadConfig() {
        String entityName = entityType.getName();
        // Keeps calendars with any validation entry whose main entity equals this entity's name;
        // validate picks the specific entry again for each calendar.
        QFilter entityFilter = new QFilter(String.join(".", "billvalientry", "bve_mainentity"), "=", entityName);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper
                .loadFromCache("cas_bank_work_calendar", new QFilter[]{entityFilter, enableFilter});
        // Gives null when the cache lookup returns no map; otherwise it gives the cached calendars
        // in the map's iteration order.
        return objectDynamicObjectMap != null ? objectDynamicObjectMap.values().toArray(new DynamicObject[0]) : null;
    }

    /**
     * 校验主流程
     *
     * @param dataEntities               所需校验单据
     * @return 召回结果
     */
    public BankWorkCalCtrlResult validate(DynamicObject[] dataEntities) {
        // Each bill starts with strategy "none", so a bill that no calendar matches comes back
        // unblocked.
        BankWorkCalCtrlResult bankWorkCalCtrlResult = initResultDto(dataEntities);
        DynamicObject[] bankWorkCalendarList = loadConfig();
        // Without any enabled calendar, every bill keeps its "none" entry.
        if (EmptyUtil.isEmpty(bankWorkCalendarList)) {
            return bankWorkCalCtrlResult;
        }
        String entityName = entityType.getName();

        // Caches the time zone resolved per bank pk for this call only; null results are stored
        // too, so a bank without a time zone is looked up once.
        Map<Object,DynamicObject> bankIdAndTimeZoneMap = new HashMap<>(8);
        for (DynamicObject bill : dataEntities) { // dataEntities单据无论满足条件或不满足条件均在召回结果中给出
            // 找到循环中这条单据对应的结果dto
            BillValidateResult entry = bankWorkCalCtrlResult.getWorkTimeConfirmEntries().stream().filter(e -> Long
                            .parseLong(e.getId().toString()) == Long.parseLong(bill.getPkValue().toString())).findAny()
                    .orElse(null);
            // Ids are compared as longs parsed from their text, so a non-numeric pk would throw
            // NumberFormatException here.
            if (entry == null) { // 结果中该行数据不存在则跳过
                continue;
            }
            // 单据编号
            String billNo = entry.getBillNo();
            // Calendars earlier in the order may set a strict message and continue; a later
            // calendar can then overwrite that entry, and a break stops the search for this bill.
            for (DynamicObject bankWorkCalendar : bankWorkCalendarList) { // for循环开始
                DynamicObjectCollection billValidateEntries = bankWorkCalendar
                        .getDynamicObjectCollection("billvalientry");
                // If several validation entries name this entity, findAny picks one of them
                // without a fixed rule.
                DynamicObject bvEntry = billValidateEntries.stream()
                        .filter(e -> e.getDynamicObject("bve_mainentity") != null).filter(
                                e -> StringUtils.equals(
                                        e.getDynamicObject("bve_mainentity")
                                                .getString("number"), entityName))
                        .findAny().orElseGet(() -> null);
                if (EmptyUtil.isEmpty(bvEntry)) continue; // 单据头实体不匹配-》过滤
                // 规则编号
                String number = bankWorkCalendar.getString("number");
                String opKeyStr = bvEntry.getString("bve_opkey");
                // The split does not trim, so a configured "save, submit" yields " submit", which
                // only matches an opKey with that leading space.
                Set<String> opKeySet = Arrays.stream(opKeyStr.split(",")).collect(Collectors.toSet());
                // Example: with opKey "audit" and bve_opkey "save,submit", this calendar is
                // skipped for the bill; with opKey "all" it always continues.
                if (!opKeySet.contains(opKey) && !StringUtils.equalsIgnoreCase(opKey, "all")) { // 再根据操作名称过滤（操作名称必须包含本次操作，再接着校验）
                    LOGGER.info("[{}][{}]单据操作不在配置内。", BankWorkCalendarManager.class.getSimpleName(), billNo);
                    continue;
                }

                // "none" skips this calendar; "strict" and "confirm" are acted on at the end of
                // the loop.
                String ctlStrategy = bvEntry.getString("bve_controlstrategy");
                // 校验
                if (StringUtils.equals(ctlStrategy, "none")) {
                    continue;
                }

                // 单据日期字段key
                String dateFieldKey = bvEntry.getString("bve_datefieldkey");
                // 银行字段key
                String bankFieldKey = bvEntry.getString("bve_bankfieldkey");
                // 跨行交易类型字段key
                String crossTranTypeFieldKey = bvEntry.getString("bve_cttypefieldkey");
                // The date, bank and cross-type field keys are all needed, because each one drives
                // a lookup on the bill below.
                if (EmptyUtil.isEmpty(dateFieldKey) || EmptyUtil.isEmpty(bankFieldKey) || EmptyUtil
                        .isEmpty(crossTranTypeFieldKey)) {
                    continue; // 任何一个字段为空则视为该行配置不完整-》过滤
                }

                // A blank use condition accepts every bill; otherwise the stored condition JSON is
                // evaluated against this bill.
                boolean isFilterBill = this.isFilterBill(bvEntry.getString("bve_usecondition_tag"), bill);
                if (!isFilterBill) {
                    LOGGER.info("[{}][{}]单据适用条件不符合。", BankWorkCalendarManager.class.getSimpleName(), billNo);
                    continue;
                }

                // 业务日期
                Date bizDate = getBillDate(bill, bankWorkCalendar, bvEntry);
                // getBillDate itself throws KDBizException when the configured date field is
                // empty, and validate does not catch it; here an empty date marks the bill strict
                // with a message naming the date field, then moves to the next calendar.
                if (EmptyUtil.isEmpty(bizDate)) {
                    entry.setCtrlStrategy("strict");
                    entry.setTipMsg(ResManager
                            .loadKDString("银行工作日历（规则编号：{0}）中{1}单据校验方案中配置的{2}取不到对应值，请检查配置选项并重新配置。",
                                    "CAS-W-551710", "fi-cas-opplugin",
                                    number, entityType.getDisplayName().getLocaleValue(),
                                    bvEntry.getString("bve_datefieldname")));
                    continue;
                }
                Date startDate = bankWorkCalendar.getDate("startdate");
                Date endDate = bankWorkCalendar.getDate("enddate");
                // Both bounds are inclusive and are compared as full Date values, time part
                // included.
                if (startDate.after(bizDate) || endDate.before(bizDate)) {
                    LOGGER.info("[{}][{}]业务日期:{} 不匹配适用日期范围:{}~{}。", BankWorkCalendarManager.class.getSimpleName(), billNo, bizDate, startDate, endDate);
                    continue;
                }

                // 单据银行
                DynamicObject bank = this.getBillBank(bill, bankWorkCalendar, bvEntry);
                // A missing bank blocks the bill with a message naming the bank field, but later
                // calendars are still tried.
                if (bank == null) {
                    entry.setCtrlStrategy("strict");
                    entry.setTipMsg(ResManager
                            .loadKDString("银行工作日历（规则编号：{0}）中{1}单据校验方案中配置的{2}取不到对应值，请检查配置选项并重新配置。",
                                    "CAS-W-551710", "fi-cas-opplugin",
                                    number, entityType.getDisplayName().getLocaleValue(),
                                    bvEntry.getString("bve_bankfieldname")));
                    continue;
                }

                DynamicObject country = bank.getDynamicObject("country");
                long countryId = bankWorkCalendar.getDynamicObject("country").getLong("id");
                // The bank's country must be the calendar's country; a mismatch only logs and
                // tries the next calendar.
                if (EmptyUtil.isEmpty(country) || countryId != country.getLong("id")) {
                    LOGGER.info("[{}][{}]配置的银行或者合作金融机构没有获取到国家或者国家和银行工作日历配置的国家不匹配" +
                            "，国家id：{}。", BankWorkCalendarManager.class.getSimpleName(), billNo, countryId);
                    continue; // 国家不匹配 继续循环
                }

                DynamicObject billBankCate = bank.getDynamicObject("bank_cate");
                // 类别不匹配 继续循环
                if (EmptyUtil.isEmpty(billBankCate) || bankWorkCalendar.getDynamicObject("bankcg")
                        .getLong("id") != billBankCate
                        .getLong("id")) {
                    LOGGER.info("[{}][{}]配置的银行或者合作金融机构没有获取到银行类别或者"
                            + "银行类别和银行工作日历配置的银行类别不匹配，合作金融机构id：{}。", BankWorkCalendarManager.class.getSimpleName(), billNo, bank.getPkValue());
                    continue;
                }
                DynamicObject crossTranType = this.getCrossTransType(bill, bankWorkCalendar, bvEntry);
                // Unlike a missing date or bank, a missing cross-bank type only logs, so the bill
                // keeps whatever strategy it already has.
                if (EmptyUtil.isEmpty(crossTranType)) {
                    LOGGER.info("[{}][{}]" + ResManager
                            .loadKDString("银行工作日历（规则编号：{0}）中{1}单据校验方案中配置的{2}取不到对应值，请检查配置选项并重新配置。",
                                    "CAS-W-551710", "fi-cas-opplugin",
                                    number, entityType.getDisplayName().getLocaleValue(),
                                    bvEntry.getString("bve_cttypefieldname"))
                            + "。", billNo);
                    continue;
                }

                DynamicObjectCollection workEntries = bankWorkCalendar.getDynamicObjectCollection("workentry");
                // The calendar must hold a work entry for the bill's cross-bank transaction type;
                // getNextBankWorkTime looks that entry up again.
                if (workEntries.stream().noneMatch(e -> e.getDynamicObject("we_crosstrantype").getLong("id") == crossTranType.getLong("id"))) {
                    LOGGER.info("[{}][{}]交易类型不匹配。", BankWorkCalendarManager.class.getSimpleName(), billNo);
                    continue;
                }

                DynamicObject billTimeZone;
                Object bankId = bank.getPkValue();
                if (bankIdAndTimeZoneMap.containsKey(bankId)){
                    billTimeZone = bankIdAndTimeZoneMap.get(bankId);
                }else {
                    // Uses the bd_admindivision time zone of the bank's city; if the city is null,
                    // or its record or time zone comes back null, it falls back to the bd_country
                    // time zone of the bank's country, else null.
                    billTimeZone = Optional.ofNullable(bank.getDynamicObject("city"))
                            .map(c -> BusinessDataServiceHelper.loadSingleFromCache(c.getPkValue(),"bd_admindivision","timezone"))
                            .map(t -> t.getDynamicObject("timezone"))
                            .orElseGet(() -> Optional.ofNullable(bank.getDynamicObject("country"))
                                    .map(c -> BusinessDataServiceHelper
                                            .loadSingleFromCache(c.getPkValue(), "bd_country", "timezone"))
                                    .map(t -> t.getDynamicObject("timezone"))
                                    .orElseGet(() -> null));
                    // Stored even when null, so the containsKey check above also short-circuits
                    // banks that have no time zone.
                    bankIdAndTimeZoneMap.put(bank.getPkValue(),billTimeZone);
                }
                Object billTimezonePkValue = Optional.ofNullable(billTimeZone).map(DataEntityBase::getPkValue).orElseGet(() -> null);
                // A bank without a time zone blocks the bill, and the break stops any further
                // calendar from replacing this message.
                if (EmptyUtil.isEmpty(billTimezonePkValue)){
                    LOGGER.info("[{}][{}]付款银行国家或地区没有配置时区。"
                            ,BankWorkCalendarManager.class.getSimpleName(),billNo);
                    entry.setCtrlStrategy("strict");
                    entry.setTipMsg(ResManager.loadKDString("该操作已配置银行工作时间校验，因行政区划的时区未进行配置导致无法校验成功，请前往“基础资料>行政区划”进行配置。", "CAS-W-460866","fi-cas-business"));
                    break;
                }
                LOGGER.info("[{}][{}]单据已匹配工作日历：[{}]。", BankWorkCalendarManager.class.getSimpleName(), billNo,bankWorkCalendar.getString("number"));
                // The time zone's number is passed to ZoneId.of, so it must be a valid zone id
                // such as "Asia/Shanghai", otherwise a DateTimeException is thrown.
                String zoneId = billTimeZone.getString("number");
                // 校验
                if (StringUtils.equals(ctlStrategy, "none")) {
                    break;
                }
                // Null means the bank is working now, or no window was found; the bill keeps its
                // current strategy and no more calendars are tried.
                String nextBankWorkTime = getNextBankWorkTime(bankWorkCalendar,crossTranType, zoneId);
                if (EmptyUtil.isEmpty(nextBankWorkTime)){
                    break;
                }
               // strict, or confirm with the strict flag set, blocks the bill with a formatted
               // message; plain confirm stores only the raw window text for the caller to show;
               // any other value leaves the entry unchanged.
               if (StringUtils.equals(ctlStrategy, "strict")
                       || (StringUtils.equals(ctlStrategy, "confirm")
                       && strict)) {
                   entry.setCtrlStrategy("strict");
                   entry.setTipMsg(ResManager.loadKDString("当前非该付款银行的工作时间段，下一次银行的工作时间为%1$s。请于下一次银行工作时间段内进行操作。",
                           "BankWorkCalendarManager_01", "fi-cas-opplugin", nextBankWorkTime));
               }else if (StringUtils.equals(ctlStrategy, "confirm")){
                   entry.setCtrlStrategy("confirm");
                   entry.setTipMsg(nextBankWorkTime);
               }
                // The first calendar that reaches this point decides the bill.
                break;

            } // for循环结束
        }
        return bankWorkCalCtrlResult;
    }


    /**
     * 初始化结果对象
     *
     * @param dataEntities               所需校验单据
     * @return 初始化后的召回结果
     */
    private BankWorkCalCtrlResult initResultDto(DynamicObject[] dataEntities) {
        BankWorkCalCtrlResult bankWorkCalCtrlResult = new BankWorkCalCtrlResult();
        // The count is the batch size, and each bill gets exactly one entry in array order.
        bankWorkCalCtrlResult.setCount(dataEntities.length);
        bankWorkCalCtrlResult.setEntityName(entityType.getName());
        bankWorkCalCtrlResult.setOpKey(opKey);
        DataEntityPropertyCollection properties = entityType.getProperties();
        // count为0时不进入循环
        Arrays.stream(dataEntities).forEach(bill -> {
            BillValidateResult entry = new BillValidateResult(bill.getPkValue(),
                    "none");
            // Uses the bill's billno when the entity has that property, else the pk text, so the
            // log lines and messages always have a label.
            entry.setBillNo(properties.containsKey("billno") ? bill.getString("billno") : bill.getPkValue().toString());
            bankWorkCalCtrlResult.addWorkTimeConfirmEntry(entry);
        });
        return bankWorkCalCtrlResult;
    }

    /**
     * 过滤单据 满足返回true 不满足返回false
     *
     * @param filterStr 过滤内容
     * @param bill      单据
     * @return 是否满足适用条件
     */
    private boolean isFilterBill(String filterStr, DynamicObject bill) {
        // Blank or null condition text means the rule applies to every bill.
        if (StringUtils.isBlank(filterStr)) {
            return true;
        }
        // The stored JSON is parsed into a CRCondition; ConditionFactory, set up for the bill's
        // entity, builds an object from the bill and the condition's fields and evaluates the
        // condition against it.
        CRCondition targetCondition = SerializationUtils.fromJsonString(filterStr, CRCondition.class);
        ConditionFactory conditionFactory = new ConditionFactory();
        conditionFactory.init(targetCondition, bill.getDataEntityType().getName());
        DynamicObject obj = conditionFactory
                .convertToPlainObject(bill, conditionFactory.getAllFields(targetCondition));

        return conditionFactory.isMatchCondition(obj);
    }


    /**
     * 获取下一个银行工作日时间字符串（已转换为用户时区），当前处于银行工作时间内时返回null
     *
     * @param bankWorkCalendar              银行工作日历
     * @param crossTranType 跨行交易类型
     * @param zoneId                     时区字符串zoneId
     * @return 下一个银行工作时间范围
     */
    private String getNextBankWorkTime(DynamicObject bankWorkCalendar, DynamicObject crossTranType, String zoneId) {
        // Stays null unless a window is found; callers read null as "no control needed".
        String nextBankWorkTime = null;

        // The current moment is taken in the bank's zone, so weekday and date checks follow the
        // bank's local calendar.
        ZonedDateTime calZoneDateTime = ZonedDateTime.now(ZoneId.of(zoneId));

        // Seconds since local midnight are compared with the configured start and end seconds; for
        // example 09:30:15 gives 34215. On a daylight-saving change day the elapsed count differs
        // from the wall-clock value by the shift.
        ZonedDateTime startOfDay = calZoneDateTime.toLocalDate().atStartOfDay(calZoneDateTime.getZone());
        // 计算当前时间与本日0点的持续时间
        Duration duration = Duration.between(startOfDay, calZoneDateTime);
        // 将持续时间转换为总秒数
        long seconds = duration.getSeconds();

        // 银行所在时区当前时间的星期（如：星期1）
        DayOfWeek dayOfWeek = calZoneDateTime.getDayOfWeek();

        // The bank-zone wall-clock date-time that the exception and holiday lookups use for today.
        LocalDateTime localDateTime = calZoneDateTime.toLocalDateTime();
        LOGGER.info("[{}]获取下一个银行工作日时间，银行所在国家/区域时区的操作时间：{}，周：{}, 距离凌晨的秒数：{}s", BankWorkCalendarManager.class.getSimpleName(), calZoneDateTime, dayOfWeek.name(), seconds);
        DynamicObjectCollection workEntries = bankWorkCalendar
                .getDynamicObjectCollection("workentry");
        // 匹配跨行交易类型
        DynamicObject workEntry = workEntries.stream()
                .filter(e -> e.getDynamicObject("we_crosstrantype")
                        .getLong("id") == crossTranType.getLong("id"))
                .findFirst().orElseGet(null);
        // No work entry for the transaction type leaves the bill uncontrolled.
        if (EmptyUtil.isEmpty(workEntry)) {
            return null;
        }
        DynamicObjectCollection workTimeEntries = workEntry
                .getDynamicObjectCollection("worktimesubentry");

        // 每个周的日期类型都是休息日
        boolean restDay = workTimeEntries.stream()
                .allMatch(workTimeEntry -> StringUtils.equals(workTimeEntry.getString("wse_datetype"), BankWorkDateType.REST_DAY.getValue()));
        // When every weekday row is a rest day, no window can be found, so it returns null and the
        // bill is not controlled.
        if (restDay){
            return null;
        }

        // 匹配当前日期是星期几的周
        DynamicObject workTimeEntry = workTimeEntries.stream().filter(e -> StringUtils.equalsIgnoreCase(dayOfWeek.name(), e
                .getString("wse_workday"))).findFirst().orElseGet(() -> null);

        // wse_workday is matched case-insensitively with enum names such as MONDAY; a calendar
        // without a row for today returns null.
        if (EmptyUtil.isEmpty(workTimeEntry)) {
            return null;
        }

        // The pair holds the start and end seconds of a special working day, (0,0) for a special
        // rest day, or null when no exception covers today.
        Pair<Integer, Integer> exceptionWorkTime = getExceptionWorkTime(bankWorkCalendar, localDateTime);

        boolean rest = false;
        boolean isInPublicHoliday = false;
        if (exceptionWorkTime != null){ //当前为特殊工作日
            int startTime = exceptionWorkTime.getKey();
            int endTime = exceptionWorkTime.getValue();
            // A special working day whose start and end are both 0 is also treated as rest.
            if (startTime == 0 && endTime == 0){ // 当前为休息日
                rest = true;

            }else {
                // Bounds are inclusive; for example 34215 seconds with a window of 32400 to 64800
                // (09:00 to 18:00) returns null.
                if (seconds >= startTime && seconds <= endTime){
                    return null;
                }else if (seconds < startTime){ //当前时间在特殊工作日的开始时间之前
                    // Before today's special window opens, today's own window is the next one.
                    return getNextBankWorkTime(startTime,endTime,localDateTime.toLocalDate(),zoneId);
                }else { // 当前时间在特殊工作日的结束时间之后
                    // After today's special window closes, the search moves on to the following
                    // days.
                    rest = true;
                }
            }

        }

        // The holiday lookup still runs when rest is already true. Its result is cached per
        // calendar and date, so repeated lookups cost only one service call per calendar and date.
        isInPublicHoliday = isInPublicHoliday(bankWorkCalendar, localDateTime);
        // Weekly hours apply only when neither a rest exception nor a holiday covers today. A
        // rest-day row, or a working row that has already ended, falls through to the search
        // below.
        if (!rest && !isInPublicHoliday){
            int startTime = workTimeEntry.getInt("starttime");
            int endTime = workTimeEntry.getInt("endtime");
            if (StringUtils.equals(workTimeEntry.getString("wse_datetype"), BankWorkDateType.WORKING_DAY.getValue())) {
                if (seconds >= startTime && seconds <= endTime){
                   return null;
                }else if (seconds < startTime){
                    return getNextBankWorkTime(startTime,endTime,localDateTime.toLocalDate(),zoneId);
                }
            }
        }
        // Looks at most 365 days ahead. For each day, a rest exception is skipped and a working
        // exception wins, even over a holiday. A holiday is then skipped, and a working weekday
        // row gives the window. With no hit the method returns null.
        int count = 0;
        LocalDateTime nextDateTime = localDateTime;
        // 循环获取下一个工作日
        while(++count <= 365){
            // The time of day is carried along, but only the date of nextDateTime is used.
            nextDateTime = nextDateTime.plus(1, ChronoUnit.DAYS);

            Pair<Integer, Integer> exceptionWorkTimePair = getExceptionWorkTime(bankWorkCalendar, nextDateTime);
            if (exceptionWorkTimePair != null){ //当前为特殊工作日
                if (exceptionWorkTimePair.getKey() == 0 && exceptionWorkTimePair.getValue() == 0){ // 当前为休息日
                    continue;
                }else {
                    return getNextBankWorkTime(exceptionWorkTimePair.getKey(),exceptionWorkTimePair.getValue(),nextDateTime.toLocalDate(),zoneId);
                }
            }else {
                if(isInPublicHoliday(bankWorkCalendar, nextDateTime)){
                    continue;
                }
                // 匹配nextDateTime日期是星期几的周
                String weekName = nextDateTime.getDayOfWeek().name();
                DynamicObject nextWorkTimeEntry = workTimeEntries.stream().filter(e -> StringUtils.equalsIgnoreCase(weekName,
                        e.getString("wse_workday"))).filter(e -> StringUtils.equals(e.getString("wse_datetype"), BankWorkDateType.WORKING_DAY.getValue())).findFirst().orElseGet(() -> null);
                if (EmptyUtil.isNoEmpty(nextWorkTimeEntry)){
                    return getNextBankWorkTime(nextWorkTimeEntry.getInt("starttime"),nextWorkTimeEntry.getInt("endtime"),nextDateTime.toLocalDate(),zoneId);
                }
            }
        }
        return nextBankWorkTime;
    }

    private boolean isInPublicHoliday(DynamicObject bankWorkCalendar, LocalDateTime dateTime) {
        DynamicObjectCollection publicEntries = bankWorkCalendar.getDynamicObjectCollection("publicholidayentry");
        // No holidays are configured, so there is no service call and the answer is false.
        if (EmptyUtil.isEmpty(publicEntries)){
            return false;
        }
        boolean isPublicHoliday = false;
        // Holiday numbers configured on the calendar; a service result counts only if its
        // holidayNumber is in this set.
        Set<String> numberSet = publicEntries.stream().map(e->e.getDynamicObject("pe_publicholiday").getString("number")).collect(Collectors.toSet());

        try {
            DynamicObject country = bankWorkCalendar.getDynamicObject("country");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // The date is moved to an Instant through the system zone and formatted in the
            // formatter's default zone, which is also the system zone, so the text is the
            // bank-zone wall-clock date.
            String dateString = dateFormat.format(Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant()));
            LOGGER.info("[{}]判断是否公共日期的日期：{}",BankWorkCalendarManager.class.getSimpleName(),dateString);

            // The holiday results cache lives as long as this manager and is keyed by calendar
            // and date text, since calendars may differ in country and holiday set.
            String cacheKey = bankWorkCalendar.getPkValue() + "_" + dateString;
            if (publicHolidayResultMap.containsKey(cacheKey)){
                return publicHolidayResultMap.get(cacheKey);
            }
            // Parsed back to a midnight Date so the service is asked about exactly one day.
            Date toDate = dateFormat.parse(dateString);
            // Queries only the calendar's country, from this date to the same date.
            Map<String, Object> publicHoliday = I18nServiceHelper.getPublicHoliday(Collections.singletonList(country.getPkValue()), toDate, toDate);
            if (publicHoliday != null){
                // A missing isSuccess or an unexpected value type throws; the catch below logs it
                // and returns false without caching, so the lookup runs again next time.
                boolean isSuccess = (boolean)publicHoliday.get("isSuccess");
                if (isSuccess){
                    Object data = publicHoliday.get("data");
                    if (data != null){
                        Map<String,Map<String,Object>> dataMap = (Map<String,Map<String,Object>>) data;
                        // The outer map values are maps of entries, each holding a holidayNumber;
                        // the first number found in numberSet ends both loops.
                        Iterator<Map.Entry<String, Map<String, Object>>> dataIterator = dataMap.entrySet().iterator();
                        while (dataIterator.hasNext()){
                            Map.Entry<String, Map<String, Object>> dataNext = dataIterator.next();
                            Map<String, Object> dateAndPublicDayMap = dataNext.getValue();
                            if (dateAndPublicDayMap != null){
                                Iterator<Map.Entry<String, Object>> iterator = dateAndPublicDayMap.entrySet().iterator();
                                while (iterator.hasNext()){
                                    Map.Entry<String, Object> next = iterator.next();
                                    Map<String,Object> publicDayMap = (Map<String,Object>)next.getValue();
                                    if (numberSet.contains((String)(publicDayMap.getOrDefault("holidayNumber","")))){
                                        isPublicHoliday = true;
                                        break;
                                    }
                                }
                                if (isPublicHoliday){
                                    break;
                                }
                            }
                        }
                    }
                }else {
                    LOGGER.info("[{}]I18nServiceHelper.getPublicHoliday获取公共假期失败, errorMsg：{}",BankWorkCalendarManager.class.getSimpleName(),publicHoliday.get("errorMsg"));
                }

            }
            // Cached also when the call failed or returned null, so a failure counts as "not a
            // holiday" for this date for as long as the manager lives.
            publicHolidayResultMap.put(cacheKey,isPublicHoliday);
        }catch (Exception e){
            LOGGER.error("[BankWorkCalendarManager]I18nServiceHelper.getPublicHoliday获取公共假期失败!",e);
        }
        return isPublicHoliday;
    }

    private Pair<Integer,Integer> getExceptionWorkTime(DynamicObject bankWorkCalendar, LocalDateTime dateTime) {
        DynamicObjectCollection exceptionEntries = bankWorkCalendar.getDynamicObjectCollection("exceptionentry");
        // A calendar without exception days never overrides the weekly hours.
        if (EmptyUtil.isEmpty(exceptionEntries)){
            return null;
        }
        LocalDate localDate = dateTime.toLocalDate();
        DynamicObject matchEntry = exceptionEntries.stream().filter(exceptionDay -> {
            LocalDate startLocalDate = dateToLocalDate(exceptionDay.getDate("ee_startdate"));
            LocalDate endLocalDate = dateToLocalDate(exceptionDay.getDate("ee_enddate"));
            // The range is inclusive at both ends; for a range from day 2 to day 4, day 2, day 3
            // and day 4 all match. With overlapping ranges the first entry in the collection wins.
            return startLocalDate.equals(localDate) || endLocalDate.equals(localDate) || (startLocalDate.isBefore(localDate) && endLocalDate.isAfter(localDate));
        }).findFirst().orElse(null);

        if (EmptyUtil.isNoEmpty(matchEntry)){
            // Only the working-day type carries hours; every other type is reported as (0,0),
            // which callers treat as rest.
            if (StringUtils.equals(BankWorkDateType.WORKING_DAY.getValue(),matchEntry.getString("ee_datetype"))){
                return new Pair<>(matchEntry.getInt("ee_starttime"),matchEntry.getInt("ee_endtime"));
            }else {
                return new Pair<>(0,0);
            }
        }
        return null;
    }

    private String getTimeString(int seconds){
        // 创建一个Duration对象
        Duration duration = Duration.ofSeconds(seconds);
        // 提取小时、分钟和秒
        long hours = duration.toHours();
        // Example: 34215 seconds gives 9 hours, 570 % 60 = 30 minutes and 34215 % 60 = 15 seconds,
        // so "09:30:15". Inputs of 86400 or more give hours of 24 or more, which LocalTime.parse
        // rejects.
        long minutes = duration.toMinutes() % 60; // 取模得到有效的分钟数
        long secs = duration.getSeconds() % 60;    // 取模得到有效的秒数

        // 格式化为HH:mm:ss
        return String.format("%02d:%02d:%02d", hours, minutes, secs);
    }


    /**
     * java.util.Date转换为LocalDate
     *
     * @param date 日期
     * @return 对应的LocalDate
     */
    private LocalDate dateToLocalDate(Date date) {
        // 获取日历实例
        Calendar calendar = Calendar.getInstance();
        // Calendar.getInstance uses the JVM default zone, so the stored dates are read as dates in
        // that zone.
        calendar.setTime(date); // 将java.util.Date设置到日历中

        int year = calendar.get(Calendar.YEAR); // 获取年份
        int month = calendar.get(Calendar.MONTH) + 1; // 月份是从0开始的，因此需要加1
        int day = calendar.get(Calendar.DAY_OF_MONTH); // 获取日期

        return LocalDate.of(year, month, day); // 使用年、月、日创建LocalDate
    }

    private String getNextBankWorkTime(int nextWorkStartTimeSeconds, int nextWorkEndTimeSeconds,LocalDate nextLocalDate, String zoneId) {
        // The window is shown in the zone of the user making the request, not in the bank's zone.
        final long userId = RequestContext.get().getCurrUserId();
        // 用户时区
        final DynamicObject userTimezone = InteServiceHelper.getUserTimezone(userId);
        String userZoneId = userTimezone.getString("number");

        // The seconds values go through HH:mm:ss text, so both must be under 86400.
        LocalTime nextWorkStartTime = LocalTime.parse(getTimeString(nextWorkStartTimeSeconds));
        LocalTime nextWorkEndTime = LocalTime.parse(getTimeString(nextWorkEndTimeSeconds));

        // 创建带时区的日期时间
        ZonedDateTime startLocalDateTime = ZonedDateTime.of(nextLocalDate, nextWorkStartTime, ZoneId.of(zoneId));
        // Example: a window of 09:00 to 18:00 in a UTC+8 bank zone appears as 01:00 to 10:00 for a
        // user in a UTC+0 zone, and the date can shift with it.
        ZonedDateTime endLocalDateTime = ZonedDateTime.of(nextLocalDate, nextWorkEndTime, ZoneId.of(zoneId));
        LOGGER.info("[{}]下一个工作日的时间字符串：转换前工作日历时间范围：{}~{}，时间：{}~{}", BankWorkCalendarManager.class.getSimpleName(),
                startLocalDateTime,endLocalDateTime,nextWorkStartTime,nextWorkEndTime);

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

        // Result format is "yyyy-MM-dd HH:mm:ss~yyyy-MM-dd HH:mm:ss", which validate either puts
        // into the strict message or stores as the confirm tip.
        return startLocalDateTime.withZoneSameInstant(ZoneId.of(userZoneId)).format(formatter) + "~" + endLocalDateTime.withZoneSameInstant(ZoneId.of(userZoneId)).format(formatter);
    }
    /**
     * 获取单据日期
     *
     * @param bill 所需校验单据
     * @return 单据日期
     */
    private Date getBillDate(DynamicObject bill, DynamicObject bankWorkCalendar, DynamicObject bvEntry) throws KDBizException {
        // 单据日期字段key
        String dateFieldKey = bvEntry.getString("bve_datefieldkey");
        // An empty date field aborts the whole validate call with this exception, because validate
        // does not catch it.
        if (EmptyUtil.isEmpty(bill.getDate(dateFieldKey))) {
            throw new KDBizException(ResManager
                    .loadKDString("银行工作日历（规则编号：{0}）中{1}单据校验方案中配置的{2}取不到对应值，请检查配置选项并重新配置。", "CAS-W-551710",
                            "fi-cas-opplugin",
                            bankWorkCalendar.getString("number"),
                            entityType.getDisplayName().getLocaleValue(),
                            bvEntry.getString("bve_datefieldname")));
        }
        return bill.getDate(dateFieldKey);
    }

    /**
     * 获取单据银行
     *
     * @param bill 所需校验单据
     * @return 单据银行
     */
    private DynamicObject getBillBank(DynamicObject bill, DynamicObject bankWorkCalendar, DynamicObject bvEntry)
            throws KDBizException {
        String bankFieldKey = bvEntry.getString("bve_bankfieldkey");
        String errorMsg = ResManager
                .loadKDString("银行工作日历（规则编号：{0}）中{1}单据校验方案中配置的{2}取不到对应值，请检查配置选项并重新配置。",
                        "CAS-W-551710", "fi-cas-opplugin",
                        bankWorkCalendar.getString("number"),
                        entityType.getDisplayName().getLocaleValue(),
                        bvEntry.getString("bve_bankfieldname"));
        DynamicObject bankDy;
        try {
            // Reading a field key that the bill does not have raises an exception, which is turned
            // into a KDBizException naming the configured bank field.
            bankDy = bill.getDynamicObject(bankFieldKey);
        } catch (Exception e) {
            throw new KDBizException(errorMsg);
        }
        // An empty bank field returns null, and validate then marks the bill strict.
        if (EmptyUtil.isEmpty(bankDy)) {
            return null;
        }
        String bankEntityName = bankDy.getDataEntityType().getName();
        DynamicObject bank;
        // A bd_finorginfo record is reloaded with city, country and bank_cate and used as the bank
        // directly.
        if (StringUtils.equals(bankEntityName, "bd_finorginfo")) {
            bank = BusinessDataServiceHelper
                    .loadSingleFromCache(bankDy.getPkValue(), bankEntityName,
                            String.join(",", "city",
                                    "country",
                                    "bank_cate"));
        } else {
            try {
                // For any other entity the record is reloaded with its bank property and that
                // bank's city, country and category, and the nested bank is returned, which may be
                // null.
                bankDy = BusinessDataServiceHelper.loadSingleFromCache(bankDy.getPkValue(), bankEntityName,
                        String.join(",", "bank",
                                String.join(".", "bank",
                                        "city"),
                                String.join(".", "bank",
                                        "country"),
                                String.join(".", "bank",
                                        "bank_cate")));

                bank = bankDy.getDynamicObject("bank");
            } catch (Exception e) {
                throw new KDBizException(errorMsg);
            }
        }
        return bank;
    }

    /**
     * 获取跨行交易类型
     *
     * @param bankWorkCalendar 银行工作日历
     * @return 跨行交易类型
     */
    private DynamicObject getCrossTransType(DynamicObject bill, DynamicObject bankWorkCalendar,
            DynamicObject bvEntry) throws KDBizException {
        String crossTranTypeFieldKey = bvEntry.getString("bve_cttypefieldkey");
        String errorMsg = ResManager
                .loadKDString("银行工作日历（规则编号：{0}）中{1}单据校验方案中配置的{2}取不到对应值，请检查配置选项并重新配置。",
                        "CAS-W-551710", "fi-cas-opplugin",
                        bankWorkCalendar.getString("number"),
                        entityType.getDisplayName().getLocaleValue(),
                        bvEntry.getString("bve_cttypefieldname"));
        try {
            // A missing field raises a KDBizException; an empty field returns null, and validate
            // then only logs it.
            return bill.getDynamicObject(crossTranTypeFieldKey);
        } catch (Exception e) {
            throw new KDBizException(errorMsg);
        }
    }
}
