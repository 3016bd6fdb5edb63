/**
 * An entity of the combat log, told apart by its display
 * and internal names together.
 */
public class UniqueName {
	private final String displayName;
	private final String internalName;
	
	/**
	 * Both names must be non-null: equals, hashCode, isPlayer and toString call methods on them.
	 */
	public UniqueName(String displayName, String internalName) {
		this.displayName = displayName;
		this.internalName = internalName;
	}
	
	/**
	 * @return whether the internal name is a player's, P[...]
	 */
	public boolean isPlayer() {
		return internalName.startsWith("P[");
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof UniqueName)) {
			return false;
		}
		UniqueName n = (UniqueName) o;
		return displayName.equals(n.displayName) && internalName.equals(n.internalName);
	}
	
	@Override
	public int hashCode() {
		return displayName.hashCode() * 31 + internalName.hashCode();
	}
	
	@Override
	public String toString() {
		// An empty internal name shows only the display name; otherwise the text reads like "Alpha
		// P[1@1 Alpha@a]".
		if (internalName.isEmpty()) {
			return displayName;
		}
		return displayName + " " + internalName;
	}
}
