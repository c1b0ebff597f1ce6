/*
 * Stand-in for JSR-184 (javax.microedition.m3g), which MicroEmulator does not have: only what
 * Iris.SceneRenderer calls. It keeps the scene's objects and draws nothing.
 */
package javax.microedition.m3g;

public class VertexArray extends Object3D {

	private final int componentCount;
	private final short[] values;

	public VertexArray(int numVertices, int numComponents, int componentSize) {
		componentCount = numComponents;
		values = new short[numVertices * numComponents];
	}

	public int getComponentCount() {
		return componentCount;
	}

	public int getVertexCount() {
		return values.length / componentCount;
	}

	public void get(int first, int count, short[] out) {
		System.arraycopy(values, first * componentCount, out, 0, count * componentCount);
	}

	public void set(int first, int count, short[] in) {
		System.arraycopy(in, 0, values, first * componentCount, count * componentCount);
	}
}
