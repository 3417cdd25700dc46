// Stand-in for the host platform: BeforeCreateListDataProviderArgs (class).
package kd.bos.form.events;

public class BeforeCreateListDataProviderArgs {
}
