/*
 * Loads electronic bank receipt records (entity bei_elecreceipt) and shows them to the user from a
 * form view. openReceiptById loads receipts by primary key. The deprecated viewReceipt finds them
 * either by the receipt numbers of linked downstream details or by the direct-connect check flags
 * on the bill's bankcheckentity rows. Both pass the array to showReceipt, which looks at the first
 * receipt's fileflag: a stored file is shown by its URL, otherwise a print template chosen by
 * getTemplateForm renders the receipts into a PDF. openForm then opens the URL directly, or in a
 * print preview tab of the parent view when a main view exists.
 */
package kd.fi.cas.business.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.UrlServiceForEreceipt;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.url.UrlService;
import kd.fi.cas.business.opservice.helper.HandLinkBillHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

public class ViewReceiptService {
    private static Log logger = LogFactory.getLog(ViewReceiptService.class);
    /**
     * Unlike viewReceipt, a null or empty result returns silently without a notification, and no
     * fileserverurl filter is applied, so every loaded receipt reaches showReceipt.
     */
    public void openReceiptById(IFormView view, Object[] pks) {
        QFilter billFilter = new QFilter("id", "in",pks);
        DynamicObject[] receipts = BusinessDataServiceHelper.load("bei_elecreceipt", "id,bank,fileflag,filepath,bustype,bankcheckflag,fileserverurl,tcpurl,uploadfilename,username,password", new QFilter[]{billFilter});
        if (receipts == null || receipts.length == 0) {
            return;//暂无电子回单记录。
        }else {
            showReceipt(view, receipts);
        }

    }
    @SdkDeprecated
    public void viewReceipt(IFormView view, String entityName, Object billId) {
        // 根据单据类型查找直联的回单号，合并到查询条件
        DynamicObject[] receipts = new DynamicObject[0];
        // Only the check flag fields are loaded; obj is also handed to HandLinkBillHelper in the
        // downstream branch. billId must be a Long, since it is cast below.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(billId, entityName, "bankcheckflag,bankcheckentity.ebankcheckflag");
        Set<Long> botpRtansDetails = HandLinkBillHelper.getBotpRtansDetails((Long) billId, entityName);
        // When downstream details exist, receipts are matched by receipt number; otherwise they
        // are matched by the bill's ebankcheckflag values. Both queries drop receipts whose
        // fileserverurl is null or a single space.
        if(botpRtansDetails != null && botpRtansDetails.size() > 0){  //如果有下游单据再查回单表
            List<String> receiptNoByDetails = HandLinkBillHelper.getReceiptNoByDetails(obj, entityName);
            receipts = BusinessDataServiceHelper.load("bei_elecreceipt", "id,bank,fileflag,filepath,bustype,bankcheckflag,receiptno,fileserverurl,tcpurl,uploadfilename,username,password",
                    new QFilter[] { new QFilter("receiptno", "in", receiptNoByDetails), new QFilter("fileserverurl", "!=", " "), QFilter.isNotNull("fileserverurl") });
        }else{
            // Entries with an empty flag are skipped, so if no entry has a flag the in-filter gets
            // an empty array.
            List<String> bankCheckList = new ArrayList<>(10);
            DynamicObjectCollection bankCheckEntity = obj.getDynamicObjectCollection("bankcheckentity");
            for (DynamicObject entry : bankCheckEntity) {
                String eBankCheckFlag = entry.getString("ebankcheckflag");//只查直连时的相关字段
                if (!EmptyUtil.isEmpty(eBankCheckFlag)) {
                    bankCheckList.add(eBankCheckFlag);
                }
            }
            receipts = BusinessDataServiceHelper.load("bei_elecreceipt", "id,bank,fileflag,filepath,bustype,bankcheckflag,fileserverurl,tcpurl,uploadfilename,username,password",
                    new QFilter[] { new QFilter("bankcheckflag", "in", bankCheckList.toArray()), new QFilter("fileserverurl", "!=", " "), QFilter.isNotNull("fileserverurl") });

        }
        // With no matching receipt the user sees a tip notification instead of a viewer.
        if(receipts.length > 0){
            showReceipt(view, receipts);
        }else{
            view.showTipNotification(ResManager.loadKDString("暂无电子回单记录。", "ViewReceiptService_0", "fi-cas-business",new Object[0]));
        }
    }

    /**
     *获取模板ID
     * @param receipt
     * @return
     */
    private String getTemplateForm(DynamicObject receipt){
        DynamicObject bank = receipt.getDynamicObject("bank");
        String bustype = receipt.getString("bustype");
        // Without a bank no template can be found, and the caller then shows a missing-template
        // notice.
        if (bank == null){
            return null;
        }
        // Template settings (cas_settemp) are searched for the receipt's bank and, if it has one,
        // its parent bank. One match is used directly. With several matches, the first whose
        // remark equals the receipt's bustype wins, then the first marked isdefault, otherwise
        // null. Example: A (blank remark, default) and B (remark equal to bustype) gives B, even
        // though A is the default.
        QFilter filter = new QFilter("finorg","=",bank.getPkValue());
        DynamicObject parentBank = bank.getDynamicObject("parent");
        if (parentBank != null){
            filter.or("finorg","=",parentBank.getPkValue());
        }
        DynamicObject[] settemps = BusinessDataServiceHelper.load("cas_settemp", "id,finorg,template,isdefault,remark", filter.toArray());
        String templateFormId = null;
        if (settemps.length == 1){
           templateFormId = settemps[0].getString("template.number");
        }else if (settemps.length > 1){
            for (DynamicObject settemp : settemps) {
                String remark = settemp.getString("remark");
                if (!StringUtils.isBlank(remark) && !StringUtils.isBlank(bustype) && bustype.equals(remark)){
                    templateFormId = settemp.getString("template.number");
                    break;
                }
            }
            if (templateFormId == null){
                for (DynamicObject settemp : settemps) {
                    boolean isDefault = settemp.getBoolean("isdefault");
                    if (isDefault){
                        templateFormId = settemp.getString("template.number");
                        break;
                    }
                }
            }
        }
        return templateFormId;
    }

    /**
     * Targets the platform print preview form in a new main tab and passes the URL to it as the
     * custom parameter src.
     */
    private FormShowParameter buildParameter(String pdfUrl) {
        FormShowParameter para = new FormShowParameter();
        para.setFormId("bos_printpreview");
        // 自定义预览pdf方式
        para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 传入pdf地址进入打印预览页面
        para.setCustomParam("src", pdfUrl);
        return para;
    }

    /**
     *打开回单窗口
     * @param view
     * @param receipts
     */
    private void showReceipt(IFormView view,DynamicObject[] receipts){
        String pdfUrl = null;
        // The keys of all receipts are collected, but they are only used in the template branch,
        // where every receipt is rendered into one PDF.
        Object[] pks = new Object[receipts.length];
        for (int i = 0; i < receipts.length; i++){
            pks[i] = receipts[i].getPkValue();
        }
        // Only the first receipt's fileflag picks the branch, and in the file branch only that
        // first receipt is shown.
        if (receipts[0].getBoolean("fileflag")){ //电子回单文件，直接显示
            DynamicObject receipt = receipts[0];
            String uploadfilename = receipt.getString("uploadfilename");
            logger.info("设置tcpUrl:{},fileserverurl:{},username:{},uploadfilename:{} ", receipt.getString("tcpurl"),receipt.getString("fileserverurl")
                    ,receipt.getString("username"),uploadfilename);
            // A file name ending in pdf gets an e-receipt URL and goes to the preview. Any other
            // file gets an image URL, is shown in a picture viewer, and is also passed to
            // openForm.
            if(uploadfilename.endsWith("pdf")){
                // 获取附件的访问url
                pdfUrl = UrlServiceForEreceipt.getEreceiptFullUrl(uploadfilename);
                logger.info("PDF文件类型回单生成的url：" + pdfUrl);
                openForm(view, pdfUrl);
            }else{
                // 获取附件的访问url
               pdfUrl = UrlService.getImageFullUrl(uploadfilename);
              logger.info("其他文件类型回单生成的url：" + pdfUrl);
              String[] urls = new String[1];
              urls[0] = pdfUrl;
              view.showPictureView(urls, 1);
              openForm(view, pdfUrl);
            }
        }else{
            //查询模板
            String templateFormId = getTemplateForm(receipts[0]);
            if (templateFormId == null){
                view.showTipNotification(ResManager.loadKDString("关联的电子回单暂无指定的套打模板。", "ViewReceiptService_1", "fi-cas-business", new Object[] {}));
            }else{
                // The PDF URL is built under the current page id from the chosen template and the
                // keys of all receipts.
                pdfUrl = PrintServiceHelper.createPdfUrl(view.getPageId(), "bei_elecreceipt", templateFormId, pks);
                openForm(view, pdfUrl);
            }
        }
    }
    private void openForm(IFormView view,String pdfUrl){
        // Without a main view the URL is opened directly. Otherwise the preview form is shown
        // through the parent view, and sendFormAction is then called with that parent view.
        IFormView mainView = view.getMainView();
        if(mainView == null){
            view.openUrl(pdfUrl);
        }else{
            FormShowParameter parm = buildParameter(pdfUrl);
            parm.setCaption(ResManager.loadKDString("联查回单","ViewReceiptService_2","fi-cas-business",new Object[] {}));
            view.getParentView().showForm(parm);
            view.sendFormAction(view.getParentView());
        }
    }
}
