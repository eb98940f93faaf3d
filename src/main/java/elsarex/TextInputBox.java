/*
 * Edits the label of one reader line: setEditTarget records the line and fills the box, OK hands
 * the text to ReaderCanvas.setMarkLabel, and either command then returns to the bookmark editor.
 */
package elsarex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class TextInputBox extends TextBox implements CommandListener {
   private ElsaRex elsaRex;
   private ReaderCanvas reader;
   int position;

   public TextInputBox(ElsaRex app, ReaderCanvas reader) {
      super("", "", 60, TextField.ANY);
      elsaRex = app;
      this.reader = reader;
      setCommandListener(this);
      addCommand(new Command(Localizer.text8, Command.OK, 1));
      addCommand(new Command(Localizer.text9, Command.BACK, 99));
   }

   public void setEditTarget(int line, String content) {
      position = line;
      // A null content keeps the text left over from the previous edit.
      if (content != null) {
         this.setString(content);
      }
   }

   public void commandAction(Command cmd, Displayable displayable) {
      if (cmd.getCommandType() == Command.OK) {
         // Save the edited line text
         reader.setMarkLabel(position, getString());
      }
      // This also runs after BACK, so cancelling returns without saving.
      elsaRex.showBookmarkEditor();
   }
}
