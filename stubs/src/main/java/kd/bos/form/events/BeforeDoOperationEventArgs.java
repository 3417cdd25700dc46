// Stand-in for the host platform: BeforeDoOperationEventArgs (class).
package kd.bos.form.events;

public class BeforeDoOperationEventArgs {
}
