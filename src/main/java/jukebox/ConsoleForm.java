/*
 * Keeps a single shared Form titled Console whose Back command returns to the screen saved by show
 * and whose Clear command removes all items. show records the Display and the previous screen in
 * statics, then makes the console current. The Back and Clear commands are static fields assigned
 * by the constructor, which runs while the static instance field is initialised, and commandAction
 * compares incoming commands against them.
 */
package jukebox;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * 控制台窗口类
 */
public final class ConsoleForm
		extends Form implements CommandListener, Runnable {

	protected static ConsoleForm instance = new ConsoleForm();
	protected static Display display = null;
	protected static Displayable previous;
	/**
	 * Assigned by the constructor, not here, so these keep the values set when instance was built.
	 */
	protected static Command clearCommand;
	protected static Command backCommand;

	/**
	 * 控制台 构造函数
	 */
	public ConsoleForm() {
		super("Console");
		addCommand(backCommand = new Command("Back", Command.BACK, 1));
		addCommand(clearCommand = new Command("Clear", Command.SCREEN, 2));
		setCommandListener(this);
	}

	/**
	 * 点击按钮响应
	 */
	public final void commandAction(
			Command command,
			Displayable displayable) {
		// Events from any other Displayable are ignored.
		if (displayable != ConsoleForm.instance)
			return;
		if (command == ConsoleForm.backCommand) {
			// Back does nothing until show has stored both a Display and a previous screen.
			if (ConsoleForm.display != null && ConsoleForm.previous != null) {
				ConsoleForm.display.setCurrent(ConsoleForm.previous);
			}
		} else if (command == clearCommand)
			ConsoleForm.instance.deleteAll();
	}

	/**
	 * Runnable的空实现
	 */
	public final void run() {
	}

	/**
	 * 显示控制台窗口
	 * @param _display 程序的Display实例，为null时沿用已保存的实例
	 * @param _previous 上一个Displayable窗口，为null时取当前窗口
	 */
	public static void show(
			Display _display,
			Displayable _previous) {
		if (_display != null)
			ConsoleForm.display = _display;
		// With no Display given now or earlier, nothing is shown and previous is left unchanged.
		if (ConsoleForm.display == null)
			return;

		if (_previous != null)
			ConsoleForm.previous = _previous;
		else
			ConsoleForm.previous = ConsoleForm.display.getCurrent();

		ConsoleForm.display.setCurrent(ConsoleForm.instance);
	}
}
