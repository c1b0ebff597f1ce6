/*
 * Stand-in for JSR-184 (javax.microedition.m3g), which MicroEmulator does not have: only what
 * Iris.SceneRenderer calls. It keeps the scene's objects and draws nothing.
 */
package javax.microedition.m3g;

public class Appearance extends Object3D {

	private final Texture2D[] textures = new Texture2D[2];

	public void setTexture(int index, Texture2D texture) {
		textures[index] = texture;
	}
}
