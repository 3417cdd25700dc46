/*
 * Customizes the transfer application list in two modes, chosen by
 * CasPluginHelper.isFromControlCenter on the view. In control-center mode the apply-organization
 * default filter is cleared, row merging is turned off and five toolbar buttons are hidden. The
 * query is also narrowed by bill status, paid status and organization ids taken from the form's
 * custom parameters, and sorted by id. Outside that mode the list sorts by apply date, then id. In
 * both modes the push operation is blocked whenever any selected bill is unaudited or flagged
 * invalid.
 */
package kd.fi.cas.formplugin.transferapply;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.formplugin.common.AbstractCasBillListPlugin;
import kd.fi.cas.helper.CasPluginHelper;

/**
 * 内部转账申请单 列表插件
 *
 */
public class TransferApplyList extends AbstractCasBillListPlugin {

    /**
     * 是否来自控制中心
     */
    private boolean isUnTreated = false;

    /**
     * Toolbar item keys hidden together in afterBindData when the list opens in control-center
     * mode; adding a key here hides that button as well.
     */
    private final static String[] hideBtnsField = new String[] { "tblnew", "tbldel", "tblsubmit", "tblprint", "tblcheck" };
    private static Log logger = LogFactory.getLog(TransferApplyList.class);

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Recomputed here, in initialize and in afterBindData; setFilter only reads the field, so
        // it relies on one of these hooks having run before it.
        isUnTreated = CasPluginHelper.isFromControlCenter(getView());
        // 控制中心过滤：申请组织
        if (isUnTreated) {
            for (FilterColumn filterColumn : args.getCommonFilterColumns()) {
                // Clearing the default leaves the organization filter open; in control-center mode
                // the organization limit comes from the authOrgIds parameter in setFilter instead.
                if ("applyorg.name".equals(filterColumn.getFieldName())) {
                    filterColumn.setDefaultValue("");
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // 下推付款单
        if (Objects.equals(operateKey, "push")) {
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            // Reloads the selected bills in full so the status and invalid flag are read from
            // stored data.
            DynamicObject[] selectedBills = BusinessDataServiceHelper.load(listSelectedData.getPrimaryKeyValues(), MetadataServiceHelper.getDataEntityType("cas_transferapply"));
            List<String> billStatusList = new ArrayList<String>();
            List<Boolean> invalidFlagList = new ArrayList<Boolean>();
            // A single bad bill cancels the whole push: with three bills selected and one still
            // unaudited, billStatusList gets one entry and the push is cancelled for all three.
            // Both lists are only checked for emptiness.
            for (DynamicObject selectedBill : selectedBills) {
                // 单据状态
                if (!Objects.equals(selectedBill.getString("billstatus"), BillStatusEnum.AUDIT.getValue())) {
                    billStatusList.add(selectedBill.getString("billstatus"));
                }
                if (selectedBill.getBoolean("invalidflag")) {
                    invalidFlagList.add(selectedBill.getBoolean("invalidflag"));
                }
            }
            if (!billStatusList.isEmpty() || !invalidFlagList.isEmpty()) {
                args.setCancel(true);
                // 只有已审核，且未标识作废的才能下推付款。
                this.getView().showTipNotification(ResManager.loadKDString("只有已审核，且未标识作废的才能下推付款。", "TransferApplyList_0", "fi-cas-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        // 是否来自控制中心
        isUnTreated = CasPluginHelper.isFromControlCenter(this.getView());
        if (isUnTreated) {
            ListShowParameter showParameter = (ListShowParameter) getView().getFormShowParameter();
            ListUserOption listUserOption = showParameter.getListUserOption();
            // Disables merged-row display for this list view, only in control-center mode.
            listUserOption.setMergeRow(false);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 是否来自控制中心
        isUnTreated = CasPluginHelper.isFromControlCenter(this.getView());
        logger.info("TransferApplyList.afterBindData():{}", isUnTreated);
        if (isUnTreated) {
            getView().setVisible(false, hideBtnsField);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // All three conditions are added together, so a bill must match the passed bill status,
        // the passed paid status and one of the passed organization ids.
        if (isUnTreated) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            List<QFilter> qFilters = e.getQFilters();
            qFilters.add(new QFilter("billstatus", "=", formShowParameter.getCustomParam("billstatus")));
            qFilters.add(new QFilter("paidstatus", "=", formShowParameter.getCustomParam("paidstatus")));
            qFilters.add(new QFilter("applyorg", "in", formShowParameter.getCustomParam("authOrgIds")));
            // Control-center results sort by id alone, descending; the normal list below sorts by
            // apply date and uses id to order bills that share a date.
            e.setOrderBy("id desc");
        } else {
            e.setOrderBy("applydate desc,id desc");
        }
    }
}
