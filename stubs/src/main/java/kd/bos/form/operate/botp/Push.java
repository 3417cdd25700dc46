// Stand-in for the host platform: Push (class).
package kd.bos.form.operate.botp;

public class Push {
}
