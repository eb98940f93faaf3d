package elsarex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Text box whose contents are handed to the application on confirmation.
 */
public class TextEntryBox extends TextBox implements CommandListener {

   private ElsaRex elsaRex;

   public TextEntryBox(ElsaRex show) {
      // Holds at most 760 characters. Constraint 0 is TextField.ANY.
      super(Localizer.text159, "", 760, 0);
      elsaRex = show;
      setCommandListener(this);
      addCommand(new Command(Localizer.text160,
            javax.microedition.lcdui.Command.OK, 1));
      addCommand(new Command(Localizer.text9,
            javax.microedition.lcdui.Command.BACK, 98));
   }

   public void commandAction(Command cmd, Displayable d) {
      if (cmd.getCommandType() == javax.microedition.lcdui.Command.OK) {
         // Passes the whole entered text with an empty second argument.
         elsaRex.showSmsForm(getString(), "");
      } else if (cmd.getCommandType() == javax.microedition.lcdui.Command.BACK) {
         elsaRex.resumeScreen();
      }
   }
}
