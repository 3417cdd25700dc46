// Stand-in for the host platform: PreOpenFormEventArgs (class).
package kd.bos.form.events;

public class PreOpenFormEventArgs {
}
