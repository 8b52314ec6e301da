package app.backup2;

import annotations.NotNull;

import cluster.dispatch.NodeIdentity;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import directories.BackupDirectories;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.UiUtils;

/**
 * Packs the exports of a backup. Each node zips the XML files of its export folder
 * (&lt;backup folder&gt;/&lt;yyyyMMdd-HHmmss&gt;/) into "node.&lt;node id&gt;.backup" there; the
 * node that runs the backup, once it pulled the others' zips into the same folder, merges all of
 * them into one "&lt;yyyyMMdd-HHmmss&gt;.backup" whose entries are the XML files of every node.
 */
@LazySingleton
public class JaxbXmlIterator {

    private static final Logger logger = LoggerFactory.getLogger(JaxbXmlIterator.class);

    public static final String FOLDER_FORMAT = "yyyyMMdd-HHmmss";
    public static final String NODE_FILE_PREFIX = "node.";
    public static final String BACKUP_SUFFIX = ".backup";

    private final @NotNull BackupDirectories directories;
    private final @NotNull String nodeId;

    @Inject
    public JaxbXmlIterator(final @NotNull BackupDirectories directories, final @NotNull NodeIdentity nodeIdentity) {
        this.directories = directories;
        this.nodeId = nodeIdentity.getNodeId();
    }

    /**
     * Zips this node's export of the backup started at the timestamp.
     *
     * @return the size of the zip in bytes
     */
    public long zipLocalExport(final long timestamp) throws IOException {
        final File exportFolder = exportFolder(timestamp);
        final File zip = new File(exportFolder, NODE_FILE_PREFIX + nodeId + BACKUP_SUFFIX);
        final Path base = exportFolder.toPath();
        final List<Path> xmlFiles;
        try (final Stream<Path> paths = Files.walk(base)) {
            xmlFiles = paths.filter(path -> Files.isRegularFile(path) && path.toString().endsWith(".xml"))
                    .sorted()
                    .collect(Collectors.toList());
        }
        try (final ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (final Path xmlFile : xmlFiles) {
                out.putNextEntry(new ZipEntry(base.relativize(xmlFile).toString().replace(File.separatorChar, '/')));
                Files.copy(xmlFile, out);
                out.closeEntry();
            }
        }
        return zip.length();
    }

    /**
     * Merges every node zip in the export folder of the backup started at the timestamp into the
     * backup file and returns it. An entry name met twice is taken once.
     */
    public @NotNull File mergeNodeZips(final long timestamp) throws IOException {
        final File exportFolder = exportFolder(timestamp);
        final File[] nodeZips = exportFolder.listFiles(
                file -> file.isFile() && file.getName().startsWith(NODE_FILE_PREFIX) && file.getName().endsWith(BACKUP_SUFFIX));
        final File backupFile = new File(exportFolder, exportFolder.getName() + BACKUP_SUFFIX);
        final Set<String> written = new HashSet<>();
        final List<File> sources = new ArrayList<>();
        if (nodeZips != null) {
            sources.addAll(List.of(nodeZips));
        }
        sources.sort(null);
        try (final ZipOutputStream out = new ZipOutputStream(new FileOutputStream(backupFile))) {
            for (final File nodeZip : sources) {
                try (final ZipFile zipFile = new ZipFile(nodeZip)) {
                    final Enumeration<? extends ZipEntry> entries = zipFile.entries();
                    while (entries.hasMoreElements()) {
                        final ZipEntry entry = entries.nextElement();
                        if (entry.isDirectory() || !written.add(entry.getName())) {
                            continue;
                        }
                        out.putNextEntry(new ZipEntry(entry.getName()));
                        try (final InputStream in = zipFile.getInputStream(entry)) {
                            in.transferTo(out);
                        }
                        out.closeEntry();
                    }
                }
            }
        }
        logger.debug("Merged {} node exports into {}.", sources.size(), backupFile);
        return backupFile;
    }

    private @NotNull File exportFolder(final long timestamp) {
        final String folderName = UiUtils.toLocalDateTime(timestamp).format(DateTimeFormatter.ofPattern(FOLDER_FORMAT));
        return new File(directories.getBackupFolder(), folderName);
    }
}
