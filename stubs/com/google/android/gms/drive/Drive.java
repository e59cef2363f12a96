package com.google.android.gms.drive;

/**
 * Stand-in for Google Drive's API and app-folder scope, which the Play Games sign-in asks for.
 */
public class Drive {
    public static final String API = "drive";
    public static final String SCOPE_APPFOLDER = "drive.appfolder";
}
