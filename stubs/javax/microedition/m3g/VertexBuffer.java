/*
 * Stand-in for JSR-184 (javax.microedition.m3g), which MicroEmulator does not have: only what
 * Iris.SceneRenderer calls. It keeps the scene's objects and draws nothing.
 */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {

	private final VertexArray[] texCoords = new VertexArray[2];
	private final float[][] scaleBias = new float[2][4];

	/**
	 * Texture coordinates of a unit; scale and bias are written into the array.
	 */
	public VertexArray getTexCoords(int index, float[] scaleBiasOut) {
		if (scaleBiasOut != null)
			System.arraycopy(scaleBias[index], 0, scaleBiasOut, 0, scaleBiasOut.length);
		return texCoords[index];
	}
}
