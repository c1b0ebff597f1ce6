/*
 * Stand-in for the game BLB2, which is another program: jukebox.GameStandIn does its part.
 */
package BLB2;

public class GloftBLB2 extends jukebox.GameStandIn {
}
