/*
 * Shows an undecorated splash window with a background image, a status line and a one-time tip,
 * and can also draw the same status onto the JVM's native splash screen. show creates the single
 * static instance, and on one-processor machines it waits for the first paint, which signals
 * through the painted flag. disposeSplash tears the frame down so show can run again. Focus and
 * deiconify events set showTip again so the full picture is redrawn. drawSplashStatus falls back
 * to setStatus on the frame when no native splash screen exists.
 */
package org.dornenor.simphy;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.SplashScreen;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.utilities.ImageUtilities;

public class SplashFrame extends JFrame {

	/**
	 * Blocks until the given image has loaded through a MediaTracker, so the first paint can draw
	 * it; an interrupt ends the wait silently.
	 */
	SplashFrame(Image image) {
		MediaTracker mt = new MediaTracker(this);
		mt.addImage(image, 0);

		// Set the logo icon for the frame
		setIconImage(
				Toolkit.getDefaultToolkit().createImage(SplashWindow.class.getResource("/org/dornenor/simphy/icons/simphy-logo-64x64.png")));

		try {
			mt.waitForID(0);
		} catch (InterruptedException ex) {
		}
	}

	/**
	 * Set by show and cleared by disposeSplash; paint draws nothing while it is null.
	 */
	Image background;
	/**
	 * Becomes true after the first paint and wakes threads waiting in show.
	 */
	boolean painted = false;

	String statusText = "";
	/**
	 * When true, paint draws the background and the tip; paint clears it once the tip is drawn,
	 * and window focus or deiconify set it again.
	 */
	boolean showTip = true;

	public void update(Graphics g) {
		paint(g);
	}

	public void paint(Graphics g) {

		if (background == null)
			return;
		if (g == null)
			return;

		Graphics2D g2d = (Graphics2D) g;

		if (showTip) {
			g2d.drawImage(background, 0, 0, this);

			// The scale factor is captured only while it still equals 1, from the X scale of the
			// graphics transform; on a display scaled 2x, for example, it becomes 2.0.
			if (RenderUtilities.PIXEL_SCALE_FACTOR == 1)
				RenderUtilities.PIXEL_SCALE_FACTOR = (float) ((Graphics2D) g)
						.getTransform().getScaleX();
			System.out.println("uiscale=" + RenderUtilities.PIXEL_SCALE_FACTOR);
		}

		// The status band is refilled on every paint so new status text is not drawn over the
		// previous one.
		g2d.setColor(new Color(0xef, 0x7f, 0x22));
		g2d.fillRect(543, 34, 210, 30);

		g2d.setColor(new Color(0xff, 0xff, 0xff));
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2d.drawString(statusText + "...", 543, 52);
		if (tipText != null && showTip) {

			// The tip box is filled with the white set above before the tip text and heading are
			// drawn over it.
			g.fillRect(10, 10, 500, 65);
			g.setColor(new Color(0xef, 0x7f, 0x22, 0xe6));
			g.drawString(tipText + "...", 29, 52);

			// draw shadow
			g.setColor(new Color(200, 200, 200, 200));
			Font font = g.getFont();
			font = font.deriveFont(Font.BOLD, 18.0f);
			g.setFont(font);
			// The heading is drawn twice, offset by two pixels, so a light copy sits behind the
			// darker text as a shadow.
			g.drawString("Do you know that...", 30, 30);

			// draw the text
			g.setColor(new Color(14, 83, 132, 200));
			g.drawString("Do you know that...", 28, 28);

			showTip = false;
		}

		if (!painted) {
			painted = true;
			// The monitor must be held to call notifyAll; this releases the wait loop in show.
			synchronized (this) {
				notifyAll();
			}
		}
	}

	/**
	 * At most one splash frame exists at a time; null before show and after disposeSplash.
	 */
	static SplashFrame instance;

	/**
	 * Does nothing if a splash is already showing or the image is null.
	 */
	static void show(Image image) {
		if (instance != null)
			return;

		if (image == null)
			return;
		instance = new SplashFrame(image);
		instance.background = image;

		// Set the size depending on the image
		instance.setSize(816, 251);
		instance.setUndecorated(true);

		instance.setLocationRelativeTo(null);

		// Set the frame's logo icon
		instance.setIconImage(ImageUtilities
				.loadIconQuietly("/org/dornenor/simphy/icons/simphy-logo-48x48.png").getImage());

		List<Image> imgs = new ArrayList<Image>();
		imgs.add(ImageUtilities.loadIconQuietly("/org/dornenor/simphy/icons/simphy-logo-48x48.png").getImage());
		imgs.add(ImageUtilities.loadIconQuietly("/org/dornenor/simphy/icons/simphy-logo-32x32.png").getImage());
		SplashFrame.instance.setIconImages(imgs);
		// Change the cursor to indicate to the user that the GUI is loading
		instance.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		// Closing the splash window exits the whole application rather than just hiding it.
		instance.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		WindowAdapter adapter = new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				Window window = we.getWindow();
				window.dispose();
                
				System.exit(0);
			}

			@Override
			public void windowDeiconified(WindowEvent e) {
				SplashFrame.instance.showTip = true;
			}

			@Override
			public void windowGainedFocus(WindowEvent e) {
				// Regaining focus repaints the full background and tip, not only the status band.
				SplashFrame.instance.showTip = true;
				SplashFrame.instance.repaint();
			}

		};
		instance.addWindowListener(adapter);
		instance.addWindowFocusListener(adapter);
		// show frame
		instance.setVisible(true);

		// on a single processor wait until the frame has been painted once
		if (!EventQueue.isDispatchThread()
				&& Runtime.getRuntime().availableProcessors() == 1) {
			// Waiting is skipped on the event dispatch thread, where it would block the very paint
			// that sets painted; the loop also covers spurious wakeups.
			synchronized (instance) {
				while (!instance.painted) {
					try {
						instance.wait();
					} catch (InterruptedException ex) {
					}
				}
			}
		}
	}

	/**
	 * Replaces the status text and requests a repaint; ignored when no splash frame is showing.
	 */
	public static void setStatus(String str, int i) {

		if (instance == null)
			return;

		instance.statusText = str;
		instance.repaint();
	}

	/**
	 * Tip drawn once by paint or drawSplashStatus; drawSplashStatus sets it back to null after
	 * drawing it.
	 */
	protected static String tipText = null;

	public static void disposeSplash() {

		if (SimphyFrame.debugMode) {
			System.out.println("Calleed Dispose");
		}
		if (instance == null)
			return;

		// hide frame
		instance.setVisible(false);

		// Flushing frees the image's cached pixel data before the frame is disposed.
		instance.background.flush();
		instance.background = null;

		// dispose frame
		instance.dispose();
		// Clearing the instance makes setStatus ignore later calls and lets show create a new
		// frame.
		instance = null;
	}

	/**
	 * Draws the status onto the JVM's native splash screen when one exists, otherwise forwards to
	 * setStatus on the splash frame if it is showing.
	 */
	static void drawSplashStatus(String str, int i) {

		SplashScreen splashScreen = SplashScreen.getSplashScreen();
		if (splashScreen == null) {
			if (SplashFrame.instance != null) {
				SplashFrame.setStatus(str, i);
			}

			if (SimphyFrame.debugMode) {
				System.out
						.println("SplashScreen.getSplashScreen() returned null");
			}

			return;

		}
		Graphics g = splashScreen.createGraphics();
		if (g == null) {
			if (SimphyFrame.debugMode) {
				System.out.println("splashscreen graphics is null");
			}
			return;

		}
		if (RenderUtilities.PIXEL_SCALE_FACTOR == 1)
			RenderUtilities.PIXEL_SCALE_FACTOR = (float) ((Graphics2D) g)
					.getTransform().getScaleX();
		System.out.println("uiscale=" + RenderUtilities.PIXEL_SCALE_FACTOR);

		((Graphics2D) g).setRenderingHint(
				RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_GASP);

		((Graphics2D) g).setComposite(AlphaComposite.Clear);
		// Under the Clear composite set above this fill erases the status area to transparent;
		// setPaintMode then restores normal drawing for the text.
		g.setColor(new Color(0xef, 0x7f, 0x22));
		g.fillRect(543, 39, 800, 57);

		((Graphics2D) g).setPaintMode();
		((Graphics2D) g).setColor(new java.awt.Color(0xff, 0xff, 0xff));

		Font f = g.getFont();
		f = f.deriveFont(Font.PLAIN, 12.0f);
		g.setFont(f);

		g.setColor(new Color(0xff, 0xff, 0xff));
		g.drawString(str + "...", 543, 52);
		if (tipText != null) {

			g.fillRect(10, 10, 500, 65);
			g.setColor(new Color(0xef, 0x7f, 0x22, 0xe6));
			g.drawString(tipText + "...", 29, 52);

			// draw shadow
			g.setColor(new Color(200, 200, 200, 200));
			Font font = g.getFont();
			font = font.deriveFont(Font.BOLD, 18.0f);
			g.setFont(font);
			g.drawString("Do you know that...", 30, 30);

			// draw the text
			g.setColor(new Color(14, 83, 132, 200));
			g.drawString("Do you know that...", 28, 28);

			// Clearing the shared tip means later status calls draw only the status line.
			tipText = null;
		}

		g.dispose();
		// Pushes the drawn overlay to the native splash window, which does not show it otherwise.
		splashScreen.update();
	}
}
