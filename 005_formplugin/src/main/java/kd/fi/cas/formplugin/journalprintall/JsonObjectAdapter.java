package kd.fi.cas.formplugin.journalprintall;

import com.alibaba.fastjson.JSONObject;

/**
 * Builds the JSON object of extra print parameters one entry at a time.
 */
public class JsonObjectAdapter {

	private final JSONObject source;

	private JsonObjectAdapter(JSONObject source) {
		this.source = source;
	}

	public static JsonObjectAdapter getEmpty() {
		return new JsonObjectAdapter(new JSONObject());
	}

	/**
	 * Returns this adapter so entries can be chained. A repeated key replaces the earlier value.
	 */
	public JsonObjectAdapter registerContext(String key, Object value) {
		source.put(key, value);
		return this;
	}

	/**
	 * Returns the live object, so later registerContext calls still change what the caller holds.
	 */
	public JSONObject getSource() {
		return source;
	}
}
