/*
 * Stand-in for the platform (not the real kd.bos API): the request context; the current user is the system property kd.user.id.
 */
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return Long.parseLong(System.getProperty("kd.user.id", "0"));
    }
}
