// Stand-in for the platform's request context: who the current user is, in which org, the trace
// id, client url and language of the request. One context for the whole run; a run sets it.
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    private String userId = "1";
    private long orgId;
    private String traceId = UUID.randomUUID().toString().replace("-", "");
    private String clientUrl;
    private Lang lang = Lang.zh_CN;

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

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getClientUrl() {
        return clientUrl;
    }

    public void setClientUrl(String clientUrl) {
        this.clientUrl = clientUrl;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
