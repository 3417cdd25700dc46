// Stand-in for the host platform: ApiController, marks an open-API controller.
package kd.bos.openapi.common.custom.annotation;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface ApiController {

    String value();

    String desc() default "";
}
