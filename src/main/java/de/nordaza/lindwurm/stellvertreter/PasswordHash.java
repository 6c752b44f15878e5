/*
 * Derives a password hash with the SecretKeyFactory kind, iteration count and key size from
 * StellvertreterConstants. hash puts an 8-byte random salt in front of the derived key bytes. same
 * splits that layout, derives again with the stored salt and compares byte by byte, so both sides
 * must use the same settings.
 */
package de.nordaza.lindwurm.stellvertreter;

import com.esotericsoftware.minlog.Log;

import de.nordaza.kleinod.crypt.KeySize;
import de.nordaza.unchecked.Unchecked;

import java.security.SecureRandom;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import static de.nordaza.lindwurm.stellvertreter.StellvertreterConstants.BLOCK_CIPHER;
import static de.nordaza.lindwurm.stellvertreter.StellvertreterConstants.ITERATION_COUNT;
import static de.nordaza.lindwurm.stellvertreter.StellvertreterConstants.KEYFACTORY_KIND;

public class PasswordHash {

    public byte[] hash(char[] passwd) {

        // Fresh salt on each call, so two hashes of one password differ.
        byte[] salt = new SecureRandom().generateSeed( 8 );

        SecretKeyFactory factory = Unchecked.u(() -> SecretKeyFactory.getInstance(KEYFACTORY_KIND));
        KeySpec spec = Unchecked.u(() -> new PBEKeySpec(passwd, salt, ITERATION_COUNT, KeySize.get(BLOCK_CIPHER)));
        SecretKey key = Unchecked.u(() -> factory.generateSecret(spec));
        byte[] encoded = key.getEncoded();

        byte[] ret = new byte[salt.length + encoded.length];

        // first 8 bytes are random, then the spec result

        System.arraycopy( salt, 0, ret,0,8 );
        System.arraycopy( encoded, 0, ret,8, encoded.length );
        return ret;
    }

    /**
     * combined must be at least 8 bytes long, or the first copy throws.
     */
    public static boolean same(byte[] combined, char[] passwd) {

        byte[] salt = new byte[8];
        System.arraycopy( combined, 0, salt,0,8 );

        byte[] prevEncoded = new byte[combined.length - 8];
        System.arraycopy( combined, 8,prevEncoded, 0, combined.length -8 );

        SecretKeyFactory factory = Unchecked.u(() -> SecretKeyFactory.getInstance(KEYFACTORY_KIND));
        KeySpec spec = Unchecked.u(() -> new PBEKeySpec(passwd, salt, ITERATION_COUNT, KeySize.get(BLOCK_CIPHER)));
        SecretKey key = Unchecked.u(() -> factory.generateSecret(spec));
        byte[] encoded = key.getEncoded();

        // A derived length that differs from the stored one is logged and counted as a mismatch.
        if( encoded.length != combined.length - 8 ) {
            Log.warn( "different key sizes, get java unlimited strength" );
            return false;
        }

        for( int idx = 0; idx < combined.length - 8; ++idx ) {
            if( encoded[idx] != prevEncoded[idx] ) {
                return false;
            }
        }

        return true;
    }
}
