package de.nordaza.lindwurm.stellvertreter;

import java.nio.file.Files;
import java.nio.file.Path;

import static de.nordaza.lindwurm.stellvertreter.StellvertreterConstants.SALT_FILE;

// entweder os weiterleitung (standard), hadoop, uri zu befehl
public class Stellvertreter {

    private Stellvertreter() {
    }

    /**
     * A directory counts as a host once it contains the salt file.
     */
    public static boolean isHost( Path path ) {
        return Files.exists( path.resolve( SALT_FILE ) );
    }

    
}
