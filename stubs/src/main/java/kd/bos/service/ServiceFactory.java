// Stand-in for the host platform: ServiceFactory (class).
package kd.bos.service;

public class ServiceFactory {
}
