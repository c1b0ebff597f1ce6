/*
 * Adds nothing to Updatable but an abstract type and a public no-argument constructor.
 */
package jukebox;

import Iris.Updatable;

public abstract class BaseScreen extends Updatable {

	public BaseScreen() {
	}

}
