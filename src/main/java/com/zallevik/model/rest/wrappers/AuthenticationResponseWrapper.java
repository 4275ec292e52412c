package com.zallevik.model.rest.wrappers;

import com.zallevik.model.AuthenticationResponse;

/**
 * The authenticationResponse JSON object has an authenticationResponse object as a member.
 */
public class AuthenticationResponseWrapper {
	/**
	 * The field name selects the "authenticationResponse" JSON member when parsed; it is null if
	 * that member is absent.
	 */
	private AuthenticationResponse authenticationResponse;
	
	public AuthenticationResponseWrapper(AuthenticationResponse authenticationResponse) {
		this.authenticationResponse = authenticationResponse;
	}
	 
	public AuthenticationResponse getAuthenticationResponse() {
		return authenticationResponse;
	}
}
