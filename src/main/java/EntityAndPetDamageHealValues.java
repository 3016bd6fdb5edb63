/**
 * Pairs the damage and healing of an entity with the damage and healing of its pets; it counts as
 * zero only when both halves are zero, and clear resets both in place.
 */
public class EntityAndPetDamageHealValues
{
   public static final EntityAndPetDamageHealValues
      ZERO_VALUE = new EntityAndPetDamageHealValues();
   
   public final DamageHealValues
      entity;
   public final DamageHealValues
      pets;
   
   public EntityAndPetDamageHealValues()
   {
      entity = new DamageHealValues();
      pets = new DamageHealValues();
   }
   
   public boolean isZero()
   {
      if (entity.isZero() && pets.isZero())
         return true;
      else
         return false;
   }
   
   public void clear()
   {
      entity.clear();
      pets.clear();
   }
}
