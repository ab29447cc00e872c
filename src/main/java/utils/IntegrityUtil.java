/*
 * Builds the integrity failure recorded when a source component references a target that does not
 * exist, describing the target by type and id only and attaching a fixed message.
 */
package utils;

import domain.IntegrityFailure;
import domain.ModelComponent;

public class IntegrityUtil {

    public static IntegrityFailure notFoundFailure(ModelComponent sourceMc, String targetType, String targetId) {
        return new IntegrityFailure(
                sourceMc,
                new ModelComponent(targetType, targetId, null),
                null,
                "\u6e1a\u6fca\u7986\u7035\u7845\u8584\u6d93\u5d85\u74e8\u9366\ufffd"
        );
    }
}
