// Stand-in for the host platform: MetaCategory (class).
package kd.bos.metadata.dao;

public class MetaCategory {
}
