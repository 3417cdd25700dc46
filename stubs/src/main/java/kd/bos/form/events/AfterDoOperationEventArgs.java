// Stand-in for the host platform: AfterDoOperationEventArgs (class).
package kd.bos.form.events;

public class AfterDoOperationEventArgs {
}
