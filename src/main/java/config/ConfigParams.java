package config;

import annotations.NotNull;
import app.config.ConfigReader;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import javax.inject.Inject;
import java.io.File;

/**
 * Where this node keeps its files: the data folder from the setting {@code data.folder}
 * (default {@code data}), and the persistence folder below it.
 */
@LazySingleton
public class ConfigParams {

    public static final String DATA_FOLDER = "data.folder";
    static final String DATA_FOLDER_DEFAULT = "data";

    @NotNull
    private final File dataFolder;

    @Inject
    public ConfigParams(@NotNull final ConfigReader config) {
        String folder;
        try {
            folder = config.getString(DATA_FOLDER);
        } catch (final IllegalArgumentException noSetting) {
            folder = DATA_FOLDER_DEFAULT;
        }
        this.dataFolder = new File(folder);
    }

    @NotNull
    public File getDataFolder() {
        return dataFolder;
    }

    @NotNull
    public File getPersistenceFolder() {
        return new File(dataFolder, "persistence");
    }
}
