/*
 * Accumulates damage and healing per entity, broken down by counterpart, by type, and by whether
 * the entity itself or its pets acted. Entity records are created on demand in a map. Each event
 * passes through chained update overloads, each of which fans out to a specific bucket and an
 * aggregate bucket, ending in shield and hull sums. clean drops records that are entirely zero and
 * prunes pet sets to names still present.
 */
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UnifiedDamageHealRecord {
	public final Map<UniqueName, EntityRecord> entityRecords = new HashMap<UniqueName, EntityRecord>();
	
	public void clean() {
		for (Iterator<UniqueName> it = entityRecords.keySet().iterator(); it.hasNext();) {
			UniqueName n = it.next();
			EntityRecord er = entityRecords.get(n);
			if (er.isZero()) {
				// Removal goes through the iterator so the map can change during the walk.
				it.remove();
			}
		}
		for (EntityRecord er : entityRecords.values()) {
			// Runs after the removals, so pet sets keep only names that survived.
			er.pets.retainAll(entityRecords.keySet());
		}
	}
	
	public EntityRecord getER(UniqueName name) {
		EntityRecord result = entityRecords.get(name);
		if (result == null) {
			// An unknown name gets one shared zero record instead of null, and that record is
			// never added to the map.
			result = EntityRecord.ZERO_VALUE;
		}
		return result;
	}
	
	/**
	 * An existing record is returned unchanged, so master takes effect only when the record is
	 * first created.
	 */
	public EntityRecord createER(UniqueName name, UniqueName master) {
		EntityRecord result = entityRecords.get(name);
		if (result == null) {
			result = new EntityRecord(name, master);
			entityRecords.put(name, result);
		}
		return result;
	}
	
	/**
	 * Each event is booked four ways: the source's outgoing toward the target, the owner's
	 * outgoing in the pets half, the target's incoming from the source, and the target's incoming
	 * from the owner in the pets half. With the counterpart/aggregate and type/aggregate fan-out
	 * below, every event makes sixteen additions.
	 */
	public void update(UniqueName owner, UniqueName source, UniqueName target, String type, boolean damage, ShieldHullPair shp) {
		EntityRecord or = createER(owner, null);
		EntityRecord sr = createER(source, owner);
		EntityRecord tr = createER(target, null);
		
		update(sr, target, true, false, type, damage, shp); // outgoing
		update(or, target, true, true, type, damage, shp); // pet outgoing
		update(tr, source, false, false, type, damage, shp); // incoming
		update(tr, owner, false, true, type, damage, shp); // pet incoming
	}

	private void update(EntityRecord er, UniqueName target, boolean outgoing, boolean pet, String type, boolean damage, ShieldHullPair shp) {
		update(outgoing ? er.createOutgoingDHBTR(target) : er.createIncomingDHBTR(target), pet, type, damage, shp);
		update(outgoing ? er.outgoingAggregate : er.incomingAggregate, pet, type, damage, shp);
	}
	
	private void update(DamageHealByTypeRecord dhbtr, boolean pet, String type, boolean damage, ShieldHullPair inputSHP) {
		update(dhbtr.createEAPDHVs(type), pet, damage, inputSHP);
		update(dhbtr.aggregateValue, pet, damage, inputSHP);
	}
	
	private void update(EntityAndPetDamageHealValues eapdhv, boolean pet, boolean damage, ShieldHullPair inputSHP) {
		// The pet flag selects the pets half and the damage flag selects damage over heal; all
		// four sums are added as given.
		DamageHealValues dhv = pet ? eapdhv.pets : eapdhv.entity;
		ShieldHullPair shp = damage ? dhv.damage : dhv.heal;
		shp.hull.mag += inputSHP.hull.mag;
		shp.hull.baseMag += inputSHP.hull.baseMag;
		shp.shield.mag += inputSHP.shield.mag;
		shp.shield.baseMag += inputSHP.shield.baseMag;
	}
}
