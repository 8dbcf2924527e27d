/*
 * A lazily created singleton that builds toast windows for a parent window and stacks them upward
 * from the parent's bottom-right corner. info, error, warning and success fill in a title, icon
 * and display time, then go through create, which builds HTML labels and hands them to show. show
 * records the toast in activeToasts, positions it and attaches one component listener per owner,
 * so moving, resizing, showing or hiding the owner re-stacks its toasts. When a toast closes,
 * removeToast re-stacks the rest and detaches the listener after the owner's last toast. show does
 * not make the toast visible; callers do.
 */
package org.dornenor.simphy.controls;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.dornenor.simphy.icons.Icons;
import org.dornenor.simphy.utilities.MathUtils;

public final class NotificationManager {
	private static NotificationManager instance;
	/**
	 * Every toast returned by show and not yet closed, across all owners; list order is the
	 * bottom-to-top stacking order.
	 */
	private List<ToastWindow> activeToasts = new ArrayList<>();
	/**
	 * One listener for each owner window that still has at least one active toast.
	 */
	private Map<Window, OwnerWindowListener> ownerListeners = new HashMap<>();
	private int defaultDisplayTime = 8000;

	// Prevent instantiation from other classes
	private NotificationManager() {
	}

	public ToastWindow info(Window parent, String title, String message) {
		if (title == null) title = "Info";

		ToastWindow window = create(parent, title, message, Icons.tooltipInfoIcon);
		// Display time grows with message length: 8000 * len / 60, so 30 characters give 4000 ms.
		// An empty message gives 0, and ToastWindow starts no fade timer for 0. A null message
		// keeps the default set by show.
		if (message != null) window.setDisplayTime((int) (ToastWindow.DEFAULT_DISPLAY_MS * (message.length() / 60.0)));
		return window;
	}

	public ToastWindow error(Window parent, String title, String message) {
		if (title == null) title = "Error";

		ToastWindow window = create(parent, title, message, Icons.tooltipErrorIcon);
		window.setDisplayTime(ToastWindow.DEFAULT_DISPLAY_MS);
		// Scaled as 8000 * len / 200, then clamped to 3000 to 16000 ms: 100 characters give 3000
		// after clamping; 500 give 20000, cut to 16000.
		if (message != null) window.setDisplayTime(MathUtils.clamp((int) (ToastWindow.DEFAULT_DISPLAY_MS * (message.length() / 200.0)), ToastWindow.MIN_DISPLAY_MS, ToastWindow.DEFAULT_DISPLAY_MS * 2));
		// Errors stay up when focus returns to the main frame.
		window.closeOnFocusLost = false;
		return window;
	}

	public ToastWindow warning(Window parent, String title, String message) {
		if (title == null) title = "Warning";

		ToastWindow window = create(parent, title, message, Icons.tooltipWarningIcon);
		window.setDisplayTime(ToastWindow.DEFAULT_DISPLAY_MS);
		// Same length rule as info, so 120 characters give 16000 ms.
		if (message != null) window.setDisplayTime((int) (ToastWindow.DEFAULT_DISPLAY_MS * (message.length() / 60.0)));
		return window;
	}

	public ToastWindow success(Window parent, String title, String message) {
		if (title == null) title = "Success";

		ToastWindow window = create(parent, title, message, Icons.tooltipSuccessIcon);
		// Success toasts use the fixed minimum of 3000 ms.
		window.setDisplayTime(ToastWindow.MIN_DISPLAY_MS);
		return window;
	}

	public ToastWindow create(Window parent, String title, String message, Icon icon) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);

		// The prefix makes JLabel render the text as HTML; text that already starts with it is
		// left as is.
		if (message != null && !message.startsWith("<html>")) {
			message = "<html>" + message;
		}

		JLabel titleLabel = new JLabel("<html><h3>" + title + "</h3>");
		JLabel messageLabel = new JLabel(message);

		// Message icon
		titleLabel.setIcon(icon);

		// Add components to the toast's panel.
		panel.add(titleLabel, BorderLayout.NORTH);
		// With a null message only the title row is added.
		if(message != null) panel.add(messageLabel, BorderLayout.CENTER);

		return show(parent, panel);
	}

	public ToastWindow show(Window parent, JComponent comp) {
		final ToastWindow toast = new ToastWindow(parent, comp);
		// Callers such as info overwrite this default afterwards.
		toast.setDisplayTime(getDefaultDisplayTime());
		toast.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				// When this toast closes, reposition the others.
				removeToast(toast);
				toast.removeWindowListener(this);
			}
		});

		// Position the new toast along the bottom of the parent window,
		// directly above any existing toasts.
		List<ToastWindow> activeToastsForWindow = toastsFor(parent);
		// The first toast for this owner sits at the bottom; later ones sit above the most recent
		// one.
		if (activeToastsForWindow.isEmpty()) {
			positionAtBottom(toast);
		} else {
			positionAbove(toast, activeToastsForWindow.get(activeToastsForWindow.size() - 1));
		}

		getInstance().activeToasts.add(toast);

		// Ensures each owner gets only one listener, however many toasts it has.
		if (!ownerListeners.containsKey(parent)) {
			OwnerWindowListener listener = new OwnerWindowListener();
			listener.attach(parent);
			ownerListeners.put(parent, listener);
		}

		return toast;
	}

	/**
	 * Re-stacks in list order: index 0 at the bottom, each next toast above the previous one,
	 * which closes gaps left by dismissed toasts.
	 */
	private void layoutToasts(Window parent) {
		List<ToastWindow> windowToasts = toastsFor(parent);
		for (int i = 0; i < windowToasts.size(); i++) {
			if (i == 0) {
				positionAtBottom(windowToasts.get(i));
			} else {
				positionAbove(windowToasts.get(i), windowToasts.get(i - 1));
			}
		}
	}

	public static NotificationManager getInstance() {
		if (instance == null) {
			instance = new NotificationManager();
		}

		return instance;
	}

	public boolean hasToastsFor(Window window) {
		for (ToastWindow toast : activeToasts) {
			if (toast.getOwner() == window) return true;
		}

		return false;
	}

	public void dismissAll() {
		for (ToastWindow toast : activeToasts) {
			toast.dismiss();
		}
		activeToasts.clear();
	}

	public int getDefaultDisplayTime() {
		return defaultDisplayTime;
	}

	/**
	 * Matches by parent identity and keeps creation order.
	 */
	private List<ToastWindow> toastsFor(Window owner) {
		return getInstance().activeToasts.stream().filter(t -> t.getParent() == owner).collect(Collectors.toList());
	}

	/**
	 * Called from each toast's windowClosed handler.
	 */
	private void removeToast(ToastWindow window) {
		activeToasts.remove(window);
		layoutToasts((Window) window.getParent());
		// Once an owner has no toasts left, its listener is detached and forgotten.
		if (toastsFor((Window) window.getParent()).isEmpty()) {
			OwnerWindowListener listener = ownerListeners.remove((Window) window.getParent());
			if (listener != null) listener.detach((Window) window.getParent());
		}
	}

	/**
	 * Re-stacks the owner's toasts on any move, resize, show or hide.
	 */
	private class OwnerWindowListener implements ComponentListener {
		public void attach(Window window) {
			window.addComponentListener(this);
		}

		public void detach(Window window) {
			window.removeComponentListener(this);
		}

		@Override
		public void componentResized(ComponentEvent e) {
			Window window = (Window) e.getComponent();
			layoutToasts(window);
		}

		@Override
		public void componentMoved(ComponentEvent e) {
			Window window = (Window) e.getComponent();
			layoutToasts(window);
		}

		@Override
		public void componentShown(ComponentEvent e) {
			Window window = (Window) e.getComponent();
			layoutToasts(window);
		}

		@Override
		public void componentHidden(ComponentEvent e) {
			Window window = (Window) e.getComponent();
			layoutToasts(window);
		}
	}

	public void setDefaultDisplayTime(int defaultDisplayTime) {
		this.defaultDisplayTime = defaultDisplayTime;
	}

	/**
	 * Right edge 6 px inside the owner's right edge, bottom 28 px above its bottom: an owner at
	 * x=100 with width 800 and a 300 px toast gives x=594.
	 */
	private void positionAtBottom(ToastWindow popup) {
		int buffer = 6;

		Window owner = (Window) popup.getParent();
		Dimension popupSize = popup.getPreferredSize();

		popup.setLocation(owner.getX() + owner.getWidth() - popupSize.width - buffer,
				owner.getY() + owner.getHeight() - popupSize.height - 28);
	}

	/**
	 * Same x as the bottom toast; y is the other toast's top minus this height minus 6, so other
	 * at y=500 with height 60 gives 434.
	 */
	private void positionAbove(ToastWindow tip, ToastWindow other) {
		int buffer = 6;

		Window owner = (Window) tip.getParent();
		Dimension popupSize = tip.getPreferredSize();
		tip.setLocation(owner.getX() + owner.getWidth() - popupSize.width - buffer,
				other.getY() - popupSize.height - buffer);
	}
}
