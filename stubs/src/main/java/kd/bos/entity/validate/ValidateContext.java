// Stand-in for the host platform: ValidateContext, what a validator knows of the operation it runs in.
package kd.bos.entity.validate;

public class ValidateContext {
    private final int dataEntityLength;

    public ValidateContext(int dataEntityLength) {
        this.dataEntityLength = dataEntityLength;
    }

    public int getDataEntityLength() {
        return dataEntityLength;
    }
}
