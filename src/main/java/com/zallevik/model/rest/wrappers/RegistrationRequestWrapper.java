package com.zallevik.model.rest.wrappers;

import com.zallevik.model.rest.RegistrationRequest;

/**
 * The registrationRequest JSON object has a registrationRequest object as a member.
 */
public class RegistrationRequestWrapper {
	private RegistrationRequest registrationRequest;
	
	/**
	 * The four arguments are passed through unchanged into a single nested registrationRequest
	 * object.
	 */
	public RegistrationRequestWrapper(String bandName, String memberName, String emailAddress, String password) {
		this.registrationRequest = new RegistrationRequest(bandName, memberName, emailAddress, password);
	}
	
	public RegistrationRequest getRegistrationRequest() {
		return registrationRequest;
	}
}
