/*
 * Handles the draft (bill of exchange) side of a payment bill form. It limits the draft picker to
 * eligible receivable, pool-held and payable drafts. It shows a draft amount total when the org's
 * draft parameters are on. It checks the endorse and invoice-registration operations before they
 * run. The picker filter is built inside a listener added in registerListener and is rebuilt each
 * time the picker opens. Endorsement spans several callbacks that share the page cache:
 * "doDraftAllocation" lets a confirmed endorse skip a check, and "endorseRecBill" holds the
 * receipt chosen after a tagged save error, for later save/submit and saveRelation.
 */
package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.param.AppParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.consts.Constants;
import kd.fi.cas.dao.QueryDynamic;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.formplugin.helper.InitCheckPluginHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 付款单汇票登记插件
 */
public class PaymentBillDraftEditPlugin
  extends AbstractBillPlugIn {
  /**
   * Used only to log the grouped result size in dealQueryDynamicMap.
   */
  private static Log logger = LogFactory.getLog(PaymentBillDraftEditPlugin.class);

  @Override
  public void registerListener(EventObject e){
    super.registerListener(e);
    // The draft picker listener is attached here so it is in place before the user can open the
    // picker.
    initDraftBillF7();
  }

  @Override
  public void afterBindData(EventObject e){
    super.afterBindData(e);
    // Runs after data is loaded so that an existing bill opens with the right amount labels and
    // lock state.
    DynamicObject settleType = (DynamicObject) this.getModel().getValue("settletype");
    DynamicObject org = (DynamicObject) this.getModel().getValue("org");
    setAmountLabelVisible(settleType,org);
  }

  /**
   * 金额显示逻辑:是否启用票据管理
   */
  private void setAmountLabelVisible(DynamicObject settleType, DynamicObject org){
    // Stays false when org or settlement type is null, so the balance labels show and the draft
    // total labels hide.
    boolean visible = false;
    // 所属组织不为空才控制金额显示的逻辑
    if(Objects.nonNull(org) && Objects.nonNull(settleType)){
      // Every flag below is read from the cdm app's parameters for the bill's org, under view type
      // "08".
      String appId = AppMetadataCache.getAppInfo("cdm").getId();
      Object settlementType = settleType.get("settlementtype");
      // 按结算方式类型判断是否启用票据管理
      if(Objects.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue())||Objects.equals(settlementType, SettleMentTypeEnum.BANK.getValue())){
        // The parameter key depends on the settlement type value; any type not matched by the
        // three branches leaves visible false.
        visible = (boolean) SystemParamServiceHelper.getAppParameter(appId,"08",(Long)org.getPkValue() ,"isdraft");
      }else if(Objects.equals(settlementType,SettleMentTypeEnum.PROMISSORY.getValue())){
        visible = (boolean) SystemParamServiceHelper.getAppParameter(appId,"08",(Long)org.getPkValue() ,"ischeck");
      }else if(Objects.equals(settlementType,SettleMentTypeEnum.CHECK.getValue())){
        visible = (boolean) SystemParamServiceHelper.getAppParameter(appId,"08",(Long)org.getPkValue() ,"ispromissorynote");
      }
      // The total is recomputed whenever org and settlement type are both set, even when the flag
      // turns out false.
      this.draftAmountSum();
    }

    // The balance pair and the draft total pair are shown as opposites, so exactly one pair is
    // visible.
    this.getView().setVisible(!visible, "balancelb","balancev");
    this.getView().setVisible(visible, "draftamttotaltital","draftamttotal");
    // 来源为付款申请单时，判断票据是否全部关联
    DynamicObjectCollection draftbill = (DynamicObjectCollection) this.getModel().getValue("draftbill");
    String sourcebilltype = (String) this.getModel().getValue("sourcebilltype");
    // The locks below apply only while the draft total is visible. Here the source is a pay-apply
    // bill, and settlement type and drafts are locked only when the helper reports that every
    // selected draft is linked to it.
    if(visible && draftbill!=null && draftbill.size()>0 && "cas_payapplybill".equals(sourcebilltype)){
      // Takes the draft id from each multi-basedata row's fbasedataid object.
      List<Long> draftBillIdList = draftbill.stream().map(d -> d.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
      // 全关联付款申请单
      if(PayBillHepler.checkDraftAllInPayApplyBill(this.getModel().getDataEntity(),draftBillIdList)){
        this.getView().setEnable(false,"settletype","draftbill");
      }
    }else if(visible && "cdm_drafttradebill".equals(sourcebilltype)){
      // 来源为退票交易单时，结算方式、票据和支付渠道不可编辑
      DynamicObject drafttradebill = BusinessDataServiceHelper.loadSingle("cdm_drafttradebill","id",new QFilter("tradetype","=","refund").and("id","=",this.getModel().getValue("sourcebillid")).toArray());
      // loadSingle gives null when no row matches; an id of "0" is also treated as no match.
      if(drafttradebill!=null && !"0".equals(drafttradebill.getString("id")))
      {
        this.getView().setEnable(false,"settletype","draftbill","paymentchannel");
      }
    }
  }

  private void draftAmountSum() {
    // Rows in cas_draftinfo take precedence over the selected drafts when summing the total.
    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("cas_draftinfo");
    //汇票金额合计
    BigDecimal draftAmountSum = BigDecimal.ZERO;
    // 币别
    DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
    // With info rows the total is the sum of their transamount, e.g. rows of 300 and 700 give
    // 1000.
    if(EmptyUtil.isNoEmpty(entryEntity)){
      draftAmountSum = entryEntity.stream().map(d -> d.getBigDecimal("transamount")).reduce(BigDecimal.ZERO,BigDecimal::add);
    }else{
      //汇票金额合计
      DynamicObjectCollection draftBills = this.getModel().getDataEntity().getDynamicObjectCollection("draftbill");
      // Without info rows, the amount of each selected draft is summed and rows with no linked
      // draft are skipped, e.g. drafts of 1000 and 2500 give 3500.
      draftAmountSum = draftBills.stream().filter(d->d.getDynamicObject("fbasedataid")!=null).map(d->d.getDynamicObject("fbasedataid").getBigDecimal("amount")).reduce(BigDecimal.ZERO,BigDecimal::add);
    }
    // With a currency, the total uses the user's currency format with that currency's sign. Its
    // amtprecision sets the minimum fraction digits, so precision 2 shows 3500 with two decimals.
    // Without a currency the raw BigDecimal text is shown.
    if (Objects.nonNull(currency)) {
      String sign = currency.getString("sign");
      // The user format object is changed in place before the formatter is built from it.
      FormatObject fobj = InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId());
      fobj.getCurrencyFormat().setCurrencySymbols(sign);
      fobj.getCurrencyFormat().setMinimumFractionDigits(currency.getInt("amtprecision"));
      Format currencyFormat = FormatFactory.get(FormatTypes.Currency).getFormat(fobj);
      ((Label)this.getControl("draftamttotal")).setText(currencyFormat.format(draftAmountSum));
    }else{
      ((Label)this.getControl("draftamttotal")).setText(draftAmountSum.toString());
    }
  }

    private List<Long> getBillPoolByCompany(long orgId) {
        // Returns the ids of enabled pools where the org is either a member company in the pool's
        // entries or the pool's own company; the list is empty when none match.
        DynamicObject[] billPools = BusinessDataServiceHelper.load("cdm_billpool",
                "id", new QFilter[] {
                        new QFilter("entryentity.e_company", "=", orgId).or(new QFilter("company", "=", orgId)),
                        new QFilter("enable", "=", "1")
                });
        List<Long> poolIds = new ArrayList<>(billPools.length);
        for (DynamicObject billPool : billPools) {
            poolIds.add(billPool.getLong("id"));
        }
        return poolIds;
    }

  /**
   * 汇票选择F7过滤逻辑
   */
  private void initDraftBillF7() {
    // Builds the picker filter anew on each open, so it reflects the currency, payee, org and
    // settlement type on screen at that moment.
    BasedataEdit draftbill = this.getControl("draftbill");
    draftbill.addBeforeF7SelectListener(beforeF7SelectEvent -> {
      // Currency is needed because each of the three filter branches compares the draft's currency
      // to it.
      Object currency = this.getModel().getValue("currency");
      if (CasHelper.isEmpty(currency)) {
        beforeF7SelectEvent.setCancel(true);
        this.getView().showTipNotification(ResManager.loadKDString("请填写币种。", "PaymentBillDraftEditPlugin_0", "fi-cas-formplugin", new Object[0]));
        return;
      }
      Object payeetype = this.getModel().getValue("payeetype");
      Object payeename = this.getModel().getValue("payeename");
      // Payee name is needed because the payable branch matches it against the draft's receiver
      // name.
      if (CasHelper.isEmpty(payeetype) || CasHelper.isEmpty(payeename)) {
        beforeF7SelectEvent.setCancel(true);
        this.getView().showTipNotification(ResManager.loadKDString("请填写收款人。", "PaymentBillDraftEditPlugin_0_1", "fi-cas-formplugin", new Object[0]));
        return;
      }
      // The event's show parameter is cast to ListShowParameter; filters and custom params are
      // added to it at the end.
      ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
      // With no org, id 0 and an empty name are used; an empty name makes getIsExcludedBills
      // return no ids.
      long orgId = this.getModel().getValue("org") == null ? 0 : ((DynamicObject) this.getModel().getValue("org")).getLong("id");
      String orgName = this.getModel().getValue("org") == null ? "" : ((DynamicObject) this.getModel().getValue("org")).getString("name");

      String appId = AppMetadataCache.getAppInfo("cdm").getId();
      /*
       * 应收票据
       */
      QFilter receFilter = new QFilter("company.id", "=", orgId);
      // Receivable branch: the org's own receivable drafts that are audited, registered, have
      // available amount left and are marked usable for transfer.
      receFilter.and(new QFilter("rptype", "=", "receivebill"));
      receFilter.and(new QFilter("availableamount", ">", 0));
      receFilter.and(new QFilter("currency", "=", ((DynamicObject) currency).get("id")));
      receFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
      receFilter.and(new QFilter("draftbillstatus", "=", "registered"));
      /*
       * 只允许关联“是否可用于转付”为是的应收票据
       */
      receFilter.and(new QFilter("istransfer", "=", "1"));
      QFilter nullFilter = QFilter.isNull("billpool");
      // Only drafts with no pool (billpool 0 or null) are taken here; pool-held drafts go through
      // the pool branch.
      receFilter.and(new QFilter("billpool", "=", 0).or(nullFilter));
      /*
       * 库存票据
       */
      List<Long> poolIds = getBillPoolByCompany(orgId);
      // Pool branch: receivable drafts held in any enabled pool linked to the org, whichever
      // company owns them.
      QFilter qFilterBillPool = new QFilter("billpool", "in", poolIds);
      // When isShowUnLockBill is on, unlocked drafts (lock status "0" or null) are listed too,
      // besides those locked to this org.
      boolean isShowUnLockBill = (boolean) SystemParamServiceHelper.getAppParameter(appId, "08", orgId, "isShowUnLockBill");
      if (isShowUnLockBill) {
        qFilterBillPool.and(new QFilter("poollockstatus", "=", "0").or(QFilter.isNull("poollockstatus"))
                .or(new QFilter("poollockstatus", "=", "1").and(new QFilter("poollockorg", "=", orgId))));
      } else {
        // When off, only drafts locked ("1") to this org are listed.
        qFilterBillPool.and(new QFilter("poollockstatus", "=", "1").and(new QFilter("poollockorg", "=", orgId)));
      }

      // The same type, currency, audit, registration and available amount rules as the receivable
      // branch apply to pool drafts.
      qFilterBillPool.and(new QFilter("rptype", "=", "receivebill"));
      qFilterBillPool.and(new QFilter("currency", "=", ((DynamicObject) currency).get("id")));
      qFilterBillPool.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
      qFilterBillPool.and(new QFilter("draftbillstatus", "=", "registered"));
      qFilterBillPool.and(new QFilter("availableamount", ">", 0));
      /*
       * 剔除本组织作为交付人、出票人、收款人或背书方的其他组织票据
       */
      boolean isExcludedBills = (boolean) SystemParamServiceHelper.getAppParameter(appId, "08", orgId, "isexcludedbills");
      // When isexcludedbills is on, pool drafts of other companies that name this org as
      // deliverer, drawer, receiver or endorsement party are removed.
      if (isExcludedBills) {

        List<Long> excludedBillIds = getIsExcludedBills(orgId, currency, orgName, appId);
        if (EmptyUtil.isNoEmpty(excludedBillIds) && excludedBillIds.size() > 0) {
          qFilterBillPool.and("id", "not in", excludedBillIds.toArray());
        }
      }

      /*
       * 应付票据
       */
      QFilter payFilter = new QFilter("company.id", "=", orgId);
      // Payable branch: the org's own payable drafts whose source is not "cas" or "ifm", whose
      // transaction status is success, and whose receiver name equals the bill's payee name.
      payFilter.and(new QFilter("source", "not in", new String[]{"cas", "ifm"}));
      payFilter.and(new QFilter("rptype", "=", "paybill"));
      payFilter.and(new QFilter("availableamount", ">", 0));
      payFilter.and(new QFilter("currency", "=", ((DynamicObject) currency).get("id")));
      payFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
      payFilter.and(new QFilter("draftbilltranstatus", "=", "success"));
      payFilter.and(new QFilter("receivername", "=", payeename));
        // When a settlement type is set, all three branches are narrowed to the draft types
        // DraftHelper maps to it. Without one, payable drafts must only be registered.
        Object settleType = getModel().getValue("settletype");
        if (null != settleType) {
            DynamicObject settleTypeObj = (DynamicObject)settleType;

            List<Object> billTypeIdList = DraftHelper.getBillTypeIdList(settleTypeObj.getPkValue(),
                    settleTypeObj.getString("settlementtype"));

            receFilter.and(new QFilter("draftbilltype.id", "in", billTypeIdList));
            qFilterBillPool.and(new QFilter("draftbilltype.id", "in", billTypeIdList));
            payFilter.and(new QFilter("draftbilltype.id", "in", billTypeIdList));
          // For the promissory settlement type, payable drafts may be "registered" or "payoffed"
          // and the list gets custom param source=pay; other types allow only "registered".
          if(SettleMentTypeEnum.PROMISSORY.getValue().equals(settleTypeObj.getString("settlementtype"))){
            showParameter.setCustomParam("source","pay");
            payFilter.and(new QFilter("draftbillstatus", "in", Arrays.asList("registered","payoffed")));
          }else{
            payFilter.and(new QFilter("draftbillstatus", "=", "registered"));
          }
        }else{
            payFilter.and(new QFilter("draftbillstatus", "=", "registered"));
        }

      // Drafts that DraftHelper finds already related through each finished filter are excluded.
      // This runs after every condition above is added, so the lookup uses the complete branch
      // filter.
      Set<Long> cdm_receivablebill = DraftHelper.getReleatedCasPayBill(receFilter,"cdm_receivablebill");
      if(EmptyUtil.isNoEmpty(cdm_receivablebill)){
        receFilter.and(new QFilter("id","not in",cdm_receivablebill));
      }
      Set<Long> cdm_payablebill = DraftHelper.getReleatedCasPayBill(payFilter,"cdm_payablebill");
      if(EmptyUtil.isNoEmpty(cdm_payablebill)){
        payFilter.and(new QFilter("id","not in",cdm_payablebill));
      }
      // The three branches are joined with OR, so a draft qualifies through any one of them.
      QFilter qFilter = receFilter.or(qFilterBillPool).or(payFilter);
      Object draftbillColl = this.getModel().getValue("draftbill");
      if (null != draftbillColl) {
        DynamicObjectCollection colls = (DynamicObjectCollection) draftbillColl;
        List<Long> selectedBillIds = new ArrayList<>(0);
        for(DynamicObject coll:colls){
          DynamicObject fbasedataidDy = coll.getDynamicObject("fbasedataid");
          if(EmptyUtil.isNoEmpty(fbasedataidDy)){
            selectedBillIds.add(fbasedataidDy.getLong("id"));
          }
        }
        // Drafts already chosen on this bill are ORed back in, so the current selection stays
        // listed even when it fails the branch rules.
        if (selectedBillIds.size() > 0) {
          qFilter.or(new QFilter("id", "in", selectedBillIds));
        }
      }
      // The bill's id goes to the list as the "paymentbillid" custom param.
      showParameter.setCustomParam("paymentbillid",this.getModel().getValue("id"));
      showParameter.setCaption(ResManager.loadKDString("票据", "PaymentBillDraftEditPlugin_1", "fi-cas-formplugin", new Object[0]));
      showParameter.getListFilterParameter().getQFilters().add(qFilter);
    });
  }
  private List<Long> getIsExcludedBills(long orgId, Object currency, String orgName, String appId) {
    // A set is used because the query below returns one row per endorsement entry, and a bill can
    // match on several of them.
    Set<Long> ids = new HashSet<>(16);
    // Matching is by org name, so with no name there is nothing to match and no draft is excluded.
    if (EmptyUtil.isEmpty(orgName)) {
      return new ArrayList<>(2);
    }
    List<Long> poolIds = getBillPoolByCompany(orgId);
    // Uses the same pool and lock rules as the picker, plus transaction status success.
    QFilter qFilterBillPool = new QFilter("billpool", "in", poolIds);

    boolean isShowUnLockBill = (boolean) SystemParamServiceHelper.getAppParameter(appId, "08", orgId, "isShowUnLockBill");
    if (isShowUnLockBill) {
      qFilterBillPool.and(new QFilter("poollockstatus", "=", "0").or(QFilter.isNull("poollockstatus"))
              .or(new QFilter("poollockstatus", "=", "1").and(new QFilter("poollockorg", "=", orgId))));
    } else {
      qFilterBillPool.and(new QFilter("poollockstatus", "=", "1").and(new QFilter("poollockorg", "=", orgId)));
    }

    qFilterBillPool.and(new QFilter("rptype", "=", "receivebill"));
    qFilterBillPool.and(new QFilter("currency", "=", ((DynamicObject) currency).get("id")));
    qFilterBillPool.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
    qFilterBillPool.and(new QFilter("draftbillstatus", "=", "registered"));
    qFilterBillPool.and(new QFilter("draftbilltranstatus", "=", "success"));
    // Only drafts of other companies are checked; the org's own drafts are never excluded here.
    qFilterBillPool.and(new QFilter("company.id", "!=", orgId));
    // The query flattens endorsement entries, giving one row per bill and entry pair, or one row
    // for a bill with none.
    DynamicObjectCollection receivablebills = QueryServiceHelper.query("cdm_receivablebill",
        "id,delivername,drawername,receivername, endorseentry.id,endorseentry.initiatorname,endorseentry.opponentname",
        qFilterBillPool.toArray());
    // Rows are regrouped into one QueryDynamic per bill, with its endorsement entries nested under
    // it.
    Map<Long, QueryDynamic> data = dealQueryDynamicMap(receivablebills);
    if (data.size() == 0) {
      return new ArrayList<>(ids);
    }
    for (QueryDynamic receivablebill : data.values()) {
      String delivername = receivablebill.getString("delivername");
      String drawername = receivablebill.getString("drawername");
      String receivername = receivablebill.getString("receivername");
      // Names are compared as exact strings. For org "A Co", a bill whose drawer is "A Co" is
      // excluded at once without looking at its endorsements.
      if (orgName.equals(delivername) || orgName.equals(drawername) || orgName.equals(receivername)) {
        ids.add(receivablebill.getLong("id"));
        continue;
      }
      // Otherwise the bill is excluded if any endorsement names the org as initiator or opponent.
      QueryDynamic.QueryDynamicCollection endorseentrys = receivablebill.getQueryDynamicCollection("endorseentry");
      if (EmptyUtil.isNoEmpty(endorseentrys) && endorseentrys.size() > 0) {
        for (QueryDynamic endorseentry : endorseentrys.getEntry()) {
          String initiatorname = endorseentry.getString("initiatorname");
          String opponentname = endorseentry.getString("opponentname");
          if (orgName.equals(initiatorname) || orgName.equals(opponentname)) {
            ids.add(receivablebill.getLong("id"));
            // One matching entry is enough, so the loop stops there.
            break;
          }
        }
      }
    }
    return new ArrayList<>(ids);
  }
  private Map<Long, QueryDynamic> dealQueryDynamicMap(DynamicObjectCollection receivablebills) {
    // Keyed by bill id so that repeated rows for the same bill merge into one entry.
    Map<Long, QueryDynamic> data = new HashMap<>(16);
    if (EmptyUtil.isEmpty(receivablebills) || receivablebills.size() == 0) {
      return data;
    }
    for (DynamicObject receivablebill : receivablebills) {
      Long keyId = receivablebill.getLong("id");
      QueryDynamic queryDynamic = data.get(keyId);
      // Header fields are taken from the first row seen for each bill. Rows (7, entry 1), (7,
      // entry 2) and (9, no entry) give key 7 with two entries and key 9 with none.
      if (queryDynamic == null) {
        queryDynamic = new QueryDynamic("endorseentry");
        String delivername = receivablebill.getString("delivername");
        String drawername = receivablebill.getString("drawername");
        String receivername = receivablebill.getString("receivername");
        queryDynamic.
                put("id", keyId).
                put("delivername", delivername).
                put("drawername", drawername).
                put("receivername", receivername);

        data.put(keyId, queryDynamic);
      }
      // A bill with no endorsement comes back with a null or empty entry id; it keeps its header
      // and no entry is added.
      Long entryId = receivablebill.getLong("endorseentry.id");
      if (entryId == null || EmptyUtil.isEmpty(entryId)) {
        continue;
      }
      // Each endorsement row is appended to its bill's "endorseentry" collection with its id,
      // initiator and opponent.
      QueryDynamic.QueryDynamicCollection entries = queryDynamic.getQueryDynamicCollection("endorseentry");
      QueryDynamic entry = new QueryDynamic();
      String initiatorname = receivablebill.getString("endorseentry.initiatorname");
      String opponentname = receivablebill.getString("endorseentry.opponentname");
      entry.
              put("id", entryId).
              put("initiatorname", initiatorname).
              put("opponentname", opponentname);

      entries.add(entry);
    }
    logger.info("result data size:{}", data.size());
    return data;
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    // Org is read before the switch because both cases pass it on to the label logic.
    DynamicObject org = (DynamicObject) this.getModel().getValue("org");
    String key = e.getProperty().getName();
    ChangeData[] data = e.getChangeSet();
    switch (key) {
      case "draftbill":
        // 选择汇票后，修改应付、实付金额
          Set<String> hasRelatedBillNoSet = checkDraftRelatedPaymentBill();
          if(hasRelatedBillNoSet.size()>0){
            this.getModel().setValue("draftbill",null);
            this.getView().showErrorNotification(ResManager.loadKDString("应付票据已关联付款单不允许再次关联，请重新选择，结算号为：%s。", "PaymentBillDraftEditPlugin_14", "fi-cas-formplugin",new Object[]{hasRelatedBillNoSet}));
            return;
          }
        // Sums the amounts of the newly selected drafts; e.g. drafts of 600 and 400 give 1000.
        BigDecimal draftAmt = Constants.ZERO;
        DynamicObjectCollection draftbillColl = (DynamicObjectCollection) data[0].getNewValue();
        for (DynamicObject draftbill : draftbillColl) {
          draftAmt = draftAmt.add(((DynamicObject) draftbill.get("fbasedataid")).getBigDecimal("amount"));
        }
        // Makes sure row 0 exists, since both amount fields below are read and written on row 0.
        if (this.getModel().getEntryRowCount("entry") == 0) {
          this.getModel().createNewEntryRow("entry");
        }
        BigDecimal ePayableAmt = (BigDecimal) this.getModel().getValue("e_payableamt", 0);
        // The draft sum is written only over zero amounts, so an amount typed in earlier is kept;
        // a null amount is also left alone.
        if (ePayableAmt != null && ePayableAmt.compareTo(BigDecimal.ZERO) == 0) {
          this.getModel().setValue("e_payableamt", draftAmt, 0);
        }
        BigDecimal eActAmt = (BigDecimal) this.getModel().getValue("e_actamt", 0);
        if (eActAmt != null && eActAmt.compareTo(BigDecimal.ZERO) == 0) {
          this.getModel().setValue("e_actamt", draftAmt, 0);
        }

        // After amounts change, the total label and edit locks are refreshed.
        DynamicObject settleType = (DynamicObject) this.getModel().getValue("settletype");
        setAmountLabelVisible(settleType,org);
        break;
      case "settletype":
        // The picker filter depends on settlement type, so drafts chosen under the old type are
        // cleared.
        this.getModel().setValue("draftbill", null);
        // A receipt picked for an earlier endorsement no longer applies and is dropped from the
        // cache.
        getPageCache().remove("endorseRecBill");
        setAmountLabelVisible((DynamicObject) data[0].getNewValue(),org);
        break;
      default:
        break;
    }
  }

  private Set<String> checkDraftRelatedPaymentBill() {
    // getDataEntity(true) is used so that the helper sees the full entity with its draft
    // selection.
    DynamicObject dataEntity = getModel().getDataEntity(true);
    return DraftHelper.getRelatedBillNoSet(dataEntity);
  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    AbstractOperate op = (AbstractOperate) args.getSource();
    String operateKey = op.getOperateKey();
    switch (operateKey) {
      case "save":
      case "submit":
        // Hands the receipt id picked in the endorse dialog to the save or submit operation
        // through its option variables.
        String endorseRecBill = getPageCache().get("endorseRecBill");
        if (StringUtils.isNotEmpty(endorseRecBill)) {
          op.getOption().setVariableValue("endorseRecBill", endorseRecBill);
        }
        break;
      case "endorse":
        //背书
        String billStatus = (String) this.getModel().getValue("billstatus");
        // Endorsement is allowed only in audited status; every failed check below cancels the
        // operation.
        if (!BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
          args.setCancel(true);
          this.getView().showTipNotification(ResManager.loadKDString("只有已审核状态的单据允许背书。", "PaymentBillDraftEditPlugin_2", "fi-cas-formplugin", new Object[0]));
          return;
        }
        
        // The org's initialization check must pass before endorsement; on failure the operation is
        // cancelled.
        boolean checkInitForPlugin = InitCheckPluginHelper.checkInitForPlugin(this.getView(), (DynamicObject) this.getModel().getValue("org"));
        if(!checkInitForPlugin){
            args.setCancel(true);
            return;
        }
        
        DynamicObject settletype = this.getModel().getDataEntity().getDynamicObject("settletype");
        DynamicObjectCollection draftbills = this.getModel().getDataEntity().getDynamicObjectCollection("draftbill");
        // Requires a settlement type whose settlementtype is "5" or "6" and at least one selected
        // draft. A null type or collection fails the check.
        boolean flag = (settletype != null && draftbills != null) && ((settletype.getString("settlementtype").equals("5") ||
            settletype.getString("settlementtype").equals("6")) && draftbills.size() != 0);
        if (!flag) {
          args.setCancel(true);
          this.getView().showTipNotification(ResManager.loadKDString("背书仅适用结算方式类型是“承兑汇票”且结算号选择了“库存票据”的付款单，你所选单据不支持背书。", "PaymentBillDraftEditPlugin_3", "fi-cas-formplugin", new Object[0]));
          return;
        }
        // At least one selected draft must be a receivable draft, as DraftHelper reports.
        if (!DraftHelper.isHasRecDrafBill(draftbills)) {
          args.setCancel(true);
          this.getView().showTipNotification(ResManager.loadKDString("背书仅适用选择了库存应收票据的付款单，你所选单据不支持背书。", "PaymentBillDraftEditPlugin_10", "fi-cas-formplugin", new Object[0]));
          return;
        }
        // 系统参数开关判断
        if (!DraftHelper.isParameterDraftOn((Long) this.getModel().getDataEntity().getPkValue(), "cas_paybill")) {
          args.setCancel(true);
          this.getView().showTipNotification(ResManager.loadKDString("该组织没有启用相应的系统参数，请配置相应的系统参数。", "PaymentBillDraftEditPlugin_4", "fi-cas-formplugin", new Object[0]));
          return;
        }
        
        if (settletype != null && draftbills != null && draftbills.size() > 0
            && Arrays.asList("5", "6").contains(settletype.getString("settlementtype"))) {
          // 用户确认继续后跳过电票调度校验
          if (!Boolean.parseBoolean(getView().getPageCache().get("doDraftAllocation"))) {
            // On the first pass the allocation check runs. If it fails, endorse is cancelled and a
            // confirm box opens; OK sets the cache flag and invokes endorse again.
            Object incompany = this.getModel().getDataEntity().getDynamicObject("org").getPkValue();
            if (!checkDoDraftAllocation(incompany, draftbills.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toList()))) {
              args.setCancel(true);
              this.getView().showConfirm(ResManager.loadKDString("调度电子票据，需要在电票直连设置内维护调出方资金组织的票据账户，如果没有维护，则按照非电票方式处理，是否继续？", "PaymentBillDraftEditPlugin_13", "fi-cas-formplugin", new Object[0]),
                  MessageBoxOptions.OKCancel, new ConfirmCallBackListener("doDraftAllocation", this));
              return;
            }
          } else {
            // On the confirmed second pass the flag is removed, so the next endorse runs the check
            // again.
            getView().getPageCache().remove("doDraftAllocation");
          }
          // The allocation service returns a pair: the left side is a status code and the right
          // side is a list of messages.
          Pair<String, List<String>> execute = (Pair) DispatchServiceHelper.invokeBizService("tmc", "cdm", "EBDraftAllocationService", "doDraftAllocationService",
              new Object[] {this.getModel().getDataEntity()});
          
          if(execute != null) {
            // "ING" means allocation runs on its own. Endorse is cancelled, billstatus is saved
            // straight to DRAFTING, and the form is refreshed.
            if("ING".equals(execute.getLeft())) {
              // 背书执行异步，这里操作单据状态为执行中
              args.setCancel(true);
              DynamicObject info = BusinessDataServiceHelper.loadSingle(this.getModel().getDataEntity().getPkValue(), "cas_paybill", "billstatus");
              info.set("billstatus", BillStatusEnum.DRAFTING.getValue());
              SaveServiceHelper.save(new DynamicObject[] {info});
              this.getView().showSuccessNotification(BillStatusEnum.DRAFTING.getName());
              this.getView().invokeOperation("refresh");
              break;
            } else if(!"S".equals(execute.getLeft())) {
              args.setCancel(true);
              this.getView().showErrorNotification(String.join("\n", execute.getRight()));
            }
          }
        }
        
        break;
      case "recbook":
        // 开票登记
          
          boolean checkInitForPlugin2 = InitCheckPluginHelper.checkInitForPlugin(this.getView(), (DynamicObject) this.getModel().getValue("org"));
          if(!checkInitForPlugin2){
              args.setCancel(true);
              return;
          }
          
          
        // vaRecBook gives an empty string when every check passes; otherwise its message is shown
        // and the operation is cancelled.
        String msg = vaRecBook();
        if (!CasHelper.isEmpty(msg)) {
          args.setCancel(true);
          this.getView().showTipNotification(msg);
          return;
        }
        break;
      default:
        break;
    }

  }

    /**
     * 校验是否可以调度电子票据
     */
    private boolean checkDoDraftAllocation(Object incompany, List<Long> draftbills) {
        // Checks only selected receivable drafts that belong to another company, have bill medium
        // "2" and have a company set.
        List<DynamicObject> draftBillList = Arrays.stream(
                BusinessDataServiceHelper.load("cdm_receivablebill",
                        "id,company,billpool,bankaccount",
                        new QFilter("id", "in", draftbills).and("company.id", "!=", incompany).and("draftbilltype.billmedium", "=", "2").toArray()))
                .filter(o -> o.getDynamicObject("company") != null)
                .collect(Collectors.toList());
        // With no such drafts there is nothing to allocate and the check passes.
        if (draftBillList == null || draftBillList.size() < 1) {
            return true;
        }
        
        Map<Object, DynamicObject> billpoolMap = new HashMap<>(0);
        // Pools and bank account categories are loaded in batch into maps keyed by id, so the loop
        // below needs no query per draft.
        Object[] billpoolIds = draftBillList.stream().filter(item -> item.getDynamicObject("billpool") != null).map(item -> item.getDynamicObject("billpool").getPkValue()).distinct().toArray();
        if(billpoolIds != null && billpoolIds.length > 0) {
            DynamicObject[] billpools = BusinessDataServiceHelper.load(billpoolIds, EntityMetadataCache.getDataEntityType("cdm_billpool"));
            billpoolMap = Arrays.asList(billpools).stream().collect(Collectors.toMap(item -> item.getPkValue(), item -> item));
        }
        
        Map<Object, Object> bankaccountMap = new HashMap<>(0);
        List<Object> bankaccountIds = draftBillList.stream().filter(item -> item.getDynamicObject("bankaccount") != null).map(item -> item.getDynamicObject("bankaccount").getPkValue()).collect(Collectors.toList());
        if(bankaccountIds != null && bankaccountIds.size() > 0) {
            DynamicObject[] bankaccounts = BusinessDataServiceHelper.load("bd_accountbanks", "bank.bank_cate", new QFilter("id", "in", bankaccountIds).toArray()); 
            bankaccountMap = Arrays.asList(bankaccounts).stream().collect(Collectors.toMap(item -> item.getPkValue(), item -> item.getLong("bank.bank_cate.id")));
        }
        
        Object company = null;
        Object bank_cate = null;
        DynamicObject billpool = null;
        // The default pool stands in for drafts that have no pool of their own.
        DynamicObject defBillpool = BusinessDataServiceHelper.loadSingle("cdm_billpool", "id,company,dispatchrule", new QFilter("isdefault", "=", "1").toArray());
        for(DynamicObject draftbill : draftBillList) {
            company = draftbill.getDynamicObject("company").getPkValue();
            // Drafts of companies without electronic bills enabled are skipped.
            if(this.isElectronicbill(company)){   // 已启用电子票据
                bank_cate = bankaccountMap.get(draftbill.get("bankaccount.id"));
                // 判断收票组织是否维护了电票直连设置
                if(this.isNotInElecticdirconset(company, bank_cate, draftbill.getString("bankaccount.bankaccountnumber"))) {
                    return false;
                }
                // The draft's own pool is used when it has one; otherwise the default pool is
                // used.
                if(draftbill.getDynamicObject("billpool") != null){
                    billpool = billpoolMap.get(draftbill.getDynamicObject("billpool").getPkValue());
                } else {
                    billpool = defBillpool;
                }
                // 如果票据池为间接调度模式
                if(billpool != null && "indirect".equals(billpool.getString("dispatchrule"))){
                    // 则判断票据池所属组织是否维护了电票直连设置
                    if(this.isNotInElecticdirconset(billpool.getDynamicObject("company").getPkValue(), bank_cate, null)) {
                        // For a pool in "indirect" dispatch mode, the pool's company also needs a
                        // setting for that bank category, matched without an account number.
                        return false;
                    }
                }
            }
        }
        
        return true;
    }
    
    /**
     * 组织是否启用了电子票据
     */
    private boolean isElectronicbill(Object companyId){
        // A null company id counts as not enabled.
        if(companyId == null){
            return false;
        }
        
        AppParam param = new AppParam();
        param.setAppId(AppMetadataCache.getAppInfo("cdm").getId());
        param.setOrgId(Long.parseLong(companyId.toString()));
        param.setViewType("08");
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(param, "iselectronicbill");
        // The cached parameter value is parsed as text; null or any text other than "true" gives
        // false.
        return value != null && Boolean.parseBoolean(value.toString());
    }
    
    /**
     * 是否未在【电票直连设置】中维护设置
     */
    private boolean isNotInElecticdirconset(Object company, Object bank_cate, String bankaccountnumber) {
        // The setting must match both company and connection channel, which is compared with the
        // bank category.
        QFilter orgFilter = new QFilter("company", "=", company);
        orgFilter.and("directconnchannel", "=", bank_cate);      // 银行分类
        // The account number is added only when given, so a null or empty number matches any
        // account of that channel.
        if(bankaccountnumber != null && bankaccountnumber.length() > 0) {
            orgFilter.and("defaultaccount.bankaccountnumber", "=", bankaccountnumber);
        }
        DynamicObject electricDirect = BusinessDataServiceHelper.loadSingle("cdm_electicdirconset", "defaultaccount", orgFilter.toArray());
        // True when no matching setting record exists.
        return electricDirect == null;
    }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs args) {
    super.afterDoOperation(args);
    AbstractOperate op = (AbstractOperate) args.getSource();
    String operateKey = op.getOperateKey();
    switch (operateKey) {
      case "save":
      case "submit":
        // Both save and submit go through the same error check and receipt link logic.
        endorseSaveCheck(args);
        break;
      case "viewdrafbill":
        // Opens the list of drafts linked to this bill.
        viewDrafBill();
        break;
      default:
        break;
    }
  }

  /**
   * 背书保存校验
   * @param args
   */
  private void endorseSaveCheck(AfterDoOperationEventArgs args) {
    // Looks for a server error carrying the "BillEndorse:" tag, which asks the user to pick a
    // related receipt.
    String errorMsg = OperateServiceHelper.decodeErrorMsg(args.getOperationResult());
    if (StringUtils.isNotEmpty(errorMsg)) {
      String BillEndorse = "BillEndorse:";
      if (errorMsg.contains(BillEndorse)) {
        // The text after the tag becomes the prompt; for "xBillEndorse:Pick receipt?" it is "Pick
        // receipt?".
        int indexOf = errorMsg.indexOf(BillEndorse);
        String aa = errorMsg.substring(indexOf + BillEndorse.length());
        //后台报错，提示框不显示，前台直接展示
        args.getOperationResult().setShowMessage(false);
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("billEndorse", this);
        getView().showConfirm(aa, MessageBoxOptions.OKCancel, confirmCallBacks);
      }
    } else {
      // With no error text and a successful result, the receipt link is updated with the cached
      // receipt id, which may be null.
      if (args.getOperationResult().isSuccess()) {
        saveRelation(getPageCache().get("endorseRecBill"));
      }
    }
  }


  @Override
  public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
    super.confirmCallBack(messageBoxClosedEvent);
    // Callback ids are matched by prefix: "billEndorse" opens the receipt picker and
    // "doDraftAllocation" retries the endorse.
    String callBackId = messageBoxClosedEvent.getCallBackId();
    /*
     * 填写关联收款单信息。
     */
    if (callBackId.startsWith("billEndorse") && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
      ListShowParameter parameter = ShowFormHelper.createShowListForm("cas_recbill", false, 2);
      parameter.getOpenStyle().setShowType(ShowType.Modal);
      parameter.setCaption(ResManager.loadKDString("收款单", "CasBillEdit_9", "fi-cas-formplugin", new Object[0]));
      DynamicObject paybill = this.getModel().getDataEntity();
      // Lists receipts with the same currency and org, whose payer is this bill's payee, in status
      // "D".
      QFilter filter = new QFilter("currency.id", "=", paybill.getDynamicObject("currency").getLong("id"));
      filter.and(new QFilter("org.id", "=", paybill.getDynamicObject("org").getLong("id")));
      filter.and(new QFilter("payer", "=", paybill.getLong("payee")));
      filter.and(new QFilter("billstatus", "=", "D"));
      DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("cas_draftinfo");
      BigDecimal draftAmt = Constants.ZERO;
      if(EmptyUtil.isNoEmpty(entryEntity)){
        draftAmt = entryEntity.stream().map(d -> d.getBigDecimal("transamount")).reduce(BigDecimal.ZERO,BigDecimal::add);
      }else{
        //汇票金额合计
        DynamicObjectCollection draftbillColl = paybill.getDynamicObjectCollection("draftbill");
        for (DynamicObject draftbill : draftbillColl) {
          draftAmt = draftAmt.add(((DynamicObject) draftbill.get("fbasedataid")).getBigDecimal("amount"));
        }
      }
      // The receipt must equal the draft total minus the actual paid amount; e.g. drafts of 10000
      // and actpayamt 8000 match receipts of 2000.
      draftAmt = draftAmt.subtract((BigDecimal) this.getModel().getValue("actpayamt"));
      //金额应该为承兑金额-实付金额
      filter.and(new QFilter("actrecamt", "=", draftAmt));
      //需要过滤已经下推的收款单
      List<String> ids = CasBotpHelper.getIdByLink("cas_paybill", "cas_recbill", false);
      // Receipts already linked from payment bills are excluded so that one receipt is not linked
      // twice.
      List<Long> recBillPks = ids.stream().map(s -> Long.parseLong(s.trim())).collect(Collectors.toList());
      if (ids != null && ids.size() > 0) {
        filter.and(new QFilter("id", "not in", recBillPks));
      }
      parameter.getListFilterParameter().setFilter(filter);
      // The chosen receipt is returned through closedCallBack under action id "billEndorse".
      CloseCallBack closeCallBack = new CloseCallBack(this, "billEndorse");
      parameter.setCloseCallBack(closeCallBack);
      this.getView().showForm(parameter);
    }else if(callBackId.startsWith("doDraftAllocation") && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
      // Marks the user's consent so the re-invoked endorse skips the allocation check once.
      getView().getPageCache().put("doDraftAllocation", Boolean.TRUE.toString());
      this.getView().invokeOperation("endorse");
    }
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent e) {
    super.closedCallBack(e);
    // Only the receipt picker's return is handled here.
    if ("billEndorse".equals(e.getActionId())) {
      Object returnData = e.getReturnData();
      if (!CasHelper.isEmpty(returnData)) {
        Object[] pks = ((ListSelectedRowCollection) returnData).getPrimaryKeyValues();
        // Only the first selected receipt id is cached; it is used by the next save or submit.
        if (pks.length > 0) {
          getPageCache().put("endorseRecBill", pks[0].toString());
        }
      }
    }
  }

  private void saveRelation(String pkId) {
    // The draft total is rebuilt from the selected drafts to compare it with the actual paid
    // amount.
    Long id = this.getModel().getDataEntity().getLong("id");
    BigDecimal draftAmt = Constants.ZERO;
    DynamicObjectCollection draftbillColl = (DynamicObjectCollection) this.getModel().getValue("draftbill");
    for (DynamicObject draftbill : draftbillColl) {
      draftAmt = draftAmt.add(((DynamicObject) draftbill.get("fbasedataid")).getBigDecimal("amount"));
    }
    BigDecimal actpayamt = (BigDecimal) this.getModel().getValue("actpayamt");

    // The existing receipt link is removed when a new receipt was picked, when the draft total
    // equals actpayamt, or when no draft is selected.
    if (id != null && (!CasHelper.isEmpty(pkId) || (draftAmt.compareTo(actpayamt) == 0) || draftbillColl.size() == 0)) {
      //删除原关联关系
      Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("cas_paybill", new Long[]{id});
      // Only the first linked receipt found for this bill is unlinked.
      if (!CasHelper.isEmpty(targetBills) && targetBills.containsKey("cas_recbill") && targetBills.get("cas_recbill").size() > 0) {
        CasBotpHelper.deleteRation(targetBills.get("cas_recbill").iterator().next(), new String[]{"cas_paybill"});
      }
    }
    //汇票金额合计
    if (!CasHelper.isEmpty(pkId) && !Constants.ZERO.equals(draftAmt) && (draftAmt.compareTo(actpayamt) != 0)) {
      // A new link is made only when a receipt was picked, the total is non-zero, and it differs
      // from actpayamt. With drafts of 10000, payment of 8000 and receipt 55, the bill is linked
      // to receipt 55.
      List<Long> ids = new ArrayList<>();
      ids.add(Long.valueOf(pkId));
      CasBotpHelper.saveRelation("cas_paybill", id, "cas_recbill", ids);
    }
  }

  /**
   * 开票登记校验
   *
   * @return 校验不通过的提示信息，通过时为空串
   */
  private String vaRecBook() {
    // Checks run in order, and the first failure's message is returned.
    IDataModel model = this.getModel();
    Object draf = model.getValue("draftbill");
    // Invoice registration needs audited status.
    if (!BillStatusEnum.AUDIT.getValue().equals(model.getValue("billstatus"))) {
      return ResManager.loadKDString("只有已审核状态的单据允许开票登记。", "PaymentBillDraftEditPlugin_5", "fi-cas-formplugin", new Object[0]);
    }
    // DraftHelper decides which settlement types allow registration.
    if (!DraftHelper.isSettle(model.getValue("settletype"))) {
      return ResManager.loadKDString("开票登记仅适用结算方式类型是承兑汇票、支票或本票的付款单，所选单据不支持开票登记。", "PaymentBillDraftEditPlugin_6", "fi-cas-formplugin", new Object[0]);
    }
    // Any selected draft blocks registration. Receivable drafts point the user to endorsement, and
    // payable drafts point to payment confirmation.
    if (!CasHelper.isEmpty(draf) && ((DynamicObjectCollection) draf).size() > 0) {
      if (DraftHelper.isHasRecDrafBill((DynamicObjectCollection) draf)) {
        return ResManager.loadKDString("付款单已选择相关应收票据，请进行背书处理。", "PaymentBillDraftEditPlugin_7", "fi-cas-formplugin", new Object[0]);
      }
      return ResManager.loadKDString("付款单已选择相关应付票据，请进行确认付款处理。", "PaymentBillDraftEditPlugin_11", "fi-cas-formplugin", new Object[0]);
      
    }
    // 开票登记开关判断
    if (!DraftHelper.isParameterDraftOn((Long) this.getModel().getDataEntity().getPkValue(), "cas_paybill")) {
      return ResManager.loadKDString("该组织没有启用相应的系统参数，请配置相应的系统参数。", "PaymentBillDraftEditPlugin_4", "fi-cas-formplugin", new Object[0]);
    }
    // Looks up payable drafts pushed from this bill; any not in DEAD status means the bill is
    // already registered.
    Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills("cas_paybill",
            new Long[]{(Long) this.getModel().getDataEntity().getPkValue()});
    // With no pushed payable drafts, the last check passes.
    HashSet<Long> pkValues = botpMap.get("cdm_payablebill");
    boolean isExistNotDeadFlag = false;
    if (null != pkValues&&pkValues.size()>0) {
      DynamicObject[] payableBills = BusinessDataServiceHelper.load("cdm_payablebill", "id,billstatus",
              new QFilter[]{new QFilter("id", "in", pkValues.toArray())});
      for (DynamicObject payableBill : payableBills) {
        if (!BillStatusEnum.DEAD.getValue().equals(payableBill.getString("billstatus"))) {
          isExistNotDeadFlag = true;
        }
      }
    }
    if (isExistNotDeadFlag) {
      return ResManager.loadKDString("付款单已进行开票登记。", "PaymentBillDraftEditPlugin_8", "fi-cas-formplugin", new Object[0]);
    }
    // An empty string tells the caller that every check passed.
    return "";
  }

  private void viewDrafBill() {

    DynamicObjectCollection draftBills = (DynamicObjectCollection) this.getModel().getValue("draftbill");
    // With no selected draft, only a tip is shown.
    if (draftBills != null && draftBills.size() > 0) {
      Set<Long> idSet = new HashSet<>();
      //已关联的所有汇票id
      for (DynamicObject draftBill : draftBills) {
        // The set keeps each draft id once for the list filter.
        idSet.add(((DynamicObject) draftBill.get("fbasedataid")).getLong("id"));
      }
      ListShowParameter parameter = new ListShowParameter();
      // Opens a lookup list of exactly the selected drafts in a new main tab.
      parameter.setBillFormId("cdm_payandrecdraft_f7");
      parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
      parameter.setLookUp(true);
      QFilter qFilter = new QFilter("id", "in", idSet);
      parameter.getListFilterParameter().getQFilters().add(qFilter);
      this.getView().showForm(parameter);
    } else {
      // Shown when the bill has no draft selected.
      this.getView().showTipNotification(ResManager.loadKDString("暂无关联的票据记录。", "PaymentBillDraftEditPlugin_9", "fi-cas-formplugin", new Object[0]));
    }
  }
}
