package directories;

import annotations.NotNull;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import config.ConfigParams;

import statusprovider.NodeStatusProvider;

import java.io.File;

import javax.inject.Inject;

/**
 * What this node is and where it keeps its files: its data folder (setting {@code data.folder}),
 * the backup folder below it, the version it speaks to other nodes, its name and its licence type.
 */
@LazySingleton
public class BackupDirectories {

    /**
     * The version this build speaks to other nodes; the version checks between nodes compare it.
     */
    public static final String VERSION = "4.2.2";

    static final String PRODUCT_NAME = "broker-node";

    private final @NotNull ConfigParams params;
    private final @NotNull NodeStatusProvider statusProvider;

    @Inject
    public BackupDirectories(@NotNull final ConfigParams params, @NotNull final NodeStatusProvider statusProvider) {
        this.params = params;
        this.statusProvider = statusProvider;
    }

    public @NotNull File getDataFolder() {
        return params.getDataFolder();
    }

    public @NotNull File getDataDir() {
        return getDataFolder();
    }

    public @NotNull File getDataDirectory() {
        return getDataFolder();
    }

    public @NotNull File getBaseDirectory() {
        return getDataFolder();
    }

    /**
     * Created when missing: the exports' disk space checks and the export folder below it need it.
     */
    public @NotNull File getBackupFolder() {
        final File folder = new File(getDataFolder(), "backup");
        folder.mkdirs();
        return folder;
    }

    public @NotNull File getBackupDirectory() {
        return getBackupFolder();
    }

    public @NotNull String getVersion() {
        return VERSION;
    }

    public @NotNull String getHivemqVersion() {
        return VERSION;
    }

    public @NotNull String getProductName() {
        return PRODUCT_NAME;
    }

    public @NotNull String getLicenseType() {
        return statusProvider.getStatus().getType().name();
    }
}
