/*
 * Runs the game on a LoopCanvas: initialize builds the resource archive and GameEngine, makes this
 * canvas current in full-screen mode, waits while the engine is paused, then loads the map and
 * data files and requests scene startLevel. If a pending save value was stored by
 * CMIDlet.destroyApp, it and the sound flag are restored before the scene request. Pressing the 0
 * key three times in a row opens the console form, and any other key resets the count. The static
 * helpers pass music, save and link calls straight to GameEngine.
 */
package jukebox;

import Iris.GameEngine;
import Iris.LoopCanvas;

import RM.PackedArchive;
import RM.ResourceSuffixes;

import javax.microedition.lcdui.Canvas;

/**
 * 游戏主类
 */
public final class GameCanvas extends LoopCanvas implements Runnable {

	/**
	 * Scene requested at the end of initialize; CMIDlet.destroyApp sets it to 11.
	 */
	public static int startLevel = 0;
	protected static byte keyCount;
	public static boolean musicEnabled;
	/**
	 * A negative value means no save value to restore in initialize.
	 */
	public static byte pendingIndex = -1;

	static {
		(new String[1])[0] = "CZ";
	}

	public final void initialize() {
		LoopCanvas.resourceManager = new PackedArchive("", ResourceSuffixes.suffixes);
		LoopCanvas.game = new GameEngine(CMIDlet.instance);
		if (LoopCanvas.game.paused || CMIDlet.display.getCurrent() != this)
			CMIDlet.display.setCurrent(this);
		this.setFullScreenMode(true);

		// The size is reported only after the engine stops waiting.
		LoopCanvas.game.waitWhilePaused();
		this.sizeChanged(this.getWidth(), this.getHeight());
		LoopCanvas.game.initialize(LoopCanvas.resourceManager, "/iris_map", "/iris_com", "/iris_con", this, this);
		// The sound flag is restored only together with a pending save value.
		if (pendingIndex >= 0) {
			GameEngine.setSaveValue(pendingIndex);
			GameEngine.soundEnabled = musicEnabled;
		}
		LoopCanvas.game.requestScene(startLevel);
	}

	/**
	 * 游戏退出一些资源的重设
	 */
	public final void shutdown() {
		LoopCanvas.resourceManager = null;
		// The archive reference is dropped before the engine shuts down, and the engine reference
		// is cleared last.
		LoopCanvas.game.shutdown();
		LoopCanvas.game = null;
	}

	/**
	 * 退出游戏，交由CMIDlet处理
	 */
	public final void quit() {
		CMIDlet.instance.destroyApp(false);
	}

	/**
	 * 画面隐藏时通知
	 */
	public final void hideNotify() {
		super.hideNotify();
	}

	/**
	 * 画面显示时通知
	 */
	public final void showNotify() {
		super.showNotify();
	}

	/**
	 * 画面尺寸大小改变时通知该方法
	 */
	public final void sizeChanged(
			int w,
			int h) {
		super.sizeChanged(w, h);
	}

	/**
	 * 按键按下时通知，连按三次0键打开控制台
	 */
	public final void keyPressed(
			int keyCode) {
		// The base class handles the key first; the console check runs after it.
		super.keyPressed(keyCode);

		if (keyCode == Canvas.KEY_NUM0) {
			// The first two 0 presses raise the count to 1 and 2; the third resets it and opens
			// the console.
			if (keyCount < 2) {
				keyCount++;
			} else {
				keyCount = 0;
				ConsoleForm.show(CMIDlet.display, this);
			}
		} else
			keyCount = 0;
	}

	public final boolean supportsPointer() {
		return false;
	}

	public static void setMusic(boolean val) {
		// Keeps the canvas flag in step with the engine's sound setting, which destroyApp copies
		// back.
		GameCanvas.musicEnabled = val;
		GameEngine.setSoundEnabled(val);
	}

	public static void pauseEngine() {
		GameEngine.openCurrentLink();
	}

	public static int getEngineState() {
		return GameEngine.getCurrentSave();
	}

	public static void resumeEngine() {
		GameEngine.decrementSave();
	}

}
