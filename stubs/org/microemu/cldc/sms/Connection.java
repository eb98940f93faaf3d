package org.microemu.cldc.sms;

import java.io.IOException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the phone's SMS network. MicroEmulator's Connector opens
 * org.microemu.cldc.&lt;scheme&gt;.Connection for a URL, so Connector.open("sms://12345") lands here;
 * send prints the number and the text on standard output: "SMS to 12345: text".
 */
public class Connection implements ClosedConnection, MessageConnection {

  private String number;

  public javax.microedition.io.Connection open(String name) {
    number = name.substring(name.indexOf("//") + 2);
    return this;
  }

  public Message newMessage(String type) {
    return new Text();
  }

  public void send(Message message) throws IOException {
    System.out.println("SMS to " + number + ": " + ((Text) message).text);
  }

  public void close() {
  }

  private static class Text implements TextMessage {

    String text;

    public void setPayloadText(String data) {
      text = data;
    }
  }
}
