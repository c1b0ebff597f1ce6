/*
 * Starts the application: the constructor publishes the Display, this MIDlet and one GameCanvas as
 * statics, and startApp starts that canvas. destroyApp stores level 11, the sound flag and the
 * save value in GameCanvas statics, then signals destruction only if GameEngine.startThread
 * returns true.
 */
package jukebox;

import Iris.GameEngine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 主窗口<br>
 * 主要构造并启动应用
 */
public class CMIDlet extends MIDlet {

	public static Display display;
	public static CMIDlet instance;
	public static GameCanvas gameCanvas;

	/**
	 * 用于获取主Display和构造实例化Canvas
	 */
	public CMIDlet() {
		display = Display.getDisplay(this);
		instance = this;
		gameCanvas = new GameCanvas();
	}

	/**
	 * 启动游戏画布
	 */
	public void startApp() {
		if (gameCanvas != null) {
			gameCanvas.start();
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(
			boolean unconditional) {
		// These statics are read back by GameCanvas.initialize when the canvas starts again.
		GameCanvas.startLevel = 11;
		GameCanvas.musicEnabled = GameEngine.soundEnabled;
		GameCanvas.pendingIndex = GameEngine.getSaveValue();
		if (GameEngine.startThread(gameCanvas))
			notifyDestroyed();
	}

}
