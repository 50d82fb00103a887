package net.evledex.ultinavi.social.models;

/** Told on the UI thread what became of a conversation's refresh and sends. */
public interface ConversationListener {
    void conversationUpdatedFromCloud(Conversation conversation);

    void conversationSendMessageSucceeded(Conversation conversation, ConversationMessage.MessageTypes messageType);

    void conversationSendMessageFailed(Conversation conversation, ConversationMessage.MessageTypes messageType, String errorMessage);
}
