// Stand-in for the host platform: Encrypters (class).
package kd.bos.encrypt;

public class Encrypters {
}
