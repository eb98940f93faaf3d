/*
 * Form that sends the text given to setContent as one SMS. It shows that text's length and an
 * editable number, and on OK sends to that number through sendSms. An empty number shows an alert
 * instead of sending. BACK calls showText(null) on the app.
 */
package elsarex;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsForm extends Form implements CommandListener {
    private TextField numberField;
    private StringItem countItem;
    /**
     * Text to send, set only by setContent; it stays null until then.
     */
    private String message;
    
    public SmsForm() {
        super( Localizer.text161 );
        
        this.setCommandListener(this);
        
        Command cmdOK = new Command( Localizer.text8, Command.OK, 1 );        
        this.addCommand(cmdOK);
        Command cmdCancel = new Command( Localizer.text9, Command.BACK, 98);
        this.addCommand(cmdCancel);
    
        // Up to 30 characters, restricted to phone-number input.
        numberField = new TextField( Localizer.text162, "", 30, TextField.PHONENUMBER);
        this.append(numberField);
        countItem = new StringItem( Localizer.text163, "" );
        this.append(countItem);
        this.append(  Localizer.text164 );
    }
    
    
    public void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.OK) {
            try {
                // The number check runs before any connection is opened.
                if (this.numberField.getString().equals("")) {
                	ElsaRex.instance.showAlert(Localizer.text165, displayable, AlertType.INFO);
                } else {
                    this.sendSms( this.numberField.getString(), this.message);
                    // sendSms throws when the message is not sent, so this alert follows only a
                    // sent message.
                    ElsaRex.instance.showAlert(Localizer.text166, displayable, AlertType.INFO);
                    System.out.println("Send SMS OK.");
                }
            } catch (Exception e) {
                // A failed send is only printed: no alert appears, and the form stays shown.
                e.printStackTrace();
            }
            
        } else if (command.getCommandType() == Command.BACK) {
            
        	ElsaRex.instance.showText(null);
            
        }
    }
    
    /**
     * Opens one sms connection, sends one text message and closes it. An exception is thrown
     * again after the close, which runs only if open succeeded.
     */
    private void sendSms( String number, String messageText ) throws Exception {
        MessageConnection messageConnection = null;
        // Keeps the send failure so the connection can be closed before it is thrown again.
        Exception failure = null;
        try {            
            messageConnection = (MessageConnection) Connector.open("sms://" + number);            
            TextMessage message = (TextMessage) messageConnection.newMessage(MessageConnection.TEXT_MESSAGE);            
            message.setPayloadText(messageText);            
            messageConnection.send(message);    
        } catch (Exception e) {            
            failure = e;
        }
        if ( messageConnection != null ) {
            try {
                // Errors from close are dropped so they cannot replace the send result.
                messageConnection.close();
            } catch (Exception e) {
            }
        }
        if (failure != null) { throw failure; }
    }
    
    public void setContent( String message, String number ) {
        this.message = message;
        // message must not be null, since its length is shown as the character count.
        this.countItem.setText( String.valueOf( message.length()) );
        this.numberField.setString(number);
    }
}
