/*
 * Tests the trace recording screens on a node built by Guice from NodeModule, using a hand-made
 * VaadinSession and UI so components work without a servlet container. Setup starts the
 * TaskMonitor, locks the session for the test thread and registers a navigator whose listener logs
 * each view change in navigations. openCreateView loads TraceDetailView in create mode by faking
 * the v-loc request parameter, releasing the session lock while the view builds on a background
 * executor. find locates buttons and check boxes by caption. The tests cover starting a recording
 * from the form, the name rules and stopping through a confirmation popup.
 */
package app.telnovio.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.NodeModule;
import app.TestNodes;
import app.config.ConfigReader;
import app.trace.ui.NameValidator;
import app.tracing.recording.RecordingService;
import app.tracing.recording.TraceRecording;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.vaadin.navigator.Navigator;
import com.vaadin.navigator.View;
import com.vaadin.server.ClientConnector;
import com.vaadin.server.DefaultDeploymentConfiguration;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinServlet;
import com.vaadin.server.VaadinServletService;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import packets.Packet;
import publish.PublishMessage;
import tasks.TaskMonitor;
import traceconfig.ClientConfig;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The trace recording screens on a node wired like the start (NodeModule): the
 * detail view creates and starts a recording, the name rules, stopping after the confirmation.
 */
class TraceRecordingScreensTest {

    @TempDir
    File dataDir;

    private Injector injector;
    private RecordingService recordings;
    private UI ui;
    private VaadinSession session;
    /**
     * View names handed to the navigator's change listener, in order; tests read it to see whether
     * a start navigated to the list view.
     */
    private final List<String> navigations = new ArrayList<>();

    @BeforeEach
    void startNode() throws Exception {
        injector = Guice.createInjector(new NodeModule(new ConfigReader(TestNodes.settings("data.folder", dataDir.getPath()))));
        injector.getInstance(TaskMonitor.class).start();
        recordings = injector.getInstance(RecordingService.class);

        final VaadinServletService service = new VaadinServletService(new VaadinServlet(),
                new DefaultDeploymentConfiguration(TraceRecordingScreensTest.class, new Properties()));
        final Lock lock = new ReentrantLock();
        // Each new connector takes the next number from this counter as its id.
        final AtomicInteger connectorIds = new AtomicInteger();
        session = new VaadinSession(service) {
            // The same lock is returned on every call, so the lock and unlock calls in setup,
            // teardown and openCreateView all act on one ReentrantLock.
            @Override
            public Lock getLockInstance() {
                return lock;
            }

            @Override
            public String createConnectorId(final ClientConnector connector) {
                return String.valueOf(connectorIds.incrementAndGet());
            }
        };
        // The test thread acts as the request thread: it holds the session throughout.
        session.lock();
        ui = new UI() {
            @Override
            protected void init(final VaadinRequest request) {
            }

            // The UI is never attached through a request, so getSession is overridden to return
            // the test's session.
            @Override
            public VaadinSession getSession() {
                return session;
            }
        };
        final Navigator navigator = new Navigator(ui, new VerticalLayout());
        // Registers the list view under TelnoVio, the view name a successful start is expected to
        // navigate to.
        navigator.addView("TelnoVio", new ListView());
        navigator.addViewChangeListener(event -> {
            navigations.add(event.getViewName());
            return true;
        });
    }

    @AfterEach
    void stopLoop() throws Exception {
        // Releases the lock taken in setup, then stops the task monitor and waits up to five
        // seconds for it.
        session.unlock();
        injector.getInstance(TaskMonitor.class).stop().get(5, TimeUnit.SECONDS);
    }

    @Test
    void detailViewStartsRecordingFromItsInputs() throws Exception {
        final TraceDetailView view = openCreateView();
        // withNano(0) drops fractions of a second; this value is later compared exactly with the
        // recording's end time.
        final LocalDateTime end = LocalDateTime.now().plusHours(2).withNano(0);

        view.nameField.setValue("sensor-trace_1");
        view.endField.setValue(end);
        view.clientIdField.setValue("client-.*");
        view.addClientIdButton.click();
        view.topicField.setValue("sensors/.*");
        view.addTopicButton.click();
        find(view, CheckBox.class, "PUBLISH").setValue(true);
        // isBusy is expected to be true here with the form filled, and false once the recording
        // has started.
        assertTrue(view.isBusy());

        find(view, Button.class, "Start Trace Recording").click();

        // findRecording returns an Optional; get throws, failing the test, if no recording by this
        // name was created.
        final TraceRecording recording = recordings.findRecording("sensor-trace_1").get();
        final ClientConfig config = recording.getClientConfig();
        assertEquals(ImmutableSet.of("client-.*"), config.getClientIds());
        assertEquals(ImmutableSet.of("sensors/.*"), config.getTopics());
        assertEquals(ImmutableSet.of(PublishMessage.class), config.getMessageTypes());
        assertEquals(end, config.getEndTime());
        assertEquals(List.of(recording), List.copyOf(recordings.getActiveRecordings()));
        assertFalse(view.isBusy());
        assertEquals(List.of("TelnoVio"), navigations);
    }

    @Test
    void detailViewHidesItsLoadingLayoutUnderTheSessionLock() throws Exception {
        // Runs the whole load path; the loading layout added in openCreateView must be hidden once
        // the view has built.
        assertFalse(openCreateView().getLoadingLayout().isVisible());
    }

    @Test
    void detailViewRefusesDuplicateShortNameAndMissingInputs() throws Exception {
        // A recording named existing makes that name a duplicate for the form.
        start("existing");

        final TraceDetailView view = openCreateView();
        final Button start = find(view, Button.class, "Start Trace Recording");
        view.clientIdField.setValue("c1");
        view.addClientIdButton.click();
        find(view, CheckBox.class, "CONNECT").setValue(true);

        // Both a duplicate name and a two-character name must be refused: after these two clicks
        // only the recording made by start exists.
        view.nameField.setValue("existing");
        start.click();
        view.nameField.setValue("ab");
        start.click();
        assertEquals(1, recordings.getAllRecordings().size());

        // A valid name alone is not enough without a message type.
        find(view, CheckBox.class, "CONNECT").setValue(false);
        view.nameField.setValue("valid-name");
        start.click();
        assertFalse(recordings.findRecording("valid-name").isPresent());
        // No start succeeded, so the navigator has seen no view change.
        assertTrue(navigations.isEmpty());
    }

    @Test
    void nameValidatorRules() {
        start("taken");
        final Label status = new Label();
        final Label nameLabel = new Label();
        final AtomicBoolean changed = new AtomicBoolean();
        // The validator writes its messages to status, puts the invalid style on nameLabel, sets
        // changed, and uses recordings to find names already taken.
        final NameValidator validator = new NameValidator(status, nameLabel, changed, recordings);
        final TextField field = new TextField();
        field.addValueChangeListener(validator);

        // Leading and trailing spaces around a valid name give an empty status.
        field.setValue(" my_trace-1 ");
        assertEquals("", status.getValue());
        assertTrue(changed.get());
        assertFalse(nameLabel.getStyleName().contains("hmq-invalid-field"));

        // Each pair is a refused value and the exact status text expected for it; the label must
        // carry the invalid style after each one.
        for (final String[] refused : new String[][]{
                {"my trace", "A name may only contain letters, numbers, dashes and underscores"},
                {"a/b", "A name may only contain letters, numbers, dashes and underscores"},
                {"ab", "Name to short: A name needs at least 3 characters"},
                {"taken", "Name already exists. Please choose another"}}) {
            field.setValue(refused[0]);
            assertEquals(refused[1], status.getValue(), refused[0]);
            assertTrue(nameLabel.getStyleName().contains("hmq-invalid-field"), refused[0]);
        }
    }

    @Test
    void stopAfterConfirmationMovesRecordingToFinished() {
        final TraceRecording recording = start("to-stop");
        // The direct executor service runs submitted work on the calling thread, so the table's
        // background results are in place before the assertions.
        final TraceTable table = new TraceTable(true, ui, recordings, new events.EventBus(),
                injector.getInstance(download.DownloadService.class), MoreExecutors.newDirectExecutorService());

        final Button stop = table.createStopButton(recording);
        assertTrue(stop.isVisible());
        stop.click();

        // The click only asks; the recording runs on until the popup's Stop.
        assertEquals(1, ui.getWindows().size());
        assertFalse(recording.isStopped());
        final Window popup = ui.getWindows().iterator().next();
        find(popup, Button.class, "Stop").click();

        assertTrue(recording.isStopped());
        assertEquals(List.of(recording), List.copyOf(recordings.getStoppedRecordings()));
        assertTrue(recordings.getActiveRecordings().isEmpty());
        assertFalse(table.createStopButton(recording).isVisible());
    }

    /**
     * An empty view for the navigator to show under TelnoVio.
     */
    private static class ListView extends VerticalLayout implements View {
    }

    /**
     * Starts a recording of PUBLISH packets for client c from one minute ago to one hour ahead,
     * then looks it up by name to return it.
     */
    private TraceRecording start(final String name) {
        recordings.startRecording(new ClientConfig.Builder().name(name)
                .startTime(LocalDateTime.now().minusMinutes(1)).endTime(LocalDateTime.now().plusHours(1))
                .clientIds(ImmutableSet.of("c")).messageTypes(ImmutableSet.<Class<? extends Packet>>of(PublishMessage.class))
                .build());
        return recordings.findRecording(name).get();
    }

    private TraceDetailView openCreateView() throws Exception {
        final TraceDetailView view = injector.getInstance(TraceDetailView.class);
        ui.setContent(view);
        // The proxy answers only getParameter("v-loc"), with a location whose fragment is
        // TraceDetails/create; every other method returns null.
        ui.getPage().init((VaadinRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{VaadinRequest.class},
                (proxy, method, args) -> "getParameter".equals(method.getName()) && "v-loc".equals(args[0])
                        ? "http://127.0.0.1/#!TraceDetails/create" : null));
        // The loading layout is added before building;
        // detailViewHidesItsLoadingLayoutUnderTheSessionLock checks that load leaves it hidden.
        view.addComponent(view.createLoadingLayout());
        // The view builds on the control center's background executor, while the request thread
        // does not hold the session.
        session.unlock();
        final Component content;
        try {
            // Waits up to ten seconds for the built content; the finally relocks the session even
            // on failure or time-out, so teardown's unlock still matches.
            content = view.load().get(10, TimeUnit.SECONDS);
        } finally {
            session.lock();
        }
        view.addComponent(content);
        return view;
    }

    /**
     * Depth-first search through containers for a component of the given type with exactly this
     * caption; the first match wins.
     */
    private static <T extends Component> T find(final Component root, final Class<T> type, final String caption) {
        if (type.isInstance(root) && caption.equals(root.getCaption())) {
            return type.cast(root);
        }
        if (root instanceof HasComponents) {
            for (final Component child : (HasComponents) root) {
                final T found = find(child, type, caption);
                if (found != null) {
                    return found;
                }
            }
        }
        // A miss at a view or popup root fails the test, while a miss in a nested subtree returns
        // null so the search goes on among the siblings.
        return root instanceof TraceDetailView || root instanceof Window ? fail(caption) : null;
    }

    /**
     * The generic return type lets the conditional at the end of find compile; this method always
     * throws.
     */
    private static <T> T fail(final String caption) {
        throw new AssertionError("no component " + caption);
    }
}
