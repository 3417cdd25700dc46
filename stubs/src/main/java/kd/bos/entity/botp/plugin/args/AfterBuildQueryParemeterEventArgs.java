// Stand-in for the host platform: AfterBuildQueryParemeterEventArgs, the source fields a conversion queries; more may be added.
package kd.bos.entity.botp.plugin.args;

import java.util.LinkedHashSet;
import java.util.Set;

public class AfterBuildQueryParemeterEventArgs {

    private final Set<String> srcFields = new LinkedHashSet<>();

    public void addSrcField(String field) {
        srcFields.add(field);
    }

    public Set<String> getSrcFields() {
        return srcFields;
    }
}
