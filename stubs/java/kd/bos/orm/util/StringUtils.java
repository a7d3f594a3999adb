// Stand-in for the platform's text helpers (kd.bos.orm.util): the same checks as kd.bos.dataentity.utils.
package kd.bos.orm.util;

public final class StringUtils extends kd.bos.dataentity.utils.StringUtils {
    private StringUtils() {
    }
}
