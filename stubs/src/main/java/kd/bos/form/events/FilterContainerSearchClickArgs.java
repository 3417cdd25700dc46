// Stand-in for the host platform: FilterContainerSearchClickArgs (class).
package kd.bos.form.events;

public class FilterContainerSearchClickArgs {
}
