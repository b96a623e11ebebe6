/*
 * Runs kano.zip.Unzip in a child JVM inside a temporary directory and checks its exit status and
 * the files it writes. Entries unpack into update/newversion, the zip's path without ".zip". An
 * entry whose path starts with "../" is not written outside that directory. A missing zip or no
 * argument ends the program with status 1.
 */
package kano.proxy.agent;

import static org.junit.Assert.*;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/** kano.zip.Unzip, run as a program on the downloaded update. */
public class UnzipTest {
    static int unzip(Path dir, String... args) throws Exception {
        // Only the main classes are on the classpath. inheritIO sends the child's output to the
        // test's console, and the exit status is returned.
        List<String> cmd = new ArrayList<>(List.of("java", "-cp", Harness.BASE.resolve("target/classes").toString(), "kano.zip.Unzip"));
        cmd.addAll(List.of(args));
        return new ProcessBuilder(cmd).directory(dir.toFile()).inheritIO().start().waitFor();
    }

    @Test
    public void job17_unpacksTheUpdateAndSkipsEntriesOutsideIt() throws Exception {
        Path dir = Files.createTempDirectory("unzip");
        Files.createDirectories(dir.resolve("update"));
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dir.resolve("update/newversion.zip").toFile()))) {
            for (String name : new String[] {"lib/agent.txt", "../escaped.txt"}) {
                zip.putNextEntry(new ZipEntry(name));
                // Each entry holds its own name, so what is extracted can be matched to its entry.
                zip.write(name.getBytes());
            }
        }
        assertEquals(0, unzip(dir, "update/newversion.zip"));
        assertEquals("lib/agent.txt", Files.readString(dir.resolve("update/newversion/lib/agent.txt")));
        // "../escaped.txt" under update/newversion would resolve to update/escaped.txt.
        assertFalse(Files.exists(dir.resolve("update/escaped.txt")));

        assertEquals("missing file", 1, unzip(dir, "update/none.zip"));
        assertEquals("no argument", 1, unzip(dir));
    }
}
