/*
 * Checks that Main starts on a Java 8 runtime from update 40 on and refuses one before it, by
 * faking java.runtime.version around each start. The first start is awaited, and its table must
 * have cell value factories set. The second is only queued, because its refusal alert blocks the
 * JavaFX thread, and the alert is found by polling.
 */
package com.ats;

import static com.ats.FxTestHelper.*;
import static org.junit.jupiter.api.Assertions.*;

import javafx.application.Platform;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** Runs in a JVM of its own: answering the refusal exits the toolkit. */
class JavaVersionCheckTest {

    @Test
    void java8BeforeUpdate40IsRefused() throws Exception {
        startToolkit();
        String saved = System.getProperty("java.runtime.version");
        try {
            System.setProperty("java.runtime.version", "1.8.0_40-b26");
            Stage stage = startMain();
            TableView<?> devlist = (TableView<?>) stage.getScene().lookup("#devlist");
            assertNotNull(devlist.getColumns().get(0).getCellValueFactory());

            System.setProperty("java.runtime.version", "1.8.0_31-b13");
            startMainLater();
            DialogPane alert = waitForDialog();
            assertEquals("Need minimum JRE version of Java 8u40 or later", alert.getHeaderText());
            answer(alert);
        } finally {
            // Restored even when an assertion fails, so the real version is seen afterwards.
            System.setProperty("java.runtime.version", saved);
        }
    }
}
