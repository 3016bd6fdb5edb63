import java.text.SimpleDateFormat;
import java.util.Collection;

/**
 * What happened during combat for each log line.
 */
public class ProcessedLogEntry
{
   public final long time;
   
   /**
    * null if not applicable
    */
   public final UniqueName owner;
   
   /**
    * null if not applicable
    */
   public final UniqueName source;
   
   /**
    * null if not applicable
    */
   public final UniqueName target;
   
   /**
    * null if not applicable
    */
   public final UniqueName event;
   
   /**
    * null if not applicable
    */
   public final String type;
   
   /**
    * The flags involved in this entry.
    * Empty if none, null if not
    * applicable.
    */
   public final Collection<String> flags;
   
   /**
    * true if damage, false if healing
    */
   public final boolean isDamage;
   
   /**
    * Amount of damage or healing in this
    * entry.
    */
   public final ShieldHullPair shp;
   
   /**
    * One shared instance, and SimpleDateFormat is not thread-safe. Use it from one thread at a
    * time. The pattern gives two-digit year, month and day, then 24-hour time with milliseconds,
    * all colon-separated.
    */
   public static final SimpleDateFormat dateFormat =
      new SimpleDateFormat("yy:MM:dd:HH:mm:ss.SSS");
   
   /**
    * References are stored as passed. The flags collection and shp stay shared with the caller, so
    * later changes by the caller show up in this entry.
    */
   public ProcessedLogEntry(long time, UniqueName owner,
         UniqueName source, UniqueName target, UniqueName event,
         String type, Collection<String> flags, boolean isDamage,
         ShieldHullPair shp)
   {
      this.time = time;
      this.owner = owner;
      this.source = source;
      this.target = target;
      this.event = event;
      this.type = type;
      this.flags = flags;
      this.isDamage = isDamage;
      this.shp = shp;
   }
}
