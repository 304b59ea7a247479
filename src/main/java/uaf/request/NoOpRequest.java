/*
 * Request returned when a message cannot be dispatched; process does nothing.
 */
package uaf.request;

final class NoOpRequest extends Request {
    @Override
    public final void process() {

    }
}
