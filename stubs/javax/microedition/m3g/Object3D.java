/*
 * Stand-in for JSR-184 (javax.microedition.m3g), which MicroEmulator does not have: only what
 * Iris.SceneRenderer calls. It keeps the scene's objects and draws nothing.
 */
package javax.microedition.m3g;

public abstract class Object3D {

	/** The objects this one refers to: a World its Camera and Background. */
	Object3D[] references = new Object3D[0];

	/**
	 * The object with that user ID here or below; a scene from Loader holds none.
	 */
	public Object3D find(int userID) {
		for (int i = 0; i < references.length; i++) {
			Object3D found = references[i].find(userID);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Copies the references into the array when it is not null; returns their count.
	 */
	public int getReferences(Object3D[] array) {
		if (array != null)
			System.arraycopy(references, 0, array, 0, references.length);
		return references.length;
	}

	/** Animations are not played: returns 0, valid for any time. */
	public int animate(int time) {
		return 0;
	}
}
