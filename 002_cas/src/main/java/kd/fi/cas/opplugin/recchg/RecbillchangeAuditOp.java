/*
 * Applies audited receipt change bills ("cas_recbill_change") to their source receipt bills
 * ("cas_recbill"). A normal change copies the change bill's header fields, entries and draft links
 * onto the source bill and saves it in place. A hot change instead reverses the source with a red
 * bill, saves a new blue copy carrying the changes, and marks the source with status "D".
 * beforeExecuteOperationTransaction does this work and fills the instance lists.
 * endOperationTransaction uses those lists to register remote events for paid bills and to convert
 * sale/contract links. afterExecuteOperationTransaction then reads hotBills to write back
 * cancellations, create red-bill vouchers and auto-settle blue against red bills.
 */
package kd.fi.cas.opplugin.recchg;

import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.RecBillHepler;
import kd.fi.cas.business.helper.RecBillOverAmountHelper;
import kd.fi.cas.business.helper.RecClaimBillHelper;
import kd.fi.cas.business.opservice.helper.RecSaleServiceHelper;
import kd.fi.cas.business.paysche.serive.DraftLockServiceHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.HotAccountEnum;
import kd.fi.cas.helper.CasBankJournalHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CodeRuleHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.MultiBaseDataHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.OrgFinishinitValidator;

public class RecbillchangeAuditOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(RecbillchangeAuditOp.class);
    /**
     * Filled while the before-transaction step runs for a hot change and read after the
     * transaction. Each hot change's values are kept in hotBills, so every bill reaches voucher
     * generation and auto-settlement.
     */
    private DynamicObject cancelRecBill, blueRecBill, redRecBill, newDelRecBill;
    /**
     * Each element is a four-slot array in a fixed order: cancelled source, red reversal, blue
     * bill to settle, red bill to settle. afterExecuteOperationTransaction reads the slots by
     * these indexes, and any slot may be null.
     */
    private List<DynamicObject[]> hotBills = new ArrayList<>(10);
    /**
     * Holds snapshots of every source bill, hot or normal, taken before any change. At transaction
     * end they are passed with flag false to the sale/contract conversion and to
     * writeBackTransDetail.
     */
    private List<DynamicObject> oldRecBilList = new ArrayList<>(10);
    /**
     * Holds only the source bills changed in place on the normal path. Their ids are reloaded at
     * transaction end so the sale/contract conversion sees the saved state.
     */
    private List<DynamicObject> recBilList = new ArrayList<>(10);
    private Long srcRecBillId;

    /**
     * One helper instance is shared across all bills of the operation; dealRecBill uses it to
     * release draft locks on each bill's old and new versions.
     */
    private DraftLockServiceHelper draftLockServiceHelper = new DraftLockServiceHelper();


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("sourcebillid");
        fieldKeys.add("sourcebilltype");
        fieldKeys.add("hotaccount");
        fieldKeys.add("bankcheckentity.ebankcheckflag");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new OrgFinishinitValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        for (DynamicObject data : e.getDataEntities()) {
            // Loads the whole change bill, entries and draft rows included, because the
            // operation's entities carry only the prepared fields.
            DynamicObject recChgBill = BusinessDataServiceHelper.loadSingle(data.getPkValue(),
                    "cas_recbill_change");
            DynamicObject firstBill = BusinessDataServiceHelper.loadSingle(recChgBill.get("sourcebillid"),
                    "cas_recbill");
            // keep a snapshot of the receipt bill before it is changed
            DynamicObject oldRecBill = (DynamicObject) OrmUtils.clone(firstBill, firstBill.getDataEntityType(),
                    true, false);
            oldRecBilList.add(oldRecBill);

            // The four shared fields are cleared first. Without that, a hot change that returns
            // early would repeat the previous bill's values in its own slot array.
            if (HotAccountEnum.HOTBILL.getValue().equals(recChgBill.getString("hotaccount"))) {
                cancelRecBill = blueRecBill = redRecBill = newDelRecBill = null;
                this.recBillHotChange(recChgBill, firstBill);
                // The array order must match the indexes read back in
                // afterExecuteOperationTransaction.
                hotBills.add(new DynamicObject[]{cancelRecBill, newDelRecBill, blueRecBill, redRecBill});
            } else {
                // The normal path edits firstBill in place and saves it, so the same object is
                // queued for the later reload by id.
                recBillChange(recChgBill, firstBill);
                recBilList.add(firstBill);
            }
        }

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        logger.info("RecbillchangeAuditOp afterExecuteOperationTransaction start");
        for (DynamicObject[] hotBill : hotBills) {
        cancelRecBill = hotBill[0];
        newDelRecBill = hotBill[1];
        blueRecBill = hotBill[2];
        redRecBill = hotBill[3];
        // cancelRecBill is set before the reversal is built, so it can be non-null while
        // newDelRecBill is null; the voucher step checks both.
        if (cancelRecBill != null) {
            // Writes back the cancel-receive operation for the reversed source. The final argument
            // is false.
            RecBillOverAmountHelper.getWriteBackVad(cancelRecBill, WriteBackOperateEnum.CANCELRECEIVE, false);

            // the reversed bill already has a voucher, so the red bill needs one as well
            boolean isVoucher = cancelRecBill.getBoolean("isvoucher");
            if (isVoucher && newDelRecBill != null) {
                // Uses the non-throwing variant, so a failed voucher is only logged and the
                // settlement and later hot bills still run.
                OperationResult operate = OperateServiceHelper.execOperateWithoutThrow("hotbillgeneratevoucher",
                        "cas_recbill",
                        new Object[]{newDelRecBill.getPkValue()},
                        OperateOption.create());
                if (operate == null || !operate.isSuccess()) {
                    // Logs the result's message, or a fixed text when the operation returned no
                    // result at all.
                    logger.info("[\u6536\u6b3e\u4e1a\u52a1\u53d8\u66f4]\u6e90\u5355\u5df2\u751f\u6210\u51ed\u8bc1\uff0c\u8c03\u7528\u7ea2\u51b2\u5355\u751f\u6210\u51ed\u8bc1\u64cd\u4f5c\u5931\u8d25\uff0c\u539f\u56e0\uff1a{}", (Object) (operate == null ? "\u64cd\u4f5c\u7ed3\u679c\u4e3anull" : operate.getMessage()));
                }
            }
        }

        // settle the original bill against its red reversal
        if (blueRecBill != null && redRecBill != null) {
            // Reloads the blue bill by id so settlement sees its saved state, including the status
            // "D" written in recBillHotChange.
            blueRecBill = BusinessDataServiceHelper.loadSingle(blueRecBill.getPkValue(), "cas_recbill");
            logger.info("RecClaimToAccountOp autoSettle blueRecBill:" + blueRecBill.getPkValue());
            try {
                logger.info("\u7ed3\u7b97\u5904\u7406\u84dd\u5355id:{}-{},\u7ea2\u5355id:{}-{}", blueRecBill.getPkValue(), blueRecBill.getString("billno"),
                        redRecBill.getPkValue(), redRecBill.getString("billno"));
                // Calls the ar "recself" service's autoSettle with one blue and one red bill. Any
                // exception is caught and logged so the loop goes on to the next hot change.
                DispatchServiceHelper.invokeBizService("fi", "ar",
                        "recself", "autoSettle",
                        new Object[]{new DynamicObject[]{blueRecBill},
                                new DynamicObject[]{redRecBill}});
            } catch (Exception exc) {
                logger.error("RecClaimToAccountOp autoSettle error:", exc);
            }
        }
        }
    }

    /**
     * Steps run in this order: clone and number a new blue bill, build the red reversal, link it
     * to upstream bills, apply the change values to the blue bill and save it, set the source
     * bill's status and save it, link the blue bill upstream, then update its drafts. The shared
     * fields are set along the way for the post-transaction step.
     */
    private void recBillHotChange(DynamicObject recChgBill, DynamicObject firstBill) {
        // With no source bill all four shared fields stay null, so the post-transaction step skips
        // this change.
        if (firstBill == null) {
            return;
        }
        DynamicObject recType = firstBill.getDynamicObject("receivingtype");

        // new blue bill built from the original one
        DynamicObject newBlueRecBill = (DynamicObject) OrmUtils.clone(firstBill, firstBill.getDataEntityType(),
                true, true);
        // If the coding rule yields no number, the bill number falls back to a 14-digit timestamp
        // running from year to second.
        String generateNumber = CodeRuleHelper.generateNumber("cas_recbill", newBlueRecBill, null, null);
        if (StringUtils.isEmpty(generateNumber)) {
            generateNumber = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        }
        newBlueRecBill.set("billno", generateNumber);

        // red reversal of the original bill
        cancelRecBill = firstBill;
        // The red bill is dated with the change bill's bizdate. If no red bill comes back, the
        // method stops here: no blue bill is saved and the source status is not changed.
        DynamicObject newRedRecBill = RecBillHepler.dealReverse(firstBill, recChgBill.getDate("bizdate"));
        if (newRedRecBill == null) {
            return;
        }
        String entity = firstBill.getDataEntityType().getName();
        Long pk = (Long) firstBill.getPkValue();
        String sourceBillType = firstBill.getString("sourcebilltype");
        // Finds the source bill's upstream bills through the BOTP tracker, keyed by upstream
        // entity. Only the ids for the source's own sourcebilltype are linked to the red bill, and
        // later to the blue bill.
        Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills(entity, new Long[]{pk});
        if (CasHelper.isNotEmpty(sourceBillType) && CasHelper.isNotEmpty(sourceBills) && sourceBills.size() > 0) {
            HashSet<Long> sourceBillIds = (HashSet) sourceBills.get(sourceBillType);
            CasBotpHelper.saveRelation(sourceBillType, sourceBillIds, "cas_recbill", Long.valueOf(newRedRecBill.getLong("id")));
        }

        // The red bill always goes into the voucher slot. The settlement pair is filled only when
        // the receiving type is flagged ispartreceivable; otherwise
        // afterExecuteOperationTransaction skips autoSettle.
        newDelRecBill = newRedRecBill;
        if (recType != null && recType.getBoolean("ispartreceivable")) {
            blueRecBill = firstBill;
            redRecBill = newRedRecBill;
        }

        // A blue bill derived from a claim-center bill keeps that source link. Any other blue bill
        // is pointed at the red reversal, storing the red bill's id as a string.
        boolean isNotice = "cas_claimcenterbill".equals(newBlueRecBill.getString("sourcebilltype"));
        if (!isNotice) {
            newBlueRecBill.set("sourcebilltype", "cas_recbill");
            newBlueRecBill.set("sourcebillid", String.valueOf(newRedRecBill.getPkValue()));
        }
        // Records which bill this one replaces. isvoucher is reset so the copy starts with no
        // voucher even if the source had one.
        newBlueRecBill.set("hotedrecvnum", firstBill.getString("billno"));
        newBlueRecBill.set("hotedrecvid", firstBill.getLong("id"));
        newBlueRecBill.set("isvoucher", false);

        // Copies the change values onto the blue bill and saves it with status "A". This must
        // happen before the relation step at the bottom, because that step needs the blue bill's
        // id.
        this.dealRecBillHot(recChgBill, newBlueRecBill);


        // The source's status is set and saved only after the blue bill exists.
        firstBill.set("billstatus", "D");
        SaveServiceHelper.save(new DynamicObject[]{firstBill});

        if (CasHelper.isNotEmpty(sourceBillType) && CasHelper.isNotEmpty(sourceBills) && sourceBills.size() > 0) {
            HashSet<Long> sourceBillIds = (HashSet) sourceBills.get(sourceBillType);
            CasBotpHelper.saveRelation(sourceBillType, sourceBillIds, "cas_recbill", Long.valueOf(newBlueRecBill.getLong("id")));
        }
        // Passes isHotChange=true, so the blue bill's drafts get rectype "1" by a direct update
        // rather than through DraftHelper.
        updateDraftRecType(newBlueRecBill, "1", true, true);

    }

    /**
     * A normal change applies the change bill onto the source with the status taken from the
     * change bill's bbillstatus. It then refreshes the cash or bank journal, which happens only
     * when that status is the paid status.
     */
    public void recBillChange(DynamicObject recChgBill, DynamicObject firstBill) {

        // isHot is false, so existing entries are matched by id instead of being replaced.
        this.dealRecBill(recChgBill, firstBill, recChgBill.getString("bbillstatus"), Boolean.FALSE);

        updateJournal(firstBill);


    }

    /**
     * Copies header fields, merges entries and replaces draft links from the change bill onto
     * firstBill, then sets billStatus and saves. After saving it renumbers the entry sequence in
     * the database, releases draft locks, and moves the draft rectype from the old version to the
     * new one.
     */
    private void dealRecBill(DynamicObject recChgBill, DynamicObject firstBill,
                                    String billStatus, Boolean isHot) {
        srcRecBillId = (Long) firstBill.getPkValue();

        MainEntityType transEntityType = EntityMetadataCache.getDataEntityType("cas_recbill_change");
        List<FilterField> transFields = new EntityTypeUtil().getFilterFields(transEntityType);
        MainEntityType recEntityType = EntityMetadataCache.getDataEntityType("cas_recbill");

        // A pre-change copy kept locally so its draft set can be unlocked and reset after
        // firstBill's drafts are replaced.
        DynamicObject oldRecBill = (DynamicObject) OrmUtils.clone(firstBill, firstBill.getDataEntityType(),
                true, false);


        List<FilterField> recFields = new EntityTypeUtil().getFilterFields(recEntityType);
        // Collects the receipt bill's field keys; a change-bill field is copied only if the
        // receipt bill has the same key.
        Set<String> fieldSet = new HashSet<>(recFields.size());
        for (FilterField field : recFields) {
            fieldSet.add(field.getSrcFieldKey());
        }
        // hasSetValue stops a key from being copied twice when several filter fields map to the
        // same source key; once set, a later hit is skipped.
        Set<String> hasSetValue = new HashSet<>(transFields.size());
        String itemPayer = "";
        for (FilterField transField : transFields) {
            // Entry-level fields are handled separately below, so filter fields under "entry" and
            // "infoentry" are ignored here.
            if (!transField.getFullFieldName().startsWith("entry") && !transField.getFullFieldName().startsWith("infoentry")) {
                String fieldName = transField.getSrcFieldKey();
                IDataEntityProperty fieldProp = transField.getSrcFieldProp();
                // skip excluded fields and date/audit properties, except bizdate and exratedate
                if ((removeFields().contains(fieldName) || hasSetValue.contains(fieldName)
                        || (fieldProp instanceof DateProp) || (fieldProp instanceof TimeProp) || (fieldProp instanceof DateTimeProp)
                        || (fieldProp instanceof ModifyDateProp) || (fieldProp instanceof CreateDateProp)
                        || (fieldProp instanceof CreaterProp) || (fieldProp instanceof ModifierProp))
                        && !"bizdate".equals(fieldName) && !fieldName.equals("exratedate")) {
                    continue;
                }
                // Besides the exclusions above, biztype, transbillid and payeebank are never
                // copied on this path, and neither is any field that is missing on either bill.
                if (fieldSet.contains(fieldName) && !"biztype".equals(fieldName)
                        && firstBill.containsProperty(fieldName) && recChgBill.containsProperty(fieldName)
                        && !"transbillid".equals(fieldName) && !"payeebank".equals(fieldName)) {
                    firstBill.set(fieldName, recChgBill.get(fieldName));
                    hasSetValue.add(fieldName);
                }
                // Whenever a payer field passes the skip test, the bill's payer is kept, whether
                // or not it was just copied, so itempayer follows it.
                if ("payer".equals(fieldName)) {
                    itemPayer = firstBill.getString("payer");
                }
            }
        }
        // An empty payer leaves itempayer as it was.
        if (CasHelper.isNotEmpty(itemPayer)) {
            firstBill.set("itempayer", itemPayer);
        }

        DynamicObjectCollection recChgEntrys = recChgBill.getDynamicObjectCollection("entry");
        if (isHot) {
            firstBill.set("entry", null);
        }
        DynamicObjectCollection recFirstEntrys = firstBill.getDynamicObjectCollection("entry");
        // Only entry properties found in both the change bill and the receipt bill are copied into
        // entries.
        Set<String> chgFields = EntityPropertyHelper.getEntryPropertys("cas_recbill_change",
                "entry.");
        Set<String> changeFields = EntityPropertyHelper.getEntryPropertys("cas_recbill",
                "entry.");
        if (isHot) {
            recChgEntrys.forEach(entry -> {
                DynamicObject newEntry = recFirstEntrys.addNew();
                for (String chgField : chgFields) {
                    if (changeFields.contains(chgField)) {
                        newEntry.set(chgField, entry.get(chgField));
                    }
                }
            });
        } else {
            // Change entries point back to source entries through e_sourcerecbillentryid. For
            // example, with source entries 1, 2 and 3 and change entries referring to 1 and 3 plus
            // one with no source id: entry 2 is removed, entries 1 and 3 are overwritten, and one
            // new entry is added.
            Set<Long> recChgEntryIds = recChgEntrys.stream().map(v -> v.getLong("e_sourcerecbillentryid"))
                    .collect(Collectors.toSet());
            // drop entries of the receipt bill that no longer exist on the change bill

            Iterator<DynamicObject> iterator = recFirstEntrys.iterator();

            // Removal goes through the iterator so the collection is not modified during a
            // for-each.
            while (iterator.hasNext()) {
                DynamicObject nextDt = iterator.next();
                Long recEntryId = nextDt.getLong("id");
                if (!recChgEntryIds.contains(recEntryId)) {
                    iterator.remove();
                }
            }

            // Nested scan, so the cost grows with the number of source entries times change
            // entries; every match copies all shared properties.
            for (DynamicObject recFirstEntry :
                    recFirstEntrys) {
                for (DynamicObject recChgEntry : recChgEntrys) {
                    Long recChgEntryLong = recChgEntry.getLong("e_sourcerecbillentryid");
                    if (Long.compare(recChgEntryLong, recFirstEntry.getLong("id")) == 0) {
                        for (String chgField : chgFields) {
                            if (changeFields.contains(chgField)) {
                                recFirstEntry.set(chgField, recChgEntry.get(chgField));
                            }
                        }
                    }
                }
            }


            // entries added on the change bill have no source entry id
            for (DynamicObject recChgEntry : recChgEntrys) {
                Long recChgEntryLong = recChgEntry.getLong("e_sourcerecbillentryid");
                // A change entry with an empty source id was added on the change bill and becomes
                // a new entry on the receipt bill.
                if (EmptyUtil.isEmpty(recChgEntryLong)) {
                    DynamicObject newEntry = recFirstEntrys.addNew();
                    for (String chgField : chgFields) {
                        if (changeFields.contains(chgField)) {
                            newEntry.set(chgField, recChgEntry.get(chgField));
                        }
                    }
                }
            }

        }

        // Replaces firstBill's draftbill and cas_draftinfo with the change bill's sets, so old
        // draft rows are dropped.
        copyDraftInfos(recChgBill, firstBill);

        // hotaccount is set to a single space, not an empty string.
        firstBill.set("billstatus", billStatus);
        firstBill.set("hotaccount", " ");
        // The save must come before renumbering, because the SQL below works on the persisted
        // entry rows and their ids.
        SaveServiceHelper.save(new DynamicObject[]{firstBill});
        // renumber the entry sequence after entries were removed or added
        String updateStr = "UPDATE T_CAS_ReceivingBillEntry SET FSEQ =? WHERE FENTRYID=?";
        DynamicObject firstBillNew = BusinessDataServiceHelper.loadSingle(recChgBill.get("sourcebillid"),
                "cas_recbill");
        DynamicObjectCollection recEntrys = firstBillNew.getDynamicObjectCollection("entry");
        List<Object[]> updateParams = new ArrayList<>(recEntrys.size());
        for (int i = 0; i < recEntrys.size(); i++) {
            SqlParameter[] params = new SqlParameter[2];
            params[0] = new SqlParameter(":FSEQ", Types.BIGINT, i + 1);
            params[1] = new SqlParameter(":FENTRYID", Types.BIGINT, recEntrys.get(i).get("id"));
            updateParams.add(params);
        }
        // All sequence updates go in one batch on the cas route.
        DB.executeBatch(DBRouteConst.cas, updateStr, updateParams);

        // Unlocks the drafts of both the new and the old draft sets.
        this.draftLockServiceHelper.releaseDrafts(new DynamicObject[]{firstBill, oldRecBill});

        // The old drafts are cleared first with the delete operation and an empty rectype. The new
        // drafts are then added with rectype "1", so a draft in both sets ends with "1".
        updateDraftRecType(oldRecBill, "", false, false);

        updateDraftRecType(firstBill, "1", true, false);
    }

    /**
     * For every draft in the bill's draftbill set, sets the draft's rectype. The non-hot path goes
     * through DraftHelper with an add or delete operation; the hot path updates only id and
     * rectype directly. An empty draft set does nothing.
     */
    private void updateDraftRecType(DynamicObject recBill, String recType, boolean isNewDraft, boolean isHotChange) {
        DynamicObjectCollection oldDrafts = recBill.getDynamicObjectCollection("draftbill");
        if (!oldDrafts.isEmpty()) {
            // Draft ids come from each multi-base-data row's fbasedataid.
            Set<Long> oldDraftIds = oldDrafts.stream()
                    .map(d -> d.getDynamicObject("fbasedataid").getLong("id"))
                    .collect(Collectors.toSet());

            if (!isHotChange){
                String billType = "cdm_receivablebill";
                String opStr = "delete";
                if (isNewDraft) {
                    opStr = "add";
                }
                // DraftHelper returns the draft objects it touched, and only those get the new
                // rectype and are saved.
                Set<DynamicObject> needUpdateDySet = DraftHelper.updateDraftCasEntry(recBill,
                        oldDraftIds, billType, opStr, "");
                for (DynamicObject needUpdateDy : needUpdateDySet) {
                    needUpdateDy.set("rectype", recType);
                }
                SaveServiceHelper.save(needUpdateDySet.toArray(new DynamicObject[]{}));
            } else {
                // Loads only id and rectype, and update() writes back those loaded fields.
                DynamicObject[] recBills = BusinessDataServiceHelper.load("cdm_receivablebill", "id,rectype",
                        new QFilter[]{new QFilter("id", "in", oldDraftIds)});
                DynamicObject[] updateDrafts = Arrays.stream(recBills)
                        .map(draft -> {
                            draft.set("rectype", recType);
                            return draft;
                        })
                        .toArray(DynamicObject[]::new);
                SaveServiceHelper.update(updateDrafts);
            }
        }
    }

    /**
     * Does the same header copy as dealRecBill, except that payeebank may be copied and entries
     * are always rebuilt from the change bill. It then sets status "A" and saves through the full
     * "save" operation, not a direct save.
     */
    private void dealRecBillHot(DynamicObject recChgBill, DynamicObject firstBill) {
        MainEntityType transEntityType = EntityMetadataCache.getDataEntityType("cas_recbill_change");
        List<FilterField> transFields = new EntityTypeUtil().getFilterFields(transEntityType);
        MainEntityType recEntityType = EntityMetadataCache.getDataEntityType("cas_recbill");
        List<FilterField> recFields = new EntityTypeUtil().getFilterFields(recEntityType);
        Set<String> fieldSet = new HashSet<>(recFields.size());
        for (FilterField field : recFields) {
            fieldSet.add(field.getSrcFieldKey());
        }
        Set<String> hasSetValue = new HashSet<>(transFields.size());
        String itemPayer = "";
        for (FilterField transField : transFields) {
            if (!transField.getFullFieldName().startsWith("entry") && !transField.getFullFieldName().startsWith("infoentry")) {
                String fieldName = transField.getSrcFieldKey();
                IDataEntityProperty fieldProp = transField.getSrcFieldProp();
                // skip excluded fields and date/audit properties, except bizdate and exratedate
                if ((removeFields().contains(fieldName) || hasSetValue.contains(fieldName)
                        || (fieldProp instanceof DateProp) || (fieldProp instanceof TimeProp) || (fieldProp instanceof DateTimeProp)
                        || (fieldProp instanceof ModifyDateProp) || (fieldProp instanceof CreateDateProp)
                        || (fieldProp instanceof CreaterProp) || (fieldProp instanceof ModifierProp))
                        && !"bizdate".equals(fieldName) && !fieldName.equals("exratedate")) {
                    continue;
                }
                if (fieldSet.contains(fieldName) && !"biztype".equals(fieldName)
                        && firstBill.containsProperty(fieldName) && recChgBill.containsProperty(fieldName)
                        && !"transbillid".equals(fieldName)) {
                    firstBill.set(fieldName, recChgBill.get(fieldName));
                    hasSetValue.add(fieldName);
                }
                if ("payer".equals(fieldName)) {
                    itemPayer = firstBill.getString("payer");
                }
            }
        }
        if (CasHelper.isNotEmpty(itemPayer)) {
            firstBill.set("itempayer", itemPayer);
        }
        DynamicObjectCollection recChgEntrys = recChgBill.getDynamicObjectCollection("entry");
        // Setting entry to null empties the collection; every entry is then rebuilt from the
        // change bill, so new entries carry no link to the source bill's entry ids.
        firstBill.set("entry", null);
        DynamicObjectCollection recFirstEntrys = firstBill.getDynamicObjectCollection("entry");
        Set<String> chgFields = EntityPropertyHelper.getEntryPropertys("cas_recbill_change",
                "entry.");
        Set<String> changeFields = EntityPropertyHelper.getEntryPropertys("cas_recbill",
                "entry.");
        recChgEntrys.forEach(entry -> {
            DynamicObject newEntry = recFirstEntrys.addNew();
            for (String chgField : chgFields) {
                if (changeFields.contains(chgField)) {
                    newEntry.set(chgField, entry.get(chgField));
                }
            }
        });
        this.copyDraftInfos(recChgBill, firstBill);

        firstBill.set("hotaccount", " ");
        firstBill.set("billstatus", "A");
        OperateOption option = OperateOption.create();
        // customsign is passed to the save operation as a variable with the value
        // "cas_recbill_copy".
        option.setVariableValue("customsign", "cas_recbill_copy");
        OperateServiceHelper.execOperate("save",
                "cas_recbill", new DynamicObject[]{firstBill}, option);

    }

    /**
     * Rebuilds recBill's draftbill multi-base-data and cas_draftinfo rows from the change bill. A
     * bill type without a cas_draftinfo property is left untouched, draftbill included.
     */
    private void copyDraftInfos(DynamicObject recChgBill, DynamicObject recBill) {
        DynamicObjectType recEntityType = recBill.getDynamicObjectType();
        DynamicProperty casDraftinfo = recEntityType.getProperty("cas_draftinfo");
        if (casDraftinfo == null) {
            return;
        }
        DynamicObjectType draftinfoType = ((DynamicCollectionProperty) (Object) casDraftinfo).getDynamicCollectionItemPropertyType();
        // The new collection is parented to recBill and fully replaces the old rows at the end.
        DynamicObjectCollection newRecBillDraftEntrys = new DynamicObjectCollection(draftinfoType, recBill);

        DynamicObjectCollection chgDraftBills = recChgBill.getDynamicObjectCollection("draftbill");

        DynamicObjectCollection draftDataColl;
        if (EmptyUtil.isNoEmpty(chgDraftBills)) {
            DynamicObject[] drafts = chgDraftBills.stream().map(d -> d.getDynamicObject("fbasedataid")).toArray(DynamicObject[]::new);
            // Builds the draftbill value from the change bill's referenced drafts.
            draftDataColl = MultiBaseDataHelper.generateMultiPropValue(recBill, "draftbill", drafts);

            DynamicObjectCollection recChgDraftEntrys = recChgBill.getDynamicObjectCollection("cas_draftinfo");
            // copy every cas_draftinfo row, clearing its id
            List<IDataEntityProperty> properties = draftinfoType.getJsonSerializerProperties();
            for (DynamicObject recChgDraftEntry : recChgDraftEntrys) {
                DynamicObject newDraftObj = new DynamicObject(draftinfoType);
                for (IDataEntityProperty property : properties) {
                    newDraftObj.set(property.getName(), recChgDraftEntry.get(property.getName()));
                }
                // The id is cleared so each copied row gets a new id instead of reusing the change
                // bill's row id.
                newDraftObj.set("id", null);

                newRecBillDraftEntrys.add(newDraftObj);
            }
        } else {
            // No drafts on the change bill clears both draftbill and cas_draftinfo on the receipt
            // bill.
            draftDataColl = MultiBaseDataHelper.generateMultiPropValue(recBill, "draftbill", new DynamicObject[]{});
        }


        recBill.set("draftbill", draftDataColl);
        recBill.set("cas_draftinfo", newRecBillDraftEntrys);

    }

    /**
     * Brings a paid receipt bill's cash or bank journal into line with the bill: settlement
     * fields, dates, counterparty and one journal entry per bill entry.
     */
    public void updateJournal(DynamicObject bill) {
        // Only bills in the paid status have journals to update; any other status returns at once.
        if (!BillStatusEnum.PAY.getValue().equals(bill.getString("billstatus"))) {
            return;
        }
        DynamicObject[] journals = null;
        QFilter filters = new QFilter("sourcebilltype", "=", "cas_recbill")
                .and("sourcebillid", "=", bill.getPkValue());
        // A bank account takes precedence over a cash account. With neither set, no journal is
        // loaded and the method returns.
        if (bill.getDynamicObject("accountbank") != null) {
            // For the bank journal, every property the helper lists for cas_bankjournal is loaded,
            // with an empty prefix.
            journals = BusinessDataServiceHelper.load("cas_bankjournal",
                    String.join(",", EntityPropertyHelper.getEntryPropertys("cas_bankjournal", "")),
                    new QFilter[]{filters});
        } else if (bill.getDynamicObject("accountcash") != null) {
            journals = BusinessDataServiceHelper.load("cas_cashjournal",
                    "id,settlementtype,settlementnumber,direction,bizdate,bookdate,oppunit,oppacctnumber,oppbank,org," +
                            "accountbank,entry.e_amount,entry.e_localamount,entry.e_fundflowitem"
                    , new QFilter[]{filters});
        }
        if (journals == null) {
            return;
        }

        for (DynamicObject journal : journals) {
            journal.set("settlementtype", bill.get("settletype"));
            journal.set("settlementnumber", bill.get("settletnumber"));
            journal.set("bizdate", bill.get("bizdate"));
            // The cs104 parameter is read per journal for the bill's organisation; only the value
            // 1 also moves bookdate to the bill's bizdate.
            int CS104 = SystemParameterHelper.getParameterInteger(bill.getDynamicObject("org").getLong("id"), "cs104");
            if (1 == CS104) {
                journal.set("bookdate", bill.get("bizdate"));
            }
            journal.set("oppunit", bill.get("payername"));
            journal.set("oppacctnumber", bill.get("payeracctbanknum"));
            // Uses the payer bank base data's name when set, otherwise the free-text
            // payerbankname.
            DynamicObject payerBank = bill.getDynamicObject("f7_payerbank");
            if (payerBank != null) {
                journal.set("oppbank", payerBank.getString("name"));
            } else {
                journal.set("oppbank", bill.getString("payerbankname"));
            }
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            DynamicObjectCollection journalEntrys = journal.getDynamicObjectCollection("entry");
            // Journal entries are rebuilt rather than matched. A bill with two entries yields two
            // journal entries, carrying e_actamt and e_localamt as amount and local amount.
            journalEntrys.clear();
            for (int i = 0; i < entry.size(); i++) {
                DynamicObject journalEntry = journalEntrys.addNew();
                DynamicObject recentryInfo = entry.get(i);
                journalEntry.set("e_amount", recentryInfo.getBigDecimal("e_actamt"));
                journalEntry.set("e_localamount", recentryInfo.getBigDecimal("e_localamt"));
                journalEntry.set("e_fundflowitem", recentryInfo.getDynamicObject("e_fundflowitem"));
            }
        }
        SaveServiceHelper.save(journals);
        // Runs after the save, on the same saved journal objects.
        CasBankJournalHelper.updateBillValue(journals);
    }

    /**
     * Header keys never copied from change bill to receipt bill. A new set is built on each call,
     * including once per field inside the copy loops.
     */
    public Set<String> removeFields() {
        Set<String> sets = new HashSet<>();
        sets.add("billno");
        sets.add("billstatus");
        sets.add("sourcebillid");
        sets.add("sourcebilltype");
        sets.add("sourcebillnumber");
        sets.add("auditor");
        sets.add("contractnumber");
        sets.add("recamount");
        sets.add("category");
        sets.add("settleremark");
        sets.add("isvoucher");
        sets.add("isorgsdivide");
        sets.add("issupplecontract");
        sets.add("vouchernum");
        sets.add("hotaccount");
        sets.add("isunclaim");
        return sets;
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        dealChangeData(e.getDataEntities(), oldRecBilList, recBilList);
        if (EmptyUtil.isNoEmpty(oldRecBilList)) {
            RecClaimBillHelper.writeBackTransDetail(oldRecBilList.toArray(new DynamicObject[0]), false);
        }
    }

    /**
     * Registers an "ar" event for each non-hot change whose source bill is now paid. It then
     * reverses the sale/contract conversion for the old snapshots and re-applies it to the
     * reloaded changed bills.
     */
    private void dealChangeData(DynamicObject[] changeBills, List<DynamicObject> oldRecBilList, List<DynamicObject> recBilList) {
        List<DynamicObject> recBillChangeList = new ArrayList<>(10);
        List<Long> recBillIdList = new ArrayList<>(10);
        Map<Long, String> recBillMap = new HashMap<>(8);
        for (DynamicObject recbill : changeBills) {
            // Reads hotaccount from the operation's prepared entities; only changes with an empty
            // value take part in the events.
            if (EmptyUtil.isEmpty(recbill.getString("hotaccount"))) {
                recBillChangeList.add(recbill);
                recBillIdList.add(recbill.getLong("sourcebillid"));
            }
        }
        // One query fetches the current status of every affected source bill, which is saved by
        // this point.
        QFilter qFilter = new QFilter("id", "in", recBillIdList);
        DynamicObjectCollection recbills = QueryServiceHelper.query("cas_recbill", "id,billstatus", new QFilter[]{qFilter});
        for (DynamicObject recbill : recbills) {
            recBillMap.put(recbill.getLong("id"), recbill.getString("billstatus"));
        }
        // Opens an asynchronous global session on the cas route under this name, and registers
        // events into it below.
        ECGlobalSession.begin("ar_recbillchangedaudit", DBRoute.of("cas"), true);
        ECGlobalSession.setAsync(true);
        for (DynamicObject recbillChange : recBillChangeList) {
            String billstatus = recBillMap.get(recbillChange.getLong("sourcebillid"));
            if (BillStatusEnum.PAY.getValue().equals(billstatus)) {
                CommonParam param = new CommonParam();
                // Each paid source bill gets its own event holding a one-element id list and the
                // change bill's id.
                param.put("recBillIdList", Collections.singletonList(recbillChange.getLong("sourcebillid")));
                param.put("recChangedBillId ", recbillChange.getLong("id"));
                ECGlobalSession.register("fi", "ar", "RecBillChangedEC", param);
            }
        }
        // Converts the old snapshots with false first, then the reloaded new versions with true.
        RecSaleServiceHelper.convertSaleAndContract(oldRecBilList.toArray(new DynamicObject[0]), false);
        // Only the normal-path bills are reloaded, by id, so the conversion sees their saved
        // values.
        Object[] ids = recBilList.stream().map(o1 -> o1.getPkValue()).toArray();

        DynamicObject[] newRecBills = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("cas_recbill"));
        RecSaleServiceHelper.convertSaleAndContract(newRecBills, true);

    }


}
