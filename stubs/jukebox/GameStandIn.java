/*
 * Stand-in for the games the launcher runs, which are other programs: it shows a screen with the
 * game's code and its plays left, uses one play, and makes the launcher's calls for games. It
 * plays nothing. The classes named after the games (code.Gloftcode) are this one.
 */
package jukebox;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class GameStandIn extends BaseScreen implements CommandListener {

	private final Command buyCommand = new Command("Buy", Command.SCREEN, 1);
	private final Command soundCommand = new Command("Sound", Command.SCREEN, 2);
	private final Command backCommand = new Command("Back", Command.BACK, 3);
	private Form form;

	/**
	 * 游戏启动：用掉一次试玩并显示游戏画面
	 */
	public void update() {
		String name = getClass().getName();
		GameCanvas.resumeEngine();
		form = new Form(name.substring(0, name.indexOf('.')));
		form.append("Plays left: " + GameCanvas.getEngineState() + "\n");
		form.append(soundText());
		form.addCommand(buyCommand);
		form.addCommand(soundCommand);
		form.addCommand(backCommand);
		form.setCommandListener(this);
		CMIDlet.display.setCurrent(form);
	}

	private static String soundText() {
		return "Sound: " + (GameCanvas.musicEnabled ? "on" : "off") + "\n";
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == buyCommand) {
			GameCanvas.pauseEngine();
		} else if (command == soundCommand) {
			GameCanvas.setMusic(!GameCanvas.musicEnabled);
			form.set(1, new StringItem(null, soundText()));
		} else if (command == backCommand) {
			CMIDlet.gameCanvas.quit();
		}
	}
}
