// Stand-in for the host platform: SdkDeprecated (annotation).
package kd.sdk.annotation;

public @interface SdkDeprecated {
}
