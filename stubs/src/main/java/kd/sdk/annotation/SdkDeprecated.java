// Stand-in for the host platform: SdkDeprecated, annotation that marks a deprecated SDK type or member.
package kd.sdk.annotation;

public @interface SdkDeprecated {
}
