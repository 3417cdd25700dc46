/*
 * A form plugin that, once data is bound, reads custom parameters from the form's show parameter
 * and opens the matching pages. Transaction detail ids open either one bill or a filtered list.
 * Receipt ids and receipt numbers are resolved through the bei viewreceipt business service into
 * preview URLs or error messages, and a sorted receipt id list is resolved into one PDF URL. Each
 * of the three branches is checked on its own, so one call can open pages from several of them.
 * Receipt previews open directly as a URL when there is no main view, and otherwise as a
 * cas_printview tab.
 */
package kd.fi.cas.formplugin.workbench;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cas.consts.ResultRpc;
import kd.fi.cas.helper.CasHelper;

public class MulitEdit extends AbstractFormPlugin implements TreeNodeClickListener {
    private static Log logger = LogFactory.getLog(MulitEdit.class);

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object receiptID = formShowParameter.getCustomParam("receiptID");
        String detailIds = (String) formShowParameter.getCustomParam("detailIds");
        String receiptNo = (String) formShowParameter.getCustomParam("receiptNo");
        String sortreceiptids = (String) formShowParameter.getCustomParam("sortreceiptids");
        logger.info("对账标识码receiptID={},交易明细detailIds={},电子回单号receiptNo={}", receiptID, detailIds, receiptNo);
        // detailIds is a JSON array string; it is parsed into a set for counting and filtering,
        // and the raw string is also passed on for sorting the list.
        if (CasHelper.isNotEmpty(detailIds)) {
            String entityName = (String) formShowParameter.getCustomParam("entityName");
            HashSet<Long> hashSet = JSON.parseObject(detailIds, HashSet.class);
            // A blank entityName falls back to the bei_transdetail entity.
            if (StringUtils.isNotBlank(entityName)) {
                this.showBill(hashSet, detailIds, entityName);
            } else {
                this.showBill(hashSet, detailIds, "bei_transdetail");
            }


        }
        if (CasHelper.isNotEmpty(receiptID) || CasHelper.isNotEmpty(receiptNo)) {
            this.showReceiptForm((String) receiptID, receiptNo);
        }
        if (CasHelper.isNotEmpty(sortreceiptids)) {
            showReceiptForm(sortreceiptids);
        }

    }

    /**
     * Sends the parsed JSON array, together with this page id, to getReceiptPdfUrl and logs the
     * elapsed time. The page opens only when the service returns a non-null result.
     */
    private void showReceiptForm(String sortReceiptIds) {
        List<Object> bankcheckflagList = JSON.parseObject(sortReceiptIds, ArrayList.class);
        logger.info("调用bei获取电子回单预览链接微服务");
        long start = System.currentTimeMillis();
        Object result = DispatchServiceHelper.invokeBizService("tmc", "bei", "viewreceipt",
                "getReceiptPdfUrl", new Object[]{this.getView().getPageId(), bankcheckflagList.toArray()});
        logger.info("联查回单step4，调用bei获取电子回单预览链接微服务耗时："
                + (System.currentTimeMillis() - start) + "ms");
        if (result != null) {
            openForm(getView(), result.toString());
        }
    }

    /*
     * 打开回单表单
     * */
    private void openForm(IFormView view, String pdfUrl) {
        IFormView mainView = view.getMainView();
        if (mainView == null) {
            view.openUrl(pdfUrl);
        } else {
            FormShowParameter parm = buildParameter(pdfUrl);
            parm.setCaption(ResManager.loadKDString("联查回单", "ViewReceiptService_0", "tmc-bei-business", new Object[0]));
            view.showForm(parm);
            view.sendFormAction(view.getViewNoPlugin(view.getFormShowParameter().getParentPageId()));
        }
    }

    /**
     * receiptID is a comma-separated string and receiptNo is a JSON array, and empty entries are
     * dropped from both, so "a,,b" yields [a, b]. Each non-empty group makes its own service call
     * (getElec for ids, getElecByReceiptno for numbers). Each returned string is parsed as a
     * ResultRpc, which either opens a page or adds a message.
     */
    private void showReceiptForm(String receiptID, String receiptNo) {
        String[] receiptIdArray = new String[0];
        String[] receiptNoArray = new String[0];
        if (receiptID != null) {
            receiptIdArray = receiptID.split(",");
        }
        if (CasHelper.isNotEmpty(receiptNo)) {
            List<String> receiptNoList = JSON.parseObject(receiptNo, ArrayList.class);
            receiptNoArray = receiptNoList.toArray(new String[0]);
        }
        List<Object> receiptNoList = new ArrayList<>(0);
        List<Object> bankcheckflagList = new ArrayList<>(0);
        for (String id : receiptIdArray) {
            if (StringUtils.isNotEmpty(id)) {
                bankcheckflagList.add(id);
            }
        }
        for (String receiptNo_ : receiptNoArray) {
            if (StringUtils.isNotEmpty(receiptNo_)) {
                receiptNoList.add(receiptNo_);
            }
        }
        List<String> list = new ArrayList<>(0);
        if (bankcheckflagList.size() > 0) {
            list.addAll((Collection<? extends String>) DispatchServiceHelper.invokeBizService("tmc", "bei", "viewreceipt",
                    "getElec", new Object[]{this.getView().getPageId(), bankcheckflagList.toArray()}));
        }
        if (receiptNoList.size() > 0) {
            list.addAll((Collection<? extends String>) DispatchServiceHelper.invokeBizService("tmc", "bei", "viewreceipt",
                    "getElecByReceiptno", new Object[]{this.getView().getPageId(), receiptNoList.toArray()}));
        }
        List<String> result = new ArrayList<>(list.size());
        logger.info("微服务返回信息:{}", list);
        for (String resultRpcStr : list) {
            ResultRpc resultRpc = JSON.parseObject(resultRpcStr, ResultRpc.class);
            this.receiptResult(resultRpc, result);
        }
        // With exactly one message, only a tip is shown. With two or more, a message box shows the
        // count and lists the messages one per line. With none, nothing is shown.
        if (result.size() == 1) {
            this.getView().showTipNotification(result.get(0));
            return;
        }
        if (result.size() > 1) {
            StringBuilder errorSb = new StringBuilder();
            for (String msg : result) {
                errorSb.append(msg);
                errorSb.append('\n');
            }
            this.getView().showMessage(String.format(ResManager.loadKDString("此代发单数据联查不到的回单数据共有：%s条。", "MulitEdit_0", "fi-cas-formplugin", new Object[0]), result.size()), errorSb.toString(), MessageTypes.Default);
        }
    }

    /**
     * openType 2 collects the service message for the caller to show. openType 0 opens the
     * returned URL in the same way as openForm. Any other type, and a null result, are ignored.
     */
    private void receiptResult(ResultRpc resultRpc, List<String> result) {
        if (resultRpc != null) {
            IFormView view = this.getView();
            int openType = resultRpc.getOpenType();
            if (openType == 2) {
                result.add(resultRpc.getMsg());
            } else if (openType == 0) {
                String url = resultRpc.getUrl();
                IFormView mainView = view.getMainView();
                if (mainView == null) {
                    view.openUrl(url);
                } else {
                    FormShowParameter parm = buildParameter(url);
                    parm.setCaption(ResManager.loadKDString("联查回单", "ViewReceiptService_0", "tmc-bei-business", new Object[0]));
                    view.showForm(parm);
                    view.sendFormAction(view.getViewNoPlugin(view.getFormShowParameter().getParentPageId()));
                }
            }
        }
    }


    /**
     * The app id "cas" or "cbei" maps to "cbei", and any other value, null included, maps to
     * "bei". The PDF URL is passed to the cas_printview form as the "src" parameter, and the form
     * opens as a new tab inside the "tabap" container.
     */
    private FormShowParameter buildParameter(String pdfUrl) {
        FormShowParameter para = new FormShowParameter();
        String appId = getView().getFormShowParameter().getAppId();
        if (appId != null && "cas".equals(appId) || "cbei".equals(appId)) {
            appId = "cbei";
        } else {
            appId = "bei";
        }
        para.setAppId(appId);//appid
        para.setFormId("cas_printview");
        para.getOpenStyle().setShowType(ShowType.NewTabPage);
        para.setCustomParam("src", pdfUrl);
        para.getOpenStyle().setTargetKey("tabap");
        return para;
    }


    /**
     * A null or empty set opens nothing. For example, "[101]" opens bill 101 of the given entity
     * directly, while "[101,102]" opens that entity's list filtered by id in the set.
     */
    private void showBill(HashSet<Long> detailIds, String detailIdStr, String entityBeidetail) {
        if (CasHelper.isNotEmpty(detailIds) && detailIds.size() > 0) {
            int size = detailIds.size();
            if (size == 1) {
                BillShowParameter para = new BillShowParameter();
                String appId = getView().getFormShowParameter().getAppId();
                // Uses the same app id mapping as buildParameter, so "cas" and "cbei" open under
                // cbei and everything else under bei.
                if (appId != null && "cas".equals(appId) || "cbei".equals(appId)) {
                    appId = "cbei";
                } else {
                    appId = "bei";
                }
                para.setAppId(appId);//appid
                para.setFormId(entityBeidetail);
                para.setPkId(detailIds.iterator().next());
                para.getOpenStyle().setShowType(ShowType.NewTabPage);
                para.getOpenStyle().setTargetKey("tabap");
                this.getView().showForm(para);
            } else {
                ListShowParameter para = new ListShowParameter();
                String appId = getView().getFormShowParameter().getAppId();
                if (appId != null && "cas".equals(appId) || "cbei".equals(appId)) {
                    appId = "cbei";
                } else {
                    appId = "bei";
                }
                List<QFilter> qFilterArrayList = new ArrayList<>(1);
                qFilterArrayList.add(new QFilter("id", "in", detailIds));
                para.setAppId(appId);//appid
                para.setBillFormId(entityBeidetail);
                para.getListFilterParameter().setQFilters(qFilterArrayList);
                para.getOpenStyle().setShowType(ShowType.NewTabPage);
                // The date, company and bank account default filters are set to blank so that they
                // do not hide the requested rows. The original JSON string is passed as
                // sortdetailids.
                para.setCustomParam("setDefaultFilters", Boolean.TRUE);
                para.setCustomParam("bizdate", "");
                para.setCustomParam("company.id", "");
                para.setCustomParam("accountbank.id", "");
                para.setCustomParam("sortdetailids", detailIdStr);
                para.getOpenStyle().setTargetKey("tabap");
                this.getView().showForm(para);
            }
        }

    }


}
