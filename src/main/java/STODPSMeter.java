/*
 * Tails a combat log and shows per-player damage, base damage, their ratio and healing over a
 * sliding time window, in an always-on-top Swing window. The main thread reads entries one at a
 * time. It files those owned by players into a name-sorted map of PlayerRecord objects and records
 * the latest log timestamp. Each PlayerRecord keeps a time-ordered queue and a running total per
 * measure, trimmed to the window length. Every 100 ms or so of log time, the main thread hands the
 * map to the singleton display on the Swing event thread, which trims records, merges new names
 * into its combo box and rebuilds the table. The map, lastTime and duration are shared by both
 * threads and guarded by locking on the map and on the duration object.
 */
import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class STODPSMeter {
	/**
	 * Window length in milliseconds shared by every PlayerRecord; the slider rewrites it while
	 * holding its lock.
	 */
	static final MutableDouble duration = new MutableDouble(1000);
	/**
	 * Timestamp of the most recent log entry; record trimming and the time field use it as "now"
	 * instead of the wall clock.
	 */
	private static long lastTime = 0l;
	/**
	 * Keys are ordered by their string form, so the display can merge them into its combo box in
	 * the same order; two names with equal strings share one record.
	 */
	static final Map<UniqueName, PlayerRecord> playerRecords = new TreeMap<>(Comparator.comparing(UniqueName::toString));
	
	public static void main(String[] args) {
		CombatLogFile clf = CombatLogFile.getCombatLogFile();
		// Without a log file there is nothing to read, so the program exits before any window is
		// shown.
		if (clf == null) {
			return;
		}
				
		DPSDisplay.DISPLAY.setVisibility(true);
		clf.advanceToFront();
		
		long lastUpdate = 0l;
		while (true) {
			LogEntry currEntry = new LogEntry(clf.readWholeLine());
			UniqueName ownerName = new UniqueName(currEntry.dispOwner, currEntry.intOwner);
			synchronized (playerRecords) {
				// Only entries whose owner is a player get a record, but the timestamp advances
				// for every entry.
				if (ownerName.isPlayer()) {
					PlayerRecord pr = playerRecords.get(ownerName);
					if (pr == null) {
						pr = new PlayerRecord(ownerName);
						playerRecords.put(ownerName, pr);
					}
					pr.handle(currEntry);
				}
				lastTime = currEntry.time;
			}			

			// Refreshes are throttled by log time, not wall time: with lastUpdate at 5000, an
			// entry at 5101 triggers a refresh and one at 5100 does not. invokeAndWait runs
			// outside the synchronized block, so this thread does not hold the map while it waits
			// for the event thread, which locks the same map in updateDisplay.
			if (currEntry.time - lastUpdate > 100l) {
				try {
					SwingUtilities.invokeAndWait(new Runnable() {
						@Override
						public void run() {
							DPSDisplay.DISPLAY.updateDisplay(playerRecords);
						}
					});
				} catch (Exception e) {
					// Any failure or interruption during the refresh propagates out of main and
					// ends the reading loop.
					throw new IllegalStateException(e);
				}
				lastUpdate = currEntry.time;
			}
		}
	}
	
	/**
	 * Called from the Reset button on the event thread; clearing under the map lock keeps the
	 * reader from inserting while the clear runs.
	 */
	public static void reset() {
		synchronized (playerRecords) {
			playerRecords.clear();
			lastTime = 0l;
		}
	}
	
	public static class DPSDisplay {
		/**
		 * Pseudo-entry kept at index 0 of the combo box; selecting it shows every player, and
		 * updateDisplay compares against this exact instance, which nameMap returns for its
		 * string.
		 */
		public static final UniqueName SHOW_EVERYBODY_DUMMY = new UniqueName("All players", "");
		/**
		 * Divisor between slider units and seconds; at 1, one slider step is one second.
		 */
		public static final int SCALE = 1;
		public static final DPSDisplay DISPLAY = new DPSDisplay();
		private final JFrame frame = new JFrame();
		private final JPanel panel;

		private final JButton resetButton;
		private final JFormattedTextField timeField;
		private final JSlider durationSlider;
		final JComboBox nameBox;
		/**
		 * Maps each combo box string back to its UniqueName, since the model holds only strings.
		 */
		final Map<String, UniqueName> nameMap;
		final DefaultComboBoxModel nameBoxModel;
		
		private final JCheckBox actualDPSBox, baseDPSBox, abDPSRatioBox, HPSBox;
		
		public DPSDisplay() {
			frame.setLayout(new BorderLayout());

			// top panel
			JPanel topPanel = new JPanel(new BorderLayout());
			frame.add(topPanel, BorderLayout.PAGE_START);
			
			timeField = new JFormattedTextField(new SimpleDateFormat("MMM dd yyyy, HH:mm:ss"));
			topPanel.add(timeField, BorderLayout.CENTER);
			timeField.setValue(0);
			timeField.setEditable(false);
			timeField.setHorizontalAlignment(SwingConstants.CENTER);

			resetButton = new JButton("Reset");
			topPanel.add(resetButton, BorderLayout.LINE_END);
			resetButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					// Leaves the combo box holding just the all-players entry, matching the
					// emptied map so the size check in updateDisplay stays consistent.
					synchronized (nameBoxModel) {
						reset();
						nameBoxModel.removeAllElements();
						nameBoxModel.addElement(SHOW_EVERYBODY_DUMMY.toString());
						nameMap.put(SHOW_EVERYBODY_DUMMY.toString(), SHOW_EVERYBODY_DUMMY);
						nameBox.setSelectedItem(SHOW_EVERYBODY_DUMMY.toString());
						updateDisplay(playerRecords);
					}
				}
			});
			
			// top panel's subsection, with a slider, a combo box and checkboxes
			JPanel innerPanel = new JPanel(new BorderLayout());
			topPanel.add(innerPanel, BorderLayout.PAGE_END);

			// make a slider
			durationSlider = new JSlider(JSlider.HORIZONTAL, 1, 60, 30);
			innerPanel.add(durationSlider, BorderLayout.PAGE_START);
			
			Hashtable<Integer, JLabel> durationLabelTable = new Hashtable<Integer, JLabel>();
			for (int i = 10; i <= 60; i += 10) {
				durationLabelTable.put(i, new JLabel((i / SCALE) + ""));
			}

			durationSlider.setMinorTickSpacing(1);
			durationSlider.setPaintTicks(true);
			durationSlider.setPaintLabels(true);
			durationSlider.setLabelTable(durationLabelTable);
			durationSlider.setSnapToTicks(true);
			durationSlider.setValue(2);
			
			durationSlider.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent event) {
					JSlider source = (JSlider) event.getSource();
					// Acts only once the drag ends, so the window is not recomputed for every
					// intermediate position.
					if (!source.getValueIsAdjusting()) {
						int val = source.getValue();
						// Converts slider seconds to milliseconds: a value of 30 with SCALE 1
						// gives 30000 ms.
						long newDuration = 1000 * val / SCALE;
						synchronized (duration) {
							duration.val = newDuration;
						}
						updateDisplay(playerRecords);
					}
				}
			});
			
			// make a combo box
			nameBoxModel = new DefaultComboBoxModel();
			nameBoxModel.addElement(SHOW_EVERYBODY_DUMMY.toString());
			nameMap = new HashMap<>();
			nameMap.put(SHOW_EVERYBODY_DUMMY.toString(), SHOW_EVERYBODY_DUMMY);
			nameBox = new JComboBox(nameBoxModel);
			innerPanel.add(nameBox, BorderLayout.CENTER);
			nameBox.setSelectedItem(SHOW_EVERYBODY_DUMMY.toString());
			nameBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					updateDisplay(playerRecords);
				}
			});
			
			// make a checkbox panel
			JPanel checkBoxPanel = new JPanel();
			innerPanel.add(checkBoxPanel, BorderLayout.PAGE_END);
			checkBoxPanel.setLayout(new GridLayout(2, 2));
			final ActionListener al = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					updateDisplay(playerRecords);
				}
			};
			actualDPSBox = new JCheckBox("aDPS");
			checkBoxPanel.add(actualDPSBox);
			actualDPSBox.setSelected(true);
			actualDPSBox.addActionListener(al);
			
			baseDPSBox = new JCheckBox("bDPS");
			checkBoxPanel.add(baseDPSBox);
			baseDPSBox.setSelected(true);
			baseDPSBox.addActionListener(al);
			
			abDPSRatioBox = new JCheckBox("aDPS/bDPS");
			checkBoxPanel.add(abDPSRatioBox);
			abDPSRatioBox.setSelected(true);
			abDPSRatioBox.addActionListener(al);
			
			HPSBox = new JCheckBox("HPS");
			checkBoxPanel.add(HPSBox);
			HPSBox.setSelected(true);
			HPSBox.addActionListener(al);

			panel = new JPanel();
			frame.add(panel, BorderLayout.CENTER);
			frame.pack();
			frame.setTitle("STO DPS Meter - v1.1");
			frame.setAlwaysOnTop(true);
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			
			// Builds the header row from an empty map, so the window shows a table before any log
			// data arrives.
			updateDisplay(new HashMap<UniqueName, PlayerRecord>());
		}
		
		public void setVisibility(boolean visible) {
			frame.setVisible(visible);
		}

		// TODO:  Make this work properly
		public void updateDisplay(Map<UniqueName, PlayerRecord> playerRecords) {
			synchronized (playerRecords) {
				synchronized (duration) {
					synchronized (nameBoxModel) {
						synchronized (actualDPSBox) {
							synchronized (baseDPSBox) {
								synchronized (HPSBox) {
									for (PlayerRecord pr : playerRecords.values()) {
										pr.maintain(lastTime);
									}
									
									// The model holds one entry per player plus the all-players
									// entry, so a size mismatch means new names have arrived since
									// the last refresh.
									if (playerRecords.size() + 1 != nameBoxModel.getSize()) {
										// do sorted merge
										Iterator<UniqueName> iter = playerRecords.keySet().iterator();
										String curr = iter.hasNext() ? iter.next().toString() : null;
										for (int i = 1; curr != null && i < nameBoxModel.getSize(); ++i) {
											while (curr != null && curr.compareTo((String) nameBoxModel.getElementAt(i)) < 0) {
												nameBoxModel.insertElementAt(curr, i++);
												if (iter.hasNext()) {
													curr = iter.next().toString();
												} else {
													curr = null;
												}	
											}
											
											if (curr.equals(nameBoxModel.getElementAt(i))) {
												if (iter.hasNext()) {
													curr = iter.next().toString();
												} else {
													curr = null;
												}
											}
										}
										
										if (curr != null) {
											nameBoxModel.addElement(curr);
											while (iter.hasNext()) {
												curr = iter.next().toString();
												nameBoxModel.addElement(curr);
											}
										}
										
										// update name map
										for (UniqueName n : playerRecords.keySet()) {
											nameMap.put(n.toString(), n);
										}
									}
									
									// The date formatter reads the long as milliseconds since the
									// epoch.
									timeField.setValue(lastTime);
									
									// The table is rebuilt from scratch on each refresh; the
									// column index advances only for measures whose checkboxes are
									// ticked, which keeps headers and values aligned.
									panel.removeAll();
									panel.setLayout(new GridBagLayout());
									GridBagConstraints c = new GridBagConstraints();
									c.insets = new Insets(0, 5, 0, 5);
									c.fill = GridBagConstraints.BOTH;
									c.gridwidth = 1;
									c.gridheight = 1;
									
									boolean aDPS = actualDPSBox.isSelected();
									boolean bDPS = baseDPSBox.isSelected();
									boolean abDPSRatio = abDPSRatioBox.isSelected();
									boolean HPS = HPSBox.isSelected();
									
									c.gridy = 0;
									c.gridx = 0;
									c.weightx = 0.33;
									
									panel.add(new JLabel("Name"), c);
									++c.gridx;
									if (aDPS) {
										panel.add(new JLabel("aDPS"), c);
										++c.gridx;
									}
									if (bDPS) {
										panel.add(new JLabel("bDPS"), c);
										++c.gridx;
									}
									if (abDPSRatio) {
										panel.add(new JLabel("aDPS/bDPS"), c);
										++c.gridx;
									}
									if (HPS) {
										panel.add(new JLabel("HPS"), c);
										++c.gridx;
									}
									
									UniqueName selectedName = nameMap.get(nameBoxModel.getSelectedItem());
									
									List<PlayerRecord> pOrder = new LinkedList<>();
									// Shows every player sorted by name when the all-players entry
									// is chosen or the chosen name has no record; otherwise it
									// shows only that player's row.
									if (selectedName == SHOW_EVERYBODY_DUMMY || playerRecords.get(selectedName) == null) {
										pOrder.addAll(playerRecords.values());
										Collections.sort(pOrder, new Comparator<PlayerRecord>() {
											@Override
											public int compare(PlayerRecord first,	PlayerRecord second) {
												return first.name.toString().compareTo(second.name.toString());
											}
										});
									} else {
										PlayerRecord pr = playerRecords.get(selectedName);
										pOrder.add(pr);
									}
									
									for (PlayerRecord pr : pOrder) {
										++c.gridy;
										c.gridx = 0;
										
										JLabel nameLabel = new JLabel(pr.name.toString());
										panel.add(nameLabel, c);
										++c.gridx;
										
										if (aDPS) {
											// actual
											JLabel adpsLabel = new JLabel(String.format("%.2f",  pr.getDamageTotal() / (duration.val / 1000.)));
											panel.add(adpsLabel, c);
											++c.gridx;
										}
										
										if (bDPS) {
											// base
											JLabel bdpsLabel = new JLabel(String.format("%.2f",  pr.getDamageBaseTotal() / (duration.val / 1000.)));
											panel.add(bdpsLabel, c);
											++c.gridx;
										}
										
										if (abDPSRatio) {
											// ratio
											JLabel abDPSRatioLabel = new JLabel(String.format("%.2f%%",  pr.getDamageTotal() / pr.getDamageBaseTotal() * 100));
											panel.add(abDPSRatioLabel, c);
											++c.gridx;
										}
										
										if (HPS) {
											// heal
											JLabel hpsLabel = new JLabel(String.format("%.2f",  pr.getHealTotal() / (duration.val / 1000.)));
											panel.add(hpsLabel, c);
											++c.gridx;
										}
									}
									
									// Repacking resizes the frame to fit the new number of rows
									// and columns.
									frame.pack();
									panel.repaint();
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Sliding-window totals for one player; each queue holds entries in arrival order, and its
	 * MutableDouble holds their sum, kept in step by add and maintain.
	 */
	static class PlayerRecord {
		public final UniqueName name;
		private final Queue<Entry> damage;
		private final MutableDouble damageTotal;
		private final Queue<Entry> damageBase;
		private final MutableDouble damageBaseTotal;
		private final Queue<Entry> heal;
		private final MutableDouble healTotal;
		
		public PlayerRecord(UniqueName name) {
			this.name = name;
			damage = new LinkedList<Entry>();
			damageTotal = new MutableDouble();
			damageBase = new LinkedList<Entry>();
			damageBaseTotal = new MutableDouble();
			heal = new LinkedList<Entry>();
			healTotal = new MutableDouble();
		}
		
		public void handle(LogEntry le) {
			long time = le.time;
			// Shield entries count toward actual damage by absolute magnitude but never toward
			// base damage.
			double mag = le.type.equals("Shield") ? Math.abs(le.mag) : le.mag;
			double baseMag = le.baseMag;
			// An entry with a positive magnitude or base magnitude is damage; anything else is
			// filed as healing with its magnitude negated, so a magnitude of -250 adds 250 to the
			// heal total.
			if (mag > 0 || baseMag > 0) {
				Entry m = new Entry(time, mag);
				add(damage, damageTotal, m);
				if (!le.type.equals("Shield")) {
					Entry b = new Entry(time, baseMag);
					add(damageBase, damageBaseTotal, b);
				}
			} else {
				Entry h = new Entry(time, -mag);
				add(heal, healTotal, h);
			}

			// Trimming after each insert keeps the window ending at this entry's time.
			maintain(time);
		}
		
		private void add(Queue<Entry> q, MutableDouble md, Entry e) {
			md.val += e.val;
			q.add(e);
		}
		
		public void maintain(long time) {
			maintain(damage, damageTotal, time);
			maintain(damageBase, damageBaseTotal, time);
			maintain(heal, healTotal, time);
		}

		/**
		 * Drops entries from the head while they are older than the window and stops at the first
		 * one inside it, which relies on entries being queued in time order. With a 2000 ms window
		 * and entries at 1000 and 2500, a time of 3500 removes the first (2500 old) and keeps the
		 * second (1000 old).
		 */
		private void maintain(Queue<Entry> q, MutableDouble md, long time) {
			for (Iterator<Entry> i = q.iterator(); i.hasNext();) {
				Entry e = i.next();
				if (time - e.time > duration.val) {
					i.remove();
					md.val -= e.val;
				} else {
					break;
				}
			}
			
			// Once the queue is empty, the total is forced to exactly zero so rounding left by
			// repeated subtraction does not linger.
			if (q.isEmpty()) {
				md.val = 0.;
			}
		}
		
		public double getDamageTotal() {
			return damageTotal.val;
		}

		public double getDamageBaseTotal() {
			return damageBaseTotal.val;
		}

		public double getHealTotal() {
			return healTotal.val;
		}
	}
	
	/**
	 * One timestamped value in a PlayerRecord queue.
	 */
	private static class Entry {
		final long time;
		final double val;
		
		public Entry(long time, double val) {
			this.time = time;
			this.val = val;
		}
	}
}
