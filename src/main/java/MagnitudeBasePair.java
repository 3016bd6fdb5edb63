/**
 * Simple pair class that holds the final and base value,
 * respectively.
 */
public class MagnitudeBasePair
{
   public static final MagnitudeBasePair
      ZERO_VALUE = new MagnitudeBasePair();
   
   /**
    * The check is strict: 0.0000005 counts as zero but 0.000001 does not.
    */
   public static final double EPSILON = .000001;
   
   public double mag;
   public double baseMag;
   
   /**
    * @return whether the damage values are zero,
    * using {@value #EPSILON} as the epsilon
    */
   public boolean isZero()
   {
      if (Math.abs(mag) < EPSILON &&
          Math.abs(baseMag) < EPSILON)
         return true;
      else
         return false;
   }
   
   public void clear()
   {
      mag = 0.0;
      baseMag = 0.0;
   }
}
