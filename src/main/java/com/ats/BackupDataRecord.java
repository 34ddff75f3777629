/*
 * Holds one row of the backup table as six strings set once in the constructor and read through
 * getters. The tests fill it with a serial number, device name, product, backup time, version and
 * the Info.plist path, and DetailsViewController takes the backup folder from the last of these.
 */
package com.ats;

/**
 * One row of the backup table: what a backup's Info.plist tells, and the path of that Info.plist.
 */
public class BackupDataRecord {
    private final String SlNo;
    private final String Name;
    private final String Type;
    private final String BackupTime;
    private final String ItunesVer;
    /**
     * Full path of an Info.plist file. Its parent folder is used as the backup directory, so the
     * path must name a file inside the backup.
     */
    private final String BackupFile;

    public BackupDataRecord(String slno, String name, String type, String backuptime, String itunesver, String backupfile){
        SlNo = slno;
        Name = name;
        Type = type;
        BackupTime = backuptime;
        ItunesVer = itunesver;
        BackupFile = backupfile;
    }

    public String getSlNo(){
        return SlNo;
    }

    public String getName(){
        return Name;
    }

    public String getType(){
        return Type;
    }

    public String getBackupTime(){
        return BackupTime;
    }

    public String getItunesVer(){
        return ItunesVer;
    }

    public String getBackupFile(){
        return BackupFile;
    }
}
