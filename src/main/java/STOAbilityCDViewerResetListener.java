/*
 * Handles a reset action: clears the viewer's state through STOAbilityCDViewer.reset and rebuilds
 * the name box so it holds and selects only the show-everybody entry. It then redraws the display
 * at time zero with empty cooldown and damage maps.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

/**
 * Resets the viewer and the name selection.
 */
class STOAbilityCDViewerResetListener implements ActionListener {
    
    final STOAbilityCDViewer.CDDisplay display;
    
    STOAbilityCDViewerResetListener(STOAbilityCDViewer.CDDisplay display)
    {
       this.display = display;
    }
    
        @Override
        public void actionPerformed(ActionEvent event)
        {
           STOAbilityCDViewer.reset();
           
           synchronized (display.nameBox)
           {
              synchronized (display.nameBoxModel)
              {
                 display.nameBoxModel.removeAllElements();
                 display.nameBoxModel.addElement(
                    STOAbilityCDViewer.CDDisplay.SHOW_EVERYBODY_DUMMY.toString());
                 // The displayed string must map back to the dummy instance itself, because the
                 // name box listener compares the lookup result by reference.
                 display.nameMap.put(
                    STOAbilityCDViewer.CDDisplay.SHOW_EVERYBODY_DUMMY.toString(),
                    STOAbilityCDViewer.CDDisplay.SHOW_EVERYBODY_DUMMY);
                 display.nameBox.setSelectedItem(
                    STOAbilityCDViewer.CDDisplay.SHOW_EVERYBODY_DUMMY.toString());
              }
           }
           
           display.updateDisplay(0L, new HashMap<UniqueName, STOAbilityCDViewer.PlayerCD>(),
                         new HashMap<UniqueName, STOAbilityCDViewer.PlayerDamage>());
        }
    }
