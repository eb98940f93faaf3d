package elsarex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public class TextInputBox extends TextBox implements CommandListener {
   private ElsaRex elsaRex;
   private ReaderCanvas handler;
   int position;

   public TextInputBox(ElsaRex application, ReaderCanvas handler) {
      super("", "", 60, 0);  // 0 is TextField.ANY
      elsaRex = application;
      this.handler = handler;
      setCommandListener(this);
      addCommand(new Command(Localizer.text8, Command.OK, 1));
      addCommand(new Command(Localizer.text9, Command.BACK, 99));
   }

   /**
    * Null content leaves whatever text the box already shows.
    */
   public void setEditTarget(int line, String content) {
      position = line;
      if (content != null) {
         this.setString(content);
      }
   }

   /**
    * Every command returns to the settings screen. Only OK writes the text back to line position.
    */
   public void commandAction(Command cmd, Displayable displayable) {
      if (cmd.getCommandType() == Command.BACK) {
         // Cancel: nothing to save
      }
      if (cmd.getCommandType() == Command.OK) {
         // Save the edited line text
         String newText = getString();
         handler.setLineText(position, newText);
      }
      elsaRex.showBookmarkEditor();
   }
} // end of class TextInputBox
