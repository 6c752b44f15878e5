package de.nordaza.lindwurm.stellvertreter;

import com.esotericsoftware.minlog.Log;

import de.nordaza.elsewhere.Elsewhere;
import de.nordaza.elsewhere.ElsewhereIO;
import de.nordaza.elsewhere.ElsewhereInfo;
import de.nordaza.elsewhere.ElsewhereRegistry;
import de.nordaza.kleinod.collection.P;
import de.nordaza.unchecked.Filess;
import de.nordaza.unchecked.Unchecked;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Queues changed and deleted local files and pushes them to every registered elsewhere when save
 * runs. Both queues are concurrent deques, so changes can be recorded while a save is draining
 * them.
 */
public class StdElsewhereController implements ElsewhereController {

    Deque<Local2> changedPaths = new ConcurrentLinkedDeque<>();
    Deque<Local2> deleted = new ConcurrentLinkedDeque<>();

    private final ElsewhereIO elsewheres;

    public StdElsewhereController( Path host, ElsewhereRegistry reg ) {
        this.elsewheres = new ElsewhereIO( host, reg );
    }

    @Override
    public void changed( Local2 localFile ) {
        // Keeps at most one pending entry per file, going by Local2 equality. The check and the
        // add are separate steps, so two concurrent callers can still both add it.
        if ( changedPaths.contains( localFile ) ) {
            return;
        }
        changedPaths.add( localFile  );
    }

    @Override
    public void delete( Local2 local ) {
        deleted.add( local );
    }

    // TODO more reasonable scheme would be needed
    @Override
    public void save() {

        // Each pass takes one file. A file saved to some but not all elsewheres goes back to the
        // tail, and the loop goes on while a pass uploads something. A pass that uploaded nothing
        // for a file still missing somewhere, failed, or found the queue empty ends the loop.
        while ( saveContentChange() ) {
        }

        int failed = 0;
        // Only passes that did nothing are counted, so deletions go on until deleteInElsewhere has
        // returned false seven times in total, an empty queue included.
        while ( failed < 7 ) {

            if ( ! deleteInElsewhere() ) {
                failed++;
            }
        }
    }

    @Override
    public void add( Elsewhere elsewhere ) {
        elsewheres.add( elsewhere ); // TODO konstruktor -> parameter
    }

    // TODO fail also if same id was changed many times OptimisticLockingFailureException
    private boolean saveContentChange() {

        Local2 localFile = changedPaths.pollFirst();
        if ( localFile == null ) {
            Log.info( "saving done" );
            return false;
        }

        // With no elsewhere registered nothing can be saved: the file stays queued, and the pass
        // reports no progress.
        if ( elsewheres.getElsewheres().isEmpty() ) {
            changedPaths.addFirst( localFile );
            return false;
        }

        Log.info( "trying to save " + localFile );

        int saved = 0;
        boolean uploaded = false;

        try {

            // saved counts the elsewheres that now hold this version. It is compared with the
            // elsewhere count to decide whether the file is queued again.
            for ( Elsewhere els : elsewheres.getElsewheres() ) {

                Log.info( "   trying to save to elsewhere #" + els.getIdx() );

                // TODO now it gets complicated
                // maybe poisonous entry (always file not found)
                // wenn ein local gelöscht wurde, entsteht immer ein problem
                // die fälle unterscheiden sich nur druch die existenz des metas definieren

                if ( !localFile.exists() ) {
                    saved = 1042;
                    Log.info( "   deleted already" );
                    continue; // done for all els maybe tell elsewhere already
                }

                if ( localFile.isSaved( els ) ) {
                    Log.info( "   saved already" );
                    localFile.isSaved( els ); // just for debugging
                    saved++;
                    continue;
                }

                if ( els.offline() ) {
                    Log.info( "   elsewhere offline" );
                    continue; // todo schedule to try later or better register to daemon
                  }

                // -- wenn im local gelöscht wurde, gab es noch keine änderung
                if ( !localFile.isLocal() ) {
                    if ( !localFile.exists() ) {
                        Log.warn( "   local and meta gone" );
                         saved = 1042; // gelöscht
                        return true;
                    }

                    // todo keep save scheme with all meta as well (put them into save magazine)

                    Log.warn( "   modified file was deleted locally before saving (lost) " + localFile );
                    saved = 1042; // todo silent otherwise reported stale always
                    return true;
                }

                // todo this could be supported
                // save one save ansich und ein save ensure gibt beides
                if ( Files.isDirectory( localFile.getContentPath() ) ) {
                    Log.info( "   changed to dir (should have been caught above)" );
                    saved = 1042;
                    return true;
                }

                try ( InputStream is = Files.newInputStream( localFile.getContentPath() ) ) {

                    FM2 fm = localFile.getFM();
                    // The pair returned by put is recorded, together with the version, on the
                    // local file under this elsewhere's index, so isSaved can skip this elsewhere
                    // later.
                    P<String, Boolean> id = els.put( fm.getId( els.getIdx() ), fm.version, is, fm.size );

                    localFile.saved( fm.version, els.getIdx(), id.i0, id.i1 );
                    saved++;
                    uploaded = true;

                    Log.info( "   saved " + localFile.getContentPath() + " to elsewhere # " + els.getIdx() );

                } catch ( IOException e ) {
                    Log.warn( "   exception ", e );
                    // Rethrown unchecked, so the outer catch queues the file again and ends the
                    // drain loop.
                    throw Unchecked.u( e );
                }
            }
        } catch ( Exception e ) {
            // A failure on one elsewhere skips the remaining ones for this file, and the file goes
            // back to the tail of the queue.
            Log.warn( "   rt exception ", e );
            changedPaths.add( localFile );
            Log.info( "   not saved to all elsewheres" );
            return false;
        }

        // Partly saved files go back to the tail. Elsewheres that already hold this version are
        // skipped next time through isSaved.
        if ( saved < elsewheres.getElsewheres().size() ) {
            changedPaths.add( localFile );
            Log.info( "   not saved to all elsewheres" );
        }

        return saved >= elsewheres.getElsewheres().size() || uploaded; // todo, when is it ok, when not
    }

    private boolean deleteInElsewhere() {

        // Returns false only when nothing is queued, or an elsewhere is offline or fails to remove,
        // which queues the entry again. In save, each counts as a failed pass.
        Local2 local = deleted.pollFirst();
        if ( null == local ) {
            return false;
        }

        // this elsewhere has not seen the deletion
        int notDeleted = 0;
        for ( Elsewhere els : elsewheres.getElsewheres() ) {

            Log.info( "   trying to delete in  to elsewhere #" + els.getIdx() );

            String elseId = local.getId( els );


            // wurde schon gelöscht

            if ( elseId == null ) {
                // A null id means this elsewhere holds no copy, or has already removed it.
                continue;
            }

            if ( els.offline() ) {
                Log.info( "     else offline " );
                notDeleted++;
                deleted.add( local ); // reschedule it
                return false;
            }

            try {
                els.remove( elseId );
            } catch ( RuntimeException e ) {
                Log.warn( "     not removed ", e );
                deleted.add( local ); // reschedule it
                return false;
            }
            Log.info( "     removed " );
            // Recorded for each elsewhere, so a retried deletion skips the elsewheres already
            // done.
            local.justDeletedInElse( els );
        }

        if ( notDeleted == 0 ) {
            // Local metadata is dropped only after every elsewhere that held a copy has removed
            // it.
            local.removeFinally();
        } else {
            deleted.add( local ); // reschedule it
        }

        return true;
    }

    @Override
    public void ensureLocal( Local2 localFile ) {

        if ( !localFile.exists() ) {
            return;  // todo throw
        }

        if ( Files.exists( localFile.getContentPath() ) ) {
            return;
        }

        // Entries of size zero, directories included, have no content to fetch.
        if ( localFile.getSize() == 0 ) { // also directories
            return;
        }

        // its surprising, that we have no local version
        Log.info( "getting local from elsewhere" );

        // todo wenn keiner antwortet, bleibt der muell liegen

        for ( int idx=0; idx < elsewheres.getElsewheres().size(); idx++ ) {
            Elsewhere els = elsewheres.getElsewheres().get( idx );
            if ( els.offline() ) {
                continue;
            }
            // Opening the stream creates or truncates the content file before the download. The
            // first online elsewhere is used, and a failure removes the partial content and aborts
            // without trying the others.
            try ( OutputStream out = Files.newOutputStream( localFile.getContentPath() ) ) {
                els.get( localFile.getId( els ), localFile.getVersion(), out );
                Log.info( "   getting it from " + idx );
                return;
            } catch ( IOException | RuntimeException e ) {
                Filess.deleteIfExists( localFile.getContentPath() );
                throw Unchecked.u( e );
            }
        }
    }

    @Override
    public ElsewhereInfo getElsewhereInfo() {
        // Requires at least one registered elsewhere; otherwise get(0) throws
        // IndexOutOfBoundsException.
        return elsewheres.getElsewheres().get( 0 );
    }

    public List<Elsewhere> getElsewheres() {
        return elsewheres.getElsewheres();
    }
}
