/*
 * Wraps any source object in a final field visible inside app.task.
 */
package app.task;

public final class RequestSource {
    final Object source;

    public RequestSource(Object source) {
        this.source = source;
    }
}
