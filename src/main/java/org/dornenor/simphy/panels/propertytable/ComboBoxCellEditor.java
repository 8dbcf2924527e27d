/*
 * Edits a table cell with a combo box and cancels editing whenever the combo's popup list closes,
 * so the editor goes away as soon as the list disappears, whether or not an item was chosen.
 */
package org.dornenor.simphy.panels.propertytable;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class ComboBoxCellEditor
  extends DefaultCellEditor
{
  public ComboBoxCellEditor(JComboBox comboBox)
  {
    super(comboBox);
    comboBox.addPopupMenuListener(new PopupMenuListener()
    {
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {}
      
      public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
      {
        cancelCellEditing();
      }
      
      public void popupMenuCanceled(PopupMenuEvent e) {}
    });
  }
}
