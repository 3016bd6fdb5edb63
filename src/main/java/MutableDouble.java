/**
 * Mutable boxed double-lite object.
 */
public class MutableDouble
{
   /**
    * Public and non-final, so holders can change the value in place.
    */
   public double val;
   
   public MutableDouble()
   {
      val = 0.0;
   }
   
   public MutableDouble(double val)
   {
      this.val = val;
   }
}
