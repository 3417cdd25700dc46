/*
 * Plain bean with two nested static holders. The header, the body and the failure map inside the
 * body all start null until they are set, so a reader has to check each one before use.
 */
package kd.fi.cas.consts;

import java.util.Map;

/**
 * 网银导出取数应答：报文头给出导出类型，报文体给出取数失败的单据
 */
public class FetchDataReponse {
    private Header header;
    private Body body;

    public Header getHeader() {
        return header;
    }

    public void setHeader(Header header) {
        this.header = header;
    }

    public Body getBody() {
        return body;
    }

    public void setBody(Body body) {
        this.body = body;
    }

    /**
     * 报文头
     */
    public static class Header {
        /** 导出类型：txt 或 xls */
        private String exportType;

        public String getExportType() {
            return exportType;
        }

        public void setExportType(String exportType) {
            this.exportType = exportType;
        }
    }

    /**
     * 报文体
     */
    public static class Body {
        /** 取数失败的单据，key:单据id value:原因 */
        private Map<Long, String> failureDatas;

        /**
         * Returns the stored map itself, so a change made by the caller changes this reply.
         */
        public Map<Long, String> getFailureDatas() {
            return failureDatas;
        }

        public void setFailureDatas(Map<Long, String> failureDatas) {
            this.failureDatas = failureDatas;
        }
    }
}
