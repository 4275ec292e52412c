/*
 * Fetches a JSON array of tracks from a remote endpoint and groups them into folders named by
 * month and year. getFolders fetches and parses the array and turns a non-200 status into
 * AuthException. It then passes the list to arrangeFilesIntoFoldersByMonth, which uses
 * findOrCreateFolder to place each file. main runs that flow once and prints each folder with its
 * file names.
 */
package com.zallevik.service.files;

import android.util.Pair;

import com.zallevik.model.File;
import com.zallevik.model.Folder;
import com.zallevik.model.convert.JsonSerializer;
import com.zallevik.service.Service;
import com.zallevik.service.exceptions.AuthException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class FilesService extends Service {
    JsonSerializer<File> jsonSerializer = new JsonSerializer<>();

    public List<Folder> getFolders() throws AuthException {
        String url = "https://www.music-app.example/json.getTracks";
        Pair<Integer, String> result = get(url);
        if (result.first != 200) {
            throw new AuthException();
        }
        String tracksJson = result.second;
        // Parsed as a File array into a list, then copied into a new ArrayList before grouping.
        List<File> files = jsonSerializer.stringToArray(tracksJson, File[].class);

        return arrangeFilesIntoFoldersByMonth(new ArrayList<>(files));
    }

    private List<Folder> arrangeFilesIntoFoldersByMonth(List<File> files) {
        List<Folder> folders = new ArrayList<>();
        for (File file : files) {
            // "MMMM yyyy" gives the full month name and year in the default locale, e.g. "March
            // 2021". Folders appear in the order their month is first seen, not by date.
            SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy");
            String dateString = sdf.format(file.getDatetime());
            Folder folder = findOrCreateFolder(dateString, folders);
            folder.addFile(file);
        }
        return folders;
    }

    /**
     * Linear search by exact name; when nothing matches, it appends a new folder, so later files
     * of that month join it.
     */
    private Folder findOrCreateFolder(String dateString, List<Folder> folders) {
        for (Folder folder : folders) {
            if (folder.getName().equals(dateString)) {
                return folder;
            }
        }
        Folder folder = new Folder();
        folder.setName(dateString);
        folders.add(folder);
        return folder;
    }

    /**
     * Console entry point that prints each folder name and its files indented by a tab.
     */
    public static void main(String[] argument) throws Exception {
        FilesService filesService = new FilesService();
        List<Folder> folders = filesService.getFolders();
        for (Folder folder : folders) {
            System.out.println(folder.getName());
            for (File file : folder.getFiles()) {
                System.out.println("\t" + file.getName());
            }
        }


    }

}
