/*
 * Builds Task objects for a request and job, choosing among three Task constructors from the
 * factory's state: offline mode, no caches at all, or a primary cache paired with the default
 * cache. Callers set caches through the chaining setters before calling newTask.
 */
package app.task;

public class TaskFactory {

    private Cache cache;

    private Cache defaultCache;

    private Transport transport;

    private TaskListener listener;

    private boolean offline;

    public TaskFactory(final Transport transport) {
        this(transport, new NoOpListener());
    }

    public TaskFactory(final Transport transport, final TaskListener listener) {
        super();
        this.transport = transport;
        this.listener = listener;
    }

    public Task newTask(final Request request, final Job job)
            throws TransportException {

        // The request context is built from the job's source alone, not from the request.
        final RequestContext requestContext = new RequestContext(new RequestSource(job.getSource()));

        final Task task = this.buildTask(request, requestContext);
        // The job is applied only after the task is fully built.
        task.applyJob(job);
        return task;
    }

    private Task buildTask(final Request request,
                           final RequestContext requestContext) throws TransportException {

        // Offline mode is checked first, so it ignores any configured caches.
        if (offline) {
            return new Task(requestContext, request, transport, this.listener, true);
        }

        if (this.cache == null && this.defaultCache == null) {
            return new Task(requestContext, request, transport, this.listener);
        }

        // Fall back to an in-memory cache when only the default cache is set
        if (this.cache == null) {
            // The created MemoryCache stays in the field, so every later task shares it.
            this.cache = new MemoryCache();
        }
        return new Task(requestContext, request, transport, this.listener,
                this.cache, defaultCache);
    }

    /**
     * Returns this so calls can be chained with setDefaultCache.
     */
    public TaskFactory setCache(Cache cache) {
        this.cache = cache;
        return this;
    }

    public TaskFactory setDefaultCache(Cache defaultCache) {
        this.defaultCache = defaultCache;
        return this;
    }
}
