/*
 * Tests the main screen. It covers listing backups from the macOS default folder or from a browsed
 * folder, and the alerts for no backups, a broken Info.plist and a Next press with no row. It also
 * covers the OS name helpers. rows flattens every cell into text, so a single contains check can
 * test a whole row.
 */
package com.ats;

import static com.ats.FxTestHelper.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.Callable;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainScreenControllerTest {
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

    /** The cell texts of every row, "|" after each cell and a line a row. */
    static String rows(Stage stage) throws Exception {
        return onFx(() -> {
            StringBuilder text = new StringBuilder();
            for (int row = 0; row < devlist(stage).getItems().size(); row++) {
                // A null cell would append the text null, so the empty cells the checks expect
                // must be empty strings.
                for (var column : devlist(stage).getColumns()) text.append(column.getCellData(row)).append('|');
                text.append('\n');
            }
            return text.toString();
        });
    }

    static int selectedIndex(Stage stage) throws Exception {
        return onFx(() -> devlist(stage).getSelectionModel().getSelectedIndex());
    }

    /** Runs the body as on macOS 10.15 with dir as home, the toolkit being up already. */
    <T> T onMac(Callable<T> body) throws Exception {
        // A clone is kept because setProperties replaces the whole set, which also drops anything
        // the body added.
        Properties saved = (Properties) System.getProperties().clone();
        System.setProperty("os.name", "Mac OS X");
        System.setProperty("os.version", "10.15.7");
        // With home at the temporary folder, the default backup folder under home is the one the
        // test fills.
        System.setProperty("user.home", dir.getPath());
        try {
            // The properties are faked only while the body runs, so the program must read them
            // during start.
            return body.call();
        } finally {
            System.setProperties(saved);
        }
    }

    @Test
    void startOnMacListsTheDefaultBackupsWithRowOneSelected() throws Exception {
        File backups = new File(dir, "Library/Application Support/MobileSync/Backup");
        backup(new File(backups, "a1"), "Device Name", "Anna's iPhone", "Product Name", "iPhone 12",
                "Last Backup Date", new Date(0), "iTunes Version", "12.13");
        // This plist has only a device name, to show what missing keys give.
        backup(new File(backups, "b2"), "Device Name", "Ben's iPad");
        // startMain runs inside onMac, so start sees the faked properties.
        Stage stage = onMac(FxTestHelper::startMain);

        String rows = rows(stage);
        // new Date(0) is compared in its toString form, the form the table is expected to show.
        assertTrue(rows.contains("|Anna's iPhone|iPhone 12|" + new Date(0) + "|12.13|"), rows);
        // Missing keys give empty cells, and a missing iTunes version "12.0".
        assertTrue(rows.contains("|Ben's iPad|||12.0|"), rows);
        // Serial numbers are expected to count from 1 in row order, and the first row to be
        // selected.
        assertTrue(rows.startsWith("1|") && rows.contains("\n2|"), rows);
        assertEquals(0, selectedIndex(stage));
        // The login fields are expected on the macOS screen.
        for (String id : new String[] {"#loginname", "#password", "#loginbutton"}) {
            assertNotNull(stage.getScene().lookup(id), id);
        }
    }

    @Test
    void startOnMacWithoutBackupsShowsTheFullDiskAccessHint() throws Exception {
        // MobileSync exists but its Backup folder does not.
        new File(dir, "Library/Application Support/MobileSync").mkdirs();
        DialogPane hint = onMac(() -> {
            // Queued without waiting, since the hint shows during start and blocks the JavaFX
            // thread. It is awaited inside onMac, so the faked properties stay set until it
            // appears.
            startMainLater();
            return waitForDialog();
        });
        assertTrue(hint.getContentText().contains("'Full Disk Access'"), hint.getContentText());
        answer(hint);
    }

    @Test
    void labelButtonSaysHelloWorld() throws Exception {
        Stage stage = startMain();
        onFx(() -> {
            // The button is found by its text, as no id is used for it.
            for (Node node : stage.getScene().getRoot().lookupAll(".button")) {
                if (((Button) node).getText().equals("Click Me!")) ((Button) node).fire();
            }
            return null;
        });
        assertEquals("Hello World!", ((Label) stage.getScene().lookup("#label")).getText());
    }

    @Test
    void nextWithoutARowShowsTheNoBackupAlert() throws Exception {
        // Next is pressed right after start, with no row selected.
        fireLater(startMain(), "#next");
        DialogPane alert = waitForDialog();
        assertTrue(alert.getContentText().startsWith("No Backyup files found under the default backup directory"));
        answer(alert);
    }

    @Test
    void browseListsEveryInfoPlistAndSelectsRowOne() throws Exception {
        // One plist sits at the top of the browsed folder and one two levels down, so the search
        // is expected to reach nested folders.
        backup(new File(dir, "a1"), "Device Name", "Anna's iPhone", "Last Backup Date", new Date(0), "iTunes Version", "12.13");
        backup(new File(dir, "older/b2"), "Device Name", "Ben's iPad", "Product Name", "iPad Air");
        Stage stage = startMain();
        browseTo(stage, dir);
        // waitFor polls until non-null, so false becomes null to keep waiting.
        waitFor(() -> devlist(stage).getItems().size() == 2 ? true : null);

        String rows = rows(stage);
        // A missing product leaves an empty cell between the name and the date.
        assertTrue(rows.contains("|Anna's iPhone||" + new Date(0) + "|12.13|"), rows);
        // Here the missing time and version both stay empty, unlike the 12.0 shown for a backup
        // from the default folder.
        assertTrue(rows.contains("|Ben's iPad|iPad Air|||"), rows);
        assertEquals(0, selectedIndex(stage));
    }

    @Test
    void browseReportsAFolderWithoutBackupsAndABrokenPlist() throws Exception {
        Stage stage = startMain();
        browseTo(stage, dir);
        DialogPane alert = waitForDialog();
        assertTrue(alert.getContentText().startsWith("No Backyup files found under the selected directory"));
        answer(alert);

        // The same folder now holds an Info.plist that can't be parsed.
        Files.writeString(new File(dir, "Info.plist").toPath(), "not a plist");
        browseTo(stage, dir);
        DialogPane exception = waitForDialog();
        // Only the ending is checked, as the exception class comes from the plist parser.
        assertTrue(exception.getHeaderText().endsWith("Exception occured"), exception.getHeaderText());
        answer(exception);
        // The failed parse is expected to leave the table empty.
        assertTrue(devlist(stage).getItems().isEmpty());
    }

    @Test
    void osHelpersTestTheLowercasedName() {
        // aix is expected to count as Unix.
        assertTrue(MainScreenController.isWindowsxp("windows xp") && MainScreenController.isUnix("aix"));
        // The helpers take an already lowercased name: "Windows 10" with a capital fails
        // isWindows.
        assertTrue(MainScreenController.isWindows("windows 10") && !MainScreenController.isWindows("Windows 10"));
        assertTrue(MainScreenController.isUnix("linux") && !MainScreenController.isUnix("mac os x"));
    }
}
