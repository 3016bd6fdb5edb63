/**
 * Holds magnitude and base values for shield and hull; it counts as zero only when both halves are
 * zero.
 */
public class ShieldHullPair {
	public final MagnitudeBasePair shield = new MagnitudeBasePair();
	public final MagnitudeBasePair hull = new MagnitudeBasePair();
	
	public boolean isZero() {
		if (shield.isZero() && hull.isZero()) {
			return true;
		}
		return false;
	}
	
	public void clear() {
		shield.clear();
		hull.clear();
	}
}
