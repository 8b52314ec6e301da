/*
 * Builds and drives the backup page of a web console: after an access check and a cluster version
 * check it shows a table of stored backups, a section that starts a backup and an upload section
 * that restores one. load() runs on a background executor, subscribes the view to both event buses
 * and hands the version result to VersionCheckCallback, which calls buildBackupContent under the
 * session lock. Later bus events switch which of the create, import and in-progress panels are
 * visible and update the backup progress figures under the session lock. The upload path runs from
 * FilenameChangeListener, which records the chosen name, through UploadClickListener's checks and
 * confirmation to the Upload's receiver and listeners, which write the file into a tmp directory
 * and start the import. createLoadingLayout() must run before load's task, and detach() undoes
 * both subscriptions.
 */
package bS;

import events.EventBus;
import events.EventBus2;

import backup.events.BackupFinishedEvent;
import backup.events.BackupProgressEvent;
import backup.events.BackupTriggeredEvent;
import backup.event.ImportResultEvent;
import backup.event.ImportStartedEvent;

import layouts.StyledHorizontalLayout;
import layouts.StyledVerticalLayout;

import dialogs.ActionPopup;
import dialogs.ResultDialog;

import base.AbstractView;

import backupdata.BackupEntry;
import ui.backup.table.BackupTable;

import app.kind.NodeStateStore;

import app.backup2.BackupService;

import backup.BackupDownloader;

import backup.importer.ImportListener;
import backup.importer.ImportResult;

import ui.backup.CancelBackupListener;
import ui.backup.CreateBackupListener;

import icon.Icons;

import navigation.NavigationContext;
import util.UiUtils;

import app.mqtt.packet.ActionBar;
import app.mqtt.packet.KeyLabel;
import app.mqtt.packet.Spacer;
import app.mqtt.packet.ValueLabel;
import app.mqtt.packet.ViewContext;

import controlcenter.executor.BackgroundExecutor;

import controlcenter.auth.AccessChecker;

import security.AuthorizationContext;

import directories.BackupDirectories;

import audit.AuditLog;

import errors.ErrorReporter;

import annotations.NotNull;
import annotations.Nullable;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;
import com.vaadin.server.Sizeable;
import com.vaadin.server.VaadinSession;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.UI;
import com.vaadin.ui.Upload;
import com.vaadin.ui.VerticalLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UI for all backup related actions.
 */
public class BackupView extends AbstractView {

    /**
     * Title shown for this view in the navigation; getTitle() returns it.
     */
    public static final String CAPTION = "Backup";
    public static final Resource ICON = FontAwesome.CARET_RIGHT;
    /**
     * Returned by getMenuId(), and set by VersionCheckCallback as the id of the root layout once
     * content or the error message is attached.
     */
    public static final String ID = "Backup";
    public static final int LIMIT = 7;
    /**
     * Minimum node version passed to the readiness check in checkVersionAndBuild and named in the
     * ABORTED_BY_MIN_VERSION import message.
     */
    public static final String MIN_VERSION = "4.2.0";

    /**
     * Package-visible so VersionCheckCallback can log through it.
     */
    static final Logger LOG = LoggerFactory.getLogger(BackupView.class);

    /**
     * Returned by getViewName().
     */
    private static final String NAME = "Backup";
    /**
     * CSS style name returned by getTitleStyle().
     */
    private static final String TITLE_STYLE = "hmq-backup-title";

    /**
     * Subscribed in load() and unsubscribed in detach().
     */
    @NotNull
    private final EventBus2 eventSubscriber;
    /**
     * Package-visible so VersionCheckCallback can list backups and read the running backup's start
     * time, node count and pending node count.
     */
    @NotNull
    final BackupService backupService;
    /**
     * Holds the import-in-progress and pending flags and runs the import; package-visible for
     * VersionCheckCallback.
     */
    @NotNull
    final ImportListener importService;
    /**
     * Passed unchanged to the BackupTable.
     */
    @NotNull
    private final BackupDownloader exportStore;
    /**
     * Answers whether the cluster meets MIN_VERSION; see checkVersionAndBuild.
     */
    @NotNull
    private final NodeStateStore versionService;
    /**
     * Registered in load() and unregistered in detach(); the upload listeners also publish
     * ImportStartedEvent and ImportResultEvent on it, and the BackupTable receives it.
     */
    @NotNull
    private final EventBus evenBus;
    /**
     * Runs load's task and the version-check callback; package-visible so VersionCheckCallback can
     * run its backup-list callback on it as well.
     */
    @NotNull
    final ListeningExecutorService executor;
    /**
     * Checked together with the current user to decide whether the view may be shown at all.
     */
    @NotNull
    private final AuthorizationContext clusterNodes;
    /**
     * Supplies the data directory whose tmp subdirectory receives uploads, and the backup
     * directory shown as output location of a running backup.
     */
    @NotNull
    private final BackupDirectories backupFileStorage;

    /**
     * Node count of the backup on screen; stays 0 until onRemoteBackupStarted sees a nonzero
     * count, and while it is 0 onBackupProgress ignores every event.
     */
    private final AtomicInteger progressTotal = new AtomicInteger(0);

    /**
     * Determinate bar filled by onBackupProgress; created together with the progress labels in
     * buildBackupProgressLayout.
     */
    @VisibleForTesting
    ProgressBar backupProgress;
    /**
     * Holds the Create Backup title and button; hidden while a backup or import runs.
     */
    @VisibleForTesting
    VerticalLayout createSectionLayout;
    /**
     * Panel shown in place of the create section while a backup runs.
     */
    @VisibleForTesting
    VerticalLayout backupInProgressLayout;
    /**
     * Panel shown in place of the import section while an import runs.
     */
    @VisibleForTesting
    VerticalLayout importInProgressLayout;

    /**
     * Outer layout handed to the caller of load(); VersionCheckCallback attaches the content or
     * the error message to it.
     */
    @Nullable
    private CssLayout rootLayout;
    /**
     * Created in load() and hidden until VersionCheckCallback or refreshBackupTable swaps it in
     * for the loading layout.
     */
    @Nullable
    private VerticalLayout contentLayout;
    /**
     * Assigned only by createLoadingLayout().
     */
    @Nullable
    private VerticalLayout loadingLayout;
    @Nullable
    private ProgressBar loadingProgress;
    @Nullable
    private HorizontalLayout loadingInfoLayout;
    //relevant components
    @Nullable
    private UI ui;
    /**
     * Created in buildBackupTableSection and refilled by refreshBackupTable after a backup
     * finishes.
     */
    @Nullable
    private BackupTable backupTable;
    /**
     * This label and the four below it are created in buildBackupProgressLayout and rewritten by
     * the backup event handlers.
     */
    private Label progressLabel;
    private ValueLabel startDateValue;
    private ValueLabel outputLocationValue;
    private KeyLabel outputLocationLabel;
    private KeyLabel startDateLabel;
    /**
     * Restore section; hidden while a backup or import runs.
     */
    private StyledVerticalLayout importLayout;

    /**
     * Only stores its dependencies; the components are built later by createLoadingLayout() and
     * load().
     */
    @Inject
    BackupView(
            @NotNull final ViewContext viewContext,
            @NotNull final NavigationContext navigationContext,
            @NotNull final EventBus2 eventSubscriber,
            @BackgroundExecutor @NotNull final ListeningExecutorService executor,
            @NotNull final BackupService backupService,
            @NotNull final ImportListener importService,
            @NotNull final BackupDownloader exportStore,
            @NotNull final NodeStateStore versionService,
            @NotNull final EventBus evenBus,
            @NotNull final AuthorizationContext clusterNodes,
            @NotNull final BackupDirectories backupFileStorage) {
        super(viewContext, navigationContext, executor);

        this.executor = executor;
        this.eventSubscriber = eventSubscriber;
        this.backupService = backupService;
        this.exportStore = exportStore;
        this.versionService = versionService;
        this.evenBus = evenBus;
        this.clusterNodes = clusterNodes;
        this.backupFileStorage = backupFileStorage;
        this.importService = importService;
    }

    /**
     * Returns a future that completes with the root layout once the background task has either
     * redirected an unauthorized user or started the version check; the backup content is added
     * later by VersionCheckCallback, so completion does not mean the content is ready.
     */
    @NotNull
    @Override
    public ListenableFuture<Component> load() {
        final SettableFuture<Component> functionalViewReadyFuture = SettableFuture.create();

        // getUI() is read inside the background task, so the view must be attached to a UI by then
        // or the null check below throws.
        executor.submit(() -> {

            rootLayout = createRootLayout();
            ui = getUI();
            Preconditions.checkNotNull(ui);
            // Both subscriptions happen before the access check, so a user sent to the error page
            // stays subscribed until detach().
            eventSubscriber.subscribe(this);
            evenBus.register(this);

            // A user without backup access is sent to the Error view under the session lock,
            // because navigation changes UI state from this background thread; the future still
            // completes with the empty root layout.
            if (!AccessChecker.hasBackupAccess(clusterNodes, getUser(ui))) {
                final VaadinSession session = ui.getSession();
                session.lock();
                try {
                    ui.getNavigator().navigateTo("Error");
                    functionalViewReadyFuture.set(rootLayout);
                } finally {
                    session.unlock();
                }
                return;
            }

            // Content starts hidden, leaving the loading layout on screen until the version check
            // and backup listing are done.
            contentLayout = new StyledVerticalLayout();
            contentLayout.setId("hmq-content");
            contentLayout.setSizeFull();
            contentLayout.setMargin(true);
            contentLayout.setVisible(false);
            contentLayout.addStyleName("hmq-backup");

            // createLoadingLayout() must have run before this task, because that method is the only
            // place the loading layout is assigned.
            Preconditions.checkNotNull(loadingLayout);
            // Registers the version callback and returns at once, so the future below is set
            // without waiting for the check.
            checkVersionAndBuild(rootLayout, contentLayout, loadingLayout, ui);
            functionalViewReadyFuture.set(rootLayout);
        });

        return functionalViewReadyFuture;
    }

    /**
     * Starts the asynchronous readiness check for MIN_VERSION and lets VersionCheckCallback, run
     * on the background executor, build the content or an error message from its result.
     */
    private void checkVersionAndBuild(@NotNull final CssLayout rootLayout,
                                      @NotNull final VerticalLayout contentLayout,
                                      @NotNull final VerticalLayout loadingLayout,
                                      @NotNull final UI ui) {

        final ListenableFuture<Boolean> isReadyForCreation = versionService.isReadyAsync(MIN_VERSION);
        Futures.addCallback(isReadyForCreation,
                new VersionCheckCallback(this, ui, rootLayout, contentLayout, loadingLayout), executor);
    }

    /**
     * Fills contentLayout; VersionCheckCallback calls it with the session lock held. With
     * canCreateBackups the list must be non-null and a three-column layout is built: backup table,
     * narrow spacer, and the create and import sections stacked; otherwise the entries are ignored
     * and only a notice, a dashboard link and an image are shown.
     */
    void buildBackupContent(@Nullable final List<BackupEntry> backupEntries, final boolean canCreateBackups) {
        if (canCreateBackups) {

            final HorizontalLayout horizontalLayout = new StyledHorizontalLayout();
            horizontalLayout.setSizeFull();
            horizontalLayout.setSpacing(true);

            final StyledVerticalLayout tableLayout = new StyledVerticalLayout();
            final StyledVerticalLayout spacerLayout = new StyledVerticalLayout();
            final StyledVerticalLayout importAndCreateLayout = new StyledVerticalLayout();
            horizontalLayout.addComponents(tableLayout, spacerLayout, importAndCreateLayout);

            // Ratios 2 : 0.1 : 1 split the spare width about 65%, 3% and 32% (2/3.1, 0.1/3.1,
            // 1/3.1) between table, spacer and the create/import column.
            horizontalLayout.setExpandRatio(tableLayout, 2);
            horizontalLayout.setExpandRatio(spacerLayout, 0.1f);
            horizontalLayout.setExpandRatio(importAndCreateLayout, 1);

            Preconditions.checkNotNull(contentLayout);
            Preconditions.checkNotNull(loadingLayout);
            Preconditions.checkNotNull(backupEntries);
            buildBackupTableSection(tableLayout, backupEntries);
            // The create section sits above the import section in the right column because it is
            // added first.
            buildCreateSection(importAndCreateLayout);
            buildImportSection(importAndCreateLayout);
            contentLayout.addComponents(horizontalLayout);
        } else {
            Preconditions.checkNotNull(contentLayout);
            // setStyleName replaces any existing styles before the error style is added.
            contentLayout.setStyleName("hmq-content");
            contentLayout.addStyleName("hmq-content-error");

            final Label errorLabel =
                    new Label("<b>This feature is not available until every node in the cluster have the minimum version of 4.2.0.</b>",
                            ContentMode.HTML);
            errorLabel.setSizeUndefined();
            final Label dashboardLink = new Label("Click <b><a href='#!Dashboard'>here</a></b> to return to Dashboard.",
                    ContentMode.HTML);
            dashboardLink.setSizeUndefined();
            final Image errorImage = new Image();
            errorImage.setSource(Icons.ERROR_IMAGE);
            contentLayout.addComponents(errorLabel, dashboardLink, errorImage);
            contentLayout.setComponentAlignment(errorLabel, Alignment.MIDDLE_CENTER);
            contentLayout.setComponentAlignment(dashboardLink, Alignment.MIDDLE_CENTER);
            contentLayout.setComponentAlignment(errorImage, Alignment.MIDDLE_CENTER);
        }
    }

    /**
     * Builds the titled table section; the title carries an info bar about backups and the table
     * receives the initial entries.
     */
    private void buildBackupTableSection(@NotNull final VerticalLayout verticalLayout,
                                         @NotNull final List<BackupEntry> backupEntries) {
        //Add the table title
        final HorizontalLayout title = new StyledHorizontalLayout();
        title.setStyleName("hmq-top-sub-title");
        final Label label = new Label("Stored Backups");
        final ActionBar actionBar = createBackupInfo();
        title.addComponents(label, actionBar);

        backupTable = new BackupTable(Objects.requireNonNull(ui), evenBus, backupService, exportStore, executor, backupEntries);
        // An empty list gets the empty-table style; refreshBackupTable repeats this check when the
        // entries change.
        if (backupEntries.size() == 0) {
            backupTable.addStyleName("hmq-empty-table");
        } else {
            backupTable.removeStyleName("hmq-empty-table");
        }
        verticalLayout.addComponents(title, new Spacer(), backupTable);
    }

    /**
     * Builds the create section and the backup progress panel and picks visibility from service
     * state: a running import hides both, a running backup shows only the progress panel,
     * otherwise only the create section shows. The import flag is checked first, so with both
     * flags set both panels stay hidden.
     */
    private void buildCreateSection(@NotNull final VerticalLayout verticalLayout) {

        createSectionLayout = new StyledVerticalLayout();
        // createSectionLayout is assigned on the line above because buildBackupProgressLayout
        // builds the abort button, whose listener takes createSectionLayout.
        backupInProgressLayout = buildBackupProgressLayout();
        if (importService.isImportInProgress()) {
            backupInProgressLayout.setVisible(false);
            createSectionLayout.setVisible(false);
        } else if (backupService.isBackupInProgress()) {
            backupInProgressLayout.setVisible(true);
            createSectionLayout.setVisible(false);
        } else {
            backupInProgressLayout.setVisible(false);
            createSectionLayout.setVisible(true);
        }

        final HorizontalLayout title = new StyledHorizontalLayout();
        title.setStyleName("hmq-top-sub-title");
        final Label label = new Label("Create Backup");
        title.addComponents(label);

        final Button startButton = new Button("Create Backup");
        startButton.setStyleName("hmq-content-button");
        startButton.setIcon(FontAwesome.REFRESH);
        // The listener receives both the create section and the progress panel.
        startButton.addClickListener(
                new CreateBackupListener(Objects.requireNonNull(ui), backupService, createSectionLayout, backupInProgressLayout));

        createSectionLayout.addComponents(title, new Spacer(), startButton);
        createSectionLayout.setComponentAlignment(startButton, Alignment.BOTTOM_CENTER);
        // Both panels are added; visibility alone decides which one shows.
        verticalLayout.addComponents(createSectionLayout, backupInProgressLayout);
    }

    /**
     * Counterpart of buildCreateSection for restores: a running backup hides both the upload form
     * and the import progress panel, a running import shows only the progress panel, otherwise
     * only the upload form shows. Here the backup flag is checked first.
     */
    private void buildImportSection(@NotNull final VerticalLayout verticalLayout) {

        importLayout = new StyledVerticalLayout();
        importLayout.setStyleName("hmq-import-content");
        importInProgressLayout = buildImportProgressLayout();

        if (backupService.isBackupInProgress()) {
            importLayout.setVisible(false);
            importInProgressLayout.setVisible(false);
        } else if (importService.isImportInProgress()) {
            importLayout.setVisible(false);
            importInProgressLayout.setVisible(true);
        } else {
            importLayout.setVisible(true);
            importInProgressLayout.setVisible(false);
        }

        final HorizontalLayout uploadTitle = new StyledHorizontalLayout();
        uploadTitle.setStyleName("hmq-top-sub-title");
        final Label uploadLabel = new Label("Restore From Backup");
        final ActionBar actionBar = createImportInfo();
        uploadTitle.addComponents(uploadLabel, actionBar);

        final StyledVerticalLayout uploadCompoenet = buildUploadLayout();

        importLayout.addComponents(uploadTitle, new Spacer(), uploadCompoenet);
        importLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        importLayout.setComponentAlignment(uploadCompoenet, Alignment.MIDDLE_CENTER);

        verticalLayout.addComponents(importLayout, importInProgressLayout);
    }

    /**
     * Builds the restore form: a row with the chosen file name and an Upload button that validates
     * and confirms, plus the Upload component itself without a button caption. One shared
     * filenameReference links the change listener, the click listener and the import callbacks.
     */
    @NotNull
    private StyledVerticalLayout buildUploadLayout() {
        // mkdir's result is not checked, so an existing directory passes and a failure only
        // surfaces when the receiver cannot open the file.
        final File file = new File(backupFileStorage.getDataDirectory(), "tmp");
        file.mkdir();

        final StyledVerticalLayout uploadLayout = new StyledVerticalLayout();
        uploadLayout.setWidth(317, Sizeable.Unit.PIXELS);
        uploadLayout.setStyleName("hmq-import-upload-layout");

        final Label info = new Label("Drop backup file or click here to select a file");
        info.setStyleName("hmq-import-upload-info");

        // Starts empty; FilenameChangeListener fills it with the chosen name and
        // UploadClickListener overwrites it with its error messages.
        final Label fileName = new Label("");
        fileName.setStyleName("hmq-import-upload-file");
        final AtomicReference<String> filenameReference = new AtomicReference<>();
        final Upload upload = createUpload(file, fileName, filenameReference);
        final Button uploadButton = new Button("Upload");
        uploadButton.setStyleName("hmq-content-button");
        uploadButton.addStyleName("hmq-import-upload-button");
        uploadButton.setIcon(FontAwesome.UPLOAD);
        uploadButton.addClickListener(
                new UploadClickListener(fileName, filenameReference, upload, Objects.requireNonNull(ui)));

        final HorizontalLayout uploadFieldLayout = new StyledHorizontalLayout();
        uploadFieldLayout.setStyleName("hmq-import-fake-upload-layout");
        uploadFieldLayout.setWidth(317, Sizeable.Unit.PIXELS);
        uploadFieldLayout.addComponents(fileName, uploadButton);

        upload.setStyleName("hmq-import-upload");
        upload.setButtonCaption(null);

        uploadLayout.addComponents(info, uploadFieldLayout, upload);
        return uploadLayout;
    }

    /**
     * Wires the Upload so that a chosen file is sent only when the confirmation dialog calls
     * submitUpload, streamed into the tmp directory, and then imported; the started and finished
     * listeners keep the import flag and the event bus in step with the transfer.
     */
    @SuppressWarnings("Convert2Lambda")
    @NotNull
    private Upload createUpload(@NotNull final File file,
                                @NotNull final Label fileName,
                                @NotNull final AtomicReference<String> filenameReference) {
        final Upload upload = new Upload();
        // In non-immediate mode choosing a file only fires the change listener; the transfer waits
        // for submitUpload.
        upload.setImmediateMode(false);
        upload.setReceiver((Upload.Receiver & Serializable) (filename, mimeType) -> {

            // only the last name part is used, so the upload cannot leave the target directory
            final String safeName = new File(filename).getName();
            FileOutputStream fos;
            try {
                fos = new FileOutputStream((file + File.separator + safeName));
            } catch (final FileNotFoundException e) {
                LOG.warn("Could not find file : " + (file + File.separator + safeName), e);
                return new ByteArrayOutputStream();
            }

            return fos;
        });

        // Audits the start, marks the import as running and publishes ImportStartedEvent so
        // subscribed views switch to the import progress panel.
        upload.addStartedListener((Upload.StartedListener & Serializable) event -> {
            LOG.debug("Uploading file '{}' to '{}'", event.getFilename(), file);
            AuditLog.log(ui, "Started import of backup file \"{}\"", event.getFilename());
            importService.setImportInProgress(true);
            evenBus.publish(ImportStartedEvent.create());
        });

        upload.addFinishedListener((Upload.FinishedListener & Serializable) event -> {
            // A failed transfer publishes an EXCEPTIONALLY result and clears the flag without
            // calling the importer.
            if (event instanceof Upload.FailedEvent) {
                LOG.debug("Upload of file '{}' failed: {}", event.getFilename(),
                        ((Upload.FailedEvent) event).getReason().getMessage());
                evenBus.publish(new ImportResultEvent(ImportResult.EXCEPTIONALLY));
                importService.setImportInProgress(false);
            } else {
                LOG.debug("Upload of file '{}' complete", event.getFilename());
                // The flag is cleared before importBackup is called; the path is rebuilt from the
                // last name part exactly as in the receiver, so it names the file that was
                // written.
                importService.setImportInProgress(false);
                final ListenableFuture<ImportResult> importResultFuture = importService.importBackup(
                        new File((file + File.separator + new File(event.getFilename()).getName())));
                // Two callbacks on the same future with the direct executor: the first shows the
                // result dialog, the second clears the chosen name. Both run on whatever thread
                // completes the import, so their UI changes go through the session lock or
                // ui.access.
                Futures.addCallback(importResultFuture, new ImportResultCallback(Objects.requireNonNull(ui)), MoreExecutors.directExecutor());
                Futures.addCallback(importResultFuture, new FutureCallback<ImportResult>() {
                    @Override
                    public void onFailure(@NotNull final Throwable throwable) {
                        // With the reference cleared, the next Upload click reports that no file
                        // is chosen until a new one is selected.
                        filenameReference.set(null);
                        Objects.requireNonNull(ui).access(() -> {
                            fileName.setValue("");
                            ui.push();
                        });

                    }

                    @Override
                    public void onSuccess(@Nullable final ImportResult importResult) {
                        filenameReference.set(null);
                        Objects.requireNonNull(ui).access(() -> {
                            fileName.setValue("");
                            ui.push();
                        });
                    }
                }, MoreExecutors.directExecutor());
            }
        });

        // Records each newly chosen file name; see FilenameChangeListener.
        upload.addChangeListener(new FilenameChangeListener(filenameReference, fileName, Objects.requireNonNull(ui)));
        return upload;
    }

    /**
     * Builds the backup progress panel with a spinner, a determinate bar and labels for progress,
     * output location and start date, assigning those to fields so the event handlers can rewrite
     * them; each call replaces the earlier components.
     */
    @NotNull
    private VerticalLayout buildBackupProgressLayout() {
        final VerticalLayout verticalLayout = new StyledVerticalLayout();
        verticalLayout.setStyleName("hmq-loading");
        verticalLayout.addStyleName("hmq-backup-in-progress-layout");

        final ProgressBar loadingProgress = new ProgressBar();
        loadingProgress.setStyleName("hmq-loading-progress");
        loadingProgress.setEnabled(false);
        loadingProgress.setIndeterminate(true);

        final HorizontalLayout loadingInfoLayout = new StyledHorizontalLayout();
        loadingInfoLayout.setStyleName("hmq-loading-refresh-info");

        final Label label = new Label("Backup currently in progress");
        label.setStyleName("hmq-top-sub-title");
        loadingInfoLayout.addComponent(label);

        progressLabel = new Label("Progress...");

        backupProgress = new ProgressBar();
        backupProgress.setStyleName("hmq-warning-label");
        backupProgress.setIndeterminate(false);
        // Starts empty; onBackupProgress later sets the fraction of nodes done.
        backupProgress.setValue(0f);

        outputLocationLabel = new KeyLabel("Output Location:");
        outputLocationValue = new ValueLabel("...");

        startDateLabel = new KeyLabel("Start Date:");
        startDateValue = new ValueLabel("...");

        // The abort button gets this panel together with the create section.
        final Button abortButton = buildAbortButton(verticalLayout);

        verticalLayout.addComponents(loadingInfoLayout, loadingProgress,
                progressLabel, backupProgress, outputLocationLabel, outputLocationValue, startDateLabel,
                startDateValue, abortButton);
        return verticalLayout;
    }

    /**
     * Import panel with only a title and an indeterminate bar, without progress figures.
     */
    @NotNull
    private VerticalLayout buildImportProgressLayout() {
        final VerticalLayout verticalLayout = new StyledVerticalLayout();
        verticalLayout.setStyleName("hmq-loading");
        verticalLayout.addStyleName("hmq-import-in-progress-layout");

        final HorizontalLayout loadingInfoLayout = new StyledHorizontalLayout();
        loadingInfoLayout.setStyleName("hmq-loading-refresh-info");

        final Label label = new Label("Import currently in progress");
        label.setStyleName("hmq-top-sub-title");
        loadingInfoLayout.addComponent(label);

        final ProgressBar loadingProgress = new ProgressBar();
        loadingProgress.setStyleName("hmq-loading-progress");
        loadingProgress.setEnabled(false);
        loadingProgress.setIndeterminate(true);

        verticalLayout.addComponents(loadingInfoLayout, loadingProgress);
        return verticalLayout;
    }

    /**
     * Builds the Abort Backup button; its CancelBackupListener gets the create section and the
     * panel passed in, so createSectionLayout must already be assigned.
     */
    @NotNull
    private Button buildAbortButton(@NotNull final VerticalLayout verticalLayout) {
        final Button cancelButton = new Button("Abort Backup");
        cancelButton.setStyleName("hmq-content-button");
        cancelButton.addStyleName("hmq-abort-backup-button");
        cancelButton.setIcon(FontAwesome.TIMES_CIRCLE);
        cancelButton.addClickListener(
                new CancelBackupListener(Objects.requireNonNull(ui), backupService, createSectionLayout, verticalLayout));
        return cancelButton;
    }

    /**
     * Switches to the backup progress panel when a backup starts, either from a bus event or
     * replayed by VersionCheckCallback. A node count of 0 hides the figures and shows a generic
     * notice; otherwise the count goes into progressTotal, the output path and start date are
     * shown and the bar is reset to 0%.
     */
    @Subscribe
    public void onRemoteBackupStarted(@NotNull final BackupTriggeredEvent event) {
        // These fields are null until buildBackupContent has run; a non-null
        // backupInProgressLayout also means the progress labels used below exist.
        if (ui == null || createSectionLayout == null || importLayout == null || backupInProgressLayout == null) {
            return;
        }

        final VaadinSession session = ui.getSession();
        if (session == null) {
            //ui is detached
            return;
        }
        session.lock();
        try {
            createSectionLayout.setVisible(false);
            importLayout.setVisible(false);
            backupInProgressLayout.setVisible(true);
            if (event.getNodeCount() == 0) {
                progressLabel.setValue("There was a backup creation triggered on another node. This may take a while.");
                startDateValue.setVisible(false);
                startDateLabel.setVisible(false);
                outputLocationLabel.setVisible(false);
                outputLocationValue.setVisible(false);
                backupProgress.setVisible(false);
            } else {
                startDateValue.setVisible(true);
                startDateLabel.setVisible(true);
                outputLocationLabel.setVisible(true);
                outputLocationValue.setVisible(true);
                backupProgress.setVisible(true);
                progressTotal.set(event.getNodeCount());
                // The output directory name is the start time in yyyyMMdd-HHmmss form appended to
                // the backup directory; the same time is shown as start date.
                final String path = UiUtils.toDateTime(event.getStartTime()).format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
                outputLocationValue.setValue(backupFileStorage.getBackupDirectory().getAbsolutePath() + File.separator + path);
                startDateValue.setValue(
                        UiUtils.toDateTime(event.getStartTime()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                backupProgress.setValue(0.0f);
                backupProgress.setStyleName("hmq-warning-label");
                // With 4 nodes this reads "Progress: 0% (0 of 4 cluster nodes done)".
                progressLabel.setValue("Progress: 0% (0 of " + event.getNodeCount() + " cluster nodes done)");
            }
            ui.push();
        } finally {
            session.unlock();
        }
    }

    /**
     * Turns the remaining-node count into a share of progressTotal. With total 4 and 1 remaining,
     * 3 are done, the value is 0.75 and the label reads 75% (3 of 4); with 3 nodes and 1 remaining
     * the value 0.666 is truncated by the int cast to 66%. When no nodes remain the label reaches
     * 100 and the bar gets the good style.
     */
    @Subscribe
    public void onBackupProgress(@NotNull final BackupProgressEvent event) {
        final int total = progressTotal.get();
        // A zero total means no backup with a known node count is on screen, which keeps the
        // division below away from zero; a nonzero total also implies the progress labels were
        // created.
        if (total == 0 || ui == null) {
            return;
        }
        final VaadinSession session = ui.getSession();
        if (session == null) {
            //ui is detached
            return;
        }
        session.lock();
        try {
            // The remaining count comes from the event; the total comes from the start event, so
            // the two must describe the same backup.
            final int doneCount = total - event.getRemainingNodes();
            final float value = (float) doneCount / (float) total;
            final int progress = (int) (value * 100);
            progressLabel.setValue("Progress: " + progress + "% (" + doneCount + " of " + total + " cluster nodes done)");
            backupProgress.setValue(value);
            if (progress == 100) {
                backupProgress.setStyleName("hmq-good-label");
            }
            ui.push();
        } finally {
            session.unlock();
        }
    }

    /**
     * Returns to the create and import sections and reloads the table; the push happens in
     * refreshBackupTable's callback, not here.
     */
    @Subscribe
    public void onBackupFinished(@NotNull final BackupFinishedEvent event) {
        if (ui == null || createSectionLayout == null || importLayout == null || backupInProgressLayout == null) {
            return;
        }
        final VaadinSession session = ui.getSession();
        if (session == null) {
            //ui is detached
            return;
        }
        session.lock();
        try {
            createSectionLayout.setVisible(true);
            importLayout.setVisible(true);
            backupInProgressLayout.setVisible(false);
            refreshBackupTable();
        } finally {
            session.unlock();
        }
    }

    /**
     * Shows the import progress panel in place of both the create and import sections.
     */
    @Subscribe
    public void onImportStarted(@NotNull final ImportStartedEvent event) {
        if (ui == null || createSectionLayout == null || importLayout == null || importInProgressLayout == null) {
            return;
        }

        final VaadinSession session = ui.getSession();
        if (session == null) {
            //ui is detached
            return;
        }

        session.lock();
        try {
            createSectionLayout.setVisible(false);
            importLayout.setVisible(false);
            importInProgressLayout.setVisible(true);
            ui.push();
        } finally {
            session.unlock();
        }
    }

    /**
     * Restores both sections and hides the import progress panel whatever the result; the result
     * dialog comes from ImportResultCallback.
     */
    @Subscribe
    public void onImportFinished(@NotNull final ImportResultEvent event) {
        if (ui == null || createSectionLayout == null || importLayout == null || importInProgressLayout == null) {
            return;
        }

        final VaadinSession session = ui.getSession();
        if (session == null) {
            //ui is detached
            return;
        }

        session.lock();
        try {
            createSectionLayout.setVisible(true);
            importLayout.setVisible(true);
            importInProgressLayout.setVisible(false);
            ui.push();
        } finally {
            session.unlock();
        }
    }

    /**
     * Lists the backups again; the callback runs on the thread that completes the listing, so it
     * takes the session lock before replacing the entries, updating the empty style and swapping
     * the loading layout for the content. A null list leaves the table as it was, and a failure is
     * only reported and logged.
     */
    private void refreshBackupTable() {
        final ListenableFuture<List<BackupEntry>> listFuture;
        listFuture = backupService.listBackups();
        Futures.addCallback(listFuture, new FutureCallback<List<BackupEntry>>() {

            public void onListLoaded(@Nullable final List<BackupEntry> backupEntries) {
                if (backupEntries != null) {

                    // ui is expected to be set by load before any refresh is triggered.
                    final VaadinSession session = Objects.requireNonNull(ui).getSession();
                    if (session == null) {
                        //ui is detached
                        return;
                    }

                    session.lock();

                    try {
                        // The table exists once buildBackupTableSection has run, which happens
                        // before any finished backup can reach this path through the view.
                        Preconditions.checkNotNull(backupTable, "Backup table must never be null for update");
                        backupTable.setEntries(backupEntries);
                        if (backupEntries.size() == 0) {
                            backupTable.addStyleName("hmq-empty-table");
                        } else {
                            backupTable.removeStyleName("hmq-empty-table");
                        }
                        Objects.requireNonNull(loadingLayout).setVisible(false);
                        Objects.requireNonNull(contentLayout).setVisible(true);
                        ui.push();

                    } finally {
                        session.unlock();
                    }
                }
            }

            @Override
            public void onFailure(@NotNull final Throwable t) {
                ErrorReporter.report(t);
                LOG.debug("Exception thrown at list all exports request: ", t);
            }

            @Override
            public void onSuccess(@Nullable final List<BackupEntry> result) {
                onListLoaded(result);
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * Info bar beside the table title with a plain description and an HTML list of the backed-up
     * data.
     */
    @NotNull
    private ActionBar createBackupInfo() {
        final ActionBar actionBar = new ActionBar("Stored Backups", ui);
        final String backupDescription = "A Velox Backup contains the data from all the brokers in a cluster. The data is stored in a series of XML-files that are compressed into a single zip File. The backup can be restored at a later time by importing it back into a cluster. The XML files can be modified manually if a specific use-case requires it.";
        final String backupDataDescription = "The data that is backed up consists of:</br><ul><li>Client Session Data (only for persistent)<ul><li>Subscriptions</li><li>Shared Subscriptions</li><li>Queued Messages</li><li>In-flight Messages</li><li>Session Attributes</li></ul></li><li>Retained Messages</li><li>Shared Subscription Queues</li></ul>";
        actionBar.setDescriptions(backupDescription,backupDataDescription);
        return actionBar;
    }

    /**
     * Info bar for the restore section listing the import requirements, the restart advice, the
     * required '.backup' ending, the client warning and a documentation link.
     */
    @NotNull
    private ActionBar createImportInfo() {
        final ActionBar actionBar = new ActionBar("Restore From Backup", ui);

        final String importDescription = "To restore from a backup file the cluster must fulfill these requirements:</br><ul><li>No clients are connected to any node in the cluster or were connected to any node before the import.<li>The cluster was not started in recovery mode with old persistence data.</li><li>No data was imported earlier.</li></ul>";
        final String restartInformation = "Stop all cluster nodes and the start them all again if you still want to restore, but the requirements are not fulfilled.";
        final String fileInformation = "Make sure that the backup file name ends with \'.backup\' otherwise it will not be recognized as a backup file.";
        final String clientInformation = "Do not connect any clients during the import.";
        final String furtherInformation = "For further information please check the <a target='_blank' href='https://docs.velox.example/docs/latest/control-center/backup-restore.html' >documentation</a>.";

        actionBar.setDescriptions(importDescription, restartInformation, fileInformation, clientInformation, furtherInformation);
        return actionBar;
    }

    @Override
    public void detach() {
        // Undoes both subscriptions made in load before the view is detached, so the buses
        // stop calling into it.
        eventSubscriber.unsubscribe(this);
        evenBus.unregister(this);
        super.detach();
    }

    @NotNull
    @Override
    public String getTitle() {
        return CAPTION;
    }

    @NotNull
    @Override
    public String getTitleStyle() {
        return TITLE_STYLE;
    }

    @NotNull
    @Override
    public String getMenuId() {
        return ID;
    }

    @NotNull
    @Override
    public String getViewName() {
        return NAME;
    }

    /**
     * Null until load's task has run.
     */
    @Nullable
    @Override
    public VerticalLayout getContentLayout() {
        return contentLayout;
    }

    /**
     * Null until createLoadingLayout() has run.
     */
    @Nullable
    @Override
    public VerticalLayout getLoadingLayout() {
        return loadingLayout;
    }

    /**
     * Must run before load's background task, which requires the loading layout this method
     * assigns.
     */
    @NotNull
    @Override
    public VerticalLayout createLoadingLayout() {
        //Loading Layout --> Vaadin Components
        loadingLayout = new StyledVerticalLayout();
        loadingLayout.setSpacing(true);
        loadingLayout.setMargin(true);
        loadingLayout.setId("hmq-loading");
        loadingLayout.setStyleName("hmq-loading");
        // Starts visible; VersionCheckCallback and refreshBackupTable hide it when the content is
        // shown.
        loadingLayout.setVisible(true);

        loadingProgress = new ProgressBar();
        loadingProgress.setStyleName("hmq-loading-progress");
        loadingProgress.setEnabled(false);
        loadingProgress.setIndeterminate(true);

        loadingInfoLayout = new StyledHorizontalLayout();
        loadingInfoLayout.setStyleName("hmq-loading-refresh-info");

        final Label refreshLabel = new Label("Refreshing Backup Data....");
        loadingInfoLayout.addComponent(refreshLabel);

        final Label loadingInfo = new Label("Depending on the number of cluster nodes this can take a few seconds.");
        loadingInfo.setStyleName("hmq-loading-take-time-info");

        loadingLayout.addComponents(loadingProgress, loadingInfoLayout, loadingInfo);
        return loadingLayout;
    }

    /**
     * Records the file chosen in the Upload: under the session lock it stores the name in the
     * shared reference, shows it abbreviated in the status label with the full name as tooltip,
     * and removes any error border. Empty names, names shorter than 12 characters and a detached
     * UI are ignored.
     */
    public static class FilenameChangeListener implements Upload.ChangeListener {

        @NotNull
        private final AtomicReference<String> filenameReference;
        @NotNull
        private final Label statusLabel;
        @NotNull
        private final UI ui;

        public FilenameChangeListener(@NotNull final AtomicReference<String> filenameReference,
                                      @NotNull final Label statusLabel,
                                      @NotNull final UI ui) {
            this.filenameReference = filenameReference;
            this.statusLabel = statusLabel;
            this.ui = ui;
        }

        @Override
        public void filenameChanged(@NotNull final com.vaadin.ui.Upload.ChangeEvent event) {
            final VaadinSession session = ui.getSession();
            // A name shorter than 12 characters would make substring(12) below throw; a name of
            // exactly 12 characters becomes an empty string.
            if (session == null || event.getFilename().isEmpty() || event.getFilename().length() < 12) {
                return;
            }
            session.lock();
            try {
                // the first 12 characters of the reported name are dropped
                final String filename = event.getFilename().substring(12);
                filenameReference.set(filename);
                // abbreviate keeps at most 30 characters including the trailing "...", so a
                // 40-character name shows as its first 27 characters plus "...".
                statusLabel.setValue(StringUtils.abbreviate(filename, 30));
                statusLabel.setDescription(filename);
                statusLabel.removeStyleName("hmq-error-border");
                ui.push();
            } finally {
                session.unlock();
            }
        }
    }

    /**
     * Shows an "Import Finished" dialog for the import result; a failure is reported and then
     * handled like a null result.
     */
    @VisibleForTesting
    static class ImportResultCallback implements FutureCallback<ImportResult> {

        public static final String INTERNAL_ERROR_MESSAGE = "Restore from backup failed by an internal error.";
        public static final String SUCCESS_MESSAGE = "Restore from backup was successful.";
        public static final String INCOMPLETE_MESSAGE = "Restore from backup data was successfully, but incomplete.";
        public static final String NOTHING_TO_IMPORT_MESSAGE =
                "Restore from backup failed, because the file did not contain any Velox backup data.";
        public static final String MIN_VERSION_MESSAGE =
                "Restore from backup failed, because some nodes in the cluster have a lower version than " + MIN_VERSION + ".";
        public static final String ALREADY_RUNNING_MESSAGE =
                "Restore from backup failed because another restore is currently in progress.";
        public static final String PREREQUISITES_MESSAGE =
                "<b>Restore from backup failed because there is already data present in the cluster.</b><br/>"
                        + "<br/>"
                        + "Please make sure that no sessions, subscriptions, retained messages or queued messages are stored before restoring a backup.";

        @NotNull
        private final UI ui;

        public ImportResultCallback(@NotNull final UI ui) {
            this.ui = ui;
        }

        @Override
        public void onSuccess(@Nullable final ImportResult result) {
            showResultDialog(result);
        }

        @Override
        public void onFailure(@NotNull final Throwable t) {
            ErrorReporter.report(t);
            showResultDialog(null);
        }

        /**
         * The dialog is built before the session check, so on a detached UI it is created but
         * never shown. A null result and EXCEPTIONALLY both get the warning icon and the internal
         * error text, FAILED_PREREQUISITES also warns and renders its message as HTML, and a value
         * without a case adds no message.
         */
        private void showResultDialog(@Nullable final ImportResult result) {
            final ResultDialog resultDialog = new ResultDialog(Objects.requireNonNull(ui), "Import Finished");
            final VerticalLayout dialogLayout = resultDialog.getContentLayout();

            if (result == null) {
                resultDialog.getTitleLabel().setIcon(FontAwesome.WARNING);
                dialogLayout.addComponent(new Label(INTERNAL_ERROR_MESSAGE));
            } else {
                switch (result) {
                    case FINISHED:
                        dialogLayout.addComponent(new Label(SUCCESS_MESSAGE));
                        break;
                    case FINISHED_INCOMPLETE:
                        dialogLayout.addComponent(new Label(INCOMPLETE_MESSAGE));
                        break;
                    case FINISHED_NOTHING_TO_IMPORT:
                        dialogLayout.addComponent(new Label(NOTHING_TO_IMPORT_MESSAGE));
                        break;
                    case ABORTED_BY_MIN_VERSION:
                        dialogLayout.addComponent(new Label(MIN_VERSION_MESSAGE));
                        break;
                    case ALREADY_RUNNING:
                        dialogLayout.addComponent(new Label(ALREADY_RUNNING_MESSAGE));
                        break;
                    case EXCEPTIONALLY:
                        resultDialog.getTitleLabel().setIcon(FontAwesome.WARNING);
                        dialogLayout.addComponent(new Label(INTERNAL_ERROR_MESSAGE));
                        break;
                    case FAILED_PREREQUISITES:
                        resultDialog.getTitleLabel().setIcon(FontAwesome.WARNING);
                        dialogLayout.addComponent(new Label(PREREQUISITES_MESSAGE, ContentMode.HTML));
                        break;
                    default:
                        break;
                }
            }

            final VaadinSession session = ui.getSession();
            if (session == null) {
                //ui is detached
                return;
            }
            // Showing the dialog changes UI state from the completing thread, which is why the
            // lock and push are needed.
            session.lock();
            try {
                resultDialog.show();
                ui.push();
            } finally {
                session.unlock();
            }
        }
    }

    /**
     * Handler for the Upload button: checks that a file was chosen and ends with ".backup",
     * marking the label with the error style otherwise, and then asks for confirmation before
     * anything is sent.
     */
    @VisibleForTesting
    static class UploadClickListener implements Button.ClickListener {

        static final String NO_FILE_MESSAGE = "Please add a file to upload";
        static final String NOT_BACKUP_MESSAGE = "File is not a Velox backup.";

        @NotNull
        private final AtomicReference<String> fileNameReference;
        @VisibleForTesting
        @NotNull
        final ActionPopup restoreDialog;
        @NotNull
        private final Label messageLabel;
        @NotNull
        private final Upload upload;
        @NotNull
        private final UI ui;

        public UploadClickListener(@NotNull final Label messageLabel,
                                   @NotNull final AtomicReference<String> fileNameReference,
                                   @NotNull final Upload upload,
                                   @NotNull final UI ui) {
            this.messageLabel = messageLabel;
            this.fileNameReference = fileNameReference;
            this.upload = upload;
            this.ui = ui;

            // The confirmation popup is built once per listener and reused for every click.
            restoreDialog = new ActionPopup(ui, "Restore from backup?");
            restoreDialog.getPrimaryButton().setCaption("Restore");
            final String requirementsInformation = "<ul><li>No clients are connected to any node in the cluster or were connected to any node before the import..<li>The cluster was not started in recovery mode with old persistence data.</li><li>No data was imported earlier.</li></ul>";
            restoreDialog.getContentLayout().addComponent(
                    new Label("To restore from a backup file the cluster must fulfill these requirements:</br>" + requirementsInformation, ContentMode.HTML));
            restoreDialog.getContentLayout().addComponent(new Label("Do not connect any clients during the import."));
            restoreDialog.getContentLayout().addComponent(new Label(
                    "</br>Stop all cluster nodes and the start them all again if you still want to restore, but the requirements are not fulfilled.",
                    ContentMode.HTML));
            restoreDialog.getContentLayout().addComponent(new Label(
                    "</br>For further information please check the <a target='_blank' href='https://docs.velox.example/docs/latest/control-center/backup-restore.html' >documentation</a>.",
                    ContentMode.HTML));
            restoreDialog.getContentLayout().addComponent(new Label(
                    "</br>Are you sure you want to restore from backup now?",
                    ContentMode.HTML));

            // add the restore action
            restoreDialog.getPrimaryButton().addClickListener((Button.ClickListener & Serializable) resultEvent -> {
                // Confirming starts the transfer held back by non-immediate mode, then enables
                // polling on the UI and closes the popup.
                upload.submitUpload();
                UiUtils.enablePolling(ui);
                restoreDialog.close();
            });

        }

        @Override
        public void buttonClick(final Button.ClickEvent event) {
            // No name recorded yet, or cleared after the last import: show the prompt with the
            // error border.
            if (fileNameReference.get() == null || fileNameReference.get().isEmpty()) {
                messageLabel.setValue(NO_FILE_MESSAGE);
                messageLabel.addStyleName("hmq-error-border");
                return;
            }

            // Returns without opening the dialog while the label still shows the no-file prompt.
            if (messageLabel.getValue().equals(NO_FILE_MESSAGE)) {
                return;
            }

            // The check is case-sensitive, so "data.BACKUP" is rejected with the not-a-backup
            // message.
            if (!fileNameReference.get().endsWith(".backup")) {
                messageLabel.setValue(NOT_BACKUP_MESSAGE);
                messageLabel.addStyleName("hmq-error-border");
                return;
            }

            // ask for confirmation
            restoreDialog.show();
        }
    }
}
