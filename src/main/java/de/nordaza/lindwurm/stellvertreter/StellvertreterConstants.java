/*
 * Holds the names of the marker and root files of a stellvertreter host, the key derivation and
 * cipher settings, and the keys under which StellvertreterBuilder passes its settings in the
 * environment map.
 */
package de.nordaza.lindwurm.stellvertreter;

public class StellvertreterConstants {

    public static final String META_ROOT = ".svmetaroot";
    public static final String CONTENT_ROOT = ".svcontent";

    /**
     * Stellvertreter.isHost treats a directory as a host when this file exists directly inside it.
     */
    public static final String SALT_FILE = ".svsalt";
    public static final String PASSWORD_FILE = ".svsanity";

    public static final String KEYFACTORY_KIND = "PBKDF2WithHmacSHA1";
    public static final int ITERATION_COUNT = 65536;

    public static final String CIPHER = "AES";
    /**
     * Sixteen bytes is the AES block size, which CBC mode works in.
     */
    public static final int BLOCK_SIZE = 16;
    public static final String BLOCK_CIPHER = CIPHER + "/CBC/PKCS5Padding";

    public static final String FSS = "FSS";

    /**
     * These keys name the entries that StellvertreterBuilder.build puts into the environment map.
     */
    public static final String FIND_AND_SAVE_LEFT_OVERS = "findAndSaveLeftOvers";
    public static final String ADD_SAVE_WORKER = "addSaveWorker";
    public static final String ELSEWHERE = "elsewhere";
    public static final String ELSEWHERE_CONTROLLER = "elsewhereController";
    public static final String PASSWORD = "password";
    public static final String CLEAR = "clear";
    public static final String SPACE_CONTROL = "spaceControl";
    public static final String STARTED = ".sv.started";

}
