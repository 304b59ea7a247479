package h8;

/** A request that a task carries to its transport. */
public interface Request {
}
