// Stand-in for the host platform: EntryEntity (class).
package kd.bos.entity.qing;

public class EntryEntity {
}
