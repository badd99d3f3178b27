package com.alibaba.schedulerx.worker.util;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class FileDownloader {

    /**
     * Downloads the file at url into a new temporary file and returns that file's path.
     */
    public static String httpDownload(String url) throws Exception {
        // A new file on each call; this method never deletes it.
        Path file = Files.createTempFile("schedulerx-", ".jar");
        try (InputStream in = new URL(url).openStream()) {
            // REPLACE_EXISTING is needed because createTempFile has already created the file.
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        }
        return file.toString();
    }
}
