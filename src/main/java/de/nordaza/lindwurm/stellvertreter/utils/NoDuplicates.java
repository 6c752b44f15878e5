/*
 * Marks a host directory as having a started instance by means of a marker file: starting writes
 * it, runs checks whether it exists, and closing deletes it.
 */
package de.nordaza.lindwurm.stellvertreter.utils;

import com.esotericsoftware.minlog.Log;

import de.nordaza.kleinod.text.Strings;
import de.nordaza.unchecked.Filess;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Marker file in the host directory that tells whether an instance has been started there.
 */
public class NoDuplicates {

    static final String STARTED = ".sv.started";

    public static boolean runs( Path host ) {
        return Files.exists( persi( host ) );
    }

    public static void starting( Path host ) {
        Filess.write( persi( host ), Strings.getBytes( "started" ) );
    }

    public static void closing( Path host ) {

        try {
            Files.deleteIfExists( host.resolve( STARTED ) );
        } catch ( IOException e ) {
            // A failed delete is only logged, so the marker stays and later runs calls still
            // return true.
            Log.warn( "stranded " + STARTED );
        }

    }

    private static Path persi( Path host ) {
        return host.resolve( STARTED );
    }

}
