// Stand-in for the host platform: IInteService (class).
package kd.bos.inte.api;

public class IInteService {
}
