/**
 * Damage and healing details within a single tick.
 */
public class DamageHealValues
{
   /**
    * Shared instance; changing it changes every reader.
    */
   public static final DamageHealValues
      ZERO_VALUE = new DamageHealValues();
   
   /**
    * Damage and healing are held apart, each split into shield and hull.
    */
   public final ShieldHullPair damage;
   public final ShieldHullPair heal;
   
   public DamageHealValues()
   {
      damage = new ShieldHullPair();
      heal   = new ShieldHullPair();
   }
   
   /**
    * @return whether both damage and healing are zero
    */
   public boolean isZero()
   {
      if (damage.isZero() && heal.isZero())
         return true;
      else
         return false;
   }
   
   /**
    * Set all values to zero.
    */
   public void clear()
   {
      damage.clear();
      heal.clear();
   }
}
