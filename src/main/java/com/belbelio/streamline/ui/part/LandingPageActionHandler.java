/*
 * Backs the landing page: preferences are read and written through LandingPageSettings under
 * string keys (per-device keys built by deviceKey, counter choices under COUNTERS plus the
 * target's description, SSH targets as tab-separated lines), and every dialog goes through
 * showDialog. showStartCapture runs a Capture on a daemon thread while a stop dialog is up, and
 * once both the capture and the dialog are done it runs captureFinished on the UI thread, which
 * imports on another thread and opens a report. The SSH target list merges the SSH config's hosts
 * with the user's additions, edits and removals that keepTargets stores. hasActiveCapture is true
 * from the start of a capture until its result is handled.
 */
package com.belbelio.streamline.ui.part;

import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.common.report.model.ResolutionMode;
import com.belbelio.streamline.common.xml.counters.Category;
import com.belbelio.streamline.common.xml.counters.StockCounter;
import com.belbelio.streamline.common.xml.pmus.EventsAndPmusXml;
import com.belbelio.streamline.deviceconn.adb.AdbProcessRunner;
import com.belbelio.streamline.deviceconn.ssh.OpenSSHConfigParser;
import com.belbelio.streamline.deviceconn.ssh.OpenSSHConfigParser.SSHTargetConfig;
import com.belbelio.streamline.protocol.capture.apc.APCImport;
import com.belbelio.streamline.ui.launch.SshTargetLauncher;
import com.belbelio.streamline.ui.model.AdbPathPreferenceModel;
import com.belbelio.streamline.ui.report.ReportWindow;
import com.belbelio.streamline.ui.vm.GatordRunningErrorDialogFlags;
import com.belbelio.streamline.ui.vm.GatordRunningErrorDialogResult;
import com.belbelio.streamline.ui.vm.IAndroidTargetDevice;
import com.belbelio.streamline.ui.vm.ILandingPageActionHandler;
import com.belbelio.streamline.ui.vm.ISshTargetLauncher;
import com.belbelio.streamline.ui.vm.ITargetLauncher;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.scene.layout.GridPane;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Carries out the landing page's actions: keeps its preferences in one {@link LandingPageSettings}
 * and shows its dialogs.
 */
public class LandingPageActionHandler implements ILandingPageActionHandler {
    static final String ADVANCED_MODE = "advancedMode";
    static final String ARGUMENTS_HISTORY = "android.argumentsHistory";
    /** The SSH config file the targets are read from; ~/.ssh/config if unset. */
    public static final String SSH_CONFIG = "ssh.config";
    static final String SSH_TARGETS = "ssh.targets";
    static final String SSH_REMOVED = "ssh.removed";
    /**
     * The full key appends the launcher's description, so two targets with the same description
     * share one counter choice.
     */
    static final String COUNTERS = "counters.";
    /** The key of the first counter; gatord's own keys are below it. */
    static final int FIRST_COUNTER_KEY = 4;
    /**
     * Joins the fields of a stored SSH target line; every split uses limit -1 so empty fields,
     * such as a missing identity file, keep their place.
     */
    private static final String SEP = "\t";

    private final @NonNull LandingPageSettings settings;
    /**
     * Written only on the UI thread: set true as a capture starts and false in its finish step.
     */
    private final @NonNull SimpleBooleanProperty hasActiveCapture = new SimpleBooleanProperty(false);
    /**
     * Null until the page registers it; run after each stored change of the arguments history.
     */
    private @Nullable Runnable argumentsHistoryRefresh;

    /**
     * @param settings the store of the preferences
     */
    public LandingPageActionHandler(@NonNull LandingPageSettings settings) {
        this.settings = settings;
    }

    /** @return whether a capture runs */
    public @NonNull SimpleBooleanProperty hasActiveCaptureProperty() {
        return hasActiveCapture;
    }

    /**
     * Shows a dialog and waits for it to close.
     *
     * @return its result
     */
    protected <R> @NonNull Optional<R> showDialog(@NonNull Dialog<R> dialog) {
        // Every dialog in this class is shown through here, so overriding this one method changes
        // how all of them are shown and answered.
        return dialog.showAndWait();
    }

    private static String deviceKey(String serialNumber, String name) {
        // For serial "abc" and name "resolution" the key is "android.abc.resolution".
        return "android." + serialNumber + "." + name;
    }

    @Override
    public boolean isAdvancedConfigModePreferred() {
        return settings.getBoolean(ADVANCED_MODE, false);
    }

    @Override
    public void setAdvancedConfigModePreference(boolean advanced) {
        settings.setBoolean(ADVANCED_MODE, advanced);
    }

    @Override
    public @NonNull ResolutionMode getResolutionMode(@NonNull IAndroidTargetDevice device) {
        return getResolutionMode(device.getSerialNumber());
    }

    /** @return the resolution mode kept for the device of the adb serial number */
    public @NonNull ResolutionMode getResolutionMode(@NonNull String serialNumber) {
        // valueOf throws IllegalArgumentException when the stored text is not a ResolutionMode
        // name, for example after an edit in the advanced settings.
        return ResolutionMode.valueOf(settings.get(deviceKey(serialNumber, "resolution"), ResolutionMode.NORMAL.name()));
    }

    @Override
    public void setResolutionMode(@NonNull IAndroidTargetDevice device, @NonNull ResolutionMode mode) {
        settings.set(deviceKey(device.getSerialNumber(), "resolution"), mode.name());
    }

    @Override
    public boolean getProfileWithMaliCounters(@NonNull IAndroidTargetDevice device) {
        return settings.getBoolean(deviceKey(device.getSerialNumber(), "maliCounters"), false);
    }

    @Override
    public void setProfileWithMaliCounters(@NonNull IAndroidTargetDevice device, boolean profile) {
        settings.setBoolean(deviceKey(device.getSerialNumber(), "maliCounters"), profile);
    }

    /** Shows every stored setting for editing. */
    @Override
    public void showAdvancedSettings() {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(LandingPageMessages.ADVANCED_SETTINGS_TITLE);
        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(4);
        Map<String, TextField> fields = new LinkedHashMap<>();
        // Rows follow the order of settings.keys(), including the per-device and list keys written
        // by this class.
        for (String key : settings.keys()) {
            TextField field = new TextField(settings.get(key));
            fields.put(key, field);
            // The size is taken after the put, so the first row goes to index 1 and row 0 stays
            // empty.
            grid.addRow(fields.size(), new Label(key), field);
        }
        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // Closing the window without a button gives an empty result, which counts as Cancel.
        if (showDialog(dialog).orElse(ButtonType.CANCEL) == ButtonType.OK) {
            fields.forEach((key, field) -> {
                // Only values whose text changed are written back, so untouched keys keep their
                // stored form.
                if (!field.getText().equals(settings.get(key))) {
                    settings.set(key, field.getText());
                }
            });
        }
    }

    private static String counterId(Category category, StockCounter counter) {
        // The stored identity of a counter, as "category/counter"; a renamed category or counter
        // no longer matches a stored choice.
        return category.getName() + "/" + counter.getName();
    }

    /** Shows the counters of the built-in catalogue, by category, to tick those to capture from the target. */
    @Override
    public void showCounterConfiguration(@NonNull ITargetLauncher launcher) {
        String key = COUNTERS + launcher.getDescription();
        List<String> chosen = settings.getList(key);
        Map<String, CheckBoxTreeItem<String>> counters = new LinkedHashMap<>();
        CheckBoxTreeItem<String> root = new CheckBoxTreeItem<>();
        EventsAndPmusXml.BUILT_IN_EVENTS.getCategories().forEach(category -> {
            CheckBoxTreeItem<String> item = new CheckBoxTreeItem<>(category.getName());
            root.getChildren().add(item);
            category.stream().forEach(counter -> {
                CheckBoxTreeItem<String> c = new CheckBoxTreeItem<>(counter.getName());
                item.getChildren().add(c);
                // A counter is ticked again when its id is among those stored for this target.
                c.setSelected(chosen.contains(counterId(category, counter)));
                counters.put(counterId(category, counter), c);
            });
        });
        TreeView<String> tree = new TreeView<>(root);
        tree.setShowRoot(false);
        tree.setCellFactory(CheckBoxTreeCell.forTreeView());
        tree.setPrefSize(420, 480);
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(MessageFormat.format(LandingPageMessages.COUNTER_CONFIGURATION_TITLE, launcher.getDescription()));
        dialog.getDialogPane().setContent(tree);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        if (showDialog(dialog).orElse(ButtonType.CANCEL) == ButtonType.OK) {
            // Only leaf counters are in the map, so category rows are never stored; the list comes
            // out in catalogue order.
            settings.setList(key, counters.entrySet().stream().filter(e -> e.getValue().isSelected()).map(Map.Entry::getKey)
                    .toList());
        }
    }

    /**
     * @return the counters ticked for the target, keyed from {@link #FIRST_COUNTER_KEY} on; a counter of a counter
     *         set without a name of its own is named after the set's next slot
     */
    @NonNull
    List<@NonNull CounterRecord> chosenCounters(@NonNull ITargetLauncher launcher) {
        // Walks the catalogue in order, so keys run without gaps across categories: ticked
        // counters get 4, 5, 6 and so on from records.size(), whatever their category.
        List<String> chosen = settings.getList(COUNTERS + launcher.getDescription());
        List<CounterRecord> records = new ArrayList<>();
        for (Category category : EventsAndPmusXml.BUILT_IN_EVENTS.getCategories()) {
            // The slot restarts at 0 for each category and advances only for ticked counters
            // without a name of their own.
            int slot = 0;
            for (StockCounter counter : category) {
                if (chosen.contains(counterId(category, counter))) {
                    String name = counter.getCounterName();
                    // Two ticked unnamed counters in a category whose set attribute is S become
                    // S_cnt0 and S_cnt1; a ticked counter with its own name keeps it and uses no
                    // slot.
                    records.add(new CounterRecord(counter, name != null ? name : category.getCounterSetAttribute() + "_cnt" + slot++,
                            counter.getName(), FIRST_COUNTER_KEY + records.size()));
                }
            }
        }
        return records;
    }

    /**
     * Captures from the target, with the counters ticked for it, into a new folder beside the settings, showing a
     * "Stop" dialog until the capture ends; then {@link #captureFinished}, or the error when nothing came.
     */
    @Override
    public void showStartCapture(@NonNull ITargetLauncher launcher) {
        // Only the name is chosen here; the folder itself is made by Capture.run.
        File folder = newCaptureFolder();
        Capture capture = new Capture(launcher, chosenCounters(launcher), folder);
        Alert running = new Alert(Alert.AlertType.INFORMATION,
                MessageFormat.format(LandingPageMessages.CAPTURING, launcher.getDescription(), folder),
                new ButtonType(LandingPageMessages.BUTTON_STOP_CAPTURE, ButtonData.CANCEL_CLOSE));
        running.setTitle(LandingPageMessages.START_CAPTURE_TITLE);
        running.setHeaderText(null);
        hasActiveCapture.set(true);
        // on the UI thread: whether the capture has ended, and whether its dialog has returned
        boolean[] ended = new boolean[2];
        // Written on the capture thread before Platform.runLater, and read only inside the posted
        // task or after it, so finish sees it.
        IOException[] error = new IOException[1];
        Runnable finish = () -> {
            hasActiveCapture.set(false);
            if (error[0] == null) {
                captureFinished(folder);
            } else {
                showMessage(Alert.AlertType.ERROR, LandingPageMessages.START_CAPTURE_TITLE, MessageFormat
                        .format(LandingPageMessages.CAPTURE_FAILED, launcher.getDescription(), error[0].getMessage()));
            }
        };
        Thread thread = new Thread(() -> {
            try {
                capture.run();
            } catch (IOException e) {
                error[0] = e;
            }
            Platform.runLater(() -> {
                ended[0] = true;
                // while the stop dialog shows, it is closed and its wait ends first: a dialog shown while
                // that wait is ending would hold back the UI thread's queue
                if (ended[1]) {
                    finish.run();
                } else {
                    running.close();
                }
            });
        }, "capture");
        // Daemon, so a capture that is still blocked on gatord does not keep the application from
        // exiting.
        thread.setDaemon(true);
        thread.start();
        // Whatever closed the dialog, ended[0] is checked first, so a capture that has already
        // ended never gets a stop.
        boolean stopPressed = showDialog(running).isPresent();
        ended[1] = true;
        if (ended[0]) {
            finish.run();
        } else if (stopPressed) {
            // The capture keeps running until gatord ends it or the stop timer closes the
            // connection; the posted task then runs finish, because ended[1] is now true.
            capture.stop();
        }
    }

    private @NonNull File newCaptureFolder() {
        // Captures go into the folder that holds the settings file.
        File dir = settings.getFile().getAbsoluteFile().getParentFile();
        String name = "capture-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        File folder = new File(dir, name);
        // When capture-<stamp> and capture-<stamp>-2 both exist, the result is capture-<stamp>-3.
        for (int i = 2; folder.exists(); i++) {
            folder = new File(dir, name + "-" + i);
        }
        return folder;
    }

    /**
     * Where every capture ends that brought frames: the folder holds them and the counters. It is
     * imported, away from the UI thread, into the analysis database beside it, which then opens in
     * a report window.
     *
     * @param captureFolder the capture folder
     */
    protected void captureFinished(@NonNull File captureFolder) {
        // A sibling of the folder, not a child: ".../capture-X" gives ".../capture-X-analysis".
        File database = new File(captureFolder.getPath() + "-analysis");
        Thread thread = new Thread(() -> {
            try {
                APCImport.run(captureFolder, database);
                // The report window is opened on the UI thread, after the import has returned.
                Platform.runLater(() -> ReportWindow.open(database));
            } catch (IOException | RuntimeException e) {
                Platform.runLater(() -> showMessage(Alert.AlertType.ERROR, LandingPageMessages.START_CAPTURE_TITLE,
                        MessageFormat.format(LandingPageMessages.IMPORT_FAILED, captureFolder, e.getMessage())));
            }
        }, "import");
        thread.setDaemon(true);
        thread.start();
    }

    /** @return the SSH config's targets not removed, each in its edited form if the user edited it, and those added */
    @Override
    public @Nullable ISshTargetLauncher @Nullable [] getCachedTargets() {
        // Config targets keep their file order; a stored line whose id matches one replaces it in
        // place, because a LinkedHashMap keeps the first insertion position, and other stored
        // lines are appended.
        Map<String, ISshTargetLauncher> targets = configTargets();
        targets.keySet().removeAll(settings.getList(SSH_REMOVED));
        for (String line : settings.getList(SSH_TARGETS)) {
            // The first field of a stored line is the target's id.
            targets.put(line.split(SEP, -1)[0], target(line));
        }
        return targets.values().toArray(new ISshTargetLauncher[0]);
    }

    private Map<String, ISshTargetLauncher> configTargets() {
        Map<String, ISshTargetLauncher> targets = new LinkedHashMap<>();
        try {
            String config = settings.get(SSH_CONFIG);
            for (SSHTargetConfig c : OpenSSHConfigParser
                    .parse(config != null ? new File(config) : new File(System.getProperty("user.home"), ".ssh/config"))) {
                targets.put(c.id(), new SshTargetLauncher(c, SshTargetLauncher.DEFAULT_GATOR_PORT,
                        SshTargetLauncher.DEFAULT_GATOR_PATH, true));
            }
        } catch (IOException | RuntimeException e) {
            // an unreadable config gives no targets from it
        }
        return targets;
    }

    private static ISshTargetLauncher target(String line) {
        // Expects seven fields in the order written by keepTargets: id, host, port, user, identity
        // file (empty for none), gatord port, gatord path; a non-numeric port throws
        // NumberFormatException.
        String[] f = line.split(SEP, -1);
        return new SshTargetLauncher(
                new SSHTargetConfig(f[0], f[1], Integer.parseInt(f[2]), f[3], f[4].isEmpty() ? List.of() : List.of(new File(f[4]))),
                Integer.parseInt(f[5]), f[6], false);
    }

    /**
     * Keeps the SSH target list as edited: the targets added or edited, and which of the SSH config's
     * targets are no longer in it.
     *
     * @param targets the list
     */
    public void keepTargets(@NonNull List<? extends ISshTargetLauncher> targets) {
        // The ids of the edited list decide which config targets count as removed.
        List<String> ids = targets.stream().map(t -> t.getSSHTargetConfig().id()).toList();
        // Worked out again from the current config on each call, so an id that has left the config
        // file is no longer stored as removed.
        settings.setList(SSH_REMOVED, configTargets().keySet().stream().filter(id -> !ids.contains(id)).toList());
        // Only targets that are not from the defaults become stored lines, and only the first
        // identity file of each is kept.
        settings.setList(SSH_TARGETS, targets.stream().filter(t -> !t.isFromDefaults()).map(t -> {
            SSHTargetConfig c = t.getSSHTargetConfig();
            return String.join(SEP, c.id(), c.hostname(), Integer.toString(c.port()), c.username(),
                    c.identityFiles().isEmpty() ? "" : c.identityFiles().get(0).getPath(),
                    Integer.toString(t.getGatorPortNumeric()), t.getGatorPath());
        }).toList());
    }

    @Override
    public void showAndroidTargetHelp() {
        showMessage(LandingPageMessages.HELP_TITLE, LandingPageMessages.HELP_ANDROID);
    }

    @Override
    public void showStreamlineMeTargetHelp() {
        showMessage(LandingPageMessages.HELP_TITLE, LandingPageMessages.HELP_STREAMLINE_ME);
    }

    @Override
    public void showLinuxTargetHelp() {
        showMessage(LandingPageMessages.HELP_TITLE, LandingPageMessages.HELP_LINUX);
    }

    private void showMessage(String title, String text) {
        showMessage(Alert.AlertType.INFORMATION, title, text);
    }

    private void showMessage(Alert.AlertType type, String title, String text) {
        Alert alert = new Alert(type, text, ButtonType.OK);
        alert.setTitle(title);
        alert.setHeaderText(null);
        showDialog(alert);
    }

    /** Edits the target (or a new one for {@code null}) in the live list, which {@link #keepTargets} keeps. */
    @Override
    public void showSSHConfiguration(@NonNull ObservableList<@NonNull ISshTargetLauncher> targets,
            @Nullable ISshTargetLauncher target) {
        SSHTargetConfig c = target != null ? target.getSSHTargetConfig()
                : new SSHTargetConfig("", "", 22, System.getProperty("user.name"), List.of());
        String[] labels = { "Name", "Host", "Port", "User", "Identity file", "gatord port", "gatord path" };
        String[] values = { c.id(), c.hostname(), Integer.toString(c.port()), c.username(),
                c.identityFiles().isEmpty() ? "" : c.identityFiles().get(0).getPath(),
                Integer.toString(target != null ? target.getGatorPortNumeric() : SshTargetLauncher.DEFAULT_GATOR_PORT),
                target != null ? target.getGatorPath() : SshTargetLauncher.DEFAULT_GATOR_PATH };
        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(4);
        List<TextField> fields = new ArrayList<>();
        for (int i = 0; i < labels.length; i++) {
            TextField field = new TextField(values[i]);
            fields.add(field);
            grid.addRow(i, new Label(labels[i]), field);
        }
        Dialog<String> dialog = new Dialog<>();
        dialog.setTitle(LandingPageMessages.SSH_CONFIGURATION_TITLE);
        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // Fields are stripped and joined with SEP, the same layout target parses; Cancel gives
        // null, so ifPresent below skips it.
        dialog.setResultConverter(b -> b == ButtonType.OK
                ? String.join(SEP, fields.stream().map(f -> f.getText().strip()).toList())
                : null);
        showDialog(dialog).ifPresent(line -> {
            String[] f = line.split(SEP, -1);
            // A target without a name or host is dropped without a message.
            if (f[0].isEmpty() || f[1].isEmpty()) {
                return;
            }
            ISshTargetLauncher edited;
            try {
                edited = target(line);
            } catch (NumberFormatException e) {
                return;
            }
            // indexOf matches by equals; when the edited target is no longer in the list, the
            // result is added as a new one.
            int index = target != null ? targets.indexOf(target) : -1;
            if (index >= 0) {
                targets.set(index, edited);
            } else {
                targets.add(edited);
            }
        });
    }

    @Override
    public @Nullable GatordRunningErrorDialogResult showGatorRunningErrorDialog(@NonNull String title,
            @NonNull String header, @NonNull String body, @NonNull GatordRunningErrorDialogFlags flags) {
        ButtonType stop = new ButtonType(LandingPageMessages.BUTTON_STOP, ButtonData.YES);
        ButtonType use = new ButtonType(LandingPageMessages.BUTTON_USE, ButtonData.OTHER);
        Alert alert = new Alert(Alert.AlertType.WARNING, body);
        alert.setTitle(title);
        alert.setHeaderText(header);
        // Cancel is always offered; the adds at index 0 put Stop first, then Use, then Cancel.
        alert.getButtonTypes().setAll(ButtonType.CANCEL);
        if (!flags.isHideUseButton()) {
            alert.getButtonTypes().add(0, use);
        }
        if (!flags.isHideStopButton()) {
            alert.getButtonTypes().add(0, stop);
        }
        // Closing the window without a button counts as Cancel.
        ButtonType b = showDialog(alert).orElse(ButtonType.CANCEL);
        return b == stop ? GatordRunningErrorDialogResult.STOP
                : b == use ? GatordRunningErrorDialogResult.USE : GatordRunningErrorDialogResult.CANCEL;
    }

    @Override
    public boolean isDefaultAdbValid() {
        File adb = AdbPathPreferenceModel.findDefaultAdb();
        // False when no default adb is found as well as when the one found is not valid.
        return adb != null && AdbProcessRunner.isValidAdb(adb.getPath());
    }

    @Override
    public void setApplicationArgumentsHistoryRefreshCallback(@NonNull Runnable callback) {
        argumentsHistoryRefresh = callback;
    }

    @Override
    public @NonNull List<@NonNull String> getApplicationArgumentsHistory() {
        return settings.getList(ARGUMENTS_HISTORY);
    }

    @Override
    public void setApplicationArgumentsHistory(@NonNull List<@NonNull String> history) {
        settings.setList(ARGUMENTS_HISTORY, history);
        // A local copy, so the check and the call use the same callback.
        Runnable refresh = argumentsHistoryRefresh;
        if (refresh != null) {
            refresh.run();
        }
    }
}
