// Stand-in for the host platform: CommonDtxResponse, a key-value response of a compensating-transaction step.
package kd.bos.kdtx.common.invoke;

public class CommonDtxResponse extends DtxResponse {

    private final java.util.Map<String, Object> data = new java.util.HashMap<>();

    public void put(String key, Object value) {
        data.put(key, value);
    }

    public Object get(String key) {
        return data.get(key);
    }

    @Override
    public String toString() {
        return "CommonDtxResponse{data=" + data + "}";
    }
}
