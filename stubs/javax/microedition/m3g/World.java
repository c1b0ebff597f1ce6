/*
 * Stand-in for JSR-184 (javax.microedition.m3g), which MicroEmulator does not have: only what
 * Iris.SceneRenderer calls. It keeps the scene's objects and draws nothing.
 */
package javax.microedition.m3g;

public class World extends Object3D {

	private Camera activeCamera;
	private Background background;

	public void setActiveCamera(Camera camera) {
		activeCamera = camera;
		refer();
	}

	public Background getBackground() {
		return background;
	}

	public void setBackground(Background background) {
		this.background = background;
		refer();
	}

	private void refer() {
		references = background == null ? new Object3D[] { activeCamera }
				: new Object3D[] { activeCamera, background };
	}
}
