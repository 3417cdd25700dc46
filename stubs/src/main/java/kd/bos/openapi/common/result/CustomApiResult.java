// Stand-in for the host platform: CustomApiResult (class).
package kd.bos.openapi.common.result;

public class CustomApiResult<T> {
}
