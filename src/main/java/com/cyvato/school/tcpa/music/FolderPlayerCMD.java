/*
 * Integer command codes 0 to 7 for the folder player and the action string for its progress
 * broadcasts; trans turns a code into its name.
 */
package com.cyvato.school.tcpa.music;

public class FolderPlayerCMD {
    public static final String FILTER_ACTION = "android.intent.action.folder_player_progress";
    
    public static final int STOP = 0;
    public static final int PLAY = 1;
    public static final int PAUSE = 2;
    public static final int NEXT = 3;
    public static final int PREV = 4;
    public static final int SEEK = 5;
    public static final int LOOP_ALL = 6;
    public static final int NON_LOOP = 7;
    
    /**
     * For example, trans(5) returns "SEEK"; any value outside 0 to 7, such as 8 or -1, returns
     * "UNKNOWN".
     */
    public static String trans(int cmd) {
        switch(cmd) {
        case STOP:
            return "STOP";
        case PLAY:
            return "PLAY";
        case PAUSE:
            return "PAUSE";
        case NEXT:
            return "NEXT";
        case PREV:
            return "PREV";
        case SEEK:
            return "SEEK";
        case LOOP_ALL:
            return "LOOP_ALL";
        case NON_LOOP:
            return "NON_LOOP";
        default:
            return "UNKNOWN";
        }
    }
}
