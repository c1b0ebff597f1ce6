/*
 * Stand-in for JSR-184 (javax.microedition.m3g), which MicroEmulator does not have: only what
 * Iris.SceneRenderer calls. It keeps the scene's objects and draws nothing.
 */
package javax.microedition.m3g;

public class Camera extends Object3D {
}
