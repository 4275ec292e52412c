/*
 * Checks FilesService.getFolders against files stored on the server. Files under the member's
 * profile path and under the band's songs path are grouped into one folder per month of upload.
 * Each folder is named by month and year, with March before April.
 */
package com.zallevik;

import com.zallevik.model.File;
import com.zallevik.model.Folder;
import com.zallevik.service.files.FilesService;

import org.junit.Test;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import bandserver.Store;

import static org.junit.Assert.assertEquals;

/** Job 21: list tracks by month; also the month folders rule (two months give two folders). */
public class FilesTest extends AppTest {

    private void upload(String host, String path, int month, int day) {
        // The timestamp is noon on that day of 2024 in the system zone, e.g. month 3, day 15 gives
        // noon on 15 March 2024; it replaces the timestamp on the entry putFile returns.
        long time = LocalDateTime.of(2024, month, day, 12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        server.putFile(host, path, "https://" + host + path, "audio/mpeg", new byte[]{1}).put("timestamp", time);
    }

    @Test
    public void groupsBandFilesIntoMonthFolders() throws Exception {
        logIn("The Band", "Nick");
        String band = Store.bandsOf(server.member(email)).get(0);
        upload("media.example", "/profile/" + band + "/" + email + ".jpg", 3, 15);
        upload("s3-eu-west-1.amazonaws.com", "/com.zallevik.songs/" + band + "/1.mp3", 4, 15);
        // Two March files on different hosts and one April file.
        upload("s3-eu-west-1.amazonaws.com", "/com.zallevik.songs/" + band + "/2.mp3", 3, 20);

        List<Folder> folders = new FilesService().getFolders();

        // Two months give two folders.
        assertEquals(2, folders.size());
        assertEquals("March 2024", folders.get(0).getName());
        // The March folder holds the profile picture from the 15th and the song from the 20th, in
        // that order.
        assertEquals(List.of(email + ".jpg", "2.mp3"), names(folders.get(0)));
        assertEquals("April 2024", folders.get(1).getName());
        assertEquals(List.of("1.mp3"), names(folders.get(1)));
    }

    private static List<String> names(Folder folder) {
        List<String> names = new ArrayList<>();
        for (File file : folder.getFiles()) {
            names.add(file.getName());
        }
        return names;
    }
}
