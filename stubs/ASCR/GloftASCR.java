/*
 * Stand-in for the game ASCR, which is another program: jukebox.GameStandIn does its part.
 */
package ASCR;

public class GloftASCR extends jukebox.GameStandIn {
}
