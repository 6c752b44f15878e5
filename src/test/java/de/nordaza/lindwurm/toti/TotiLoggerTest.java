/*
 * Checks that Repl.TotiLogger writes messages to its file only while toFile is true, keeps their
 * order, and makes no file while it is off.
 */
package de.nordaza.lindwurm.toti;

import com.esotericsoftware.minlog.Log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TotiLoggerTest {

    @Test
    void writesTheLogFileOnlyWhileFileLoggingIsOn(@TempDir Path host) throws IOException {
        Path file = host.resolve("log");
        Repl.TotiLogger logger = new Repl.TotiLogger(file);
        logger.onOff(false);

        logger.toFile(false);
        // Null category and exception; with file logging off no file may appear.
        logger.log(Log.LEVEL_INFO, null, "not kept", null);
        assertFalse(Files.exists(file));

        logger.toFile(true);
        logger.log(Log.LEVEL_INFO, null, "first", null);
        logger.log(Log.LEVEL_INFO, null, "second", null);
        String log = Files.readString(file);
        // first must be found at all and lie before second.
        assertTrue(log.indexOf("first") < log.indexOf("second") && log.indexOf("first") >= 0, log);
        assertFalse(log.contains("not kept"));
    }
}
