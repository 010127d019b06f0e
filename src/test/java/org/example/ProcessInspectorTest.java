package org.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessInspectorTest {

    static Path resource(String name) throws Exception {
        return Path.of(ClassLoader.getSystemResource(name).toURI());
    }

    @Test
    void startRemovesTheStarterLeftoversAndEndsAtTheHiddenSettings(@TempDir Path game) throws Exception {
        Path backup = Files.createDirectories(game.resolve(".\\starter\\backup"));
        Files.createFile(backup.resolve("old.dat"));
        Path ifiles = Files.createDirectories(game.resolve(".\\starter\\ifiles"));
        Files.createFile(ifiles.resolve("icon.ico"));
        Path iconsext = Files.createFile(game.resolve(".\\starter\\iconsext.exe"));

        Process start = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "org.example.ProcessInspector", "p1")
                .directory(game.toFile()).redirectErrorStream(true).redirectOutput(game.resolve("out.txt").toFile()).start();

        assertEquals(0, start.waitFor());
        assertFalse(Files.exists(backup));
        assertFalse(Files.exists(iconsext));
        assertEquals(0, ifiles.toFile().list().length);
        assertTrue(Files.readString(game.resolve("atmclient.log")).contains("ProcessInspector.jar Started"));
        assertTrue(Files.readString(game.resolve("out.txt")).contains("safechecker.properties"));
    }

    @Test
    void copyFileToFolderCreatesTheFolderAndCopiesNothingForAMissingSource(@TempDir Path dir) throws Exception {
        Path source = Files.writeString(dir.resolve("a.txt"), "content");

        ProcessInspector.copyFileToFolder(source.toString(), dir.resolve("new/folder").toString());
        ProcessInspector.copyFileToFolder(dir.resolve("missing.txt").toString(), dir.resolve("other").toString());

        assertEquals("content", Files.readString(dir.resolve("new/folder/a.txt")));
        assertFalse(Files.exists(dir.resolve("other")));
    }

    @Test
    void randomPlayerIDIsTenLetters() {
        assertTrue(ProcessInspector.getRandomPlayerID().matches("[a-z]{10}"));
    }

    @Test
    void mainxComparesTheIconAtItsPathWithGeo() throws Exception {
        Path icon = Path.of("C:\\Users\\demo-user\\Desktop\\决战GEO辅助私服版v5.89\\output2\\WINDOWS_MAINICON.ico");
        Files.copy(resource("blank.ico"), icon);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            ProcessInspector.mainx(new String[0]);
        } finally {
            System.setOut(out);
            Files.delete(icon);
        }
        assertEquals("true", printed.toString().trim());
    }
}
