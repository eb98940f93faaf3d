package javax.wireless.messaging;

/**
 * Stand-in for the phone's Wireless Messaging API (JSR 120) text message: the member SmsForm calls.
 */
public interface TextMessage extends Message {

  void setPayloadText(String data);
}
