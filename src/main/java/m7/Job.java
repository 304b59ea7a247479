package m7;

public interface Job {
    Object getSource();
}
