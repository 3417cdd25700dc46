// Stand-in for the host platform: ISVServiceHelper, the developer (ISV) of the installation.
package kd.bos.servicehelper;

public class ISVServiceHelper {
    /** The developer (ISV) of this installation. */
    public static ISVInfo getISVInfo() {
        // A fixed id here, whatever the installation.
        return new ISVInfo("isv");
    }

    public static class ISVInfo {
        private final String id;

        public ISVInfo(String id) {
            this.id = id;
        }

        /** The developer's id, the prefix of the fields it adds. */
        public String getId() {
            return id;
        }
    }
}
