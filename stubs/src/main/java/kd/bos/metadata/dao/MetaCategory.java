// Stand-in for the host platform: MetaCategory, the kinds of metadata (form, entity ...).
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form, Entity
}
