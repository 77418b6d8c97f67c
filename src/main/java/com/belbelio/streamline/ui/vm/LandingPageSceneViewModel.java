package com.belbelio.streamline.ui.vm;

import com.belbelio.streamline.common.report.model.ResolutionMode;
import com.belbelio.streamline.deviceconn.adb.AdbDeviceRootMode;
import com.belbelio.streamline.deviceconn.ssh.OpenSSHConfigParser;
import com.belbelio.streamline.ui.part.LandingPageMessages;
import com.belbelio.streamline.ui.utils.LandingPagesUiUitility;
import com.belbelio.streamline.ui.utils.ObservableUtils;

import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableObjectValue;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.services.IDisposable;

/**
 * Defines the view model for the Landing page menu.
 */
public final class LandingPageSceneViewModel implements ILandingPageSceneViewModel {

	/**
	 * Factory for creation of TCP targets.
	 */
	@FunctionalInterface
	public static interface ITcpTargetLauncherFactory {
		/**
		 * Constructor method for the target launcher.
		 * 
		 * @param host the host name or IP
		 * @param port the port to connect to
		 * @param commandArguments the arguments to pass to the capture
		 * @param deviceAlias the user supplied device alias
		 * @param isSsl {@code true} if it should use an SSL connection
		 * @return the launcher to use or {@code null}
		 */
		@Nullable
		ITcpTargetLauncher create(@NonNull String host, @NonNull String port, @NonNull String commandArguments,
				@NonNull String deviceAlias, boolean isSsl);
	}

	/**
	 * Factory for creation of Android targets.
	 */
	@FunctionalInterface
	public static interface IAndroidTargetLauncherFactory {
		/**
		 * Constructor method for the target launcher.
		 * 
		 * @param androidSerialNumber the device to connect to
		 * @param selectedPackage the package to use
		 * @param launchOption the launch flag
		 * @param rootMode the ADB root mode
		 * @return the target launcher or {@code null}
		 */
		@Nullable
		IAndroidTargetLauncher create(@NonNull String androidSerialNumber,
				@NonNull IAndroidPackage selectedPackage, boolean launchOption,
				@NonNull AdbDeviceRootMode rootMode);
	}

	/**
	 * Factory for creation of SSH targets.
	 */
	@FunctionalInterface
	public static interface ISshTargetLauncherFactory {
		/**
		 * Constructor method for the target launcher.
		 * 
		 * @param selectedTarget the target information
		 * @param selectedIdentityFilePath the (optional) identity file
		 * @param remoteDir the (optional) remote directory to use
		 * @param scriptPath the (optional) script to execute before launch
		 * @param localPort the local port to connect to
		 * @param additionalOptions the additional string option
		 * @param requestCompression {@code true} if compression should be used 
		 * @param requestAgent {@code true} if an SSH agent should be used
		 * @return the SSH launcher to use or {@code null}
		 */
		@Nullable
		ISshTargetLauncher create(OpenSSHConfigParser.@NonNull SSHTargetConfig selectedTarget,
				@NonNull String selectedIdentityFilePath, @NonNull String remoteDir, @NonNull String scriptPath,
				int localPort, @NonNull String additionalOptions, boolean requestCompression, boolean requestAgent);
	}

	/**
	 * The delegate for performing callbacks to the view presenter.  
	 */
	@NonNull
	private final ILandingPageActionHandler actionsHandler;

	/**
	 * Synchronize active sub view.
	 */
	@NonNull
	private final SimpleObjectProperty<@NonNull SubView> activeSubView = new SimpleObjectProperty<>(SubView.TCP);
	/**
	 * Synchronize TCP view target launcher.
	 */
	@NonNull
	private final SimpleObjectProperty<@Nullable ITcpTargetLauncher> tcpTargetLauncher = new SimpleObjectProperty<>();
	/**
	 * Synchronize Android target launcher
	 */
	@NonNull
	private final SimpleObjectProperty<@Nullable IAndroidTargetLauncher> androidTargetLauncher = new SimpleObjectProperty<>();
	/**
	 * Synchronize SSH target launcher
	 */
	@NonNull
	private final SimpleObjectProperty<@Nullable ISshTargetLauncher> sshTargetLauncher = new SimpleObjectProperty<>();
	/**
	 * The active target launcher for the currently selected sub-view.
	 */
	@NonNull
	private final ObjectBinding<@Nullable ITargetLauncher> activeTargetLauncher;

	/**
	 * Whether or not the advanced settings should be disabled.
	 */
	@NonNull
	private final SimpleBooleanProperty disableAdvancedSettings = new SimpleBooleanProperty(true);

	/**
	 * Whether the advanced configuration mode is shown. It starts true to match the initial TCP
	 * sub-view.
	 */
	@NonNull
	private final SimpleBooleanProperty inAdvancedMode = new SimpleBooleanProperty(true);

	/**
	 * Per-device choice of profiling with Mali counters in basic mode, reloaded on device change.
	 */
	@NonNull
	private final SimpleBooleanProperty profileWithMaliCountersInBasicMode = new SimpleBooleanProperty(false);

	/**
	 * Whether the selected Android device uses HIGH resolution mode.
	 */
	@NonNull
	private final SimpleBooleanProperty isHighRes = new SimpleBooleanProperty(false);

	/**
	 * Whether the counter configuration is disabled.
	 */
	@NonNull
	private final SimpleBooleanProperty disableCounterConfiguration = new SimpleBooleanProperty(true);

	/**
	 * Whether the start capture button is disabled.
	 */
	@NonNull
	private final SimpleBooleanProperty disableStartCapture = new SimpleBooleanProperty(true);

	/**
	 * The view model for the TCP sub-view.
	 */
	@NonNull
	private final ILandingPageTcpSubViewViewModel tcpSubViewViewModel;

	/**
	 * The view model for the Android sub-view.
	 */
	@NonNull
	private final ILandingPageAndroidSubViewViewModel androidSubViewViewModel;
	/**
	 * The view model for the SSH sub-view.
	 */
	@NonNull
	private final ILandingPageSshSubViewViewModel sshSubViewViewModel;

	/**
	 * True only when the Android sub-view is active and its selected device reports a Mali GPU.
	 */
	@NonNull
	private final SimpleBooleanProperty isMaliGpuDetected = new SimpleBooleanProperty(false);

	/**
	 * Reference of the {@link IDisposable} used to detect the Android device change.
	 * 
	 */
	@NonNull
	private final IDisposable deviceSelectionChange;

	/**
	 * Advanced-mode state to restore for the Android and SSH sub-views, since TCP always runs in
	 * advanced mode. It starts from the stored preference.
	 */
	private boolean useAdvancedModeForNonTcp;

	/**
	 * Constructor.
	 * 
	 * @param actionsHandler the view API
	 * @param hasActiveCapture the tracked property signaling an active capture
	 * @param sshTargetLauncherFactory DI factory for SSH targets
	 * @param tcpTargetLauncherFactory DI factory for TCP targets
	 * @param androidTargetLauncherFactory DI factory for Android targets
	 * @param androidDeviceManager the Android device manager
	 * @param sshDeviceModel the SSH device model
	 * @param adbPathModel the path model
	 */
	public LandingPageSceneViewModel(@NonNull ILandingPageActionHandler actionsHandler,
			@NonNull ObservableBooleanValue hasActiveCapture,
			@NonNull ISshTargetLauncherFactory sshTargetLauncherFactory,
			@NonNull ITcpTargetLauncherFactory tcpTargetLauncherFactory,
			@NonNull IAndroidTargetLauncherFactory androidTargetLauncherFactory,
			@NonNull IAndroidDeviceModel androidDeviceManager, @NonNull ISshDeviceModel sshDeviceModel,
			@NonNull ILandingPageAdbPathPreferenceModel adbPathModel) {
		// Uses LandingPagesUiUitility::runLater as the UI-thread callback.
		this(actionsHandler, hasActiveCapture, sshTargetLauncherFactory, tcpTargetLauncherFactory,
				androidTargetLauncherFactory, androidDeviceManager, sshDeviceModel, adbPathModel,
				LandingPagesUiUitility::runLater);
	}

	/**
	 * Secondary constructor taking the sub-view view models directly.
	 * 
	 * @param sshSubViewViewModel the SSH sub-view view model
	 * @param tcpSubViewViewModel the TCP sub-view view model
	 * @param androidSubViewViewModel the Android sub-view view model
	 * @param actionsHandler the view API
	 * @param hasActiveCapture the tracked property signaling an active capture
	 * @param sshTargetLauncherFactory DI factory for SSH targets
	 * @param tcpTargetLauncherFactory DI factory for TCP targets
	 * @param androidTargetLauncherFactory DI factory for Android targets
	 * @param adbPathModel the path model
	 * @param runOnUIThread the callback for running code on the main thread
	 */
	LandingPageSceneViewModel(@NonNull ILandingPageSshSubViewViewModel sshSubViewViewModel,
			@NonNull ILandingPageTcpSubViewViewModel tcpSubViewViewModel,
			@NonNull ILandingPageAndroidSubViewViewModel androidSubViewViewModel,
			@NonNull ILandingPageActionHandler actionsHandler, @NonNull ObservableBooleanValue hasActiveCapture,
			@NonNull ISshTargetLauncherFactory sshTargetLauncherFactory,
			@NonNull ITcpTargetLauncherFactory tcpTargetLauncherFactory,
			@NonNull IAndroidTargetLauncherFactory androidTargetLauncherFactory,
			@NonNull ILandingPageAdbPathPreferenceModel adbPathModel,
			@NonNull Consumer<@NonNull Runnable> runOnUIThread) {
		this.actionsHandler = actionsHandler;
		this.tcpSubViewViewModel = tcpSubViewViewModel;
		this.androidSubViewViewModel = androidSubViewViewModel;
		this.sshSubViewViewModel = sshSubViewViewModel;
		// Android sub-view controls stay locked for the whole duration of a capture.
		androidSubViewViewModel.uiElementDisableProperty().bind(hasActiveCapture);

		activeTargetLauncher = Bindings.createObjectBinding(this::calculateSelectedTargetLauncher, //
				activeSubView, //
				sshSubViewViewModel.activeTargetLauncherProperty(), //
				tcpSubViewViewModel.activeTargetLauncherProperty(), //
				androidSubViewViewModel.activeTargetLauncherProperty());
		// Advanced settings, counter configuration and start capture share one rule: they are
		// disabled while there is no launcher for the active sub-view or while a capture is
		// running.
		BooleanBinding disabled = Bindings.or(activeTargetLauncher.isNull(), hasActiveCapture);
		this.disableAdvancedSettings.bind(disabled);
		this.disableCounterConfiguration.bind(disabled);
		this.disableStartCapture.bind(disabled);

		// Recomputed when either the Android device or the sub-view changes. Only the Android
		// sub-view can yield true.
		this.isMaliGpuDetected.bind(Bindings.createBooleanBinding(this::checkIfMaliDetected,
				androidSubViewViewModel.selectedDeviceProperty(), activeSubView));

		// Reloads the stored per-device settings whenever the Android selection changes. Setting
		// the values fires the listeners below, which write them back to the newly selected
		// device. With no device selected, both reset to false and nothing is written.
		deviceSelectionChange = ObservableUtils.onChange(androidSubViewViewModel.selectedDeviceProperty(), (oldSelection, newSelection)->{
			if (newSelection != null && newSelection.isMaliGpuDetected()) {
				// Only a device reporting a Mali GPU reads its stored choice. Any other device
				// gets false, and that false is then written to it by the listener below.
				profileWithMaliCountersInBasicMode.set(getProfileWithMaliCounters(newSelection));
			} else {
				profileWithMaliCountersInBasicMode.set(false);
			}
			if (newSelection != null) {
				isHighRes.set(isHighResolutionModeForSelectedDevice(newSelection));
			} else {
				isHighRes.set(false);
			}
		});

		// Persists the Mali-counters choice for whichever device is selected when the value
		// changes. It is a no-op when no device is selected.
		profileWithMaliCountersInBasicMode.addListener((observable, oldValue, newValue) -> {
			IAndroidTargetDevice iAndroidTargetDevice = androidSubViewViewModel.selectedDeviceProperty().get();
			if (iAndroidTargetDevice != null) {
				setProfileWithMaliCounters(iAndroidTargetDevice, newValue);
			}
		});

		// The checkbox maps true to HIGH and false to NORMAL. Toggling it therefore collapses any
		// other resolution mode to NORMAL.
		isHighRes.addListener((observable, oldValue, newValue) -> {
			final ResolutionMode mode = newValue ? ResolutionMode.HIGH : ResolutionMode.NORMAL;
			IAndroidTargetDevice iAndroidTargetDevice = androidSubViewViewModel.selectedDeviceProperty().get();
			if (iAndroidTargetDevice != null) {
				setResolutionMode(iAndroidTargetDevice, mode);
			}
		});

		// Lets the Android sub-view hand a device over to the TCP sub-view.
		androidSubViewViewModel.setSwitchToTcpCallback(this::switchToTcpAndSelectTargetDevice);
		// TCP view only use advanced mode so we deal with states here
		useAdvancedModeForNonTcp = actionsHandler.isAdvancedConfigModePreferred();

		// Switching to TCP saves the current mode in useAdvancedModeForNonTcp and forces advanced
		// mode on. Leaving TCP restores the saved value. Any change this causes also passes
		// through the inAdvancedMode listener below, which ignores changes made while in TCP.
		activeSubView.addListener((observable, oldValue, newValue) -> {
			if (newValue.equals(SubView.TCP)) {
				useAdvancedModeForNonTcp = inAdvancedMode.get();
				inAdvancedMode.set(true);
			} else if (SubView.TCP.equals(oldValue)) {
				inAdvancedMode.set(useAdvancedModeForNonTcp);
			}
		});

		// Every change to the mode outside the TCP sub-view is stored as the preference; the
		// forced switch on entering TCP is not.
		inAdvancedMode.addListener((observable, oldValue, newValue) -> {
			if (activeSubView.get() != SubView.TCP) {
				setAdvancedConfigModePreference(newValue);
			}
		});
	}

	/**
	 * Only HIGH counts as high resolution; every other mode reads as false.
	 */
	private boolean isHighResolutionModeForSelectedDevice(@NonNull IAndroidTargetDevice newSelection) {
		if (actionsHandler.getResolutionMode(newSelection) == ResolutionMode.HIGH) {
			return true;
		}

		return false;
	}

	private void setResolutionMode(@NonNull IAndroidTargetDevice iAndroidTargetDevice,@NonNull ResolutionMode resolutionMode) {
		actionsHandler.setResolutionMode(iAndroidTargetDevice, resolutionMode);
	}

	private void setProfileWithMaliCounters(final @NonNull IAndroidTargetDevice selectedDevice, boolean checkedState) {
		actionsHandler.setProfileWithMaliCounters(selectedDevice,checkedState);
	}

	private boolean getProfileWithMaliCounters(final @NonNull IAndroidTargetDevice selectedDevice) {
		return actionsHandler.getProfileWithMaliCounters(selectedDevice);
	}

	/**
	 * <b>Constructor.</b>
	 * <p>
	 *
	 * @param actionsHandler               the view API
	 * @param hasActiveCapture             the tracked property signaling an active capture
	 * @param sshTargetLauncherFactory     DI factory for SSH targets
	 * @param tcpTargetLauncherFactory     DI factory for TCP targets
	 * @param androidTargetLauncherFactory DI factory for Android targets
	 * @param androidDeviceManager         reference of {@link IAndroidDeviceModel} used to populate Android device
	 * @param sshDeviceModel               reference of SSH device model
	 * @param adbPathModel                 reference of {@link ILandingPageAdbPathPreferenceModel}
	 * @param runOnUIThread                reference of callback for executing code on UI thread
	 */
	public LandingPageSceneViewModel(@NonNull ILandingPageActionHandler actionsHandler,
									 @NonNull ObservableBooleanValue hasActiveCapture,
									 @NonNull ISshTargetLauncherFactory sshTargetLauncherFactory,
									 @NonNull ITcpTargetLauncherFactory tcpTargetLauncherFactory,
									 @NonNull IAndroidTargetLauncherFactory androidTargetLauncherFactory,
									 @NonNull IAndroidDeviceModel androidDeviceManager, @NonNull ISshDeviceModel sshDeviceModel,
									 @NonNull ILandingPageAdbPathPreferenceModel adbPathModel, @NonNull Consumer<@NonNull Runnable> runOnUIThread) {

		// The Android sub-view always receives LandingPagesUiUitility::runLater, regardless of
		// runOnUIThread; only the SSH sub-view gets the passed callback.
		this(new LandingPageSshSubViewViewModel(actionsHandler, sshTargetLauncherFactory, adbPathModel, sshDeviceModel
				, runOnUIThread),
			new LandingPageTcpSubViewViewModel(actionsHandler, tcpTargetLauncherFactory, adbPathModel), new LandingPageAndroidSubViewViewModel(
				actionsHandler, androidTargetLauncherFactory, adbPathModel, LandingPagesUiUitility::runLater, androidDeviceManager),
			actionsHandler, hasActiveCapture, sshTargetLauncherFactory, tcpTargetLauncherFactory, androidTargetLauncherFactory, adbPathModel, runOnUIThread);
	}

	/**
	 * Used as the Android sub-view's callback to move a device into the TCP sub-view.
	 */
	private void switchToTcpAndSelectTargetDevice(@NonNull IAndroidTargetDevice targetDevice) {
		// Switching the sub-view first also triggers the advanced-mode swap, before the device is
		// selected in the TCP sub-view.
		activeSubView.set(SubView.TCP);
		tcpSubViewViewModel.setSelectedDeviceIfPresent(targetDevice);
	}

	@Override
	public @NonNull ObjectProperty<@NonNull SubView> activeSubViewProperty() {
		return activeSubView;
	}

	@Override
	public @NonNull SimpleBooleanProperty inAdvancedMode() {
		return inAdvancedMode;
	}

	@Override
	public @NonNull SimpleBooleanProperty profileWithMaliCountersInBasicMode() {
		return profileWithMaliCountersInBasicMode;
	}

	@Override
	public @NonNull SimpleBooleanProperty isHighRes() {
		return isHighRes;
	}

	@Override
	public @NonNull ObservableObjectValue<@Nullable ITargetLauncher> activeTargetLauncherProperty() {
		return activeTargetLauncher;
	}

	@Override
	public @NonNull ReadOnlyBooleanProperty disableAdvancedSettingsProperty() {
		return disableAdvancedSettings;
	}

	@Override
	public @NonNull ReadOnlyBooleanProperty disableCounterConfigurationProperty() {
		return disableCounterConfiguration;
	}

	@Override
	public @NonNull ReadOnlyBooleanProperty disableStartCaptureProperty() {
		return disableStartCapture;
	}

	@Override
	public void doAdvancedSettings() {
		// Guarded here as well, so calls made while the button is disabled do nothing.
		if (disableAdvancedSettings.get()) {
			return;
		}
		actionsHandler.showAdvancedSettings();

	}

	@Override
	public boolean isAdvancedConfigModePreferred() {
		return actionsHandler.isAdvancedConfigModePreferred();
	}
	/**
	 * Persists the advanced-mode preference through the action handler.
	 */
	private void setAdvancedConfigModePreference(boolean useAdvanced) {
		actionsHandler.setAdvancedConfigModePreference(useAdvanced);
	}

	@Override
	public void doCounterConfiguration() {
		ITargetLauncher activeTarget = activeTargetLauncher.get();
		// A null launcher is checked separately, because the disabled flag is bound and the
		// launcher binding may be read first.
		if (activeTarget == null || disableCounterConfiguration.get()) {
			return;
		}
		SubView activeSubView = this.activeSubView.get();
		if (activeSubView == SubView.ANDROID) {
			// Android and SSH targets need gatord handled first; returning false aborts. TCP has
			// no such step.
			if (!androidSubViewViewModel.handleGatordRunningStates()) {
				return;
			}
		} else if (activeSubView == SubView.SSH) {
			if (!sshSubViewViewModel.handleGatordRunningStates()) {
				return;
			}
		}
		actionsHandler.showCounterConfiguration(activeTarget);
	}

	@Override
	public void doStartCapture() {
		// No capture starts while disabled, whatever the caller.
		if (disableStartCapture.get()) {
			return;
		}
		SubView subView = activeSubView.get();
		switch (subView) {
			case ANDROID: {
				if (!androidSubViewViewModel.handleGatordRunningStates()) {
					return;
				}
				@Nullable
				IAndroidTargetLauncher selectedTarget = androidTargetLauncher.get();
				if (selectedTarget != null) {
					//override option
					boolean shouldOverride = androidSubViewViewModel.overrideActivityProperty().get();
					String overrideActivityName = androidSubViewViewModel.overrideActivityNameProperty().get();
					// An override only applies when it is checked and a name exists; a null name
					// clears the override just like an unchecked box.
					if (shouldOverride && overrideActivityName != null) {
						if (overrideActivityName.isBlank()) {
							MessageDialog.openWarning(null, LandingPageMessages.TITLE_NO_ACTIVITY_SPECIFIED,
									LandingPageMessages.NO_ACTIVITY_NAME_SPECIFIED);
							// A blank name shows a warning and leaves the switch, so neither the
							// arguments are stored nor the capture started.
							break;
						}
						selectedTarget.getDebuggablePackage().setOverrideActivity(overrideActivityName, true);
					} else {
						selectedTarget.getDebuggablePackage().setOverrideActivity("", false);
					}
					//arguments option
					androidSubViewViewModel.storeArguments();
					String activityArgs = androidSubViewViewModel.applicationArgumentsProperty().get();
					if (activityArgs != null) {
						selectedTarget.getDebuggablePackage().setActivityArguments(activityArgs);
					} else {
						selectedTarget.getDebuggablePackage().setActivityArguments("");
					}
					actionsHandler.showStartCapture(selectedTarget);
				}
				break;
			}
			case TCP: {
				@Nullable
				ITcpTargetLauncher selectedTarget = tcpTargetLauncher.get();
				// The TCP path has no gatord check; it starts directly if a launcher exists.
				if (selectedTarget != null) {
					actionsHandler.showStartCapture(selectedTarget);
				}
				break;
			}
			case SSH: {
				if (!sshSubViewViewModel.handleGatordRunningStates()) {
					return;
				}
				@Nullable
				ISshTargetLauncher selectedTarget = sshTargetLauncher.get();
				if (selectedTarget != null) {
					actionsHandler.showStartCapture(selectedTarget);
				}
				break;
			}
		}
	}

	@Override
	public @NonNull ILandingPageTcpSubViewViewModel getTcpSubViewViewModel() {
		return tcpSubViewViewModel;
	}

	@Override
	public @NonNull ILandingPageAndroidSubViewViewModel getAndroidSubViewViewModel() {
		return androidSubViewViewModel;
	}

	@Override
	public @NonNull ILandingPageSshSubViewViewModel getSshSubViewViewModel() {
		return sshSubViewViewModel;
	}

	/**
	 * The computed binding used to get the selected target launcher.
	 * @return the target
	 */
	private @Nullable ITargetLauncher calculateSelectedTargetLauncher() {
		// Picks the launcher of the active sub-view, or null when that sub-view has none.
		SubView subView = activeSubView.get();
		switch (subView) {
			// Besides returning the launcher, each case copies the sub-view's launcher into the
			// matching per-type property, which doStartCapture reads. A per-type property is
			// refreshed only while its sub-view is active; the others keep their last value.
			case ANDROID:
				androidTargetLauncher.set(androidSubViewViewModel.activeTargetLauncherProperty().get());
				return androidTargetLauncher.get();
			case TCP:
				tcpTargetLauncher.set(tcpSubViewViewModel.activeTargetLauncherProperty().get());
				return tcpTargetLauncher.get();
			case SSH:
				sshTargetLauncher.set(sshSubViewViewModel.activeTargetLauncherProperty().get());
				return sshTargetLauncher.get();
		}
		// Unreachable for the three current SubView constants; a new constant without a case here
		// fails on the first binding evaluation.
		throw new AssertionError(subView);
	}

	@Override
	public @NonNull SimpleBooleanProperty isMaliGpuDetected() {
		return isMaliGpuDetected;
	}

	/**
	 * Only the Android sub-view can report a Mali GPU. A missing device yields false.
	 */
	private boolean checkIfMaliDetected() {
		SubView subView = activeSubView.get();
		switch (subView) {
			case ANDROID:
				IAndroidTargetDevice iAndroidTargetDevice = androidSubViewViewModel.selectedDeviceProperty().get();
				if (iAndroidTargetDevice != null) return iAndroidTargetDevice.isMaliGpuDetected();
				return false;
			case TCP:
				return false;
			case SSH:
				return false;
			default:
				throw new AssertionError(subView);
		}
	}

}
