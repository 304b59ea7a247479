package app.task;

/** The listener a TaskFactory hands to each task it builds. */
public interface TaskListener {
}
