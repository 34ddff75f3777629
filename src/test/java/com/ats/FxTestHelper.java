/*
 * Shared tools for the JavaFX tests. They start the toolkit, run code on the JavaFX thread and
 * wait for its result, start Main on a fresh stage, and fire buttons and answer dialogs. They also
 * write fake backups as an Info.plist and a messages database. Anything that may open a modal
 * dialog is queued with runLater and not awaited. The test then polls with waitForDialog and
 * closes the dialog with answer.
 */
package com.ats;

import com.dd.plist.NSDictionary;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import javafx.stage.Window;

/** Test helper: starts the program as Main does, answers its dialogs and makes backups to open. */
final class FxTestHelper {

    static void startToolkit() {
        Platform.startup(() -> {});
        // Without this, hiding the last window would end the toolkit, and later tests could show
        // nothing.
        Platform.setImplicitExit(false);
    }

    /** Closes every window, so that a dialog left by a failed test misleads no other. */
    static void closeWindows() throws Exception {
        onFx(() -> {
            // Copied first, because hiding a window removes it from the live list being walked.
            List.copyOf(Window.getWindows()).forEach(Window::hide);
            return null;
        });
    }

    /**
     * Blocks the caller until the task has run on the JavaFX thread. A task's exception comes back
     * wrapped in an ExecutionException, and after 30 seconds a TimeoutException is thrown. Calling
     * it from the JavaFX thread itself would wait on a task queued behind the caller.
     */
    static <T> T onFx(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        Platform.runLater(future);
        return future.get(30, TimeUnit.SECONDS);
    }

    /** Polls the probe on the JavaFX thread until it gives something other than null. */
    static <T> T waitFor(Callable<T> probe) throws Exception {
        // 300 tries 100 ms apart allow about 30 seconds before giving up.
        for (int i = 0; i < 300; i++) {
            T found = onFx(probe);
            if (found != null) return found;
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    static Stage startMain() throws Exception {
        // Runs on the JavaFX thread, where JavaFX requires stages to be created.
        return onFx(() -> {
            Stage stage = new Stage();
            new Main().start(stage);
            return stage;
        });
    }

    /** Starts the program without waiting, as a dialog in its start blocks the JavaFX thread. */
    static void startMainLater() {
        Platform.runLater(() -> {
            try {
                new Main().start(new Stage());
            } catch (Exception e) {
                // Only printed, since nothing waits on this task to receive the error.
                e.printStackTrace();
            }
        });
    }

    /** Fires a button without waiting, as a dialog it opens blocks the JavaFX thread. */
    static void fireLater(Stage stage, String id) {
        // The button is looked up on the calling thread; only the fire is queued.
        Platform.runLater(((Button) stage.getScene().lookup(id))::fire);
    }

    @SuppressWarnings("unchecked")
    static TableView<BackupDataRecord> devlist(Stage stage) {
        return (TableView<BackupDataRecord>) stage.getScene().lookup("#devlist");
    }

    static DialogPane waitForDialog() throws Exception {
        // Takes the first showing window whose root is a DialogPane, as alert dialogs have; null
        // keeps waitFor polling.
        return waitFor(() -> Window.getWindows().stream().filter(Window::isShowing)
                .map(w -> w.getScene().getRoot()).filter(DialogPane.class::isInstance)
                .map(DialogPane.class::cast).findFirst().orElse(null));
    }

    static void answer(DialogPane pane) throws Exception {
        onFx(() -> {
            ((Button) pane.lookupButton(ButtonType.OK)).fire();
            return null;
        });
    }

    /**
     * Browse, typing the folder into the native GTK folder dialog with xdotool. The path is typed
     * twice: the first time the dialog loads the folders on the way, and its completion, which
     * comes in late while it loads them, can garble the text.
     */
    static void browseTo(Stage stage, File dir) throws Exception {
        fireLater(stage, "#browse");
        // The script tries up to 300 times, 0.1 s apart, looking among the visible java windows
        // for the one whose role is the GTK file chooser. $0 is the folder path passed after the
        // script. exec makes the final Return key give the script's exit status, so a match ends
        // the loop. Running out of tries exits 1, and inheritIO shows the tool's output in the
        // test log.
        Process xdotool = new ProcessBuilder("sh", "-c", "for i in $(seq 300); do"
                + " for w in $(xdotool search --onlyvisible --class java); do"
                + " xprop -id $w WM_WINDOW_ROLE | grep -q GtkFileChooserDialog && xdotool windowfocus --sync $w"
                + " && xdotool type --delay 30 \"$0/\" && sleep 1 && xdotool key ctrl+a && xdotool type --delay 30 \"$0/\""
                + " && sleep 0.5 && exec xdotool key Return;"
                + " done; sleep 0.1; done; exit 1", dir.getPath()).inheritIO().start();
        if (xdotool.waitFor() != 0) throw new AssertionError("xdotool could not answer the folder dialog");
    }

    /** Writes folder/Info.plist from key and value pairs; a value may be a Date. */
    static File backup(File folder, Object... keysAndValues) throws Exception {
        NSDictionary dict = new NSDictionary();
        // Arguments must come in pairs, key then value, so index i is always a key and i + 1 its
        // value.
        for (int i = 0; i < keysAndValues.length; i += 2) dict.put((String) keysAndValues[i], keysAndValues[i + 1]);
        // mkdirs also creates missing parents, so nested folders such as older/b2 can be given.
        folder.mkdirs();
        File plist = new File(folder, "Info.plist");
        // Written as XML plist text, the form the program is expected to read back.
        Files.writeString(plist.toPath(), dict.toXMLPropertyList());
        return plist;
    }

    /** Writes folder's messages database, its handle table holding the ids. */
    static void messagesDb(File folder, String... ids) throws Exception {
        folder.mkdirs();
        // The same file name that DetailsViewController looks for.
        File db = new File(folder, "3d0d7e5fb2ce288813306e4d4636395e047a3d28");
        // A plain read-write connection creates the file when it does not exist.
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + db.getPath())) {
            // Only the handle table with its id column is made, which is all that showContacts
            // reads; ROWID is filled in by SQLite.
            conn.createStatement().execute("CREATE TABLE handle (ROWID INTEGER PRIMARY KEY, id TEXT)");
            PreparedStatement insert = conn.prepareStatement("INSERT INTO handle (id) VALUES (?)");
            for (String id : ids) {
                insert.setString(1, id);
                insert.executeUpdate();
            }
        }
    }
}
