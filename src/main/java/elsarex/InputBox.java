/*
 * Search prompt for up to 32 characters of any kind. On OK the typed text goes to the reader's
 * searchText together with this box and the last type given to setInputType. A false result shows
 * an info alert over this box, and a true one shows the main screen. Any other command resumes the
 * app's screen.
 */
package elsarex;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Text box whose OK command passes the entered text and the current input type to the reader's
 * search.
 */
public class InputBox extends TextBox implements CommandListener {
    
    public static int fromStart = 0;
    public static int index = -1;
    public static int fromHere = 1;

    private ElsaRex elsaRex;
    private ReaderCanvas reader;
    /**
     * Stays 0 until setInputType is called; its value is only forwarded to searchText.
     */
    private int inputType;
    
    public InputBox(ElsaRex elsaRex, ReaderCanvas reader) {
        super( Localizer.text174, "", 32, TextField.ANY );        
        this.elsaRex = elsaRex;
        this.reader = reader;
        
        this.setCommandListener(this);
        
        Command okCommand = new Command( Localizer.text8, Command.OK, 1 );
        this.addCommand(okCommand);
        Command backCommand = new Command( Localizer.text9, Command.BACK, 2);
        this.addCommand(backCommand);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.OK) {
            // The title is saved here and put back after the search, whatever happened to it
            // meanwhile.
            String old = this.getTitle();
            if ( !reader.searchText( this, this.getString(), inputType ) ) {                
            	elsaRex.showAlert(Localizer.text176, this, AlertType.INFO);
            } else {
                elsaRex.showMainScreen();
            }
           
           this.setTitle(old);
        } else {
            // Only the BACK command is added besides OK, so this branch handles it.
            elsaRex.resumeScreen();            
        }
    }    
    
    public void setInputType( int type ) {
        inputType = type;
    }
    
    
}
