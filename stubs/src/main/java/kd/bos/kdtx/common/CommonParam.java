// Stand-in for the host platform: CommonParam, the key-value parameter of a compensating-transaction step.
package kd.bos.kdtx.common;

public class CommonParam extends java.util.HashMap<String, Object> implements Param {

    private static final long serialVersionUID = 1L;


    /** All parameters: this map itself. */
    public java.util.Map<String, Object> getAll() {
        return this;
    }
}
