// Stand-in for the platform's kd.bos.context.RequestContext: the request context bound to the current thread.
package kd.bos.context;

import java.util.UUID;

/**
 * Tenant, account and trace id of the request the current thread serves.
 */
public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String tenantId;
    private String accountId;
    private String traceId;

    /**
     * The context bound to this thread, or null when there is none.
     */
    public static RequestContext get() {
        return CURRENT.get();
    }

    /**
     * Binds the given context to this thread; null unbinds it.
     */
    public static void set(RequestContext context) {
        if (context == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(context);
        }
    }

    /**
     * Makes a new, empty context and binds it to this thread, replacing any earlier one. With
     * newTraceId it gets a fresh random trace id.
     */
    public static RequestContext create(boolean newTraceId) {
        RequestContext context = new RequestContext();
        if (newTraceId) {
            context.setTraceId(UUID.randomUUID().toString().replace("-", ""));
        }
        CURRENT.set(context);
        return context;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
