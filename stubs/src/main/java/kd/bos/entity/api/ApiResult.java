// Stand-in for the host platform: ApiResult (class).
package kd.bos.entity.api;

public class ApiResult {
}
