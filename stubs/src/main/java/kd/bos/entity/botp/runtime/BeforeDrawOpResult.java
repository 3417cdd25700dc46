// Stand-in for the host platform: BeforeDrawOpResult (class).
package kd.bos.entity.botp.runtime;

public class BeforeDrawOpResult {
}
