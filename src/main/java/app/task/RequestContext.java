/*
 * Wraps one RequestSource in a final field visible inside app.task.
 */
package app.task;

public final class RequestContext {
    final RequestSource source;

    public RequestContext(RequestSource source) {
        this.source = source;
    }
}
