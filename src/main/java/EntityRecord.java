/*
 * Records, for one entity, its master and pets plus the damage and healing it exchanged with other
 * entities, kept in an outgoing map keyed by target and an incoming map keyed by source, each with
 * an aggregate. The create methods add a missing per-entity record on demand. clean drops entries
 * whose records are zero, which also prunes their zero types, and resets an aggregate once its map
 * is empty. isZero cleans first, so checking it changes the record.
 */
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Contains details describing everything an entity
 * has done or received within a single tick.
 */
public class EntityRecord
{
   /**
    * Shared empty record with null name and master; any value written into it would be seen by
    * every user of ZERO_VALUE.
    */
   public static final EntityRecord
      ZERO_VALUE = new EntityRecord(null, null);
   
   public final UniqueName name;
   
   /**
    * Not final, unlike name, so the master can be assigned after construction; it is null when
    * none is given.
    */
   public UniqueName master;
   public final Set<UniqueName> pets;
   
   /**
    * This entity's damage and healing toward other entities.
    * The keys are the targets.
    */
   public final Map<UniqueName, DamageHealByTypeRecord>
      outgoing;
   public DamageHealByTypeRecord
      outgoingAggregate;
   
   /**
    * This entity's damage and healing from other entities.
    * The keys are the sources.
    */
   public final Map<UniqueName, DamageHealByTypeRecord>
      incoming;
   public DamageHealByTypeRecord
      incomingAggregate;
   
   public EntityRecord(UniqueName name, UniqueName master)
   {
      this.name = name;
      this.master = master;
      pets = new HashSet<UniqueName>();
      outgoing = new HashMap<UniqueName, DamageHealByTypeRecord>();
      outgoingAggregate = new DamageHealByTypeRecord();
      incoming = new HashMap<UniqueName, DamageHealByTypeRecord>();
      incomingAggregate = new DamageHealByTypeRecord();
   }
    
    /**
     * Removes zero entries.
     */
    public void clean()
    {
       clean(outgoing);
       
       if (outgoing.isEmpty())
          outgoingAggregate.clear();
       
       clean(incoming);
       
       if (incoming.isEmpty())
          incomingAggregate.clear();
    }
    
    /**
     * Each isZero call here also cleans that record's own type map before deciding, and removal
     * goes through the iterator to avoid ConcurrentModificationException.
     */
    private void clean(Map<UniqueName, DamageHealByTypeRecord> map)
    {
       for (Iterator<UniqueName> it = map.keySet().iterator(); it.hasNext();)
       {
          UniqueName name = it.next();
          DamageHealByTypeRecord dhbtr = map.get(name);
          if (dhbtr.isZero())
             it.remove();
       }
    }
    
    /**
     * Remove all values.
     */
    public void clear()
    {
       outgoing.clear();
       outgoingAggregate.clear();
       incoming.clear();
       incomingAggregate.clear();
    }
    
    public boolean isZero()
    {
       clean();
       return (outgoing.isEmpty() && incoming.isEmpty());
    }
    
    public DamageHealByTypeRecord createOutgoingDHBTR
       (UniqueName name)
    {
       DamageHealByTypeRecord result = outgoing.get(name);
       
       if (result == null)
       {
          result = new DamageHealByTypeRecord();
          outgoing.put(name, result);
       }
       
       return result;
    }
    
    public DamageHealByTypeRecord createIncomingDHBTR
       (UniqueName name)
    {
       DamageHealByTypeRecord result = incoming.get(name);
       
       if (result == null)
       {
          result = new DamageHealByTypeRecord();
          incoming.put(name, result);
       }
       
       return result;
    }
 }
