/*
 * Groups entity-and-pet damage and healing values by a type string, alongside one aggregate value
 * that callers maintain. Lookups come in two kinds: getEAPDHVs returns a shared zero instance for
 * an unknown type without storing it, while createEAPDHVs inserts a new entry. clean and isZero
 * prune all-zero entries and reset the aggregate once nothing remains.
 */
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DamageHealByTypeRecord
{
   public static final DamageHealByTypeRecord
      ZERO_VALUE = new DamageHealByTypeRecord();
   
   public final Map<String, EntityAndPetDamageHealValues>
      valuesByType;
   
   public final EntityAndPetDamageHealValues aggregateValue;
   
   public DamageHealByTypeRecord()
   {
      valuesByType = new HashMap<String, EntityAndPetDamageHealValues>();
      aggregateValue = new EntityAndPetDamageHealValues();
   }
   
   /**
    * Removes zero entries; clears the aggregate
    * if no entries remain.
    */
   public void clean()
   {
      // Removal goes through the iterator, because removing from the map directly while iterating
      // would throw ConcurrentModificationException.
      for (Iterator<String> it = valuesByType.keySet().iterator(); it.hasNext();)
      {
         String type = it.next();
         EntityAndPetDamageHealValues eapdhv =
            valuesByType.get(type);
         
         if (eapdhv.isZero())
            it.remove();
      }
      
      if (valuesByType.isEmpty())
         aggregateValue.clear();
   }
   
   /**
    * Cleans itself, then returns whether it is now empty.
    * @return true if zero
    */
   public boolean isZero()
   {
      clean();
      return valuesByType.isEmpty();
   }
   
   /**
    * Removes all entries.
    */
   public void clear()
   {
      valuesByType.clear();
      aggregateValue.clear();
   }
   
   public EntityAndPetDamageHealValues getEAPDHVs
      (String type)
   {
      EntityAndPetDamageHealValues result =
         valuesByType.get(type);
      
      // This shared ZERO_VALUE is returned to every caller that asks for a missing type, so writes
      // must go through createEAPDHVs instead.
      if (result == null)
         result = EntityAndPetDamageHealValues.ZERO_VALUE;
      
      return result;
   }
   
   public EntityAndPetDamageHealValues createEAPDHVs
      (String type)
   {
      EntityAndPetDamageHealValues result =
         valuesByType.get(type);
      
      if (result == null)
      {
         result = new EntityAndPetDamageHealValues();
         valuesByType.put(type, result);
      }
      
      return result;
   }
}
