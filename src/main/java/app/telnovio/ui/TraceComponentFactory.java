/*
 * Builds the help bars shown on the trace recording screens, each holding a title and some
 * description strings. Every bar goes through the private bar helper, which creates an ActionBar
 * for the given UI and sets its descriptions. getState hands the recording to TraceStateResolver,
 * which compares it against the current time. Strings with font and br tags are passed to the bar
 * as is.
 */
package app.telnovio.ui;

import annotations.NotNull;

import app.mqtt.packet.ActionBar;
import app.tracing.recording.TraceRecording;
import app.tracing.state.TraceRecordingState;

import com.vaadin.ui.UI;

/**
 * Builds the help bars of the trace recording screens (the list and the detail view) and tells the
 * state of a recording.
 */
public class TraceComponentFactory {

    /**
     * Static and stateless: the result depends on the recording's flags and on the current time
     * when called. Calling it twice, before and after the start time passes, can give different
     * states.
     */
    public static @NotNull TraceRecordingState getState(final @NotNull TraceRecording recording) {
        return TraceStateResolver.resolve(recording);
    }

    /**
     * The bar gets four description entries in this order: a general text, then help for Stop,
     * Download and Delete.
     */
    public @NotNull ActionBar createActiveActionBar(final @NotNull UI ui) {
        return bar("Active Trace Recordings", ui,
                "Trace recordings that wait for their start time or are running. A running recording writes the "
                        + "MQTT packets that match its filters on every cluster node.",
                "<font>Stop</font><br/>Ends a running recording before its end time.",
                "<font>Download</font><br/>Collects the log files of all cluster nodes in one zip file.",
                "<font>Delete</font><br/>Removes the recording.");
    }

    /**
     * Like the active bar but without Stop, so three entries in all.
     */
    public @NotNull ActionBar createFinishedActionBar(final @NotNull UI ui) {
        return bar("Finished Trace Recordings", ui,
                "Trace recordings that reached their end time, were stopped or were aborted.",
                "<font>Download</font><br/>Collects the log files of all cluster nodes in one zip file.",
                "<font>Delete</font><br/>Removes the recording.");
    }

    /**
     * createMode only changes the first description. When true, it shows the naming rules;
     * otherwise it shows a plain line about the name.
     */
    public @NotNull ActionBar basicSettingsActionBar(final boolean createMode, final @NotNull UI ui) {
        return bar("Basic Settings", ui,
                createMode
                        ? "<font>Name</font><br/>Letters, digits, \"-\" and \"_\", at least 3 characters, unique."
                        : "<font>Name</font><br/>The unique name of the recording.",
                "<font>Start / End</font><br/>The recording writes packets from its start until its end.",
                "<font>State</font><br/>Waiting, Running, Finished or Aborted.");
    }

    /**
     * Two descriptions: how client and topic filters combine, then which packet types topic
     * filters apply to.
     */
    public @NotNull ActionBar filtersActionBar(final boolean createMode, final @NotNull UI ui) {
        return bar("Filters", ui,
                "Client identifier and topic filters are regular expressions. A packet is recorded when its client "
                        + "matches a client identifier filter and its topic matches a topic filter.",
                "Topic filters only apply to PUBLISH, SUBSCRIBE and UNSUBSCRIBE packets.");
    }

    public @NotNull ActionBar messagesActionBar(final boolean createMode, final @NotNull UI ui) {
        return bar("MQTT Messages", ui, "The MQTT packet types the recording writes.");
    }

    public @NotNull ActionBar contentsActionBar(final boolean createMode, final @NotNull UI ui) {
        return bar("Trace Recording Contents", ui, "The MQTT packet types the recording writes.");
    }

    /**
     * Creates the bar for the given UI and sets the descriptions in the order the caller passed
     * them.
     */
    private static @NotNull ActionBar bar(final @NotNull String title, final @NotNull UI ui, final @NotNull String... descriptions) {
        final ActionBar bar = new ActionBar(title, ui);
        // Zero varargs are allowed and give an empty descriptions array.
        bar.setDescriptions(descriptions);
        return bar;
    }
}
