/*
 * Wraps the band endpoints: band info with a static cache, the list of other members, inviting and
 * deleting a member, and deleting the band. Each method sends one request through the inherited
 * helpers and treats any status other than 200 as failure. Most failures become a ServiceException
 * carrying the response body, but getOtherMembers throws AuthException instead. getBandInfo
 * returns null until init has run.
 */
package com.zallevik.service.band;

import android.util.Pair;

import com.zallevik.model.BandInfo;
import com.zallevik.model.convert.JsonSerializer;
import com.zallevik.model.rest.InviteMemberRequest;
import com.zallevik.model.rest.OtherMembersResponse;
import com.zallevik.service.Service;
import com.zallevik.service.exceptions.AuthException;
import com.zallevik.service.exceptions.ServiceException;
import com.zallevik.util.Json;

public class BandService extends Service {

	private static final String GET_BAND_INFO_URL = "https://www.gigplanner.example/json.getBandInfo";
	private static final String INVITE_MEMBER_URL = "https://www.gigplanner.example/api/band/member/invite";
	private static final String DELETE_MEMBER_URL = "https://www.gigplanner.example/api/band/member/%s";
	private static final String DELETE_BAND_URL = "https://www.gigplanner.example/api/band";
	private static final String GET_OTHER_MEMBERS_URL = "https://www.gigplanner.example/api/band/members/other";
	/**
	 * Also used by getOtherMembers, which passes its own target class to deserialize.
	 */
	private static JsonSerializer<BandInfo> jsonSerializer = new JsonSerializer<>();
	private static BandInfo cachedResult;

	public static void init() throws ServiceException {
		cachedResult = getBandInfoRemote();
	}

	public static BandInfo getBandInfo() {
		return cachedResult;
	}

	/**
	 * Leaves cachedResult alone; only init stores what this returns.
	 */
	public static BandInfo getBandInfoRemote() throws ServiceException {
		Pair<Integer, String> result = get(GET_BAND_INFO_URL);

		if (result.first != 200) {
			throw new ServiceException(result.second);
		}

		return jsonSerializer.deserialize(result.second, BandInfo.class);
	}

	public static OtherMembersResponse getOtherMembers() throws AuthException {
		// A failed status is reported as AuthException without the response body.
		Pair<Integer, String> result = get(GET_OTHER_MEMBERS_URL);

		if (result.first != 200) {
			throw new AuthException();
		}

		return jsonSerializer.deserialize(result.second, OtherMembersResponse.class);
	}

	public static void inviteMember(String name, String email) throws ServiceException {
		InviteMemberRequest body = new InviteMemberRequest(name, email);
		// The request body is the JSON form of the name and email; the response body is read only
		// as an error message.
		Pair<Integer, String> resp = postRest(INVITE_MEMBER_URL, Json.toJson(body));

		if(resp.first != 200) {
			throw new ServiceException(resp.second);
		}
	}

	public static void deleteMember(long id) throws ServiceException {
		// %s prints the long id in decimal, so id 42 gives .../band/member/42.
		Pair<Integer, String> resp = delete(String.format(DELETE_MEMBER_URL, id));
		if(resp.first != 200) {
			throw new ServiceException(resp.second);
		}
	}

	public static void deleteBand() throws ServiceException {
		Pair<Integer, String> resp = delete(DELETE_BAND_URL);
		if(resp.first != 200) {
			throw new ServiceException(resp.second);
		}
	}
}
