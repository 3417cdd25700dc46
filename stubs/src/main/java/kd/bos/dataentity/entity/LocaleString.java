// Stand-in for the host platform: LocaleString (a text held per language; the current language is zh_CN).
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class LocaleString implements ILocaleString, Serializable {

    private static final long serialVersionUID = 1L;
    private static final String CURRENT = "zh_CN";

    private final Map<String, String> values = new LinkedHashMap<>();

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String lang, String value) {
        values.put(lang, value);
    }

    /** The text in the current language, else in the first language given. */
    @Override
    public String getLocaleValue() {
        String value = values.get(CURRENT);
        return value != null || values.isEmpty() ? value : values.values().iterator().next();
    }

    @Override
    public void setLocaleValue(String value) {
        values.put(CURRENT, value);
    }

    @Override
    public String getLocaleValue_zh_CN() {
        return values.get("zh_CN");
    }

    @Override
    public void setLocaleValue_zh_CN(String value) {
        values.put("zh_CN", value);
    }

    @Override
    public String getLocaleValue_en() {
        return values.get("en");
    }

    @Override
    public void setLocaleValue_en(String value) {
        values.put("en", value);
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
