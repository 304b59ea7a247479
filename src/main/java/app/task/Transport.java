package app.task;

/** Carries the requests of the tasks that a TaskFactory builds. */
public interface Transport {
}
