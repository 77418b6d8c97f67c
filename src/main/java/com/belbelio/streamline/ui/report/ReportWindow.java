/*
 * Opens a code profile from an analysis database folder and shows it in four linked panes. The top
 * half holds the functions table and the call-path tree, and the bottom half holds the chosen
 * function's instructions and source lines. All counts are read for the counter picked in the
 * combo box, through event(). Changing the counter refreshes every pane and clears the range
 * counts. Counting a time range fills inRange, which the functions table reads. Closing the window
 * closes the profile.
 */
package com.belbelio.streamline.ui.report;

import com.belbelio.streamline.report.model.ICallPath;
import com.belbelio.streamline.report.model.IFunction;
import com.belbelio.streamline.report.model.IInstructionsFile.IInstructionsFileInstructionEntry;
import com.belbelio.streamline.report.model.ISourceFile;
import com.belbelio.streamline.report.model.SamplesData;
import com.belbelio.streamline.report.model.icounters.CodeProfile;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterFunctionView;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterSourcefileView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A plain report window over the code-profiling files of an analysis database: the functions and
 * the call paths with their counts of the chosen counter, the samples per function in a time range,
 * and for the chosen function its instructions with their counts and disassembly, and its source
 * lines with their counts when the source file is found.
 */
public final class ReportWindow extends BorderPane {
    /** A source line with its count, 0 where it has none */
    private record Line(int number, long count, @NonNull String text) {
    }

    private final @NonNull CodeProfile profile;
    private final @NonNull ComboBox<String> counter;
    private final @NonNull TextField from = new TextField("0");
    private final @NonNull TextField to = new TextField();
    private final @NonNull Label status = new Label();
    /**
     * Samples per function for the last counted range; empty until Count range succeeds, so the In
     * range column is blank.
     */
    private final @NonNull Map<IFunction, Long> inRange = new HashMap<>();
    private final @NonNull TableView<IInstructionCounterFunctionView> functions = new TableView<>();
    /**
     * The root item is only a holder for the roots of the call-path tree and is hidden below.
     */
    private final @NonNull TreeTableView<ICallPath> callPaths = new TreeTableView<>(new TreeItem<>());
    private final @NonNull TableView<IInstructionsFileInstructionEntry> instructions = new TableView<>();
    private final @NonNull TableView<Line> lines = new TableView<>();

    /**
     * Opens the report window of the database folder, or shows why it can't be opened; on the
     * JavaFX thread.
     *
     * @return the window, or null when the database can't be opened
     */
    public static @Nullable Stage open(@NonNull File databaseFolder) {
        final CodeProfile profile;
        try {
            // Any failure to open the database is shown in an alert that does not block, and no
            // window is made.
            profile = new CodeProfile(databaseFolder);
        } catch (Exception e) {
            final Alert alert = new Alert(Alert.AlertType.ERROR,
                    "The analysis database " + databaseFolder + " can't be opened: " + e.getMessage(), ButtonType.OK);
            alert.setTitle("Report");
            alert.show();
            return null;
        }
        final Stage stage = new Stage();
        stage.setScene(new Scene(new ReportWindow(profile), 1100, 700));
        stage.setTitle("Report: " + databaseFolder.getName());
        // The profile is closed only when the window is hidden, since the panes keep reading from
        // it until then.
        stage.setOnHidden(e -> {
            try {
                profile.close();
            } catch (Exception ex) {
                // the window is gone; nothing is left to show it in
            }
        });
        stage.show();
        return stage;
    }

    private ReportWindow(@NonNull CodeProfile profile) {
        this.profile = profile;
        setPadding(new Insets(10));
        counter = new ComboBox<>(FXCollections.observableArrayList(profile.titles));
        // The first counter is picked, so event() starts at 0.
        counter.getSelectionModel().selectFirst();
        counter.valueProperty().addListener((o, old, value) -> {
            // Range counts were taken for the old counter, so they are dropped before the refresh.
            inRange.clear();
            refresh();
        });
        final Button count = new Button("Count range");
        count.setOnAction(e -> countRange());
        final HBox top = new HBox(8, new Label("Counter"), counter, new Label("From (ms)"), from, new Label("to (ms)"),
                to, count, status);
        top.setPadding(new Insets(0, 0, 10, 0));
        setTop(top);

        final List<IInstructionCounterFunctionView> views = new ArrayList<>();
        profile.views.forEach(views::add);
        // The functions are sorted once, by self value of counter 0 in descending order through
        // the negated key; changing the counter later does not re-sort them.
        views.sort(Comparator.comparingLong(v -> -v.getCounterSet().getSelfCounterValue(0, 0)));
        functions.setItems(FXCollections.observableArrayList(views));
        functions.getColumns().add(column("Function", 300, v -> v.getFunction().getName()));
        functions.getColumns().add(column("Self", 70, v -> v.getCounterSet().getSelfCounterValue(event(), 0)));
        functions.getColumns().add(column("Total", 70, v -> v.getCounterSet().getTotalCounterValue(event(), 0)));
        // A function with no range count gives null, which shows as an empty cell.
        functions.getColumns().add(column("In range", 70, v -> inRange.get(v.getFunction())));
        functions.getSelectionModel().selectedItemProperty()
                .addListener((o, old, v) -> showFunction(v == null ? null : v.getFunction()));

        // The whole call-path tree is built once, at construction.
        for (ICallPath root : profile.callPaths.getRootCallPaths()) {
            callPaths.getRoot().getChildren().add(item(root));
        }
        callPaths.setShowRoot(false);
        callPaths.getColumns().add(treeColumn("Call path", 300, ICallPath::getName));
        callPaths.getColumns().add(treeColumn("Self", 70, p -> p.getCounters().getSelfCounterValue(event(), 0)));
        callPaths.getColumns().add(treeColumn("Total", 70, p -> p.getCounters().getTotalCounterValue(event(), 0)));

        instructions.getColumns().add(column("Address", 90, i -> Long.toHexString(i.getAddress())));
        // Each instruction's count is looked up in the profile each time its cell is drawn.
        instructions.getColumns().add(column("Count", 70, i -> profile.code.getCounters(i).getCounterValue(event(), 0)));
        instructions.getColumns().add(column("Disassembly", 300, IInstructionsFileInstructionEntry::getDisassembly));
        lines.getColumns().add(column("Line", 60, Line::number));
        // Zero is shown as an empty cell, the same as a line with no count.
        lines.getColumns().add(column("Count", 70, l -> l.count() == 0 ? null : l.count()));
        lines.getColumns().add(column("Source", 500, Line::text));

        // The outer split is set vertical, giving the two panes on top and the two below; each
        // inner split keeps the default side-by-side layout.
        setCenter(new SplitPane(new SplitPane(functions, callPaths), new SplitPane(instructions, lines)));
        ((SplitPane) getCenter()).setOrientation(Orientation.VERTICAL);
    }

    private int event() {
        // With no counter selected the index is -1, which is read as counter 0.
        return Math.max(0, counter.getSelectionModel().getSelectedIndex());
    }

    private static <T> @NonNull TableColumn<T, Object> column(@NonNull String title, int width,
            @NonNull Function<T, Object> value) {
        final TableColumn<T, Object> column = new TableColumn<>(title);
        column.setPrefWidth(width);
        // The value is computed when the cell is updated, so refresh() recomputes it with the
        // current event().
        column.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(value.apply(cell.getValue())));
        return column;
    }

    private static @NonNull TreeTableColumn<ICallPath, Object> treeColumn(@NonNull String title, int width,
            @NonNull Function<ICallPath, Object> value) {
        final TreeTableColumn<ICallPath, Object> column = new TreeTableColumn<>(title);
        column.setPrefWidth(width);
        // A tree cell's value is the TreeItem, so the call path is taken out of it first.
        column.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(value.apply(cell.getValue().getValue())));
        return column;
    }

    private static @NonNull TreeItem<ICallPath> item(@NonNull ICallPath callPath) {
        final TreeItem<ICallPath> item = new TreeItem<>(callPath);
        // processes and threads are open
        item.setExpanded(callPath.getFunction() == null);
        for (ICallPath child : callPath.getChildren()) {
            item.getChildren().add(item(child));
        }
        return item;
    }

    private void refresh() {
        // Refreshing re-runs the cell value factories, which now read the new counter.
        functions.refresh();
        callPaths.refresh();
        final IInstructionCounterFunctionView selected = functions.getSelectionModel().getSelectedItem();
        // The selection is shown again so the instruction and source counts follow the new
        // counter.
        showFunction(selected == null ? null : selected.getFunction());
    }

    /** Counts the samples of each function from the whole milliseconds {@link #from} up to {@link #to} */
    private void countRange() {
        // Old counts are cleared first, so a failed count leaves the column empty rather than
        // stale.
        inRange.clear();
        status.setText("");
        try {
            // Both bounds must parse as whole numbers; the "to" field starts empty, so counting
            // before it is filled fails with a message in the status label.
            for (SamplesData samples : profile.range(event(), Long.parseLong(from.getText().trim()),
                    Long.parseLong(to.getText().trim()))) {
                // A function that occurs in more than one result keeps the last total.
                inRange.put(samples.getFunction(), samples.getTotalSamples());
            }
        } catch (Exception e) {
            status.setText("The range can't be counted: " + e.getMessage());
        }
        // The table is refreshed even after a failure, so the cleared column shows at once.
        functions.refresh();
    }

    private void showFunction(@Nullable IFunction function) {
        final List<IInstructionsFileInstructionEntry> rows = new ArrayList<>();
        final List<Line> text = new ArrayList<>();
        // The placeholder is reset each time, so a message from the previous function does not
        // remain.
        lines.setPlaceholder(new Label(""));
        if (function != null) {
            function.forEachInstruction(entry -> {
                // Only instruction entries are listed; other entries are skipped.
                if (entry instanceof IInstructionsFileInstructionEntry instruction) {
                    rows.add(instruction);
                }
            });
            final ISourceFile source = function.getSourceFile();
            // A binary source means no source file is known, so no text is read.
            if (source.isBinary()) {
                lines.setPlaceholder(new Label("No source file is known"));
            } else if (!source.exists()) {
                lines.setPlaceholder(new Label("Source file not found: " + source.computeFullPath()));
            } else {
                try {
                    final List<String> sourceLines = Files.readAllLines(new File(source.computeFullPath()).toPath());
                    final IInstructionCounterSourcefileView[] counts = profile.code.getSourceLineView(source, 1,
                            sourceLines.size());
                    for (int i = 0; i < sourceLines.size(); ++i) {
                        // When the profile has no counts array, or none for a line, the line's
                        // count is 0 and shows blank.
                        text.add(new Line(i + 1, counts == null || counts[i] == null ? 0
                                : counts[i].getCounters().getCounterValue(event(), 0), sourceLines.get(i)));
                    }
                } catch (Exception e) {
                    lines.setPlaceholder(new Label("The source file can't be read: " + e.getMessage()));
                }
            }
        }
        // Both tables get new lists even for a null function, which empties them when the
        // selection is cleared.
        instructions.setItems(FXCollections.observableArrayList(rows));
        lines.setItems(FXCollections.observableArrayList(text));
    }
}
