/*
 * A job only exposes its source object, through getSource.
 */
package app.task;

public interface Job {
    Object getSource();
}
