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
   private ChoiceGroup intervalGroup;
   private ChoiceGroup effectsGroup;
   private ChoiceGroup playlistGroup;
   private ChoiceGroup scrollTimeGroup;
   private ChoiceGroup durationGroup;
   private ChoiceGroup modeGroup;
   private ChoiceGroup enableGroup;
   private ChoiceGroup refreshGroup;
   private ChoiceGroup sizeGroup;

   private javax.microedition.lcdui.Command cancelCommand;
   private javax.microedition.lcdui.Command aboutCommand;
   private javax.microedition.lcdui.Command clearCommand;
   private javax.microedition.lcdui.Command resetCommand;
   private javax.microedition.lcdui.Command saveCommand;
   private javax.microedition.lcdui.Command exitCommand;

   private ReaderCanvas model;
   private AppOptions options;

   public SettingsForm(ElsaRex show, AppOptions settings, ReaderCanvas reader) {
      super(Localizer.text5);
      elsaRex = show;
      options = settings;
      model = reader;
      setCommandListener(this);
      // OK and BACK are handled by command type in commandAction. The ITEM commands are matched by
      // identity, and the priorities set their menu order.
      saveCommand = new Command(Localizer.text8,
            javax.microedition.lcdui.Command.OK, 1);
      addCommand(saveCommand);
      resetCommand = new Command(Localizer.text181,
            javax.microedition.lcdui.Command.ITEM, 3);
      addCommand(resetCommand);
      clearCommand = new Command(Localizer.text180,
            javax.microedition.lcdui.Command.ITEM, 4);
      addCommand(clearCommand);
      exitCommand = new Command(Localizer.text49,
            javax.microedition.lcdui.Command.ITEM, 5);
      addCommand(exitCommand);
      aboutCommand = new Command(Localizer.text178,
            javax.microedition.lcdui.Command.ITEM, 6);
      addCommand(aboutCommand);
      cancelCommand = new Command(Localizer.text9,
            javax.microedition.lcdui.Command.BACK, 98);
      addCommand(cancelCommand);
      playlistGroup = new ChoiceGroup(Localizer.text30,
            Choice.POPUP);
      // An exception while listing languages is swallowed. The popup keeps whatever entries were
      // appended before it.
      try {
         for (int i = 0; i < Localizer.languageCount; ++i) {
            playlistGroup.append(Localizer.languageNames[i], null);
         }
      } catch (Exception e) {

      }
      append(playlistGroup);
      enableGroup = new ChoiceGroup(Localizer.text31,
            Choice.MULTIPLE);
      enableGroup.append(Localizer.text32, null);
      append(enableGroup);
      sizeGroup = new ChoiceGroup(Localizer.text33, Choice.POPUP);
      // Size entries 0..3 are stored as the plain index, and loadSettings restores only that
      // range.
      sizeGroup.append(4 + Localizer.text34, null);
      sizeGroup.append(8 + Localizer.text34, null);
      sizeGroup.append(12 + Localizer.text34, null);
      sizeGroup.append(16 + Localizer.text34, null);
      append(sizeGroup);
      effectsGroup = new ChoiceGroup(Localizer.text35, Choice.MULTIPLE);
      effectsGroup.append(Localizer.text36, null);
      effectsGroup.append(Localizer.text37, null);
      effectsGroup.append(Localizer.text38, null);
      append(effectsGroup);
      intervalGroup = new ChoiceGroup(Localizer.text39, Choice.POPUP);
      // Entry 0 comes first, then 2, 4 … 20, giving 11 entries. Saving stores index × 2000, so
      // index 3 becomes 6000. Loading divides by 2000 and accepts 0..10.
      intervalGroup.append(Localizer.text40, null);
      for (int k = 2; k <= 20; k += 2) {
         intervalGroup.append(k + Localizer.text41, null);
      }
      append(intervalGroup);
      refreshGroup = new ChoiceGroup(Localizer.text42, Choice.POPUP);
      // The refresh entries map to 10, 15, 30 and 60 by index. On load, any other stored value
      // selects the first entry.
      refreshGroup.append(10 + Localizer.text41, null);
      refreshGroup.append(15 + Localizer.text41, null);
      refreshGroup.append(30 + Localizer.text41, null);
      refreshGroup.append(60 + Localizer.text41, null);
      append(refreshGroup);
      // These follow an entry at index 0 that saves as 0. The saved value is the label's minutes ×
      // 60, so index 3 ("5") saves 300. The save and load tables must change together.
      String[] minuteLabels = {"1", "2", "5", "10", "20", "30", "60"};
      scrollTimeGroup = new ChoiceGroup(Localizer.text43, Choice.POPUP);
      scrollTimeGroup.append(Localizer.text44, null);
      for (int k = 0; k < minuteLabels.length; ++k) {
         scrollTimeGroup.append(minuteLabels[k] + Localizer.text45, null);
      }
      append(scrollTimeGroup);
      autoStartGroup = new ChoiceGroup(Localizer.text46, Choice.MULTIPLE);
      autoStartGroup.append(Localizer.text47, null);
      append(autoStartGroup);
      modeGroup = new ChoiceGroup(Localizer.text182, Choice.MULTIPLE);
      modeGroup.append(Localizer.text183, null);
      modeGroup.append(Localizer.text184, null);
      append(modeGroup);
      // Entry 0 saves 0. Indexes 1..7 save 60, 120, 180, 300, 600, 1200 and 1800 seconds, and
      // loadSettings maps the same values back to these indexes.
      String[] durationLabels = {"1", "2", "3", "5", "10", "20", "30"};
      durationGroup = new ChoiceGroup(Localizer.text204, Choice.POPUP);
      durationGroup.append(Localizer.text205, null);
      for (int k = 0; k < durationLabels.length; ++k) {
         durationGroup.append(durationLabels[k] + Localizer.text45, null);
      }
      append(durationGroup);
   }

   public void commandAction(javax.microedition.lcdui.Command cmd, Displayable d) {
      if (cmd.getCommandType() == javax.microedition.lcdui.Command.OK) {
         // The checkbox means enabled, but the option is stored inverted as "disabled".
         boolean b = !enableGroup.isSelected(0);
         options.setOptionDisabled(b);
         int index = sizeGroup.getSelectedIndex();
         options.setSizeIndex(index);
         boolean word = effectsGroup.isSelected(0);
         boolean plain = effectsGroup.isSelected(1);
         model.setWrapOptions(word, plain);
         b = effectsGroup.isSelected(2);
         model.setShowProgressBar(b);
         index = intervalGroup.getSelectedIndex();
         model.setScrollDelay(2000 * index);
         index = refreshGroup.getSelectedIndex();
         int i = (index == 3) ? 60 : ((index == 2) ? 30 : ((index == 1) ? 15 : 10));
         options.setRefreshInterval(i);
         index = scrollTimeGroup.getSelectedIndex();
         i = (index == 7) ? 3600 : ((index == 6) ? 1800 : ((index == 5) ? 1200 : ((index == 4) ? 600 : ((index == 3) ? 300 : ((index == 2) ? 120 : ((index == 1) ? 60 : 0))))));
         options.setScrollTime(i);
         model.setSleepTimeout(i);
         b = autoStartGroup.isSelected(0);
         options.setAutoStart(b);
         boolean b1 = modeGroup.isSelected(0);
         boolean b2 = modeGroup.isSelected(1);
         // Mode = (first box unchecked ? 1 : 0) + (second box checked ? 2 : 0). Both checked gives
         // 2 and neither gives 1. loadSettings reads an even mode as the first box and a mode ≥ 2
         // as the second.
         options.setMode((b1 ? 0 : 1) + (b2 ? 2 : 0));
         model.setAutoPageAction((b1 ? 0 : 1) + (b2 ? 2 : 0));
         index = durationGroup.getSelectedIndex();
         i = (index == 7) ? 1800 : ((index == 6) ? 1200 : ((index == 5) ? 600 : ((index == 4) ? 300 : ((index == 3) ? 180 : ((index == 2) ? 120 : ((index == 1) ? 60 : 0))))));
         options.setDuration(i);
         model.setAutoPageSeconds(i);
         int newLanguage = playlistGroup.getSelectedIndex();
         // A changed language shows an alert instead of returning to the previous screen. The new
         // index is stored in either case.
         if (newLanguage != elsaRex.getLanguage()) {
            elsaRex.showAlert(Localizer.text48, elsaRex.currentScreen, AlertType.INFO);
         } else {
            elsaRex.resumeScreen();
         }
         elsaRex.setLanguage(newLanguage);
      } else if (cmd.getCommandType() == javax.microedition.lcdui.Command.BACK) {
         elsaRex.resumeScreen();
      } else if (cmd == aboutCommand) {
         StorageUtil.createDefaultDirs();
      } else if (cmd == resetCommand) {
         elsaRex.showHelp();
      } else if (cmd == clearCommand) {
         elsaRex.showBlankScreen();
      } else if (cmd == exitCommand) {
         elsaRex.showSplash();
      }
   }

   public void loadSettings() {
      int lang = elsaRex.getLanguage();
      // An index outside the popup leaves the current selection unchanged.
      if (lang >= 0 && lang < playlistGroup.size()) {
         playlistGroup.setSelectedIndex(lang, true);
      }
      boolean b = options.isOptionDisabled();
      enableGroup.setSelectedIndex(0, !b);
      int i = options.getSizeIndex();
      if ((i >= 0) && (i <= 3)) {
         sizeGroup.setSelectedIndex(i, true);
      }
      effectsGroup.setSelectedIndex(0, model.isStripNewlines());
      effectsGroup.setSelectedIndex(1, model.isWordWrap());
      effectsGroup.setSelectedIndex(2, model.isShowProgressBar());
      i = model.getScrollDelay() / 2000;
      if ((i >= 0) && (i <= 10)) {
         intervalGroup.setSelectedIndex(i, true);
      }
      i = options.getRefreshInterval();
      i = (i == 60) ? 3 : ((i == 30) ? 2 : ((i == 15) ? 1 : 0));
      refreshGroup.setSelectedIndex(i, true);
      i = options.getScrollTime();
      i = (i == 3600) ? 7 : ((i == 1800) ? 6 : ((i == 1200) ? 5 : ((i == 600) ? 4 : ((i == 300) ? 3 : ((i == 120) ? 2 : ((i == 60) ? 1 : 0))))));
      scrollTimeGroup.setSelectedIndex(i, true);
      autoStartGroup.setSelectedIndex(0, options.isAutoStart());
      modeGroup.setSelectedIndex(0, options.getMode() % 2 == 0);
      modeGroup.setSelectedIndex(1, options.getMode() >= 2);
      i = options.getDuration();
      i = (i == 1800) ? 7 : ((i == 1200) ? 6 : ((i == 600) ? 5 : ((i == 300) ? 4 : ((i == 180) ? 3 : ((i == 120) ? 2 : ((i == 60) ? 1 : 0))))));
      durationGroup.setSelectedIndex(i, true);
   }
}
