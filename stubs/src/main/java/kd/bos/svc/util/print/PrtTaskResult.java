// Stand-in for the host platform: PrtTaskResult (the result of a print task: the files it made).
package kd.bos.svc.util.print;

import java.util.ArrayList;
import java.util.List;

public class PrtTaskResult {
    private final List<Attach> attach = new ArrayList<>();

    public List<Attach> getAttach() {
        return attach;
    }

    /** A file made by a print task. */
    public static class Attach {
        private String filePath;

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }
    }
}
