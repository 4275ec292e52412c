package com.zallevik.model.rest.wrappers;

import com.zallevik.model.rest.RegistrationResponse;

/**
 * The registrationResponse JSON object has a registrationResponse object as a member.
 */
public class RegistrationResponseWrapper {
	/**
	 * The field name must match the "registrationResponse" JSON member, because Gson fills it by
	 * reflection.
	 */
	private RegistrationResponse registrationResponse;
	
	public RegistrationResponse getRegistrationResponse() {
		return registrationResponse;
	}

	public void setRegistrationResponse(RegistrationResponse registrationResponse) {
		this.registrationResponse = registrationResponse;
	}

}
