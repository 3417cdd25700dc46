// Stand-in for the host platform: GenericServiceResult (class).
package kd.bos.service;

public class GenericServiceResult<T> {
}
