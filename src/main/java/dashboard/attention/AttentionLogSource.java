package dashboard.attention;

import model.AttentionEntry;

import java.util.List;

/**
 * This node's attention entries, renewed by {@link #writeEntries()}.
 */
public interface AttentionLogSource {

    List<AttentionEntry> getEntries();

    void writeEntries();
}
