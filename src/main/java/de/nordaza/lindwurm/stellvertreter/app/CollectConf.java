/*
 * Collects the settings for a host directory through console prompts. existingOrDefault loads the
 * saved JSON settings, or defaults, and getUserInput asks for each field in turn. build then
 * writes the result to .stellvertreter.conf and returns it, so the three calls are meant to run in
 * that order. The existing flag is fixed when the object is made. It decides whether the password
 * is checked or chosen anew and whether an elsewhere is asked for, and it gates the space-limit
 * question. Each prompt repeats until its input is accepted, and empty input keeps the default
 * shown in brackets.
 */
package de.nordaza.lindwurm.stellvertreter.app;

import com.esotericsoftware.minlog.Log;

import de.nordaza.kleinod.text.Strings;
import de.nordaza.lindwurm.stellvertreter.PasswordHash;
import de.nordaza.lindwurm.stellvertreter.fs.StellvertreterFS;
import de.nordaza.unchecked.Filess;
import de.nordaza.unchecked.Unchecked;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Console;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.json.JSONException;
import org.json.JSONObject;

import static de.nordaza.lindwurm.stellvertreter.StellvertreterConstants.PASSWORD_FILE;

public class CollectConf {

    private final Conf       conf;
    /**
     * True when host is already a stellvertreter host, even if its conf file is missing or
     * unreadable.
     */
    private final boolean    existing;
    private final Console console = System.console();
    private final Path host;

    private CollectConf(Conf conf, boolean existing, Path host) {
        this.conf = conf;
        this.existing = existing;
        this.host = host;
    }


    /**
     * There are three outcomes. A directory that is not a host gets defaults with existing false.
     * A host whose conf file is missing, unreadable or not valid JSON gets defaults with existing
     * true. Otherwise the stored JSON becomes the Conf.
     */
    public static CollectConf existingOrDefault(Path host) {

        if (!StellvertreterFS.isHost(host)) {
            return new CollectConf(new Conf(), false, host);
        }

        Path confFile = getConfPath(host);
        if (!Files.exists(confFile)) {
            return new CollectConf(new Conf(), true, host);
        }

        try {
            String content = Strings.newString(Files.readAllBytes(confFile));
            JSONObject jsonObject = new JSONObject(content);
            return new CollectConf(Conf.valueOf( jsonObject ), true, host);
        } catch (IOException | JSONException e) {
            Log.warn("stellvertreter conf corrupt", e);
        }

        return new CollectConf(new Conf(), true, host);
    }

    private static Path getConfPath( Path host) {
        return host.resolve(".stellvertreter.conf");
    }

    @SuppressFBWarnings
    public CollectConf getUserInput() {

        if (existing) {
            Out.println("opening an existing stellvertreter");
        } else if(!isEmpty(host)) {
            Out.println("[error] not an existing host but in use for other purpose (not empty)");
            System.exit(1);
        } else {
            Out.println("creating a new stellvertreter ...");
        }

        conf.passwd = getPasswd();
        conf.volume = getVolume();
        conf.logToConsole = getLogToConsole();
        conf.logToFile = getBoolean("log to file", conf.logToFile);

        // An elsewhere is chosen only at creation, and an existing host keeps the value loaded
        // from its conf.
        if (!existing) {
            conf.elsewhere = getElseWhere();
        }

        conf.spaceLimit = getSpaceLimit();

        return this;
    }

    private long getSpaceLimit() {

        // a space limit only matters when there is an elsewhere
        if (existing) {
            // For an existing host, any entry whose name starts with ".elsewhere" counts as having
            // an elsewhere.
            if (!hasElsewheres(host)) {
                return -1l;
            }
        } else {
            if (conf.elsewhere == null) {
                return -1l;
            }
        }

        // Empty input keeps the current limit. Text that is not a long, such as "5G", repeats the
        // prompt, while "5000000000" or "-5" is returned as parsed.
        long sp;
        while (true) {
            String space = console.readLine("max local space ["+conf.spaceLimit+"]> ");
            if (space.length() == 0) {
                return conf.spaceLimit;
            }
            try {
                sp =Long.parseLong(space);
                break;
            } catch (NumberFormatException e) {
                Out.println("a long please");
            }
        }
        return sp;
    }


    private Path getElseWhere() {

        Path els;

        while ( true ) {
            String el = console.readLine("Elsewhere [none]> ");
            if (el.length() == 0) {
                return null;
            }
            els = Paths.get(el);
            // A nonexistent path, a plain file or a directory with any entry repeats the prompt.
            if ( !Files.exists(els) || !Files.isDirectory(els) || !isEmpty(els)) {
                Out.println("else must be an existing empty dir");
            } else {
                return els;
            }
        }
    }

    private boolean getLogToConsole() {
        return getBoolean("log to console", conf.logToConsole);
    }

    /**
     * Empty input returns dflt. Only exact lowercase "y" or "n" is accepted, so "Y" or "yes"
     * repeats the prompt.
     */
    private boolean getBoolean(String message, boolean dflt) {

        while ( true ) {
            String l = console.readLine(message + "[" + (dflt ? "Yn]" : "yN]> "));
            if (l.length() <= 0) {
                return dflt;
            } else if (l.equals("y")) {
                return true;
            } else if (l.equals("n")) {
                return false;
            } else {
                Out.println("'y' or 'n' or enter");
            }
        }
    }


    private String getVolume() {

        // The default is the stored volume name, or else the host's last name segment, so host
        // /data/box offers "box".
        String vol = conf.volume;
        if (conf.volume == null) {
            vol = host.getFileName().toString();
        }
        while(true) {
            String v = console.readLine("volume ["+vol+"]> ");
            if (v.length() > 0) {
                vol = v;
            }
            // A name is refused while /Volumes/<name> exists. Because vol was already reassigned,
            // a refused name becomes the bracketed default on the next prompt.
            if (!Files.exists(Paths.get("/Volumes/" + vol))) {
                return vol;
            } else {
                Out.println("[error] volume in use choose an other");
            }
        }
    }

    private String getPasswd() {
        if (existing) {
            return getExistingPassword();
        } else {
            return getNewPassword();
        }
    }

    private String getNewPassword() {

        String passwd = "";
        while (true) {
            passwd = new String(console.readPassword("choose password> "));
            // Input under 10 characters restarts without asking for the repeat, and a mismatch
            // restarts from the first prompt.
            if (passwd.length() < 10) {
                Out.println("password too short (<10)");
                continue;
            }
            String passwd2 = new String(console.readPassword("repeat         > "));
            if (passwd.equals(passwd2)) {
                return passwd;
            }
            Out.println("[ERROR] passwords not equal. Try again");
        }
    }

    private String getExistingPassword() {
        while(true) {
            String passwd = new String(console.readPassword("Passwd: "));
            // Without a password file any input is accepted. Otherwise PasswordHash.same compares
            // it with the file's bytes, and a wrong password repeats the prompt.
            if (!Files.exists(host.resolve(PASSWORD_FILE)) ) {
                Out.println("[WARN] not possible to validate password. Lets hope its correct.");
                return passwd;
            }
            if (PasswordHash.same(Filess.readAllBytes(host.resolve(PASSWORD_FILE)), passwd.toCharArray())) {
                return passwd;
            }
            Out.println("[ERROR] wrong password. Try again");
        }
    }


    public Conf build() {

        // Writes conf's toString form to the same file that existingOrDefault parses as JSON.
        Filess.write(getConfPath(host), Strings.getBytes(conf.toString()));

        return conf;
    }

    @SuppressFBWarnings
    private static boolean isEmpty(Path dir) {
        try (Stream<Path> kids = Filess.list(dir)) {
            // findAny stops at the first entry, and try-with-resources closes the directory
            // listing.
            return !kids.findAny().isPresent();
        }
    }

    private static boolean hasElsewheres(Path dir) {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir) )  {

            for (Path kid : stream) {
                if (kid.getFileName().toString().startsWith(".elsewhere")) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            throw Unchecked.u(e);
        }
    }
}
