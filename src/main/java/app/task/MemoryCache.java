package app.task;

/** The in-memory cache a TaskFactory makes when only its default cache is set. */
public class MemoryCache implements Cache {
}
