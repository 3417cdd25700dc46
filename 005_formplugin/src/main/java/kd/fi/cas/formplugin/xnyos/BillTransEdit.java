/*
 * Fills a bill-transfer setup form's dropdowns from the metadata of the entity chosen in
 * "transferbilltype". Both propertyChanged and afterBindData go through setOpKey, which loads that
 * entity's operations into four operation dropdowns and then its header organisation fields into
 * "orgfield". The "paytype" and "rectype" filters are shown only when the chosen entity number is
 * "cas_paybill" or "cas_recbill". Operation captions use the current language and fall back to the
 * operation key; organisation options are read from the property list of a new, empty data object
 * of that entity.
 */
package kd.fi.cas.formplugin.xnyos;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillTransEdit extends AbstractFormPlugin
{
	/**
	 * Passed to getFields as the entity name; only this value, compared ignoring case, lets
	 * organisation properties through, so any other value gives an empty dropdown.
	 */
	private static final String HEAD = "head";


	/**
	 * 功能描述：属性变化监听事件
	 *
	 * @param e
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e)
	{
		String key = e.getProperty().getName();

		// Only a change to the transfer bill type does any work; every other field change is
		// ignored.
		switch (key)
		{
			case "transferbilltype":
				// Dropdowns are refilled before visibility is set, so both follow the newly chosen
				// entity.
				setOpKey();
				setFilterVisible();
				break;
			default:
				break;
		}


	}

	/**
	 * 功能描述：设置小应用逻辑过滤条件默认是否显示
	 */

	private void setFilterVisible()
	{
		Object billtype = this.getModel().getValue("transferbilltype");

		// When the field is cleared, both filters keep whatever visibility they had before.
		if (billtype != null)
		{
			DynamicObject transferbilltype = (DynamicObject)billtype;
			String number = transferbilltype.getString("number");
			// For example, number "cas_paybill" shows "paytype" and hides "rectype"; any other
			// number hides both.
			this.getView().setVisible("cas_paybill".equals(number), "paytype");//付款单
			this.getView().setVisible("cas_recbill".equals(number), "rectype");//收款单
		}
	}

	/**
	 * 功能描述：设置各个阶段的操作动作
	 */

	private void setOpKey()
	{
		DynamicObject transBill = (DynamicObject)this.getModel().getValue("transferbilltype");
		if (transBill != null)
		{
			List<ComboItem> items = getOperateItem(transBill.getString("number"));
			ComboEdit settingoperation = (ComboEdit)this.getView().getControl("setkey");
			ComboEdit apioperation = (ComboEdit)this.getView().getControl("apikey");
			ComboEdit apikey_recept = (ComboEdit)this.getView().getControl("apikey_recept");
			ComboEdit checkopkey = (ComboEdit)this.getView().getControl("checkopkey");
			//设置下拉框内容
			settingoperation.setComboItems(items);
			apioperation.setComboItems(items);
			apikey_recept.setComboItems(items);
			checkopkey.setComboItems(items);


			initComboLists(transBill.getString("number"), "orgfield", HEAD);
		}
	}

	@Override
	public void afterBindData(EventObject e)
	{
		super.afterBindData(e);
		//设置操作下拉框
		DynamicObject transBill = (DynamicObject)this.getModel().getValue("transferbilltype");
		// Without a bill type on load, no dropdown is filled and both filters are hidden.
		if (transBill != null)
		{
			setOpKey();
			//设置组织字段下拉框
			initComboLists(transBill.getString("number"), "orgfield", HEAD);
			this.getView().setVisible(transBill.getString("number").equals("cas_paybill"), "paytype");//付款单
			this.getView().setVisible(transBill.getString("number").equals("cas_recbill"), "rectype");//收款单
		}
		else
		{
			this.getView().setVisible(false, "paytype");
			this.getView().setVisible(false, "rectype");
		}

	}

	/**
	 * 功能描述：设置操作功能下拉框内容
	 *
	 * @param entityNumber
	 * @return
	 */
	private List<ComboItem> getOperateItem(String entityNumber)
	{
		// Each operation map is read for a "key" string and a "name" map keyed by language code.
		List<Map<String, Object>> operateList = EntityMetadataCache.getDataEntityOperate(entityNumber);
		List<ComboItem> items = new ArrayList<>(operateList.size());

		for (Map operate : operateList)
		{
			ComboItem item = new ComboItem();
			item.setValue((String)operate.get("key"));
			// If the name map has no entry for the current language, the caption falls back to the
			// operation key itself.
			Object nameobj = ((Map)operate.get("name")).get(Lang.get().toString());
			String namestr = nameobj == null ? (String)operate.get("key") : nameobj.toString();
			item.setCaption(new LocaleString(namestr));
			items.add(item);
		}
		return items;
	}

	/**
	 * 功能描述：设置下拉框属性
	 *
	 * @param formid
	 * @param property
	 * @param entity
	 */
	private void initComboLists(String formid, String property, String entity)
	{
		setComboItems(property, this.getFields(formid, entity));
	}

	/**
	 * 功能描述：设置下拉框内容
	 *
	 * @param propertyName
	 * @param values
	 */
	private void setComboItems(String propertyName, Map<String, String> values)
	{
		ComboEdit propertyField = (ComboEdit)this.getControl(propertyName);
		// A null or empty map still produces an empty list, so the control's old items are
		// replaced rather than kept.
		List<ComboItem> propertyItems = new ArrayList<>(values == null ? 1 : values.size());
		if (values != null && values.size() > 0)
		{
			for (Map.Entry<String, String> value : values.entrySet())
			{
				ComboItem comboItem = new ComboItem();
				comboItem.setCaption(new LocaleString(value.getValue()));
				comboItem.setValue(value.getKey());
				propertyItems.add(comboItem);
			}

		}
		propertyField.setComboItems(propertyItems);
	}


	/**
	 * 功能描述：获取实体属性信息
	 *
	 * @param formId
	 * @param entity
	 * @return
	 */
	private Map<String, String> getFields(String formId, String entity)
	{
		Map<String, String> returns = new HashMap<String, String>(16);
		// A blank form id returns the empty map, which clears the organisation dropdown.
		if (StringUtils.isBlank(formId))
		{
			return returns;
		}

		// The new object is never saved; it is only used to reach the entity type and its
		// properties.
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(formId);

		DataEntityPropertyCollection propertys = dynamicObject.getDataEntityType().getProperties();
		String name_Chs;

		// 遍历属性
		for (IDataEntityProperty property : propertys)
		{
			// The class is compared exactly, so subclasses of OrgProp or MainOrgProp are not
			// listed.
			if (HEAD.equalsIgnoreCase(entity) && (property.getClass() == OrgProp.class || property.getClass() == MainOrgProp.class))
			{
				name_Chs = property.getDisplayName() == null ? "" : property.getDisplayName().toString();
				// The caption is the display name followed by the property name in parentheses; a
				// missing display name leaves only the parenthesised name.
				returns.put(property.getName(), StringUtils.join(new String[]{name_Chs, "(", property.getName(), ")"}));
			}
		}
		return returns;
	}
}
