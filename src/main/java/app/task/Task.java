package app.task;

import h8.Request;
import h8.Transport;
import m7.Job;
import w6.RequestContext;

public class Task {
    final RequestContext requestContext;
    final Request request;
    final Transport transport;
    final DigestUtil listener;
    boolean offline;
    Cache cache;
    Cache defaultCache;
    Job job;

    public Task(RequestContext requestContext, Request request, Transport transport, DigestUtil listener) {
        this.requestContext = requestContext;
        this.request = request;
        this.transport = transport;
        this.listener = listener;
    }

    public Task(RequestContext requestContext, Request request, Transport transport, DigestUtil listener, boolean offline) {
        this(requestContext, request, transport, listener);
        this.offline = offline;
    }

    public Task(RequestContext requestContext, Request request, Transport transport, DigestUtil listener, Cache cache, Cache defaultCache) {
        this(requestContext, request, transport, listener);
        this.cache = cache;
        this.defaultCache = defaultCache;
    }

    public void applyJob(Job job) {
        this.job = job;
    }
}
