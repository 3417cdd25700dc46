// Stand-in for the host platform: EntryType (class).
package kd.bos.entity;

public class EntryType {
}
