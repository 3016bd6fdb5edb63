/*
 * Starts the DPS meter's main once on a temporary log holding five lines at a fixed time T, then
 * checks its table of players by the texts of its labels. The tests run in name order against the
 * one running meter, so the slider, name box and column changes of one test carry into the next,
 * and job7's reset comes last. job3WindowDropsOldEntries instead feeds a PlayerRecord of its own.
 */
import static org.junit.Assert.assertEquals;

import java.awt.Window;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JSlider;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * The DPS meter as a player runs it: its main on a log that the test appends to.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class STODPSMeterTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	static final String ALPHA = "Alpha,P[1@1 Alpha@a]", BRAVO = "Bravo,P[2@2 Bravo@b]", DELTA = "Delta,P[4@4 Delta@d]";
	static final String NPC = "Broln'ta Cruiser,C[265242 Space_Tzenkethi_Cruiser_Var2]";
	static final long T = new GregorianCalendar(2026, 0, 1, 10, 0, 0).getTimeInMillis();
	static Window window;

	@BeforeClass
	public static void startOnALog() throws Exception {
		File log = folder.newFile("Combatlog.Log");
		window = TestWindows.start(() -> STODPSMeter.main(null), log, "STO DPS Meter - v1.1");
		// Only player rows appear: the NPC's 900 plasma damage to Alpha is not in the table, while
		// Delta's negative HitPoints on Alpha count as healing.
		TestWindows.append(log, TestWindows.line(T, ALPHA + ",,*," + BRAVO + ",Phaser Array,Pn.a,Phaser,,300,600")
			+ TestWindows.line(T + 200, ALPHA + ",,*," + BRAVO + ",Phaser Array,Pn.a,Shield,,-100,-150")
			+ TestWindows.line(T + 300, NPC + ",,*," + ALPHA + ",Plasma Array,Pn.n,Plasma,,900,900")
			+ TestWindows.line(T + 400, BRAVO + ",,*," + ALPHA + ",Plasma Array,Pn.b,Plasma,Critical,200,250")
			+ TestWindows.line(T + 600, DELTA + ",,*," + ALPHA + ",Engineering Team I,Pn.c,HitPoints,,-50,0"));
	}

	/** The texts of the table: headers, then a row a player. */
	static List<Object> table() {
		JLabel header = null;
		for (JLabel l : TestWindows.all(window, JLabel.class))
			if (l.getText().equals("Name"))
				header = l;
		List<Object> result = new ArrayList<Object>();
		for (JLabel l : TestWindows.all(header.getParent(), JLabel.class))
			result.add(l.getText());
		return result;
	}

	static String name(String fields) {
		return new UniqueName(fields.split(",")[0], fields.split(",")[1]).toString();
	}

	@Test
	public void job3TableOfPlayersAndLastLogTime() throws Exception {
		// Alpha's 300 phaser and 100 shield damage give 400 against a base of 600, 66.67%; Delta
		// did no damage, so 0 over 0 shows NaN%.
		TestWindows.assertSoon(Arrays.asList("Name", "aDPS", "bDPS", "aDPS/bDPS", "HPS",
			name(ALPHA), "400.00", "600.00", "66.67%", "0.00",
			name(BRAVO), "200.00", "250.00", "80.00%", "0.00",
			name(DELTA), "0.00", "0.00", "NaN%", "50.00"), STODPSMeterTest::table);
		assertEquals(new SimpleDateFormat("MMM dd yyyy, HH:mm:ss").format(T + 600),
			TestWindows.all(window, JFormattedTextField.class).get(0).getText());
	}

	@Test
	public void job3WindowDropsOldEntries() {
		// A window of 2000: with maintain at T+2500, the entry at T falls out and those at T+500
		// and T+1000 stay.
		STODPSMeter.duration.val = 2000;
		STODPSMeter.PlayerRecord pr = new STODPSMeter.PlayerRecord(new UniqueName("Alpha", "P[1@1 Alpha@a]"));
		pr.handle(new LogEntry(TestWindows.line(T, ALPHA + ",,*," + BRAVO + ",Phaser Array,Pn.a,Phaser,,300,600")));
		pr.handle(new LogEntry(TestWindows.line(T + 500, ALPHA + ",,*," + BRAVO + ",Phaser Array,Pn.a,Shield,,-100,-150")));
		pr.handle(new LogEntry(TestWindows.line(T + 1000, ALPHA + ",,*," + BRAVO + ",Hazard Emitters I,Pn.h,HitPoints,,-50,0")));
		pr.maintain(T + 2500);
		// The shield hit's -100 counts as 100 damage but adds nothing to the base total, and the
		// -50 HitPoints counts as 50 healing.
		assertEquals(Arrays.asList(100.0, 0.0, 50.0), Arrays.asList(pr.getDamageTotal(), pr.getDamageBaseTotal(), pr.getHealTotal()));
	}

	@Test
	public void job4SliderSetsTheWindow() throws Exception {
		JSlider slider = TestWindows.all(window, JSlider.class).get(0);
		// At 10, each rate is a tenth of the one job3 shows, so 400 becomes 40.
		TestWindows.onEDT(() -> slider.setValue(10));
		TestWindows.assertSoon(Arrays.asList(name(ALPHA), "40.00", "60.00", "66.67%", "0.00"), () -> table().subList(5, 10));
	}

	@Test
	public void job5NameBoxChoosesAPlayer() throws Exception {
		JComboBox box = STODPSMeter.DPSDisplay.DISPLAY.nameBox;
		List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < box.getItemCount(); i++)
			items.add(box.getItemAt(i));
		assertEquals(Arrays.asList("All players", name(ALPHA), name(BRAVO), name(DELTA)), items);
		TestWindows.onEDT(() -> box.setSelectedItem(name(BRAVO)));
		// Only Bravo's row remains, still at the slider's rates.
		TestWindows.assertSoon(Arrays.asList(name(BRAVO), "20.00", "25.00", "80.00%", "0.00"), () -> table().subList(5, table().size()));
		TestWindows.onEDT(() -> box.setSelectedItem("All players"));
		// 20 labels: five headers plus three rows of five.
		TestWindows.assertSoon(20, () -> table().size());
	}

	@Test
	public void job6BoxesShowAndHideColumns() throws Exception {
		for (String column : new String[] {"aDPS", "bDPS", "aDPS/bDPS"})
			TestWindows.onEDT(TestWindows.button(window, column)::doClick);
		TestWindows.assertSoon(Arrays.asList("Name", "HPS", name(ALPHA), "0.00"), () -> table().subList(0, 4));
		TestWindows.onEDT(TestWindows.button(window, "HPS")::doClick);
		TestWindows.assertSoon(Arrays.asList("Name", name(ALPHA), name(BRAVO), name(DELTA)), STODPSMeterTest::table);
	}

	@Test
	public void job7ResetClearsPlayers() throws Exception {
		TestWindows.onEDT(TestWindows.button(window, "Reset")::doClick);
		TestWindows.assertSoon(Arrays.asList("Name"), STODPSMeterTest::table);
		// Only All players is left in the name box.
		assertEquals(1, STODPSMeter.DPSDisplay.DISPLAY.nameBox.getItemCount());
	}
}
