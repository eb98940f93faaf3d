/*
 * Text box of up to 760 characters: OK passes the typed text with an empty second argument to
 * showSmsForm, and Back returns to the previous screen.
 */
package elsarex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Text box whose contents are handed to the application on confirmation.
 */
public class TextEntryBox extends TextBox implements CommandListener {

   private ElsaRex elsaRex;

   public TextEntryBox(ElsaRex app) {
      // Holds at most 760 characters.
      super(Localizer.text159, "", 760, TextField.ANY);
      elsaRex = app;
      setCommandListener(this);
      addCommand(new Command(Localizer.text160,
            Command.OK, 1));
      addCommand(new Command(Localizer.text9,
            Command.BACK, 98));
   }

   public void commandAction(Command cmd, Displayable d) {
      // Commands are told apart by type, so only OK and BACK have any effect.
      if (cmd.getCommandType() == Command.OK) {
         elsaRex.showSmsForm(getString(), "");
      } else if (cmd.getCommandType() == Command.BACK) {
         elsaRex.resumeScreen();
      }
   }
}
