// Stand-in for the host platform: MetadataDao (class).
package kd.bos.metadata.dao;

public class MetadataDao {
}
