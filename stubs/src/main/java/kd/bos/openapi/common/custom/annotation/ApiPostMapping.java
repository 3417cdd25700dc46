// Stand-in for the host platform: ApiPostMapping (annotation).
package kd.bos.openapi.common.custom.annotation;

public @interface ApiPostMapping {
}
