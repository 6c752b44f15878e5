/*
 * Maps a guest path to the metadata record that FM2 keeps for a UUID under hostRoot, and wraps
 * each FM2 read or update for that id. Static get resolves a path one parent at a time from the
 * root by matching decrypted child names. It stores each path's id in a static cache, and delete
 * and move remove the entries they affect. A path with no matching child gets a fresh random id,
 * which the cache keeps, so a later createDir or createFileIfNotExists on that path writes its
 * record under that same id.
 */
package de.nordaza.lindwurm.stellvertreter;

import de.nordaza.elsewhere.Elsewhere;
import de.nordaza.lindwurm.eighty.path.EightyPath;
import de.nordaza.lindwurm.stellvertreter.here.SaveState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import static de.nordaza.lindwurm.stellvertreter.StellvertreterConstants.CONTENT_ROOT;

public class Local2 {

    private final UUID id;

    private final KryoProvider kp;
    private final CopyEncrypted copyEncrypted;
    private final Path hostRoot;

    public Local2(UUID id, KryoProvider kp, CopyEncrypted copyEncrypted, Path hostRoot) {
        this.id = id;
        this.kp = kp;
        this.copyEncrypted = copyEncrypted;
        this.hostRoot = hostRoot;
    }

    /**
     * Rebuilds the id from the last five name elements of a content path, joined with '-', which
     * reverses getPath; for example, …/a1b2c3d4/e5f6/0718/293a/4b5c6d7e8f90 gives
     * a1b2c3d4-e5f6-0718-293a-4b5c6d7e8f90. The path needs at least five elements.
     */
    public Local2(Path hostPath, KryoProvider kp, CopyEncrypted copyEncrypted, Path hostRoot) {

        id = UUID.fromString( hostPath.getName( hostPath.getNameCount() - 5 ).toString() + '-'
            + hostPath.getName( hostPath.getNameCount() - 4 ).toString() + '-'
            + hostPath.getName( hostPath.getNameCount() - 3 ).toString() + '-'
            + hostPath.getName( hostPath.getNameCount() - 2 ).toString() + '-'
            + hostPath.getName( hostPath.getNameCount() - 1 ).toString() );
        this.kp = kp;
        this.copyEncrypted = copyEncrypted;
        this.hostRoot = hostRoot;
    }

    public List<UUID> getKids() {
        FM2 fm = FM2.valueOf(kp, hostRoot, id);
        return new ArrayList<>( fm.kids );
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Local2 local2 = (Local2) o;
        return id.equals(local2.id);

    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /**
     * Writes only when no record exists or the record is flagged deleted. It stores the encrypted
     * file name under this id, then links this id into the children of the parent, which is
     * resolved through the cache; path must be the guest path this instance was resolved from.
     */
    public void createFileIfNotExists(EightyPath path) {

        if( !exists() ) {
            Local2 parent = get(kp, copyEncrypted, hostRoot, path.getParent());
            FM2.newFile( kp, hostRoot, id, copyEncrypted.copyEncrypt(path.getFileName().toString()));
            FM2.addChild( kp, hostRoot, parent.id, id );
        }
    }

    public void createDir(EightyPath path) {

        Local2 parent = get(kp, copyEncrypted, hostRoot, path.getParent());

        FM2.newDir( kp, hostRoot, id, copyEncrypted.copyEncrypt( path.getFileName().toString() ) );

        FM2.addChild( kp, hostRoot, parent.id, id );
    }

    public boolean exists() {

        return FM2.exists( hostRoot, id ) && !FM2.valueOf(kp, hostRoot, id).deleted;
    }

    public Path getContentPath() {

        return getPath( hostRoot );
    }

    /**
     * Nests the five '-' groups of the id as directories below root/CONTENT_ROOT, so every record
     * gets its own directory chain.
     */
    public Path getPath( Path root ) {

        Path ret = root.resolve( CONTENT_ROOT );

        for( String part : id.toString().split( "-" ) ) {
            ret = ret.resolve( part );
        }

        return ret;
    }

    public String getClearName() {

        FM2 fm = FM2.valueOf( kp, hostRoot, id );

        return copyEncrypted.copyDecrypt( fm.name );
    }

    public void setTimes( FileTime lastModifiedTime, FileTime lastAccessTime, FileTime createTime ) {

        FM2.setTimes( kp, hostRoot, id,
                lastModifiedTime == null ? 0 : lastModifiedTime.toMillis(),
                lastAccessTime == null ? 0 : lastAccessTime.toMillis(),
                createTime == null ? 0 : createTime.toMillis());
    }

    /**
     * Reads the record once. The availability argument is true for directories or when the content
     * file exists. The saved flag is true when any elsewhere slot is past NEEDS_SAVING, and the
     * consistent flag when any slot is CONSISTENT; an empty saved list makes both false.
     */
    public StellvertreterAttributes getAttributes() {

            FM2 fm = FM2.valueOf(kp, hostRoot, id);


            return new StellvertreterAttributes(id, fm.isDir,

                    FileTime.fromMillis(fm.lastModifiedTime),
                    FileTime.fromMillis(fm.lastAccessTime),
                    FileTime.fromMillis(fm.creationTime),
                    fm.size, fm.pinned, fm.isDir || Files.exists( getContentPath() ), FileTime.fromMillis( 1 ), fm.saved.stream().anyMatch( sstate -> !sstate.equals( SaveState.NEEDS_SAVING ) ) ,
                    fm.saved.stream().anyMatch( sstate -> sstate.equals( SaveState.CONSISTENT ) ),
                    fm.ids
            );
    }

    /**
     * Loads and decrypts every child record and compares names exactly. With no match it returns a
     * new random id that has no record yet.
     */
    private Local2 getChild( String name ) {

        List<UUID> kids = getKids();

        for( UUID kid : kids ) {
            FM2 fm = FM2.valueOf(kp, hostRoot, kid);
            if( copyEncrypted.copyDecrypt(fm.name).equals( name ) ) {
                return new Local2(kid, kp, copyEncrypted, hostRoot);
            }
        }

        return new Local2( UUID.randomUUID(), kp, copyEncrypted, hostRoot );
    }


    /**
     * Static, so one map keyed only by guest path serves all instances; get fills it, and delete
     * and move remove entries.
     */
    private static ConcurrentMap<Path, UUID> idCache = new ConcurrentHashMap<>(  );


    /**
     * A hit builds a wrapper without touching disk. A miss is computed and cached, even an
     * unmatched random id. Since getCalc calls get for the parent, resolving /a/b caches /, /a and
     * /a/b in turn.
     */
    public static Local2 get(KryoProvider kp, CopyEncrypted copyEncrypted, Path hostroot, Path guest) {

        UUID id = idCache.get( guest );

        if( id != null ) {
            return new Local2( id, kp, copyEncrypted, hostroot );
        }

        Local2 ret = getCalc(kp, copyEncrypted, hostroot, guest);

        idCache.put( guest, ret.id );

        return ret;
    }

    /**
     * A path without a parent is the root and maps to the fixed id that ensureRoot creates; any
     * other path first resolves its parent, which is cached along the way.
     */
    public static Local2 getCalc(KryoProvider kp, CopyEncrypted copyEncrypted, Path hostroot, Path guest) {

        if( guest.getParent() == null ) {
            return new Local2( new UUID( 0, 1 ), kp, copyEncrypted, hostroot );
        }

        Local2 ret = get(kp, copyEncrypted, hostroot, guest.getParent());
        ret = ret.getChild( guest.getFileName().toString());

        return ret;
    }

    public static void ensureRoot(KryoProvider kp, CopyEncrypted copyEncrypted, Path hostroot) {

        UUID rootID = new UUID( 0, 1 );

        FM2.ensure( kp, hostroot, rootID, copyEncrypted.copyEncrypt(""));
    }

    /**
     * The cache entry is removed after FM2.delete, so a later get searches the parent again
     * instead of reusing the old id.
     */
    public static void delete(KryoProvider kp, CopyEncrypted copyEncrypted, Path hostroot, Path path) {

        Local2 parent = get(kp, copyEncrypted, hostroot, path.getParent());
        Local2 child = get(kp, copyEncrypted, hostroot, path);

        FM2.delete( kp, hostroot, parent.id, child.id );

        idCache.remove( path );
    }

    /**
     * Moving a directory clears the whole cache, because every cached descendant path is now
     * stale; moving a file only drops the source and target entries. FM2 then relinks the record
     * under the encrypted target name.
     */
    public static void move(KryoProvider kryoProvider, CopyEncrypted copyEncrypted, Path hostRoot, Local2 srcParent, Local2 src, Local2 tgtParent, Path source, Path target) {

        FM2 fm = FM2.valueOf( kryoProvider, hostRoot, src.id );

        if( fm.isDir ) {
            idCache.clear();
        } else {
            idCache.remove(source);
            idCache.remove(target);
        }

        FM2.move( kryoProvider, hostRoot, srcParent.id, src.id, tgtParent.id, copyEncrypted.copyEncrypt(target.getFileName().toString()));
    }

    public List<String> getIds() {

        return FM2.valueOf( kp, hostRoot, id ).ids;
    }

    public void setWritten( long size ) {

        FM2.setWritten( kp, hostRoot, id, size );
    }

    public void setRead() {

        FM2.setRead( kp, hostRoot, id );
    }

    /**
     * False when the elsewhere index lies past the end of the list or that slot is NEEDS_SAVING; a
     * RuntimeException while loading is printed and also counts as not saved.
     */
    public boolean isSaved(Elsewhere els) {

        try {
            FM2 fm = FM2.valueOf(kp, hostRoot, id);
            List<SaveState> saves = fm.saved;
            return (els.getIdx() < saves.size()) && !saves.get(els.getIdx()).equals(SaveState.NEEDS_SAVING);
        } catch( RuntimeException e ) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * True only for an existing record that is flagged deleted and still holds a remote id at this
     * index.
     */
    public boolean needElsewhereDeletion(Elsewhere els) {

        if( !FM2.exists( hostRoot, id ) ) {
            return false;
        }

        try {
            FM2 fm = FM2.valueOf(kp, hostRoot, id);

            if (!fm.deleted) {
                return false;
            }

            if (fm.getId(els.getIdx()) != null) {
                return true;
            }

            return false;
        } catch( RuntimeException e ) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean isConsistentlyDeletedInAll() {

        FM2 fm = FM2.valueOf( kp, hostRoot, id );

        return fm.deletedInAll();
    }

    /**
     * An empty list gives false, because allMatch alone would be true for an empty stream.
     */
    public boolean isSavedToAll() {

        List<SaveState> saved = FM2.valueOf( kp, hostRoot, id ).saved;

        return (saved.size() > 0) && saved.stream().allMatch( sstate -> !sstate.equals( SaveState.NEEDS_SAVING ) );
    }

    public boolean isLocal() {

        return Files.exists( getContentPath() );
    }

    /**
     * Null when the list is too short, e.g. index 2 with two ids.
     */
    public String getId(Elsewhere els) {

        List<String> ids = getIds();

        if( ids.size() <= els.getIdx() ) {
            return null;
        }

        return ids.get( els.getIdx() );
    }

    public String getId(int idx) {

        List<String> ids = getIds();

        if( ids.size() <= idx ) {
            return null;
        }

        return ids.get( idx );
    }
    public FM2 getFM() {

        return FM2.valueOf( kp, hostRoot, id );
    }

    public void saved(long version, int idx, String elseId, Boolean consistent) {

        FM2.justSaved( kp, hostRoot, id, version, idx, elseId, consistent );
    }

    @Override
    public String toString() {
        return "Local2{" +
                id +
                '}';
    }

    public void justDeletedInElse(Elsewhere els) {

        FM2.deletedInElse( kp, hostRoot, id, els.getIdx() );
    }

    public void removeFinally() {

        FM2.removeFinally( kp, hostRoot, id );
    }

    public boolean isPurgable() {

        FM2 fm = FM2.valueOf( kp, hostRoot, id );
        return !fm.isDir && fm.saved.stream().anyMatch( sstate -> sstate.equals( SaveState.CONSISTENT ) );
    }

    public long getSize() {

        return FM2.valueOf( kp, hostRoot, id ).size;
    }

    public long getVersion() {

        return FM2.valueOf( kp, hostRoot, id ).version;
    }
}
