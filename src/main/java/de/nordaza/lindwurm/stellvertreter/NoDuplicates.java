/*
 * Uses a STARTED marker file in the host directory to tell whether an instance runs: starting
 * writes it, runs checks for it, and closing deletes it and only logs a warning if that fails.
 */
package de.nordaza.lindwurm.stellvertreter;

import com.esotericsoftware.minlog.Log;

import de.nordaza.kleinod.text.Strings;
import de.nordaza.unchecked.Filess;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static de.nordaza.lindwurm.stellvertreter.StellvertreterConstants.STARTED;

public class NoDuplicates {

    public static boolean runs( Path host ) {

        return Files.exists( persi(host) );
    }
    public static void starting(Path host) {

        Filess.write( persi(host), Strings.getBytes("started") );
    }

    public static void closing( Path host ) {

        try {
            Files.deleteIfExists( host.resolve( STARTED ) );
        } catch (IOException e) {
            Log.warn( "stranded .sv.started" );
        }
    }

    private static Path persi(Path host) {

        return host.resolve( STARTED );
    }
}
