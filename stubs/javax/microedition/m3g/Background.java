/*
 * Stand-in for JSR-184 (javax.microedition.m3g), which MicroEmulator does not have: only what
 * Iris.SceneRenderer calls. It keeps the scene's objects and draws nothing.
 */
package javax.microedition.m3g;

public class Background extends Object3D {

	private int color;
	private boolean colorClear = true;
	private boolean depthClear = true;

	public void setColor(int argb) {
		color = argb;
	}

	public void setColorClearEnable(boolean enable) {
		colorClear = enable;
	}

	public void setDepthClearEnable(boolean enable) {
		depthClear = enable;
	}
}
