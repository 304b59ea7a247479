/*
 * Checks how TaskFactory wires a new Task from the request, the job, its transport and any caches.
 * Without caches the task gets a NoOpListener and null caches. Setting only a default cache makes
 * the factory add one MemoryCache that every later task shares.
 */
package app.task;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TaskFactoryTest {
    /**
     * Empty anonymous instances exist only for the identity checks with assertSame.
     */
    private final Request request = new Request() { };
    private final Transport transport = new Transport() { };
    private final Job job = () -> "feed";

    @Test
    public void newTaskWithoutCachesGetsTheJobAfterBuilding() throws Exception {
        Task task = new TaskFactory(transport).newTask(request, job);
        assertSame(request, task.request);
        assertSame(transport, task.transport);
        assertTrue(task.listener instanceof NoOpListener);
        assertNull(task.cache);
        assertNull(task.defaultCache);
        assertSame(job, task.job);
    }

    @Test
    public void onlyTheDefaultCacheSetMakesOneMemoryCacheSharedByLaterTasks() throws Exception {
        Cache disk = new Cache() { };
        TaskFactory factory = new TaskFactory(transport).setDefaultCache(disk);
        Task first = factory.newTask(request, job);
        Task second = factory.newTask(request, job);
        // With only a default cache set, the factory supplies a MemoryCache itself, and the second
        // task gets the very same instance.
        assertTrue(first.cache instanceof MemoryCache);
        assertSame(first.cache, second.cache);
        assertSame(disk, second.defaultCache);
        Cache own = new Cache() { };
        // A cache set explicitly replaces that shared memory cache for tasks built afterwards.
        assertSame(own, factory.setCache(own).newTask(request, job).cache);
    }
}
