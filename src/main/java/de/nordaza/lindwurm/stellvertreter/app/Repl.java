/*
 * Starts the program from the working directory, which must be an existing directory that is not
 * already being served. Settings are then collected and saved through CollectConf, and the minlog
 * level follows the logToConsole choice. A stellvertreter file system is built from those
 * settings, and its /play path is mounted under the chosen volume name, on OS X only. An unmount
 * is registered for JVM shutdown. A console loop then offers exit, log, pwd, cd and ls over the
 * mounted path until input ends or exit is typed.
 */
package de.nordaza.lindwurm.stellvertreter.app;

import com.esotericsoftware.minlog.Log;

import de.nordaza.elsewhere.FSElsewhere;
import de.nordaza.kleinod.log.MinlogToSLF4J;
import de.nordaza.kleinod.os.OS;
import de.nordaza.kleinod.text.Strings;
import de.nordaza.lindwurm.niodav.mount.NioMount;
import de.nordaza.lindwurm.niodav.mount.OSXNioMount;
import de.nordaza.lindwurm.stellvertreter.StellvertreterBuilder;
import de.nordaza.lindwurm.stellvertreter.fs.StellvertreterFS;
import de.nordaza.unchecked.Filess;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Console;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.UUID;

public class Repl {

    private final Path root;
    private final Console   console = System.console();

    public Repl(Path root) {
        this.root = root;
    }


    /**
     * Order matters here. The directory checks run before any prompt, the log level is set only
     * once conf has logToConsole, and mounting precedes both the shutdown hook and the command
     * loop.
     */
    public static void main(String[] args) {

        Path host = getCurrentDir();

        Log.setLogger(new MinlogToSLF4J());

        Out.println("Welcome to Stellvertreter 0.5");
        Out.println("you are here: " + host);

        if (!Files.exists(host) || !Files.isDirectory(host)) {
            Out.println("current dir must be an existing directory");
            System.exit(1);
        }

        if (StellvertreterFS.running(host)) {
            Out.println("current host is in use");
            System.exit(1);
        }

        Conf conf = CollectConf.existingOrDefault(host)
                .getUserInput()
                .build();

        Log.set(conf.logToConsole ? Log.LEVEL_INFO : Log.LEVEL_NONE);

        Path root = getStellvertreterRoot(host, conf);

        NioMount mount = getNioMount(conf, root);
        mount.mount();

        // The hook unmounts on JVM shutdown, which includes the System.exit(0) run by exit or end
        // of input in repl.
        Runtime.getRuntime().addShutdownHook(new Thread(mount::umount));

        new Repl(root).repl();
    }

    private static OSXNioMount getNioMount(Conf conf, Path root) {
        // Any OS other than OS X throws here, which ends main before anything is mounted.
        if (new OS().isOSX()) {
            return new OSXNioMount(root, conf.volume);
        } else {
            throw new IllegalStateException("only osx supported at the moment");
        }
    }

    private static Path getStellvertreterRoot(Path host, Conf conf) {

        // Both branches use the same host, password and space limit and return the /play path. A
        // configured elsewhere only adds an FSElsewhere over that directory, with a new random
        // UUID on each start.
        if (conf.elsewhere != null) {

            return StellvertreterBuilder.stellvertreter()
                    .host(host)
                    .password(conf.passwd.toCharArray())
                    .spaceControl(conf.spaceLimit)
                    .elsewhere(new FSElsewhere(conf.elsewhere, UUID.randomUUID()))
                    .build()
                    .getPath("/play");
        }
        return StellvertreterBuilder.stellvertreter()
                .host(host)
                .password(conf.passwd.toCharArray())
                .spaceControl(conf.spaceLimit)
                .build()
                .getPath("/play");

    }



    public static Path getCurrentDir() {
        return Paths.get(System.getProperty("user.dir"));
    }

    /**
     * A minlog logger that appends each message plus a newline to file, creating the file if
     * needed. It also prints to standard output while toSTD is true. showLog and onOff set that
     * flag, and toggle flips it and returns the new value.
     */
    public static class TotiLogger extends Log.Logger {

        private final Path file;
        private boolean toSTD = true;

        public TotiLogger(Path file) {
            this.file = file;
        }

        public void showLog( boolean on )
        {
            toSTD = on;
        }

        @Override
        protected void print(String message) {
            if ( toSTD ) {
                super.print(message);
            }
            Filess.write(file, Strings.getBytes(message + "\n"), StandardOpenOption.APPEND, StandardOpenOption.WRITE, StandardOpenOption.CREATE);
        }

        public boolean toggle()
        {
            toSTD = !toSTD;

            return toSTD;
        }

        public void onOff( boolean on )
        {
            toSTD = on;
        }
    }

    @SuppressFBWarnings
    public void repl() {

        Path pwd = root;

        while ( true ) {
            String cmd = console.readLine();

            // The end of the input (Ctrl-D) leaves like exit.
            if ( cmd == null || cmd.equals("exit") ) {
                Out.println("stopping and leaving\nbye");
                System.exit(0);
            }

            if ( cmd.equals("log") ) {
                // Log.INFO is true while the level is INFO or more verbose, so this switches
                // between INFO and NONE. The next line reads the flag after the change and so
                // reports the new state.
                Log.set(Log.INFO ? Log.LEVEL_NONE : Log.LEVEL_INFO);
                Out.println("console logging " + (Log.INFO ? "on" : "off"));
                continue;
            }

            if ( cmd.equals("pwd") ) {
                Out.println(pwd);
                continue;
            }

            if ( cmd.equals("ls") ) {
                // Each entry prints with its basic attributes. An IOException from the listing, or
                // from one entry's attributes, ends the listing with an error line.
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(pwd))  {
                    for ( Path kid : stream ) {
                        Out.println(kid);
                        BasicFileAttributes bfa = Files.readAttributes(kid, BasicFileAttributes.class);
                        Out.println("  " + bfa);
                    }
                } catch (IOException e) {
                    Out.println("[error] cannot list: " + e.getMessage());
                }
                continue;
            }

            // The argument resolves against the current directory. toRealPath removes ".." and
            // links, and a missing target is reported and leaves the current directory as it is.
            if ( cmd.startsWith("cd ") ) {
                try {
                    pwd = pwd.resolve(cmd.substring(3)).toRealPath().toAbsolutePath();
                } catch (IOException e) {
                    Out.println("[error] no such directory: " + e.getMessage());
                    continue;
                }
                Out.println(pwd);
                continue;
            }

            // Any other input, including an empty line or a bare "cd", prints the command list.
            Out.println("stellvertreter commands: exit, log, pwd, cd <path>, ls");
        }
    }
}
