package kd.scmc.sm.business.helper;

import kd.bos.form.IPageCache;

/**
 * Lets one plug-in of a form tell the plug-ins after it to skip an event it has already dealt with
 * (e.g. an F7 it cancelled): a page cache flag "stopListener_" + event name.
 */
public class PluginConnectControllHelper {

    private static final String PREFIX = "stopListener_";

    private PluginConnectControllHelper() {
    }

    public static void stopListener(IPageCache pageCache, String eventName) {
        pageCache.put(PREFIX + eventName, "true");
    }

    /** Whether a plug-in before this one has stopped the event. */
    public static boolean isStopListener(IPageCache pageCache, String eventName) {
        return "true".equals(pageCache.get(PREFIX + eventName));
    }
}
