// Stand-in for the host platform: OrmLocaleValue (class).
package kd.bos.dataentity.entity;

public class OrmLocaleValue {
}
