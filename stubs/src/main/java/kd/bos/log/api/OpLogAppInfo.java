// Stand-in for the host platform: OpLogAppInfo, an operation log entry whose name and description come from language resources.
package kd.bos.log.api;

public class OpLogAppInfo extends AppLogInfo {
    public void setOpName(String opKey, kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge opName) {
        setOpName(opName == null ? opKey : opName.loadKDString());
    }

    public void setOpDesc(kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge opDesc, String[] args) {
        setOpDescription(opDesc == null ? null : String.format(opDesc.loadKDString(), (Object[]) args));
    }
}
