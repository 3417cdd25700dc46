// Stand-in for the host platform: EntityParseHelper (class).
package kd.bos.designer.botp;

public class EntityParseHelper {
}
