package javax.wireless.messaging;

/**
 * Stand-in for the phone's Wireless Messaging API (JSR 120) message: what newMessage returns.
 */
public interface Message {
}
