/*
 * Keeps a queue of files to store and a queue of files to remove at one Elsewhere, and drains both
 * on its own thread. Event callbacks enqueue a file only when its record says work is pending for
 * this elsewhere's index. Each worker round tries one save and one removal. A false result from
 * either means idle or failed and makes the thread pause; failures and offline cases are requeued
 * at the tail.
 */
package de.nordaza.lindwurm.stellvertreter;

import com.esotericsoftware.minlog.Log;

import de.nordaza.elsewhere.Elsewhere;
import de.nordaza.elsewhere.NoElsewhereException;
import de.nordaza.kleinod.collection.P;
import de.nordaza.lindwurm.eighty.close.InformativeClosable;
import de.nordaza.unchecked.Unchecked;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

public class NewElsewhereController implements LocalEventListener, InformativeClosable {

    private final EventHub eventHub;
    /**
     * May hold the same file more than once; the isSaved check in once skips later copies.
     */
    private final Deque<Local2> changedPaths = new ConcurrentLinkedDeque<>();
    private final Deque<Local2> deleted = new ConcurrentLinkedDeque<>();
    private final Elsewhere elsewhere;
    private volatile boolean open = true;

    /**
     * The worker thread starts here, so no separate go call is needed.
     */
    public NewElsewhereController( EventHub eventHub, Elsewhere elsewhere ) {
        this.eventHub = eventHub;
        this.elsewhere = elsewhere;
        go();
    }

    @Override
    public void contentModified( Local2 file ) {

        if( !file.isSaved( elsewhere ) ) {
            changedPaths.add( file );
        }
    }

    @Override
    public void deleted( Local2 file ) {

        if( file.needElsewhereDeletion( elsewhere ) ) {
            deleted.add( file );
        }
    }

    @Override
    public void saved( Local2 file ) {

    }

    @Override
    public void accessed( Local2 file ) {

    }

    public void go() {

        Log.info("save worker started for elsewhere ..");
        new Thread( () -> {

            // notDone stays true when either step did work, so the next round starts at once; only
            // a round with nothing done sleeps 5 s. After NoElsewhereException it keeps its
            // initial true, so only the 20 s pause applies.
            while( open ) {

                boolean notDone = true;

                try {
                    try {

                        notDone = once();
                        notDone |= oneDelete();

                    } catch ( NoElsewhereException e ) {
                        Log.info("waiting to try saving again");
                        Thread.sleep( 20000 );
                    } catch ( Exception ep ) {
                        Log.warn("caught something", ep);
                    }

                    if( !notDone ) {
                        Log.info("regular waiting to try saving again");
                        Thread.sleep( 5000 );
                    }

                } catch( InterruptedException e ) {
                    // erlaubt, kommt auch vor
                }
            }
        } ).start();
    }

    public boolean once() {

        // An empty queue returns false, which lets the worker sleep.
        Local2 local = changedPaths.pollFirst();
        if( local == null ) {
            Log.info("saving done");
            return false;
        }

        try {

            if( !local.exists() ) {
                Log.info( "   deleted already " + local );
                return true;
            }

            if( local.isSaved( elsewhere ) ) {
                Log.info( "   saved already "+local );
                return true;
            }

            // Requeued and false, so the worker waits before it polls again.
            if( elsewhere.offline() ) {
                Log.info( "   elsewhere offline " + elsewhere);
                changedPaths.add( local );
                return false;
            }

            // TODO branch for directories

            if( local.getAttributes().isDirectory() ) {
                // Directories leave the queue without any remote write.
                Log.info( "   dirs, not saved (yet)" + local );
                return true;
            }

            // Requeued but reported as work done, so the loop moves on at once.
            if( !Files.exists( local.getContentPath() ) ) {
                Log.info( "   file locally gone ?? " + local );
                changedPaths.add( local );
                return true;
            }

            FM2 fm = local.getFM();

            // put is remote
            P<String, Boolean> id;
            // put receives the id already recorded for this index, which may be null, plus the
            // version and size. Its pair gives the remote id and the consistency flag, which
            // local.saved records.
            try(InputStream is = Files.newInputStream(local.getContentPath())) {
                id = elsewhere.put( fm.getId(elsewhere.getIdx()), fm.version, is, fm.size );
            } catch (IOException e) {
                Log.warn( "   exception ", e );
                throw Unchecked.u(e);
            }

            // TODO check rollbacks

            local.saved(fm.version, elsewhere.getIdx(), id.i0, id.i1);

            Log.info("   saved "+local.getContentPath() + " to elsewhere # " + elsewhere.getIdx());

            // Listeners hear of the save only after the record has been updated.
            eventHub.saved( local );

            return true;
        } catch( Exception e ) {
            Log.warn( "   rt exception ", e );
            // Any failure, including an IOException rethrown unchecked, requeues the file and
            // pauses the worker.
            changedPaths.add( local );
            return false;
        }
    }

    public boolean oneDelete() {

        Local2 local = deleted.pollFirst();
        if( local == null ) {
            return false;
        }

        if( local.exists() ) {
            // just been undeleted or moved away/into
            return true;
        }

        if( elsewhere.offline() ) {
            deleted.add( local );
            return false;
        }

        // Checked again because the record may have changed while queued; with no remote id left,
        // the entry is just dropped.
        if( local.needElsewhereDeletion( elsewhere )) {
            try {
                elsewhere.remove( local.getId( elsewhere ) );
            } catch( Exception e ) {
                Log.warn( "   rt exception ", e );
                // Requeued at the tail, like a failed save, and the worker pauses.
                deleted.add( local );
                return false;
            }
            // Recorded only after the remote removal succeeded.
            local.justDeletedInElse( elsewhere );
            Log.info( "   deleted " + local );
        }

        return true;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void close() throws IOException {
        // The thread stops after its current round, including any sleep under way.
        open = false;
    }
}
