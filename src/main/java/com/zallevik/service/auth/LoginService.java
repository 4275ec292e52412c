/*
 * Exchanges credentials or registration details for an auth token. Each public method builds a
 * request wrapper and passes it to a private overload of the same name. That overload calls the
 * inherited post against the session or registration endpoint. The public method then reads the
 * token from the nested response. A RestException from post reaches the caller unchanged.
 */
package com.zallevik.service.auth;

import com.zallevik.model.rest.wrappers.AuthenticationRequestWrapper;
import com.zallevik.model.rest.wrappers.AuthenticationResponseWrapper;
import com.zallevik.model.rest.wrappers.RegistrationRequestWrapper;
import com.zallevik.model.rest.wrappers.RegistrationResponseWrapper;
import com.zallevik.service.Service;
import com.zallevik.service.exceptions.RestException;

public class LoginService extends Service {

	public LoginService() {
	}

	public String login(String email, String password) throws RestException {
		AuthenticationRequestWrapper request = new AuthenticationRequestWrapper(email, password);
		AuthenticationResponseWrapper response = login(request);
		return response.getAuthenticationResponse().getToken();
	}

	public String register(String bandName, String memberName, String memberEmail, String memberPassword) throws RestException {
		RegistrationRequestWrapper request = new RegistrationRequestWrapper(bandName, memberName, memberEmail, memberPassword);
		RegistrationResponseWrapper response = register(request);
		return response.getRegistrationResponse().getToken();
	}

	/**
	 * Overload resolution picks this private method because its argument is a request wrapper, not
	 * a pair of strings.
	 */
	private AuthenticationResponseWrapper login(AuthenticationRequestWrapper request) throws RestException {
		// The second argument, the query parameters, is passed as null.
		return post("session", null, request, AuthenticationResponseWrapper.class);
	}

	private RegistrationResponseWrapper register(RegistrationRequestWrapper request) throws RestException {
		// Same call shape as login: a relative path, no query parameters, the request object, and
		// the class the response is read into.
		return post("registration", null, request, RegistrationResponseWrapper.class);
	}
}
