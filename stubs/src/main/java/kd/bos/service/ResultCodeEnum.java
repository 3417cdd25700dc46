// Stand-in for the host platform: ResultCodeEnum (result codes of a service call).
package kd.bos.service;

public enum ResultCodeEnum {
    ERROR
}
