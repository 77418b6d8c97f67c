/*
 * Opens ReportWindow on a database that ImportedDatabase writes from samples in an assembled A64
 * library, and checks its three tables: functions with their sample counts, the chosen function's
 * instructions, and its source lines. The second test checks that a missing database folder gives
 * null and an error dialog that names the path.
 */
package com.belbelio.streamline.ui.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbelio.streamline.report.model.icounters.ImportedDatabase;
import com.belbelio.streamline.ui.Fx;

import java.io.File;
import java.util.List;

import javafx.scene.control.DialogPane;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportWindowTest {
    @TempDir
    File dir;

    @Test
    void theChosenFunctionShowsItsInstructionsAndSourceLinesWithTheirCounts() throws Exception {
        String lib = ImportedDatabase.assembleA64Library(dir).getPath();
        File db = new File(dir, "db");
        // Three rows in the same library, one at offset 0x198 and two at 0x19c, so the function
        // totals 3 and instruction 19c holds 2.
        ImportedDatabase.write(dir, db, new Object[] { 0, "", lib, 0x198 }, new Object[] { 1, "", lib, 0x19c },
                new Object[] { 2, "", lib, 0x19c });
        Fx.call(() -> {
            Stage stage = ReportWindow.open(db);
            List<TableView<?>> tables = stage.getScene().getRoot().lookupAll(".table-view").stream()
                    .<TableView<?>>map(TableView.class::cast).toList();
            // Selecting the first function fills the instruction and source tables.
            tables.get(0).getSelectionModel().select(0);
            assertEquals(List.of("work", 3L), List.of(tables.get(0).getColumns().get(0).getCellData(0),
                    tables.get(0).getColumns().get(1).getCellData(0)));
            // Row 1 is the instruction at 19c, its address shown in hex without 0x.
            assertEquals(List.of("19c", 2L, "add x0, x0, #2"), tables.get(1).getColumns().stream()
                    .map(c -> c.getCellData(1)).toList());
            // line 6 of work.s
            assertEquals(List.of(6, 2L, "\tadd\tx0, x0, #2"), tables.get(2).getColumns().stream()
                    .map(c -> c.getCellData(5)).toList());
            // Closed so this stage is not left among the open windows that the other test
            // searches.
            stage.close();
            return null;
        });
    }

    @Test
    void aMissingDatabaseFolderGivesAnErrorMessage() throws Exception {
        File missing = new File(dir, "missing");
        Fx.call(() -> {
            assertNull(ReportWindow.open(missing));
            // The dialog is found among all open windows by its DialogPane root.
            DialogPane message = Window.getWindows().stream().map(w -> w.getScene().getRoot())
                    .filter(DialogPane.class::isInstance).map(DialogPane.class::cast).findFirst().orElseThrow();
            assertTrue(message.getContentText().contains(missing.getPath()), message.getContentText());
            // Hidden so the dialog does not stay open for later tests.
            message.getScene().getWindow().hide();
            return null;
        });
    }
}
