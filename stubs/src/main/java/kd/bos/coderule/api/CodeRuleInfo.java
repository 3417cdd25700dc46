// Stand-in for the host platform: CodeRuleInfo, a code rule of an entity and the number it last gave.
package kd.bos.coderule.api;

public class CodeRuleInfo {

    private String number;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
