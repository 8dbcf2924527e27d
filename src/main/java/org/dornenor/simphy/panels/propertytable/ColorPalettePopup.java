/*
 * Shows a borderless, always-on-top popup for choosing a color, either from a fixed 48-color
 * palette above a grid of 16 recently picked colors, or from RGBA sliders on a second tab, and
 * reports the result to java.util.Observer listeners. A shared instance built in the static
 * initializer serves the static show methods, which register the observer, preload the sliders and
 * position the window before it is made visible on the event thread. A click on a swatch or the
 * slider tab's ok button goes through commitColor, which records the pick in the recent grid and
 * notifies observers. Losing focus without a pick notifies them with null.
 */
package org.dornenor.simphy.panels.propertytable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputListener;

import org.dornenor.simphy.utilities.ColorUtilities;

public class ColorPalettePopup
  extends Observable
  implements Runnable
{
  private final JWindow window;
  /**
   * Null means nothing has been picked in the current showing; showAt resets it, and commitColor
   * reads it to ignore a null commit that follows a real pick.
   */
  private Color selectedColor = null;
  private boolean closeOnPick = true;
  /**
   * Created once in the static initializer with no owner and no observer; showPopup and
   * showPopupAt both reuse it.
   */
  private static final ColorPalettePopup instance;
  /**
   * Palette swatches never hold null, which the color comparison in showAt relies on. Custom
   * swatches start as null, except the last one.
   */
  private ColorSwatch[] paletteSwatches;
  private ColorSwatch[] customSwatches;
  JTabbedPane tabs;
  JPanel palettePanel;
  ColorPalettePopup.ColorSliderPanel customPanel;
  /**
   * Each row is red, green, blue; buildComponents reads exactly 48 rows into a 6-by-8 grid, filled
   * row by row.
   */
  public static final int[][] paletteColors = { { 255, 255, 255 }, { 255, 192, 192 }, { 255, 224, 192 }, { 255, 255, 192 }, { 192, 255, 192 }, { 153, 217, 234 }, { 192, 192, 255 }, { 255, 192, 255 }, { 224, 224, 224 }, { 255, 128, 128 }, { 255, 192, 128 }, { 255, 255, 128 }, { 128, 255, 128 }, { 128, 255, 255 }, { 128, 128, 255 }, { 255, 128, 255 }, { 192, 192, 192 }, { 255, 0, 0 }, { 255, 128, 0 }, { 255, 255, 0 }, { 0, 255, 0 }, { 0, 255, 255 }, { 0, 0, 255 }, { 255, 0, 255 }, { 128, 128, 128 }, { 192, 0, 0 }, { 192, 64, 0 }, { 192, 192, 0 }, { 0, 192, 0 }, { 0, 191, 255 }, { 0, 0, 192 }, { 192, 0, 192 }, { 64, 64, 64 }, { 128, 0, 0 }, { 128, 64, 0 }, { 128, 128, 0 }, { 0, 128, 0 }, { 0, 128, 192 }, { 0, 0, 128 }, { 120, 0, 128 }, { 0, 0, 0 }, { 64, 0, 0 }, { 128, 64, 64 }, { 64, 64, 0 }, { 0, 64, 0 }, { 0, 64, 84 }, { 0, 0, 64 }, { 64, 0, 64 } };
  
  public ColorPalettePopup(Window owner, Observer l)
  {
    this(owner, l, null);
  }
  
  /**
   * The observer is registered first when it is non-null, and the given color is stored before
   * buildComponents, which seeds the slider tab from it. Decoration style 0 is JRootPane.NONE.
   */
  public ColorPalettePopup(final Window owner, Observer l, Color pickedColor)
  {
    registerObserver(l);
    selectedColor = pickedColor;
    window = new JWindow(owner);
    window.setSize(144, 144);
    window.setAlwaysOnTop(true);
    window.getRootPane().setWindowDecorationStyle(0);
    // When focus moves to a window not nested inside this popup, a null commit is sent (dropped if
    // a color was already picked), and the window is hidden, disposed and focus handed back to its
    // parent. Focus moving into a child window leaves the popup open.
    window.addWindowFocusListener(new WindowFocusListener()
    {
      public void windowGainedFocus(WindowEvent e) {}
      
      public void windowLostFocus(WindowEvent e)
      {
        Window other = e.getOppositeWindow();
        if ((other != null) && (SwingUtilities.isDescendingFrom(other, window))) {
          return;
        }
        commitColor(null);
        window.setVisible(false);
        window.dispose();
        if (window.getParent() != null) {
          window.getParent().requestFocus();
        }
      }
    });
    JPanel rootPanel = (JPanel)window.getContentPane();
    rootPanel.setLayout(new BorderLayout());
    ActionMap actionMap = rootPanel.getActionMap();
    // Condition 2 is WHEN_IN_FOCUSED_WINDOW, so Escape works whichever component in the popup has
    // focus.
    InputMap inputMap = rootPanel.getInputMap(2);
    inputMap.put(KeyStroke.getKeyStroke("ESCAPE"), "Escape");
    // Escape disposes the window without calling commitColor itself.
    actionMap.put("Escape", new AbstractAction()
    {
      private static final long serialVersionUID = 1130993426922831973L;
      
      public void actionPerformed(ActionEvent e)
      {
        window.dispose();
      }
    });
    buildComponents();
    window.pack();
  }
  
  /**
   * The slider panel is created before the palette loop so it starts at the constructor's color,
   * or at its own default when that is null. Slot 15 of the custom grid gets transparent black by
   * direct assignment, bypassing setColor, so it keeps the opaque white look from construction
   * until showAt calls setColor on it.
   */
  private void buildComponents()
  {
    tabs = new JTabbedPane();
    palettePanel = new JPanel();
    LineBorder border = new LineBorder(Color.BLACK);
    palettePanel.setBackground(Color.LIGHT_GRAY);
    palettePanel.setBorder(border);
    customPanel = new ColorSliderPanel(this, selectedColor);
    palettePanel.setLayout(new GridLayout(6, 8));
    int ncolors = 48;
    paletteSwatches = new ColorSwatch[ncolors];
    for (int i = 0; i < ncolors; i++)
    {
      Color color = new Color(paletteColors[i][0], paletteColors[i][1], paletteColors[i][2]);
      paletteSwatches[i] = new ColorSwatch(this, color);
      palettePanel.add(paletteSwatches[i]);
    }
    JPanel userSelectedPanel = new JPanel();
    userSelectedPanel.setLayout(new GridLayout(2, 8));
    userSelectedPanel.setBorder(border);
    userSelectedPanel.setBackground(Color.LIGHT_GRAY);
    customSwatches = new ColorSwatch[16];
    for (int i = 0; i < 16; i++)
    {
      customSwatches[i] = new ColorSwatch(this, null);
      userSelectedPanel.add(customSwatches[i]);
    }
    customSwatches[15].color = new Color(0, 0, 0, 0);
    int wth = ColorSwatch.swatchSize.width;
    int hgt = ColorSwatch.swatchSize.height;
    // Sizes are whole multiples of the 18-pixel swatch: 144 by 108 for the palette and 144 by 36
    // for the custom grid.
    palettePanel.setPreferredSize(new Dimension(8 * wth, 6 * hgt));
    userSelectedPanel.setPreferredSize(new Dimension(8 * wth, 2 * hgt));
    JPanel mainPanel = new JPanel();
    mainPanel.setLayout(new BorderLayout());
    mainPanel.add(palettePanel, "North");
    // The light gray filler takes the center, filling any height the tab gives beyond the two
    // grids.
    JPanel density = new JPanel();
    density.setOpaque(true);
    density.setBackground(Color.lightGray);
    mainPanel.add(density);
    mainPanel.add(userSelectedPanel, "South");
    tabs.add("pallete", mainPanel);
    tabs.addTab("Custom", customPanel);
    window.getContentPane().add(tabs);
    window.pack();
  }
  
  /**
   * Runs on the event thread through invokeLater in showAt; packing again picks up any size change
   * before the window is shown.
   */
  public void run()
  {
    window.pack();
    window.setVisible(true);
  }
  
  /**
   * With closeOnPick false the window stays visible after commitColor, but observers are still
   * notified.
   */
  public void setCloseOnPick(boolean closeOnPick)
  {
    this.closeOnPick = closeOnPick;
  }
  
  public Color getSelectedColor()
  {
    return selectedColor;
  }
  
  /**
   * A non-null color is also loaded into the sliders and kept in the custom grid. A color found
   * before the first empty slot stays where it is. Otherwise it goes into the first empty slot.
   * When no slot is empty, the others shift one place toward the end, dropping the last, and the
   * color takes slot 0. Null only clears the selection.
   */
  public void setSelectedColor(Color color)
  {
    if (color != null) {
      customPanel.setColor(color);
    }
    selectedColor = color;
    if (color != null)
    {
      // store the color in the first free custom slot, or shift older ones out when all are used
      int i = 0;
      for (; i < customSwatches.length; i++)
      {
        ColorSwatch swatch = customSwatches[i];
        if (color.equals(swatch.color)) {
          return;
        }
        if (swatch.color == null)
        {
          swatch.setColor(color);
          break;
        }
      }
      // Example: slots 0 to 14 hold c0 to c14 and slot 15 holds the transparent color. A new color
      // X passes all 16, so slot 15 takes c14, and so on down to slot 1, which takes c0, and slot
      // 0 takes X.
      if (i == customSwatches.length)
      {
        i--;
        while (i > 0)
        {
          customSwatches[i].setColor(customSwatches[(i - 1)].color);
          i--;
        }
        customSwatches[i].setColor(color);
      }
    }
  }
  
  /**
   * Each observer added here stays registered on the shared instance until passed to
   * unregisterObserver, so it also hears later picks.
   */
  public static void showPopupAt(Component parent, Observer obs, Color initialColor, int x, int y)
  {
    instance.registerObserver(obs);
    if (initialColor != null) {
      // Setting the sliders matters before showAt, which highlights the palette swatch equal to
      // the slider color.
      instance.customPanel.setColor(initialColor);
    }
    instance.showAt(parent, x, y);
  }
  
  public static void showPopup(Component parent, Observer obs, Color initialColor, Window owner)
  {
    instance.registerObserver(obs);
    if (initialColor != null) {
      instance.customPanel.setColor(initialColor);
    }
    instance.showRelativeTo(parent);
  }
  
  public void showRelativeTo(Component parent)
  {
    showAt(parent, 0, 0);
  }
  
  /**
   * The parent must be showing, since its screen location is read. Zero for both x and y selects
   * the default placement; any other pair offsets the window from a point one window width left of
   * the parent.
   */
  public void showAt(Component parent, int x, int y)
  {
    // Clearing the selection makes every showing start unpicked, so a focus loss without a pick
    // notifies observers with null.
    selectedColor = null;
    window.getRootPane().setBorder(BorderFactory.createEtchedBorder());
    Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
    if (parent != null)
    {
      Point pt = parent.getLocationOnScreen();
      int xx;
      int yy;
      // Example: a parent at (500, 300) sized 100 by 20 and a 150-by-200 window gives x = 500 -
      // 150 + 100 = 450 and y = 320. On a 1080-pixel screen, 320 + 200 stays under 960. A parent
      // at y = 800 gives 1020, so the window moves above it to 800 - 200 = 600.
      if ((x == 0) && (y == 0))
      {
        xx = Math.max(0, pt.x - window.getWidth() + parent.getWidth());
        yy = pt.y + parent.getHeight();
        if (yy + window.getHeight() > dim.getHeight() - 120.0D) {
          yy = pt.y - window.getHeight();
        }
      }
      else
      {
        // The left edge is clamped at 0 before x is added; y is the parent's top plus y plus 14
        // pixels.
        xx = Math.max(0, pt.x - window.getWidth()) + x;
        yy = pt.y + y + 14;
      }
      window.setLocation(xx, yy);
    }
    else
    {
      // Without a parent the window is centered on the screen.
      window.setLocation((int)(dim.getWidth() - window.getWidth()) / 2, (int)(dim.getHeight() - window.getHeight()) / 2);
    }
    // mouseEntered leaves a swatch highlighted until the pointer exits, so every border is reset
    // here. Then any palette swatch equal to the slider color gets the highlight border.
    for (ColorSwatch swatch : customSwatches) {
      swatch.setBorder(swatch.normalBorder);
    }
    for (ColorSwatch swatch : paletteSwatches)
    {
      swatch.setBorder(swatch.normalBorder);
      if (swatch.color.equals(customPanel.color)) {
        swatch.setBorder(swatch.highlightBorder);
      }
    }
    // The last custom slot is restored to transparent black on every showing, since shifting in
    // setSelectedColor may have overwritten it. Being fully transparent, it is made non-opaque.
    customSwatches[15].setColor(new Color(0, 0, 0, 0));
    tabs.setSelectedIndex(0);
    // The window is shown later on the event thread by run, starting on the palette tab.
    SwingUtilities.invokeLater(this);
  }
  
  /**
   * A null color means the popup was dismissed without a pick. It is dropped when a color was
   * already picked in this showing, so a focus loss after a pick sends no second notification.
   */
  protected void commitColor(Color color)
  {
    if ((selectedColor != null) && (color == null)) {
      return;
    }
    setSelectedColor(color);
    if (closeOnPick) {
      window.setVisible(false);
    }
    if (color != null) {
      // Observers receive a new Color built from the same four components rather than the instance
      // passed in.
      color = new Color(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());
    }
    // Observable notifies nobody unless setChanged was called first.
    setChanged();
    notifyObservers(color);
  }
  
  public void unregisterObserver(Observer l)
  {
    if (l != null) {
      deleteObserver(l);
    }
  }
  
  public void registerObserver(Observer l)
  {
    if (l != null) {
      addObserver(l);
    }
  }
  
  /**
   * The text must be non-null and at least one character long, because substring(0, 1) is taken.
   */
  public static String capitalize(String text)
  {
    return text.substring(0, 1).toUpperCase() + text.substring(1);
  }
  
  /**
   * True only while the window exists and is visible. It is hidden on focus loss, and after a pick
   * when closeOnPick is true.
   */
  public boolean isShowing()
  {
    if ((window != null) && (window.isVisible())) {
      return true;
    }
    return false;
  }
  
  static
  {
    instance = new ColorPalettePopup(null, null);
  }
  
  /**
   * Holds the color being edited on the second tab. Any slider move rebuilds the color from the
   * sliders and refreshes the preview and its label, and the ok button commits it through the
   * owning popup.
   */
  class ColorSliderPanel
    extends JPanel
    implements ActionListener, ChangeListener
  {
    private JSlider redSlider;
    private JSlider greenSlider;
    private JSlider blueSlider;
    private JSlider alphaSlider;
    private int redValue;
    private int greenValue;
    private int blueValue;
    private int alphaValue;
    /**
     * Default used when the constructor receives null.
     */
    private Color color = new Color(37, 131, 255);
    private JPanel slidersPanel;
    private final ColorPalettePopup owner;
    private JButton okButton = new JButton("ok");
    private JLabel valueLabel = new JLabel();
    JPanel preview = new JPanel();
    /**
     * With this false, the alpha row is left out of the layout and stateChanged fixes alpha at
     * 255.
     */
    boolean alphaEnabled = true;
    
    ColorSliderPanel(ColorPalettePopup own, Color col)
    {
      owner = own;
      if (col != null) {
        color = col;
      }
      setLayout(new BorderLayout());
      okButton.addActionListener(this);
      GridBagConstraints gbc = new GridBagConstraints();
      
      slidersPanel = new JPanel(new GridBagLayout());
      gbc.fill = 2;
      gbc.ipadx = 4;
      gbc.ipady = 2;
      slidersPanel.setBorder(new EmptyBorder(5, 5, 1, 2));
      JLabel rLabel = new JLabel("R");
      JLabel gLabel = new JLabel("G");
      JLabel bLabel = new JLabel("B");
      JLabel alphaLabel = new JLabel("Alpha");
      redSlider = new FlatColorSlider(Color.red, 0, 0, 255, color.getRed());
      greenSlider = new FlatColorSlider(Color.green, 0, 0, 255, color.getGreen());
      blueSlider = new FlatColorSlider(Color.blue, 0, 0, 255, color.getBlue());
      alphaSlider = new FlatColorSlider(Color.white, 0, 0, 255, color.getAlpha());
      redSlider.addChangeListener(this);
      greenSlider.addChangeListener(this);
      blueSlider.addChangeListener(this);
      alphaSlider.addChangeListener(this);
      preview.setBackground(color);
      valueLabel.setText(" RGB Color: " + color.getRed() + "," + color.getGreen() + "," + color.getBlue() + " ");
      valueLabel.setForeground(ColorUtilities.contrastingColor(color));
      preview.setLayout(new BorderLayout());
      preview.add(valueLabel);
      
      gbc.weighty = 0.0D;
      gbc.gridx = 0;gbc.gridy = 0;gbc.weightx = 0.0D;slidersPanel.add(rLabel, gbc);
      gbc.gridx = 1;gbc.gridy = 0;gbc.weightx = 1.0D;slidersPanel.add(redSlider, gbc);
      gbc.gridx = 0;gbc.gridy = 1;gbc.weightx = 0.0D;slidersPanel.add(gLabel, gbc);
      gbc.gridx = 1;gbc.gridy = 1;gbc.weightx = 1.0D;slidersPanel.add(greenSlider, gbc);
      gbc.gridx = 0;gbc.gridy = 2;gbc.weightx = 0.0D;slidersPanel.add(bLabel, gbc);
      gbc.gridx = 1;gbc.gridy = 2;gbc.weightx = 1.0D;slidersPanel.add(blueSlider, gbc);
      if (alphaEnabled)
      {
        gbc.gridx = 0;gbc.gridy = 3;gbc.weightx = 0.0D;slidersPanel.add(alphaLabel, gbc);
        gbc.gridx = 1;gbc.gridy = 3;gbc.weightx = 1.0D;slidersPanel.add(alphaSlider, gbc);
      }
      gbc.gridx = 0;gbc.gridy = (alphaEnabled ? 4 : 3);gbc.weightx = 1.0D;gbc.gridwidth = 2;
      gbc.anchor = 20;gbc.fill = 1;
      
      valueLabel.setPreferredSize(new Dimension(110, 20));
      slidersPanel.setPreferredSize(new Dimension(110, 90));
      setBorder(new LineBorder(Color.BLACK));
      setBackground(Color.LIGHT_GRAY);
      add(slidersPanel, "North");
      add(preview);
      add(okButton, "South");
    }
    
    /**
     * Alpha comes from its slider only when enabled; otherwise it is 255, fully opaque.
     */
    public void stateChanged(ChangeEvent e)
    {
      redValue = redSlider.getValue();
      greenValue = greenSlider.getValue();
      blueValue = blueSlider.getValue();
      alphaValue = (alphaEnabled ? alphaSlider.getValue() : 255);
      color = new Color(redValue, greenValue, blueValue, alphaValue);
      preview.setBackground(color);
      valueLabel.setText((alphaEnabled ? "  RGBA: " : "  RGB: ") + redValue + "," + greenValue + "," + blueValue + (alphaEnabled ? "," + 
        color.getAlpha() : ""));
      valueLabel.setForeground(ColorUtilities.contrastingColor(color));
    }
    
    public void actionPerformed(ActionEvent e)
    {
      owner.commitColor(color);
    }
    
    /**
     * The color must be non-null, since each component is read; the shown callers check for null
     * before calling.
     */
    public void setColor(Color color)
    {
      this.color = color;
      redSlider.setValue(color.getRed());
      greenSlider.setValue(color.getGreen());
      blueSlider.setValue(color.getBlue());
      alphaSlider.setValue(color.getAlpha());
      preview.setBackground(this.color);
      valueLabel.setText((alphaEnabled ? "  RGBA: " : "  RGB: ") + color.getRed() + "," + color.getGreen() + "," + color.getBlue() + (alphaEnabled ? "," + 
        color.getAlpha() : ""));
      valueLabel.setForeground(ColorUtilities.contrastingColor(this.color));
    }
  }
  
  /**
   * An 18-by-18 clickable color square. A null color displays as white, and clicking it commits
   * white.
   */
  public static class ColorSwatch
    extends JLabel
    implements MouseMotionListener, MouseInputListener
  {
    private static final long serialVersionUID = -494342107456443141L;
    private static final Dimension swatchSize = new Dimension(18, 18);
    private final ColorPalettePopup owner;
    private Border highlightBorder;
    private Border normalBorder;
    private Color color = null;
    
    public ColorSwatch(ColorPalettePopup own, Color col)
    {
      color = col;
      setPreferredSize(swatchSize);
      setMaximumSize(swatchSize);
      setMinimumSize(swatchSize);
      setBackground(color == null ? Color.WHITE : col);
      owner = own;
      // This plain black border is only the starting look; showAt and the mouse handlers switch
      // between normalBorder and highlightBorder.
      setBorder(BorderFactory.createLineBorder(Color.BLACK));
      setOpaque(true);
      LineBorder lineBorder = new LineBorder(Color.LIGHT_GRAY);
      LineBorder blackBorder = new LineBorder(Color.BLACK);
      normalBorder = new CompoundBorder(lineBorder, blackBorder);
      highlightBorder = new CompoundBorder(BorderFactory.createLineBorder(Color.WHITE, 2), blackBorder);
      setColor(color);
      // Only addMouseListener is called; the enter, exit and release events handled below all
      // arrive through it.
      addMouseListener(this);
    }
    
    public void setColor(Color color)
    {
      this.color = color;
      setBackground(this.color == null ? Color.WHITE : color);
      // getRGB() is 0 only for fully transparent black, which makes the swatch non-opaque so the
      // panel's gray shows through. Null stays opaque white.
      setOpaque((this.color == null) || (this.color.getRGB() != 0));
      if (color != null) {
        // The tooltip lists red, green and blue only, and it is left unchanged when the color is
        // null.
        setToolTipText(color.getRed() + "," + color.getGreen() + "," + color.getBlue());
      }
    }
    
    public void mouseClicked(MouseEvent e) {}
    
    public void mouseDragged(MouseEvent e) {}
    
    public void mouseEntered(MouseEvent e)
    {
      setBorder(highlightBorder);
    }
    
    public void mouseExited(MouseEvent e)
    {
      setBorder(normalBorder);
    }
    
    public void mouseMoved(MouseEvent e) {}
    
    public void mousePressed(MouseEvent e) {}
    
    /**
     * The pick commits only when the release happens inside the swatch, so pressing and dragging
     * off it picks nothing.
     */
    public void mouseReleased(MouseEvent e)
    {
      if (contains(e.getPoint())) {
        owner.commitColor(color == null ? Color.white : color);
      }
    }
  }
}
