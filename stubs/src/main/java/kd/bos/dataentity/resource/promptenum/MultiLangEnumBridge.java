// Stand-in for the host platform: MultiLangEnumBridge (class).
package kd.bos.dataentity.resource.promptenum;

public class MultiLangEnumBridge {
}
