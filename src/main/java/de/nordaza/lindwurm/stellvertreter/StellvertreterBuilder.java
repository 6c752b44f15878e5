/*
 * Collects settings for a stellvertreter file system through chained setters and turns them into
 * an environment map in build, which gets or creates the file system for a URI derived from the
 * host directory. host and clear create their directories as soon as they are called, so
 * configuring a builder already touches the disk before build runs. build needs host to be set;
 * every other setting is optional and goes into the map under a key from StellvertreterConstants.
 */
package de.nordaza.lindwurm.stellvertreter;

import de.nordaza.elsewhere.Elsewhere;
import de.nordaza.kleinod.paths.Pathss;
import de.nordaza.unchecked.Filess;

import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import static de.nordaza.lindwurm.stellvertreter.StellvertreterConstants.ADD_SAVE_WORKER;
import static de.nordaza.lindwurm.stellvertreter.StellvertreterConstants.CLEAR;
import static de.nordaza.lindwurm.stellvertreter.StellvertreterConstants.ELSEWHERE;
import static de.nordaza.lindwurm.stellvertreter.StellvertreterConstants.ELSEWHERE_CONTROLLER;
import static de.nordaza.lindwurm.stellvertreter.StellvertreterConstants.FIND_AND_SAVE_LEFT_OVERS;
import static de.nordaza.lindwurm.stellvertreter.StellvertreterConstants.PASSWORD;
import static de.nordaza.lindwurm.stellvertreter.StellvertreterConstants.SPACE_CONTROL;

public class StellvertreterBuilder {

    private Path host;
    private ElsewhereController elsewhereController;
    private ElsewhereBuilder efsBuilder;

    /**
     * Both switches start on, so a builder that never calls findAndSaveLeftOvers or addSaveWorker
     * passes true for each.
     */
    private boolean findAndSaveLeftOvers = true;
    private boolean addSaveWorker = true;

    private Elsewhere els;
    private char[] passwd;
    private Path clear;
    /**
     * Boxed so that an unset limit stays null and build can leave the space control key out of the
     * environment.
     */
    private Long max;

    public FileSystem build() {
        if ( host == null ) {
            throw new IllegalStateException( "no host" );
        }

        // An unset elsewhere, controller, clear path or password goes in as a null value, which
        // HashMap accepts; only the space limit is skipped when absent.
        Map<String, Object> env = new HashMap<>();
        env.put( ELSEWHERE, els );
        env.put( ELSEWHERE_CONTROLLER, elsewhereController );
        env.put( FIND_AND_SAVE_LEFT_OVERS, findAndSaveLeftOvers );
        env.put( ADD_SAVE_WORKER, addSaveWorker );
        env.put( CLEAR, clear );
        env.put( PASSWORD, passwd );
        if ( max != null ) {
            env.put( SPACE_CONTROL, max );
        }

        return Pathss.getOrCreate( URI.create( "stellvertreter:" + host.toUri() + "!/" ), env );
    }

    public StellvertreterBuilder host( Path host ) {
        this.host = host;
        // The directory is created here, at configuration time, not in build.
        Filess.createDirectories( host );
        return this;
    }

    public StellvertreterBuilder elsewhere( ElsewhereController elsewhereController ) {
        this.elsewhereController = elsewhereController;
        return this;
    }

    public StellvertreterBuilder elsewhere( ElsewhereBuilder efsBuilder ) {
        this.efsBuilder = efsBuilder;
        return this;
    }

    public StellvertreterBuilder elsewhere( Elsewhere elsewhere ) {
        this.els = elsewhere;
        return this;
    }

    /**
     * The array is stored as given and later put into the environment under PASSWORD.
     */
    public StellvertreterBuilder password( char[] passwd ) {
        this.passwd = passwd;
        return this;
    }

    public StellvertreterBuilder clear( Path path ) {
        this.clear = path;
        Filess.createDirectories( path );
        return this;
    }

    public StellvertreterBuilder spaceControl( long max ) {
        this.max = max;
        return this;
    }

    public StellvertreterBuilder findAndSaveLeftOvers( boolean find ) {
        this.findAndSaveLeftOvers = find;
        return this;
    }

    public StellvertreterBuilder addSaveWorker( boolean add ) {
        this.addSaveWorker = add;
        return this;
    }

    /**
     * Entry point for a chain such as stellvertreter().host(p).build().
     */
    public static StellvertreterBuilder stellvertreter() {
        return new StellvertreterBuilder();
    }

}
