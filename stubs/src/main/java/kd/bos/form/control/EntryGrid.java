// Stand-in for the host platform: EntryGrid (class).
package kd.bos.form.control;

public class EntryGrid {
}
