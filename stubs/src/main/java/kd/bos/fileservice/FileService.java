// Stand-in for the host platform: FileService, the file service (no file server here: files put into the stand-in are kept in memory by url).
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class FileService {

    private final Map<String, byte[]> files = new HashMap<>();

    public void put(String url, byte[] content) {
        files.put(url, content);
    }

    /** The file at url; a url never put gives null. */
    public InputStream getInputStream(String url) {
        byte[] content = files.get(url);
        return content == null ? null : new ByteArrayInputStream(content);
    }
}
