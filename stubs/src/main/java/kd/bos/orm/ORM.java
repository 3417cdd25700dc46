// Stand-in for the host platform: ORM (class).
package kd.bos.orm;

public class ORM {
}
