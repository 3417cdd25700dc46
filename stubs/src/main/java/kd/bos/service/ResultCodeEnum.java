// Stand-in for the host platform: ResultCodeEnum (class).
package kd.bos.service;

public class ResultCodeEnum {
}
