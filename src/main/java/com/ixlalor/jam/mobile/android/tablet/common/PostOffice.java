package com.ixlalor.jam.mobile.android.tablet.common;

import java.util.LinkedList;
import java.util.List;

/**
 * This class manages a simple notification system. Senders and listeners do not need to know each other, and simply
 * send or listen to messages with a certain type. If no listeners / senders are present for a certain message type,
 * message are kept until a listener registers for it.
 * 
 */
public class PostOffice {

	public interface MessageListener {
		void onMessageReceived(Message message);
	}

	public static class Message {
		public int type;
		public Object data;

		public Message(int type, Object data) {
			this.type = type;
			this.data = data;
		}

		@Override
		public String toString() {
			return "Message [type=" + type + "]";
		}
	}

	private static class MessageListenerHolder {
		int messageType;
		MessageListener listener;

		public MessageListenerHolder(int category, MessageListener listener) {
			messageType = category;
			this.listener = listener;
		}
	}

	// messages that have been received but have not yet been processed.
	private List<Message> pendingMessages = new LinkedList<Message>();
	// listeners who are waiting for new messages
	private List<MessageListenerHolder> listeners = new LinkedList<MessageListenerHolder>();

	/**
	 * Register as a listener for a certain message type.
	 * 
	 * @param listener
	 * @param msgType
	 */
	public synchronized void registerMessageListener(MessageListener listener, int msgType) {
		listeners.add(new MessageListenerHolder(msgType, listener));

		// for each existing message, see if we can process it right now
		for (int i = 0; i < pendingMessages.size();) {
			Message msg = pendingMessages.get(i);
			if (msg.type == msgType) {
				pendingMessages.remove(i);
				listener.onMessageReceived(msg);
			} else {
				i++;
			}
		}
	}

	/**
	 * Unregister the given listener.
	 * 
	 * @param listener
	 */
	public synchronized void unregisterMessageListener(MessageListener listener) {
		for (int i = 0; i < listeners.size();) {
			MessageListenerHolder lis = listeners.get(i);
			if (lis.listener == listener) {
				listeners.remove(i);
			} else {
				i++;
			}
		}
	}

	/**
	 * Send a message to listeners. If no listener is currently able to handle the message, it will be stored until
	 * necessary.
	 * 
	 * @param msg message to send
	 */
	public synchronized void sendMessage(Message msg) {
		boolean processed = false;

		for (MessageListenerHolder listener : new LinkedList<MessageListenerHolder>(listeners)) {
			if (listener.messageType == msg.type) {
				listener.listener.onMessageReceived(msg);
				processed = true;
			}
		}

		if (!processed) {
			pendingMessages.add(msg);
		}
	}

	/**
	 * Return true if a message is currently queued for the given message type.
	 * 
	 * @param type type of message to test
	 * @return true if there is at least one message queued for the given type, false otherwise
	 */
	public synchronized boolean hasPendingMessages(int type) {
		for (Message message : pendingMessages) {
			if (message.type == type) {
				return true;
			}
		}
		return false;
	}
}
