/*
 * Lists iOS device backups found as Info.plist files under a platform backup folder or a folder
 * the user picks, and opens a details view for the row the user chooses. The JavaFX initialize
 * call checks the Java runtime version first. Only when that check passes are the table columns
 * bound and updateBackups run to scan the default directory. handleBrowseAction scans a chosen
 * directory the same way and adds rows to the same shared data list. The Next button and a double
 * click both open a row through LoadDetails, which loads DetailsView.fxml into the stage and
 * passes on the stage and the isp flag, while failures on these paths are shown by showException.
 */
package com.ats;

import com.dd.plist.NSArray;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.module.ModuleDescriptor;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.JFileChooser;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;

public class MainScreenController implements Initializable {
    @FXML
    private Label label;
    @FXML
    private TableView<BackupDataRecord> devlist;

    @FXML
    private TableColumn<BackupDataRecord, String> SlNoCol;
    @FXML
    private TableColumn<BackupDataRecord, String> NameCol;
    @FXML
    private TableColumn<BackupDataRecord, String> TypeCol;
    @FXML
    private TableColumn<BackupDataRecord, String> TimeCol;
    @FXML
    private TableColumn<BackupDataRecord, String> ITunesVersionCol;
    @FXML
    private Button next;
    @FXML
    private Button browse;

    @FXML
    private TextField loginname;
    @FXML
    private PasswordField password;
    @FXML
    private Button loginbutton;

    public Integer seldevidx;
    public JFileChooser chooser;
    /**
     * Holds the path of every Info.plist found by the latest scan, including files that later fail
     * to parse, and is replaced by a new list at the start of each scan.
     */
    public List<String> flist;
    /**
     * Assigned from outside this class; it owns the directory dialog, and LoadDetails resizes it
     * and replaces its scene.
     */
    public Stage stage;
    private final String USER_AGENT = "Mozilla/5.0";
    public String backupfile;
    public String dsprsid;
    private HttpsURLConnection conn;
    /**
     * Starts at 0 and is set to 1 by either scan when a backup lists any of the four checked
     * application identifiers; as a private field only this class writes it, so once 1 it stays 1,
     * and LoadDetails copies it to the details controller.
     */
    private Integer isp = 0;
    /**
     * Backing list for devlist; both scans add records to it and then set it as the table's items.
     */
    ObservableList<BackupDataRecord> data = FXCollections.observableArrayList();


    /**
     * Opens the selected backup through LoadDetails; with no selection, which after a scan means
     * no rows were added, it shows an error instead.
     */
    @FXML
    public void handleNextAction(ActionEvent event){
        System.out.println("Next Selected");
            if  (devlist.getSelectionModel().isEmpty() == true ){
                String message = "No Backyup files found under the default backup directory, " +
                        "Either choose another directory or take a fresh backup of your device " +
                        "and relaunch the application ";
                Alert alert = new Alert(AlertType.ERROR);
                alert.setTitle("Error:No Backup files found ");
                alert.setContentText(message);
                Optional<ButtonType> result = alert.showAndWait();
                // Whether OK is pressed or the alert is closed another way, nothing else runs, so
                // the method ends either way.
                if (result.isPresent() && result.get() == ButtonType.OK) {
                    return;
                }
            }else {
                BackupDataRecord bdr = devlist.getSelectionModel().getSelectedItem();
                LoadDetails(devlist.getSelectionModel().getSelectedItem());
                System.out.println(bdr.getName() +"  "+bdr.getBackupFile() );
            }

        }

    /**
     * Lets the user pick a folder, then walks it and every subfolder for Info.plist files, turning
     * each parsed file into one table row numbered from 1.
     */
    @FXML
    public void handleBrowseAction(ActionEvent event){
        System.out.println("Next Selected");
        try {
            DirectoryChooser directoryChooser = new DirectoryChooser();
            File dir =  directoryChooser.showDialog(stage);
            // A cancelled dialog returns null and nothing is scanned.
            if (dir == null){
                return;
            }
            // DirectoryFileFilter.DIRECTORY makes listFiles recurse into all subdirectories, and
            // RegexFileFilter matches the whole file name against the pattern, whose dot matches
            // any one character.
            Collection files = FileUtils.listFiles(dir, new RegexFileFilter( "Info.plist"),DirectoryFileFilter.DIRECTORY);
            // If the alert is closed without OK, the loop below runs over no files and the table
            // is set to whatever data already holds.
            if(files.isEmpty()){
                String message = "No Backyup files found under the selected directory, " +
                        "Either choose another directory or take a fresh backup of your device " +
                        "and relaunch the application ";
                Alert alert = new Alert(AlertType.ERROR);
                alert.setTitle("Error:No Backup files found ");
                alert.setContentText(message);
                Optional<ButtonType> result = alert.showAndWait();
                if (result.isPresent() && result.get() == ButtonType.OK) {
                    return;
                }
            }
            flist = new ArrayList<String>();

            // i is both the next row number and a count of rows added; files that fail to parse do
            // not advance it.
            int i = 1;
            Iterator<File> filesiter = files.iterator();
            List<String> cont= new ArrayList<String>();
            while (filesiter.hasNext()) {
                File file = filesiter.next();
                seldevidx=0;
                System.out.println(file.toString());
                flist.add(file.toString());
                // A parse error or a root that is not a dictionary throws, which ends the whole
                // scan in the catch block below.
                NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(file);
                if (rootDict == null){
                    System.out.println("Couldn't parse plist file");
                    continue;
                }
                // A key that holds a value of another type makes these casts throw
                // ClassCastException.
                NSString dname = (NSString)rootDict.objectForKey("Device Name");
                NSString serial = (NSString) rootDict.objectForKey("Serial Number");
                NSString product = (NSString) rootDict.objectForKey("Product Name");
                NSDate backup = (NSDate)rootDict.objectForKey("Last Backup Date");
                NSString itunesver = (NSString)rootDict.objectForKey("iTunes Version");

                NSArray instapplist =  (NSArray)rootDict.objectForKey("Installed Applications");
                if (instapplist != null){
                    if (instapplist.containsObject("com.azts.smsbackup")  || instapplist.containsObject("com.ats.smsexport")||
                            instapplist.containsObject("com.ideviceapps.smsexport")|| instapplist.containsObject("com.appstoreapps.smsexport")){
                        System.out.println("Main App checking Done");
                        isp = 1; // isp is 1 if custom apps are present
                    }
                }
                // Missing keys are replaced with empty values, and a missing backup date with an
                // empty text below, so the toString calls never see null.
                if (dname == null) dname = new NSString("");
                if (serial == null) serial = new NSString("");
                if (product == null) product = new NSString("");
                if(itunesver == null) itunesver = new NSString("");



                // Arguments are row number, device name, product name, backup date text, iTunes
                // version and Info.plist path; a missing iTunes version stays empty here, which
                // LoadDetails later rejects.
                data.add(new BackupDataRecord(Integer.toString(i),dname.toString(),product.toString(),backup == null ? "" : backup.toString(),itunesver.toString(),file.toString()));
                i++;

            }//end of while loop
            // A row is selected only if at least one was added. With no rows, index 0 does not
            // exist and the selection stays empty. The items are set first, as setting them
            // clears the selection.
            devlist.setItems(data);
            if (i > 1 )devlist.getSelectionModel().select(0);
        }catch (Exception e){
            showException(e);
        }

    }


    @FXML
    public void handleLogin(ActionEvent event){


    }


    @FXML
    private void handleButtonAction(ActionEvent event) {
        System.out.println("You clicked me!");
        label.setText("Hello World!");
    }

    /**
     * Called by FXMLLoader after injection; the scan and column binding run only if the runtime is
     * Java 8 update 40 or later.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        String javaVersion = System.getProperty("java.version");
        // java.runtime.version is split on ".", "_" and "-b". For example, "1.8.0_151-b12" splits
        // into ["1","8","0","151","12"], giving major 8, minor 0, update 151 and build 12. Java 9
        // and later write it as "17.0.15+6-Debian-1deb12u1" or "17+35", which is first put into
        // that form, here "1.17.0_15-b6".
        String runtimeVersion = System.getProperty("java.runtime.version");
        // Runtime.Version exists only from Java 9, whose version strings do not start with "1.",
        // so older runtimes never reach it.
        if (!runtimeVersion.startsWith("1.")) {
            Runtime.Version rv = Runtime.Version.parse(runtimeVersion);
            // A version without a build number, such as "17", gives build 0, making "1.17.0_0-b0".
            runtimeVersion = "1." + rv.feature() + "." + rv.interim() + "_" + rv.update() + "-b" + rv.build().orElse(0);
        }
        String javaVersionElements[] =
                runtimeVersion.split("\\.|_|-b");
        // Index 0 is always the leading "1", so the feature release sits at index 1.
        int major =
                Integer.parseInt(javaVersionElements[1]);
        int minor =
                Integer.parseInt(javaVersionElements[2]);
        int update =
                Integer.parseInt(javaVersionElements[3]);
        int build =
                Integer.parseInt(javaVersionElements[4]);
        System.out.println("Major:"+major+" Minor:"+minor+" Update:"+update+" Build:"+build);
        // For example "1.8.0_31" gives major 8 and update 31 and fails, while "1.8.0_151" and
        // every converted Java 9 or later version pass.
        if((major==8 && update < 40) || major<8){
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Java Version Check Error");
            alert.setHeaderText("Need minimum JRE version of Java 8u40 or later");

            String s ="Please update your Java Run time environment (JRE) to latest version from "+System.getProperty("java.vendor.url")+" and relaunch the application";
            alert.setContentText(s);
            Optional<ButtonType> result = alert.showAndWait();
            // Only OK exits; closing the alert another way leaves the window open with unbound
            // columns and no scan.
            if (result.isPresent() && result.get() == ButtonType.OK) {
                Platform.exit();
            }

        }else {

            // PropertyValueFactory looks up a property method or getter by this name, so "SlNo" is
            // read through SlNoProperty() or getSlNo() on each record.
            SlNoCol.setCellValueFactory(new PropertyValueFactory<BackupDataRecord, String>("SlNo"));
            NameCol.setCellValueFactory(new PropertyValueFactory<BackupDataRecord, String>("Name"));
            TypeCol.setCellValueFactory(new PropertyValueFactory<BackupDataRecord, String>("Type"));
            TimeCol.setCellValueFactory(new PropertyValueFactory<BackupDataRecord, String>("BackupTime"));
            ITunesVersionCol.setCellValueFactory(new PropertyValueFactory<BackupDataRecord, String>("ItunesVer"));
            updateBackups();
        }


    }

    /**
     * Scans the platform's default backup folder the same way as handleBrowseAction and then
     * installs the double-click handler on the table.
     */
    public void updateBackups(){
        try {
            String backupdir = getBackupDir();
            String vmver = System.getProperty( "java.vm.version" );
            String javaver = System.getProperty( "java.version" );
            System.out.println("Java version "+javaver+"  Java  VM version is : " + vmver );

            if (backupdir.equals("") ) {

            }
            File dir = new File(backupdir);
            // A missing folder, or a path that is not a directory, is skipped with no message, but
            // the double-click handler below is still installed.
            if ((!dir.exists())|| (!dir.isDirectory())){

            }
            else {
                Collection files = FileUtils.listFiles(dir, new RegexFileFilter("Info.plist"), DirectoryFileFilter.DIRECTORY);
                if (files.isEmpty()) {

                    String OS = System.getProperty("os.name").toLowerCase();
                    String OSver = System.getProperty("os.version").toLowerCase();
                    System.out.println("Current Os version "+ OSver);
                    // The OS version is compared by its numbers. "10.15" is after "10.14.0" and shows
                    // the Full Disk Access hint, but "10.14.0" itself, "10.9" and "6.1" do not. On
                    // those systems an empty backup folder produces no message at all.
                    if(ModuleDescriptor.Version.parse(OSver).compareTo(ModuleDescriptor.Version.parse("10.14.0"))>0) {
                        Alert alert = new Alert(AlertType.ERROR);
                        alert.setTitle("Error:iTunes Backup files missing");
                        String s = "Missing ITunes backup files " +
                                "Access permission for " + OS + " "+OSver;
                        alert.setHeaderText(s);


                        String msg = "Go to -> System Preferences \n      -> Security & Privacy \n       -> Privacy \n      -> Click on Lock Icon at bottom and Unlock \n        -> Scroll Down and Select 'Full Disk Access' \n        and Click '+' button the right side, \n        select \"Applications\" folder \n         and select \"Export Messages\" App from the popup dialog";
                        alert.setContentText(msg);
                        Optional<ButtonType> result = alert.showAndWait();
                        if (result.isPresent() && result.get() == ButtonType.OK) {
                        }
                    }

                } else {
                    flist = new ArrayList<String>();
                    int i = 1;
                    Iterator<File> filesiter = files.iterator();
                    List<String> cont = new ArrayList<String>();
                    while (filesiter.hasNext()) {
                        File file = filesiter.next();
                        seldevidx = 0;
                        System.out.println(file.toString());
                        flist.add(file.toString());
                        NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(file);
                        if (rootDict == null) {
                            System.out.println("Couldn't parse plist file");
                            continue;
                        }
                        NSString dname = (NSString) rootDict.objectForKey("Device Name");
                        NSString serial = (NSString) rootDict.objectForKey("Serial Number");
                        NSString product = (NSString) rootDict.objectForKey("Product Name");
                        NSDate backup = (NSDate) rootDict.objectForKey("Last Backup Date");
                        NSString itunesver = (NSString) rootDict.objectForKey("iTunes Version");
                        // Unlike the browse scan, a missing iTunes version becomes "12.0" here, so
                        // the row passes the version test in LoadDetails and the empty fallback
                        // below never applies to it.
                        if (itunesver == null) itunesver = new NSString("12.0");
                        NSArray instapplist = (NSArray) rootDict.objectForKey("Installed Applications");
                        if (instapplist != null) {
                            if (instapplist.containsObject("com.azts.smsbackup")  || instapplist.containsObject("com.ats.smsexport")||
                                    instapplist.containsObject("com.ideviceapps.smsexport")|| instapplist.containsObject("com.appstoreapps.smsexport")) {
                                System.out.println("Main App checking Done");
                                isp = 1;
                            }
                        }

                        if (dname == null) dname = new NSString("");
                        if (serial == null) serial = new NSString("");
                        if (product == null) product = new NSString("");
                        if (itunesver == null) itunesver = new NSString("");


                        data.add(new BackupDataRecord(Integer.toString(i), dname.toString(), product.toString(), backup == null ? "" : backup.toString(), itunesver.toString(), file.toString()));
                        i++;

                    }
                    devlist.setItems(data);

                    // Focusing the table before selecting and focusing row 0 leaves the first row
                    // both selected and keyboard-focused, so Next or the arrow keys act on it at
                    // once.
                    if (i > 1) {
                        devlist.requestFocus();
                        devlist.getSelectionModel().select(0);
                        devlist.getFocusModel().focus(0);

                    }
                }
            }
            // setOnMousePressed replaces any earlier handler, so repeated calls leave just one; a
            // double primary click opens the row selected at that moment and does nothing when no
            // row is selected.
            devlist.setOnMousePressed(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    if (event.isPrimaryButtonDown() && event.getClickCount() == 2) {

                        System.out.println("Selected backup item"+devlist.getSelectionModel().getSelectedItem());
                        if (devlist.getSelectionModel().getSelectedItem() != null) {
                            LoadDetails(devlist.getSelectionModel().getSelectedItem());
                        }
                    }
                }
            });

        }catch(Exception  ex){
            showException(ex);
            ex.printStackTrace();
        }
    }



    /**
     * Builds an error alert headed by the exception's class name, with the full stack trace in a
     * read-only wrapping text area that is expanded from the start, and blocks until the alert is
     * closed.
     */
    public void showException(Exception  ex){
        String extype = ex.getClass().getName();
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Exception Dialog");
        alert.setHeaderText(extype + " occured");
        // Create expandable Exception.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // printStackTrace writes into the StringWriter through pw, so sw holds the same text the
        // console would show, including causes.
        ex.printStackTrace(pw);
        String exceptionText = sw.toString();

        Label label = new Label("The exception stacktrace was:");

        TextArea textArea = new TextArea(exceptionText);
        textArea.setEditable(false);
        textArea.setWrapText(true);

        // Unbounded maximum sizes together with ALWAYS grow in both directions let the text area
        // fill the dialog as it is resized.
        textArea.setMaxWidth(Double.MAX_VALUE);
        textArea.setMaxHeight(Double.MAX_VALUE);
        GridPane.setVgrow(textArea, Priority.ALWAYS);
        GridPane.setHgrow(textArea, Priority.ALWAYS);

        GridPane expContent = new GridPane();
        expContent.setMaxWidth(Double.MAX_VALUE);
        expContent.add(label, 0, 0);
        expContent.add(textArea, 0, 1);
        // Set expandable Exception into the dialog pane.
        alert.getDialogPane().setExpandableContent(expContent);
        alert.getDialogPane().setExpanded(true);
        alert.showAndWait();
    }

    /**
     * Loads DetailsView.fxml into the existing stage for backups whose iTunes version text sorts
     * after "11.9", and shows an error alert for all others.
     */
    private void LoadDetails(BackupDataRecord  bdr) {
        try {
            // The versions are compared as strings, character by character: "12.0" is greater
            // because '2' follows '1' at the second character, and an empty version is smaller, so
            // it gets the error.
            if (bdr.getItunesVer().compareTo("11.9") > 0 ){
                FXMLLoader loader = new FXMLLoader(getClass().getResource("DetailsView.fxml"));
                Parent root = loader.load();
                DetailsViewController dvc = loader.getController();
                // The stage and isp are handed over before the scene is shown, and updateView and
                // showContacts run after show, so the details controller fills a window that is
                // already visible.
                dvc.stage = stage;
                dvc.isp = isp;
                Scene scene = new Scene(root);
                // Equal minimum and maximum sizes fix the window at 1200 by 800.
                stage.setMaxWidth(1200);
                stage.setMinWidth(1200);
                stage.setMaxHeight(800);
                stage.setMinHeight(800);
                stage.setScene(scene);
                stage.show();
                dvc.updateView(bdr);
                dvc.showContacts();
            }
            else{
                Alert alert = new Alert(AlertType.ERROR);
                alert.setTitle("Error:iTunes Version version used for backup not supported");
                alert.setHeaderText("Need minimum iTunes version of 12.0 or later");

                String s = "Please update your iTunes to latest version and Resync your iOS device and then relaunch the application";
                alert.setContentText(s);
                Optional<ButtonType> result = alert.showAndWait();
                if (result.isPresent() && result.get() == ButtonType.OK) {
                }
            }

        } catch (Exception ex) {
            showException(ex);
            ex.printStackTrace();
        }
    }

    /**
     * Returns the default backup folder for Windows or macOS and an empty path on every other
     * system, which updateBackups then skips because no such directory exists.
     */
    private String getBackupDir () throws Exception{
        String fpath = "";
        String OS = System.getProperty("os.name").toLowerCase();
        if(isWindows(OS)){
            // HOMEPATH carries no drive letter, so this path resolves against the current drive;
            // if it is missing, the AppData location is used without being checked.
            fpath = System.getenv("HOMEPATH") + "\\Apple\\MobileSync\\Backup\\";
            File dir = new File(fpath);
            if ( ! dir.exists() ){
                fpath = System.getenv("appdata") + "\\Apple Computer\\MobileSync\\Backup\\";
            }
            System.out.println("This is Windows  "+fpath);
        }

        else if(isMac(OS)){
            // This names the MobileSync folder, one level above its Backup folder, and the
            // recursive scan still reaches the Info.plist files inside Backup.
            fpath = System.getProperty("user.home") + System.getProperty("file.separator") + "Library/Application Support/MobileSync/";
            System.out.println("This is Mac" + fpath);
        }
        else if(isUnix(OS)){
            System.out.println("This is Unix or Linux");
        }
        else if(isSolaris(OS)){
            System.out.println("This is Solaris");
        }
        else{
            System.out.println("Your OS is not support!!");
        }
        return fpath;
    }



    public static boolean isWindowsxp(String OS) {

        return (OS.indexOf("windows xp") >= 0);

    }

    public static boolean isWindows7(String OS) {

        return (OS.indexOf("windows 7") >= 0);

    }

    public static boolean isWindows8(String OS) {

        return (OS.indexOf("windows 8") >= 0);

    }

    /**
     * Callers pass os.name lowercased, and the match is by substring, so every Windows release
     * name matches here.
     */
    public static boolean isWindows(String OS) {

        return (OS.indexOf("windows") >= 0);

    }

    public static boolean isMac(String OS) {

        // Both "mac os x" and "macos" contain "mac", so either form matches.
        return (OS.indexOf("mac") >= 0);

    }

    public static boolean isUnix(String OS) {

        // The substrings "nix", "nux" and "aix" match names such as "unix", "linux" and "aix".
        return (OS.indexOf("nix") >= 0 || OS.indexOf("nux") >= 0 || OS.indexOf("aix") >= 0 );

    }

    public static boolean isSolaris(String OS) {

        return (OS.indexOf("sunos") >= 0);

    }



}
