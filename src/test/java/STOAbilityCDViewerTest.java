/*
 * Starts the cooldown viewer's main once for the class on a temporary log, writes twelve lines of
 * four players' abilities timed around the present, then checks the panels it builds. The tests
 * run in name order on the same running program, so later ones see what earlier ones changed, and
 * job12's reset comes last. Reads of the Swing tree go through rows and abilities, and
 * TestWindows.assertSoon polls them on the event thread until the view catches up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * The cooldown viewer as a player runs it: its main on a log that the test appends to.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class STOAbilityCDViewerTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	static final String ALPHA = "Alpha,P[1@1 Alpha@a]", BRAVO = "Bravo,P[2@2 Bravo@b]", XRAY = "Xray,P[3@3 Xray@x]", YANKEE = "Yankee,P[4@4 Yankee@y]";
	static final STOAbilityCDViewer.CDDisplay display = STOAbilityCDViewer.CDDisplay.DISPLAY;
	static JFrame frame;
	static File log;
	/**
	 * Set by the listener added in startOnALog; volatile because the listener runs on whatever
	 * thread adds the component.
	 */
	static volatile boolean changedOffEventThread;

	@BeforeClass
	public static void startOnALog() throws Exception {
		log = folder.newFile("Combatlog.Log");
		// Blocks past the file dialog until the window with this title shows.
		frame = (JFrame) TestWindows.start(() -> STOAbilityCDViewer.main(null), log, "STO CD Viewer - Alpha 2");
		players().addContainerListener(new ContainerAdapter() {
			@Override
			public void componentAdded(ContainerEvent e) {
				changedOffEventThread |= !SwingUtilities.isEventDispatchThread();
			}
		});
		long now = System.currentTimeMillis();
		// Offsets in milliseconds from now: the ability used sixty seconds ago reads Ready! later,
		// while those at zero still count down.
		String[][] lines = {
			{"-60000", ALPHA + ",,*,,*,Auxiliary Power to the Structural Integrity Field,Pn.a,HitPoints,,-100,0"},
			{"-40000", YANKEE + ",,*,,*,Emergency Power to Shields I,Pn.b,HitPoints,,-100,0"},
			{"-20000", YANKEE + ",,*,,*,Science Team I,Pn.c,HitPoints,,-100,0"},
			{"0", ALPHA + ",,*," + XRAY + ",Phaser Array,Pn.d,Shield,,-500,-600"},
			{"0", XRAY + ",,*," + BRAVO + ",Disruptor Array,Pn.e,Shield,,-400,-500"},
			{"0", BRAVO + ",,*," + ALPHA + ",Transfer Shield Strength II,Pn.f,HitPoints,,-300,0"},
			{"0", YANKEE + ",,*," + XRAY + ",Hazard Emitters I,Pn.g,HitPoints,,-200,0"},
			{"0", ALPHA + ",,*,,*,Emergency Power to Shields III,Pn.h,HitPoints,,-100,0"},
			{"0", XRAY + ",,*," + ALPHA + ",Tractor Beam II,Pn.i,Kinetic,,50,60"},
			{"0", BRAVO + ",,*," + XRAY + ",Photonic Shockwave,Pn.j,Kinetic,,100,120"},
			{"0", YANKEE + ",,*,,*,Engineering Team I,Pn.k,HitPoints,,-100,0"},
			{"0", YANKEE + ",,*,,*,Emergency Power to Shields II,Pn.l,HitPoints,,-100,0"}};
		StringBuilder text = new StringBuilder();
		for (String[] line : lines)
			text.append(TestWindows.line(now + Long.parseLong(line[0]), line[1]));
		TestWindows.append(log, text.toString());
		// The label for the last line's ability appearing shows the log was read up to its end
		// before any test runs.
		TestWindows.assertSoon(true, () -> abilities("Yankee").containsKey("EPtS 2"));
	}

	static Container players() {
		// The second child of the content pane holds, as its first child, the panel of player
		// rows.
		return (Container) ((Container) frame.getContentPane().getComponent(1)).getComponent(0);
	}

	/** The players shown, by display name, a row a side: "A B / C D". */
	static String rows() {
		// Holds the nameBox lock while walking the panels, so this read does not interleave with
		// any code that locks the same object.
		synchronized (display.nameBox) {
			StringBuilder result = new StringBuilder();
			Container players = players();
			int row = 0;
			for (Component player : players.getComponents()) {
				int y = ((GridBagLayout) players.getLayout()).getConstraints(player).gridy;
				// A gridy different from the last row's starts a new group: rows at 0, 0, 1, 1
				// give "A B / C D".
				result.append(result.length() == 0 ? "" : y != row ? " / " : " ");
				result.append(((JLabel) ((Container) player).getComponent(0)).getText().split(" ")[0]);
				row = y;
			}
			return result.toString();
		}
	}

	/** A player's abilities with the time until they are ready. */
	static Map<String, String> abilities(String name) {
		synchronized (display.nameBox) {
			Map<String, String> result = new HashMap<String, String>();
			for (Component player : players().getComponents()) {
				List<JLabel> labels = TestWindows.all(player, JLabel.class);
				// The header label is the name followed by a space, so "Al" would not match Alpha;
				// the later labels come in pairs of ability and time.
				if (labels.get(0).getText().startsWith(name + " "))
					for (int i = 1; i < labels.size(); i += 2)
						result.put(labels.get(i).getText(), labels.get(i + 1).getText());
			}
			return result;
		}
	}

	static double seconds(String name, String ability) {
		// Only for abilities still cooling down: "Ready!" has no number and would fail to parse.
		return Double.parseDouble(abilities(name).get(ability).replace(" s", ""));
	}

	@Test
	public void job08CooldownsCountDown() throws Exception {
		assertEquals("Ready!", abilities("Alpha").get("AtSIF"));
		double first = seconds("Alpha", "EPtS 3");
		// Allows three seconds either way for the time taken since the lines were written.
		assertEquals(45, first, 3);
		Thread.sleep(300);
		assertTrue(seconds("Alpha", "EPtS 3") < first);
		// Any player row added off the event thread during the run so far fails here.
		assertFalse("the view is rebuilt off the event thread", changedOffEventThread);
	}

	@Test
	public void job08SharedAndSystemCooldowns() {
		assertEquals(30.5, seconds("Yankee", "EPtS 1"), 3); // shared with rank II, used after it
		assertEquals(16, seconds("Yankee", "ST 1"), 3); // the team system, used by Engineering Team
		assertEquals(30, seconds("Yankee", "ET 1"), 3);
	}

	@Test
	public void job09StunStopsTheMaintainedCooldown() {
		assertEquals(20.5, seconds("Xray", "TB 2"), 3);
	}

	@Test
	public void job10TeamsByDamageAndHealing() throws Exception {
		// Damage and healing between the players' lines put Alpha with Bravo and Xray with Yankee.
		TestWindows.assertSoon("Alpha Bravo / Xray Yankee", STOAbilityCDViewerTest::rows);
		// Turning team sorting off puts everyone on one row; the second click turns it back on for
		// the tests after.
		TestWindows.onEDT(display.teamSortBox::doClick);
		TestWindows.assertSoon("Alpha Bravo Xray Yankee", STOAbilityCDViewerTest::rows);
		TestWindows.onEDT(display.teamSortBox::doClick);
	}

	@Test
	public void job11ChosenPlayerShowsAlliesAndEnemies() throws Exception {
		JComboBox box = display.nameBox;
		// Index 3 is Xray, after All players, Alpha and Bravo; choosing a player disables team
		// sorting and enables the ally and enemy boxes.
		TestWindows.onEDT(() -> box.setSelectedIndex(3));
		assertEquals(Arrays.asList(false, true, true), Arrays.asList(display.teamSortBox.isEnabled(), display.showAllyBox.isEnabled(), display.showEnemyBox.isEnabled()));
		// The chosen player's side comes first, the other side on the next row.
		TestWindows.assertSoon("Xray Yankee / Alpha Bravo", STOAbilityCDViewerTest::rows);
		TestWindows.onEDT(display.showEnemyBox::doClick);
		TestWindows.assertSoon("Xray Yankee", STOAbilityCDViewerTest::rows);
		TestWindows.onEDT(display.showAllyBox::doClick);
		TestWindows.assertSoon("Xray", STOAbilityCDViewerTest::rows);
		TestWindows.onEDT(() -> box.setSelectedIndex(0));
		assertEquals(Arrays.asList(true, false, false), Arrays.asList(display.teamSortBox.isEnabled(), display.showAllyBox.isEnabled(), display.showEnemyBox.isEnabled()));
		TestWindows.assertSoon("Alpha Bravo / Xray Yankee", STOAbilityCDViewerTest::rows);
	}

	@Test
	public void job12ResetEmptiesTheView() throws Exception {
		TestWindows.onEDT(TestWindows.button(frame, "Reset")::doClick);
		TestWindows.assertSoon("", STOAbilityCDViewerTest::rows);
		assertEquals(1, display.nameBox.getItemCount());
		// players join over several updates; the box keeps the viewer's order, which ignores case
		TestWindows.append(log, TestWindows.line(System.currentTimeMillis(), BRAVO + ",,*,,*,Science Team I,Pn.m,HitPoints,,-100,0"));
		TestWindows.assertSoon(2, display.nameBox::getItemCount);
		TestWindows.append(log, TestWindows.line(System.currentTimeMillis(), "alpha,P[5@5 alpha@a],,*,,*,Science Team I,Pn.n,HitPoints,,-100,0"));
		// Lowercase alpha sorts before Bravo only when case is ignored, since 'B' comes before 'a'
		// in plain string order.
		TestWindows.assertSoon("alpha Bravo", STOAbilityCDViewerTest::rows);
		assertEquals(Arrays.asList("All players", "alpha P[5@5 alpha@a]", "Bravo P[2@2 Bravo@b]"), Arrays.asList(display.nameBoxModel.getElementAt(0), display.nameBoxModel.getElementAt(1), display.nameBoxModel.getElementAt(2)));
		assertEquals(3, display.nameBox.getItemCount());
	}
}
