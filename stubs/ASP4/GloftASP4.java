/*
 * Stand-in for the game ASP4, which is another program: jukebox.GameStandIn does its part.
 */
package ASP4;

public class GloftASP4 extends jukebox.GameStandIn {
}
