/*
 * Holds the setup answers of a host and turns them into JSON and back; valueOf fills every key
 * missing from the JSON with its default.
 */
package de.nordaza.lindwurm.stellvertreter.app;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;

/**
 * The answers of a host's setup, kept as JSON in the host. The password is never written.
 */
public class Conf {

    public String  passwd;
    public String  volume;
    public boolean logToConsole;
    public boolean logToFile;
    public Path    elsewhere;
    /**
     * -1 is both the field default and valueOf's fallback when the key is absent.
     */
    public long    spaceLimit = -1;

    public static Conf valueOf(JSONObject json) {
        Conf conf = new Conf();
        conf.volume = json.optString("volume", null);
        conf.logToConsole = json.optBoolean("logToConsole");
        conf.logToFile = json.optBoolean("logToFile");
        conf.elsewhere = json.has("elsewhere") ? Paths.get(json.getString("elsewhere")) : null;
        conf.spaceLimit = json.optLong("spaceLimit", -1);
        return conf;
    }

    @Override
    public String toString() {
        // org.json drops a key put with null, so a null volume or elsewhere is left out, and
        // valueOf reads it back as null.
        return new JSONObject()
                .put("volume", volume)
                .put("logToConsole", logToConsole)
                .put("logToFile", logToFile)
                .put("elsewhere", elsewhere == null ? null : elsewhere.toString())
                .put("spaceLimit", spaceLimit)
                .toString();
    }
}
