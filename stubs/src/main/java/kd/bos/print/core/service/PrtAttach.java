// Stand-in for the host platform: PrtAttach (class).
package kd.bos.print.core.service;

public class PrtAttach {
}
