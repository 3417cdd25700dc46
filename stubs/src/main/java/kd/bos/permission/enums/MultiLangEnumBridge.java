// Stand-in for the host platform: MultiLangEnumBridge (class).
package kd.bos.permission.enums;

public class MultiLangEnumBridge {
}
