/*
 * Confirms automatic write-off results stored as cas_autowriteoffresult rows.
 * beforeExecuteOperationTransaction parses the "selectedRowsData" ids, and doConfirmMatchOp loads
 * those rows and builds WriteOffParam items from their entries. It marks each row matched and
 * calls the bei WriteOffService doWriteOff. When the call succeeds, it saves the rows and records
 * the ids as success pks. When it fails, it marks the operation failed with the service's message.
 * beginOperationTransaction runs afterwards and fails the operation whenever no success pks were
 * recorded, which links the two stages.
 */
package kd.fi.cas.opplugin.smartwriteoff;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.IOperationService;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.GenericServiceResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.MatchRelEnum;
import kd.fi.cas.enums.ResultSaveAutoMatchStatus;
import kd.fi.cas.param.WriteOffParam;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.smartwriteoff.ConfirmWriteOffValidator;

/**
 * 确定核销操作插件
 **/
public class ConfirmWriteOffOp extends AbstractOperationServicePlugIn implements IOperationService{
    private static final Log LOGGER = LogFactory.getLog(ConfirmWriteOffOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Registers ConfirmWriteOffValidator so the platform runs it on the selected data for this
        // operation.
        e.addValidator(new ConfirmWriteOffValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // With no option, an empty id array reaches doConfirmMatchOp. Any path that does not set
        // success pks is then failed in beginOperationTransaction.
        String[] selectedPkDatas = {};
        if (getOption().containsVariable("selectedRowsData")) {
            String selectedRowsDatas = getOption().getVariableValue("selectedRowsData");
            selectedPkDatas = selectedRowsDatas.split(",");
        }
        doConfirmMatchOp(selectedPkDatas);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Success pks are set only after a successful write-off call in doConfirmMatchOp. Without
        // them, the transaction stage reports failure.
        if(EmptyUtil.isEmpty(getOperationResult().getSuccessPkIds())){
            getOperationResult().setSuccess(false);
        }
    }

    private void doConfirmMatchOp(String[] selectedPkDatas) {
        List<Object> pkList = new ArrayList<>(selectedPkDatas.length);
        for (int i = 0; i < selectedPkDatas.length; i++) {
            pkList.add(Long.valueOf(selectedPkDatas[i]));
        }
        DynamicObject[] resultObjArr = BusinessDataServiceHelper.load(pkList.toArray(), EntityMetadataCache.getDataEntityType("cas_autowriteoffresult"));
        if (!EmptyUtil.isEmpty(resultObjArr) && resultObjArr.length > 0) {
            List<WriteOffParam> writeOffParamInfoList = new ArrayList<>(resultObjArr.length);
            for (DynamicObject resultObj : resultObjArr) {
                Long ruleEntryId = resultObj.getLong("ruleentry");
                DynamicObject smartmatchDO = resultObj.getDynamicObject("smartmatch");
                String direction = smartmatchDO.getString("direction");
                DynamicObjectCollection smartMatchEntrys = smartmatchDO.getDynamicObjectCollection("entryentity");
                // Stays one-to-one unless a rule entry whose id equals the row's ruleentry
                // supplies its e_matchrel.
                String matchRel = MatchRelEnum.ONE_TO_ONE.getValue();
                for (DynamicObject smartEntry : smartMatchEntrys) {
                    if (smartEntry.getLong("id") == ruleEntryId) {
                        matchRel = smartEntry.getString("e_matchrel");
                    }
                }
                DynamicObjectCollection entryentity = resultObj.getDynamicObjectCollection("entryentity");
                MatchRelEnum matchRelEnum = MatchRelEnum.getByValue(matchRel);
                // Only the one-to-one and one-to-many cases build items. A row with another
                // relation adds nothing but still has its status set below.
                switch (matchRelEnum) {
                    case ONE_TO_ONE:
                    case ONE_TO_MANY:
                        DynamicObject detailEntry = entryentity.get(0);
                        // The batch number of entry 0 is shared by the transaction detail and all
                        // business entries of the row.
                        String batchNo =detailEntry.getString("writebatchno");
                        BigDecimal tradeAmount = detailEntry.getBigDecimal("amount");
                        // Entry 0 is written off as a bei_transdetail_cas bill with entry id 0L.
                        WriteOffParam tradeWriteOffParam = new WriteOffParam(batchNo,"bei_transdetail_cas",detailEntry.getLong("billid"),detailEntry.getString("num"),0L,detailEntry.getDynamicObject("currency").getLong("id") , tradeAmount);
                        writeOffParamInfoList.add(tradeWriteOffParam);
                        for(int i = 1; i < entryentity.size(); i++) {
                            DynamicObject bizEntry = entryentity.get(i);
                            BigDecimal bizAmount = bizEntry.getBigDecimal("amount");
                            // The entry's record value is passed directly as the business bill's
                            // entity key.
                            WriteOffParam bizWriteOffParam = new WriteOffParam(batchNo,bizEntry.getString("record"),bizEntry.getLong("billid"),bizEntry.getString("num"),bizEntry.getLong("billentryid"),bizEntry.getDynamicObject("currency").getLong("id"), bizAmount);
                            writeOffParamInfoList.add(bizWriteOffParam);
                        }
                        break;
                }
                // The matched status is set before the service call, but it is saved only when the
                // call succeeds.
                resultObj.set("matchstatus", ResultSaveAutoMatchStatus.AlMATCH.getValue());
            }
            GenericServiceResult<Map<String,Object>> result = (GenericServiceResult<Map<String,Object>>) DispatchServiceHelper.invokeBizService("tmc", "bei", "WriteOffService"
                    , "doWriteOff", new Object[]{"cas_writeoff","autowriteoff",writeOffParamInfoList});

            if(result.getSuccess()){
                SaveServiceHelper.save(resultObjArr);
                getOperationResult().setSuccessPkIds(pkList);
            }else {
                String erroMessage = result.getMessage();
                // Puts the service's failure message into the localized template shown to the
                // user.
                String message = String.format(ResManager.loadKDString("核销失败，失败原因：%s。", "ConfirmWriteOffOp_0", "fi-cas-opplugin", new Object[0]), erroMessage);
                getOperationResult().setSuccess(false);
                getOperationResult().setMessage(message);
            }
        }
    }
}
