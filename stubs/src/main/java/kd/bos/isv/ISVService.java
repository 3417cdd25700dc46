// Stand-in for the host platform: ISVService, the developer (ISV) that the tenant's extensions belong to (one fixed id here).
package kd.bos.isv;

public class ISVService {
    private static final ISVInfo CURRENT = new ISVInfo("isv");

    /** The developer (ISV) the tenant's extensions belong to: one fixed developer here. */
    public static ISVInfo getISVInfo() {
        return CURRENT;
    }

    /** A developer: its id prefixes the keys of the fields it adds. */
    public static class ISVInfo {
        private final String id;

        public ISVInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
