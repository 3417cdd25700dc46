/*
 * Validates and converts receiving bills in batches before they are saved. Batch mode is always
 * forced, and the batch size is read on each request from the enabled cas_extend_config entry
 * "fi.cas.import.recbill.batchsize". beforeSave hands the rows to check, which builds a
 * ReceivingBillImportServiceNew over the rows, logger and context options. check runs the
 * organisation and per-row header checks, payer lookups, text and status checks, amount
 * calculation, header sums and the zero-amount check. It then removes rows flagged as errors from
 * the list. Any exception there aborts the whole batch as a KDException with the systemError code.
 */
package kd.fi.cas.formplugin.importplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.consts.ReceivingBillModel;
import kd.fi.cas.formplugin.importplugin.importservice.ReceivingBillImportServiceNew;

public class ReceivingBillImportNew extends BatchImportPlugin {
    private static final Log log = LogFactory.getLog(ReceivingBillImportNew.class);
    /**
     * Recreated in every check call, so it holds only the batch currently being saved.
     */
    private ReceivingBillImportServiceNew impService;
    /**
     * A configured size is used only if it is strictly greater than this; 1000 itself falls back
     * to the default.
     */
    private int BATCHSIZE_MIN = 1000;
    /**
     * Returned when the config entry is missing or disabled, is not a number, or is not above the
     * minimum.
     */
    private int BATCHSIZE_DEFAULT = 8000;

    @Override
    protected boolean isForceBatch() {
        return true;
    }

    //批量大小从扩展配置读取
    @Override
    protected int getBatchImportSize() {
        return getBatchSize();
    }

    /**
     * 导入校验并转换字段数据
     **/
    @Override
    protected void beforeSave(List<ImportBillData> rowdatas, ImportLogger logger) {
        super.beforeSave(rowdatas, logger);

        log.info("ReceivingBillImportNew.beforeSave.rowdatas:{}", rowdatas.size());

        // 导入校验逻辑
        check(rowdatas, logger);
    }

    private void check(List<ImportBillData> rowdatas, ImportLogger logger) {
        // The service gets the same row list that later steps mutate, plus the import options from
        // the plugin context.
        impService = new ReceivingBillImportServiceNew(rowdatas, logger, ctx.getOption());
        try {
            billChecks(rowdatas, logger);
            impService.queryCheck(rowdatas, logger);
            impService.setPayerInfo(rowdatas, logger);
            impService.setPayerBankInfo(rowdatas, logger);
            impService.checkTextLength(rowdatas, logger);
            impService.checkBillStatusByKeyFields(rowdatas, logger);

            //计算金额
            impService.doAmt(rowdatas, logger);

            //汇总主表金额信息
            impService.toSumAmt(rowdatas);

            // Both header sums and the zero check run after doAmt, so they see the amounts it
            // computed.
            impService.isZeroReceiving(rowdatas, logger);

            //把需要移除的错误数据 移除
            impService.removeErrRows(rowdatas);

        } catch (Exception exc) {
            // Unlike per-row errors logged by the service, an exception here fails the whole
            // batch.
            throw new KDException(exc, BosErrorCode.systemError);
        }
    }

    /**
     * Organisation and exchange-rate checks take the whole list, while the field checks run row by
     * row in between.
     */
    private void billChecks(List<ImportBillData> rowdatas, ImportLogger logger) throws Exception {
        impService.checkOrg(rowdatas,logger);
        for (ImportBillData rowdata : rowdatas) {
            // Rows already marked as errors, for example by checkOrg, skip the remaining field
            // checks.
            JSONObject data = rowdata.getData();
            //存在错误，则忽略后续校验
            if (impService.isErrRow(rowdata)) {continue;}
            //业务日期
            impService.checkNull(rowdata,logger,data, "bizdate", ResManager.loadKDString("业务日期", "ReceivingBillImport_0", "fi-cas-formplugin"));
            impService.checkF7(rowdata,logger,data, "receivingtype", ResManager.loadKDString("收款类型", "ReceivingBillImport_1", "fi-cas-formplugin"), true, null);
            impService.checkEnum(rowdata,logger,data, "payertype", ResManager.loadKDString("付款人类型", "ReceivingBillImport_2", "fi-cas-formplugin"), false, ReceivingBillModel.HEAD_ENUMS_PAYERTYPE, null);
            //本位币，默认人名币
            impService.checkF7(rowdata,logger,data, "basecurrency", ResManager.loadKDString("本位币", "ReceivingBillImport_3", "fi-cas-formplugin"), true, "CNY");
            //业务类型（单据类型/明细业务类型)
            impService.checkEnum(rowdata,logger,data, "biztype", ResManager.loadKDString("单据类型", "ReceivingBillImport_4", "fi-cas-formplugin"), false, ReceivingBillModel.HEAD_ENUMS_BIZTYPE, null);
        }
        //汇率
        impService.checkExchangeRate(rowdatas,logger);

    }

    private int getBatchSize() {
        try {
            QFilter batchSize = new QFilter("number", "=", "fi.cas.import.recbill.batchsize");
            QFilter enable = new QFilter("enable", "=", "1");
            // Looks up only an enabled entry with that number, reading just its configvalue from
            // cache.
            DynamicObject batchDy = BusinessDataServiceHelper.loadSingleFromCache("cas_extend_config", "configvalue", new QFilter[] {batchSize, enable});
            if (batchDy != null) {
                // Example: "5000" gives 5000, "800" gives the default 8000, and "abc" throws
                // NumberFormatException, which the catch turns into 8000.
                int batch = Integer.parseInt(batchDy.getString("configvalue").trim());
                if (batch > BATCHSIZE_MIN) {
                    return batch;
                }
            }
        } catch (Exception e) {
            return BATCHSIZE_DEFAULT;
        }
        return BATCHSIZE_DEFAULT;
    }
}
