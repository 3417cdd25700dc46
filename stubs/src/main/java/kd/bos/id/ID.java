// Stand-in for the host platform: ID (new ids).
package kd.bos.id;

import host.DataStore;

public class ID {

    public static long genLongId() {
        return DataStore.newId();
    }

    public static String genStringId() {
        return String.valueOf(DataStore.newId());
    }
}
