/*
 * Stand-in for JSR-184 (javax.microedition.m3g), which MicroEmulator does not have: only what
 * Iris.SceneRenderer calls. It keeps the scene's objects and draws nothing.
 */
package javax.microedition.m3g;

public class Graphics3D {

	private static Graphics3D instance;

	private Object target;
	private final int[] viewport = new int[4];

	public static Graphics3D getInstance() {
		if (instance == null)
			instance = new Graphics3D();
		return instance;
	}

	public void bindTarget(Object target) {
		this.target = target;
	}

	public void setViewport(int x, int y, int width, int height) {
		viewport[0] = x;
		viewport[1] = y;
		viewport[2] = width;
		viewport[3] = height;
	}

	/** Draws nothing: the stand-in has no renderer. */
	public void render(World world) {
	}

	public void releaseTarget() {
		target = null;
	}
}
