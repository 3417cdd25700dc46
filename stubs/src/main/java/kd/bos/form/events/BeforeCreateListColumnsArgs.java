// Stand-in for the host platform: BeforeCreateListColumnsArgs (class).
package kd.bos.form.events;

public class BeforeCreateListColumnsArgs {
}
