package app.task;

/** A cache that a task reads before going to its transport. */
public interface Cache {
}
