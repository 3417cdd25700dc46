// Stand-in for the host platform: FilterContainerInitArgs (class).
package kd.bos.form.events;

public class FilterContainerInitArgs {
}
