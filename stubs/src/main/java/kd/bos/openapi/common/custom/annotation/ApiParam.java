// Stand-in for the host platform: ApiParam, marks an open-API parameter.
package kd.bos.openapi.common.custom.annotation;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface ApiParam {

    String value();

    boolean required() default false;
}
