// Stand-in for the platform's request context: who the current user is, in which org, the trace
// id, client url (none here) and language of the request. One context for the whole run; a run sets it.
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    private String userId = "1";
    private long orgId;
    private final String traceId = UUID.randomUUID().toString().replace("-", "");
    private final Lang lang = Lang.zh_CN;

    public static RequestContext get() {
        return CURRENT;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getClientUrl() {
        return null;
    }

    public Lang getLang() {
        return lang;
    }
}
