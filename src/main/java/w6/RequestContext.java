package w6;

public final class RequestContext {
    final RequestSource source;

    public RequestContext(RequestSource source) {
        this.source = source;
    }
}
