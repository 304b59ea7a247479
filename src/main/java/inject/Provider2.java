package inject;

public interface Provider2 {
    Object get();
}
