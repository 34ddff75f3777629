/*
 * Drives the details screen through the real main screen. Each test starts the program, puts one
 * hand-made row in the backup table and presses Next. It then reads the details label, the contact
 * list or the dialog that appears. Fake backups are written into a temporary folder that JUnit
 * gives each test.
 */
package com.ats;

import static com.ats.FxTestHelper.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;

import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DetailsViewControllerTest {
    @TempDir
    File dir;

    @BeforeAll
    static void toolkit() {
        startToolkit();
    }

    @AfterEach
    void close() throws Exception {
        closeWindows();
    }

    /** Starts the program, puts the backup's row in its table, selects it and presses Next. */
    static Stage next(File plist, String itunesver) throws Exception {
        Stage stage = startMain();
        // Runs on the JavaFX thread and waits, so the row is in place and selected before Next is
        // fired.
        onFx(() -> {
            devlist(stage).getItems().add(new BackupDataRecord("1", "Anna's iPhone", "iPhone 12", "Mon Dec 14 10:00:00 UTC 2026", itunesver, plist.getPath()));
            devlist(stage).getSelectionModel().select(0);
            return null;
        });
        // Returns at once; callers then poll for the screen or dialog that Next brings up.
        fireLater(stage, "#next");
        return stage;
    }

    @SuppressWarnings("unchecked")
    static List<String> contacts(Stage stage) {
        return ((ListView<String>) stage.getScene().lookup("#contactlist")).getItems();
    }

    @Test
    void nextShowsTheBackupAndItsContactsFromEitherPlaceOfTheDatabase() throws Exception {
        // Both places of the database are checked. With new/3d, the plist goes in new and the
        // database in new/3d; with old, both go in old.
        for (String layout : new String[] {"new/3d", "old"}) {
            File folder = new File(dir, layout.split("/")[0]);
            File plist = backup(folder, "Device Name", "Anna's iPhone");
            // One id is inserted twice, and the check below expects it listed once.
            messagesDb(new File(dir, layout), "+15551234567", "+15551234567", "anna@example.com");
            Stage stage = next(plist, "12.13");
            // Waits until the details scene with its contact list has replaced the main screen.
            waitFor(() -> stage.getScene().lookup("#contactlist"));

            // Copied on the JavaFX thread, which owns the list; the layout name labels a failing
            // case.
            assertEquals(List.of("+15551234567", "anna@example.com"), onFx(() -> List.copyOf(contacts(stage))), layout);
            String info = ((Label) stage.getScene().lookup("#backupinfo")).getText();
            assertTrue(info.contains("Anna's iPhone") && info.contains("iPhone 12") && info.contains("Mon Dec 14"), info);
            // The details window is expected to be 1200 by 800.
            assertEquals(1200, stage.getWidth());
            assertEquals(800, stage.getHeight());
        }
    }

    @Test
    void aBackupWithoutTheDatabaseShowsTheExceptionAndNoContacts() throws Exception {
        // Only Info.plist is written, so neither database location exists.
        Stage stage = next(backup(dir, "Device Name", "Anna's iPhone"), "12.0");
        DialogPane exception = waitForDialog();
        // The open failure in showContacts is expected to reach the user as an expanded exception
        // dialog whose text holds the stack trace.
        assertEquals("org.sqlite.SQLiteException occured", exception.getHeaderText());
        assertTrue(exception.isExpanded());
        assertTrue(((TextArea) exception.lookup(".text-area")).getText().contains("at com.ats.DetailsViewController.showContacts"));
        answer(exception);
        assertTrue(contacts(stage).isEmpty());
        // Opened read-only: nothing was written into the backup.
        assertArrayEquals(new String[] {"Info.plist"}, dir.list());
    }

    @Test
    void iTunesElevenIsRefused() throws Exception {
        // A version below 12.0 is expected to be refused with an alert before any details screen
        // opens.
        Stage stage = next(backup(dir, "Device Name", "Anna's iPhone"), "11.4");
        DialogPane alert = waitForDialog();
        assertEquals("Need minimum iTunes version of 12.0 or later", alert.getHeaderText());
        answer(alert);
        // Finding the table still there shows the program stayed on the main screen.
        assertNotNull(stage.getScene().lookup("#devlist"));
    }
}
