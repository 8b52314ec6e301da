/*
 * Builds the detail page for a trace recording in one of two modes, chosen from the last segment
 * of the URI fragment: a create form when that segment is "create", otherwise a read-only display
 * of the named recording. load runs on the background executor and does the following in order: it
 * checks access, registers with both event buses, adds a view-change listener holding the shared
 * busy flag, parses the fragment, and builds the header, filter and message-type sections into
 * contentLayout. In create mode, the filter sets, message-type list, checkbox map and busy flag
 * are handed to listener objects that act on them as the user edits, and the start listener
 * receives them too. A non-silent recording event for the recordings view clears busy and reloads
 * the page, and detach undoes the registrations made in load.
 */
package app.telnovio.ui;

import annotations.NeverNull;

import security.AuthorizationContext;

import app.ui.button.DownloadButton;

import app.mqtt.packet.ActionBar;
import app.mqtt.packet.DateTimePicker;
import app.mqtt.packet.PacketType;
import app.mqtt.packet.Spacer;
import app.mqtt.packet.ViewContext;

import download.DownloadService;

import events.EventBus2;
import events.TraceRecordingEvent;
import events.EventBus;
import events.ViewDeactivatedEvent;

import guards.BusyViewChangeListener;

import controlcenter.executor.BackgroundExecutor;

import layouts.StyledHorizontalLayout;
import layouts.StyledVerticalLayout;

import app.trace.ui.AddFilterClickListener;
import app.trace.ui.DateSyncListener;
import app.trace.ui.FilterInputListener;
import app.trace.ui.MessageTypeListener;
import app.trace.ui.NameValidator;
import app.trace.ui.StartRecordingClickListener;
import app.trace.ui.StopRecordingPopup;

import navigation.ViewName;

import packets.Packet;

import app.tracing.recording.RecordingService;
import app.tracing.recording.TraceRecording;

import controlcenter.auth.AccessChecker;

import app.tracing.state.TraceRecordingState;

import navigation.NavigationContext;
import util.UiUtils;

import base.AbstractView;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.event.ShortcutListener;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;
import com.vaadin.server.VaadinSession;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.shared.ui.ValueChangeMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.DateTimeField;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The constructor passes the context objects and executor to AbstractView. The overrides at the
 * end give it the title, style, view and menu names, and the content and loading layouts.
 */
public class TraceDetailView extends AbstractView {

    private static final Logger log = LoggerFactory.getLogger(TraceDetailView.class);
    private final AuthorizationContext userPermissions;
    private final TraceComponentFactory componentFactory;
    /**
     * Used only to build the download button for existing recordings.
     */
    private final DownloadService logService;
    /**
     * Attached in load and detached again in onViewDetached and detach.
     */
    private final EventBus2 viewLifecycle;
    private final EventBus eventBus;
    /**
     * Runs load's build work off the calling thread and is also passed to the download button. The
     * same executor goes to the superclass constructor.
     */
    private final ListeningExecutorService executor;
    private final RecordingService traceRecordingService;

    /**
     * Created first in load so that the access-denied path also has a component to complete the
     * future with. contentLayout is added to it only on the normal path.
     */
    private CssLayout rootLayout;

    public static final String VIEW_TITLE = "Trace Recordings";
    public static final Resource ICON = FontAwesome.PENCIL_SQUARE_O;
    public static final String DETAILS_VIEW_NAME = "TraceDetails";
    public static final String RECORDINGS_VIEW_NAME = "TelnoVio";
    private static final String DETAILS_TITLE = "Trace Recording Details";
    private static final String TITLE_STYLE = "hmq-title";
    private static final int ENTER_KEY_CODE = 14;

    // Layout for page after loading is complete
    private VerticalLayout contentLayout;

    // Mode of the view
    private boolean createMode = false;
    /**
     * One instance is shared by reference with the navigation listener and every create-mode
     * listener (name validator, date sync, filter add, message types and start). A flag set by one
     * of them is therefore seen by all. As an AtomicBoolean it can be read and set from the
     * executor thread in load and from UI listeners.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);

    // TraceRecording name as specified in URL link.
    private String traceName = "";

    // TraceRecording Filter Storage
    @VisibleForTesting Set<String> clientIds;
    /**
     * The two sets start empty in load. In view mode, buildContent replaces them with the sets
     * from the recording's client config. In create mode, the same objects are given to both
     * add-filter listeners and to the start listener.
     */
    Set<String> topics;
    /**
     * These are kept as fields because the builders assign them and the Enter shortcut and start
     * listener refer to them after the build has returned.
     */
    TextField nameField;
    DateTimeField startField;
    DateTimeField endField;
    TextField clientIdField;
    TextField topicField;
    Button addClientIdButton;
    Button addTopicButton;

    // List of MQTT message types included in this trace recording.
    // This may be a subset of all MQTT message types or all MQTT message types.
    private List<Class<? extends Packet>> mqttMessageTypes;
    // Checkboxes of all MQTT message types, filled in create mode.
    private Map<PacketType, CheckBox> messageTypeBoxes;

    /**
     * These labels are created by the builders and then handed to the validators, date listeners
     * and start listener wired in buildContent and bindStartButton.
     */
    private Label nameLabel;
    private Label startLabel;
    private Label startValidationLabel;
    private Label endLabel;
    private Label endValidationLabel;
    private Label filtersLabel;
    private Label messagesLabel;
    private VerticalLayout loadingLayout;
    /**
     * Set only in view mode after a successful lookup. The state rows, download and stop buttons
     * and the prefilled dates read it, so none of them are built in create mode or on the
     * not-found path.
     */
    private TraceRecording traceRecording;
    private Button startButton;
    /**
     * Captured from getUI in load. It is used for session locking, navigation and the page
     * fragment, and it is passed into the factory and the listeners.
     */
    private UI ui;
    /**
     * Non-null only after the access check passes. detach removes it and sets it back to null, so
     * a second detach leaves the navigator alone.
     */
    private BusyViewChangeListener busyListener;

    /**
     * Only stores dependencies. No UI is built until load runs.
     */
    @Inject
    public TraceDetailView(ViewContext viewContext,
                           NavigationContext navigationContext,
                           EventBus2 viewLifecycle,
                           EventBus eventBus,
                           AuthorizationContext userPermissions,
                           @BackgroundExecutor ListeningExecutorService executor,
                           RecordingService traceRecordingService,
                           TraceComponentFactory componentFactory,
                           DownloadService logService) {
        super(viewContext, navigationContext, executor);
        this.viewLifecycle = viewLifecycle;
        this.eventBus = eventBus;
        this.userPermissions = userPermissions;
        this.traceRecordingService = traceRecordingService;
        this.executor = executor;
        this.componentFactory = componentFactory;
        this.logService = logService;
    }

    @Override
    public ListenableFuture<Component> load() {

        // Completed on one of three paths: with rootLayout on denial, with rootLayout on success,
        // or with the caught exception otherwise.
        final SettableFuture<Component> future = SettableFuture.create();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    rootLayout = createRootLayout();

                    ui = getUI();
                    // Registration happens before the access check. On the denial path the view
                    // therefore stays registered until detach runs.
                    eventBus.register(TraceDetailView.this);
                    viewLifecycle.attach(TraceDetailView.this);
                    String viewName = getViewName();

                    // Check user is authorized to see this view. if not, then return error page.
                    if (!AccessChecker.hasAccess(userPermissions, viewName)) {
                        // Navigation from the executor thread is done while holding the session
                        // lock. The lock is released in finally even if navigateTo throws, and the
                        // future is still set inside that block.
                        final VaadinSession session = ui.getSession();
                        session.lock();
                        try {
                            ui.getNavigator().navigateTo("Error");
                            future.set(rootLayout);
                        } finally {
                            session.unlock();
                        }
                        return;
                    }
                    // Disable navigation when the view is busy.
                    busyListener = new BusyViewChangeListener(ui, busy);
                    // A reference is kept in busyListener so that detach can remove this exact
                    // listener.
                    ui.getNavigator().addViewChangeListener(busyListener);

                    // Initialize parameters
                    clientIds = new HashSet<>();
                    // Fresh empty collections are created on each load. In view mode, buildContent
                    // replaces both sets and the list with the recording's data. messageTypeBoxes
                    // is filled only in create mode and otherwise stays empty.
                    topics = new HashSet<>();
                    mqttMessageTypes = new ArrayList<>();
                    messageTypeBoxes = new HashMap<>();

                    // Get view type and trace name.
                    contentLayout = new StyledVerticalLayout();
                    contentLayout.setMargin(true);
                    contentLayout.setId("hmq-content");

                    // Must run before buildContent, because it sets createMode and traceName,
                    // which every builder branches on. A decoding failure reaches the catch below
                    // and is passed to the future.
                    parseUriFragment();

                    // Build Layout for loading trace recording.
                    buildContent();

                    // Hides the loading view and shows the content. This also runs on the
                    // not-found path, where the content holds only the message. The loading
                    // layout is on the page, so it changes under the session lock.
                    ui.access(() -> loadingLayout.setVisible(false));
                    contentLayout.setVisible(true);
                    rootLayout.addComponent(contentLayout);
                    future.set(rootLayout);
                } catch (Exception e) {
                    // The error is logged at debug level only; the caller receives the failure
                    // through the future.
                    log.debug("Exception thrown at TraceDetailView: ", e);
                    future.setException(e);
                }
            }
        });
        // Returned before the background build finishes. Callers get the component once the
        // runnable sets it.
        return future;
    }

    @Subscribe
    public void onViewDetached(@NeverNull ViewDeactivatedEvent event) {
        // A null event fails here with a NullPointerException carrying this message.
        Preconditions.checkNotNull(event, "Event must not be null");
        // The check is by type, not identity, so an event for any TraceDetailView unregisters this
        // instance. Events for other view types are ignored.
        if (event.getView() instanceof TraceDetailView) {
            viewLifecycle.detach(this);
            eventBus.unregister(this);
        }
    }

    /**
     * Nothing posts a ViewDeactivatedEvent, so the registrations made in load are undone here, when
     * the navigator replaces this view; the next visit is a new view whose load makes them again.
     */
    @Override
    public void detach() {
        viewLifecycle.detach(this);
        eventBus.unregister(this);
        // Null when load stopped at the access check, failed before adding the listener, or never
        // ran.
        if (busyListener != null) {
            ui.getNavigator().removeViewChangeListener(busyListener);
            busyListener = null;
        }
        super.detach();
    }

    @Subscribe
    public void onRecordingStateChanged(@NeverNull TraceRecordingEvent event) {

        // View is not on scene if the detached event was raised
        if (!isAttached()) { return; }

        // The view name is compared by reference. Silent events and events for other views leave
        // the page unchanged.
        if (!event.isSilent() && event.getViewName() == ViewName.TRACE_RECORDINGS) {
            // If the UI no longer has a session, nothing happens.
            VaadinSession session = ui.getSession();
            if (session != null) {
                session.lock();
                try {
                    // Cleared before the reload, so the shared flag reads false for the navigation
                    // listener and every create-mode listener holding it.
                    busy.set(false);
                    UiUtils.executeScript(ui, "return;");
                    ui.getPage().reload();
                    // push sends the pending reload to the browser without waiting for the next
                    // client request.
                    ui.push();
                } finally {
                    session.unlock();
                }
            }
        }
    }

    /**
     * Only the last "/" segment is used, and after that only the part after its last "=". For
     * example, "TraceDetails/name=my%20trace" gives segment "name=my%20trace", then "my%20trace",
     * which decodes to "my trace". "TraceDetails/create" switches on create mode and leaves
     * traceName empty. A segment without "=" is decoded whole, and URLDecoder turns "+" into a
     * space.
     */
    private void parseUriFragment() throws UnsupportedEncodingException {
        String[] uriParts = ui.getPage().getUriFragment().split("/");
        String traceNameUri = uriParts[uriParts.length - 1];
        createMode = traceNameUri.equals("create");
        if (!createMode) {
            String[] paths = traceNameUri.split("=");
            String path = paths[paths.length - 1];
            traceName = URLDecoder.decode(path, Charsets.UTF_8.name());
        }
    }

    /**
     * Basic Content build based on view mode.
     */
    private void buildContent() {

        /**
         * If in edit mode, need to get trace recording and prefill for view read only
         */
        if (!createMode) {
            // Looks up the recording by the decoded name. If it is absent, a message is added and
            // the method returns before any section is built, so no widgets or listeners exist and
            // traceRecording stays null.
            Optional<TraceRecording> traceRecordingOptional = traceRecordingService.findRecording(traceName);
            if (!traceRecordingOptional.isPresent()) {
                contentLayout.addComponent(new Label("The trace recording with the name '" + traceName +"' does not exist! Please check the URL"));
                return;
            }
            traceRecording = traceRecordingOptional.get();
            // The config's sets are assigned as returned, replacing the empty ones from load. The
            // message types are put into a new ArrayList.
            clientIds = traceRecording.getClientConfig().getClientIds();
            topics = traceRecording.getClientConfig().getTopics();
            mqttMessageTypes = Lists.newArrayList(traceRecording.getClientConfig().getMessageTypes());
        }

        // Order matters. The header creates the start button, name label and date widgets, the
        // filters section creates filtersLabel, and the contents section creates messagesLabel and
        // fills messageTypeBoxes. bindStartButton and the date listeners need all of these, so
        // they come after all three.
        final VerticalLayout headerSection = buildHeaderSection();
        // The add-filter listeners receive messageTypeBoxes while it is still empty; the contents
        // section built next puts the checkboxes into that same map.
        final VerticalLayout filterSection = buildFiltersSection();
        final VerticalLayout contentSection = buildContentsSection();

        // Bind page changes in creation mode
        if (createMode) {
            bindStartButton();
            // The two listeners mirror each other. Each gets its own label and validation label,
            // then the opposite field with that field's labels, plus the start button and busy.
            // The boolean is true only for the start field's listener. They are attached after the
            // default dates are set, so those defaults do not trigger them.
            startField.addValueChangeListener(new DateSyncListener(startLabel, endField, startValidationLabel, endLabel, endValidationLabel, startButton, true, busy));
            endField.addValueChangeListener(new DateSyncListener(endLabel, startField, endValidationLabel, startLabel, startValidationLabel, startButton, false, busy));
        }

        contentLayout.addComponents(headerSection, filterSection, contentSection);
    }

    private void bindStartButton() {
        // Receives the same set and list objects that the filter and message-type listeners are
        // given, along with the input widgets, labels, UI and recording service.
        startButton.addClickListener(new StartRecordingClickListener(clientIds, topics, mqttMessageTypes, nameLabel,
                startLabel, endLabel, nameField, startField, endField, filtersLabel, messagesLabel, ui, traceRecordingService, busy));
    }

    /**
     * Build Layout for header section.
     * e.g. Basic Settings with Name, Start, End and State.
     */
    private VerticalLayout buildHeaderSection() {
        final VerticalLayout headerLayout = new StyledVerticalLayout();
        final HorizontalLayout topActionBar = buildBasicSettingsHeader();
        final HorizontalLayout basicSettings = buildBasicSettings();

        headerLayout.addComponents(topActionBar, new Spacer(), basicSettings);

        // State rows appear only for an existing recording, below the basic settings row.
        if (!createMode) {
            addStateRows(headerLayout);
        }
        return headerLayout;
    }

    /**
     * Adds rows specific to an existing trace recording.
     *
     * @param headerLayout header section to which rows are added.
     */
    private void addStateRows(VerticalLayout headerLayout) {
        // The factory derives the state from the recording, and its display name becomes the value
        // label.
        TraceRecordingState recordingState = TraceComponentFactory.getState(traceRecording);
        Label stateLabel = new Label("State");
        stateLabel.setStyleName("hmq-key");
        stateLabel.addStyleName("hmq-trace-state-key");
        Label stateValueLabel = new Label(recordingState.getDisplayName());
        stateValueLabel.setStyleName("hmq-value");
        stateValueLabel.addStyleName("hmq-trace-state-value");
        headerLayout.addComponents(stateLabel, stateValueLabel);
    }

    /**
     * Builds layout section titled Basic Settings for the basic heading.
     * Also returns any action buttons like download button.
     */
    @NeverNull
    private HorizontalLayout buildBasicSettingsHeader() {
        final HorizontalLayout layout = new StyledHorizontalLayout();
        layout.setStyleName("hmq-top-sub-title");

        final Label basicSettingsLabel = new Label("Basic Settings");
        // The factory builds a different action bar for each mode.
        final ActionBar actionBar = componentFactory.basicSettingsActionBar(createMode, ui);

        // The start button gets no listener here; bindStartButton adds one after every section
        // exists. startButton is assigned only in this branch, so it stays null in view mode.
        if (createMode) {
            startButton = new Button("Start Trace Recording");
            startButton.setIcon(FontAwesome.PLAY);
            startButton.setStyleName("hmq-content-button");
            startButton.addStyleName("hmq-content-link-button");
            layout.addComponents(basicSettingsLabel, actionBar, startButton);
        } else {
            // Built for every existing recording but only added for states other than WAITING.
            Button logDownloadButton = new DownloadButton("Download Logs", traceRecording, "hmq-content-button", ui, logService, executor, eventBus);
            logDownloadButton.addStyleName("hmq-content-head-button-first");

            TraceRecordingState recordingState = TraceComponentFactory.getState(traceRecording);
            // RUNNING shows stop and then download, WAITING shows neither button, and any other
            // state shows download only.
            if (TraceRecordingState.RUNNING.equals(recordingState)) {
                Button stopRecordingButton = new Button("Stop Trace Recording");
                stopRecordingButton.setIcon(FontAwesome.STOP);
                stopRecordingButton.setStyleName("hmq-content-button");
                stopRecordingButton.addStyleName("hmq-content-head-button-second");
                // Clicking stop opens the popup given the recording and service, and no other
                // action is attached here.
                stopRecordingButton.addClickListener(new StopRecordingPopup(ui, traceRecording, traceRecordingService));
                layout.addComponents(basicSettingsLabel, actionBar, stopRecordingButton, logDownloadButton);
            } else if (TraceRecordingState.WAITING.equals(recordingState)) {
                layout.addComponents(basicSettingsLabel, actionBar);
            } else {
                layout.addComponents(basicSettingsLabel, actionBar, logDownloadButton);
            }
        }
        return layout;
    }

    /**
     * Builds layout section titled Basic Settings for the basic settings like name, start date etc.
     * For existing recordings, the fields are prefilled and read only.
     */
    @NeverNull
    private HorizontalLayout buildBasicSettings() {
        final HorizontalLayout basicSettingsLayout = new StyledHorizontalLayout();
        // The ratios below add up to 1. The name column takes two fifths of the width, and each
        // date column and the filler take one fifth, so the name field is twice as wide as either
        // date.
        basicSettingsLayout.setSizeFull();
        basicSettingsLayout.setSpacing(true);
        basicSettingsLayout.setStyleName("hmq-trace-basic-settings");

        final VerticalLayout nameLayout = buildNameField();
        final VerticalLayout startLayout = buildStartField();
        final VerticalLayout endLayout = buildEndField();
        final StyledVerticalLayout fillerLayout = new StyledVerticalLayout();

        basicSettingsLayout.addComponents(nameLayout, startLayout, endLayout, fillerLayout);

        // Modify layout ratios.
        basicSettingsLayout.setExpandRatio(nameLayout, 0.4f);
        basicSettingsLayout.setExpandRatio(startLayout, 0.2f);
        basicSettingsLayout.setExpandRatio(endLayout, 0.2f);
        basicSettingsLayout.setExpandRatio(fillerLayout, 0.2f);

        return basicSettingsLayout;
    }

    /**
     * Returns a layout for the name field with a text field and a validation label.
     */
    @NeverNull
    private VerticalLayout buildNameField() {
        final VerticalLayout nameLayout = new StyledVerticalLayout();

        nameLabel = new Label("Name");
        nameLabel.setStyleName("hmq-key");

        final StyledHorizontalLayout fieldLayout = new StyledHorizontalLayout();
        fieldLayout.setSizeFull();

        nameField = new TextField();
        final Label validationLabel = new Label();
        validationLabel.setStyleName("hmq-validation-label");
        nameField.setStyleName("hmq-input-field");
        nameField.addStyleName("hmq-no-radius-input-field");
        // Set before the validator is attached, so the prefilled value does not trigger
        // validation. In view mode it shows the name as decoded from the URL.
        nameField.setValue(traceName);

        if (createMode) {
            nameField.addValueChangeListener(new NameValidator(validationLabel, nameLabel, busy, traceRecordingService));
            nameLayout.addComponents(nameLabel, nameField, validationLabel);
        } else {
            // View mode shows the name disabled, with no validation label.
            nameField.setEnabled(false);
            nameLayout.addComponents(nameLabel, nameField);
        }
        return nameLayout;
    }

    /**
     * Returns layout of start field along with validation label.
     */
    @NeverNull
    private VerticalLayout buildStartField() {
        final VerticalLayout startLayout = new StyledVerticalLayout();

        startLabel = new Label("Start");
        startLabel.setStyleName("hmq-key");

        // Build field and disable based on mode.
        startValidationLabel = new Label("", ContentMode.HTML);
        startValidationLabel.setStyleName("hmq-validation-label");

        startField = new DateTimePicker();

        if (createMode) {
            // Defaults to the current time. No listener is attached yet, so this value does not
            // fire the date sync.
            startField.setValue(LocalDateTime.now());
            startLayout.addComponents(startLabel, startField, startValidationLabel);
        } else {
            // View mode shows the stored start, disabled, without a validation label.
            startField.setValue(traceRecording.getClientConfig().getStartTime());
            startField.setEnabled(false);
            startField.addStyleName("hmq-disabled-field");
            startLayout.addComponents(startLabel, startField);
        }
        return startLayout;
    }


    /**
     * Returns layout of end field along with validation label.
     */
    private VerticalLayout buildEndField() {
        final VerticalLayout endLayout = new StyledVerticalLayout();

        endLabel = new Label("End");
        endLabel.setStyleName("hmq-key");

        endValidationLabel = new Label("", ContentMode.HTML);
        endValidationLabel.setStyleName("hmq-validation-label");

        endField = new DateTimePicker();
        if (createMode) {
            // 3600 seconds, so a new recording defaults to a one-hour window, for example 10:00 to
            // 11:00.
            endField.setValue(LocalDateTime.now().plusSeconds(3600));
            endLayout.addComponents(endLabel, endField, endValidationLabel);
        } else {
            // View mode shows the stored end, disabled, without a validation label.
            endField.setValue(traceRecording.getClientConfig().getEndTime());
            endField.setEnabled(false);
            endField.addStyleName("hmq-disabled-field");
            endLayout.addComponents(endLabel, endField);
        }
        return endLayout;
    }

    /**
     * Build filters section comprising of the Client Id filter and Topic filter.
     * For new traces, the user can add filters.
     */
    private VerticalLayout buildFiltersSection() {

        final VerticalLayout baseFiltersLayout = new StyledVerticalLayout();

        // Build header section including action buttons.
        final HorizontalLayout filtersHeader = buildFiltersHeader();

        // Build layout based on create/edit mode or read only mode.
        // Action buttons and input boxes may also appear.
        final VerticalLayout filtersLayout = buildFiltersLayout(baseFiltersLayout);

        // baseFiltersLayout is both the container returned here and, through buildFiltersLayout,
        // the component the Enter shortcut is registered on.
        baseFiltersLayout.addComponents(filtersHeader, new Spacer(), filtersLayout);

        return baseFiltersLayout;
    }

    /**
     * Builds layout for the filters. This will include the existing filters for
     * existing traces and the input filter boxes along with current filters for
     * new traces.
     */
    @NeverNull
    private VerticalLayout buildFiltersLayout(VerticalLayout filtersLayout) {

        // The parameter is the outer filters layout and is used only as the shortcut target. The
        // section built here is a separate inner layout.
        final VerticalLayout filtersSection = new StyledVerticalLayout();
        filtersSection.setStyleName("hmq-trace-filters");

        filtersLabel = new Label("Current Filters");
        filtersLabel.setStyleName("hmq-key");

        final CssLayout clientIdsLayout = new CssLayout();
        final CssLayout topicsLayout = new CssLayout();

        clientIdsLayout.setStyleName("hmq-trace-client-id-filters-layout");
        topicsLayout.setStyleName("hmq-trace-topic-filters-layout");

        // View mode lists one row per stored client id, then one per topic, in the sets' iteration
        // order, with no input fields.
        if (!createMode) {
            for (String clientId : clientIds) {
                addFilterRow(clientId, clientIdsLayout, true);
            }
            for (String topic : topics) {
                addFilterRow(topic, topicsLayout, false);
            }
            filtersSection.addComponents(filtersLabel, clientIdsLayout, topicsLayout);
        } else {
            /**
             *  Add input boxes for creating new filter
             */
            final VerticalLayout clientIdsField = buildClientIdFilter(clientIdsLayout);
            final VerticalLayout topicField = buildTopicFilter(topicsLayout);

            // Add enter listener to layout to trigger the respectively button when pressed on respective input field.
            addEnterShortcut(filtersLayout);

            final HorizontalLayout createContentLayout = new StyledHorizontalLayout();
            final StyledVerticalLayout fillerLayout = new StyledVerticalLayout();

            createContentLayout.setSizeFull();
            createContentLayout.setSpacing(true);
            createContentLayout.addComponents(clientIdsField, topicField, fillerLayout);

            // Modify layout ratios.
            createContentLayout.setExpandRatio(clientIdsField, 0.4f);
            createContentLayout.setExpandRatio(topicField, 0.4f);
            createContentLayout.setExpandRatio(fillerLayout, 0.2f);

            filtersSection.addComponents(filtersLabel, clientIdsLayout, topicsLayout, createContentLayout);
        }
        return filtersSection;
    }

    /**
     * Builds header layout section for Filters section including action button.
     */
    @NeverNull
    private HorizontalLayout buildFiltersHeader() {
        final HorizontalLayout layout = new StyledHorizontalLayout();
        layout.setStyleName("hmq-top-sub-title");

        final Label contentLabel = new Label("Filters");
        final ActionBar actionBar = componentFactory.filtersActionBar(createMode, ui);

        layout.addComponents(contentLabel, actionBar);

        return layout;
    }

    /**
     * Builds and adds shortcut listener to layout to trigger button for given input field
     * based on which keyboard key is pressed (currently only Enter supported).
     */
    private void addEnterShortcut(VerticalLayout filtersLayout) {
        // No modifier keys are set, so a plain Enter fires. Only a target equal to one of the two
        // filter fields maps to a button, so Enter anywhere else in the layout does nothing.
        filtersLayout.addShortcutListener(new ShortcutListener("Enter", KeyCode.ENTER, null) {
            @Override
            public void handleAction(Object sender, Object target) {
                if (target.equals(clientIdField)) {
                    addClientIdButton.click();
                }
                if (target.equals(topicField)) {
                    addTopicButton.click();
                }
            }
        });
    }

    /**
     * Builds input field for creating new Filter for client id
     */
    @NeverNull
    private VerticalLayout buildClientIdFilter(CssLayout clientIdsLayout) {
        final VerticalLayout fieldLayout = new StyledVerticalLayout();

        final Label clientIdLabel = new Label("Client Identifier");
        final Label validationLabel = new Label();
        validationLabel.setStyleName("hmq-validation-label");
        validationLabel.setContentMode(ContentMode.HTML);

        clientIdField = new TextField();
        addClientIdButton = new Button();
        // Starts disabled. FilterInputListener, which is given this button, is attached to the
        // field below.
        addClientIdButton.setEnabled(false);

        clientIdLabel.setStyleName("hmq-key");
        clientIdField.setStyleName("hmq-input-field");
        clientIdField.addStyleName("hmq-no-radius-input-field");
        clientIdField.addValueChangeListener(new FilterInputListener(addClientIdButton));
        // EAGER sends value changes to the server as the user types, not only when the field loses
        // focus.
        clientIdField.setValueChangeMode(ValueChangeMode.EAGER);

        addClientIdButton.setStyleName("hmq-content-button");
        addClientIdButton.setIcon(FontAwesome.PLUS_CIRCLE);
        addClientIdButton.setCaption("Add ClientId Filter");

        // The client-id listener gets clientIds as its own store and topics as the other. The
        // topic builder below mirrors this with the stores swapped and the boolean set to false.
        final Set<String> inputFilterStore = clientIds;
        final Set<String> otherFilterStore = topics;
        addClientIdButton.addClickListener(
                new AddFilterClickListener(filtersLabel, validationLabel, clientIdsLayout, inputFilterStore,
                        otherFilterStore, clientIdField, addClientIdButton, true, busy, messageTypeBoxes));

        fieldLayout.addComponents(clientIdLabel, clientIdField, validationLabel, addClientIdButton);

        return fieldLayout;
    }

    /**
     * Builds input field for creating new Filter for topic
     */
    @NeverNull
    private VerticalLayout buildTopicFilter(CssLayout topicsLayout) {
        final VerticalLayout fieldLayout = new StyledVerticalLayout();

        final Label fieldLabel = new Label("Topic");
        final Label validationLabel = new Label();
        validationLabel.setStyleName("hmq-validation-label");
        validationLabel.setContentMode(ContentMode.HTML);

        topicField = new TextField();
        addTopicButton = new Button();
        addTopicButton.setEnabled(false);
        fieldLabel.setStyleName("hmq-key");
        topicField.setStyleName("hmq-input-field");
        topicField.addStyleName("hmq-no-radius-input-field");
        topicField.addValueChangeListener(new FilterInputListener(addTopicButton));
        topicField.setValueChangeMode(ValueChangeMode.EAGER);

        addTopicButton.setStyleName("hmq-content-button");
        addTopicButton.setIcon(FontAwesome.PLUS_CIRCLE);
        addTopicButton.setCaption("Add Topic Filter");

        // Mirror of the client-id wiring: topics is this listener's own store, and clientIds is
        // the other.
        final Set<String> inputFilterStore = topics;
        final Set<String> otherFilterStore = clientIds;
        addTopicButton.addClickListener(
                new AddFilterClickListener(filtersLabel, validationLabel, topicsLayout, inputFilterStore,
                        otherFilterStore, topicField, addTopicButton, false, busy, messageTypeBoxes));

        fieldLayout.addComponents(fieldLabel, topicField, validationLabel, addTopicButton);

        return fieldLayout;
    }

    /**
     * Adds component layout to the provided component layout to display
     * the added Filter. This will make it clear that the topic / client id
     * filter is added and can no longer be modified.
     *
     * @param filter          Topic or client id that was added to filter.
     * @param activeFiltersLayout the layout in which newly added row should be added. This item is based on filter type.
     * @param isClientId      whether the filter was a clientId (true) or topic (false).
     */
    private void addFilterRow(String filter, CssLayout activeFiltersLayout, boolean isClientId) {
        final HorizontalLayout addedFilterLayout = new StyledHorizontalLayout();
        final Label filterTypeLabel;
        if (isClientId) {
            filterTypeLabel = new Label("ClientId");
            addedFilterLayout.setStyleName("hmq-trace-filter-client-id");
        } else {
            filterTypeLabel = new Label("Topic");
            addedFilterLayout.setStyleName("hmq-trace-filter-topic");
        }
        // Values longer than 50 characters are cut to 47 followed by "...". For example, a
        // 60-character topic shows its first 47 characters, while the full value stays available
        // as the description.
        final Label filterLabel = new Label(StringUtils.abbreviate(filter, 50));
        filterLabel.setDescription(filter);
        addedFilterLayout.addComponents(filterTypeLabel, filterLabel);

        activeFiltersLayout.addComponent(addedFilterLayout);
    }

    /**
     * Builds layout for contents section consisting of selection of MQTT message types.
     */
    private VerticalLayout buildContentsSection() {
        final VerticalLayout contentsLayout = new StyledVerticalLayout();
        final HorizontalLayout contentsHeader = buildContentsHeader();

        final HorizontalLayout contentsContentLayout = new StyledHorizontalLayout();
        contentsContentLayout.setSizeFull();
        contentsContentLayout.setSpacing(true);
        contentsContentLayout.setStyleName("hmq-trace-contents");

        // The contents row holds only the checkbox column.
        final VerticalLayout messageTypes = buildMessageTypeCheckboxes();

        contentsContentLayout.addComponents(messageTypes);

        contentsLayout.addComponents(contentsHeader, new Spacer(), contentsContentLayout);
        return contentsLayout;
    }

    /**
     * Creates Checkbox Actions for message types and existing types are preselected.
     */
    @NeverNull
    private VerticalLayout buildMessageTypeCheckboxes() {

        final VerticalLayout layout = new StyledVerticalLayout();
        HorizontalLayout headerLayout = new StyledHorizontalLayout();
        headerLayout.setStyleName("hmq-info-heading");
        messagesLabel = new Label("MQTT Messages");
        ActionBar actionBar =  componentFactory.messagesActionBar(createMode, ui);
        headerLayout.addComponents(messagesLabel, actionBar);
        layout.addComponents(headerLayout);
        // One checkbox per PacketType, in declaration order.
        for (PacketType packetType : PacketType.values()) {
            CheckBox packetCheckbox = new CheckBox(packetType.name());
            packetCheckbox.setStyleName("hmq-trace-contents-checkbox");
            if (createMode) {
                // In create mode each box gets a listener holding its type, the shared list and
                // busy. The box is stored in messageTypeBoxes, the map already given to both
                // add-filter listeners.
                packetCheckbox.addValueChangeListener(new MessageTypeListener(packetType, mqttMessageTypes, busy));
                messageTypeBoxes.put(packetType, packetCheckbox);
            } else {
                packetCheckbox.setEnabled(false);
                packetCheckbox.addStyleName("hmq-disabled-field");
                // Check if message type is in selected messages list.
                if (mqttMessageTypes.contains(packetType.getPacketClass())) {
                    packetCheckbox.setValue(true);
                }
            }
            layout.addComponent(packetCheckbox);
        }
        return layout;
    }

    /**
     * Builds header layout section for the Trace Recording Contents section including action button.
     */
    @NeverNull
    private HorizontalLayout buildContentsHeader() {
        final HorizontalLayout layout = new StyledHorizontalLayout();
        layout.setStyleName("hmq-top-sub-title");

        final Label contentLabel = new Label("Trace Recording Contents");
        final ActionBar actionBar = componentFactory.contentsActionBar(createMode, ui);

        layout.addComponents(contentLabel, actionBar);

        return layout;
    }

    @Override
    public String getTitle() {
        return DETAILS_TITLE;
    }

    @Override
    public String getTitleStyle() {
        return TITLE_STYLE;
    }

    @Override
    public String getViewName() {
        return DETAILS_VIEW_NAME;
    }

    @Override
    public String getMenuId() {
        // Returns the recordings view's name rather than this view's own DETAILS_VIEW_NAME.
        return RECORDINGS_VIEW_NAME;
    }
    @Override
    public VerticalLayout getContentLayout() {
        // Null until load has created it.
        return contentLayout;
    }

    @Override
    public VerticalLayout createLoadingLayout() {
        // Stores the layout in loadingLayout, which load hides through ui.access once the content
        // is built. The indeterminate progress bar shows activity without a percentage.
        loadingLayout = new StyledVerticalLayout();
        loadingLayout.setSpacing(true);
        loadingLayout.setMargin(true);
        loadingLayout.setId("hmq-loading");
        loadingLayout.setStyleName("hmq-loading");
        loadingLayout.setVisible(true);

        final ProgressBar progressBar = new ProgressBar();
        progressBar.setStyleName("hmq-loading-progress");
        progressBar.setEnabled(false);
        progressBar.setIndeterminate(true);

        HorizontalLayout horizontalLayout = new StyledHorizontalLayout();
        horizontalLayout.setStyleName("hmq-loading-refresh-info");
        horizontalLayout.addComponent(new Label("Loading Trace Details...."));

        Label horizontalButtonsLabel = new Label("Depending on the number of filters " +
                "this can take a few minutes.");
        horizontalButtonsLabel.setStyleName("hmq-loading-take-time-info");
        loadingLayout.addComponents(progressBar, horizontalLayout, horizontalButtonsLabel);
        return loadingLayout;
    }

    @Override
    public VerticalLayout getLoadingLayout() {
        return loadingLayout;
    }

    public boolean isBusy() {
        // Reads the same flag instance that the listeners and the navigation listener hold.
        return busy.get();
    }

    public void setBusy(boolean isBusy) {
        // Changes the shared flag, so the navigation listener and every create-mode listener see
        // the new value.
        this.busy.set(isBusy);
    }
}
