// Stand-in for the host platform: PermResult, the outcome of a permission upgrade.
package kd.bos.permission.model;

public class PermResult {

    private boolean ok = true;

    public boolean isOk() {
        return ok;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }
}
