/*
 * Backs the landing page's SSH sub-view. It holds the list of known SSH targets, seeded from the
 * action handler's cache, along with the selected target and the editable command fields. From
 * these and the selected device's status it derives the launcher that would be used for a capture.
 * The device model watches the live list and selection from construction on, and reports status
 * through a property. A list listener keeps the selection consistent as devices are removed or
 * replaced. Before a capture, handleGatordRunningStates deals with an existing gatord, or another
 * process on the port, through a dialog and an optional kill.
 */
package com.belbelio.streamline.ui.vm;

import com.belbelio.streamline.ui.part.GatordRunningErrorDialogMessages;

import java.io.File;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableObjectValue;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class LandingPageSshSubViewViewModel implements ILandingPageSshSubViewViewModel {

    private final @NonNull ILandingPageActionHandler actionsHandler;
    private final @NonNull ISshDeviceModel          deviceModel;

    /**
     * Recomputed whenever the selection, its status or any command field changes; it is null
     * whenever no launch is possible.
     */
    private final @NonNull ObjectBinding<@Nullable ISshTargetLauncher>             activeTargetLauncher;
    private final @NonNull ILandingPageAdbPathPreferenceModel                                         adbPathModel;
    /**
     * The three text fields start as empty strings and go unchanged to the launcher factory;
     * stop-on-exit starts true.
     */
    private final @NonNull SimpleObjectProperty<@NonNull String>                   commandPathText          = new SimpleObjectProperty<String>("");
    private final @NonNull SimpleBooleanProperty                                   commandStopOnExit        = new SimpleBooleanProperty(true);
    private final @NonNull SimpleObjectProperty<@NonNull String>                   commandUserNameText      = new SimpleObjectProperty<String>("");
    private final @NonNull SimpleObjectProperty<@NonNull String>                   commandWorkingDirText    = new SimpleObjectProperty<String>("");
    private final @NonNull ObservableList<@NonNull ISshTargetLauncher>             detectedDevices          = FXCollections.observableArrayList();
    /**
     * True while the device list is empty, so the table cannot be selected from.
     */
    private final @NonNull BooleanBinding                                          disableDeviceTableSelection;
    private final LandingPageSceneViewModel.@NonNull ISshTargetLauncherFactory     launcherFactory;
    private final @NonNull SimpleObjectProperty<@Nullable ISshTargetLauncher>      selectedDetectedDevice   = new SimpleObjectProperty<ISshTargetLauncher>();
    private final @NonNull ObjectProperty<@NonNull SshDeviceStatus>                selectedDeviceStatus;

    public LandingPageSshSubViewViewModel(
            final @NonNull ILandingPageActionHandler actionsHandler,
            final LandingPageSceneViewModel.@NonNull ISshTargetLauncherFactory launcherFactory,
            final @NonNull ILandingPageAdbPathPreferenceModel adbPathModel,
            final @NonNull ISshDeviceModel deviceModel,
            final @NonNull Consumer<@NonNull Runnable> runOnUIThread) {
        this.actionsHandler = actionsHandler;
        this.deviceModel = deviceModel;
        this.launcherFactory = launcherFactory;
        this.adbPathModel = adbPathModel;

        // The device model gets the live list, the selection property and runOnUIThread, and
        // returns the status property for whichever device is selected.
        selectedDeviceStatus = deviceModel.startCheckingDeviceStatuses(detectedDevices, selectedDetectedDevice, runOnUIThread);

        disableDeviceTableSelection = Bindings.isEmpty(detectedDevices);
        // The cache is loaded before the listener below is registered, so this first addAll never
        // auto-selects, even when exactly one device is cached.
        loadDevicesFromCache();

        // The dependency list must name every property that calculateActiveTargetLauncher reads; a
        // property left out here would leave the binding stale when that property changes.
        activeTargetLauncher = Bindings.createObjectBinding(this::calculateActiveTargetLauncher,
                selectedDetectedDevice, selectedDeviceStatus, commandPathText, commandWorkingDirText, commandUserNameText,
                commandStopOnExit);

        detectedDevices.addListener(new ListChangeListener<@NonNull ISshTargetLauncher>() {
            @Override
            public void onChanged(final ListChangeListener.Change<? extends @NonNull ISshTargetLauncher> change) {
                // A single change can carry several sub-changes, and each one is checked for the
                // selected item.
                while (change.next()) {
                    if (change.wasReplaced()) {
                        // Pairs each removed item with the added item at the same offset. For
                        // example, setAll of 3 items over 5 gives from=0, to=3, removed=5, so n=3
                        // and only the first three removed items have a counterpart; the others
                        // just clear the selection.
                        final int n = Math.min(change.getTo() - change.getFrom(), change.getRemovedSize());
                        for (int i = 0; i < change.getRemovedSize(); ++i) {
                            // Uses identity, not equals, so only the exact selected instance
                            // counts as removed.
                            if (change.getRemoved().get(i) == selectedDetectedDevice.get()) {
                                selectedDetectedDevice.set(null);
                                if (i < n) {
                                    selectedDetectedDevice.set(change.getList().get(change.getFrom() + i));
                                }
                                // At most one entry can be the selected one, so the scan stops at
                                // the first hit.
                                break;
                            }
                        }
                    } else if (change.wasRemoved()) {
                        for (final @NonNull ISshTargetLauncher remitem : change.getRemoved()) {
                            if (remitem == selectedDetectedDevice.get()) {
                                selectedDetectedDevice.set(null);
                                break;
                            }
                        }
                    }
                }
                // Runs after all sub-changes: an empty list clears the selection, and a single
                // device is always selected; with two or more, the selection stays as set above.
                if (detectedDevices.isEmpty()) {
                    selectedDetectedDevice.set(null);
                } else if (detectedDevices.size() == 1) {
                    selectedDetectedDevice.set(detectedDevices.get(0));
                }
            }
        });
    }

    /**
     * A null array from the handler means nothing is cached, and the list is left empty.
     */
    private void loadDevicesFromCache() {
        final ISshTargetLauncher[] targets = actionsHandler.getCachedTargets();
        if (targets != null) {
            detectedDevices.addAll(targets);
        }
    }

    @Override
    public @NonNull ObservableObjectValue<@Nullable ISshTargetLauncher> activeTargetLauncherProperty() {
        return activeTargetLauncher;
    }

    @Override
    public @NonNull ObservableObjectValue<@Nullable File> adbToolPathProperty() {
        return adbPathModel.adbToolPathProperty();
    }

    @Override
    public boolean canFocusOnDeviceTableEntry(final @Nullable ISshTargetLauncher currentTableSelection) {
        // A null selection can never be focused; otherwise the entry must still be in the list,
        // which contains checks with equals.
        if (currentTableSelection == null) {
            return false;
        }
        return this.detectedDevices.contains(currentTableSelection);
    }

    @Override
    public @NonNull ObjectProperty<@NonNull String> commandPathTextProperty() {
        return commandPathText;
    }

    @Override
    public @NonNull BooleanProperty commandStopOnExitProperty() {
        return commandStopOnExit;
    }

    @Override
    public @NonNull ObjectProperty<@NonNull String> commandUserNameTextProperty() {
        return commandUserNameText;
    }

    @Override
    public @NonNull ObjectProperty<@NonNull String> commandWorkingDirTextProperty() {
        return commandWorkingDirText;
    }

    @Override
    public @NonNull ObservableList<@NonNull ISshTargetLauncher> detectedDevicesProperty() {
        return detectedDevices;
    }

    @Override
    public @NonNull ObservableBooleanValue disableDeviceTableSelectionProperty() {
        return disableDeviceTableSelection;
    }

    @Override
    public void doShowAdbPathConfigurationPreference() {
        adbPathModel.doShowAdbPathConfigurationPreference();
    }

    @Override
    public void resetAdbPathToDefault() {
        adbPathModel.resetAdbPathToDefault();
    }

    @Override
    public void doShowAndroidTargetHelp() {
        actionsHandler.showAndroidTargetHelp();
    }

    @Override
    public void doShowStreamlineMeTargetHelp() {
        actionsHandler.showStreamlineMeTargetHelp();
    }

    @Override
    public void doShowLinuxTargetHelp() {
        actionsHandler.showLinuxTargetHelp();
    }

    @Override
    public @NonNull ObservableBooleanValue hasValidAdbToolPathSetProperty() {
        return adbPathModel.hasValidAdbToolPathSetProperty();
    }

    @Override
    public @NonNull ObjectProperty<@Nullable ISshTargetLauncher> selectedDetectedDeviceProperty() {
        return selectedDetectedDevice;
    }

    /**
     * Returns null when nothing is selected, when the status is UNAVAILABLE_UNKNOWN, or when a
     * non-root user leaves the command path blank; otherwise it asks the factory for a new
     * launcher on each recompute.
     */
    private @Nullable ISshTargetLauncher calculateActiveTargetLauncher() {
        final ISshTargetLauncher selectedDetectedDevice = this.selectedDetectedDevice.get();
        if (selectedDetectedDevice == null) {
            return null;
        }

        final SshDeviceStatus status = selectedDeviceStatus.get();
        switch (status) {
        // Every known status except UNAVAILABLE_UNKNOWN still yields a launcher, including those
        // where gatord or another process holds the port; handleGatordRunningStates handles those
        // cases at capture time.
        case AVAILABLE:
        case UNAVAILABLE_KILLABLE_GATORD_RUNNING:
        case UNAVAILABLE_UNKILLABLE_GATORD_RUNNING:
        case UNAVAILABLE_GATORD_PROCESS_FOUND:
        case UNAVAILABLE_NON_GATORD_USING_PORT:

            // Non root ssh user trying to launch using blank command path - not allowed
            if (!selectedDetectedDevice.getSSHTargetConfig().username().equals("root") && commandPathText.get().isBlank()) {
                return null;
            }

            return launcherFactory.create(selectedDetectedDevice.getSSHTargetConfig(), commandPathText.get(), commandWorkingDirText.get(),
                    commandUserNameText.get(), selectedDetectedDevice.getGatorPortNumeric(), selectedDetectedDevice.getGatorPath(), commandStopOnExit.get(),
                    selectedDetectedDevice.isFromDefaults());
        case UNAVAILABLE_UNKNOWN:
            return null;
        default:
            // Reached only by an enum constant that the cases above do not list.
            throw new AssertionError(status);
        }
    }

    @Override
    public void setSelectedDeviceIfPresent(final @NonNull ISshTargetLauncher targetDevice) {
        // Devices are matched by target address rather than identity, so a different instance for
        // the same address is selected; the first match wins, and no match clears the selection.
        final Optional<@NonNull ISshTargetLauncher> findSameDeviceInSshView = detectedDevicesProperty().stream()
                .filter(SshViewDevice -> SshViewDevice.getTargetAddress().equals(targetDevice.getTargetAddress())).findFirst();
        if (findSameDeviceInSshView.isPresent()) {
            selectedDetectedDeviceProperty().set(findSameDeviceInSshView.get());
        } else {
            selectedDetectedDeviceProperty().set(null);
        }
    }

    @Override
    public void doShowSSHConfiguration(ISshTargetLauncher sshTarget) {
        // Passes the live device list to the handler together with the target.
        actionsHandler.showSSHConfiguration(detectedDevices, sshTarget);
    }

    @Override
    public void removeDevices(ObservableList<ISshTargetLauncher> observableList) {
        // Goes through the list listener, which clears the selection if the selected device is
        // among those removed.
        detectedDevices.removeAll(observableList);
    }

    @Override
    public void updateDevices(final ObservableList<@NonNull ISshTargetLauncher> observableList) {
        // setAll reports a replace change, so the listener moves the selection to the device now
        // at the same offset when there is one.
        detectedDevices.setAll(observableList);
    }

    @Override
    public boolean handleGatordRunningStates() {
        // Returns true only when a capture may go ahead: the status is AVAILABLE, or the user
        // chose stop and the kill succeeded.
        final ISshTargetLauncher device = selectedDetectedDevice.get();
        if (device == null) {
            return false;
        }

        // The use button is hidden in every dialog this method shows; the stop button is also
        // hidden for the cases where the process cannot be stopped.
        final GatordRunningErrorDialogFlags flags = GatordRunningErrorDialogFlags.forSshSubView().setHideUseButton();

        final SshDeviceStatus deviceStatus = selectedDeviceStatus.get();
        switch (deviceStatus) {

        case AVAILABLE:
            return true;

        // Only this status leaves the stop button visible, so only here can a STOP result lead to
        // a kill.
        case UNAVAILABLE_KILLABLE_GATORD_RUNNING:
            return handleGatordRunningState(device, GatordRunningErrorDialogMessages.HEADER_GATOR_UNAVAILABLE,
                    GatordRunningErrorDialogMessages.BODY_GATOR_KILLABLE_NEVER_USE, flags);

        case UNAVAILABLE_UNKILLABLE_GATORD_RUNNING:
        case UNAVAILABLE_GATORD_PROCESS_FOUND:
            return handleGatordRunningState(device, GatordRunningErrorDialogMessages.HEADER_GATOR_UNAVAILABLE,
                    GatordRunningErrorDialogMessages.BODY_CANNOT_PERFORM_CAPTURE, flags.setHideStopButton());

        case UNAVAILABLE_NON_GATORD_USING_PORT:
            return handleGatordRunningState(device, GatordRunningErrorDialogMessages.HEADER_NON_GATOR_RUNNING,
                    GatordRunningErrorDialogMessages.BODY_CANNOT_PERFORM_CAPTURE, flags.setHideStopButton());
        default:
        }
        // A null device, UNAVAILABLE_UNKNOWN and any other status all end here and block the
        // capture.
        return false;
    }

    private boolean handleGatordRunningState(final @NonNull ISshTargetLauncher target, final @NonNull String messageHeader, final @NonNull String messageBody,
            final @NonNull GatordRunningErrorDialogFlags flags) {

        // The dialog is titled with the SSH config id.
        final GatordRunningErrorDialogResult result = actionsHandler.showGatorRunningErrorDialog(target.getSSHTargetConfig().id(), messageHeader, messageBody, flags);

        // Adapts the launcher to ITargetDevice for the kill call, using the config id as both
        // description and tooltip.
        final ITargetDevice device = new ITargetDevice() {
            @Override
            public @NonNull String getDescription() {
                return target.getSSHTargetConfig().id();
            }

            @Override
            public @NonNull String getTargetAddress() {
                return target.getTargetAddress();
            }

            @Override
            public @NonNull String getTooltip() {
                return target.getSSHTargetConfig().id();
            }

        };

        // The kill runs only when STOP was chosen, through short-circuit evaluation; any other
        // result, or a failed kill, returns false.
        if (result == GatordRunningErrorDialogResult.STOP && deviceModel.doKillGatordOnDevice(device)) {
            return true; // Allow user to perform capture now
        }
        return false;
    }

    @Override
    public @NonNull ObservableValue<SshDeviceStatus> getStatusPropertyFor(final @Nullable ISshTargetLauncher launcher) {
        // A null launcher gets a fixed UNAVAILABLE_UNKNOWN value in a new wrapper on each call,
        // and that value never changes.
        if (launcher == null) {
            return new ReadOnlyObjectWrapper<>(SshDeviceStatus.UNAVAILABLE_UNKNOWN);
        }
        return deviceModel.getStatusPropertyFor(launcher);
    }
}
