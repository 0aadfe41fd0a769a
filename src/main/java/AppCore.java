import javax.microedition.lcdui.Canvas;

/**
 * The canvas at the root of the app: the loop thread, the frame time and the keys. Keys are bit
 * masks: 0x1 up, 0x2 down, 0x4 left, 0x8 right, 0x10 fire, 0x40 left soft key, 0x80 right soft
 * key, digit n 1 << (8 + n), '*' 1 << 18, '#' 1 << 19, clear 1 << 20.
 */
public abstract class AppCore extends Canvas implements Runnable
{
	/** Keys held now. */
	public static int keyState;

	/** Keys pressed since the last frame. */
	private static int keyLatch;

	/** Keys first pressed in this frame. */
	public static int pressedKey;

	/** Milliseconds since the last frame. */
	public static int frameDelta;

	/** Milliseconds a frame takes at the steady rate. */
	public static final int FRAME_TIME = 50;

	private Thread loop;

	public final void start()
	{
		this.loop = new Thread(this);
		this.loop.start();
	}

	public void run()
	{
		long last = System.currentTimeMillis();
		while (Settings.active) {
			long now = System.currentTimeMillis();
			frameDelta = (int) Math.min(now - last, 4 * FRAME_TIME);
			last = now;
			this.frame();
			this.repaint();
			this.serviceRepaints();
			long left = FRAME_TIME - (System.currentTimeMillis() - now);
			try {
				Thread.sleep(left > 1 ? left : 1);
			}
			catch (InterruptedException e) {
			}
		}
	}

	/** One frame: this frame's keys, then the current screen's update. */
	public final synchronized void frame()
	{
		pressedKey = keyLatch;
		keyLatch = 0;
		this.updateScreen();
	}

	/** Runs the current screen for one frame. */
	public abstract void updateScreen();

	protected synchronized void keyPressed(int keyCode)
	{
		int bit = this.keyBit(keyCode);
		keyState |= bit;
		keyLatch |= bit;
	}

	protected synchronized void keyReleased(int keyCode)
	{
		keyState &= ~this.keyBit(keyCode);
	}

	private int keyBit(int keyCode)
	{
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			return 1 << (8 + keyCode - Canvas.KEY_NUM0);
		}
		switch (keyCode) {
			case Canvas.KEY_STAR:
				return 1 << 18;
			case Canvas.KEY_POUND:
				return 1 << 19;
			case -6:
				return 0x40;
			case -7:
				return 0x80;
			case -8:
				return 1 << 20;
		}
		try {
			switch (this.getGameAction(keyCode)) {
				case Canvas.UP:
					return 0x1;
				case Canvas.DOWN:
					return 0x2;
				case Canvas.LEFT:
					return 0x4;
				case Canvas.RIGHT:
					return 0x8;
				case Canvas.FIRE:
					return 0x10;
			}
		}
		catch (IllegalArgumentException e) {
		}
		return 0;
	}
}
