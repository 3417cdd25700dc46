/*
 * Limits the organization choices in the smart write-off rule list to organizations the current
 * user is authorized for, and checks the selection before the "enable" operation runs. Both filter
 * hooks read the user id from the request context and the bill form id from the list's show
 * parameter. They pass these with a fixed permission item id to OrgHelper and add an "id in"
 * filter built from the returned organization ids. Before "enable" runs, checkUnique counts the
 * distinct primary keys among the selected rows.
 */
package kd.fi.cas.formplugin.smartwriteoff;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.cas.helper.OrgHelper;

/**
 * @Description: 智能核销规则列表，适用组织按当前用户具有银行账户权限的组织进行限制，即此处在代码逻辑中进行UI控制
 */
public class SmartWriteOffList extends AbstractListPlugin {

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        CommonFilterColumn filterCol = (CommonFilterColumn)args.getSource();
        String fieldName = filterCol.getFieldName();
        if ("org.name".equals(fieldName)) {
            // The user id is held as a string, so Long.parseLong throws if it is not numeric.
            long userID = Long.parseLong(RequestContext.get().getUserId());
            ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
            String billFormId = showParameter.getBillFormId();
            //当前用户当前应用具有银行账户代收付权限的组织
            List<Long> orgId = OrgHelper.getAuthorizedBankOrgId(userID, billFormId, "47150e89000000ac");
            // The filter is on the organization's own id, so only the returned organizations
            // remain offered for "org.name".
            QFilter qFilter = new QFilter("id", "in", orgId);
            args.getQFilters().add(qFilter);
        }
    }


    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // The F7 picker for "u_org.id" gets the same organization restriction as the common filter
        // column above.
        if ("u_org.id".equals(fieldName)) {
            long userID = Long.parseLong(RequestContext.get().getUserId());
            ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
            String billFormId = showParameter.getBillFormId();
            //当前用户当前应用具有银行账户代收付权限的组织
            List<Long> orgId = OrgHelper.getAuthorizedBankOrgId(userID, billFormId, "47150e89000000ac");
            QFilter qFilter = new QFilter("id", "in", orgId);
            args.getQfilters().add(qFilter);
        }
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String opKey = operate.getOperateKey();
        // Only "enable" is checked here; every other operation passes through unchanged.
        if (StringUtils.equals(opKey, "enable")) {
            this.checkUnique(args);
        }
    }


    private void checkUnique(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection selectList = args.getListSelectedData();
        // An empty selection shows a tip notification only.
        if (selectList.size() <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据。", "SmartMatchList_0", "fi-cas-formplugin", new Object[0]));
        } else if (selectList.size() > 1) {
            // The check uses distinct primary keys, so several selected rows of one rule count
            // once. For example, keys 5, 5 give a set of size 1 and pass, while keys 5, 7 give
            // size 2 and cancel.
            Set<Object> idSet = (Set)selectList.stream().map((o) -> {
                return o.getPrimaryKeyValue();
            }).collect(Collectors.toSet());
            if (idSet.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择单条数据进行处理","SmartMatchList_1","fi-cas-formplugin",new Object[0]));
                args.setCancel(true);
            }

        }
    }


}
