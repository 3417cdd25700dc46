/*
 * Helpers for form plugins that read and write model fields by key, optionally on an entry row.
 * They cast the values read to the expected type and write base-data objects as their primary key.
 */
package kd.fi.cas.formplugin.common;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class DynamicFormPlugin extends AbstractFormPlugin {

	public void setValue(String key, Object value) {
		// A DynamicObject is passed on as its primary key value, not as the object itself.
		if (value instanceof DynamicObject) {
			final DynamicObject dy = (DynamicObject) value;
			this.getModel().setValue(key, dy.getPkValue());
		} else {
			this.getModel().setValue(key, value);
		}

	}

	public void setValue(String key, Object value, int rowIndex) {
		if (value instanceof DynamicObject) {
			final DynamicObject dy = (DynamicObject) value;
			this.getModel().setValue(key, dy.getPkValue(), rowIndex);
		} else {
			this.getModel().setValue(key, value, rowIndex);
		}
	}

	public DynamicObject getDynamicObject(String key) {
		return (DynamicObject) this.getModel().getValue(key);
	}

	public DynamicObject getDynamicObject(String key, int rowIndex) {
		return (DynamicObject) this.getModel().getValue(key, rowIndex);
	}

	public Long getPk(String key) {
		final DynamicObject basedata = this.getDynamicObject(key);
		// Null when the field is empty; the cast requires the base data's primary key to be a
		// Long.
		return basedata == null ? null : (Long) basedata.getPkValue();
	}

	public Long getPk(String key, int rowIndex) {
		final DynamicObject basedata = this.getDynamicObject(key, rowIndex);
		return basedata == null ? null : (Long) basedata.getPkValue();
	}

	public BigDecimal getBigDecimal(String key) {
		return (BigDecimal) this.getModel().getValue(key);
	}

	public BigDecimal getBigDecimal(String key, int rowIndex) {
		return (BigDecimal) this.getModel().getValue(key, rowIndex);
	}

	public String getString(String key) {
		return (String) this.getModel().getValue(key);
	}

	public Object getValue(String key) {
		return this.getModel().getValue(key);
	}

	public boolean isBotpCreate() {
		// Reads the parent view's model, so a parent view must exist. The result is false when
		// that model has no sourcebilltype property or its value is blank after trimming.
		final IDataModel model = this.getView().getParentView().getModel();
		final IDataEntityProperty sourcebilltypeProp = model.getProperty("sourcebilltype");
		if (sourcebilltypeProp == null) {
			return false;
		}
		final Object source = model.getValue("sourcebilltype");
		return source != null && !source.toString().trim().isEmpty();
	}

}
