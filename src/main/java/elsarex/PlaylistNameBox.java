/*
 * Text box that names a playlist file in the playlist directory, adding .pl to the typed name.
 * With no original name set, OK creates an empty file of that name. After setOriginalName, OK
 * renames the original file instead. Success returns to the playlist browser, while failures and
 * an empty name raise alerts; BACK returns without changes.
 */
package elsarex;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

//------------------------------------------------------------------------------
// Screen: Playlist name input
//------------------------------------------------------------------------------

public class PlaylistNameBox extends TextBox implements CommandListener {
    private ElsaRex elsaRex;
    private String dirPrefix;
    private String renameFrom = null;
    private AppOptions playerView;
    
    public PlaylistNameBox(ElsaRex app, AppOptions playerView) {
        // Empty initial text, at most 60 characters.
        super(Localizer.text168, "", 60, TextField.ANY);
        elsaRex = app;
        this.playerView = playerView;
        
        setCommandListener(this);
        addCommand(new Command(Localizer.text8, Command.OK, 1));
        addCommand(new Command(Localizer.text9, Command.BACK, 99));
        
        dirPrefix = StorageUtil.getPlaylistDir();
    }
    
    public void commandAction(Command cmd, Displayable disp) {
        // BACK returns to the browser without reading the text.
        if (cmd.getCommandType() == Command.BACK) {
            elsaRex.showPlaylistBrowser(false, false);
        }
        
        if (cmd.getCommandType() == Command.OK) {
            String name = getString();
            
            if (name != null && !name.equals("")) {
                // An existing target name blocks both create and rename, so renaming a playlist to
                // its own name also lands here.
                if (StorageUtil.fileExists(dirPrefix + name + ".pl")) {
                    elsaRex.showAlert(Localizer.text170, this, AlertType.ERROR);
                } else {
                    String newPath = dirPrefix + name + ".pl";
                    
                    if (renameFrom != null && !renameFrom.equals("")) {
                        String oldPath = dirPrefix + renameFrom + ".pl";
                        boolean success = StorageUtil.renameFile(oldPath, newPath);
                        
                        if (success) {
                            // If the renamed file was the current playlist in AppOptions, the
                            // current path follows it to the new name.
                            if (oldPath.equals(playerView.getCurrentPath())) {
                                playerView.setCurrentPath(newPath);
                            }
                            elsaRex.showPlaylistBrowser(true, true);
                        } else {
                            elsaRex.showAlert(Localizer.text172, this, AlertType.ERROR);
                        }
                    } else {
                        boolean success = StorageUtil.createFile(newPath);
                        
                        if (success) {
                            elsaRex.showPlaylistBrowser(true, true);
                        } else {
                            elsaRex.showAlert(Localizer.text171, this, AlertType.ERROR);
                        }
                    }
                }
            } else {
                elsaRex.showAlert(Localizer.text169, this, AlertType.INFO);
            }
        }
    }
    
    public void setOriginalName(String name) {
        renameFrom = name;
        // A null name turns rename mode off but keeps whatever text the box already shows.
        if (name != null) {
            setString(name);
        }
    }
}
