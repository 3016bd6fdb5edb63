/*
 * Parses sample combat log lines into LogEntry and checks each field, including the "*" shortcuts
 * for source and target.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.GregorianCalendar;

import org.junit.Test;

public class LogEntryTest {
	static final String SINDARI = "Sindari,P[13112078@59823 Sindari@Ackamandar]";

	@Test
	public void readsTimeInTenthsNamesAndNumbers() {
		// Here the source is "*", so it takes the owner, and the trailing \r is trimmed away
		// before the base magnitude is parsed.
		LogEntry e = new LogEntry("24:04:13:13:10:03.9::" + SINDARI + ",,*,Broln'ta Cruiser,C[265242 Space_Tzenkethi_Cruiser_Var2],"
			+ "Plasma Array,Pn.4g1l7r,Plasma,Critical|Flank,219.621,4035.1\r");
		// Calendar months count from zero, so 3 is April; the ".9" adds 900 ms.
		assertEquals(new GregorianCalendar(2024, 3, 13, 13, 10, 3).getTimeInMillis() + 900, e.time);
		assertEquals(Arrays.asList("Sindari", "P[13112078@59823 Sindari@Ackamandar]", "Sindari", "P[13112078@59823 Sindari@Ackamandar]",
			"Broln'ta Cruiser", "C[265242 Space_Tzenkethi_Cruiser_Var2]", "Plasma Array", "Plasma"),
			Arrays.asList(e.dispOwner, e.intOwner, e.dispSource, e.intSource, e.dispTarget, e.intTarget, e.dispEvent, e.type));
		assertEquals(219.621, e.mag, 0);
		assertEquals(4035.1, e.baseMag, 0);
	}

	@Test
	public void starTargetIsTheSource() {
		LogEntry self = new LogEntry("24:04:13:13:10:04.0::" + SINDARI + ",,*,,*,Engineering Team II,Pn.e2,HitPoints,,-500,0");
		assertEquals(Arrays.asList("Sindari", "P[13112078@59823 Sindari@Ackamandar]"), Arrays.asList(self.dispTarget, self.intTarget));
		// A pet as source with target "*": the target is the pet, not the owner.
		LogEntry pet = new LogEntry("24:04:13:13:10:04.0::" + SINDARI + ",Elite Fed Frigate,C[4410 Pet_Fed_Frigate],,*,Hull Patch,Pn.h1,HitPoints,,-20,0");
		assertEquals(Arrays.asList("Elite Fed Frigate", "C[4410 Pet_Fed_Frigate]", "Elite Fed Frigate", "C[4410 Pet_Fed_Frigate]"),
			Arrays.asList(pet.dispSource, pet.intSource, pet.dispTarget, pet.intTarget));
	}
}
