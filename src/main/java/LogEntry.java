import java.text.ParseException;

/**
 * One line of the combat log: the time, then owner, source,
 * target, event, type, flags, magnitude and base magnitude.
 */
public class LogEntry {
	public final long time;
	public final String dispOwner, intOwner;
	public final String dispSource, intSource;
	public final String dispTarget, intTarget;
	public final String dispEvent;
	public final String type;
	public final double mag, baseMag;
	
	public LogEntry(String line) {
		// Trimming drops the carriage return the log ends each line with, and the limit of 2
		// leaves any later "::" inside the fields.
		String[] timeAndFields = line.trim().split("::", 2);
		// The -1 limit keeps trailing empty fields, so the indexes below stay fixed even when the
		// last fields are blank.
		String[] fields = timeAndFields[1].split(",", -1);
		try {
			// the log gives tenths of a second, the pattern milliseconds
			time = ProcessedLogEntry.dateFormat.parse(timeAndFields[0] + "00").getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException(line, e);
		}
		dispOwner = fields[0];
		intOwner = fields[1];
		
		// a source written as "*" is the owner, a target so written the source
		boolean ownerIsSource = fields[3].equals("*");
		dispSource = ownerIsSource ? dispOwner : fields[2];
		intSource = ownerIsSource ? intOwner : fields[3];
		boolean sourceIsTarget = fields[5].equals("*");
		dispTarget = sourceIsTarget ? dispSource : fields[4];
		intTarget = sourceIsTarget ? intSource : fields[5];
		
		dispEvent = fields[6];
		// Fields 7 and 9, the event's internal name and the flags, are not kept.
		type = fields[8];
		mag = Double.parseDouble(fields[10]);
		baseMag = Double.parseDouble(fields[11]);
	}
}
