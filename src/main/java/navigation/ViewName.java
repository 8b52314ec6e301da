package navigation;

/**
 * The control center views that events address.
 */
public enum ViewName {
    TRACE_RECORDINGS
}
