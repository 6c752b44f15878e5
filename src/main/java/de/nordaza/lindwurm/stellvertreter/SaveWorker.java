/*
 * Runs a background thread that calls ElsewhereController.save in a loop until closed, with a 5 s
 * pause after each round. go must be called to start it.
 */
package de.nordaza.lindwurm.stellvertreter;

import com.esotericsoftware.minlog.Log;

import de.nordaza.elsewhere.NoElsewhereException;
import de.nordaza.lindwurm.eighty.close.InformativeClosable;

import java.io.IOException;
import java.util.logging.Logger;

public class SaveWorker implements InformativeClosable {

    private static final Logger LOG = Logger.getLogger( SaveWorker.class.getName() );
    private final ElsewhereController elsewhereController;
    private volatile boolean open = true;

    public SaveWorker( ElsewhereController elsewhereController ) {

        this.elsewhereController = elsewhereController;
    }

    public void go() {

        Log.info("save worker started");
        new Thread( () -> {

            while( open ) {

                try {

                    try {
                        Log.info("saving ... ");
                        elsewhereController.save();
                    } catch ( NoElsewhereException e ) {
                        Log.info("waiting to try saving again");
                        // After NoElsewhereException the thread waits these 20 s and then the
                        // regular 5 s, 25 s in all.
                        Thread.sleep( 20000 );
                    }

                    Log.info("regular waiting to try saving again");
                    Thread.sleep(5000);
                } catch( InterruptedException e ) {
                    // erlaubt, kommt auch vor
                }
            }
        } ).start();
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void close() throws IOException {
        // Takes effect once the current save or sleep returns, because the thread is not
        // interrupted.
        open = false;
    }
}
