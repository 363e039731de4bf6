/*
 * Action strings for local broadcasts, plus key strings, shared across the app. The three
 * package-private actions are exactly the ones SupportService's receiver filters for.
 * MSG_NEW_MESSAGES and the keys are public for use outside this package.
 */
package net.valnoria.mobilecabinet.services;

public class ServiceMessages {
	static final String MSG_NEW_FCM_TOKEN = "net.valnoria.mobilecabinet.fcm.token";
	static final String MSG_FORCE_SEND_STATS = "net.valnoria.mobilecabinet.force.send.stats";
	static final String MSG_SEND_NETWORK_TEST_INFO = "net.valnoria.mobilecabinet.send.net.test.info";
	public static final String MSG_NEW_MESSAGES = "net.valnoria.mobilecabinet.messages";

	public static final String KEY_PUSH_NOTIFICATION = "push.notification";
	public static final String KEY_MESSAGES_NUMBER = "messages.number";
	public static final String KEY_MESSAGE_USER = "message.user";
	public static final String KEY_MESSAGE_TITLE_1 = "message.title.1";
	public static final String KEY_MESSAGE_BODY_1 = "message.body.1";
}
