/*
 * During a push from a payment bill to a draft allocation bill, reloads the source payment bill
 * after field mapping and builds one detail row per receivable draft that has a transfer amount.
 * Transfer amounts and log ids come from the payment bill's cas_draftinfo rows when there are any;
 * otherwise each receivable draft's own amount is used. Every added row also calls fillHead, so
 * the last added draft that has a bill pool decides the head's pool, companies and dispatch rule.
 * When the first receivable draft's bill type has billmedium "2", setInAccount chooses the
 * incoming account. The head then gets biztype, the summed amount and the row count.
 */
package kd.fi.cas.formplugin.paybill.convert;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.util.DraftBillUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * 付款单生成票据调拨插件
 */
public class Pay2DraftAllocConvertPlugin extends AbstractConvertPlugIn {
    private static final Log logger = LogFactory.getLog(Pay2DraftAllocConvertPlugin.class);

    /**
     * 下推生成票据调拨时填充表头与票据明细
     */
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        String targetEntityNumber = getTgtMainType().getName();//目标实体名称

        // Each generated target bill is handled on its own, with its own maps, total and source
        // payment bill reload.
        ExtendedDataEntity[] billDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        for (ExtendedDataEntity billDataEntity : billDataEntities) {

            //目标数据
            DynamicObject draftAlloc = billDataEntity.getDataEntity();
            //源数据list
            List<DynamicObject> srcData = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            //源数据id的属性值
            Object id = ((DynamicProperty) e.getFldProperties().get("id")).getValue(srcData.get(0));
            //查询付款单单据
            DynamicObject paymentBill = BusinessDataServiceHelper.loadSingle(id, "cas_paybill");
            // 付款单的票据信息
            DynamicObjectCollection drafts = paymentBill.getDynamicObjectCollection("draftbill");
            // 票据明细信息
            DynamicObjectCollection endorseDetails = draftAlloc.getDynamicObjectCollection("entryentity");
            //付款单转上交易金额
            Map<Long, BigDecimal> transAmoutMap = new HashMap<>();
            //记录流水ID
            Map<Long, Long> billLogMap = new HashMap<>();
            // When this entry collection has rows, it is the only source of amounts and log ids,
            // and the draftbill selection is used only to pick rows.
            DynamicObjectCollection entryEntitys = paymentBill.getDynamicObjectCollection("cas_draftinfo");

            if (EmptyUtil.isNoEmpty(entryEntitys) && entryEntitys.size() > 0) {
                for (DynamicObject entryEntity : entryEntitys) {
                    DynamicObject draftbillinfo = entryEntity.getDynamicObject("draftbillinfo");
                    // Only receivable drafts are recorded, keyed by draft id, so if one draft
                    // appears in two rows, the later row's amount and log id win.
                    if (EmptyUtil.isNoEmpty(draftbillinfo) &&
                            DraftBillUtils.isReceiveBill(draftbillinfo.getString("rptype"))) {
                        transAmoutMap.put(draftbillinfo.getLong("id"), entryEntity.getBigDecimal("transamount"));
                        //记录流水
                        Long draftbilllogid = entryEntity.getLong("draftbilllogid");
                        // Empty log ids are not stored, so the matching detail row leaves
                        // draftbilllogid unset.
                        if (EmptyUtil.isNoEmpty(draftbilllogid)) {
                            billLogMap.put(draftbillinfo.getLong("id"), draftbilllogid);
                        }
                    }
                }
            } else {
                // Without draft info rows, each receivable draft is transferred at its full face
                // amount, and no log ids are recorded.
                for (DynamicObject draft : drafts) {
                    DynamicObject draftDy = draft.getDynamicObject("fbasedataid");//票据
                    //票据为空或者不是应收票据，不进行处理
                    if (EmptyUtil.isEmpty(draftDy) || !DraftBillUtils.isReceiveBill(draftDy.getString("rptype"))) {
                        continue;
                    }
                    //票据的ID
                    long draftid = draft.getDynamicObject("fbasedataid").getLong("id");
                    //票据转上交易金额
                    BigDecimal transamount = draft.getDynamicObject("fbasedataid").getBigDecimal("amount");
                    transAmoutMap.put(draftid, transamount);
                }
            }
            //应收票据
            List<DynamicObject> draftBills = drafts.stream().filter(
                    draft -> EmptyUtil.isNoEmpty(draft.getDynamicObject("fbasedataid")) &&
                            DraftBillUtils.isReceiveBill(draft.getDynamicObject("fbasedataid").getString("rptype"))).
                    map(d -> d.getDynamicObject("fbasedataid")).collect(Collectors.toList());
            //调拨总金额
            BigDecimal amount = BigDecimal.ZERO;
            // The detail rows are built from the payment bill's draft list, not from the amount
            // map; a receivable draft without an entry in the amount map gets no detail row.
            if (!draftBills.isEmpty()) {
                for (DynamicObject draftBill : draftBills) {  //分录
                    if (!transAmoutMap.containsKey(draftBill.getLong("id"))) {
                        continue;
                    }
                    //更新主表字段
                    this.fillHead(draftAlloc, draftBill);
                    // The row type comes from the entryentity property, so the new row matches the
                    // target's detail schema; it only becomes part of the bill once added to
                    // endorseDetails.
                    EntryProp entryProp = (EntryProp) draftAlloc.getDynamicObjectType().getProperty("entryentity");
                    DynamicObject dynamicObject = new DynamicObject(entryProp.getDynamicCollectionItemPropertyType());
                    dynamicObject.set("e_draftbill", draftBill);
                    dynamicObject.set("e_subbillamt", transAmoutMap.get(draftBill.getLong("id")));
                    Long billLogId = billLogMap.get(draftBill.getLong("id"));
                    if (EmptyUtil.isNoEmpty(billLogId)) {
                        dynamicObject.set("draftbilllogid", billLogId);
                    }
                    endorseDetails.add(dynamicObject);
                    // The head total is the sum of the added rows' transfer amounts; for example,
                    // drafts with 100 and 250 give 350.
                    amount = amount.add(transAmoutMap.get(draftBill.getLong("id")));
                }

                // The bill type of the first receivable draft, whether or not it got a row,
                // decides the medium check for the whole bill; it is reloaded from cdm_billtype to
                // read billmedium.
                Object draftbilltypeId = draftBills.get(0).getDynamicObject("draftbilltype").getPkValue();
                DynamicObject draftbilltype = BusinessDataServiceHelper.loadSingle(draftbilltypeId, "cdm_billtype");
                String billmedium = draftbilltype.getString("billmedium");
                // Only billmedium "2" resolves an incoming account; for any other value inaccount
                // keeps whatever field mapping set.
                if ("2".equals(billmedium)) {
                    // The first receivable draft's bank account is reloaded, and its bank category
                    // drives the fallback lookup.
                    Object bankAccountid = draftBills.get(0).getDynamicObject("bankaccount").getPkValue();
                    DynamicObject bankaccount = BusinessDataServiceHelper.loadSingle(bankAccountid, "bd_accountbanks");
                    this.setInAccount(draftAlloc, paymentBill, bankaccount);

                }

            }
            //biztype字段为allocate，表示票据调拨
            draftAlloc.set("biztype", "allocate");
            //金额
            draftAlloc.set("amount", amount);
            // draftcount counts every row in entryentity after the additions, including rows that
            // already existed before this loop.
            draftAlloc.set("draftcount", endorseDetails.size());
        }
    }

    /**
     * 处理调入账号信息
     */
    private void setInAccount(DynamicObject draftAlloc, DynamicObject paymentBill, DynamicObject bankaccount) {
        //付款方账号
        DynamicObject payeracctbank = paymentBill.getDynamicObject("payeracctbank");
        //分公司
        QFilter companyIdFilter = new QFilter("company", "=", paymentBill.getDynamicObject("org").getPkValue());
        // The payer account is used as the incoming account when a direct connection setting has
        // it as its default account; in every other case the company and channel fallback runs
        // with the payment bill's org as the company.
        if (null != payeracctbank) {
            QFilter defaultaccountIdFilter = new QFilter("defaultaccount", "=", payeracctbank.getPkValue());
            //付款单有付款账号，看是不是直连账户
            DynamicObject[] eleDirectSetList = BusinessDataServiceHelper.load(
                    "cdm_electicdirconset",
                    "id",
                    new QFilter[]{defaultaccountIdFilter});
            // Only the existence of a setting matters here, so only its id is loaded.
            if (null != eleDirectSetList && eleDirectSetList.length > 0) {
                draftAlloc.set("inaccount", payeracctbank);
            } else {
                setInAccountnNotByPayAcc(draftAlloc, bankaccount, companyIdFilter);
            }
        } else {
            setInAccountnNotByPayAcc(draftAlloc, bankaccount, companyIdFilter);
        }
    }

    /**
     * Fallback order: a setting of the company whose channel equals the bank category of the
     * draft's account, then the company's setting flagged istransbank, then the company's first
     * setting; if the company has none, inaccount is left unchanged.
     */
    private void setInAccountnNotByPayAcc(DynamicObject draftAlloc, DynamicObject bankaccount, QFilter companyIdFilter) {
        //获取银行账户主键
        long bankId = bankaccount.getLong("id");
        //查询开户行的渠道类型
        DynamicObject[] bankaccounts = BusinessDataServiceHelper.load("bd_accountbanks", "bank.bank_cate", new QFilter("id", "=", bankId).toArray());
        // The account loaded by id is expected to exist, since index 0 is read directly to get its
        // bank category id.
        long bank_cateId = bankaccounts[0].getDynamicObject("bank.bank_cate").getLong("id");
        QFilter bankIdIdFilter = new QFilter("directconnchannel", "=", bank_cateId);
        //再根据公司主键、渠道类型查询直连设置的直连账号
        DynamicObject[] eleDirectSetListByBank = BusinessDataServiceHelper.load("cdm_electicdirconset", "id,defaultaccount,directconnchannel", new QFilter[]{companyIdFilter, bankIdIdFilter});
        // When several settings match both company and channel, the first one returned is used.
        if (null != eleDirectSetListByBank && eleDirectSetListByBank.length > 0) {
            //有记录，则取该记录的默认账号
            draftAlloc.set("inaccount", eleDirectSetListByBank[0].getDynamicObject("defaultaccount"));
        } else {
            //无记录，则查询所属公司下直连设置是否存在中转标识的
            DynamicObject[] eleDirectSetListByCompany = BusinessDataServiceHelper.load("cdm_electicdirconset", "id,defaultaccount,istransbank", new QFilter[]{companyIdFilter});
            if (null != eleDirectSetListByCompany && eleDirectSetListByCompany.length > 0) {
                //有所属公司的直连设置记录
                List<DynamicObject> istransbankList = Arrays.stream(eleDirectSetListByCompany).filter(x -> x.getBoolean("istransbank")).collect(Collectors.toList());
                // The first setting flagged istransbank wins over the unflagged ones; for example,
                // flags false, true, true give the second setting's default account.
                if (null != istransbankList && istransbankList.size() > 0) {
                    // 有中转直连记录，则取该记录的默认账号
                    draftAlloc.set("inaccount", istransbankList.get(0).getDynamicObject("defaultaccount"));
                } else {
                    // 无中转直连记录，则取第一条
                    draftAlloc.set("inaccount", eleDirectSetListByCompany[0].getDynamicObject("defaultaccount"));
                }
            }
        }
    }

    /**
     * 更新主表其他字段
     */
    private void fillHead(DynamicObject draftAlloc, DynamicObject draft) {
        DynamicObject outCompany = draft.getDynamicObject("company");//出账公司
        DynamicObject billPool = draft.getDynamicObject("billpool");//票据池
        // A draft without a bill pool leaves every head field untouched, including outcompany.
        if (billPool != null) {
            // The pool is reloaded by its own entity type so that dispatchrule and company can be
            // read from a full object.
            billPool = BusinessDataServiceHelper.loadSingle(billPool.getPkValue(), billPool.getDynamicObjectType().getName());
            String dispatchRule = billPool.getString("dispatchrule");
            draftAlloc.set("dispatchrule", dispatchRule);
            draftAlloc.set("billpool", billPool);
            // The head company is the pool's company, while outcompany is the draft's own company.
            draftAlloc.set("company", billPool.getDynamicObject("company"));
            draftAlloc.set("outcompany", outCompany);
        }
    }

}
