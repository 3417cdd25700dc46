// Stand-in for the host platform: ApiController (annotation).
package kd.bos.openapi.common.custom.annotation;

public @interface ApiController {
}
