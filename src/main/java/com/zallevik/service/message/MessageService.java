/*
 * Reads and sends chat messages through the inherited Service request helpers. getMessages and
 * getNewMessages both go through the private getMessages(long), which puts the since value in the
 * query of a GET on message and unwraps the list from the response wrapper. sendMessage logs an
 * analytics event, wraps the text in a new Message, POSTs it to the same path and returns the
 * message taken from the response.
 */
package com.zallevik.service.message;

import com.zallevik.model.Message;
import com.zallevik.model.rest.wrappers.GetMessagesResponseWrapper;
import com.zallevik.model.rest.wrappers.PostMessageRequestWrapper;
import com.zallevik.model.rest.wrappers.PostMessageResponseWrapper;
import com.zallevik.service.Service;
import com.zallevik.service.analytics.AnalyticsService;
import com.zallevik.service.exceptions.RestException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageService extends Service {
    public List<Message> getMessages() throws RestException {
        // Delegates with since fixed at 1, so the query string always carries since=1.
        return getNewMessages(1);
    }

    public List<Message> getNewMessages(long since) throws RestException {
        return getMessages(since).getMessages();
    }

    public Message sendMessage(String messageText) throws RestException {
        // The event is logged before the request, so it is recorded even when the post throws
        // RestException.
        AnalyticsService.log(AnalyticsService.Message.SENT_MESSAGE);

        Message message = new Message();
        message.setText(messageText);
        return postMessage(new PostMessageRequestWrapper(message)).getMessage();
    }

    private GetMessagesResponseWrapper getMessages(long since) throws RestException {
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("since", String.valueOf(since));

        GetMessagesResponseWrapper response = get("message", queryParams, GetMessagesResponseWrapper.class);
        return response;
    }

    private PostMessageResponseWrapper postMessage(PostMessageRequestWrapper messageToPost) throws RestException {
        PostMessageResponseWrapper postResponse = post("message", null, messageToPost, PostMessageResponseWrapper.class);
        return postResponse;
    }
}
