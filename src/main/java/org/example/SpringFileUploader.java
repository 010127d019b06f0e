package org.example;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

public class SpringFileUploader {
    private static final Logger logger = Logger.getLogger(SpringFileUploader.class.getName());

    // Sends the file to the anti-cheat server; with screenshot set, the whole screen is captured
    // into the file first
    public static void upload(String server, String fileName, String playerID, String type, boolean screenshot) {
        try {
            File file = new File(fileName);
            if (screenshot) {
                Rectangle screen = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
                ImageIO.write(new Robot().createScreenCapture(screen), "png", file);
            }

            String boundary = "----ProcessInspector" + System.currentTimeMillis();
            HttpURLConnection connection = (HttpURLConnection) new URL("http://" + server + ":8080/upload").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(formField(boundary, "playerID", null));
                out.write((playerID + "\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(formField(boundary, "type", null));
                out.write((type + "\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(formField(boundary, "file", file.getName()));
                out.write(Files.readAllBytes(file.toPath()));
                out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            logger.info("Uploaded " + fileName + ", response status: " + connection.getResponseCode());
            connection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // The head of one part of the multipart body
    private static byte[] formField(String boundary, String name, String fileName) {
        String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"";
        if (fileName != null) {
            head += "; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream";
        }
        return (head + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
    }
}
