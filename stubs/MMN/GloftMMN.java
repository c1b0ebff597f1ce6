/*
 * Stand-in for the game MMN, which is another program: jukebox.GameStandIn does its part.
 */
package MMN;

public class GloftMMN extends jukebox.GameStandIn {
}
