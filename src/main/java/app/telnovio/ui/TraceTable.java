/*
 * Shows trace recordings in a Vaadin grid, one row per recording, with each cell built by a
 * factory method from that row's recording. The constructor stores the UI, services and executor,
 * and builds all columns once. setTraces then replaces the rows and remembers how many there are.
 * The state, download and stop cells each look up the recording's state through TraceStateResolver
 * on their own. The UI, services and executor are passed on to the buttons and click listeners,
 * which carry out the download, stop and delete actions.
 */
package app.telnovio.ui;

import annotations.NotNull;
import annotations.Nullable;

import app.tracing.recording.RecordingService;
import app.tracing.recording.TraceRecording;

import app.ui.button.DownloadButton;

import app.trace.ui.DeleteTraceRecordingListener;
import app.trace.ui.StopRecordingPopup;

import events.EventBus;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Link;
import com.vaadin.ui.UI;

import app.tracing.state.TraceRecordingState;

import download.DownloadService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeFormatter;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TraceTable extends Grid<TraceRecording> {

    private final static Logger log = LoggerFactory.getLogger(TraceTable.class);

    /**
     * Size of the collection last passed to setTraces; stays 0 until the first call.
     */
    private Integer traceCount = 0;

    private final UI ui;
    private final RecordingService recordingManager;
    private final EventBus traceStore;
    private final DownloadService traceDataSource;
    private final ListeningExecutorService executorService;

    /**
     * Decides whether a stop column is added and how wide the delete column is; it does not gate
     * the download button.
     */
    private final boolean downloadEnabled;

    public TraceTable(
            final boolean downloadEnabled,
            final UI ui,
            final RecordingService recordingManager,
            final EventBus traceStore,
            final DownloadService traceDataSource,
            final ListeningExecutorService executorService) {

        this.downloadEnabled = downloadEnabled;
        this.ui = ui;
        this.recordingManager = recordingManager;
        this.traceStore = traceStore;
        this.traceDataSource = traceDataSource;
        this.executorService = executorService;

        // Columns are added once here, so a later change to downloadEnabled cannot add or remove
        // the stop column.
        setSizeFull();
        initTable();
    }

    private void initTable() {
        setStyleName("hmq-trace-table");
        addColumns();
    }

    private void addColumns() {

        // The state button is disabled, so it only shows the state's icon and tooltip and cannot
        // be clicked.
        addComponentColumn(recording -> createStateButton(TraceStateResolver.resolve(recording)))
                .setCaption("State")
                .setResizable(false)
                .setSortable(false);

        addComponentColumn(this::createLink)
                .setCaption("Name")
                .setExpandRatio(34)
                .setResizable(false)
                .setSortable(false);

        // The pattern gives a zero-padded date and a 24-hour time, so the text has a fixed width;
        // End below uses the same pattern.
        addColumn(recording -> recording.getClientConfig().getStartTime().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
                .setCaption("Start")
                .setExpandRatio(15)
                .setResizable(false)
                .setSortable(false);

        addColumn(recording -> recording.getClientConfig().getEndTime().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
                .setCaption("End")
                .setExpandRatio(15)
                .setResizable(false)
                .setSortable(false);

        addComponentColumn(recording -> createDownloadButton(recording, TraceStateResolver.resolve(recording)))
                .setCaption("Actions")
                .setExpandRatio(12)
                .setResizable(false)
                .setSortable(false);

        // the stop column only exists when the flag is set; the delete column then takes less space
        if (downloadEnabled) {
            addComponentColumn(this::createStopButton)
                    .setCaption("")
                    .setExpandRatio(12)
                    .setResizable(false)
                    .setSortable(false);
        }

        // The ratios always add up to 100: 34+15+15+12+12+12 with the stop column, or
        // 34+15+15+12+24 without it, where the delete column takes the freed share.
        addComponentColumn(this::createDeleteButton)
                .setCaption("")
                .setExpandRatio(downloadEnabled ? 12 : 24)
                .setResizable(false)
                .setSortable(false);

    }

    /**
     * A null collection throws from checkNotNull before anything changes; otherwise the count is
     * updated and then the grid's rows are replaced with the given items.
     */
    public void setTraces(@NotNull final Collection<TraceRecording> traces) {
        Preconditions.checkNotNull(traces, "The Trace Map may never be null");
        traceCount = traces.size();
        setItems(traces);
    }

    @NotNull
    @VisibleForTesting
    DownloadButton createDownloadButton(final TraceRecording traceRecording, final TraceRecordingState traceState) {

        final DownloadButton downloadButton = new DownloadButton(
                "download",
                traceRecording,
                "hmq-table-button",
                ui,
                traceDataSource,
                executorService,
                traceStore);

        // A WAITING recording gets a hidden, disabled button, so its cell looks empty; every other
        // state keeps a visible, usable button.
        if (TraceRecordingState.WAITING.equals(traceState)) {
            downloadButton.setVisible(false);
            downloadButton.setEnabled(false);
        }

        return downloadButton;
    }

    @Nullable
    @VisibleForTesting
    Link createLink(final TraceRecording recording) {

        final String traceId;

        try {
            // The encoded name, by which the detail view looks the recording up, serves as both
            // the link caption and the query value. UTF-8 is a
            // charset every JVM must support, so the catch branch, which leaves the cell without a
            // link, is not expected to run.
            traceId = URLEncoder.encode(recording.getClientConfig().getName(), StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            log.debug("UTF-8 encoding not supported. ", e);
            return null;
        }

        // The caption shows the encoded form, so a name such as "my trace" appears as "my+trace",
        // which is also the id value in the fragment.
        final Link traceLink = new Link(traceId, new ExternalResource("#!TraceDetails/view?id=" + traceId));
        traceLink.setStyleName("hmq-table-link-button");
        return traceLink;
    }

    @NotNull
    @VisibleForTesting
    Button createDeleteButton(final TraceRecording traceRecording) {

        final Button button = new Button("delete");
        button.setIcon(FontAwesome.TIMES_CIRCLE);

        button.setStyleName("hmq-table-button");

        // Each row gets its own listener bound to that row's recording, so deletion always targets
        // the clicked row.
        button.addClickListener(new DeleteTraceRecordingListener(ui, recordingManager, traceRecording));

        return button;
    }

    @NotNull
    @VisibleForTesting
    Button createStopButton(final TraceRecording recording) {

        final Button button = new Button("stop");
        button.setIcon(FontAwesome.STOP);
        button.setStyleName("hmq-table-button");

        // Only a RUNNING recording gets the stop popup listener; in other states the button stays
        // in the cell but is hidden and disabled.
        if (TraceStateResolver.resolve(recording).equals(TraceRecordingState.RUNNING)) {
            button.addClickListener(new StopRecordingPopup(ui, recording, recordingManager));
        } else {
            button.setVisible(false);
            button.setEnabled(false);
        }

        return button;
    }

    @NotNull
    @VisibleForTesting
    Button createStateButton(final TraceRecordingState state) {

        // The button has no caption, so the icon and description of the state are the only things
        // it shows.
        final Button button = new Button();
        button.setIcon(state.getIcon());
        button.setEnabled(false);
        button.setDescription(state.getDescription());
        button.setStyleName("hmq-table-button");
        return button;
    }

    /**
     * Reflects the last setTraces call, not any items set on the grid by other means.
     */
    public Integer getTraceCount() {
        return this.traceCount;
    }
}
