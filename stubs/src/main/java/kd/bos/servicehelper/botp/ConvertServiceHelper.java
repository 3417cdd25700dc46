// Stand-in for the host platform: ConvertServiceHelper, bill conversion by rules (push, draw); the rules are not here, so nothing converts.
package kd.bos.servicehelper.botp;

public class ConvertServiceHelper {
    // Bill conversion (push, draw) runs by the conversion rules of the platform, which are not
    // here: every conversion ends unsuccessful with "no conversion rule", converting nothing.
    private static <T extends kd.bos.entity.botp.runtime.ConvertOperationResult> T noRule(T result, String source, String target) {
        result.setSuccess(false);
        result.setMessage(String.format("No conversion rule from %s to %s.", source, target));
        return result;
    }

    public static kd.bos.entity.botp.runtime.ConvertOperationResult push(kd.bos.entity.botp.runtime.PushArgs args) {
        return noRule(new kd.bos.entity.botp.runtime.ConvertOperationResult(), args.getSourceEntityNumber(), args.getTargetEntityNumber());
    }

    public static kd.bos.entity.botp.runtime.ConvertOperationResult pushAndSave(kd.bos.entity.botp.runtime.PushArgs args) {
        return push(args);
    }

    public static kd.bos.entity.botp.runtime.ConvertOperationResult draw(kd.bos.entity.botp.runtime.DrawArgs args) {
        return noRule(new kd.bos.entity.botp.runtime.ConvertOperationResult(), args.getSourceEntityNumber(), args.getTargetEntityNumber());
    }

    public static kd.bos.entity.botp.runtime.ConvertOperationResult beforeDraw(kd.bos.entity.botp.runtime.BeforeDrawArgs args) {
        return noRule(new kd.bos.entity.botp.runtime.BeforeDrawOpResult(), args.getSourceEntityNumber(), args.getTargetEntityNumber());
    }
}
