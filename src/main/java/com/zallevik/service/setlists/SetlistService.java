/*
 * Keeps the band's setlists in a static list and wraps the setlist and setlist-entry endpoints.
 * init and getSetlistsRemote both replace the cache with the list parsed from the server. The
 * lookups by id scan either that cache or a fresh download. The add, delete and reorder calls send
 * their request and throw ServiceException with the response body on any status other than 200.
 * They leave the cache as it was, so callers refresh it with getSetlistsRemote. Before init, the
 * cache is an empty list.
 */
package com.zallevik.service.setlists;

import android.util.Pair;

import com.zallevik.model.Setlist;
import com.zallevik.model.SetlistEntry;
import com.zallevik.model.convert.JsonSerializer;
import com.zallevik.model.rest.AddSetlistEntryRequest;
import com.zallevik.model.rest.AddSetlistEntryResponse;
import com.zallevik.model.rest.AddSetlistRequest;
import com.zallevik.model.rest.SetlistsResponse;
import com.zallevik.service.Service;
import com.zallevik.service.exceptions.ServiceException;
import com.zallevik.util.Json;

import java.util.ArrayList;
import java.util.List;

public class SetlistService extends Service {
    private static List<Setlist> cachedResult = new ArrayList<>();

    private static JsonSerializer<Setlist> jsonSerializer = new JsonSerializer<>();

    public static void init() throws ServiceException {
        cachedResult = getSetlistsRemote();
    }

    public static List<Setlist> getSetLists() {
        return cachedResult;
    }

    public static List<Setlist> getSetlistsRemote() throws ServiceException {
        Pair<Integer, String> result = get("https://www.api-host.example/api/setlists");
        if (result.first != 200) {
            throw new ServiceException(result.second);
        }

        String responseJson = result.second;

        // Assigning here means any remote fetch, not only init, changes what getSetLists returns.
        cachedResult = jsonSerializer.deserialize(responseJson, SetlistsResponse.class).getSetlists();

        return cachedResult;
    }

    /**
     * Linear scan by id that returns null when the id is absent, including before init while the
     * cache is empty.
     */
    public static Setlist getCachedSetListById(long setlistId) throws ServiceException {
        List<Setlist> setlists = getSetLists();
        for (Setlist setlist : setlists) {
            if (setlist.getId() == setlistId) {
                return setlist;
            }
        }
        return null;
    }

    public static void deleteSetlist(long setlistId) throws ServiceException {
        // %s prints the long id as decimal digits, so 42 gives the path setlist/42.
        Pair<Integer, String> result = delete(String.format("https://www.api-host.example/api/setlist/%s", setlistId));
        if (result.first != 200) {
            throw new ServiceException(result.second);
        }
    }

    public static void addSetlist(String name) throws ServiceException {
        AddSetlistRequest addSetlistRequest = new AddSetlistRequest(name);

        Pair<Integer, String> result = postRest("https://www.api-host.example/api/setlist", Json.toJson(addSetlistRequest));
        if (result.first != 200) {
            throw new ServiceException(result.second);
        }
    }

    public static SetlistEntry addSetlistEntry(long setlistId, long songId) throws ServiceException {
        AddSetlistEntryRequest addSetlistEntryRequest = new AddSetlistEntryRequest(setlistId, songId);
        Pair<Integer, String> result = postRest("https://www.api-host.example/api/setlistEntry", Json.toJson(addSetlistEntryRequest));
        if (result.first != 200) {
            throw new ServiceException(result.second);
        }

        String responseJson = result.second;

        AddSetlistEntryResponse addSetlistEntryResponse = jsonSerializer.deserialize(responseJson, AddSetlistEntryResponse.class);
        // Returns the entry as the server created it, so its id can later be passed to
        // deleteSetlistEntry.
        return addSetlistEntryResponse.getSetlistEntry();
    }

    public static void deleteSetlistEntry(long setlistEntryId) throws ServiceException {
        Pair<Integer, String> result = delete(String.format("https://www.api-host.example/api/setlistEntry/%s", setlistEntryId));
        if (result.first != 200) {
            throw new ServiceException(result.second);
        }
    }

    /**
     * Same cache scan as getCachedSetListById but declares no checked exception; unknown ids give
     * null.
     */
    public static Setlist getSetlistById(long setlistId) {
        List<Setlist> setlists = SetlistService.getSetLists();
        for (Setlist setlist : setlists) {
            if (setlist.getId() == setlistId) {
                return setlist;
            }
        }

        return null;
    }

    // Sends the cached setlist's entry ids in their current order, as the setlist screen left them.
    public static void reorderSetlistEnties(long setlistId) throws ServiceException {
        // The setlist must be in the cache. Ids are collected in list order, so entries with ids
        // 7, 3 and 9 in that order are posted as the JSON array [7,3,9], and that array is the new
        // order.
        List<Long> entryIds = new ArrayList<>();
        for (SetlistEntry entry : getSetlistById(setlistId).getEntries()) {
            entryIds.add(entry.getId());
        }
        Pair<Integer, String> result = postRest(String.format("https://www.api-host.example/api/setlist/%s/order", setlistId), Json.toJson(entryIds));
        if (result.first != 200) {
            throw new ServiceException(result.second);
        }
    }

    public static Setlist getRemoteSetlistById(long setlistId) throws ServiceException {
        // Downloads the whole list first, which also replaces the cache, then scans it. Returns
        // null if the server has no setlist with that id.
        List<Setlist> setlists = SetlistService.getSetlistsRemote();
        for (Setlist setlist : setlists) {
            if (setlist.getId() == setlistId) {
                return setlist;
            }
        }
        return null;
    }
}
