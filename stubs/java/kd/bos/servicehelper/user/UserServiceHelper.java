// Stand-in for the platform's user service: the current user from the request context, and a
// user's main org (department) from the "mainorg" field of its bos_user row in the store.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryStore;

public class UserServiceHelper {
    private UserServiceHelper() {
    }

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The user's main org, or null when the user or its main org is not in the store. */
    public static Long getUserMainOrgId(Long userId) {
        DynamicObject user = userId == null ? null : MemoryStore.get("bos_user", userId);
        if (user == null || user.get("mainorg") == null) {
            return null;
        }
        return user.getLong("mainorg");
    }
}
