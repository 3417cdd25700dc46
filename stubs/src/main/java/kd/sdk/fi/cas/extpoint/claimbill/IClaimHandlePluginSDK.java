// Stand-in for the host platform: IClaimHandlePluginSDK (class).
package kd.sdk.fi.cas.extpoint.claimbill;

public class IClaimHandlePluginSDK {
}
