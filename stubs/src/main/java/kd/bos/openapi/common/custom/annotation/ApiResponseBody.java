// Stand-in for the host platform: ApiResponseBody (annotation).
package kd.bos.openapi.common.custom.annotation;

public @interface ApiResponseBody {
}
