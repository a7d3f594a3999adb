// Stand-in for the platform's id service: ids from the store's sequence.
package kd.bos.servicehelper;

public class DBServiceHelper {
    private DBServiceHelper() {
    }

    public static long genGlobalLongId() {
        return MemoryStore.nextId();
    }
}
