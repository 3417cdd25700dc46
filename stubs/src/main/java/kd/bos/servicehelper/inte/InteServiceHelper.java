// Stand-in for the host platform: InteServiceHelper (class).
package kd.bos.servicehelper.inte;

public class InteServiceHelper {
}
