/*
 * Starts a session from the working directory, which must be an existing directory not already
 * running StellvertreterFS. After collecting settings through CollectConf, it builds a
 * Stellvertreter file system, possibly backed by an elsewhere directory. The "/play" path of that
 * file system is served over WebDAV on a free local port, then mounted with mount_webdav at
 * /Volumes/<volume>. Shutdown hooks stop the server and unmount the volume. TotiLogger sends
 * minlog output to the console and to the host's "log" file.
 */
package de.nordaza.lindwurm.toti;

import com.esotericsoftware.minlog.Log;

import de.nordaza.elsewhere.FSElsewhere;
import de.nordaza.kleinod.collection.P;
import de.nordaza.kleinod.text.Strings;
import de.nordaza.lindwurm.niodav.NioDavServer;
import de.nordaza.lindwurm.stellvertreter.StellvertreterBuilder;
import de.nordaza.lindwurm.stellvertreter.app.Conf;
import de.nordaza.lindwurm.stellvertreter.fs.StellvertreterFS;
import de.nordaza.unchecked.Filess;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.function.BiFunction;
import java.util.function.Supplier;

public class Repl {
	
	public static void main(String[] args) {
	
		Path host = getCurrentDir();
		TotiLogger logger = new TotiLogger(host.resolve("log"));
		Log.setLogger(logger);
		
		System.out.println("Welcome to Iceberg 0.3");
		System.out.println("you are here: " + host); 
		
		if (!Files.exists(host) || !Files.isDirectory(host)) {
			System.out.println("current dir must be an existing directory");
			System.exit(1);
		}
		
		if (StellvertreterFS.running(host)) {
			System.out.println("current host is in use");
			System.exit(1);
		}
	
		Conf conf = CollectConf.existingOrDefault(host).
				getUserInput().
				build();
	
		// The user's logging choices take effect only here; until then TotiLogger echoes to the
		// console and appends to the file.
		logger.onOff(conf.logToConsole);
		logger.toFile(conf.logToFile);
		
		// conf -> stellvertreter
		Path root = getStellvertreterRoot(host, conf);
		
		// The server is started before the mount, so mount_webdav finds it listening on the chosen
		// port.
		NioDavServer server = getAndStartServer(root);
		
		Filess.createDirectory(Paths.get("/Volumes/" + conf.volume));
		mount(conf, server.getPort());
		
		// Java runs shutdown hooks concurrently in unspecified order, so this unmount is not
		// ordered against server.stop.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> umount(conf)));
	}

	private static NioDavServer getAndStartServer(Path root) {
		// Ports are tried upward from 12000 until one refuses a local connection; for example, if
		// 12000 answers and 12001 refuses, 12001 is used.
		int port = 12000;
		
		while ( true ) {
			if ( available(port))
				break;
			port++;
		}
		
		NioDavServer server = new NioDavServer( root, port ).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		return server;
	}

	private static Path getStellvertreterRoot(Path host, Conf conf) {
	
		// Both branches build the same way; this one also attaches an FSElsewhere on the
		// configured directory. A spaceLimit of -1, used when no elsewhere exists, is passed
		// through unchanged.
		if (conf.elsewhere != null)
			return StellvertreterBuilder.stellvertreter().host(host).password(conf.passwd.toCharArray()).
					spaceControl(conf.spaceLimit).
					elsewhere(new FSElsewhere(conf.elsewhere)).
					build().getPath("/play");
		
		return StellvertreterBuilder.stellvertreter().host(host).password(conf.passwd.toCharArray()).spaceControl(conf.spaceLimit).build().getPath("/play");
	}

	public static Path getCurrentDir() {
		return Paths.get(System.getProperty("user.dir"));
	}

	/**
	 * Any IOException, not only a refused connection, makes the port count as available.
	 */
	private static boolean available(int port) {
		try (Socket ignored = new Socket("localhost", port)) {
			return false;
		} catch (IOException ignored) {
			return true;
		}
	}

	/**
	 * While toFile is on, print appends each message to the log file, creating it if needed. toSTD
	 * controls the console echo.
	 */
	public static class TotiLogger extends Log.Logger {
	
		private final Path file;
		private boolean toSTD = true;
		
		private boolean toFile = true;
		
		public TotiLogger(Path file) {
		
			this.file = file;
	}

		public void showLog(boolean on) {
			toSTD = on;
		}
		
		@Override
		protected void print(String message) {
			
			if (toSTD)
				super.print(message);
			if (toFile)
				Filess.write(file, Strings.getBytes(message+"\n"), StandardOpenOption.APPEND,StandardOpenOption.WRITE,StandardOpenOption.CREATE );
		}
		
		/**
		 * Flips only the console echo and returns its new state; the file setting is untouched.
		 */
		public boolean toggle() {
			toSTD = !toSTD;
			return toSTD;
		}
		public void onOff(boolean on) {
			toSTD = on;
		}
		public void toFile(boolean on) {
			toFile = on;
		}
	}
	
	/**
	 * Takes the pair from the supplier and passes its i0 and i1 parts as the two arguments of
	 * bound.
	 */
	public static <B, C, D> D with(Supplier<P<B,C>> fct, BiFunction<B, C, D> bound) {
		P<B, C> ret = fct.get();
		
		return bound.apply(ret.i0, ret.i1);
	}
	
	private static void mount(Conf conf, int port) {
	
		try {
			// exec starts the process without waiting for it; only a failure to start it is
			// reported, as a stack trace.
			Runtime.getRuntime().exec(new String[] {"mount_webdav","-v", conf.volume, "http://localhost:"+port, "/Volumes/"+conf.volume});
		} catch ( IOException e ) {
			e.printStackTrace();
		}
	}
	
	private static void umount(Conf conf) {
	
		try {
			Runtime.getRuntime().exec(new String[] {"umount", "/Volumes/"+conf.volume});
		} catch ( IOException e ) {
			e.printStackTrace();
		}
	}
	
}
