// Stand-in for the host platform: ILocaleString (a text held per language).
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String getLocaleValue();

    void setLocaleValue(String value);

    String getLocaleValue_zh_CN();

    void setLocaleValue_zh_CN(String value);

    String getLocaleValue_en();

    void setLocaleValue_en(String value);
}
