/*
 * Runs the backup screen's create and delete flow against a real single node from TestNodes, with
 * a Vaadin session and UI built by hand so no browser or servlet container is needed. The create
 * listener is clicked and the code waits for the ResultDialog that the finished backup opens. It
 * then lists the backups through BackupService, builds a BackupTable over them, and clicks the
 * row's delete button and its confirm dialog. Every touch of a component happens while the session
 * lock is held. The lock is released between steps so the background work finishing the backup or
 * deletion can take it. Background results are polled with short sleeps.
 */
package ui.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.TestNodes;
import app.backup2.BackupService;
import backup.BackupDownloader;
import backupdata.BackupEntry;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.Injector;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.server.ClientConnector;
import com.vaadin.server.DefaultDeploymentConfiguration;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinServlet;
import com.vaadin.server.VaadinServletService;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import dialogs.ResultDialog;
import events.EventBus;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import ui.backup.table.BackupTable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The backup screen's parts on a lone node built as the node's start builds it: "Create Now" runs a
 * backup through the backup service, the table then lists it, and its delete button removes it.
 */
class BackupScreenTest {

    @TempDir
    File dataDir;

    @Test
    void createdBackupIsListedAndDeletedFromTheTable() throws Exception {
        final Injector injector = TestNodes.node(dataDir, "backup-screen-test", 7945, "127.0.0.1[7945]",
                "data-backup.disk-space.threshold", "0");
        final BackupService backups = injector.getInstance(BackupService.class);

        final VaadinSession session = session();
        // The lock is held while components are built and clicked, and released in the finally
        // below before waiting, so the backup's callback can lock the session and open its dialog.
        session.lock();
        // The UI returns the hand-built session and does nothing on push, so updates made from the
        // backup's thread do not try to reach a client.
        final UI ui = new UI() {
            @Override
            protected void init(final VaadinRequest request) {
            }

            @Override
            public VaadinSession getSession() {
                return session;
            }

            @Override
            public void push() {
                // no browser is connected
            }
        };
        final VerticalLayout start = new VerticalLayout();
        final VerticalLayout progress = new VerticalLayout();
        progress.setVisible(false);
        try {
            final CreateBackupListener create = new CreateBackupListener(ui, backups, start, progress);
            // Clicking a Button that carries the listener opens create.dialog; its "Create Now"
            // button starts the backup, which hides the start layout and shows the progress
            // layout.
            new Button("Create Backup", create).click();
            find(create.dialog, "Create Now").click();
            assertFalse(start.isVisible());
            assertTrue(progress.isVisible());
        } finally {
            session.unlock();
        }

        // awaitWindow locks and unlocks the session itself on each try, so it must be called with
        // the session unlocked.
        final ResultDialog result = awaitWindow(session, ui, ResultDialog.class);
        session.lock();
        try {
            assertEquals(List.of(CreateBackupListener.successMessage), labels(result.getContentLayout()));
        } finally {
            session.unlock();
        }

        final List<BackupEntry> listed = backups.listBackups().get(30, TimeUnit.SECONDS);
        assertEquals(1, listed.size());
        session.lock();
        try {
            final BackupTable table = new BackupTable(ui, injector.getInstance(EventBus.class), backups,
                    injector.getInstance(BackupDownloader.class), MoreExecutors.newDirectExecutorService(), listed);
            // The table's data provider must hold exactly the entries passed in, in the same
            // order.
            assertEquals(listed, new ArrayList<>(((ListDataProvider<BackupEntry>) table.getDataProvider()).getItems()));

            // Column 4 renders a Button per row; applying its value provider to the only entry
            // yields that row's delete button.
            final Button delete = (Button) table.getColumns().get(4).getValueProvider().apply(listed.get(0));
            delete.click();
            // The ResultDialog from the create step is still open, so the confirm window is the
            // first window of any other type.
            final Window confirm = ui.getWindows().stream().filter(w -> !(w instanceof ResultDialog)).findFirst().get();
            find(confirm, "Delete").click();
        } finally {
            session.unlock();
        }
        // The delete request runs in the background of the click.
        List<BackupEntry> left = listed;
        // Up to 100 polls 100 ms apart, about ten seconds, stopping as soon as the listing comes
        // back empty.
        for (int i = 0; i < 100 && !left.isEmpty(); i++) {
            Thread.sleep(100);
            left = backups.listBackups().get(30, TimeUnit.SECONDS);
        }
        assertTrue(left.isEmpty());
    }

    /**
     * The session keeps its own ReentrantLock, so lock and unlock work without a servlet request.
     * It hands out connector ids 1, 2, 3 and so on from a counter, which attaching components to
     * the UI needs.
     */
    private static VaadinSession session() throws Exception {
        final VaadinServletService service = new VaadinServletService(new VaadinServlet(),
                new DefaultDeploymentConfiguration(BackupScreenTest.class, new Properties()));
        final Lock lock = new ReentrantLock();
        final AtomicInteger connectorIds = new AtomicInteger();
        return new VaadinSession(service) {
            @Override
            public Lock getLockInstance() {
                return lock;
            }

            @Override
            public String createConnectorId(final ClientConnector connector) {
                return String.valueOf(connectorIds.incrementAndGet());
            }
        };
    }

    private static <T extends Window> T awaitWindow(final VaadinSession session, final UI ui, final Class<T> type)
            throws InterruptedException {
        // 300 tries with a 100 ms sleep after each give the window about thirty seconds to appear
        // before AssertionError is thrown.
        for (int i = 0; i < 300; i++) {
            session.lock();
            try {
                for (final Window window : ui.getWindows()) {
                    if (type.isInstance(window)) {
                        return type.cast(window);
                    }
                }
            } finally {
                session.unlock();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Depth-first collection of every Label value under root; a component that is neither a Label
     * nor a container adds nothing.
     */
    private static List<String> labels(final Component root) {
        final List<String> found = new ArrayList<>();
        if (root instanceof Label) {
            found.add(((Label) root).getValue());
        } else if (root instanceof HasComponents) {
            for (final Component child : (HasComponents) root) {
                found.addAll(labels(child));
            }
        }
        return found;
    }

    /**
     * Depth-first search that returns the first Button whose caption equals caption, or null when
     * none does.
     */
    private static Button find(final Component root, final String caption) {
        if (root instanceof Button && caption.equals(root.getCaption())) {
            return (Button) root;
        }
        if (root instanceof HasComponents) {
            for (final Component child : (HasComponents) root) {
                final Button found = find(child, caption);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
