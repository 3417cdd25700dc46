// Stand-in for the host platform: SessionManager (class).
package kd.bos.mvc;

public class SessionManager {
}
