// Stand-in for the host platform: CardEntry (class).
package kd.bos.form.cardentry;

public class CardEntry {
}
