// Stand-in for the host platform: IClientViewProxy (class).
package kd.bos.form;

public class IClientViewProxy {
}
