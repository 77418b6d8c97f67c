/*
 * Builds the landing page from plain JavaFX controls, with every control bound to a view model
 * property, so the page holds no state of its own. Each sub-view gets a radio button and a pane.
 * The panes are stacked in the centre, and only the pane of the active sub-view is shown. Below
 * them sit the shared options and the capture buttons. Lists whose selection is bound also get a
 * listener that selects the item again once a change to the list has gone through. Objects
 * returned by the binding helpers are kept in keepAlive for as long as the view lives.
 */
package com.belbelio.streamline.ui.part;

import com.belbelio.streamline.ui.utils.BidirectionalKeyedToggleGroup;
import com.belbelio.streamline.ui.utils.ObservableUtils;
import com.belbelio.streamline.ui.vm.IAndroidPackage;
import com.belbelio.streamline.ui.vm.IAndroidTargetDevice;
import com.belbelio.streamline.ui.vm.ILandingPageAndroidSubViewViewModel;
import com.belbelio.streamline.ui.vm.ILandingPageSceneViewModel;
import com.belbelio.streamline.ui.vm.ILandingPageSshSubViewViewModel;
import com.belbelio.streamline.ui.vm.ILandingPageTcpSubViewViewModel;
import com.belbelio.streamline.ui.vm.ISshTargetLauncher;
import com.belbelio.streamline.ui.vm.SshDeviceStatus;
import com.belbelio.streamline.ui.vm.SubView;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SelectionModel;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A plain view of the landing page, bound to its view models: a choice of sub-view, the sub-view,
 * and the options and actions below.
 */
public final class LandingPageView extends BorderPane {
    /** Keeps the weakly registered listeners alive as long as the view. */
    private final List<Object> keepAlive = new ArrayList<>();

    /**
     * @param vm the landing page's view model
     */
    public LandingPageView(@NonNull ILandingPageSceneViewModel vm) {
        setPadding(new Insets(10));
        // EnumMaps iterate in SubView declaration order, so the radio buttons and stacked panes
        // come out in that order, not in the order of the put calls.
        Map<SubView, RadioButton> toggles = new EnumMap<>(SubView.class);
        Map<SubView, Node> panes = new EnumMap<>(SubView.class);
        panes.put(SubView.TCP, tcpPane(vm.getTcpSubViewViewModel()));
        panes.put(SubView.ANDROID, androidPane(vm.getAndroidSubViewViewModel()));
        panes.put(SubView.SSH, sshPane(vm.getSshSubViewViewModel()));
        HBox choice = new HBox(16);
        StackPane center = new StackPane();
        panes.forEach((subView, pane) -> {
            // Any sub-view that is neither TCP nor ANDROID gets the SSH label.
            RadioButton toggle = new RadioButton(subView == SubView.TCP ? "TCP (gatord running)"
                    : subView == SubView.ANDROID ? "Android (adb)" : "Linux (SSH)");
            toggles.put(subView, toggle);
            choice.getChildren().add(toggle);
            // All panes stay in the StackPane; binding visibility to the active sub-view shows
            // exactly one of them at a time.
            pane.visibleProperty().bind(vm.activeSubViewProperty().isEqualTo(subView));
            center.getChildren().add(pane);
        });
        // The toggle group keeps the radio buttons and the active sub-view property in step both
        // ways; the object it returns is kept so that its listeners live as long as the view.
        keepAlive.add(BidirectionalKeyedToggleGroup.create(vm.activeSubViewProperty(), toggles));
        choice.setPadding(new Insets(0, 0, 10, 0));
        setTop(choice);
        setCenter(center);

        CheckBox advanced = new CheckBox("Advanced mode");
        advanced.selectedProperty().bindBidirectional(vm.inAdvancedMode());
        // On the TCP sub-view the box can't be changed, but it still shows the property's value.
        advanced.disableProperty().bind(vm.activeSubViewProperty().isEqualTo(SubView.TCP));
        CheckBox mali = new CheckBox("Profile with Mali counters");
        mali.selectedProperty().bindBidirectional(vm.profileWithMaliCountersInBasicMode());
        // The Mali box shows only when a Mali GPU is detected and basic mode is on, since it sets
        // the basic-mode option.
        mali.visibleProperty().bind(vm.isMaliGpuDetected().and(vm.inAdvancedMode().not()));
        CheckBox highRes = new CheckBox("High resolution");
        highRes.selectedProperty().bindBidirectional(vm.isHighRes());
        // High resolution applies to the Android sub-view only, so the box is hidden on the
        // others.
        highRes.visibleProperty().bind(vm.activeSubViewProperty().isEqualTo(SubView.ANDROID));
        Button counters = button("Counter configuration...", vm::doCounterConfiguration);
        counters.disableProperty().bind(vm.disableCounterConfigurationProperty());
        Button settings = button("Advanced settings...", vm::doAdvancedSettings);
        settings.disableProperty().bind(vm.disableAdvancedSettingsProperty());
        Button start = button("Start capture", vm::doStartCapture);
        start.disableProperty().bind(vm.disableStartCaptureProperty());
        // As the default button, Start capture is also fired by Enter when the focused control
        // does not take the key itself.
        start.setDefaultButton(true);
        // The grow node takes all spare width, pushing the three buttons to the right edge.
        HBox bottom = new HBox(10, advanced, mali, highRes, grow(), counters, settings, start);
        bottom.setPadding(new Insets(10, 0, 0, 0));
        setBottom(bottom);
    }

    private static Button button(String text, Runnable action) {
        Button b = new Button(text);
        // The event is dropped, so the view model action takes no arguments.
        b.setOnAction(e -> action.run());
        return b;
    }

    /**
     * Binds the control's selection to the property. A selection made while the list changes, before the
     * control has seen the change, is not shown by it: it is made again once the change is through.
     */
    private <T> void bindSelection(ObservableList<T> items, ObjectProperty<T> selected, SelectionModel<T> model) {
        // The helper's return value is kept alive with the view, the same as the toggle group.
        keepAlive.add(ObservableUtils.bindSingleSelectionBidirectional(selected, model));
        // When the list changes, the selection model may clear or shift its selection while the
        // property still names the old item. Running later, once the control has processed the
        // change, selects the property's item again, for example after a device scan replaces the
        // list with a list that still holds the chosen device.
        items.addListener((ListChangeListener<T>) c -> Platform.runLater(() -> {
            if (selected.get() != null) {
                model.select(selected.get());
            }
        }));
    }

    private static Hyperlink link(String text, Runnable action) {
        Hyperlink l = new Hyperlink(text);
        l.setOnAction(e -> action.run());
        return l;
    }

    private static Node grow() {
        HBox h = new HBox();
        // An empty HBox set to always grow works as a spacer in the row that holds it.
        HBox.setHgrow(h, Priority.ALWAYS);
        return h;
    }

    private static TextField field(javafx.beans.property.Property<String> text) {
        TextField f = new TextField();
        // A bidirectional binding first sets the field to the property's current value, then keeps
        // the two in step both ways.
        f.textProperty().bindBidirectional(text);
        return f;
    }

    private static GridPane grid() {
        GridPane g = new GridPane();
        g.setHgap(8);
        g.setVgap(6);
        return g;
    }

    private Node tcpPane(ILandingPageTcpSubViewViewModel t) {
        GridPane g = grid();
        g.addRow(0, new Label("Host"), field(t.hostProperty()));
        // The port is edited as text; the view model holds it as a string property.
        g.addRow(1, new Label("Port"), field(t.portProperty()));
        g.addRow(2, new Label("Device alias"), field(t.deviceAliasProperty()));
        g.addRow(3, new Label("Arguments"), field(t.commandArgumentsProperty()));
        CheckBox ssl = new CheckBox("Use SSL");
        ssl.selectedProperty().bindBidirectional(t.sslProperty());
        g.add(ssl, 1, 4);
        return g;
    }

    private Node androidPane(ILandingPageAndroidSubViewViewModel a) {
        Label adbStatus = new Label();
        adbStatus.textProperty().bind(a.adbPathStatusProperty());
        Hyperlink reset = link("Use adb from the search path", a::resetAdbPathToDefault);
        // The reset link shows only when the view model asks for it.
        reset.visibleProperty().bind(a.showResetAdbLink());
        HBox adb = new HBox(8, adbStatus, link("Set adb path...", a::doShowAdbPathConfigurationPreference), reset,
                grow(), link("Help", a::doShowAndroidTargetHelp));

        // The ListView shows the view model's list itself, so scans that change it appear at once.
        ListView<IAndroidTargetDevice> devices = new ListView<>(a.detectedDevicesProperty());
        devices.setPlaceholder(new Label("No device found."));
        bindSelection(a.detectedDevicesProperty(), a.selectedDeviceProperty(), devices.getSelectionModel());
        Button refreshDevices = button("Refresh devices", a::doScanForDevices);
        refreshDevices.disableProperty().bind(a.disableRefreshDevicesProperty());
        ProgressIndicator scanning = new ProgressIndicator();
        scanning.setPrefSize(16, 16);
        // The small spinner shows only while a device scan runs.
        scanning.visibleProperty().bind(a.deviceScanActive());
        VBox deviceBox = new VBox(6, new Label("Devices"), devices, new HBox(8, refreshDevices, scanning));
        VBox.setVgrow(devices, Priority.ALWAYS);

        TextField filter = field(a.applicationFilterTextProperty());
        filter.setPromptText("Filter (regular expression)");
        CheckBox debuggable = new CheckBox("Debuggable only");
        debuggable.selectedProperty().bindBidirectional(a.showDebuggablePackagesProperty());
        Button refreshPackages = button("Refresh packages", a::doRefreshPackages);
        refreshPackages.disableProperty().bind(a.disableRefreshPackagesProperty());
        ListView<IAndroidPackage> packages = new ListView<>(a.sortedDetectedPackageProperty());
        ProgressIndicator listing = new ProgressIndicator();
        listing.setPrefSize(24, 24);
        listing.visibleProperty().bind(a.showProgressProperty());
        listing.progressProperty().bind(a.progressProperty());
        Label placeholder = new Label();
        placeholder.textProperty().bind(a.noPackagesPlaceholderTextProperty());
        // While the package list is empty, its placeholder shows the progress indicator above the
        // view model's message, so loading and "no packages" share one place.
        packages.setPlaceholder(new VBox(6, listing, placeholder));
        // Selection is bound on the sorted list that the ListView shows, so indexes in the
        // selection model match the shown rows.
        bindSelection(a.sortedDetectedPackageProperty(), a.selectedPackageProperty(), packages.getSelectionModel());
        VBox packageBox = new VBox(6, new Label("Packages"), new HBox(8, filter, debuggable, refreshPackages), packages);
        VBox.setVgrow(packages, Priority.ALWAYS);
        HBox.setHgrow(packageBox, Priority.ALWAYS);

        CheckBox override = new CheckBox("Override activity");
        override.selectedProperty().bindBidirectional(a.overrideActivityProperty());
        TextField activity = field(a.overrideActivityNameProperty());
        // The activity name can be typed only while the override box is checked.
        activity.disableProperty().bind(override.selectedProperty().not());
        ComboBox<String> arguments = new ComboBox<>(a.filteredApplicationArgumentsHistoryProperty());
        arguments.setEditable(true);
        // The editor text is bound, not the combo value, so typed text and a picked history entry
        // both reach the arguments property.
        arguments.getEditor().textProperty().bindBidirectional(a.applicationArgumentsProperty());
        arguments.setPrefWidth(300);
        GridPane launch = grid();
        launch.addRow(0, override, activity);
        launch.addRow(1, new Label("Arguments"), arguments);

        VBox pane = new VBox(8, adb, new HBox(10, deviceBox, packageBox), launch);
        // The whole Android pane, adb row included, is disabled at once by one view model flag.
        pane.disableProperty().bind(a.uiElementDisableProperty());
        return pane;
    }

    private Node sshPane(ILandingPageSshSubViewViewModel s) {
        TableView<ISshTargetLauncher> table = new TableView<>(s.detectedDevicesProperty());
        TableColumn<ISshTargetLauncher, String> name = new TableColumn<>("Target");
        // Name and address are read once per cell update, so they are not observed for later
        // changes.
        name.setCellValueFactory(c -> new ReadOnlyStringWrapper(c.getValue().getDescription()));
        TableColumn<ISshTargetLauncher, String> address = new TableColumn<>("Address");
        address.setCellValueFactory(c -> new ReadOnlyStringWrapper(c.getValue().getTargetAddress()));
        TableColumn<ISshTargetLauncher, SshDeviceStatus> status = new TableColumn<>("Status");
        // The status column uses the view model's own property for each launcher, so a status
        // change updates its cell.
        status.setCellValueFactory(c -> s.getStatusPropertyFor(c.getValue()));
        name.setPrefWidth(160);
        address.setPrefWidth(240);
        status.setPrefWidth(300);
        table.getColumns().add(name);
        table.getColumns().add(address);
        table.getColumns().add(status);
        table.setPlaceholder(new Label("No target: add one, or list hosts in the SSH config file."));
        // The table is disabled through a boolean binding that reads the view model property and
        // is recomputed whenever that property changes.
        table.disableProperty().bind(Bindings.createBooleanBinding(s.disableDeviceTableSelectionProperty()::get,
                s.disableDeviceTableSelectionProperty()));
        bindSelection(s.detectedDevicesProperty(), s.selectedDetectedDeviceProperty(), table.getSelectionModel());
        // Edit passes the selected launcher to the configuration dialog; Add passes null.
        Button edit = button("Edit...", () -> s.doShowSSHConfiguration(s.selectedDetectedDeviceProperty().get()));
        // Remove wraps the one selected launcher in a list, as removeDevices takes a list.
        Button remove = button("Remove", () -> s.removeDevices(FXCollections.observableArrayList(s.selectedDetectedDeviceProperty().get())));
        // Edit and Remove are disabled while nothing is selected, so their actions never see a
        // null selection.
        edit.disableProperty().bind(s.selectedDetectedDeviceProperty().isNull());
        remove.disableProperty().bind(s.selectedDetectedDeviceProperty().isNull());
        HBox buttons = new HBox(8, button("Add...", () -> s.doShowSSHConfiguration(null)), edit, remove, grow(),
                link("Help", s::doShowLinuxTargetHelp));
        GridPane g = grid();
        g.addRow(0, new Label("Command path"), field(s.commandPathTextProperty()));
        g.addRow(1, new Label("Working directory"), field(s.commandWorkingDirTextProperty()));
        g.addRow(2, new Label("Run as user"), field(s.commandUserNameTextProperty()));
        CheckBox stop = new CheckBox("Stop gatord on exit");
        stop.selectedProperty().bindBidirectional(s.commandStopOnExitProperty());
        g.add(stop, 1, 3);
        VBox pane = new VBox(8, table, buttons, g);
        // The table takes all spare height, so the buttons and command fields keep their own size.
        VBox.setVgrow(table, Priority.ALWAYS);
        return pane;
    }
}
