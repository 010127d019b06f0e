package org.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// The scan and the uploads, begun behind the licence check, against the stand-ins of stubs/
class ScanTest {
    private static final Path UPLOADS = Path.of("uploads").toAbsolutePath();
    private static Process server;

    @BeforeAll
    static void startServer() throws Exception {
        server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                Path.of(System.getProperty("basedir"), "stubs", "UploadServer.java").toString(), "8080", UPLOADS.toString())
                .redirectErrorStream(true).redirectOutput(new File("upload-server.log")).start();
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", 8080)) {
                return;
            } catch (IOException e) {
                Thread.sleep(200);
            }
        }
    }

    @AfterAll
    static void stopServer() {
        server.destroy();
    }

    @Test
    void scanKillsAToolWithAKnownIconAndUploadsASnapshot() throws Exception {
        String exePath = ProcessInspectorTest.resource("go-blank.exe").toString();
        Process tool = new ProcessBuilder("bash", "-c", "exec -a " + exePath + " sleep 600").start();
        try {
            while (!Files.readString(Path.of("/proc", tool.pid() + "", "cmdline")).startsWith(exePath)) {
                Thread.sleep(50);
            }

            ProcessInspector.identifyAndKill();

            assertTrue(tool.waitFor(10, TimeUnit.SECONDS));
            assertTrue(Pattern.compile("Saved snapshot .*/-\\d+\\.png").matcher(Files.readString(Path.of("upload-server.log"))).find());
        } finally {
            tool.destroyForcibly();
        }
    }

    @Test
    void checkForSuspectProcessHitsOnlyABlankIconOfAComparedSize() throws Exception {
        assertTrue(checkLeavingNoIcons("go-blank.exe"));
        assertFalse(checkLeavingNoIcons("escript.exe"));
        assertFalse(checkLeavingNoIcons("go-coloured.exe"));
        // A blank and a coloured icon under the same names, in both orders: a hit whatever the folder lists last
        assertTrue(checkLeavingNoIcons("blank-first/go.exe"));
        assertTrue(checkLeavingNoIcons("coloured-first/go.exe"));
    }

    private static boolean checkLeavingNoIcons(String exe) throws Exception {
        boolean hit = ProcessInspector.checkForSuspectProcess(1, ProcessInspectorTest.resource(exe).toString());
        assertEquals(0, new File(".\\starter\\ifiles").list().length);
        return hit;
    }

    @Test
    void processListUploadListsThisJvm() throws Exception {
        Pattern thisJvm = Pattern.compile("(?m)\\s" + ProcessHandle.current().pid() + "\\s*$");

        ProcessUploader.triggerProcessUploader("127.0.0.1", "p1");

        for (int i = 0; i < 100 && !uploaded(UPLOADS.resolve("p1"), thisJvm); i++) {
            Thread.sleep(200);
        }
        assertTrue(uploaded(UPLOADS.resolve("p1"), thisJvm));
    }

    private static boolean uploaded(Path folder, Pattern content) throws IOException {
        if (!Files.isDirectory(folder)) {
            return false;
        }
        try (Stream<Path> files = Files.list(folder)) {
            return files.anyMatch(file -> {
                try {
                    return content.matcher(Files.readString(file)).find();
                } catch (IOException e) {
                    return false;
                }
            });
        }
    }
}
