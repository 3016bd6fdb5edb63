import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/**
 * Finds and drives the programs' windows, and writes the log as the game does.
 */
class TestWindows {
	/**
	 * Depth first, the component itself before its children.
	 */
	static <T extends Component> List<T> all(Component c, Class<T> type) {
		List<T> result = new ArrayList<T>();
		if (type.isInstance(c))
			result.add(type.cast(c));
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				result.addAll(all(child, type));
		return result;
	}

	static AbstractButton button(Component c, String text) {
		for (AbstractButton b : all(c, AbstractButton.class))
			if (text.equals(b.getText()))
				return b;
		throw new AssertionError("no button " + text);
	}

	/** Waits for the showing window with that title. */
	static Window window(String title) throws InterruptedException {
		// 200 tries 50 ms apart give the window about 10 seconds.
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
				// Only frames and dialogs carry a title.
				String t = w instanceof Frame ? ((Frame) w).getTitle() : w instanceof Dialog ? ((Dialog) w).getTitle() : null;
				if (w.isShowing() && title.equals(t))
					return w;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no window " + title);
	}

	static JFileChooser chooser() throws InterruptedException {
		return all(window("Open active STO combat log..."), JFileChooser.class).get(0);
	}

	/** Picks the file in the open dialog, as a player does. */
	static void choose(File log) throws Exception {
		JFileChooser fc = chooser();
		onEDT(() -> {
			fc.setSelectedFile(log);
			fc.approveSelection();
		});
	}

	static void onEDT(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** Runs a program's main on the log, past its dialog, and returns its window. */
	static Window start(Runnable main, File log, String title) throws Exception {
		Thread t = new Thread(main);
		// Daemon, so a main that never returns does not keep the test JVM alive.
		t.setDaemon(true);
		t.start();
		choose(log);
		Window w = window(title);
		Thread.sleep(500); // it skips what the log holds, and then one more line
		append(log, "the line it lines itself up on\r\n");
		return w;
	}

	static void append(File log, String text) throws IOException {
		// Opens for appending, so the reader sees only growth, as with the game's log.
		try (FileWriter w = new FileWriter(log, true)) {
			w.write(text);
		}
	}

	/** A log line at that local time, in tenths of a second. */
	static String line(long time, String fields) {
		// time % 1000 / 100 gives tenths: 1234 ms ends ".2"; LogEntry pads them back to
		// milliseconds.
		return new SimpleDateFormat("yy:MM:dd:HH:mm:ss").format(time) + "." + time % 1000 / 100 + "::" + fields + "\r\n";
	}

	/** Waits a while for the value, read on the event thread, to be as expected. */
	static void assertSoon(Object expected, Callable<Object> actual) throws Exception {
		Object value = null;
		// Up to 100 reads 50 ms apart, about 5 seconds; the first read does not wait.
		for (int i = 0; i < 100 && !expected.equals(value); i++) {
			if (i > 0)
				Thread.sleep(50);
			FutureTask<Object> read = new FutureTask<Object>(actual);
			// Read on the event thread so Swing state is not touched from the test thread; get
			// rethrows what actual throws.
			SwingUtilities.invokeAndWait(read);
			value = read.get();
		}
		assertEquals(expected, value);
	}
}
