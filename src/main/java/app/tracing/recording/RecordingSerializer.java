package app.tracing.recording;

import serialization.TraceSerializer;

import javax.inject.Inject;

/**
 * The serializer Kryo takes for a {@link FileTraceRecording} (named on that class): a
 * {@link TraceSerializer} over the factory of this node, so a recording that arrives from another
 * node is rebuilt as a recording of this node. The factory is injected when the node's injector is
 * built.
 */
public class RecordingSerializer extends TraceSerializer {

    @Inject
    private static TraceRecordingFactory factory;

    public RecordingSerializer() {
        super(factory);
    }
}
