/*
 * Shows one backup on the details screen. updateView writes the device line into the label and
 * remembers the backup folder. showContacts then opens that folder's messages database read-only
 * and lists every distinct handle id. showContacts depends on updateView having run first, since
 * it builds its paths from backupdir.
 */
package com.ats;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.stage.Stage;

import org.sqlite.SQLiteConfig;

public class DetailsViewController {
    @FXML
    private Label backupinfo;
    @FXML
    private ListView<String> contactlist;

    public Stage stage;
    public Integer isp;
    public String backupdir;

    public void updateView(BackupDataRecord bdr){
        backupinfo.setText(bdr.getName() + "   " + bdr.getType() + "   Backup Time: " + bdr.getBackupTime());
        // The backup's folder is the one that holds its Info.plist.
        backupdir = new File(bdr.getBackupFile()).getParent();
    }

    public void showContacts() throws SQLException {
        // The messages database is HomeDomain-Library/SMS/sms.db, stored under the SHA-1 of that
        // name: in the "3d" subfolder from iOS 10 on, at the top of the backup before.
        String smsdbname = "3d0d7e5fb2ce288813306e4d4636395e047a3d28";
        // The newer layout is checked first, so when both copies exist the one under 3d is used.
        File smsdb = new File(backupdir + File.separator + "3d", smsdbname);
        if (!smsdb.exists()) smsdb = new File(backupdir, smsdbname);
        System.out.println("Messages database " + smsdb);
        // Read-only, so nothing is ever written into the backup and a missing file is an error.
        SQLiteConfig config = new SQLiteConfig();
        config.setReadOnly(true);
        // Try-with-resources closes the result set, statement and connection even when the query
        // fails. Any SQLException, such as a missing database or handle table, leaves this method,
        // and the list keeps whatever was already added.
        try (Connection conn = config.createConnection("jdbc:sqlite:" + smsdb.getPath());
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT DISTINCT id FROM handle")) {
            while (rs.next()) {
                // Items are appended to what the list already holds, since nothing clears it
                // first.
                contactlist.getItems().add(rs.getString("id"));
            }
        }
    }
}
