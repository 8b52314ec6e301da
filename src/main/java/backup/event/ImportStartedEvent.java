package backup.event;

/**
 * Posted when a restore from a backup starts.
 */
public class ImportStartedEvent {

    public static ImportStartedEvent create() {
        return new ImportStartedEvent();
    }
}
