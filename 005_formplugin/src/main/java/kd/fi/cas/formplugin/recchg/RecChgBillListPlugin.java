/*
 * Checks selections and bill state before list operations on bills of the cas_recchgbill entity,
 * and redirects bill-number links for saved bills to a change form. beforeDoOperation dispatches
 * on the operation key. chgvoucher, submit and unsubmit require a single selected row, and
 * chgvoucher also refuses a bill already flagged ischgvoucher. audit and delete are stopped when a
 * selected bill has approvers in the workflow. billListHyperLinkClick reloads the focused row to
 * decide whether to open the cas_recbill_change form in place of the default link action.
 */
package kd.fi.cas.formplugin.recchg;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.CasHelper;

public class RecChgBillListPlugin extends AbstractListPlugin {

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate)args.getSource();
		String key = op.getOperateKey();
		// Operations other than the five named keys fall through both branches and are never
		// cancelled here.
		if (!"audit".equals(key) && !"delete".equals(key)) {
			if ("chgvoucher".equals(key)) {
				BillList list = (BillList)getView().getControl("billlistap");
				ListSelectedRowCollection idList = list.getSelectedRows();
				// An empty tips string means "let the operation run"; each failed check below
				// replaces it, so cancellation depends only on whether tips ends up non-empty.
				String tips = "";
				if (idList != null && idList.size() > 1)
					tips = ResManager.loadKDString("\u8bf7\u9009\u62e9\u5355\u6761\u6570\u636e\u8fdb\u884c\u64cd\u4f5c", "Recbillchgvoucher_0",
							"fi-cas-formplugin", new Object[0]);
				// With no rows selected neither check fires and the operation is not blocked here.
				if (idList != null && idList.size() == 1) {
					Object[] primaryKeyValues = idList.getPrimaryKeyValues();
					Object primaryKeyValue = primaryKeyValues[0];
					// Only id, billno and ischgvoucher are loaded, which is enough for the flag
					// check.
					DynamicObject info = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "cas_recchgbill", "id,billno,ischgvoucher");
					boolean isChgVoucher = info.getBoolean("ischgvoucher");
					if (isChgVoucher)
						tips = ResManager.loadKDString("\u5df2\u53d8\u66f4\u51ed\u8bc1\uff0c\u8bf7\u52ff\u91cd\u590d\u6267\u884c", "Recbillchgvoucher_1",
								"fi-cas-formplugin", new Object[0]);
				}
				if (StringUtils.isNotEmpty(tips)) {
					getView().showTipNotification(tips);
					args.setCancel(true);
				}
			} else if ("submit".equals(key) || "unsubmit".equals(key)) {
				BillList list = (BillList)getView().getControl("billlistap");
				ListSelectedRowCollection idList = list.getSelectedRows();
				if (idList != null && idList.size() > 1) {
					getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u5355\u6761\u6570\u636e\u8fdb\u884c\u64cd\u4f5c", "Recbillchgvoucher_0",
							"fi-cas-formplugin", new Object[0]));
					args.setCancel(true);
				}
			}
		} else {
			BillList list = (BillList)getView().getControl("billlistap");
			ListSelectedRowCollection idList = list.getSelectedRows();
			// Builds the audit message first and swaps in the delete message for the delete key,
			// so both share the same %s slot for the bill number.
			if (CasHelper.getSelectedRowSize(idList) > 0) {
				String tips = ResManager.loadKDString("\u5355\u636e\u201c%s\u201d\u5df2\u5728\u6d41\u7a0b\u4e2d\u6d41\u8f6c\uff0c\u65e0\u6cd5\u5ba1\u6838\u3002", "RecbillchangeAuditOp_0",
						"fi-cas-opplugin", new Object[0]);
				if ("delete".equals(key))
					tips = ResManager.loadKDString("\u5355\u636e\u201c%s\u201d\u5df2\u5728\u6d41\u7a0b\u4e2d\u6d41\u8f6c\uff0c\u65e0\u6cd5\u5220\u9664\u3002", "RecbillchangeAuditOp_1",
							"fi-cas-opplugin", new Object[0]);
				Object[] primaryKeyValues = idList.getPrimaryKeyValues();
				int total = 0;
				for (Object primaryKey : primaryKeyValues) {
					// Stops at the first bill found in the workflow, so one notification names one
					// bill even when several selected bills qualify.
					if (total > 0)
						break;
					// The primary key, as a string, is used as the workflow business key; a
					// non-empty approver list means the bill is in the workflow.
					List<Long> wf = WorkflowServiceHelper.getApproverByBusinessKey(String.valueOf(primaryKey));
					if (wf != null && wf.size() > 0) {
						total++;
						DynamicObject info = BusinessDataServiceHelper.loadSingle(primaryKey, "cas_recchgbill", "id,billno");
						// Fills the %s in the message with that bill's billno, for example billno
						// R001 gives the message with R001 in place of %s.
						getView().showTipNotification(String.format(tips, new Object[] { info.getString("billno") }));
					}
				}
				if (total > 0)
					args.setCancel(true);
				return;
			}
		}
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		String fieldName = args.getHyperLinkClickEvent().getFieldName();
		if ("billno".equals(fieldName)) {
			BillList list = (BillList)getControl("billlistap");
			Object focusRowPkId = list.getFocusRowPkId();
			DynamicObject rec = BusinessDataServiceHelper.loadSingle(focusRowPkId, "cas_recchgbill", "id,billno,billstatus");
			// Only bills whose billstatus matches BillStatusEnum.SAVE are redirected; for other
			// statuses, or if the row fails to load, the default hyperlink handling is left alone.
			if (rec != null && BillStatusEnum.SAVE
					.getValue().equals(rec.getString("billstatus"))) {
				// Cancelling suppresses the platform's own link action so that only the change
				// form opens.
				args.setCancel(true);
				BillShowParameter showParameter = new BillShowParameter();
				rec.getString("billstatus");
				showParameter.setFormId("cas_recbill_change");
				showParameter.setPkId(rec.getPkValue());
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				getView().showForm(showParameter);
			}
		}
	}
}
