// Stand-in for the host platform: AppMetadataCache (class).
package kd.bos.entity;

public class AppMetadataCache {
}
