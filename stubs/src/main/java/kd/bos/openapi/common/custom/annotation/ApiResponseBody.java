// Stand-in for the host platform: ApiResponseBody, marks the body type of an open-API response.
package kd.bos.openapi.common.custom.annotation;

@java.lang.annotation.Target({java.lang.annotation.ElementType.TYPE_USE, java.lang.annotation.ElementType.TYPE_PARAMETER})
public @interface ApiResponseBody {
}
