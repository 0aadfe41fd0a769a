import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class ShotTmp extends Phone
{
	static void shot(String name) throws Exception
	{
		Image img = Image.createImage(240, 320);
		synchronized (app) {
			app.paint(img.getGraphics());
		}
		int[] rgb = new int[240 * 320];
		img.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		BufferedImage b = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
		b.setRGB(0, 0, 240, 320, rgb, 0, 240);
		ImageIO.write(b, "png", new File("/tmp/shots/" + name + ".png"));
	}

	@Test
	public void shots() throws Exception
	{
		waitUntil(() -> row() == 0, 3000);
		long day = 86400000L;
		long now = System.currentTimeMillis();
		for (int d = 12; d >= 0; d--) {
			if (d % 4 == 3) continue;
			app.recordGameAt(1, 5 + d % 5, 10, now - d * day);
			if (d % 2 == 0) app.recordGameAt(8, 3 + d % 6, 8, now - d * day);
			if (d % 3 == 0) app.recordGameAt(14, 9 - d % 4, 10, now - d * day);
		}
		synchronized (app) { app.go((byte) 12); }
		for (int t = 0; t < 5; t++) {
			Thread.sleep(300);
			shot("tab" + t);
			press(RIGHT);
		}
	}
}
