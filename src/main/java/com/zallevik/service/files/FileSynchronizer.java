/*
 * Downloads profile images and song audio files listed by two remote endpoints into app-private
 * storage, naming each local file after the item's timestamp, and deletes local files that neither
 * list still names. syncAllFiles takes a snapshot of the file names in the directory. It passes
 * that snapshot to the two sync methods, which download only missing names and return the names
 * still in use. It then deletes every snapshot file not among them. The sync methods also fill
 * static maps from email and song id to absolute path, so the static getters return null until a
 * sync has recorded that key.
 */
package com.zallevik.service.files;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.zallevik.model.ProfileImageFile;
import com.zallevik.model.SongFile;
import com.zallevik.model.convert.JsonSerializer;
import com.zallevik.model.rest.ProfileImageFilesResponse;
import com.zallevik.model.rest.SongFilesResponse;
import com.zallevik.service.Service;
import com.zallevik.service.analytics.AnalyticsService;
import com.zallevik.service.exceptions.ServiceException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileSynchronizer extends Service {

    private static JsonSerializer<SongFile> jsonSerializer = new JsonSerializer<>();

    /**
     * Shared by all instances and filled only by the sync methods; entries are added or
     * overwritten but never removed here, so a path can outlive its deleted file.
     */
    private static Map<String, String> profilePictureFileKeys = new HashMap<>();
    private static Map<Long, String> songFileKeys = new HashMap<>();
    private static Map<String, Bitmap> profilePictureBitmaps = new HashMap<>();

    public void syncAllFiles(Context context) throws ServiceException {
        // Snapshot taken before any download, so the cleanup loop below only ever considers files
        // that existed when the sync started.
        File[] localstoredFiles = context.getFilesDir().listFiles();

        List<String> existingFileKeys = getExistingFileKeys(localstoredFiles);

        for (int i = 0, ex = localstoredFiles.length; i < ex; i++)
            Log.d("Files", "FileName:" + localstoredFiles[i].getName());

        // A ServiceException from either remote listing propagates out before the cleanup loop
        // runs, so a failed listing deletes nothing.
        List<String> activeProfileImageFileIds = syncProfilePictures(context, existingFileKeys);
        List<String> activeSongFileIds = syncSongAudioFiles(context, existingFileKeys);

        // A name counts as active if either sync returned it.
        List<String> activeFileKeys = new ArrayList<>();
        activeFileKeys.addAll(activeProfileImageFileIds);
        activeFileKeys.addAll(activeSongFileIds);

        // Cleanup old files
        for (File file : localstoredFiles) {
            String fileName = file.getName();
            // Example: with "100" and "200" on disk and only timestamp 200 listed remotely, "100"
            // is deleted and "200" kept.
            if (!activeFileKeys.contains(fileName)) {
                file.delete();
            }
        }
    }

    /**
     * Bare file names, not paths, because the sync methods compare against names built from
     * timestamps.
     */
    private List<String> getExistingFileKeys(File[] localstoredFiles) {

        List<String> existingFileKeys = new ArrayList<>();

        for (File existingFile : localstoredFiles) {
            existingFileKeys.add(existingFile.getName());
        }
        return existingFileKeys;
    }

    public List<String> syncProfilePictures(Context activity, List<String> existingFileKeys) throws ServiceException {
        List<String> activeProfileFiles = new ArrayList<>();
        List<ProfileImageFile> response = getRemoteProfilePicFiles();


        for (ProfileImageFile imageFile : response) {
            // The timestamp as a decimal string, e.g. 1700 becomes "1700"; the same string is the
            // openFileOutput name and the path suffix.
            String fileName = String.valueOf(imageFile.getTimestamp());
            if (!existingFileKeys.contains(fileName)) {
                // An existing name is reused as-is without checking its contents; only absent
                // names are downloaded.
                try (InputStream in = new URL(imageFile.getUrl()).openStream();
                     FileOutputStream outputStream = activity.openFileOutput(String.valueOf(imageFile.getTimestamp()), Context.MODE_PRIVATE)) {
                    // Copies in 1024-byte chunks until read signals end of stream.
                    byte[] byteChunk = new byte[1024];
                    int n;
                    while ((n = in.read(byteChunk)) > 0) {
                        outputStream.write(byteChunk, 0, n);
                    }
                } catch (IOException e) {
                    AnalyticsService.exception(e);
                    e.printStackTrace();
                    // Not active, so the cleanup removes a partial file and the next sync fetches it.
                    continue;
                }
            }
            // Reached both for freshly downloaded and for already present files, so each listed
            // image is kept and mapped.
            activeProfileFiles.add(fileName);
            // openFileOutput writes into getFilesDir, so this rebuilds the path of the file just
            // written or found.
            String absoluteFilePath = activity.getFilesDir().getAbsolutePath() + "/" + String.valueOf(imageFile.getTimestamp());
            // Keyed by email; a later entry with the same email replaces the earlier path.
            profilePictureFileKeys.put(imageFile.getEmail(), absoluteFilePath);
        }
        return activeProfileFiles;
    }


    /**
     * Same flow as the profile sync, but the path is recorded under the song id.
     */
    public List<String> syncSongAudioFiles(Context activity, List<String> existingFileKeys) throws ServiceException {
        List<String> activeSongFiles = new ArrayList<>();
        List<SongFile> response = getRemoteSongFiles();

        for (SongFile songFile : response) {
            String fileName = String.valueOf(songFile.getTimestamp());
            if (!existingFileKeys.contains(fileName)) {
                try (InputStream in = new URL(songFile.getUrl()).openStream();
                     FileOutputStream outputStream = activity.openFileOutput(String.valueOf(songFile.getTimestamp()), Context.MODE_PRIVATE)) {
                    byte[] byteChunk = new byte[1024];
                    int n;
                    while ((n = in.read(byteChunk)) > 0) {
                        outputStream.write(byteChunk, 0, n);
                    }
                } catch (IOException e) {
                    AnalyticsService.exception(e);
                    e.printStackTrace();
                    // Skips the name as in the profile loop, leaving any partial file for cleanup.
                    continue;
                }
            }
            activeSongFiles.add(fileName);
            String absoluteFilePath = activity.getFilesDir().getAbsolutePath() + "/" + String.valueOf(songFile.getTimestamp());
            songFileKeys.put(songFile.getId(), absoluteFilePath);
        }
        return activeSongFiles;
    }

    private List<ProfileImageFile> getRemoteProfilePicFiles() throws ServiceException {
        String url = "https://www.music-app.example/api/band/members/files/profile";
        // The first value is the HTTP status and the second the body; any status other than 200
        // raises ServiceException with the body as its message.
        Pair<Integer, String> result = get(url);
        if (result.first != 200) {
            throw new ServiceException(result.second);
        }
        String profilePicsJson = result.second;
        // The body is parsed into a wrapper response whose file list is returned.
        return jsonSerializer.deserialize(profilePicsJson, ProfileImageFilesResponse.class).getFiles();
    }

    private List<SongFile> getRemoteSongFiles() throws ServiceException {
        String url = "https://www.music-app.example/api/songs/files";
        Pair<Integer, String> result = get(url);
        if (result.first != 200) {
            throw new ServiceException(result.second);
        }
        String profilePicsJson = result.second;
        return jsonSerializer.deserialize(profilePicsJson, SongFilesResponse.class).getFiles();
    }

    /**
     * Returns null when no path was recorded for the email; otherwise it decodes the file from
     * disk on every call and stores the result in the bitmap map.
     */
    public static Bitmap getProfilePicBitmap(String email) {
        String filePath = profilePictureFileKeys.get(email);
        if (TextUtils.isEmpty(filePath)) return null;
        Bitmap image = BitmapFactory.decodeFile(filePath, new BitmapFactory.Options());
        profilePictureBitmaps.put(email, image);
        return image;
    }

    /**
     * The long id is boxed to look up the map; the result is null for ids not seen by the last
     * syncs.
     */
    public static String getSongFilePath(long id) {
        return songFileKeys.get(id);
    }
}
