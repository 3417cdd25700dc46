// Stand-in for the host platform: CustomPrintDataObjectArgs (class).
package kd.bos.form.events;

public class CustomPrintDataObjectArgs {
}
