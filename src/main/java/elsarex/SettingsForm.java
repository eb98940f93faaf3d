/*
 * Settings form that builds one ChoiceGroup per option and adds commands for save, help, blank
 * screen, about, creating folders and cancel. loadSettings copies the current values from
 * AppOptions, ReaderCanvas and ElsaRex into the controls, and Save in commandAction reads them
 * back. Saving turns indexes into seconds or milliseconds and hands values that both objects keep,
 * such as the sleep timeout, to both playerView and reader. The index-to-value tables in
 * commandAction and loadSettings have to stay in step with each other and with the order of the
 * labels appended in the constructor.
 */
package elsarex;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Form showing the lyric viewer settings.
 */
public class SettingsForm extends Form implements CommandListener {

   private ElsaRex elsaRex;

   private ChoiceGroup autoStartGroup;
   private ChoiceGroup autoPageGroup;
   private ChoiceGroup textGroup;
   private ChoiceGroup languageGroup;
   private ChoiceGroup sleepTimerGroup;
   private ChoiceGroup screensaverDelayGroup;
   private ChoiceGroup screensaverGroup;
   private ChoiceGroup backlightGroup;
   private ChoiceGroup backlightIntervalGroup;
   private ChoiceGroup seekStepGroup;

   private Command cancelCommand;
   private Command createFoldersCommand;
   private Command blankScreenCommand;
   private Command helpCommand;
   private Command saveCommand;
   private Command aboutCommand;

   private ReaderCanvas reader;
   private AppOptions playerView;

   public SettingsForm(ElsaRex app, AppOptions playerView, ReaderCanvas reader) {
      super(Localizer.text5);
      elsaRex = app;
      this.playerView = playerView;
      this.reader = reader;
      setCommandListener(this);
      // commandAction recognises Save and Cancel by command type and the ITEM commands by
      // identity, so any OK-type command would save.
      saveCommand = new Command(Localizer.text8,
            Command.OK, 1);
      addCommand(saveCommand);
      helpCommand = new Command(Localizer.text181,
            Command.ITEM, 3);
      addCommand(helpCommand);
      blankScreenCommand = new Command(Localizer.text180,
            Command.ITEM, 4);
      addCommand(blankScreenCommand);
      aboutCommand = new Command(Localizer.text49,
            Command.ITEM, 5);
      addCommand(aboutCommand);
      createFoldersCommand = new Command(Localizer.text178,
            Command.ITEM, 6);
      addCommand(createFoldersCommand);
      cancelCommand = new Command(Localizer.text9,
            Command.BACK, 98);
      addCommand(cancelCommand);
      languageGroup = new ChoiceGroup(Localizer.text30,
            Choice.POPUP);
      // If languageNames holds fewer names than languageCount, the exception stops the loop with
      // the names appended so far kept, and the size check in loadSettings then limits the index
      // it restores.
      try {
         for (int i = 0; i < Localizer.languageCount; ++i) {
            languageGroup.append(Localizer.languageNames[i], null);
         }
      } catch (Exception e) {

      }
      append(languageGroup);
      backlightGroup = new ChoiceGroup(Localizer.text31,
            Choice.MULTIPLE);
      backlightGroup.append(Localizer.text32, null);
      append(backlightGroup);
      seekStepGroup = new ChoiceGroup(Localizer.text33, Choice.POPUP);
      // Size entries 0..3 are stored as the breakWords index, and loadSettings restores only that
      // range.
      seekStepGroup.append(4 + Localizer.text34, null);
      seekStepGroup.append(8 + Localizer.text34, null);
      seekStepGroup.append(12 + Localizer.text34, null);
      seekStepGroup.append(16 + Localizer.text34, null);
      append(seekStepGroup);
      // Boxes 0, 1 and 2 are read in that order as join lines, break words and show progress bar.
      textGroup = new ChoiceGroup(Localizer.text35, Choice.MULTIPLE);
      textGroup.append(Localizer.text36, null);
      textGroup.append(Localizer.text37, null);
      textGroup.append(Localizer.text38, null);
      append(textGroup);
      // Eleven entries: entry 0, then 2 to 20 in steps of 2. Saving multiplies the index by 2000
      // ms, so index 3 gives 6000 ms and matches the label 6.
      autoPageGroup = new ChoiceGroup(Localizer.text39, Choice.POPUP);
      autoPageGroup.append(Localizer.text40, null);
      for (int k = 2; k <= 20; k += 2) {
         autoPageGroup.append(k + Localizer.text41, null);
      }
      append(autoPageGroup);
      backlightIntervalGroup = new ChoiceGroup(Localizer.text42, Choice.POPUP);
      backlightIntervalGroup.append(10 + Localizer.text41, null);
      backlightIntervalGroup.append(15 + Localizer.text41, null);
      backlightIntervalGroup.append(30 + Localizer.text41, null);
      backlightIntervalGroup.append(60 + Localizer.text41, null);
      append(backlightIntervalGroup);
      String[] minuteLabels = {"1", "2", "5", "10", "20", "30", "60"};
      // Indexes 0 to 7 are saved as 0, 60, 120, 300, 600, 1200, 1800 and 3600 seconds, matching
      // the minute labels.
      sleepTimerGroup = new ChoiceGroup(Localizer.text43, Choice.POPUP);
      sleepTimerGroup.append(Localizer.text44, null);
      for (int k = 0; k < minuteLabels.length; ++k) {
         sleepTimerGroup.append(minuteLabels[k] + Localizer.text45, null);
      }
      append(sleepTimerGroup);
      autoStartGroup = new ChoiceGroup(Localizer.text46, Choice.MULTIPLE);
      autoStartGroup.append(Localizer.text47, null);
      append(autoStartGroup);
      // The two boxes are packed into a single mode number when saving and unpacked in
      // loadSettings.
      screensaverGroup = new ChoiceGroup(Localizer.text182, Choice.MULTIPLE);
      screensaverGroup.append(Localizer.text183, null);
      screensaverGroup.append(Localizer.text184, null);
      append(screensaverGroup);
      // Entry 0 saves 0. Indexes 1..7 save 60, 120, 180, 300, 600, 1200 and 1800 seconds, and
      // loadSettings maps the same values back to these indexes.
      String[] durationLabels = {"1", "2", "3", "5", "10", "20", "30"};
      screensaverDelayGroup = new ChoiceGroup(Localizer.text204, Choice.POPUP);
      screensaverDelayGroup.append(Localizer.text205, null);
      for (int k = 0; k < durationLabels.length; ++k) {
         screensaverDelayGroup.append(durationLabels[k] + Localizer.text45, null);
      }
      append(screensaverDelayGroup);
   }

   /**
    * Each action is applied at once through setters; nothing is kept in this form between calls.
    */
   public void commandAction(Command cmd, Displayable d) {
      if (cmd.getCommandType() == Command.OK) {
         // Inverted because the checkbox means the backlight stays on.
         boolean b = !backlightGroup.isSelected(0);
         playerView.setBacklightDisabled(b);
         int index = seekStepGroup.getSelectedIndex();
         playerView.setSeekStepIndex(index);
         boolean joinLines = textGroup.isSelected(0);
         boolean breakWords = textGroup.isSelected(1);
         reader.setWrapOptions(joinLines, breakWords);
         b = textGroup.isSelected(2);
         reader.setShowProgressBar(b);
         index = autoPageGroup.getSelectedIndex();
         // For example, index 5 sets a scroll delay of 10000 ms and index 0 sets 0.
         reader.setScrollDelay(2000 * index);
         index = backlightIntervalGroup.getSelectedIndex();
         // Any index other than 1, 2 or 3 falls through to 10 seconds.
         int i = (index == 3) ? 60 : ((index == 2) ? 30 : ((index == 1) ? 15 : 10));
         playerView.setBacklightInterval(i);
         index = sleepTimerGroup.getSelectedIndex();
         i = (index == 7) ? 3600 : ((index == 6) ? 1800 : ((index == 5) ? 1200 : ((index == 4) ? 600 : ((index == 3) ? 300 : ((index == 2) ? 120 : ((index == 1) ? 60 : 0))))));
         playerView.setSleepTimeout(i);
         reader.setSleepTimeout(i);
         b = autoStartGroup.isSelected(0);
         playerView.setAutoStart(b);
         boolean white = screensaverGroup.isSelected(0);
         boolean showClock = screensaverGroup.isSelected(1);
         // Unticked white adds 1 and a ticked clock adds 2: white with clock gives 2, and neither
         // gives 1.
         playerView.setScreensaverMode((white ? 0 : 1) + (showClock ? 2 : 0));
         reader.setScreensaverMode((white ? 0 : 1) + (showClock ? 2 : 0));
         index = screensaverDelayGroup.getSelectedIndex();
         i = (index == 7) ? 1800 : ((index == 6) ? 1200 : ((index == 5) ? 600 : ((index == 4) ? 300 : ((index == 3) ? 180 : ((index == 2) ? 120 : ((index == 1) ? 60 : 0))))));
         playerView.setScreensaverDelay(i);
         reader.setScreensaverSeconds(i);
         int newLanguage = languageGroup.getSelectedIndex();
         // The alert is shown only when the language changed, otherwise the previous screen
         // returns; setLanguage runs in both cases.
         if (newLanguage != elsaRex.getLanguage()) {
            elsaRex.showAlert(Localizer.text48, elsaRex.currentScreen, AlertType.INFO);
         } else {
            elsaRex.resumeScreen();
         }
         elsaRex.setLanguage(newLanguage);
      } else if (cmd.getCommandType() == Command.BACK) {
         elsaRex.resumeScreen();
      } else if (cmd == createFoldersCommand) {
         StorageUtil.createDefaultDirs();
      } else if (cmd == helpCommand) {
         elsaRex.showHelp();
      } else if (cmd == blankScreenCommand) {
         elsaRex.showBlankScreen();
      } else if (cmd == aboutCommand) {
         elsaRex.showSplash();
      }
   }

   /**
    * Runs through the same tables as commandAction in reverse, so a stored value that no table
    * holds falls back to the first entry.
    */
   public void loadSettings() {
      int lang = elsaRex.getLanguage();
      // An out-of-range stored language leaves the current selection unchanged.
      if (lang >= 0 && lang < languageGroup.size()) {
         languageGroup.setSelectedIndex(lang, true);
      }
      boolean b = playerView.isBacklightDisabled();
      // Ticked when the backlight is not disabled, mirroring the inversion on save.
      backlightGroup.setSelectedIndex(0, !b);
      int i = playerView.getSeekStepIndex();
      if ((i >= 0) && (i <= 3)) {
         seekStepGroup.setSelectedIndex(i, true);
      }
      textGroup.setSelectedIndex(0, reader.isStripNewlines());
      textGroup.setSelectedIndex(1, reader.isBreakWords());
      textGroup.setSelectedIndex(2, reader.isShowProgressBar());
      // Integer division: 7000 ms gives index 3, shown as 6 seconds. A result above 10 leaves the
      // previous selection.
      i = reader.getScrollDelay() / 2000;
      if ((i >= 0) && (i <= 10)) {
         autoPageGroup.setSelectedIndex(i, true);
      }
      i = playerView.getBacklightInterval();
      // An unknown interval selects index 0, so saving again stores 10 seconds.
      i = (i == 60) ? 3 : ((i == 30) ? 2 : ((i == 15) ? 1 : 0));
      backlightIntervalGroup.setSelectedIndex(i, true);
      i = playerView.getSleepTimeout();
      // An unknown timeout selects index 0, so saving again stores 0.
      i = (i == 3600) ? 7 : ((i == 1800) ? 6 : ((i == 1200) ? 5 : ((i == 600) ? 4 : ((i == 300) ? 3 : ((i == 120) ? 2 : ((i == 60) ? 1 : 0))))));
      sleepTimerGroup.setSelectedIndex(i, true);
      autoStartGroup.setSelectedIndex(0, playerView.isAutoStart());
      // Mode 2 ticks both boxes, mode 1 ticks neither, and mode 3 ticks only the clock.
      screensaverGroup.setSelectedIndex(0, playerView.getScreensaverMode() % 2 == 0);
      screensaverGroup.setSelectedIndex(1, playerView.getScreensaverMode() >= 2);
      i = playerView.getScreensaverDelay();
      i = (i == 1800) ? 7 : ((i == 1200) ? 6 : ((i == 600) ? 5 : ((i == 300) ? 4 : ((i == 180) ? 3 : ((i == 120) ? 2 : ((i == 60) ? 1 : 0))))));
      screensaverDelayGroup.setSelectedIndex(i, true);
   }
}
