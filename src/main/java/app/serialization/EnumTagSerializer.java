/*
 * Stores a cluster state request as the single int number of its state, and on read rebuilds the
 * state from that number with ClusterState.fromNumber.
 */
package app.serialization;

import app.kind.ClusterState;
import app.tag.ClusterStateRequest;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class EnumTagSerializer extends Serializer {

  public void writeEnumTag(Kryo kryo, Output output, ClusterStateRequest entry) {
    // The record is four bytes in total; the state's number, not its ordinal or name, is what
    // crosses the wire.
    output.writeInt(entry.getClusterState().getNumber());
  }

  public ClusterStateRequest readEnumTag(Kryo kryo, Input input, Class<ClusterStateRequest> type) {
    ClusterState clusterState = ClusterState.fromNumber(input.readInt());
    return new ClusterStateRequest(clusterState);
  }

  @Override
  public Object read(Kryo kryo, Input input, Class aClass) {
    return readEnumTag(kryo, input, aClass);
  }

  @Override
  public void write(Kryo kryo, Output output, Object o) {
    writeEnumTag(kryo, output, (ClusterStateRequest) o);
  }
}
