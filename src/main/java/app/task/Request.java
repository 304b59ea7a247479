package app.task;

/** A request that a task carries to its transport. */
public interface Request {
}
