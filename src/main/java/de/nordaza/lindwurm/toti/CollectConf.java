/*
 * Builds a host directory's settings from console prompts and saves them to ".toti.conf" inside
 * that host. existingOrDefault decides whether the directory is already a host and loads any saved
 * settings to use as defaults. getUserInput then fills the shared Conf field by field, and build
 * writes that Conf back and returns it, so the three calls must run in that order. Each prompt
 * repeats until its input is accepted, and most keep the shown default when the line is empty.
 */
package de.nordaza.lindwurm.toti;

import com.esotericsoftware.minlog.Log;

import de.nordaza.kleinod.text.Strings;
import de.nordaza.lindwurm.stellvertreter.PasswordHash;
import de.nordaza.lindwurm.stellvertreter.Stellvertreter;
import de.nordaza.lindwurm.stellvertreter.app.Conf;
import de.nordaza.unchecked.Filess;
import de.nordaza.unchecked.Unchecked;

import java.io.Console;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import static de.nordaza.lindwurm.stellvertreter.StellvertreterConstants.PASSWORD_FILE;

public class CollectConf {

	final private Conf conf;
	/**
	 * True whenever Stellvertreter.isHost accepts the directory, even if its conf file is missing
	 * or unreadable. It decides between checking and choosing a password, and whether elsewhere is
	 * asked for or kept from the saved conf.
	 */
	final private boolean existing;
	/**
	 * System.console() returns null when the JVM has no interactive console; every prompt reads
	 * through this field.
	 */
	final private Console console = System.console();
	final private Path host;

	private CollectConf( Conf conf, boolean existing, Path host ) {

		this.conf = conf;
		this.existing = existing;
		this.host = host;
	}

	/**
	 * There are three outcomes: a non-host gets a fresh Conf with existing false, a host without a
	 * readable, parseable conf gets a fresh Conf with existing true, and otherwise the parsed Conf
	 * is used. A corrupt file is only logged, and its values are lost once build overwrites it.
	 */
	public static CollectConf existingOrDefault( final Path host ) {

		if ( !Stellvertreter.isHost( host ) )
			return new CollectConf( new Conf(), false, host );

		final Path confFile = getIcebergConfPath( host );
		if ( !Files.exists( confFile ) )
			return new CollectConf( new Conf(), true, host );

		try {
			final String content = Strings.newString( Files.readAllBytes( confFile ) );
			final JSONObject jsonObject = new JSONObject( content );
			return new CollectConf( Conf.valueOf( jsonObject ), true, host );
		} catch ( final IOException | JSONException e ) {
			Log.warn( "toti conf corrupt", e );
			return new CollectConf( new Conf(), true, host );
		}
	}

	private static Path getIcebergConfPath( final Path host ) {
		return host.resolve( ".toti.conf" );
	}

	/**
	 * A directory that is not yet a host must be empty, otherwise the process exits with status 1,
	 * so a new host is only created in an empty directory.
	 */
	public CollectConf getUserInput() {

		if ( existing )
			System.out.println( "opening an existing iceberg" );
		else if ( !isEmpty( host ) ) {
			System.out.println( "[error] not an existing host but in use for other purpose (not empty)" );
			System.exit( 1 );
		} else
			System.out.println( "creating a new iceberg ..." );

		conf.passwd = getPasswd();
		conf.volume = getVolume();
		conf.logToConsole = getLogToConsole();
		conf.logToFile = getBoolean( "log to file", conf.logToFile );

		if ( !existing ) { // else inherited
			conf.elsewhere = getElseWhere();
		}

		// For a new host this relies on conf.elsewhere, which was set just above, so the two steps
		// must stay in this order.
		conf.spaceLimit = getSpaceLimit();
		return this;
	}

	/**
	 * The limit is only asked for when an elsewhere is configured; otherwise it is -1. An existing
	 * host counts as having one if it has a child whose name starts with ".elsewhere". Input that
	 * Long.valueOf rejects, such as "10GB", prompts again.
	 */
	private long getSpaceLimit() {

		if ( existing ) {
			if ( !hasElsewheres( host ) )
				return -1;
		} else {
			if ( conf.elsewhere == null )
				return -1;

		}

		while ( true ) {
			final String space = console.readLine( "max local space [" + conf.spaceLimit + "]> " );
			if ( space.length() == 0 )
				return conf.spaceLimit;
			try {
				return Long.valueOf( space );
			} catch ( final NumberFormatException e ) {
				System.out.println( "a long please" );
			}
		}
	}

	private Path getElseWhere() {

		while ( true ) {
			final String el = console.readLine( "Elsewhere [none]> " );
			if ( el.length() == 0 )
				return null;

			final Path els = Paths.get( el );
			// The target must exist, be a directory and have no entries; a file or a non-empty
			// directory prompts again.
			if ( Files.exists( els ) && Files.isDirectory( els ) && isEmpty( els ) )
				return els;

			System.out.println( "else must be an existing empty dir" );
		}
	}

	private boolean getLogToConsole() {

		return getBoolean( "log to console", conf.logToConsole );
	}

	private boolean getBoolean( final String message, final boolean dflt ) {

		while ( true ) {
			final String l = console.readLine( message + "[" + ( dflt ? "Yn]" : "yN]> " ) );
			if ( l.length() <= 0 )
				return dflt;

			// Only exact lowercase "y" and "n" are matched, so "Y" or "yes" prompts again.
			if ( l.equals( "y" ) )
				return true;
			if ( l.equals( "n" ) )
				return false;

			System.out.println( "'y' or 'n' or enter" );
		}
	}

	/**
	 * The default is the stored volume, or else the host's last path element (host /data/ice gives
	 * "ice"). A name is refused while /Volumes/<name> exists, because Repl creates and mounts that
	 * path; after a refusal, the refused name becomes the shown default.
	 */
	private String getVolume() {

		String vol = conf.volume;
		if ( conf.volume == null )
			vol = host.getFileName().toString();

		while ( true ) {
			final String v = console.readLine( "volume [" + vol + "]> " );
			if ( v.length() > 0 )
				vol = v;

			if ( !Files.exists( Paths.get( "/Volumes/" + vol ) ) )
				return vol;

			System.out.println( "[error] volume in use choose an other" );
		}
	}

	private String getPasswd() {

		if ( existing )
			return getExistingPassword();
		else
			return getNewPassword();
	}

	/**
	 * The length rule (at least 10 characters) is checked before the confirmation, and a mismatch
	 * starts again from the first prompt.
	 */
	private String getNewPassword() {

		String passwd = "";

		do {
			do {

				passwd = new String( console.readPassword( "choose password> " ) );

				if ( passwd.length() < 10 )
					System.out.println( "password too short (<10)" );
				else
					break;

			} while ( true );

			final String passwd2 = new String( console.readPassword( "repeat         > " ) );

			if ( passwd.equals( passwd2 ) )
				break;

			System.out.println( "[ERROR] passwords not equal. Try again" );
		} while ( true );

		return passwd;
	}

	/**
	 * The password is checked against the hash stored in PASSWORD_FILE. If that file is absent,
	 * the password is accepted without any check after a warning.
	 */
	private String getExistingPassword() {

		while ( true ) {
			final String passwd = new String( console.readPassword( "Passwd: " ) );

			if ( !Files.exists( host.resolve( PASSWORD_FILE ) ) ) {
				System.out.printf( "[WARN] not possible to validate password. Lets hope its correct." );
				return passwd;
			}

			if ( new PasswordHash().same( Filess.readAllBytes( host.resolve( PASSWORD_FILE ) ), passwd.toCharArray() ) )
				return passwd;

			System.out.println( "[ERROR] wrong password. Try again" );
		}
	}

	/**
	 * Overwrites .toti.conf with conf.toString(); call it only after getUserInput has filled the
	 * conf.
	 */
	public Conf build() {

		Filess.write( getIcebergConfPath( host ), Strings.getBytes( conf.toString() ) );

		return conf;
	}

	/**
	 * Only the first entry is requested, so this is cheap for large directories. IOException is
	 * rethrown unchecked via Unchecked.u.
	 */
	private static boolean isEmpty( final Path dir ) {
		try ( final DirectoryStream<Path> ds = Files.newDirectoryStream( dir ) ) {
			final Iterator<Path> iterator = ds.iterator();
			if ( !iterator.hasNext() )
				return true;

			return false;
		} catch ( final IOException e ) {
			throw Unchecked.u( e );
		}
	}

	/**
	 * Looks only at direct children of dir, not at subdirectories.
	 */
	private static boolean hasElsewheres( final Path dir ) {
		try ( final DirectoryStream<Path> ds = Files.newDirectoryStream( dir ) ) {
			for ( final Path kid : ds ) {
				if ( kid.getFileName().toString().startsWith( ".elsewhere" ) )
					return true;
			}
			return false;
		} catch ( final IOException e ) {
			throw Unchecked.u( e );
		}
	}

}
