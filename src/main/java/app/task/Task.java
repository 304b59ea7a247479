/*
 * Holds a request with its context, transport and listener; constructors optionally add an offline
 * flag or a cache pair, and applyJob attaches the job afterwards. If unset, offline stays false
 * and the caches and job stay null.
 */
package app.task;

public class Task {
    final RequestContext requestContext;
    final Request request;
    final Transport transport;
    final TaskListener listener;
    boolean offline;
    Cache cache;
    Cache defaultCache;
    Job job;

    public Task(RequestContext requestContext, Request request, Transport transport, TaskListener listener) {
        this.requestContext = requestContext;
        this.request = request;
        this.transport = transport;
        this.listener = listener;
    }

    public Task(RequestContext requestContext, Request request, Transport transport, TaskListener listener, boolean offline) {
        this(requestContext, request, transport, listener);
        this.offline = offline;
    }

    public Task(RequestContext requestContext, Request request, Transport transport, TaskListener listener, Cache cache, Cache defaultCache) {
        this(requestContext, request, transport, listener);
        this.cache = cache;
        this.defaultCache = defaultCache;
    }

    /**
     * The only mutator here; it replaces any job set before.
     */
    public void applyJob(Job job) {
        this.job = job;
    }
}
