/*
 * Stand-in for JSR-184 (javax.microedition.m3g), which MicroEmulator does not have: only what
 * Iris.SceneRenderer calls. It keeps the scene's objects and draws nothing.
 */
package javax.microedition.m3g;

public class Image2D extends Object3D {

	public static final int RGB = 99;

	private final int format;
	private final Object image;

	public Image2D(int format, Object image) {
		this.format = format;
		this.image = image;
	}
}
