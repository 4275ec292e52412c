package com.zallevik.model.rest.wrappers;

import com.zallevik.model.Message;

import java.util.List;

/**
 * The getMessages response has a list of messages as its messages member.
 */
public class GetMessagesResponseWrapper {
	private List<Message> messages;

	public List<Message> getMessages() {
		return messages;
	}
}
