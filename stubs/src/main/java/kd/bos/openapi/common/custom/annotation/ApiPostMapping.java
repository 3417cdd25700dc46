// Stand-in for the host platform: ApiPostMapping, marks an open-API POST method.
package kd.bos.openapi.common.custom.annotation;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface ApiPostMapping {

    String value();

    String desc() default "";
}
