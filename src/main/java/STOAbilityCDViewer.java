/*
 * Follows a combat log and shows, in an always-on-top Swing window, when each player's tracked
 * abilities can next be used. The main thread reads log lines forever. It splits a trailing rank
 * numeral off each event name and feeds the entry into per-player PlayerCD cooldown state and
 * PlayerDamage sliding-window totals, both kept in two case-insensitive TreeMaps. A second thread
 * has CDDisplay rebuild the panels from those maps on the Swing event thread about every 100 ms.
 * Every access locks nameCDMap before nameDamageMap. For team views, Team clusters players by the
 * sign of the magnitudes they exchanged, and a greedy pass splits the clusters into two sides.
 */
import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class STOAbilityCDViewer {
	/**
	 * Five minutes in milliseconds (300000); PlayerDamage drops entries older than this, so team
	 * grouping only reflects recent exchanges.
	 */
	public static final long TEAM_INFO_DURATION = 5 * 60 * 1000;

	/**
	 * One constant per tracked ability: log display name, short label, system, sCD, CD, whether it
	 * is maintained, and durations for ranks 1 to 3, all in milliseconds. sCD is both the window
	 * in which repeated log lines count as one activation and the wait after any rank of the
	 * ability fires; CD is the per-copy wait added in AbilityCD.getReadyTime.
	 */
	private enum AbilityCDRecord {
		AUXILIARY_TO_STRUCTURAL("Auxiliary Power to the Structural Integrity Field", "AtSIF", AbilitySystem.AUXILIARY, 10000, 15000, false, 0, 0, 0),
		EMERGENCY_POWER_TO_SHIELDS("Emergency Power to Shields", "EPtS", AbilitySystem.EMERGENCY_POWER, 30000, 45000, false, 0, 0, 0),
		SCIENCE_TEAM("Science Team", "ST", AbilitySystem.TEAM, 15000, 30000, false, 0, 0, 0),
		ENGINEERING_TEAM("Engineering Team", "ET", AbilitySystem.TEAM, 15000, 30000, false, 0, 0, 0),
		EXTEND_SHIELDS("Extend Shields", "ExtS", AbilitySystem.SHIELDS, 30000, 15000, true, 31000, 31000, 31000),
		REVERSE_SHIELD_POLARITY("Reverse Shield Polarity", "RSP", AbilitySystem.SHIELDS, 60000, 120000, false, 3000, 30000, 30000),
		TRANFER_SHIELD_STRENGTH("Transfer Shield Strength", "TSS", AbilitySystem.DEFLECTOR_FIELD, 30000, 45000, false, 15000, 15000, 15000),
		FEEDBACK_PULSE("Feedback Pulse", "FBP", AbilitySystem.DEFLECTOR_FIELD, 30000, 45000, false, 15000, 15000, 15000),
		HAZARD_EMITTERS("Hazard Emitters", "HE", AbilitySystem.HAZARD, 30000, 45000, false, 15000, 15000, 15000),
		TRACTOR_BEAM("Tractor Beam", "TB", AbilitySystem.TRACTOR, 20000, 30000, true, 11000, 15000, 18000),
		TRACTOR_BEAM_REPULSOR("Tractor Beam Repulsor", "TBR", AbilitySystem.TRACTOR, 20000, 40000, true, 11000, 11000, 11000),
		DIRECTED_ENERGY_MODULATION("Directed Energy Modulation", "DEM", AbilitySystem.WEAPONS_MODIFICATION, 45000, 90000, false, 30000, 30000, 30000),
		ACETON_BEAM("Aceton Beam", "AB", AbilitySystem.WEAPONS_MODIFICATION, 45000, 90000, false, 30000, 30000, 30000),
		PHOTONIC_SHOCK_WAVE("Photonic Shockwave", "PSW", AbilitySystem.PSW, 15000, 45000, false, 3000, 3000, 3000),
		MAGNETOMETRIC_OVERLOAD("Magnetometric Overload", "Mag OL", AbilitySystem.NONE, 300000, 300000, false, 5000, 5000, 5000),
		;
		public final String name;
		public final String abbreviation;
		public final AbilitySystem sys;
		public final long sCD;
		public final long CD;
		public final boolean maintained;
		public final long[] durations;
		/**
		 * Lookup by exact log display name, so the parsed name must match character for character
		 * without its rank numeral; systemMap groups the constants by system, e.g. SHIELDS maps to
		 * Extend Shields and Reverse Shield Polarity.
		 */
		public final static Map<String, AbilityCDRecord> nameMap;
		public final static Map<AbilitySystem, Set<AbilityCDRecord>> systemMap;
		static {
			// Enum static fields are set only after all constants exist, so values() is already
			// complete here.
			nameMap = getNameMap();
			systemMap = getSystemUsage();
		}
		private static Map<String, AbilityCDRecord> getNameMap() {
			Map<String, AbilityCDRecord> result = new HashMap<String, AbilityCDRecord>();
			for (AbilityCDRecord r : values())
				result.put(r.name, r);
			return result;
		}
		private static Map<AbilitySystem, Set<AbilityCDRecord>> getSystemUsage() {
			Map<AbilitySystem, Set<AbilityCDRecord>> result = new HashMap<AbilitySystem, Set<AbilityCDRecord>>();
			for (AbilityCDRecord r : values()) {
				AbilitySystem s = r.sys;
				Set<AbilityCDRecord> set = result.get(s);
				if (set == null) {
					set = new HashSet<AbilityCDRecord>();
					result.put(s, set);
				}
				set.add(r);
			}
			return result;
		}
		private AbilityCDRecord(String name, String abbreviation, AbilitySystem sys, long sCD, long CD, boolean maintained, long r1D, long r2D, long r3D) {
			this.name = name;
			this.abbreviation = abbreviation;
			this.sys = sys;
			this.sCD = sCD;
			this.CD = CD;
			this.maintained = maintained;
			// Indexed by rank (1-3); index 0 stays 0 for unranked abilities
			durations = new long[4];
			durations[1] = r1D;
			durations[2] = r2D;
			durations[3] = r3D;
		}
	}

	/**
	 * Groups abilities whose use blocks one another. sysCD is the wait after any member of the
	 * system fires, and aTime is slack added to that wait and to the shared ability wait; it also
	 * widens the reuse window in PlayerCD.handle. NONE adds nothing, so Magnetometric Overload is
	 * limited only by its own timers.
	 */
	private enum AbilitySystem {
		AUXILIARY(10000, 500),
		EMERGENCY_POWER(15000, 500),
		TEAM(15000, 1000),
		SHIELDS(30000, 500),
		DEFLECTOR_FIELD(15000, 500),
		HAZARD(15000, 500),
		TRACTOR(15000, 500),
		WEAPONS_MODIFICATION(15000, 500),
		PSW(15000, 500),
		NONE(0, 0),
		;
		public final long sysCD;
		public final long aTime;
		private AbilitySystem(long sysCD, long aTime) {
			this.sysCD = sysCD;
			this.aTime = aTime;
		}
	}

	/**
	 * Compares upper-cased toString values, so the TreeMaps and TreeSets keyed by it treat names
	 * differing only in letter case as the same player and iterate in case-insensitive
	 * alphabetical order.
	 */
	public final static Comparator<UniqueName> uniqueNameComparator = new Comparator<UniqueName>() {
		@Override
		public int compare(UniqueName arg0, UniqueName arg1) {
			return arg0.toString().toUpperCase().compareTo(arg1.toString().toUpperCase());
		}
	};

	/**
	 * Orders a player's rows by abbreviation, and rows of the same ability by ascending rank; the
	 * rank subtraction cannot overflow since ranks are 0 to 3.
	 */
	public final static Comparator<AbilityCD> abilityCDComparator = new Comparator<STOAbilityCDViewer.AbilityCD>() {
		@Override
		public int compare(AbilityCD arg0, AbilityCD arg1) {
			if (arg0.ability == arg1.ability)
				return arg0.rank - arg1.rank;
			return arg0.ability.abbreviation.compareTo(arg1.ability.abbreviation);
		}
	};

	/**
	 * One copy of an ability at one rank for one player. A player can hold several copies of the
	 * same ability and rank when activations come faster than one copy could recover; see
	 * PlayerCD.handle.
	 */
	private static class AbilityCD {
		public final AbilityCDRecord ability;
		public final int rank;
		/**
		 * lastActivated is when this copy last fired, lastSeen the latest log line credited to
		 * that firing; interrupted is set by a stun and cleared on the next activation.
		 */
		public long lastActivated;
		public long lastSeen;
		public boolean interrupted;
		public AbilityCD(AbilityCDRecord ability, int rank) {
			this.ability = ability;
			this.rank = rank;
			lastActivated = 0;
			lastSeen = 0;
			interrupted = false;
		}
		/**
		 * Own readiness, ignoring system and shared waits. Non-maintained: lastActivated + CD.
		 * Maintained: the rank duration is added first, plus CD unless a stun interrupted it.
		 * Extend Shields rank 1 fired at 0 gives 31000 + 15000 = 46000, or 31000 once interrupted.
		 */
		public long getReadyTime() {
			long result = lastActivated;
			if (ability.maintained) {
				result += ability.durations[rank];
				if (!interrupted)
					result += ability.CD;
			} else {
				result += ability.CD;
			}
			return result;
		}
	}

	public final static long MAINTAINED_CORRECTION = 1000;

	/**
	 * Cooldown state for one player. The two maps point each system and each ability at the copy
	 * that fired most recently in it, and abilityCDs holds every copy created so far.
	 */
	static class PlayerCD {
		public final UniqueName name;
		public final Map<AbilitySystem, AbilityCD> sysActivatedTime;
		public final Map<AbilityCDRecord, AbilityCD> abilityActivatedTime;
		public final Set<AbilityCD> abilityCDs;
		public PlayerCD(UniqueName name) {
			this.name = name;
			sysActivatedTime = new HashMap<AbilitySystem, AbilityCD>();
			// Pre-filling every key with null matters: getReadyTimes walks these key sets and
			// later looks up each ability and system, so a missing key would unbox null and throw.
			for (AbilitySystem as : AbilitySystem.values()) {
				sysActivatedTime.put(as, null);
			}
			abilityActivatedTime = new HashMap<AbilityCDRecord, AbilityCD>();
			for (AbilityCDRecord aCDR : AbilityCDRecord.values()) {
				abilityActivatedTime.put(aCDR, null);
			}
			abilityCDs = new HashSet<AbilityCD>();
		}
		/**
		 * Records one log line naming an ability the player used. It first decides whether the
		 * line still belongs to an activation already counted, then looks for a copy that has
		 * recovered enough to fire again, and otherwise starts a new copy.
		 */
		public void handle(AbilityCDRecord ability, int rank, long activatedTime) {
			// Lines within sCD of a matching copy's activation are the same use: Transfer Shield
			// Strength fired at 10000 with sCD 30000 absorbs a line at 25000, as 25000 <= 40000,
			// moving only lastSeen.
			for (AbilityCD taCD : abilityCDs) {
				if (taCD.ability == ability && taCD.rank == rank) {
					long abilityEffectMaxTime = taCD.lastActivated + taCD.ability.sCD;
					if (abilityEffectMaxTime >= activatedTime) {
						taCD.lastSeen = activatedTime;
						return;
					}
				}
			}
			AbilityCD aCD = null;
			// HashSet order is unspecified, so when several copies qualify, which one is reused is
			// not fixed.
			for (AbilityCD taCD : abilityCDs) {
				if (taCD.ability != ability || taCD.rank != rank)
					continue;
				// The ready time is pulled earlier by the part of the duration not yet seen in the
				// log plus the system slack. Feedback Pulse rank 1 fired at 0 and last seen at
				// 12000 has 3000 ms unseen plus 500 slack, so 45000 becomes 41500 and any
				// activation from 41500 on reuses that copy.
				long abilityReadyTime = taCD.getReadyTime();
				long durationSeen = taCD.lastSeen - taCD.lastActivated;
				long durationUnseen = taCD.ability.durations[taCD.rank] - durationSeen;
				long correction = durationUnseen + taCD.ability.sys.aTime;
				if (abilityReadyTime - correction <= activatedTime) {
					aCD = taCD;
					break;
				}
			}
			// No copy could have recovered in time, so this is another copy of the same ability
			// and rank, tracked separately.
			if (aCD == null) {
				aCD = new AbilityCD(ability, rank);
				abilityCDs.add(aCD);
			}
			// Resetting lastSeen and interrupted starts a fresh activation, and the two map
			// updates make this copy the one whose time drives the shared and system waits.
			aCD.lastActivated = activatedTime;
			aCD.lastSeen = activatedTime;
			aCD.interrupted = false;
			sysActivatedTime.put(ability.sys, aCD);
			abilityActivatedTime.put(ability, aCD);
		}
		/**
		 * Marks every maintained copy interrupted, which makes getReadyTime drop the CD part so
		 * only the rank duration remains after activation.
		 */
		public void handleStun(long time) {
			for (AbilityCD aCD : abilityCDs) {
				if (aCD.ability.maintained)
					aCD.interrupted = true;
			}
		}

		/**
		 * Each copy's ready time is the latest of three limits: its own getReadyTime, the last
		 * activation of that ability at any rank plus sCD and aTime, and the last activation in
		 * its system plus sysCD and aTime. A null latest entry counts from 0. Example: Engineering
		 * Team rank 1 at 100000 gives 130000 own and 116000 shared; if Science Team fired at
		 * 110000 the TEAM limit is 126000, so 130000 wins.
		 */
		public Map<AbilityCD, Long> getReadyTimes() {
			Map<AbilitySystem, Long> sysReadyTime = new HashMap<AbilitySystem, Long>();
			for (AbilitySystem as : sysActivatedTime.keySet()) {
				AbilityCD aCD = sysActivatedTime.get(as);
				sysReadyTime.put(as, (aCD == null ? 0 : aCD.lastActivated) + as.sysCD + as.aTime);
			}
			Map<AbilityCDRecord, Long> sharedAbilityReadyTime = new HashMap<AbilityCDRecord, Long>();
			for (AbilityCDRecord aCDR : abilityActivatedTime.keySet()) {
				AbilityCD aCD = abilityActivatedTime.get(aCDR);
				sharedAbilityReadyTime.put(aCDR, (aCD == null ? 0 : aCD.lastActivated) + aCDR.sCD + aCDR.sys.aTime);
			}
			Map<AbilityCD, Long> abilityReadyTime = new HashMap<AbilityCD, Long>();
			for (AbilityCD aCD : abilityCDs) {
				abilityReadyTime.put(aCD, aCD.getReadyTime());
			}
			Map<AbilityCD, Long> result = new HashMap<AbilityCD, Long>();
			for (AbilityCD aCD : abilityReadyTime.keySet()) {
				long readyTime = Math.max(Math.max(abilityReadyTime.get(aCD), sharedAbilityReadyTime.get(aCD.ability)), sysReadyTime.get(aCD.ability.sys));
				result.put(aCD, readyTime);
			}
			return result;
		}
	}

	/**
	 * Shared by the log reader, the display refresher and reset; every access synchronizes on
	 * nameCDMap and then nameDamageMap. A player added to one map is always added to the other in
	 * the same locked block.
	 */
	private static final Map<UniqueName, PlayerCD> nameCDMap = new TreeMap<UniqueName, PlayerCD>(uniqueNameComparator);
	private static final Map<UniqueName, PlayerDamage> nameDamageMap = new TreeMap<UniqueName, PlayerDamage>(uniqueNameComparator);
	/**
	 * Returns at once if no log file is obtained; otherwise it shows the window, starts the
	 * refresher and stays in the read loop.
	 */
	public static void main(String[] args) {
		CombatLogFile clf = CombatLogFile.getCombatLogFile();
		if (clf == null)
			return;
		CDDisplay.DISPLAY.setVisibility(true);
		clf.advanceToFront();
		// Refresher thread: wakes every 20 ms but redraws only once 100 ms have passed.
		// invokeAndWait runs the redraw on the Swing event thread and blocks here until it ends,
		// so redraws never pile up; any failure is rethrown and ends this thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				long lastUpdate = 0;
				while (true) {
					long currTime = System.currentTimeMillis();
					if (currTime - lastUpdate >= 100) {
						try {
							SwingUtilities.invokeAndWait(new Runnable() {
								@Override
								public void run() {
									synchronized (nameCDMap) {
										synchronized (nameDamageMap) {
											CDDisplay.DISPLAY.updateDisplay(currTime, nameCDMap, nameDamageMap);
										}
									}
								}
							});
						} catch (Exception e) {
							throw new IllegalStateException(e);
						}
						lastUpdate = currTime;
					}
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
					}
				}
			}
		}).start();
		while (true) {
			// Each entry gives owner, source and target names; nothing stops one player from
			// filling more than one role.
			LogEntry currEntry = new LogEntry(clf.readWholeLine());
			long time = currEntry.time;
			UniqueName ownerName = new UniqueName(currEntry.dispOwner, currEntry.intOwner);
			UniqueName sourceName = new UniqueName(currEntry.dispSource, currEntry.intSource);
			UniqueName targetName = new UniqueName(currEntry.dispTarget, currEntry.intTarget);
			// Shield-type magnitudes are made positive; others keep their sign, which matters
			// because Team treats negative totals as the same side.
			double mag = currEntry.type.equals("Shield") ? Math.abs(currEntry.mag) : currEntry.mag;
			String abilityNameAndRank = currEntry.dispEvent;
			String abilityName;
			int rank = -1;

			// Split a trailing rank numeral (I to III) from the ability name
			Pattern p = Pattern.compile("\\A(.*) (I{1,3})\\z");
			Matcher m = p.matcher(abilityNameAndRank);
			// Example: "Science Team II" gives name Science Team and rank 2; a name with no
			// trailing numeral keeps its full text and rank 0, which indexes the always-zero
			// duration slot.
			if (m.matches()) {
				abilityName = m.group(1);
				String rankString = m.group(2);
				rank = rankString.length();
			} else {
				abilityName = abilityNameAndRank;
				rank = 0;
			}
			synchronized (nameCDMap) {
				synchronized (nameDamageMap) {
					// Owner: only its totals toward the target are updated; its PlayerCD is still
					// created so the player gets listed.
					if (ownerName.isPlayer()) {
						PlayerCD pCD = nameCDMap.get(ownerName);
						if (pCD == null) {
							pCD = new PlayerCD(ownerName);
							nameCDMap.put(ownerName, pCD);
						}
						PlayerDamage od = nameDamageMap.get(ownerName);
						if (od == null) {
							od = new PlayerDamage(ownerName);
							nameDamageMap.put(ownerName, od);
						}
						od.handle(time, targetName, mag);
					}

					// Source: the only role whose event counts as an ability use, and only when
					// the parsed name is in the record table.
					if (sourceName.isPlayer()) {
						PlayerCD pCD = nameCDMap.get(sourceName);
						if (pCD == null) {
							pCD = new PlayerCD(sourceName);
							nameCDMap.put(sourceName, pCD);
						}
						AbilityCDRecord aCDR = AbilityCDRecord.nameMap.get(abilityName);
						if (aCDR != null)
							pCD.handle(aCDR, rank, time);

						PlayerDamage sd = nameDamageMap.get(sourceName);
						if (sd == null) {
							sd = new PlayerDamage(sourceName);
							nameDamageMap.put(sourceName, sd);
						}
						sd.handle(time, targetName, mag);
					}

					// Target: a stun landing on it interrupts its maintained abilities. Its
					// PlayerDamage is created but not fed, so it still joins team grouping through
					// what others recorded against it.
					if (targetName.isPlayer()) {
						PlayerCD pCD = nameCDMap.get(targetName);
						if (pCD == null) {
							pCD = new PlayerCD(targetName);
							nameCDMap.put(targetName, pCD);
						}
						if (isStun(abilityName)) {
							pCD.handleStun(time);
						}

						PlayerDamage td = nameDamageMap.get(targetName);
						if (td == null) {
							td = new PlayerDamage(targetName);
							nameDamageMap.put(targetName, td);
						}
					}


				}
			}
		}

	}
	/**
	 * Empties both maps, taking the locks in the same order as everywhere else.
	 */
	public static void reset() {
		synchronized (nameCDMap) {
			synchronized (nameDamageMap) {
				nameCDMap.clear();
				nameDamageMap.clear();
			}
		}
	}
	/**
	 * Swing window: a left column with Reset, a player selector and view options, and a centre
	 * panel rebuilt on each updateDisplay call.
	 */
	public static class CDDisplay {
		/**
		 * Placeholder selector entry meaning all players. updateDisplay compares it by identity,
		 * which works because nameMap maps its text back to this same object.
		 */
		public final static UniqueName SHOW_EVERYBODY_DUMMY = new UniqueName("All players", "");
		public static final CDDisplay DISPLAY = new CDDisplay();

		private final JFrame frame;
		private final JPanel mainPanel;
		private final JPanel optionsPanel;
		private final JButton resetButton;
		/**
		 * The combo model holds display strings; nameMap turns the selected string back into its
		 * UniqueName.
		 */
		final JComboBox nameBox;
		final Map<String, UniqueName> nameMap;
		final DefaultComboBoxModel nameBoxModel;
		final JCheckBox teamSortBox;
		final JCheckBox showAllyBox;
		final JCheckBox showEnemyBox;


		public CDDisplay() {
			frame = new JFrame();
			BorderLayout layout = new BorderLayout();
			frame.setLayout(layout);
			
			optionsPanel = new JPanel();
			frame.add(optionsPanel, BorderLayout.BEFORE_LINE_BEGINS);
			optionsPanel.setLayout(new BorderLayout());
			
			resetButton = new JButton("Reset");
			optionsPanel.add(resetButton, BorderLayout.BEFORE_FIRST_LINE);
			resetButton.addActionListener(new STOAbilityCDViewerResetListener(this));
			
			JPanel internalPanel = new JPanel();
			internalPanel.setLayout(new BorderLayout());
			optionsPanel.add(internalPanel, BorderLayout.CENTER);
			
			nameBoxModel = new DefaultComboBoxModel();
			// Index 0 is reserved for the all-players entry; the merge in updateDisplay starts at
			// index 1.
			nameBoxModel.addElement(SHOW_EVERYBODY_DUMMY.toString());
			nameMap = new HashMap<String, UniqueName>();
			nameMap.put(SHOW_EVERYBODY_DUMMY.toString(), SHOW_EVERYBODY_DUMMY);
			nameBox = new JComboBox(nameBoxModel);
			internalPanel.add(nameBox, BorderLayout.BEFORE_FIRST_LINE);
			nameBox.setSelectedItem(SHOW_EVERYBODY_DUMMY.toString());
			nameBox.addActionListener(new STOAbilityCDViewerNameBoxListener(this));
			
			JPanel formatPanel2 = new JPanel();
			internalPanel.add(formatPanel2, BorderLayout.CENTER);
			formatPanel2.setLayout(new BorderLayout());
			
			JPanel buttonsPanel = new JPanel();
			formatPanel2.add(buttonsPanel, BorderLayout.BEFORE_FIRST_LINE);
			buttonsPanel.setLayout(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridheight = 1;
			gbc.gridwidth = 1;

			gbc.gridx = 0;
			gbc.gridy = 0;
			teamSortBox = new JCheckBox("Sort by team");
			buttonsPanel.add(teamSortBox, gbc);
			teamSortBox.setSelected(true);

			gbc.gridwidth = 1;

			gbc.gridx = 0;
			gbc.gridy = 1;
			showAllyBox = new JCheckBox("Show allies");
			buttonsPanel.add(showAllyBox, gbc);
			showAllyBox.setSelected(true);
			// Both side filters start selected and disabled, so while they stay disabled the user
			// cannot clear them.
			showAllyBox.setEnabled(false);


			gbc.gridy = 2;
			showEnemyBox = new JCheckBox("Show enemies");
			buttonsPanel.add(showEnemyBox, gbc);
			showEnemyBox.setSelected(true);
			showEnemyBox.setEnabled(false);
			
			JPanel formatPanel = new JPanel();
			frame.add(formatPanel, BorderLayout.CENTER);

			mainPanel = new JPanel();
			formatPanel.add(mainPanel, BorderLayout.BEFORE_FIRST_LINE);

			frame.setTitle("STO CD Viewer - Alpha 2");
			frame.pack();
			frame.setAlwaysOnTop(true);
			// Closing the window exits the whole program, ending the reader loop too.
			frame.setDefaultCloseOperation(frame.EXIT_ON_CLOSE);
		}
		public void setVisibility(boolean visible) {
			frame.setVisible(visible);
		}
		/**
		 * Rebuilds the display for the given time. The caller passes the two shared maps, whose
		 * locks are taken in the same order as in main, followed by the widget locks.
		 */
		public void updateDisplay(long time, Map<UniqueName, PlayerCD> playerCDs, Map<UniqueName, PlayerDamage> playerDamages) {
			synchronized (playerCDs) {
				synchronized (playerDamages) {
					synchronized (nameBox) {
						synchronized (nameBoxModel) {
							synchronized (teamSortBox) {
								synchronized (showAllyBox) {
									synchronized (showEnemyBox) {
										// Names are merged only when the player count plus the
										// placeholder differs from the model size. The merge walks
										// the sorted player names alongside the model, inserts
										// names sorting before the current entry, skips equal ones
										// and appends leftovers. Model [All, b] with players a, b,
										// c: a is inserted at 1, b matches at 2 and c is appended,
										// giving [All, a, b, c].
										if (playerCDs.size()+1 != nameBoxModel.getSize()) {
											Iterator<UniqueName> iter = playerCDs.keySet().iterator();
											String curr = iter.hasNext() ? iter.next().toString() : null;
											for (int i = 1; curr != null && i < nameBoxModel.getSize(); i++) {
												for (; curr != null && curr.toUpperCase().compareTo(((String) nameBoxModel.getElementAt(i)).toUpperCase()) < 0; i++) {
													nameBoxModel.insertElementAt(curr, i);
													if (iter.hasNext())
														curr = iter.next().toString();
													else
														curr = null;
												}
												if (curr != null && curr.equals(nameBoxModel.getElementAt(i))) {
													if (iter.hasNext())
														curr = iter.next().toString();
													else
														curr = null;
												}
											}
											if (curr != null) {
												nameBoxModel.addElement(curr);
												while (iter.hasNext()) {
													curr = iter.next().toString();
													nameBoxModel.addElement(curr);
												}
											}
											for (UniqueName n : playerCDs.keySet())
												nameMap.put(n.toString(), n);
										}
										UniqueName selectedName = nameMap.get(nameBoxModel.getSelectedItem());
										boolean teamSort = teamSortBox.isSelected();
										boolean showAlly = showAllyBox.isSelected();
										boolean showEnemy = showEnemyBox.isSelected();
		
										mainPanel.removeAll();
										List<Set<UniqueName>> list = new LinkedList<Set<UniqueName>>();
										// Three views: one row of everybody when team sorting is
										// off, a single player when both side filters are off,
										// otherwise one row per side.
										if (selectedName == SHOW_EVERYBODY_DUMMY && !teamSort) {
											//Show everybody
											Set<UniqueName> names = new TreeSet<UniqueName>(uniqueNameComparator);
											names.addAll(playerCDs.keySet());
											list.add(names);
		
										} else if (selectedName != SHOW_EVERYBODY_DUMMY && !showAlly && !showEnemy) {
											//Show one person
											Set<UniqueName> temp = new TreeSet<UniqueName>(uniqueNameComparator);
											temp.add(selectedName);
											list.add(temp);
		
										} else {
											//Show teams
											List<UniqueName> nOrder = new ArrayList<UniqueName>(playerCDs.keySet());
											if (nOrder.size() > 0) {
												Map<UniqueName, Team> teams = Team.getTeams(playerDamages.values());
												Map<UniqueName, Team> playerTeams = new HashMap<UniqueName, Team>();
												// Keeps only names that isPlayer accepts.
												for (UniqueName n : teams.keySet()) {
													if (n.isPlayer())
														playerTeams.put(n, teams.get(n));
												}
												Map<Team, Integer> ordering = new HashMap<STOAbilityCDViewer.Team, Integer>();
												// Each team is ranked by the lowest nOrder index
												// among its members.
												for (UniqueName n : playerTeams.keySet()) {
													int i = nOrder.indexOf(n);
													Team t = playerTeams.get(n);
													if (ordering.containsKey(t) && ordering.get(t) <= i)
														continue;
													ordering.put(t, i);
												}
												Set<Team> alliance1 = new HashSet<STOAbilityCDViewer.Team>(playerTeams.values());
												Set<Team> alliance2 = new HashSet<STOAbilityCDViewer.Team>();
												// Greedily move teams from alliance1 to alliance2 while that improves the split
												while (true) {
													Team toMove = null;
													int bestImprovement = 0;
													for (Team t : alliance1) {
														// A team's gain from moving: +1 for each team on its
														// current side it has a positive relation with, -1
														// for each negative one, and the reverse for teams
														// already on the other side. Only positive gains
														// move a team; equal gains prefer the team ranked
														// later in ordering.
														int improvement = 0;
														for (Team at : alliance1) {
															if (t != at) {
																double d = at.relations.get(t);
																if (d > 0)
																	improvement++;
																else if (d < 0)
																	improvement--;
															}
														}
														for (Team et : alliance2) {
															if (t != et) {
																double d = et.relations.get(t);
																if (d > 0)
																	improvement--;
																else if (d < 0)
																	improvement++;
															}
														}
														if (improvement > bestImprovement || toMove != null && improvement == bestImprovement && ordering.get(t) > ordering.get(toMove)) {
															toMove = t;
															bestImprovement = improvement;
														}
													}
													// Teams A, B, C with A-B +500, A-C +200, B-C -300: A
													// gains 2 and B and C gain 0, so A moves; then B and
													// C would each gain -2, so the split stops at {B, C}
													// against {A}.
													if (toMove == null) {
														//Finally found separation
														Set<UniqueName> alliance1Names = new TreeSet<UniqueName>(uniqueNameComparator);
														for (Team t : alliance1)
															alliance1Names.addAll(t.members.keySet());
														Set<UniqueName> alliance2Names = new TreeSet<UniqueName>(uniqueNameComparator);
														for (Team t : alliance2)
															alliance2Names.addAll(t.members.keySet());
		
														if (selectedName == SHOW_EVERYBODY_DUMMY) {
															// With all players selected, the side holding the
															// first sorted name is drawn first; every listed
															// player also has a damage record, so that name is
															// on one side.
															if (alliance1Names.contains(nOrder.get(0))) {
																list.add(alliance1Names);
																list.add(alliance2Names);
															} else {
																list.add(alliance2Names);
																list.add(alliance1Names);
															}
														} else {
															// For a chosen player, their side becomes the ally
															// row and the other side the enemy row, each shown
															// only if its filter is on.
															Set<UniqueName> ally;
															Set<UniqueName> enemy;
															if (alliance1Names.contains(selectedName)) {
																ally = alliance1Names;
																enemy = alliance2Names;
															} else {
																ally = alliance2Names;
																enemy = alliance1Names;
															}
															if (showAlly)
																list.add(ally);
															if (showEnemy)
																list.add(enemy);
		
														}
														break;
													} else {
														alliance1.remove(toMove);
														alliance2.add(toMove);
													}
												}
		
											}
		
										}
		
										mainPanel.setLayout(new GridBagLayout());
										GridBagConstraints gbc = new GridBagConstraints();
										gbc.fill = GridBagConstraints.BOTH;
										gbc.insets = new Insets(0, 2, 0, 2);
										gbc.gridwidth = 1;
										gbc.gridheight = 1;
										gbc.gridx = 0;
										// gridy starts at -1 so the first non-empty set lands in
										// row 0; each player of a set takes the next column.
										gbc.gridy = -1;
										for (Set<UniqueName> s : list) {
											if (s.isEmpty())
												continue;
		
											gbc.gridx = -1;
											gbc.gridy++;
											for (UniqueName p : s) {
												gbc.gridx++;
												PlayerCD pCD = playerCDs.get(p);
												// Each player's panel is a name label over a
												// two-column grid, one row per tracked copy.
												Map<AbilityCD, Long> readyTimes = pCD.getReadyTimes();
		
		
												JPanel playerDisplayPanel = new JPanel();
												mainPanel.add(playerDisplayPanel, gbc);
												playerDisplayPanel.setLayout(new BorderLayout());
		
												JLabel playerNameLabel = new JLabel(pCD.name.toString());
												playerDisplayPanel.add(playerNameLabel, BorderLayout.BEFORE_FIRST_LINE);
		
												JPanel tempPanel = new JPanel();
												tempPanel.setLayout(new BorderLayout());
												playerDisplayPanel.add(tempPanel, BorderLayout.CENTER);
		
												JPanel internalPanel = new JPanel();
												tempPanel.add(internalPanel, BorderLayout.BEFORE_FIRST_LINE);
												internalPanel.setLayout(new GridLayout(readyTimes.size(), 2));
		
												List<AbilityCD> order = new ArrayList<STOAbilityCDViewer.AbilityCD>(readyTimes.keySet());
												Collections.sort(order, abilityCDComparator);
		
												for (AbilityCD aCD : order) {
													JPanel namePanel = new JPanel();
													JLabel nameLabel = new JLabel();
													namePanel.add(nameLabel);
													// Rank 0 shows just the abbreviation; ranked copies
													// show e.g. "TB 2".
													if (aCD.rank == 0)
														nameLabel.setText(aCD.ability.abbreviation);
													else
														nameLabel.setText(aCD.ability.abbreviation + " " + aCD.rank);
													namePanel.add(Box.createHorizontalStrut(5));
													// Remaining time clamps at 0: ready at 130000 with
													// time 127550 shows 2.45 s, and anything already
													// past shows Ready!.
													long timeRemaining = Math.max(readyTimes.get(aCD) - time, 0);
													JLabel timeLabel = new JLabel();
													if (timeRemaining > 0)
														timeLabel.setText(String.format("%.2f s", timeRemaining/1000.0));
													else
														timeLabel.setText("Ready!");
													internalPanel.add(namePanel);
													internalPanel.add(timeLabel);
												}
											}
									
		
										}
	
										// pack resizes the frame to the rebuilt panels, which
										// change size as players and copies appear.
										frame.repaint();
										frame.pack();
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * True for any name containing Tricobalt and for exactly two other names; main calls it for
	 * the target of each entry.
	 */
	public static boolean isStun(String abilityName) {
		if (abilityName.contains("Tricobalt"))
			return true;
		Set<String> stuns = new HashSet<String>();
		stuns.add("Photonic Shockwave");
		stuns.add("Magnetometric Overload");
		if (stuns.contains(abilityName))
			return true;
		return false;
	}

	/**
	 * A cluster of damage records taken to be one side; relations holds the summed magnitude
	 * exchanged with every team, itself included.
	 */
	private static class Team {

		public final Map<UniqueName, PlayerDamage> members;
		public final Map<Team, Double> relations;

		/**
		 * Each record joins the first team whose exchanged total with it is negative, or founds a
		 * new team; HashSet order is unspecified, so the grouping can depend on iteration order.
		 * Relations are then filled for every pair in both directions, which is consistent because
		 * getDamageBalance sums both directions.
		 */
		public static Map<UniqueName, Team> getTeams(Collection<PlayerDamage> pdrs) {
			// PlayerDamage keeps Object equality, so this removes only repeated references to the
			// same record.
			Set<PlayerDamage> realPDRs = new HashSet<PlayerDamage>(pdrs);
			
			Set<Team> teams = new HashSet<Team>();
			for (PlayerDamage pdr : realPDRs) {
				Team toAdd = null;
				for (Team t : teams) {
					if (t.isLikelyMember(pdr)) {
						toAdd = t;
						break;
					}
				}
				if (toAdd == null) {
					toAdd = new Team();
					teams.add(toAdd);
				}
				toAdd.members.put(pdr.name, pdr);
			}
			for (Team t1 : teams) {
				for (Team t2 : teams) {
					if (!t1.relations.containsKey(t2)) {
						double damageBalance = t1.getDamageBalance(t2);
						t1.relations.put(t2, damageBalance);
						t2.relations.put(t1, damageBalance);
					}
				}
			}

			//Map name to team
			Map<UniqueName, Team> result = new HashMap<UniqueName, STOAbilityCDViewer.Team>();
			for (Team t : teams)
				for (UniqueName n : t.members.keySet())
					result.put(n, t);
			return result;
		}
		public Team() {
			members = new HashMap<UniqueName, PlayerDamage>();
			relations = new HashMap<Team, Double>();
		}
		/**
		 * Sum of what each member recorded toward the record's player plus what that player
		 * recorded toward each member.
		 */
		public double getDamageBalance(PlayerDamage pdr) {
			double damage = 0;
			for (PlayerDamage mpdr : members.values()) {
				damage += mpdr.getDamage(pdr.name);
				damage += pdr.getDamage(mpdr.name);
			}
			return damage;
		}
		/**
		 * Same two-way sum across all member pairs; called on itself, it counts exchanges within
		 * the team.
		 */
		public double getDamageBalance(Team t) {
			double damage = 0;
			for (PlayerDamage opdr : t.members.values()) {
				for (PlayerDamage mpdr : members.values()) {
					damage += mpdr.getDamage(opdr.name);
					damage += opdr.getDamage(mpdr.name);
				}
			}
			return damage;
		}
		/**
		 * A negative exchanged total means the same side; zero, including no exchange at all, does
		 * not join.
		 */
		public boolean isLikelyMember(PlayerDamage pdr) {
			if (getDamageBalance(pdr) < 0)
				return true;
			else
				return false;
		}
		/**
		 * Same test between teams, except a zero total also counts as allied.
		 */
		public boolean isLikelyAlly(Team t) {
			if (getDamageBalance(t) <= 0)
				return true;
			else
				return false;
		}

		public String toString() {
			return members.keySet().toString();
		}
	}

	/**
	 * Sliding five-minute record of magnitudes one player directed at each target, with a running
	 * total per target so lookups need no rescan.
	 */
	static class PlayerDamage {

		public final UniqueName name;
		private final Queue<DamageEntry> entries;
		private final Map<UniqueName, MutableDouble> damages;

		public PlayerDamage(UniqueName name) {
			this.name = name;
			entries = new LinkedList<PlayerDamage.DamageEntry>();
			damages = new HashMap<UniqueName, MutableDouble>();
		}

		private static class DamageEntry {
			public final long time;
			public final UniqueName target;
			public final double val;
			public DamageEntry(long time, UniqueName target, double val) {
				this.time = time;
				this.target = target;
				this.val = val;
			}
		}

		/**
		 * Appends the entry, adds it to the target's running total, then prunes with the same
		 * time; pruning relies on entries arriving in non-decreasing time order.
		 */
		public void handle(long time, UniqueName target, double mag) {
			DamageEntry de = new DamageEntry(time, target, mag);
			entries.add(de);
			MutableDouble md = damages.get(target);
			if (md == null) {
				md = new MutableDouble(0);
				damages.put(target, md);
			}
			md.val += mag;
			maintain(time);
		}
		/**
		 * Drops head entries more than TEAM_INFO_DURATION older than time and subtracts them from
		 * their totals, stopping at the first entry still inside. Entries at 0 and 200000 pruned
		 * at 350000: the first goes (350000 > 300000) and the second stays. Clearing totals when
		 * the queue empties removes stale targets and any leftover rounding.
		 */
		public void maintain(long time) {
			for (Iterator<DamageEntry> i = entries.iterator(); i.hasNext();) {
				DamageEntry e = i.next();
				if (time - e.time <= TEAM_INFO_DURATION)
					break;
				i.remove();
				damages.get(e.target).val -= e.val;
			}
			if (entries.isEmpty())
				damages.clear();
		}
		/**
		 * Zero for targets never recorded or wiped by a full prune.
		 */
		public double getDamage(UniqueName to) {
			return damages.containsKey(to) ? damages.get(to).val : 0;
		}
	}
}
