package app.task;

/** Thrown when a task cannot be built for its transport. */
public class TransportException extends Exception {
}
