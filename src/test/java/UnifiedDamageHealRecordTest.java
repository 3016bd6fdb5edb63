/*
 * Feeds a UnifiedDamageHealRecord three damage updates from a pet and checks the totals it keeps
 * per source, target, owner and damage type, then that clean drops an entity with nothing
 * recorded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.Test;

public class UnifiedDamageHealRecordTest {
	@Test
	public void updateAddsToSourceTargetAndOwnerAndCleanDropsZeros() {
		UnifiedDamageHealRecord record = new UnifiedDamageHealRecord();
		UniqueName owner = new UniqueName("Alpha", "P[1@1 Alpha@a]");
		UniqueName pet = new UniqueName("Elite Fed Frigate", "C[4410 Pet_Fed_Frigate]");
		UniqueName target = new UniqueName("Broln'ta Cruiser", "C[265242 Space_Tzenkethi_Cruiser_Var2]");
		ShieldHullPair shp = new ShieldHullPair();
		shp.shield.mag = 10;
		shp.hull.mag = 30;
		shp.hull.baseMag = 40;
		record.update(owner, pet, target, "Phaser", true, shp);
		record.update(owner, pet, target, "Phaser", true, shp);
		// The same pair goes in three times, twice as Phaser and once as Plasma, so the Phaser
		// totals double it to 20, 60 and 80, and the hull aggregate is 90.
		record.update(owner, pet, target, "Plasma", true, shp);

		EntityRecord source = record.getER(pet);
		ShieldHullPair byType = source.outgoing.get(target).getEAPDHVs("Phaser").entity.damage;
		assertEquals(Arrays.asList(20.0, 60.0, 80.0), Arrays.asList(byType.shield.mag, byType.hull.mag, byType.hull.baseMag));
		assertEquals(90, source.outgoingAggregate.aggregateValue.entity.damage.hull.mag, 0);
		assertEquals(owner, source.master);
		// The pet's damage also counts for its owner, under pets.
		assertEquals(90, record.getER(owner).outgoing.get(target).aggregateValue.pets.damage.hull.mag, 0);
		assertEquals(60, record.getER(target).incoming.get(pet).getEAPDHVs("Phaser").entity.damage.hull.mag, 0);
		assertEquals(90, record.getER(target).incoming.get(owner).aggregateValue.pets.damage.hull.mag, 0);
		// With the flag true, the values land in damage, and heal stays zero.
		assertEquals(0, record.getER(target).incomingAggregate.aggregateValue.entity.heal.hull.mag, 0);

		UniqueName missed = new UniqueName("Xray", "P[3@3 Xray@x]");
		// An update with a zero pair and no type leaves Xray with only zeros, so clean removes it
		// and getER returns ZERO_VALUE.
		record.update(owner, owner, missed, "", true, new ShieldHullPair());
		record.clean();
		assertSame(EntityRecord.ZERO_VALUE, record.getER(missed));
		assertEquals(pet, record.getER(pet).name);
	}
}
