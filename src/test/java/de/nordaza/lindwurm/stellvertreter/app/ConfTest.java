/*
 * Writes one Conf into both .toti.conf and .stellvertreter.conf of a new host and reads it back
 * through the CollectConf of toti and of stellvertreter; a full Conf must come back equal without
 * its password, a cut-off file as the default Conf.
 */
package de.nordaza.lindwurm.stellvertreter.app;

import de.nordaza.lindwurm.stellvertreter.StellvertreterBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

class ConfTest {

    @Test
    void bothProgramsReadTheirConfBackWithoutThePassword(@TempDir Path host) throws IOException {
        StellvertreterBuilder.stellvertreter().host(host).password("a long password".toCharArray()).build().close();
        Conf conf = new Conf();
        conf.passwd = "a long password";
        conf.volume = "vol";
        conf.logToFile = true;
        conf.elsewhere = Paths.get("/elsewhere");
        conf.spaceLimit = 4096;
        // conf.toString() is the file text here, and the same text is what the reads are compared
        // with.
        Files.writeString(host.resolve(".toti.conf"), conf.toString());
        Files.writeString(host.resolve(".stellvertreter.conf"), conf.toString());

        // Fully qualified because this package has a CollectConf of its own.
        for (Conf back : List.of(de.nordaza.lindwurm.toti.CollectConf.existingOrDefault(host).build(), CollectConf.existingOrDefault(host).build())) {
            assertEquals(conf.toString(), back.toString());
            // passwd was set above, yet the toString texts match: since the written text holds no
            // password, toString leaves it out.
            assertNull(back.passwd);
        }
        assertFalse(Files.readString(host.resolve(".toti.conf")).contains(conf.passwd));
        assertFalse(Files.readString(host.resolve(".stellvertreter.conf")).contains(conf.passwd));
    }

    @Test
    void bothProgramsFallBackToDefaultsOnAMalformedConf(@TempDir Path host) throws IOException {
        StellvertreterBuilder.stellvertreter().host(host).password("a long password".toCharArray()).build().close();
        // The JSON stops inside a string.
        Files.writeString(host.resolve(".toti.conf"), "{\"volume\": \"vo");
        Files.writeString(host.resolve(".stellvertreter.conf"), "{\"volume\": \"vo");

        for (Conf back : List.of(de.nordaza.lindwurm.toti.CollectConf.existingOrDefault(host).build(), CollectConf.existingOrDefault(host).build())) {
            assertEquals(new Conf().toString(), back.toString());
        }
    }
}
