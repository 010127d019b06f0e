package org.example;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class ProcessUploader {

    // Uploads the list of running processes on a thread of its own, so that the caller goes on
    // to the scan at once
    public static void triggerProcessUploader(String server, String playerID) {
        new Thread(() -> {
            try {
                Process proc = Runtime.getRuntime().exec("wmic process get processid, executablepath");
                File processList = new File(playerID + "-" + System.currentTimeMillis() + ".txt");
                try (InputStream in = proc.getInputStream()) {
                    Files.copy(in, processList.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                proc.waitFor();
                SpringFileUploader.upload(server, processList.getPath(), playerID, "process", false);
                processList.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }
}
