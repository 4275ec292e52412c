/*
 * Caches the band's songs in a static list and wraps the song endpoints. init and getSongsRemote
 * replace the cache with the list parsed from the server, while getSongs and getCachedSongById
 * read it without a request. addSong and deleteSong send their request and throw ServiceException
 * with the response body on any status other than 200, without touching the cache.
 */
package com.zallevik.service.songs;

import android.util.Pair;

import com.zallevik.model.Song;
import com.zallevik.model.convert.JsonSerializer;
import com.zallevik.model.rest.AddSongRequest;
import com.zallevik.model.rest.SongsResponse;
import com.zallevik.service.Service;
import com.zallevik.service.exceptions.ServiceException;
import com.zallevik.util.Json;

import java.util.ArrayList;
import java.util.List;

public class SongService extends Service {
    private static List<Song> cachedResult = new ArrayList<>();

    private static JsonSerializer<Song> jsonSerializer = new JsonSerializer<>();

    public static void init() throws ServiceException {
        cachedResult = getSongsRemote();
    }

    public static List<Song> getSongs() {
        return cachedResult;
    }

    public static List<Song> getSongsRemote() throws ServiceException {
        Pair<Integer, String> result = get("https://www.api-host.example/api/songs");
        if (result.first != 200) {
            throw new ServiceException(result.second);
        }

        String responseJson = result.second;

        // Storing the result here keeps getSongs current after any remote fetch, not only after
        // init.
        cachedResult = jsonSerializer.deserialize(responseJson, SongsResponse.class).getSongs();

        return cachedResult;
    }

    /**
     * Returns null when no cached song has the id, which is also the result before init since the
     * cache starts empty.
     */
    public static Song getCachedSongById(long songId) throws ServiceException {
        List<Song> songs = getSongs();
        for (Song song : songs) {
            if (song.getId() == songId) {
                return song;
            }
        }
        return null;
    }

    public static void addSong(String name) throws ServiceException {
        AddSongRequest addSongRequest = new AddSongRequest(name);

        Pair<Integer, String> result = postRest("https://www.api-host.example/api/song", Json.toJson(addSongRequest));
        if (result.first != 200) {
            throw new ServiceException(result.second);
        }
    }

    public static void deleteSong(long songId) throws ServiceException {
        // The long id is formatted into the path, so 12 gives song/12. The cached list still holds
        // the song until the next remote fetch.
        Pair<Integer, String> result = delete(String.format("https://www.api-host.example/api/song/%s", songId));
        if (result.first != 200) {
            throw new ServiceException(result.second);
        }
    }
}
