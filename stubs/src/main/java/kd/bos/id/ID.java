// Stand-in for the host platform: ID (class).
package kd.bos.id;

public class ID {
}
