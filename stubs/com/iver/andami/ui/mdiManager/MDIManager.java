/* Stand-in for the solveLin host's (andami) window manager (not served by any registry): only the members the plug-in calls. */
package com.iver.andami.ui.mdiManager;

import com.iver.andami.PluginServices;
import com.iver.andami.ui.mdiFrame.MainFrame;

import java.awt.Component;
import java.awt.Dimension;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Shows each window in an internal frame of the main window's desktop. Without a main window (tests)
 * it only keeps track of the open windows and of the order they were activated in.
 */
public class MDIManager {
	/** Open windows, the most recently activated last. */
	private final List<IWindow> windows = new ArrayList<IWindow>();
	private final Map<IWindow, WindowInfo> infos = new IdentityHashMap<IWindow, WindowInfo>();
	private final Map<IWindow, JInternalFrame> frames = new IdentityHashMap<IWindow, JInternalFrame>();

	/**
	 * Opens the window. A window already open (the same one, or a singleton window of the same class
	 * with an equal model) is brought to the front instead.
	 */
	public void addWindow(final IWindow w) {
		IWindow open = findOpen(w);
		if (open != null) {
			activate(open);
			return;
		}
		final WindowInfo wi = w.getWindowInfo();
		synchronized (this) {
			windows.add(w);
			infos.put(w, wi);
		}
		final MainFrame main = PluginServices.getMainFrame();
		if (main == null) {
			activated(w);
		} else {
			onEdt(new Runnable() {
				public void run() {
					showFrame(w, wi, main.getDesktop());
				}
			});
		}
	}

	/** Closes the window; its listener is told. */
	public void closeWindow(IWindow w) {
		final JInternalFrame f;
		synchronized (this) {
			f = frames.get(w);
		}
		if (f == null) {
			closed(w);
		} else {
			onEdt(new Runnable() {
				public void run() {
					f.dispose();
				}
			});
		}
	}

	/** The most recently activated open window that is not a dialog, or null. */
	public synchronized IWindow getActiveWindow() {
		for (int i = windows.size() - 1; i >= 0; i--) {
			if (!infos.get(windows.get(i)).isDialog()) {
				return windows.get(i);
			}
		}
		return null;
	}

	/** The open windows. */
	public synchronized IWindow[] getAllWindows() {
		return windows.toArray(new IWindow[0]);
	}

	private synchronized IWindow findOpen(IWindow w) {
		for (IWindow o : windows) {
			if (o == w || (w instanceof SingletonWindow && o.getClass() == w.getClass()
					&& ((SingletonWindow) w).getWindowModel() != null
					&& ((SingletonWindow) w).getWindowModel().equals(((SingletonWindow) o).getWindowModel()))) {
				return o;
			}
		}
		return null;
	}

	private void activate(IWindow w) {
		final JInternalFrame f;
		synchronized (this) {
			f = frames.get(w);
		}
		if (f == null) {
			activated(w);
		} else {
			onEdt(new Runnable() {
				public void run() {
					select(f);
				}
			});
		}
	}

	/** Moves the window to the end of the activation order and tells it. */
	private void activated(IWindow w) {
		synchronized (this) {
			if (!windows.remove(w)) {
				return;
			}
			windows.add(w);
		}
		if (w instanceof IWindowListener) {
			((IWindowListener) w).windowActivated();
		}
	}

	private void closed(IWindow w) {
		synchronized (this) {
			if (!windows.remove(w)) {
				return;
			}
			infos.remove(w);
			frames.remove(w);
		}
		if (w instanceof IWindowListener) {
			((IWindowListener) w).windowClosed();
		}
	}

	/** Content size: the window info's, grown to the component's preferred size, within the desktop. */
	private void showFrame(final IWindow w, WindowInfo wi, JDesktopPane desktop) {
		JInternalFrame f = new JInternalFrame(wi.getTitle(), wi.has(WindowInfo.RESIZABLE), true,
				wi.has(WindowInfo.MAXIMIZABLE), wi.has(WindowInfo.ICONIFIABLE));
		Component c = (Component) w;
		Dimension pref = c.getPreferredSize();
		c.setPreferredSize(new Dimension(Math.max(wi.getWidth(), pref.width), Math.max(wi.getHeight(), pref.height)));
		f.getContentPane().add(c);
		f.pack();
		if (desktop.getWidth() > 0) {
			f.setSize(Math.min(f.getWidth(), desktop.getWidth()), Math.min(f.getHeight(), desktop.getHeight()));
		}
		int offset = 25 * (desktop.getAllFrames().length % 8);
		f.setLocation(offset, offset);
		f.setDefaultCloseOperation(JInternalFrame.DISPOSE_ON_CLOSE);
		f.addInternalFrameListener(new InternalFrameAdapter() {
			public void internalFrameActivated(InternalFrameEvent e) {
				activated(w);
			}

			public void internalFrameClosed(InternalFrameEvent e) {
				closed(w);
			}
		});
		synchronized (this) {
			frames.put(w, f);
		}
		desktop.add(f);
		f.setVisible(true);
		select(f);
	}

	private static void select(JInternalFrame f) {
		try {
			f.setIcon(false);
			f.toFront();
			f.setSelected(true);
		} catch (PropertyVetoException e) {
			PluginServices.getLogger().warn("Window not selected", e);
		}
	}

	private static void onEdt(Runnable r) {
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(r);
			} catch (Exception e) {
				PluginServices.getLogger().error("Window operation failed", e);
			}
		}
	}
}
