// Stand-in for the platform's resource texts: the given (Chinese) text is the text; with arguments
// it is formatted with them.
package kd.bos.dataentity.resource;

public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
