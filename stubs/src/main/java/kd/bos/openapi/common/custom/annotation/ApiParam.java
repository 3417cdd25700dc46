// Stand-in for the host platform: ApiParam (annotation).
package kd.bos.openapi.common.custom.annotation;

public @interface ApiParam {
}
