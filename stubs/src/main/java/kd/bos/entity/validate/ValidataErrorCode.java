// Stand-in for the host platform: ValidataErrorCode, codes that mark a data entity's validation state.
package kd.bos.entity.validate;

public enum ValidataErrorCode {
    AttTimeout("AttTimeout");

    private final String code;

    ValidataErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
