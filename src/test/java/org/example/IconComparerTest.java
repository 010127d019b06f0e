package org.example;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IconComparerTest {

    @Test
    void compareImagesMatchesOnlyAnIconWithTheReferencePixels(@TempDir Path dir) throws Exception {
        File noImage = Files.writeString(dir.resolve("no-image.ico"), "no image").toFile();

        assertTrue(IconComparer.compareImages(ProcessInspectorTest.resource("blank.ico").toFile(), IconComparer.GO_RGB_ARRAY));
        assertFalse(IconComparer.compareImages(ProcessInspectorTest.resource("coloured.ico").toFile(), IconComparer.GO_RGB_ARRAY));
        assertFalse(IconComparer.compareImages(noImage, IconComparer.GO_RGB_ARRAY));
    }
}
