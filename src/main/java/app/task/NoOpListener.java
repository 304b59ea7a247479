package app.task;

/** The listener used when a TaskFactory is given none. */
public class NoOpListener implements TaskListener {
}
