/*
 * Exports payment apply bills to an online-banking file. After the "exportnetbankfile" operation
 * succeeds, a picker of enabled export templates for cas_payapplybill opens if rows are selected.
 * When a template is chosen, the selected bill ids and the template id are serialized and sent to
 * the tmc/fbp eBankFetchValueHelper service. The JSON reply becomes a TXT or Excel temporary file
 * that the view downloads. An operation log then records the total, success and failure counts.
 */
package kd.fi.cas.formplugin.payapply;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.fi.cas.business.ebank.EBankFileCreateAPI;
import kd.fi.cas.business.ebank.impl.EBankExcelFileCreateImpl;
import kd.fi.cas.business.ebank.impl.EBankTxTFileCreateImpl;
import kd.fi.cas.consts.FetchDataReponse;
import kd.fi.cas.consts.FetchDataRequest;
import kd.fi.cas.helper.AppLogHelper;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class PayApplyExportNetBankFilePlugin extends AbstractListPlugin {

    private static Log logger = LogFactory.getLog(PayApplyExportNetBankFilePlugin.class);

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // The export does not run here. This step only opens the template picker once the
        // operation has finished.
        if ("exportnetbankfile".equals(operateKey)) {
            openExportTemplatePage();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent args) {
        super.closedCallBack(args);
        // The selection is read again when any modal closes, so the exported ids are whatever is
        // selected on the list at that moment.
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        if ("payapplyexportnetbankfile_callback".equals(args.getActionId())) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) args.getReturnData();
            // Closing the picker without choosing a template ends the export quietly.
            if (returnData == null || returnData.size() == 0) {
                return;
            }

            // Only the first chosen template is used, and its key is cast straight to Long.
            Long templateId = (Long) returnData.getPrimaryKeyValues()[0];

            prepareExportFile(primaryKeyValues, templateId);
        }

    }

    private void prepareExportFile(Object[] primaryKeyValues, Long templateId) {


        FetchDataRequest requestMsg = new FetchDataRequest();
        requestMsg.setBillNo("cas_payapplybill");
        requestMsg.setTemplateId(templateId);

        // Null keys are dropped, the rest are parsed through toString, and duplicates collapse.
        // For example, ["101", 101L, null] gives {101}.
        Set<Long> selectPayApplyIds = Arrays.stream(primaryKeyValues)
                .filter(Objects::nonNull).map(o -> Long.valueOf(o.toString())).collect(Collectors.toSet());

        requestMsg.setIdSet(selectPayApplyIds);

        String responseMsgJson = null;

        // Any exception from serialization or the remote call is only logged. The response stays
        // null and falls into the notification below.
        try {
            String reqMsgJson = SerializationUtils.toJsonString(requestMsg);
            logger.info(String.format("网银导出接口调用请求报文: %s", reqMsgJson));
            responseMsgJson = (String) DispatchServiceHelper.invokeBizService("tmc", "fbp", "eBankFetchValueHelper", "exportData", new Object[]{reqMsgJson});
        } catch (Exception e) {
            logger.error("调用网银导出接口异常: \n", e);
        }

        // A null or blank reply shows an error and returns before any file or operation log is
        // created.
        if (null == responseMsgJson || responseMsgJson.trim().length() == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("未收到响应报文，无法导出网银文件。", "PayApplyExportNetBankFilePlugin_01", "fi-cas-formplugin", new Object[0]));
            return;
        }

        logger.info(String.format("网银导出接口调用响应报文: %s", responseMsgJson));
        FetchDataReponse responseMsg = (FetchDataReponse) SerializationUtils.fromJsonString(responseMsgJson, FetchDataReponse.class);

        String url = null;
        // The export type picks the writer: "txt" makes a .txt file and "xls" makes a .xlsx file.
        // Any other type leaves url null, so nothing is downloaded but the log is still written.
        if (responseMsg.getHeader().getExportType().equals("txt")) {
            EBankFileCreateAPI fileCreate = new EBankTxTFileCreateImpl(this.getView(), "cas_payapplybill");
            String fileName = fileCreate.getTemporaryFilename("cas_payapplybill", ".txt");
            InputStream txtFileInStream = null;
            try {
                txtFileInStream = fileCreate.createFileContent(responseMsg);
                url = fileCreate.writeTemporaryFile(txtFileInStream, fileName);
            } catch (Exception e) {
                String errMsg = String.format(ResManager.loadKDString("解析响应报文生成 TXT 文件失败：%s。", "InternetBankExport_0", "fi-cas-formplugin", new Object[0]),
                        ExceptionUtils.getStackTrace(e));
                txtFileInStream = fileCreate.createFileContent(errMsg);
                try {
                    url = fileCreate.writeTemporaryFile(txtFileInStream, fileName);
                } catch (IOException ex) {
                    throw new KDBizException(ex.getMessage());
                }
            }
        } else if (responseMsg.getHeader().getExportType().equals("xls")) {
            EBankFileCreateAPI fileCreate = new EBankExcelFileCreateImpl(this.getView(), "cas_payapplybill");
            String fileName = fileCreate.getTemporaryFilename("cas_payapplybill", ".xlsx");
            InputStream txtFileInStream = null;

            try {
                // The extra argument hands the Excel writer a localized title for the exported
                // data.
                txtFileInStream = fileCreate.createFileContent(responseMsg, new Object[]{ResManager.loadKDString("付款单网银导出数据","PayBillExportFilesList_0", "fi-cas-formplugin", new Object[0])});
                url = fileCreate.writeTemporaryFile(txtFileInStream, fileName);
            } catch (Exception e) {
                String errMsg = String.format(ResManager.loadKDString("解析响应报文生成EXCEL 文件失败：%s。", "InternetBankExport_1", "fi-cas-formplugin", new Object[0]), ExceptionUtils.getStackTrace(e));
                txtFileInStream = fileCreate.createFileContent(errMsg);

                try {
                    url = fileCreate.writeTemporaryFile(txtFileInStream, fileName);
                } catch (IOException ex) {
                    throw new KDBizException(ex.getMessage());
                }
            }
        }

        // The download happens only when one of the two branches produced a file.
        if (url != null) {
            this.getView().download(url);
        }

        // 获取导出失败的单据id
        Map<Long, String> failureDatas = responseMsg.getBody().getFailureDatas();

        // 记录操作日志
        MultiLangEnumBridge opDesc = AppLogHelper.buildMultiLangBridge("本次导出共%1$s条，其中成功%2$s条，失败%3$s条。", "PayBillExportFilesList_1", "fi-cas-formplugin");
        // 导出网银文件
        MultiLangEnumBridge opNameBridge = AppLogHelper.buildMultiLangBridge("导出网银文件", "PayBillExportFilesList_2", "fi-cas-formplugin");
        // Total is the number of selected keys, success is total minus the failures, and failure
        // is the size of the failure map. For example, 5 selected with 2 failures logs 5, 3 and 2.
        // The log is recorded against the current org.
        AppLogInfo appLogInfo = AppLogHelper.createAppLog("cas_payapplybill", RequestContext.get().getOrgId(), "exportnetbankfile", opNameBridge, opDesc, new Object[]{primaryKeyValues.length, primaryKeyValues.length - failureDatas.size(), failureDatas.size()});
        LogServiceHelper.addLog(appLogInfo);
    }

    private void openExportTemplatePage() {
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();

        // With no selection the picker is never opened and no message is shown.
        if (null == selectedRows || selectedRows.size() <= 0) {
            return;
        }

        ListShowParameter lsp = ShowFormHelper.createShowListForm("fbd_export_template", false);
        List<QFilter> filters = lsp.getListFilterParameter().getQFilters();
        // The picker lists only templates bound to cas_payapplybill with enable = "1". The filter
        // is added only if the parameter already holds a filter list.
        QFilter qf = new QFilter("bizobject.number", "=", "cas_payapplybill");
        qf.and(new QFilter("enable", "=", "1"));
        if (null != filters) {
            filters.add(qf);
        }

        // This action id is the one closedCallBack checks before reading the chosen template.
        CloseCallBack callBack = new CloseCallBack(this, "payapplyexportnetbankfile_callback");
        lsp.setCloseCallBack(callBack);
        this.getView().showForm(lsp);
    }

    public void showErrorMessage(List<String> errMsgs, String title) {
        String errMsg = null;
        // Several messages are joined with newlines into one titled dialog. A single message shows
        // as an error notification without the title. An empty list shows nothing.
        if (errMsgs.size() > 1) {
            this.getView().showMessage(title, errMsgs.stream().reduce((a, b) -> a + '\n' + b).orElseGet(() -> ""), MessageTypes.Default);
            return;
        }

        if (errMsgs.size() == 1) {
            errMsg = errMsgs.get(0);
            this.getView().showErrorNotification(errMsg);
            return;
        }
    }
}
