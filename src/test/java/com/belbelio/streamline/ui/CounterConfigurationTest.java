/*
 * Checks the counter configuration dialog. With no host set it shows nothing; once a TCP host is
 * set, its tree lists exactly EventsAndPmusXml.BUILT_IN_EVENTS as category/counter pairs, in
 * catalogue order. The title names the target.
 */
package com.belbelio.streamline.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbelio.streamline.common.xml.pmus.EventsAndPmusXml;
import com.belbelio.streamline.ui.vm.LandingPageSceneViewModel;

import java.io.File;
import java.util.List;

import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CounterConfigurationTest {
    @TempDir
    File dir;

    @Test
    void counterConfigurationListsTheBuiltInCatalogue() throws Exception {
        Fx.call(() -> {
            // The handler and the landing get separate settings objects on the same folder.
            Fx.RecordingHandler handler = new Fx.RecordingHandler(Fx.settings(dir));
            LandingPageSceneViewModel vm = Main.createLanding(Fx.settings(dir), handler).viewModel();
            vm.doCounterConfiguration();
            assertTrue(handler.dialogs.isEmpty());
            vm.getTcpSubViewViewModel().hostProperty().set("localhost");
            vm.doCounterConfiguration();
            TreeView<?> tree = (TreeView<?>) handler.dialogs.get(0).getDialogPane().getContent();
            // Both sides are flattened to "category/counter" strings such as "Cortex-A53/Cycles",
            // so one equals compares content and order.
            List<String> shown = tree.getRoot().getChildren().stream()
                    .flatMap(c -> c.getChildren().stream().map(i -> c.getValue() + "/" + i.getValue())).toList();
            List<String> catalogue = EventsAndPmusXml.BUILT_IN_EVENTS.getCategories().stream()
                    .flatMap(c -> c.stream().map(counter -> c.getName() + "/" + counter.getName())).toList();
            // Guards against both lists being empty or nearly so, which would make the equality
            // pass trivially.
            assertTrue(catalogue.size() > 10);
            assertEquals(catalogue, shown);
            assertTrue(shown.contains("Cortex-A53/Cycles"));
            // The port field is never set, so 8080 in the title is the port used when none is
            // given.
            assertTrue(handler.dialogs.get(0).getTitle().contains("localhost:8080"));
            return null;
        });
    }
}
