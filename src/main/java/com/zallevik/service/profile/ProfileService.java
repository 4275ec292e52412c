/*
 * Holds the signed-in member in a static cache and wraps the profile endpoints. init fetches the
 * current member through getCurrentMemberRemote and stores it. After that, getCurrentMember
 * returns the stored member without a request. Until init succeeds, it returns an empty Member.
 * Each remote call checks the status in the pair returned by the inherited helpers and throws
 * ServiceException carrying the response body for anything but 200.
 */
package com.zallevik.service.profile;

import android.util.Pair;

import com.zallevik.model.BandInfo;
import com.zallevik.model.Member;
import com.zallevik.model.convert.JsonSerializer;
import com.zallevik.model.rest.CurrentMemberResponse;
import com.zallevik.model.rest.UpdateProfileRequest;
import com.zallevik.service.Service;
import com.zallevik.service.exceptions.ServiceException;
import com.zallevik.util.Json;

import java.io.InputStream;

public class ProfileService extends Service {
    private static Member cachedResult = new Member();

    private static JsonSerializer<BandInfo> jsonSerializer = new JsonSerializer<>();

    public static void init() throws ServiceException {
        cachedResult = getCurrentMemberRemote();
    }

    public static Member getCurrentMember() {
        return cachedResult;
    }

    /**
     * Unlike the setlist and song services, this does not write the cache; only init stores its
     * result.
     */
    public static Member getCurrentMemberRemote() throws ServiceException {
        Pair<Integer, String> result = get("https://www.api-host.example/api/band/members/current");
        if (result.first != 200) {
            throw new ServiceException(result.second);
        }

        String responseJson = result.second;

        return jsonSerializer.deserialize(responseJson, CurrentMemberResponse.class).getMember();
    }

    public static void updateProfile(String firstName) throws ServiceException {
        // Only the first name is sent; the request's second field is left null.
        UpdateProfileRequest updateProfileRequest = new UpdateProfileRequest(firstName, null);

        Pair<Integer, String> result = postRest("https://www.api-host.example/api/band/member/current", Json.toJson(updateProfileRequest));
        if (result.first != 200) {
            throw new ServiceException(result.second);
        }
    }

    public static void uploadProfileImage(String fileName, byte[] image) throws ServiceException {
        // The byte-array overload passes no content type, while the stream overload below labels
        // the upload as image/jpeg.
        Pair<Integer, String> result = uploadByteArray(fileName, image);
        if (result.first != 200) {
            throw new ServiceException(result.second);
        }
    }

    public static void uploadProfileImage(String fileName, InputStream imageStream) throws ServiceException {
        Pair<Integer, String> result = uploadFromStream(fileName, imageStream, "image/jpeg");
        if (result.first != 200) {
            throw new ServiceException(result.second);
        }
    }
}
