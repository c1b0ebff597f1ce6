package Iris;

/**
 * Interface holding a list of code strings.
 */
public interface Codes
{
    /**
     * The array reference is final, but its elements can be changed by any code.
     */
    String[] codes = new String[] { "BLB2", "MMN", "ASP4", "ASCR" };
}
