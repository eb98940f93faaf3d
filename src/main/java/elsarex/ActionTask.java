package elsarex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Screen shown while slow work runs. setAction queues a code and wakes the worker thread, which
 * calls perform() off the event thread while the code is non-zero; perform() resets the code.
 */
public abstract class ActionTask extends Canvas implements Runnable {
	private int action = 0;
	private boolean running = true;

	public ActionTask() {
		new Thread(this).start();
	}

	public abstract void perform();

	public synchronized int getAction() {
		return action;
	}

	public synchronized void setAction(int code) {
		action = code;
		notify();
	}

	// Ends the worker thread.
	public synchronized void stop() {
		running = false;
		notify();
	}

	public void run() {
		while (true) {
			synchronized (this) {
				while (running && action == 0) {
					try {
						wait();
					} catch (InterruptedException e) {
					}
				}
				if (!running) {
					return;
				}
			}
			perform();
		}
	}

	protected void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0x000000);
		g.drawString(Localizer.text15, getWidth() / 2, getHeight() / 2,
				Graphics.HCENTER | Graphics.BASELINE);
	}
}
