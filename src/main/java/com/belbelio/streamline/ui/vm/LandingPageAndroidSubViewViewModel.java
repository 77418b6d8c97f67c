/*
 * View model for the Android part of the landing page, built on JavaFX properties and observable
 * lists. An ADB path change produces an outcome, which sets the status text and asks the device
 * model for devices. Those devices are merged into detectedDevices, whose listener picks or
 * rebinds the selected device. Each device has its own PackageScanState, and while a device is
 * selected that state is bound to the view-level package properties. Its package list then flows
 * into detectedPackages, and from there into a filtered list and a sorted list for display. Work
 * that touches the bindings goes through the runOnUIThread consumer, and a launcher is derived
 * whenever a device and a package are both selected.
 */
package com.belbelio.streamline.ui.vm;

import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.ui.part.GatordRunningErrorDialogMessages;
import com.belbelio.streamline.ui.part.LandingPageMessages;
import com.belbelio.streamline.ui.utils.ObservableUtils;
import com.belbelio.utils.NullChecking;

import java.io.File;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javafx.animation.PauseTransition;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleFloatProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableObjectValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.util.Duration;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.ui.services.IDisposable;

/**
 * Package results for a device that is not selected go into its own PackageScanState, and they
 * appear only once that state is bound again.
 */
public class LandingPageAndroidSubViewViewModel implements ILandingPageAndroidSubViewViewModel {

    /**
     * Merges in place rather than replacing, so existing device objects stay in the list and take
     * on new data through acceptChangesFrom. Their status extractor and the current selection keep
     * pointing at live entries.
     */
    public static void replaceDevicesList(@NonNull ObservableList<@NonNull IAndroidTargetDevice> observableList,
            @NonNull List<@NonNull IAndroidTargetDevice> newListContents) {
        replaceObservableList(observableList, newListContents, (od, nd) -> od.acceptChangesFrom(nd));
    }

    /**
     * Same merge as for devices, but with a no-op updater: a package that equals an existing entry
     * leaves the old instance in place unchanged.
     */
    public static void replacePackagesList(@NonNull ObservableList<@NonNull IAndroidPackage> observableList,
            @NonNull List<@NonNull IAndroidPackage> newListContents) {
        replaceObservableList(observableList, newListContents, (op, np) -> {
            });
    }

    /**
     * Posts the write through runOnUIThread so the selectedDevice listeners run on whatever thread
     * that consumer chooses.
     */
    private static void changeSelection(@NonNull Consumer<@NonNull Runnable> runOnUIThread,
            @NonNull SimpleObjectProperty<@Nullable IAndroidTargetDevice> property,
            @Nullable IAndroidTargetDevice value
    ) {
        runOnUIThread.accept(() -> property.set(value));
    }

    /**
     * Orders only by debuggable versus non-debuggable. Two packages with different non-debuggable
     * statuses compare as 0, as do two debuggable ones.
     */
    private static int compareByStatus(IAndroidPackage package1,
            IAndroidPackage package2
    ) {
        if ((package1.getStatus() != IAndroidPackage.Status.DEBUGGABLE)
                && (package2.getStatus() == IAndroidPackage.Status.DEBUGGABLE)) {
            // package1 should be later in sort order
            return 1;
        }

        if ((package1.getStatus() == IAndroidPackage.Status.DEBUGGABLE)
                && (package2.getStatus() != IAndroidPackage.Status.DEBUGGABLE)) {
            // package2 should be later in sort order
            return -1;
        }
        return 0;
    }

    /**
     * Status first, then package name, then activity name, using case-sensitive String.compareTo.
     * For example, a debuggable "com.b" sorts before a non-debuggable "com.a", and between two
     * debuggable "com.a" packages the activity name decides.
     */
    private static int comparePackages(@NonNull IAndroidPackage package1,
            @NonNull IAndroidPackage package2
    ) {
        int compareByStatus = compareByStatus(package1, package2);
        if (compareByStatus != 0) {
            return compareByStatus;
        }
        int pkgNameCmpResult = package1.getPackageName().compareTo(package2.getPackageName());
        if (pkgNameCmpResult != 0) {
            return pkgNameCmpResult;
        }
        int activityNameCmpResult = package1.getActivityName().compareTo(package2.getActivityName());
        if (activityNameCmpResult != 0) {
            return activityNameCmpResult;
        }
        return 0;
    }

    private static boolean isDebuggablePackage(@NonNull IAndroidPackage value) {
        return value.getStatus().equals(IAndroidPackage.Status.DEBUGGABLE);
    }

    /**
     * The refresh-devices button is enabled only when no scan is running and the last ADB outcome
     * is SUCCESS. A null outcome, which holds before any path change has been handled, keeps it
     * disabled.
     */
    private static boolean isDeviceScanDisabled(boolean scanActive,
            IAndroidDeviceModel.@Nullable ADBPathChangeOutcome adbPathChangeOutcome
    ) {
        if (!scanActive && (adbPathChangeOutcome == IAndroidDeviceModel.ADBPathChangeOutcome.SUCCESS)) {
            return false;
        }
        return true;
    }

    /**
     * Null or blank text matches every package. Otherwise asPredicate does a case-insensitive
     * find, so a substring of either the package name or the activity name is enough. A pattern
     * that fails to compile, such as a half-typed "com.(", matches nothing and empties the list.
     */
    private static @NonNull Predicate<@NonNull IAndroidPackage> makeFilterRegex(
            @Nullable String pattern
    ) {
        if (pattern == null || pattern.isBlank()) {
            return i -> true;
        }

        try {
            Pattern regex = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
            Predicate<String> predicate = regex.asPredicate();
            return i -> predicate.test(i.getPackageName()) || predicate.test(i.getActivityName());
        } catch (Throwable e) {
            // Handle invalid regex
            return i -> false;
        }
    }

    /**
     * Three passes over lists compared by equals: update matches, append new items at the end,
     * then drop items absent from the new contents. Existing entries keep their positions, and
     * duplicates in the new contents are added only once. Each pass scans the other list, so the
     * cost grows with the product of both sizes.
     */
    private static <T> void replaceObservableList(@NonNull ObservableList<@NonNull T> observableList,
            @NonNull List<@NonNull T> newListContents, @NonNull BiConsumer<@NonNull T, @NonNull T> updater
    ) {
        // first replace the content of the existing device and package
        newListContents.stream().forEach(newValue -> {
            // Locates the already-present entry equal to the incoming one so the updater can copy
            // data into it.
            Optional<T> foundMatchingOld = observableList.stream().filter(d -> d.equals(newValue)).findAny();
            if (foundMatchingOld.isPresent()) {
                T oldValue = foundMatchingOld.get();
                updater.accept(oldValue, newValue);
            }
        });

        // add the new ones
        newListContents.stream().forEach(newValue -> {
            // Only values not yet present are appended, which keeps existing row objects and
            // positions stable.
            if (!observableList.contains(newValue)) {
                observableList.add(newValue);
            }
        });
        // then remove the old ones
        observableList.removeIf(oldValue -> !newListContents.contains(oldValue));
    }

    /**
     * A lone debuggable package is selected even if something else was selected before. Otherwise
     * a previous selection is re-set if still listed and cleared if not. With no previous
     * selection and no lone debuggable package, the property is left as it is.
     */
    static void updateSelectedPackage(@NonNull List<@NonNull IAndroidPackage> packageList,
            @NonNull ObjectProperty<@Nullable IAndroidPackage> selectedPackage,
            @Nullable IAndroidPackage currentSelection
    ) {
        if ((packageList.size() == 1) && (packageList.get(0).getStatus() == IAndroidPackage.Status.DEBUGGABLE)) {
            // automatically select this package if it is the only one and debuggable
            selectedPackage.set(packageList.get(0));
        } else if (currentSelection != null) {
            if (packageList.contains(currentSelection)) {
                // fix selected package UI refresh
                selectedPackage.set(currentSelection);
            } else {
                selectedPackage.set(null);
            }
        }
    }

    /**
     * Subscription handle returned by ObservableUtils.onChange for the adb tool path property.
     */
    private final @NonNull IDisposable adbToolPathChangeListener;

    private final @NonNull ILandingPageActionHandler actionsHandler;
    private final @NonNull ILandingPageAdbPathPreferenceModel adbPathModel;
    private final @NonNull IAndroidDeviceModel androidDeviceModel;
    // provided via subscription as needs re-evaluation on change of other properties
    private final @NonNull ObjectBinding<@Nullable IAndroidTargetLauncher> activeTargetLauncher;

    // shared resources
    private final @NonNull ObservableList<@NonNull IAndroidTargetDevice> detectedDevices;
    /**
     * View-level package list. While a device is selected it is content-bound to that device's
     * PackageScanState list, and its listener keeps selectedPackage consistent.
     */
    private final @NonNull ObservableList<@NonNull IAndroidPackage> detectedPackages;
    /**
     * Bidirectionally bound to the current PackageScanState. It is false while a request is
     * outstanding and true after a success or a failure.
     */
    private final @NonNull SimpleBooleanProperty packagesDetectionDone;

    // local UI state
    private final @NonNull SimpleObjectProperty<IAndroidDeviceModel.@Nullable ADBPathChangeOutcome> adbPathChangeOutcome = new SimpleObjectProperty<>(
            null);
    /**
     * Text shown for the ADB state. It is written from the adbPathChangeOutcome listener.
     */
    private final @NonNull ReadOnlyStringWrapper adbPathStatus = new ReadOnlyStringWrapper(
            LandingPageMessages.ADB_INITIALIZING);
    /**
     * Becomes true 750 ms after the model reports an active scan, or at once in doScanForDevices.
     * It becomes false as soon as the scan ends.
     */
    private final @NonNull SimpleBooleanProperty deviceScanActiveProperty;
    private final @NonNull IDisposable deviceSelectionChange;
    private final @NonNull SimpleBooleanProperty disableRefreshDevicesProperty;
    /**
     * Starts disabled until a PackageScanState is bound or a package request completes.
     */
    private final @NonNull SimpleBooleanProperty disableRefreshPackagesProperty = new SimpleBooleanProperty(true);
    /**
     * Filters detectedPackages with a predicate bound to the debuggable toggle and the filter
     * text.
     */
    private final @NonNull FilteredList<@NonNull IAndroidPackage> filteredPackagesProperty;
    private final @NonNull SimpleStringProperty noPackagesPlaceholderText;
    // ensure the selected device/selected package invalidating belongs to the same 'view'
    private final @NonNull ObservableMap<@NonNull IAndroidTargetDevice, @NonNull PackageScanState> packageScanStates;
    /**
     * Starts at -1.0. performRefresh sets -1.0 when a refresh begins and 0.0 when it succeeds.
     */
    private final @NonNull SimpleFloatProperty progressProperty = new SimpleFloatProperty(-1.0F);
    private final @NonNull SimpleObjectProperty<@Nullable IAndroidTargetDevice> selectedDevice = new SimpleObjectProperty<>();
    private final @NonNull SimpleObjectProperty<@Nullable IAndroidPackage> selectedPackage = new SimpleObjectProperty<>();
    private final @NonNull SimpleBooleanProperty uiElementsDisableProperty = new SimpleBooleanProperty(false);
    private final @NonNull SimpleBooleanProperty showDebuggablePackagesProperty = new SimpleBooleanProperty(true);
    private final @NonNull SimpleBooleanProperty showProgressProperty = new SimpleBooleanProperty(false);
    private final @NonNull SimpleBooleanProperty showResetAdbLink = new SimpleBooleanProperty(false);
    private final @NonNull SortedList<@NonNull IAndroidPackage> sortedDetectedPackages;

    private final @NonNull SimpleBooleanProperty overrideActivityProperty = new SimpleBooleanProperty(false);

    private final @NonNull SimpleStringProperty overrideActivityNameProperty = new SimpleStringProperty("");

    private final @NonNull SimpleStringProperty applicationFilterText = new SimpleStringProperty("");

    private final @NonNull SimpleStringProperty applicationArgumentsProperty = new SimpleStringProperty("");

    private final @NonNull ObservableList<@NonNull String> applicationArgumentsHistoryProperty;

    private final @NonNull FilteredList<@NonNull String> filteredApplicationArgumentsHistoryProperty;

    /**
     * Upper bound on entries kept by storeArguments.
     */
    private static final int MAX_HISTORY_ARGUMENTS = 10;

    /**
     * The PackageScanState currently bound to the view-level properties, or null when no device is
     * selected.
     */
    private final @NonNull AtomicReference<@Nullable PackageScanState> currentScanState;
    // Runnable provided to ViewModel to execute operations on the UI thread.
    private final @NonNull Consumer<@NonNull Runnable> runOnUIThread;
    private final LandingPageSceneViewModel.@NonNull IAndroidTargetLauncherFactory targetLauncherFactory;

    /**
     * Can be null if the shorter constructor is used and setSwitchToTcpCallback is never called.
     * handleGatordRunningState checks for this before calling it.
     */
    private @Nullable Consumer<@NonNull IAndroidTargetDevice> switchToTcp;

    /**
     * Delegates all wiring to the main constructor, then installs the switch-to-TCP callback.
     */
    public LandingPageAndroidSubViewViewModel(@NonNull ILandingPageActionHandler actionsHandler,
            LandingPageSceneViewModel.@NonNull IAndroidTargetLauncherFactory targetLauncherFactory,
            @NonNull ILandingPageAdbPathPreferenceModel adbPathModel,
            @NonNull Consumer<@NonNull IAndroidTargetDevice> switchToTcp,
            @NonNull Consumer<@NonNull Runnable> runOnUIThread, @NonNull IAndroidDeviceModel androidDeviceModel
    ) {
        this(actionsHandler, targetLauncherFactory, adbPathModel, runOnUIThread, androidDeviceModel);
        setSwitchToTcpCallback(switchToTcp);
    }

    /**
     * Listeners are attached in order. The initial refresh-button state is computed only after
     * both of its listeners exist, and the history callback is registered before the first load so
     * later reloads reach the list.
     */
    public LandingPageAndroidSubViewViewModel(@NonNull ILandingPageActionHandler actionsHandler,
            LandingPageSceneViewModel.@NonNull IAndroidTargetLauncherFactory targetLauncherFactory,
            @NonNull ILandingPageAdbPathPreferenceModel adbPathModel,
            @NonNull Consumer<@NonNull Runnable> runOnUIThread, @NonNull IAndroidDeviceModel androidDeviceModel
    ) {
        this.actionsHandler = actionsHandler;
        this.adbPathModel = adbPathModel;
        this.targetLauncherFactory = targetLauncherFactory;
        this.runOnUIThread = runOnUIThread;
        this.androidDeviceModel = androidDeviceModel;
        packageScanStates = FXCollections.observableHashMap();
        currentScanState = new AtomicReference<>();
        packagesDetectionDone = new SimpleBooleanProperty(false);
        deviceScanActiveProperty = new SimpleBooleanProperty(false);
        disableRefreshDevicesProperty = new SimpleBooleanProperty(true);
        noPackagesPlaceholderText = new SimpleStringProperty();

        // on device selection change invoke package scan state bind to the
        // device-specific controls and mechanism to repopulate the package
        // lists
        deviceSelectionChange = ObservableUtils.onChange(selectedDevice, (oldSelection, newSelection) -> {
            // Runs on every notification, before the no-change checks, so the filter is cleared
            // even when the rest of the handler returns early.
            applicationFilterText.set("");
            if ((oldSelection == null) && (newSelection == null)) {
                // no change -> ignore
                return;
            }

            if ((oldSelection != null) && (newSelection != null)) {
                // This compares with equals, so two distinct objects for the same device count as
                // no change.
                if (oldSelection.equals(newSelection)) {
                    // object identity match -> ignore
                    return;
                }
            }

            // actual change of selected device - rebind scan UI to the currently
            // new selected device
            packageScanStateChangeDeviceSelection(newSelection, false);
        });

        // ensure changes in debuggable display forces new list of packages
        // to enforce different set of packages displayed
        showDebuggablePackagesProperty.addListener((observable, oldValue, newValue) -> {
            // Passes the new toggle value as debuggableOnly without forcing, so a new package list
            // is always requested. The shown list is cleared first only when no request is pending
            // or when widening from debuggable-only to all.
            packageScanStateRefreshState(selectedDevice.get(), false, newValue);
        });

        // The extractor makes a change to any device's statusProperty arrive as a wasUpdated
        // change, which the listener below handles.
        detectedDevices = FXCollections
                .observableArrayList(device -> new Observable[] {device.statusProperty()});
        detectedDevices.addListener(new ListChangeListener<IAndroidTargetDevice>() {
            @Override
            public void onChanged(
                    ListChangeListener.Change<? extends IAndroidTargetDevice> c
            ) {
                // Only additions set this flag, so a removal alone does not trigger the
                // single-device auto-selection at the end.
                boolean addedOrRemoved = false;
                while (c.next()) {
                    if (c.wasAdded()) {
                        addedOrRemoved = true;
                    }
                    if (c.wasRemoved()) {
                        // Dropping the state means a device that is detected again starts with a
                        // fresh PackageScanState.
                        for (IAndroidTargetDevice device : c.getRemoved()) {
                            if (device != null) {
                                packageScanStateRemoveDevice(device);
                            }
                        }
                    }
                    if (c.wasUpdated()) {
                        // Updated entries span the half-open range from getFrom to getTo.
                        for (int i = c.getFrom(); i < c.getTo(); i++) {
                            IAndroidTargetDevice device = detectedDevices.get(i);
                            // A status change is acted on for a listable device only if it is the
                            // selected one. It is then rebound with fromDeviceUpdate true, so a
                            // pending request does not clear the shown list.
                            if (device.getStatus().canListPackages()) {
                                if (device.equals(selectedDevice.get())) {
                                    // package scan state should see the current
                                    // control state of the currently selected
                                    // device
                                    packageScanStateChangeDeviceSelection(device, true);
                                }
                            } else {
                                // clear the package entries to match non-select
                                // state of control elements
                                packageScanStateClearDeviceAsUnsupported(device);
                            }
                        }
                    }
                }

                if (addedOrRemoved) {
                    // Auto-selects only when exactly one device is present after an addition and
                    // its status allows listing packages.
                    if (detectedDevices.size() == 1) {
                        if (detectedDevices.get(0).getStatus().canListPackages()) {
                            // automatically select this device if only one - this provides
                            // an update of the packages UI as list refreshes
                            selectedDevice.set(detectedDevices.get(0));
                        }
                    }
                }

            }
        });

        // keep the package selection consistent with the detected packages list
        detectedPackages = FXCollections.observableArrayList();
        detectedPackages.addListener(new ListChangeListener<IAndroidPackage>() {
            @Override
            public void onChanged(
                    ListChangeListener.Change<? extends IAndroidPackage> c
            ) {
                // Also fires when a PackageScanState's content binding rewrites this list, keeping
                // the selection valid after every rebind or refresh.
                updateSelectedPackage(detectedPackages, selectedPackage, selectedPackage.get());
            }
        });

        // Recomputed only when selectedDevice or selectedPackage changes. The device's status is
        // read at that moment but is not a dependency.
        activeTargetLauncher = Bindings.createObjectBinding(this::calculateActiveTargetLauncher,
                selectedDevice, selectedPackage);

        adbPathStatus.set(LandingPageMessages.ADB_INITIALIZING);

        // Maps the outcome to a status text, then requests devices whatever the outcome was.
        // Example: FAILURE while isDefaultAdbValid() is true gives ADB_FAILED_BUT_EXIST_IN_PATH
        // and shows the reset link.
        adbPathChangeOutcome.addListener((observable, oldOutcome, newOutcome) -> {
            showResetAdbLink.set(false);
            if (newOutcome == null) {
                // A null outcome is not expected here. With assertions disabled, the no-path
                // message is shown.
                assert false;
                adbPathStatus.set(LandingPageMessages.ADB_FAILED_NO_PATH);
            } else {
                switch (newOutcome) {
                    case SUCCESS:
                        adbPathStatus.set(LandingPageMessages.ADB_SUCCESS);
                        break;

                    case FAILURE:
                        if (actionsHandler.isDefaultAdbValid()) {
                            adbPathStatus.set(LandingPageMessages.ADB_FAILED_BUT_EXIST_IN_PATH);
                            showResetAdbLink.set(true);
                        } else {
                            adbPathStatus.set(LandingPageMessages.ADB_FAILED_INVALID_EXE);
                        }
                        break;

                    case NULL_PATH:
                        adbPathStatus.set(LandingPageMessages.ADB_FAILED_NO_PATH);
                        break;

                    default:
                        assert false;
                }
            }

            // After merging, the selection is kept if an equal device is still listed. Otherwise
            // it is set to null through runOnUIThread, which makes the selection listener unbind
            // the package state.
            androidDeviceModel.requestDevices(newDevicesList -> {
                replaceDevicesList(detectedDevices, newDevicesList);

                IAndroidTargetDevice currentSelection = selectedDevice.get();
                IAndroidTargetDevice newSelection = (currentSelection != null)
                        ? detectedDevices.stream().filter(p -> p.equals(currentSelection)).findFirst()
                                .orElse(null)
                        : null;
                if (NullChecking.equalsNullable(currentSelection, newSelection) == false) {
                    changeSelection(runOnUIThread, selectedDevice, newSelection);
                }
            });
        });

        // Each path change runs handleADBPathChange and stores the outcome. Storing the same enum
        // value again fires no change, so the two outcome listeners and the device request do not
        // run a second time.
        adbToolPathChangeListener = ObservableUtils.onChange(adbPathModel.adbToolPathProperty(),
                p -> adbPathChangeOutcome.set(androidDeviceModel.handleADBPathChange(p)));

        @SuppressWarnings("null")
        @NonNull
        FilteredList<@NonNull IAndroidPackage> filteredPackagesProperty = new FilteredList<>(detectedPackages,
                p -> true);

        this.filteredPackagesProperty = filteredPackagesProperty;
        @NonNull
        ObjectBinding<@NonNull Predicate<IAndroidPackage>> filterPredicateProperty = Bindings.createObjectBinding(
                this::filterDebuggablePackages, showDebuggablePackagesProperty, applicationFilterText);

        // Binding the predicate makes the FilteredList re-filter whenever the toggle or the filter
        // text changes.
        filteredPackagesProperty.predicateProperty().bind(filterPredicateProperty);

        // Display order comes from comparePackages: debuggable packages first, then by package
        // name, then by activity name.
        sortedDetectedPackages = new SortedList<IAndroidPackage>(filteredPackagesProperty,
                LandingPageAndroidSubViewViewModel::comparePackages);

        // With no device, it asks the user to select one. If detection is done and nothing passes
        // the filter, it hides progress and picks a filter, debuggable or generic message in that
        // order. In every other case it shows progress and returns the generic message.
        noPackagesPlaceholderText.bind(Bindings.createStringBinding(() -> {
            if (selectedDevice.get() == null) {
                // no selected device.
                return LandingPageMessages.NO_DEVICE_SELECTED;
            } else if (packagesDetectionDone.get() && filteredPackagesProperty.size() == 0) {
                showProgressProperty.set(false);
                if (!applicationFilterText.getValue().isEmpty()) {
                    return LandingPageMessages.NO_PACKAGES_DETECTED_WITH_FILTER;
                }
                if (showDebuggablePackagesProperty.get()) {
                    return LandingPageMessages.NO_DEBUGGABLE_PACKAGES_DETECTED;
                }
                return LandingPageMessages.NO_PACKAGES_DETECTED;
            }
            showProgressProperty.set(true);
            return LandingPageMessages.NO_PACKAGES_DETECTED;
        }, selectedDevice, applicationFilterText, showDebuggablePackagesProperty, showProgressProperty,
                packagesDetectionDone));

        // The busy indicator appears only for scans longer than 750 ms. If the scan ends sooner,
        // stop() cancels the pending transition.
        PauseTransition showDeviceScanActiveDelay = new PauseTransition(Duration.millis(750));

        // setup the property change reaction to transition button state
        showDeviceScanActiveDelay.setOnFinished(e -> deviceScanActiveProperty.set(true));

        androidDeviceModel.scanActiveProperty().addListener((observable, oldValue, newValue) -> {
            // The disablement is computed on the notifying thread from the current outcome, and
            // only the property writes are posted.
            boolean disableButton = isDeviceScanDisabled(newValue, adbPathChangeOutcome.get());
            runOnUIThread.accept(() -> {
                if (!newValue) {
                    showDeviceScanActiveDelay.stop();
                    disableRefreshDevicesProperty.set(disableButton);
                    deviceScanActiveProperty.set(false);
                } else {
                    showDeviceScanActiveDelay.playFromStart();
                }
            });
        });

        // A second outcome listener keeps the refresh-devices button in step with ADB success,
        // using the model's current scan flag.
        adbPathChangeOutcome.addListener((observable, oldOutcome, newOutcome) -> {
            boolean disableButton = isDeviceScanDisabled(androidDeviceModel.scanActiveProperty().get(),
                    newOutcome);
            runOnUIThread.accept(() -> {
                disableRefreshDevicesProperty.set(disableButton);
            });
        });

        // setup the initial button disablement state
        disableRefreshDevicesProperty.set(isDeviceScanDisabled(androidDeviceModel.scanActiveProperty().get(),
                adbPathChangeOutcome.get()));

        // On a device-browser error it logs the error, resets the model's ADB path to null and
        // empties the device list, which drops every PackageScanState. Setting FAILURE then
        // refreshes the status text and requests devices again, unless the outcome was already
        // FAILURE.
        androidDeviceModel.targetBrowserExceptionProperty()
                .addListener((observable, oldException, newException) -> {
                    if (newException != null) {
                        CommonPlugin.error(newException);

                        // clear devices
                        androidDeviceModel.handleADBPathChange(null);
                        replaceDevicesList(detectedDevices, Collections.emptyList());
                        adbPathChangeOutcome.set(IAndroidDeviceModel.ADBPathChangeOutcome.FAILURE);
                    }
                });

        this.applicationArgumentsHistoryProperty = FXCollections.observableArrayList();
        // Created without a predicate, so it shows every history entry until one is set.
        this.filteredApplicationArgumentsHistoryProperty = new FilteredList<>(applicationArgumentsHistoryProperty);

        // register the history refresh callback before loading the application args history
        actionsHandler.setApplicationArgumentsHistoryRefreshCallback(this::loadArgumentsHistory);
        // Fills the history list once from the handler. Later reloads arrive through the callback
        // registered just above.
        loadArgumentsHistory();

        // when package selection changes, reset UI elements to initial state
        selectedPackage.addListener((observable, oldPackage, newPackage) -> {
            // Every package change resets the history filter to accept everything, turns off the
            // activity override and empties the arguments.
            filteredApplicationArgumentsHistoryProperty.setPredicate(s -> {
                return true;
            });
            this.overrideActivityProperty.set(false);
            this.applicationArgumentsProperty.set("");
        });
    }

    @Override
    public @NonNull ObservableObjectValue<@Nullable IAndroidTargetLauncher> activeTargetLauncherProperty() {
        return activeTargetLauncher;
    }

    @Override
    public @NonNull ReadOnlyStringProperty adbPathStatusProperty() {
        return adbPathStatus.getReadOnlyProperty();
    }

    @Override
    public @NonNull ObservableObjectValue<@Nullable File> adbToolPathProperty() {
        return adbPathModel.adbToolPathProperty();
    }

    @Override
    public @NonNull SimpleStringProperty applicationFilterTextProperty() {
        return applicationFilterText;
    }

    @Override
    public @NonNull ObservableList<@NonNull IAndroidTargetDevice> detectedDevicesProperty() {
        return detectedDevices;
    }

    @Override
    public @NonNull ObservableList<@NonNull IAndroidPackage> detectedPackagesProperty() {
        return detectedPackages;
    }

    @Override
    public @NonNull ReadOnlyBooleanProperty deviceScanActive() {
        return deviceScanActiveProperty;
    }

    @Override
    public @NonNull ReadOnlyBooleanProperty disableRefreshDevicesProperty() {
        return disableRefreshDevicesProperty;
    }

    @Override
    public @NonNull ReadOnlyBooleanProperty disableRefreshPackagesProperty() {
        return disableRefreshPackagesProperty;
    }

    @Override
    public void doRefreshPackages() {
        // Forces a new listing for the selected device with the current debuggable toggle. It does
        // nothing when no device is selected.
        packageScanStateRefreshState(selectedDevice.get(), true, showDebuggablePackagesProperty.get());
    }

    @Override
    public void doScanForDevices() {
        /* prevent double clicks */
        deviceScanActiveProperty.set(true);
        // Both flags are set at once, without the 750 ms delay. They go back when the model's
        // scanActive property turns false.
        disableRefreshDevicesProperty.set(true);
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
    public @NonNull FilteredList<@NonNull IAndroidPackage> filteredPackagesProperty() {
        return filteredPackagesProperty;
    }

    /**
     * Returns true only when the selected device may be used now. AVAILABLE and the
     * outdated-configuration status pass directly, the gatord statuses go through a dialog, and no
     * device or any other status gives false. The unkillable invalid-version case hides the stop
     * button.
     */
    @Override
    public boolean handleGatordRunningStates() {
        IAndroidTargetDevice device = selectedDevice.get();
        GatordRunningErrorDialogFlags flags = GatordRunningErrorDialogFlags.forAndroidSubView();

        if (device != null) {
            switch (device.getStatus()) {
                case AVAILABLE:
                    return true;

                case AVAILABLE_GATORD_RUNNING_PACKAGE:
                    return handleGatordRunningWithPackage(device);

                case AVAILABLE_BUT_OUTDATED_CONFIGURATION_XML:
                    return true;

                case UNAVAILABLE_GATORD_RUNNING:
                    return handleGatordRunningState(device, GatordRunningErrorDialogMessages.HEADER_GATOR_UNAVAILABLE,
                            GatordRunningErrorDialogMessages.BODY_GATOR_UNAVAILABLE, flags);

                case UNAVAILABLE_INVALID_VERSION_KILLABLE:
                    return handleGatordRunningState(device,
                            GatordRunningErrorDialogMessages.HEADER_GATOR_INVALID_VERSION,
                            GatordRunningErrorDialogMessages.BODY_GATOR_INVALID_VERSION_KILLABLE, flags);

                case UNAVAILABLE_INVALID_VERSION_UNKILLABLE:
                    return handleGatordRunningState(device,
                            GatordRunningErrorDialogMessages.HEADER_GATOR_INVALID_VERSION,
                            GatordRunningErrorDialogMessages.BODY_GATOR_INVALID_VERSION_UNKILLABLE,
                            flags.setHideStopButton());

                default:
                    break;
            }
        }
        return false;
    }

    @Override
    public @NonNull ObservableBooleanValue hasValidAdbToolPathSetProperty() {
        return adbPathModel.hasValidAdbToolPathSetProperty();
    }

    @Override
    public @NonNull ReadOnlyStringProperty noPackagesPlaceholderTextProperty() {
        return noPackagesPlaceholderText;
    }

    @Override
    public @NonNull SimpleFloatProperty progressProperty() {
        return progressProperty;
    }

    @Override
    public @NonNull SimpleObjectProperty<@Nullable IAndroidTargetDevice> selectedDeviceProperty() {
        return selectedDevice;
    }

    @Override
    public @NonNull SimpleObjectProperty<@Nullable IAndroidPackage> selectedPackageProperty() {
        return selectedPackage;
    }

    @Override
    public void setSwitchToTcpCallback(@NonNull Consumer<@NonNull IAndroidTargetDevice> switchToTcp) {
        this.switchToTcp = switchToTcp;
    }

    @Override
    public SimpleBooleanProperty showDebuggablePackagesProperty() {
        return showDebuggablePackagesProperty;
    }

    @Override
    public @NonNull SimpleBooleanProperty showProgressProperty() {
        return showProgressProperty;
    }

    @Override
    public @NonNull SortedList<@NonNull IAndroidPackage> sortedDetectedPackageProperty() {
        return sortedDetectedPackages;
    }

    @Override
    public @NonNull SimpleBooleanProperty uiElementDisableProperty() {
        return uiElementsDisableProperty;
    }

    @Override
    public @NonNull SimpleBooleanProperty overrideActivityProperty() {
        return overrideActivityProperty;
    }

    @Override
    public @NonNull SimpleStringProperty overrideActivityNameProperty() {
        return overrideActivityNameProperty;
    }

    @Override
    public @NonNull SimpleStringProperty applicationArgumentsProperty() {
        return applicationArgumentsProperty;
    }

    @Override
    public @NonNull SimpleBooleanProperty showResetAdbLink() {
        return showResetAdbLink;
    }

    @Override
    public @NonNull ObservableList<@NonNull String> applicationArgumentsHistoryProperty() {
        return applicationArgumentsHistoryProperty;
    }

    @Override
    public @NonNull FilteredList<@NonNull String> filteredApplicationArgumentsHistoryProperty() {
        return filteredApplicationArgumentsHistoryProperty;
    }

    @Override
    public void storeArguments() {
        // A null value does nothing, and a blank value is reset to "". Otherwise an exact-match
        // copy is removed and the value put first, with the list capped at 10. Example: storing
        // "x" into ten entries makes eleven, and the last is dropped.
        String currentArguments = this.applicationArgumentsProperty().get();
        if (currentArguments != null) {
            if (currentArguments.trim().length() != 0) {
                // first check unique and move to front and limit length
                ObservableList<String> list = FXCollections
                        .observableArrayList(applicationArgumentsHistoryProperty());
                // The work is done on a copy. The displayed history changes only when
                // loadArgumentsHistory runs, for example through the refresh callback given to the
                // handler.
                list.remove(currentArguments);
                list.add(0, currentArguments);
                if (list.size() > MAX_HISTORY_ARGUMENTS) {
                    // Removes the range starting at index MAX_HISTORY_ARGUMENTS, keeping the first
                    // ten entries.
                    list.remove(MAX_HISTORY_ARGUMENTS, list.size());
                }

                storeArgumentsHistory(list);
            } else {
                applicationArgumentsProperty().set("");
            }
        }
    }

    private void storeArgumentsHistory(@NonNull List<@NonNull String> history) {
        actionsHandler.setApplicationArgumentsHistory(history);
    }

    /**
     * Clearing and then adding produces two list changes for observers.
     */
    private void loadArgumentsHistory() {
        applicationArgumentsHistoryProperty().clear();
        applicationArgumentsHistoryProperty().addAll(actionsHandler.getApplicationArgumentsHistory());
    }

    /**
     * A launcher exists only when a device and a package are selected and the device can list
     * packages. The package must also be debuggable, unless the device can profile non-debuggable
     * apps. In every other case it returns null.
     */
    private @Nullable IAndroidTargetLauncher calculateActiveTargetLauncher() {
        IAndroidTargetDevice targetDevice = selectedDevice.get();
        IAndroidPackage pkg = selectedPackage.getValue();

        if ((targetDevice != null)
                && (pkg != null)
                && targetDevice.getStatus().canListPackages()
                && (isDebuggablePackage(pkg) || targetDevice.canProfileNonDebuggableApps())) {
            return targetLauncherFactory.create(targetDevice.getTargetAddress(), pkg, true,
                    targetDevice.getDeviceRootMode());
        }
        return null;
    }

    /**
     * Builds the regex predicate from the current filter text, then adds a debuggable-only check
     * when the toggle is on. Null entries are rejected in both cases.
     */
    private @NonNull Predicate<IAndroidPackage> filterDebuggablePackages() {
        Predicate<IAndroidPackage> regexPredicate = makeFilterRegex(applicationFilterText.get());

        if (showDebuggablePackagesProperty.get()) {
            return detectedPkg -> detectedPkg != null && detectedPkg.getStatus() == IAndroidPackage.Status.DEBUGGABLE
                    && regexPredicate.test(detectedPkg);
        }

        return detectedPkg -> detectedPkg != null && regexPredicate.test(detectedPkg);
    }

    /**
     * Shows the dialog titled with the device serial number. STOP returns whether the model
     * managed to kill gatord. USE hands the device to the switch-to-TCP callback and returns
     * false. CANCEL or a null result returns false.
     */
    private boolean handleGatordRunningState(@NonNull IAndroidTargetDevice device,
            @NonNull String messageHeader, @NonNull String messageBody,
            @NonNull GatordRunningErrorDialogFlags flags
    ) {
        String title = device.getSerialNumber();
        @Nullable
        GatordRunningErrorDialogResult result = actionsHandler.showGatorRunningErrorDialog(title,
                messageHeader, messageBody, flags);

        if (result != null) {
            switch (result) {
                case CANCEL:
                    // device was not used
                    return false;

                case STOP:
                    // device > used - we return true (or false) based on the protocol according
                    // to whether the gator daemon was killed or not.
                    return androidDeviceModel.doKillGatordOnDevice(device);

                case USE:
                    // device was switched to tcp - not used
                    if (switchToTcp != null) {
                        switchToTcp.accept(device);
                    }
                    return false;

                default:
                    assert false : "Not Supported";
                    break;
            }
        }

        return false;
    }

    /**
     * Requires getRunAsInfo() to be present, since Optional.get throws otherwise. If the run-as
     * package is no longer installed, the dialog uses the removed-package body and hides the use
     * button.
     */
    private boolean handleGatordRunningWithPackage(@NonNull IAndroidTargetDevice device) {
        assert device.getRunAsInfo().isPresent();
        boolean isPackageInstalled = androidDeviceModel.isPackageInstalled(device.getSerialNumber(), device.getRunAsInfo().get());
        @NonNull
        String dialogHeader = MessageFormat
                .format(GatordRunningErrorDialogMessages.HEADER_GATOR_RUNNING_WITH_PACKAGE,
                        device.getRunAsInfo().get().getWaitProcessCommand());
        @NonNull
        String dialogBody;
        GatordRunningErrorDialogFlags flags;
        if (isPackageInstalled) {
            dialogBody = GatordRunningErrorDialogMessages.BODY_GATOR_UNAVAILABLE;
            flags = GatordRunningErrorDialogFlags.forAndroidSubView();
        } else {
            dialogBody = GatordRunningErrorDialogMessages.BODY_GATOR_RUNNING_WITH_PACKAGE_REMOVED;
            flags = GatordRunningErrorDialogFlags.forAndroidSubView().setHideUseButton();
        }

        return handleGatordRunningState(device, dialogHeader, dialogBody, flags);
    }

    /**
     * Runs on the UI thread. No device unbinds the current state and cancels listing. Otherwise it
     * fetches or creates the device's state, and if it differs from the bound one, it unbinds the
     * previous state before binding the new one. That order keeps clearBindings' reset writes from
     * reaching the previous state.
     */
    private void packageScanStateChangeDeviceSelection(@Nullable IAndroidTargetDevice newSelection,
            boolean fromDeviceUpdate
    ) {
        // do the binding from the UI thread to avoid later modification to scan-state device
        // controls associated to a given device
        runOnUIThread.accept(() -> {
            if (newSelection == null) {
                PackageScanState state = currentScanState.getAndSet(null);
                if (state != null) {
                    state.clearBindings(disableRefreshPackagesProperty, showProgressProperty,
                            progressProperty, detectedPackages, packagesDetectionDone, selectedPackage);
                }

                androidDeviceModel.cancelPackageListing();
            }

            else {
                PackageScanState state = packageScanStates.computeIfAbsent(newSelection,
                        k -> new PackageScanState(runOnUIThread));
                PackageScanState prevState = currentScanState.getAndSet(state);

                if (state != prevState) {
                    if (prevState != null) {
                        prevState.clearBindings(disableRefreshPackagesProperty, showProgressProperty,
                                progressProperty, detectedPackages, packagesDetectionDone, selectedPackage);
                    }

                    state.bind(disableRefreshPackagesProperty, showProgressProperty, progressProperty,
                            detectedPackages, packagesDetectionDone, selectedPackage);
                }

                // A rebind alone does not load packages. A listable device also starts a
                // non-forced refresh, and an unlistable one has its state cleared.
                if (newSelection.getStatus().canListPackages()) {
                    state.performRefresh(androidDeviceModel, newSelection, false /* forceRefresh */,
                            showDebuggablePackagesProperty.get(), fromDeviceUpdate);
                } else {
                    state.clearPackagesAsUnsupported();
                }
            }
        });
    }

    /**
     * Devices that were never selected or refreshed have no state, so there is nothing to clear.
     */
    private void packageScanStateClearDeviceAsUnsupported(@NonNull IAndroidTargetDevice device) {
        PackageScanState state = packageScanStates.get(device);
        if (state != null) {
            // do the action on the ui-thread
            runOnUIThread.accept(() -> {
                state.clearPackagesAsUnsupported();
            });
        }
    }

    /**
     * Gets or creates the device's state, then refreshes or clears it on the UI thread. If that
     * state is not the bound one, the results stay in it until the device is selected.
     */
    private void packageScanStateRefreshState(@Nullable IAndroidTargetDevice device,
            boolean forceRefresh, boolean debuggableOnly
    ) {
        if (device == null) {
            return;
        }

        // run the entire operation on the UI thread as modification to ScanState values
        // have bindings specific to the device argument provided
        runOnUIThread.accept(() -> {
            PackageScanState state = packageScanStates.computeIfAbsent(device,
                    k -> new PackageScanState(runOnUIThread));

            if (device.getStatus().canListPackages()) {
                state.performRefresh(androidDeviceModel, device, forceRefresh, debuggableOnly,
                        false /* deviceAdded/Updated */);
            } else {
                state.clearPackagesAsUnsupported();
            }
        });
    }

    private void packageScanStateRemoveDevice(@NonNull IAndroidTargetDevice device) {
        packageScanStates.remove(device);
    }

    /**
     * Holds one device's package list, progress, selection and refresh flags. The holder survives
     * selection changes, so reselecting a device shows its last results immediately.
     */
    static final class PackageScanState {
        final @NonNull ObservableList<@NonNull IAndroidPackage> detectedPackages;
        final @NonNull SimpleBooleanProperty disableRefreshPackagesProperty;
        final @NonNull SimpleBooleanProperty packagesDetectionDone;
        /**
         * The filter mode of the last request, starting as debuggable-only. performRefresh uses it
         * to tell when a request widens to all packages.
         */
        private final @NonNull AtomicBoolean onlyDebuggable;
        /**
         * True from the moment a request is issued until it succeeds or fails.
         */
        final @NonNull AtomicBoolean pendingRefresh;
        final @NonNull SimpleFloatProperty progressProperty;
        final @NonNull Consumer<@NonNull Runnable> runOnUIThread;
        final @NonNull SimpleObjectProperty<@Nullable IAndroidPackage> selectedPackage;
        final @NonNull SimpleBooleanProperty showProgressProperty;

        public PackageScanState(@NonNull Consumer<@NonNull Runnable> runOnUIThread) {
            detectedPackages = FXCollections.observableArrayList();
            packagesDetectionDone = new SimpleBooleanProperty(false);
            disableRefreshPackagesProperty = new SimpleBooleanProperty(false);
            onlyDebuggable = new AtomicBoolean(true);
            pendingRefresh = new AtomicBoolean(false);
            progressProperty = new SimpleFloatProperty(-1.0F);
            selectedPackage = new SimpleObjectProperty<>();
            showProgressProperty = new SimpleBooleanProperty(false);
            this.runOnUIThread = runOnUIThread;
        }

        /**
         * Each view-level property is the bind target, so it takes this state's value. The
         * selection is read first and re-applied afterwards, because the content binding fires the
         * view-level list listener, which can change selectedPackage.
         */
        public void bind(@NonNull SimpleBooleanProperty disableRefreshPackagesProperty,
                @NonNull SimpleBooleanProperty showProgressProperty,
                @NonNull SimpleFloatProperty progressProperty,
                @NonNull ObservableList<@NonNull IAndroidPackage> detectedPackages,
                @NonNull SimpleBooleanProperty packagesDetectionDone,
                @NonNull SimpleObjectProperty<@Nullable IAndroidPackage> selectedPackage
        ) {
            final IAndroidPackage currentSelection = this.selectedPackage.get();

            disableRefreshPackagesProperty.bindBidirectional(this.disableRefreshPackagesProperty);
            showProgressProperty.bindBidirectional(this.showProgressProperty);
            progressProperty.bindBidirectional(this.progressProperty);
            selectedPackage.bindBidirectional(this.selectedPackage);

            Bindings.bindContent(detectedPackages, this.detectedPackages);
            packagesDetectionDone.bindBidirectional(this.packagesDetectionDone);

            updateSelectedPackage(this.detectedPackages, this.selectedPackage, currentSelection);
        }

        /**
         * Unbinds first, so that the reset of the view-level properties to a busy, empty look does
         * not reach this state. The final call checks this state's own selection against its own
         * list, so it is kept for when the device is selected again.
         */
        public void clearBindings(@NonNull SimpleBooleanProperty disableRefreshPackagesProperty,
                @NonNull SimpleBooleanProperty showProgressProperty,
                @NonNull SimpleFloatProperty progressProperty,
                @NonNull ObservableList<@NonNull IAndroidPackage> detectedPackages,
                @NonNull SimpleBooleanProperty packagesDetectionDone,
                @NonNull SimpleObjectProperty<@Nullable IAndroidPackage> selectedPackage
        ) {
            final IAndroidPackage currentSelection = this.selectedPackage.get();

            disableRefreshPackagesProperty.unbindBidirectional(this.disableRefreshPackagesProperty);
            showProgressProperty.unbindBidirectional(this.showProgressProperty);
            progressProperty.unbindBidirectional(this.progressProperty);
            selectedPackage.unbindBidirectional(this.selectedPackage);

            Bindings.unbindContent(detectedPackages, this.detectedPackages);
            packagesDetectionDone.unbindBidirectional(this.packagesDetectionDone);

            // clear all the settings for the associated device to ensure
            // we start from scratch & "busy" UI when switching selection
            // before non-mutated/refreshed UI is received
            showProgressProperty.set(false);
            disableRefreshPackagesProperty.set(true);
            progressProperty.set(0.0f);
            detectedPackages.clear();
            selectedPackage.set(null);

            updateSelectedPackage(this.detectedPackages, this.selectedPackage, currentSelection);
        }

        /**
         * Writes this state's own properties, so the change reaches the view only while the state
         * is bound. Resetting the filter mode to debuggable-only makes a later request for all
         * packages clear the list first.
         */
        public void clearPackagesAsUnsupported() {
            // clear all the settings for the associated device to ensure
            // we start from scratch & "busy" UI when switching selection
            // before non-mutated/refreshed UI is received
            showProgressProperty.set(false);
            disableRefreshPackagesProperty.set(true);
            progressProperty.set(0.0f);
            detectedPackages.clear();
            selectedPackage.set(null);
            onlyDebuggable.set(true);
        }

        /**
         * The shown list is cleared and progress shown when forced, when no request is pending
         * outside a device update, or when widening. Example: a debuggable-only state asked for
         * all packages clears even with a pending request. A new request is issued every time.
         */
        public void performRefresh(@NonNull IAndroidDeviceModel androidDeviceModel,
                @NonNull IAndroidTargetDevice deviceToRefresh, boolean forceRefresh,
                boolean onlyDebuggable, boolean fromDeviceUpdate
        ) {
            IAndroidPackage originalSelection = selectedPackage.get();

            if (forceRefresh
                    || (pendingRefresh.get() == false && fromDeviceUpdate == false)
                    || (this.onlyDebuggable.get() && !onlyDebuggable)) {
                // go into the intermediate devices detected state
                showProgressProperty.set(true);
                disableRefreshPackagesProperty.set(true);
                progressProperty.set(-1.0F);
                detectedPackages.clear();
                selectedPackage.set(null);
            }

            // this flag records that an explicit refresh action had been fired
            pendingRefresh.set(true);

            // this flag records whether it has successfully obtained a list;
            // reset to indicate refresh is in progress
            packagesDetectionDone.set(false);
            this.onlyDebuggable.set(onlyDebuggable);

            androidDeviceModel.requestPackageList(forceRefresh, onlyDebuggable, deviceToRefresh,
                    new AbstractDeviceRefreshCallback<IPackageRefreshCallback>() {

                        @Override
                        public void withResult(
                                DeviceRefreshCallbackResult<@NonNull List<@NonNull IAndroidPackage>> result
                        ) {
                            // Success merges the list and re-applies the selection captured before
                            // the request, then ends the busy state. Failure empties the list and
                            // re-enables refresh, but leaves progress as it was. Progress reports
                            // only update the progress value.
                            if (result.isSuccess()) {
                                assert result
                                        .getResult() != null : "success of result guarantees result populated";
                                replacePackagesList(detectedPackages, result.getResult());

                                updateSelectedPackage(detectedPackages, selectedPackage, originalSelection);

                                progressProperty.set(0.0f);
                                showProgressProperty.set(false);
                                disableRefreshPackagesProperty.set(false);
                                packagesDetectionDone.set(true);
                                pendingRefresh.set(false);
                            }

                            else if (result.isFailure()) {
                                disableRefreshPackagesProperty.set(false);
                                pendingRefresh.set(false);
                                detectedPackages.clear();
                                packagesDetectionDone.set(true);
                            }

                            else if (result.isProgress()) {
                                progressProperty.set(result.getProgress());
                            }
                        }
                    });
        }
    }

}
