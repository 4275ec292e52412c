package com.zallevik.model.rest.wrappers;

import com.zallevik.model.Message;

/**
 * The message JSON object has a message object as a member.
 */
public class PostMessageRequestWrapper {
	/**
	 * Serializes as a nested "message" member holding the given Message.
	 */
	private Message message;
	
	public PostMessageRequestWrapper(Message message) {
		this.message = message;
	}
	
	public Message getMessage() {
		return message;
	}
}
