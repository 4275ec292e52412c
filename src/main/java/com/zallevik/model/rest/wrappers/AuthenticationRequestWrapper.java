package com.zallevik.model.rest.wrappers;

import com.zallevik.model.AuthenticationRequest;

/**
 * The authenticationRequest JSON object has an authenticationRequest object as a member.
 */
public class AuthenticationRequestWrapper {
	/**
	 * Gson serializes by field name, so this produces the nested "authenticationRequest" member
	 * that the server expects.
	 */
	private AuthenticationRequest authenticationRequest;
	
	public AuthenticationRequestWrapper(String emailAddress, String password) {
		this.authenticationRequest = new AuthenticationRequest(emailAddress, password);
	}
	
	public AuthenticationRequest getAuthenticationRequest() {
		return authenticationRequest;
	}
}
