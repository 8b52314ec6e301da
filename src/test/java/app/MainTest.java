/*
 * Writes a properties file with a control center port, data folder, MQTT and cluster ports and one
 * initial member, and starts a node from it through Main. It then checks that the port set in the
 * file is read back, while the unset bind address falls back to its default.
 */
package app;

import app.config.ConfigReader;
import com.google.inject.Injector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MainTest {

    @Test
    void settingComesFromFileElseFromDefaults(@TempDir final Path dir) throws Exception {
        final Path file = dir.resolve("node.properties");
        // Backslashes become slashes because a properties file reads a backslash as an escape,
        // which would spoil a Windows path.
        Files.writeString(file, "control-center.default.port=9191\ndata.folder=" + dir.resolve("data").toString().replace('\\', '/')
                + "\nmqtt.listener.port=18831\ncluster.bind.port=17831\ncluster.initial.members=127.0.0.1[17831]\n");

        final Injector injector = Main.start(Main.readSettings(file));
        final ConfigReader config = injector.getInstance(ConfigReader.class);

        assertEquals(9191, config.getInt("control-center.default.port"));
        assertEquals("127.0.0.1", config.getString("control-center.default.bind.address"));
    }
}
