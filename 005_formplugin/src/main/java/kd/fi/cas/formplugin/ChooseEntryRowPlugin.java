/*
 * Lists the rows of one bill's "entry" collection in a grid so the user can choose some of them,
 * and returns their entry ids and source bill ids to the parent. When the form is created, the
 * bill named by the billFormId/chooseBillId parameters is loaded, its currency is set and each
 * entry row is copied into "entryentity". At the same time each row's source bill id is stored in
 * the page cache under the entry id. After binding, the bill is loaded again to choose between the
 * plain and the encrypted account and amount columns. On "btnok", the selected rows' entry ids and
 * their cached source ids are sent back.
 */
package kd.fi.cas.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cas.helper.PayInfoChgHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 选择分录中的数据插件
 */
public class ChooseEntryRowPlugin extends AbstractFormPlugin {

	//页面缓存key前缀，key:前缀+分录Id value：数据来源Id
	private static final String SOURCE_ID_CACHE_PREFIX = "choseEntrySourceId_";
	/**
	 * 注册事件监听者
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btnok","btncancel");
	}
	/**
	 * 初始化数据事件
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		//获取打开该单据页面所传递的参数
		FormShowParameter fsp = this.getView().getFormShowParameter();
		String billFormId = (String) fsp.getCustomParam("billFormId");
		Object chooseBillId = fsp.getCustomParam("chooseBillId");
		//根据单据Id和类型 获取单据
		DynamicObject agentBill = null;
		// If the bill cannot be loaded, the method returns without filling anything and the grid
		// stays empty.
		try {
			agentBill = BusinessDataServiceHelper.loadSingle(chooseBillId,
					MetadataServiceHelper.getDataEntityType(billFormId));
		} catch (Exception e1) {
			return;
		}
		//出款单分录
		DynamicObjectCollection entry = agentBill.getDynamicObjectCollection("entry");
		// A bill with no entry rows leaves the grid and currency unset.
		if (EmptyUtil.isEmpty(entry)) {
			return;
		}
		//币别值
		getModel().setValue("currency",agentBill.getDynamicObject("currency").getPkValue());
		//数据填充
		if (this.getControl("entryentity")!=null) {
			// Existing rows are cleared first so that the refill never adds duplicate rows.
			this.getModel().deleteEntryData("entryentity");
			// The field order declared here must match the position of each value in the arrays
			// passed to addRow.
			TableValueSetter vs = new TableValueSetter();
			vs.addField("choseentryid");
			vs.addField("e_amount");
			vs.addField("payeetypelist");
			vs.addField("payee");
			vs.addField("payeename");
			vs.addField("payeeacctbank");
			vs.addField("payeebankname");
			vs.addField("e_remark");
			for (DynamicObject rowDO : entry) {
				// The payee column gets the payee's name, or an empty string when no payee is
				// linked.
				vs.addRow(new Object[] {rowDO.getPkValue(),//选择出款单分录id
						rowDO.getBigDecimal("e_amount"),//金额
						rowDO.get("importpayeetype"),//收款类型
						EmptyUtil.isEmpty(rowDO.get("payee"))?"":rowDO.getDynamicObject("payee").getString("name"),//收款方
						rowDO.get("payeename"),//收款户名
						rowDO.get("payeeacctbank"),//收款账号
						rowDO.get("payeebankname"),//收款银行
						rowDO.get("e_remark")//备注
				});
				// The source bill id has no grid column, so it is kept in the page cache; for
				// example, entry 5001 with source bill 9001 is stored under
				// "choseEntrySourceId_5001" as "9001".
				Long sourceBillId = (Long)rowDO.get("sourcebillid");
				if (sourceBillId != null) {
					this.getPageCache().put(SOURCE_ID_CACHE_PREFIX + rowDO.getPkValue(), String.valueOf(sourceBillId));
				}
			}
			AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
			// The batch insert runs between beginInit and endInit, so the model treats these rows
			// as initial data.
			model.beginInit();
			model.batchCreateNewEntryRow("entryentity", vs);
			model.endInit();
			this.getView().updateView("entryentity");
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		FormShowParameter fsp = this.getView().getFormShowParameter();
		String billFormId = (String) fsp.getCustomParam("billFormId");
		Object chooseBillId = fsp.getCustomParam("chooseBillId");
		//根据单据Id和类型 获取单据
		DynamicObject agentBill = null;
		try {
			agentBill = BusinessDataServiceHelper.loadSingle(chooseBillId,
					MetadataServiceHelper.getDataEntityType(billFormId));
		} catch (Exception e1) {
			return;
		}
		// When the helper reports the bill needs encrypted display, the plain account and amount
		// columns are hidden; otherwise their encrypted counterparts are hidden, so one pair is
		// shown at a time.
		if (PayInfoChgHelper.isNeedEncrypVisable(agentBill)) {
			this.getView().setVisible(false, "payeeacctbank","e_amount");
		} else {
			this.getView().setVisible(false, "encryptpayeeacctbank","e_amount_encry");
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if("btnok".equals(key)) {
			Map<String, Object> data = new HashMap<String, Object>(16);
			EntryGrid detailsEntryObj = (EntryGrid)this.getControl("entryentity");
			//获取选中行
			int[] rows = detailsEntryObj.getSelectRows();
			//选中分录行的Id
			Set<Object> selectEntryRows = new HashSet<Object>(16);
			//选中分录行的sourceId
			Set<Object> selectEntrySourceId = new HashSet<Object>(16);
			// Each selected grid index is mapped back to its entry id and the source bill id
			// cached for that entry.
			for(int index : rows) {
				DynamicObject selectRowObj = this.getModel().getEntryRowEntity("entryentity", index);
				selectEntryRows.add(selectRowObj.get("choseentryid"));
				String sourceBillId = this.getPageCache().get(SOURCE_ID_CACHE_PREFIX + selectRowObj.get("choseentryid"));
				// Following the cached example, selecting the row for entry 5001 adds 9001L; an
				// entry with no cached id adds null. Both sets collapse duplicates.
				selectEntrySourceId.add(sourceBillId == null ? null : Long.valueOf(sourceBillId));
			}
			// With no row selected, a tip is shown and the form stays open.
			if(selectEntryRows.size() < 1) {
				this.getView().showTipNotification(ResManager.loadKDString("请至少选择一行数据进行操作。",
						"ChooseEntryRowPlugin_01", "fi-cas-formplugin"));
				return;
			}
			//返回选中行的Id值
			data.put("selectEntryRows", selectEntryRows);
			// ChangePayeeInfoPlugin reads a custom parameter with this same name when it narrows
			// agent pay bill sources.
			data.put("selectEntrySourceId", selectEntrySourceId);
			this.getView().returnDataToParent(data);
			//关闭窗口，返回data数据
			this.getView().close();
		}
	}
}
