// Stand-in for the host platform: OpenStyle, how and where a form is opened.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType;
    private String targetKey;
    private Object inlineStyleCss;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public void setInlineStyleCss(Object inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }
}
