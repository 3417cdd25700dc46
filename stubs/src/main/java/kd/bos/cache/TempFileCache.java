// Stand-in for the host platform: TempFileCache, uploaded temporary files by url (kept in memory).
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class TempFileCache {

    private final Map<String, byte[]> files = new HashMap<>();

    public void put(String url, byte[] content) {
        files.put(url, content);
    }

    /** The file at url; a url never put (e.g. expired) gives null. */
    public InputStream getInputStream(String url) {
        byte[] content = files.get(url);
        return content == null ? null : new ByteArrayInputStream(content);
    }

    /** Keeps the stream's content and gives the url to read it back by (the timeout is not kept apart). */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            String url = "tempfile/" + java.util.UUID.randomUUID() + "/" + name;
            put(url, out.toByteArray());
            return url;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
