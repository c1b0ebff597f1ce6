/*
 * Stand-in for JSR-184 (javax.microedition.m3g), which MicroEmulator does not have: only what
 * Iris.SceneRenderer calls. It keeps the scene's objects and draws nothing.
 */
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;

public class Loader {

	/**
	 * Reads the named resource and gives what a blank scene holds: a World with a Camera.
	 */
	public static Object3D[] load(String name) throws IOException {
		InputStream in = Loader.class.getResourceAsStream(name);
		if (in == null)
			throw new IOException("resource not found: " + name);
		in.close();
		World world = new World();
		Camera camera = new Camera();
		world.setActiveCamera(camera);
		return new Object3D[] { world };
	}
}
