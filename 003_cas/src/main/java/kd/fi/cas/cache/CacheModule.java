/*
 * Lists the cache modules; each constant's name becomes a DistributeCache key prefix.
 */
package kd.fi.cas.cache;

public enum CacheModule {
    periodClose;
}
