/*
 * When its form opens, reads the "billFormId" and "billId" custom parameters and, if billId is not
 * blank, opens that bill read-only in a new tab inside "tabbills".
 */
package kd.fi.cas.formplugin.xnyos;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 出纳小应用侧 单据跳转功能插件
 */
public class CasTenantSSOEdit extends AbstractFormPlugin {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String billFormId = (String) this.getView().getFormShowParameter().getCustomParam("billFormId");
        String billId = (String) this.getView().getFormShowParameter().getCustomParam("billId");
        if (!StringUtils.isBlank(billId)) {
            // billId must be numeric text, otherwise Long.parseLong throws; billFormId is passed
            // on without any check.
            BillShowParameter showParameter = createBillShowParameter(billFormId, Long.parseLong(billId));
            if (showParameter != null) {
                this.getView().showForm(showParameter);
            }
        }
    }


    /**
     * 功能描述：生成单据showParameter
     *
     * @param entityNumber
     * @param billId
     * @return
     */
    private BillShowParameter createBillShowParameter(String entityNumber, Long billId) {

        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(entityNumber);
        //忽略单据类型授权规则
        showParameter.getCustomParams().put("isIgnoreLicense", true);
        showParameter.setPkId(billId);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
        showParameter.getOpenStyle().setTargetKey("tabbills");
        // The callback action id is the entity number, so when the bill closes this plugin can
        // tell which form it was.
        CloseCallBack closeCallBack = new CloseCallBack(this, entityNumber);
        showParameter.setCloseCallBack(closeCallBack);
        // The bill is opened with rights already marked as granted.
        showParameter.setHasRight(true);
        return showParameter;
    }
}
