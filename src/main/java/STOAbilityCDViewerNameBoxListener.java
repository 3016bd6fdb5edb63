/*
 * Keeps the team sort box and the ally and enemy boxes consistent with the name chosen in the
 * display's name box. When the show-everybody entry is chosen, team sorting can be toggled and
 * both filters are disabled. For a single name, team sorting is forced on and locked while both
 * filters become usable.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Enables or disables the sorting and filter boxes
 * depending on the selected name.
 */
class STOAbilityCDViewerNameBoxListener implements ActionListener {
    
    final STOAbilityCDViewer.CDDisplay display;
    
    STOAbilityCDViewerNameBoxListener(STOAbilityCDViewer.CDDisplay display)
    {
       this.display = display;
    }
    
        @Override
        public void actionPerformed(ActionEvent event)
        {
           // Locks are nested in a fixed order: name box, its model, then the three option boxes.
           // Other code locking these objects must keep the same order, or threads can deadlock.
           synchronized (display.nameBox)
           {
              synchronized (display.nameBoxModel)
              {
                 synchronized (display.teamSortBox)
                 {
                    synchronized (display.showAllyBox)
                    {
                       synchronized (display.showEnemyBox)
                       {
                          UniqueName n = display.nameMap.get(
                                display.nameBox.getSelectedItem());
                          // This is a reference comparison, so the map must return the very
                          // SHOW_EVERYBODY_DUMMY instance.
                          if (n == STOAbilityCDViewer.CDDisplay.SHOW_EVERYBODY_DUMMY)
                          {
                             display.teamSortBox.setEnabled(true);
                             display.showAllyBox.setEnabled(false);
                             display.showEnemyBox.setEnabled(false);
                          }
                          else
                          {
                             display.teamSortBox.setEnabled(false);
                             display.teamSortBox.setSelected(true);
                             display.showAllyBox.setEnabled(true);
                             display.showEnemyBox.setEnabled(true);
                          }
                       }
                    }
                 }
              }
           }
        }
    }
