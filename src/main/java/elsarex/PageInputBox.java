package elsarex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Numeric box for the page the reader goes to.
 */
public class PageInputBox extends TextBox implements CommandListener {
   private ElsaRex elsaRex;
   private ReaderCanvas reader;

   public PageInputBox(ElsaRex application, ReaderCanvas reader) {
      super(Localizer.text94, "", 6, TextField.NUMERIC);
      elsaRex = application;
      this.reader = reader;
      setCommandListener(this);
      addCommand(new Command(Localizer.text8, Command.OK, 1));
      addCommand(new Command(Localizer.text9, Command.BACK, 99));
   }

   /**
    * OK goes to the typed page, counted from 1 as the clock screen shows it; every command returns
    * to the reader.
    */
   public void commandAction(Command cmd, Displayable displayable) {
      if (cmd.getCommandType() == Command.OK && getString().length() > 0) {
         reader.gotoPage(Integer.parseInt(getString()) - 1);
      }
      elsaRex.showMainScreen();
   }
}
