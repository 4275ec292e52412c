package com.zallevik.model.rest.wrappers;

import com.zallevik.model.Message;

/**
 * The postMessageResponse JSON object has a message object as a member.
 */
public class PostMessageResponseWrapper {
	/**
	 * Gson maps the response's "message" member onto this field by name.
	 */
	private Message message;
	
	public PostMessageResponseWrapper(Message message) {
		this.message = message;
	}
	 
	public Message getMessage() {
		return message;
	}
}
