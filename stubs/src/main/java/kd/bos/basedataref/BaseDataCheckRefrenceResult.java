// Stand-in for the host platform: BaseDataCheckRefrenceResult, whether a base data row is referenced, and by which entity and column.
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult {

    private boolean refence;
    private BaseDataRefenceKey refenceKey;

    public boolean isRefence() {
        return refence;
    }

    public void setRefence(boolean refence) {
        this.refence = refence;
    }

    public BaseDataRefenceKey getRefenceKey() {
        return refenceKey;
    }

    public void setRefenceKey(BaseDataRefenceKey refenceKey) {
        this.refenceKey = refenceKey;
    }
}
