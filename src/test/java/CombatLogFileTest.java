/*
 * Runs CombatLogFile's opening on a pool thread, since it blocks until the dialog is answered,
 * while the test thread picks or cancels in that dialog; checks the remembered folder and that
 * reading starts after the text already in the file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CombatLogFileTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final ExecutorService exec = Executors.newCachedThreadPool();

	@Test
	public void dialogRemembersTheFolderAndCancelEndsTheProgram() throws Exception {
		// With no saved folder, the dialog opens in the working directory.
		File config = new File(CombatLogFile.CONFIG_FILE_LOCATION);
		config.delete();
		File dir = folder.newFolder();
		File log = new File(dir, "Combatlog.Log");
		log.createNewFile();

		Future<CombatLogFile> opened = exec.submit(CombatLogFile::getCombatLogFile);
		assertEquals(new File(System.getProperty("user.dir")), TestWindows.chooser().getCurrentDirectory());
		TestWindows.choose(log);
		assertNotNull(opened.get(5, TimeUnit.SECONDS));
		// The saved config's first line is the folder of the chosen file.
		assertEquals(dir.getAbsolutePath(), Files.readAllLines(config.toPath()).get(0));

		Future<?> program = exec.submit(() -> STODPSMeter.main(null));
		assertEquals(dir, TestWindows.chooser().getCurrentDirectory());
		TestWindows.onEDT(TestWindows.chooser()::cancelSelection);
		// Returns only once main has ended after the cancel; taking longer than five seconds fails
		// the test.
		program.get(5, TimeUnit.SECONDS);
	}

	@Test
	public void followsWholeLinesAppendedAfterOpening() throws Exception {
		File log = folder.newFile();
		TestWindows.append(log, "held before\r\nhalf a li");
		Future<CombatLogFile> opened = exec.submit(CombatLogFile::getCombatLogFile);
		TestWindows.choose(log);
		CombatLogFile clf = opened.get(5, TimeUnit.SECONDS);
		Future<String> lines = exec.submit(() -> {
			clf.advanceToFront();
			return clf.readWholeLine() + "|" + clf.readWholeLine();
		});
		// The pauses let the reader wait at the file's end before each append, so the second line
		// arrives in two pieces.
		Thread.sleep(300);
		TestWindows.append(log, "ne\r\nfirst\r\nsec");
		Thread.sleep(300);
		TestWindows.append(log, "ond\r\n");
		// The line finished by the first append was begun before opening, so it is skipped; lines
		// come back with their \r.
		assertEquals("first\r|second\r", lines.get(5, TimeUnit.SECONDS));
	}
}
