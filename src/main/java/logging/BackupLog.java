package logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The logger of the backup screens: it logs under the backup handlers' category
 * ({@link BackupLogCategory}).
 */
public final class BackupLog {

    public static final Logger logger = LoggerFactory.getLogger(BackupLogCategory.class);

    private BackupLog() {
    }
}
