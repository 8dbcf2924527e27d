/*
 * Shows the cursor's position, converted from world to local coordinates, as status-bar text, with
 * a gray and white line etched down its right edge. setCursorPosition may run on any thread: it
 * stores the position under the lock and queues a text update on the event thread only if none is
 * queued yet. The queued task reads whatever position is stored when it runs, so a burst of moves
 * ends in one text change showing the last one.
 */
package org.dornenor.simphy.controls;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.dyn4j.Epsilon;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.AppSettings;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.resources.Messages;

public class CursorPositionLabel extends JLabel
{
   private static final long serialVersionUID = -3862760227675450170L;
   
   private Vector2 cursorPosition = new Vector2();
   /**
    * True from the moment an update is queued until that update has set the text, guarded by the
    * lock; it keeps at most one update queued.
    */
   private boolean updatePending = false;
   private final Object lock = new Object();
   
   @Override
   public void paint(Graphics g)
   {
      super.paint(g);
      
      g.setColor(Color.gray);
      // Drawn after super.paint so the two lines sit over the label's own painting, gray one pixel
      // inside the white edge line.
      g.drawLine(getWidth()-2, 2, getWidth()-2, getHeight() - 3);
      g.setColor(Color.white);
      g.drawLine(getWidth()-1, 1, getWidth()-1, getHeight() - 2);
   }
   
   public void setCursorPosition(Vector2 position)
   {
      synchronized(this.lock)
      {
         Vector2 localPosition = AppSettings.worldToLocal(position);
         // Skip cursor movements too small to show on screen.
         double distanceIgnored = this.cursorPosition.distanceSquared(localPosition);
         if(distanceIgnored <= Epsilon.E)
            // We won't get a new status text. No point in updating it.
            return;
         
         this.cursorPosition = localPosition;
         
         if(!updatePending)
         {
            this.updatePending = true;
            this.updateStatusText();
         }
      }
   }
   
   private void updateStatusText()
   {
      SwingUtilities.invokeLater(new Runnable()
      {
         @Override
         public void run()
         {
            synchronized(lock)
            {
               setText("  " + Messages.lookup("statusbar.cursor") + ": "  + RenderUtilities.formatVector2(cursorPosition) + "   ");
               updatePending = false;
            }
         }
      });
   }
}
