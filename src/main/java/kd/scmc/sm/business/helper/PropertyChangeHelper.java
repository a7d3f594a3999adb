package kd.scmc.sm.business.helper;

import kd.bos.form.IPageCache;

/**
 * A page cache flag that tells the plug-ins of a form to leave the field changes that follow to
 * the code that set it (its own setValue calls would otherwise be handled again).
 */
public class PropertyChangeHelper {

    private static final String KEY = "stopPropertyChange";

    private PropertyChangeHelper() {
    }

    public static void stopPropertyChange(IPageCache pageCache) {
        pageCache.put(KEY, "true");
    }

    public static void releasePropertyChange(IPageCache pageCache) {
        pageCache.remove(KEY);
    }

    public static boolean isStopPropertyChange(IPageCache pageCache) {
        return "true".equals(pageCache.get(KEY));
    }
}
