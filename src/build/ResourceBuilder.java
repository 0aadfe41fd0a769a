/*
 * Build step: turns the plain-text sources under src/main/res into the resource map, the packs and
 * the loose records that CanvasBase reads, with flat-colour placeholder art and bitmap font strips
 * drawn from an installed font. Run by Maven as: java ResourceBuilder.java <res dir> <out dir>.
 *
 * Record layouts (read by the game's classes):
 *   strings   record 0: u16 count, then count UTF strings, index = string id (ResourceStrings)
 *   image     PNG bytes (GameCanvas)
 *   skin      u8 frames, frames x (s16 x, y, w, h), then the PNG that holds them (Skin)
 *   font      image record: PNG strip of glyphs; widths record: u8 first char, u8 count,
 *             u8 line height, count x u8 width (Font); third record: u8 letter spacing
 *   table     s16 rows, s16 columns, then rows x columns s32 (BarRenderer.loadArray)
 *   menu      the layout SequencePlayer.load reads: row table then entry table
 *   sound     a short silent WAV
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

public class ResourceBuilder {

	private final Map<Integer, byte[]> records = new TreeMap<>();
	private final Map<Integer, List<Integer>> packs = new TreeMap<>();

	public static void main(String[] args) throws Exception {
		ResourceBuilder b = new ResourceBuilder();
		File res = new File(args[0]);
		File out = new File(args[1]);
		out.mkdirs();
		b.strings(new File(res, "strings"));
		b.tables(new File(res, "tables"));
		b.menus(new File(res, "menus"));
		for (String[] f : lines(new File(res, "images.txt"))) {
			b.put(f[0], png(image(Integer.parseInt(f[1]), Integer.parseInt(f[2]), color(f[3]))));
		}
		for (String[] f : lines(new File(res, "skins.txt"))) {
			b.put(f[0], skin(f));
		}
		for (String[] f : lines(new File(res, "fonts.txt"))) {
			b.font(f);
		}
		for (String[] f : lines(new File(res, "sounds.txt"))) {
			for (int id = Integer.parseInt(f[0]); id <= Integer.parseInt(f[f.length - 1]); id++) {
				b.records.put(id, silence());
			}
		}
		for (String[] f : lines(new File(res, "packs.txt"))) {
			List<Integer> ids = new ArrayList<>();
			for (int i = 1; i < f.length; i++) {
				ids.add(Integer.parseInt(f[i]));
			}
			b.packs.put(Integer.parseInt(f[0]), ids);
		}
		b.write(out);
	}

	private void put(String id, byte[] data) {
		records.put(Integer.parseInt(id), data);
	}

	/** Non-empty lines not starting with '#', split on white space. */
	static List<String[]> lines(File f) throws IOException {
		List<String[]> l = new ArrayList<>();
		if (f.exists()) {
			for (String s : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
				s = s.trim();
				if (!s.isEmpty() && !s.startsWith("#")) {
					l.add(s.split("\\s+"));
				}
			}
		}
		return l;
	}

	static File[] files(File dir) {
		File[] fs = dir.listFiles();
		if (fs == null) {
			return new File[0];
		}
		java.util.Arrays.sort(fs);
		return fs;
	}

	/** rrggbb, or aarrggbb for a see-through colour. */
	static int color(String s) {
		return s.length() == 8 ? (int) Long.parseLong(s, 16) : 0xFF000000 | Integer.parseInt(s, 16);
	}

	/** strings/*.txt: "id<TAB>text", \n for a line break. */
	void strings(File dir) throws IOException {
		TreeMap<Integer, String> m = new TreeMap<>();
		for (File f : files(dir)) {
			for (String s : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
				int tab = s.indexOf('\t');
				if (s.startsWith("#") || tab < 0) {
					continue;
				}
				m.put(Integer.parseInt(s.substring(0, tab).trim()), s.substring(tab + 1).replace("\\n", "\n"));
			}
		}
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bout);
		int count = m.isEmpty() ? 0 : m.lastKey() + 1;
		out.writeShort(count);
		for (int i = 0; i < count; i++) {
			out.writeUTF(m.getOrDefault(i, ""));
		}
		records.put(0, bout.toByteArray());
	}

	/** tables/<id>.txt: one row a line, numbers split by white space or commas. */
	void tables(File dir) throws IOException {
		for (File f : files(dir)) {
			List<int[]> rows = new ArrayList<>();
			for (String[] l : lines(f)) {
				String[] v = String.join(" ", l).split("[\\s,]+");
				int[] row = new int[v.length];
				for (int i = 0; i < v.length; i++) {
					row[i] = Integer.parseInt(v[i]);
				}
				rows.add(row);
			}
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bout);
			out.writeShort(rows.size());
			out.writeShort(rows.isEmpty() ? 0 : rows.get(0).length);
			for (int[] row : rows) {
				for (int v : row) {
					out.writeInt(v);
				}
			}
			records.put(Integer.parseInt(f.getName().replace(".txt", "")), bout.toByteArray());
		}
	}

	/**
	 * menus/<id>.txt: "row <id> <header string id or -1>" opens a row; each line under it is an
	 * entry "<code> <kind> <target> <string id>" (kind 1 enters row target, kind 0 runs code).
	 */
	void menus(File dir) throws IOException {
		for (File f : files(dir)) {
			List<int[]> rows = new ArrayList<>();
			List<int[]> entries = new ArrayList<>();
			int[] row = null;
			for (String[] l : lines(f)) {
				if (l[0].equals("row")) {
					row = new int[] {Integer.parseInt(l[1]), 0, 0, Integer.parseInt(l[2])};
					rows.add(row);
				}
				else {
					row[2]++;
					entries.add(new int[] {Integer.parseInt(l[0]), row[0], Integer.parseInt(l[1]), Integer.parseInt(l[2]), Integer.parseInt(l[3])});
				}
			}
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bout);
			int start = 0;
			out.writeByte(0);
			out.writeInt(rows.size() * 4);
			for (int[] r : rows) {
				r[1] = start;
				start += r[2];
				for (int v : r) {
					out.writeInt(v);
				}
			}
			out.writeByte(0);
			out.writeInt(entries.size() * 5);
			for (int[] e : entries) {
				for (int v : e) {
					out.writeInt(v);
				}
			}
			records.put(Integer.parseInt(f.getName().replace(".txt", "")), bout.toByteArray());
		}
	}

	static BufferedImage image(int w, int h, int rgb) {
		BufferedImage img = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		g.dispose();
		return img;
	}

	static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bout);
		return bout.toByteArray();
	}

	/**
	 * skins.txt: "<id> <rrggbb> <w>x<h>[*n][:rrggbb][+x,y,w,h,rrggbb] ..." gives frames side by
	 * side, each a flat rectangle (with a darker edge when wider than 16, so that small tiles join),
	 * in the skin's colour or the frame's own, with an optional mark: a rectangle drawn on it.
	 */
	static byte[] skin(String[] f) throws IOException {
		List<int[]> frames = new ArrayList<>();
		int x = 0, h = 1;
		for (int i = 2; i < f.length; i++) {
			String[] m = f[i].split("\\+");
			String[] c = m[0].split(":");
			String[] p = c[0].split("\\*");
			String[] wh = p[0].split("x");
			String[] mark = m.length > 1 ? m[1].split(",") : new String[] {"0", "0", "0", "0", "0"};
			for (int n = p.length > 1 ? Integer.parseInt(p[1]) : 1; n > 0; n--) {
				int[] r = {x, 0, Integer.parseInt(wh[0]), Integer.parseInt(wh[1]), color(c.length > 1 ? c[1] : f[1]),
					Integer.parseInt(mark[0]), Integer.parseInt(mark[1]), Integer.parseInt(mark[2]), Integer.parseInt(mark[3]), color(mark[4])};
				frames.add(r);
				x += r[2];
				h = Math.max(h, r[3]);
			}
		}
		BufferedImage img = new BufferedImage(Math.max(x, 1), h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		for (int[] r : frames) {
			Color c = new Color(r[4], true);
			g.setColor(c);
			g.fillRect(r[0], r[1], r[2], r[3]);
			if (r[2] > 16) {
				g.setColor(c.darker());
				g.drawRect(r[0], r[1], r[2] - 1, r[3] - 1);
			}
			g.setColor(new Color(r[9], true));
			g.fillRect(r[0] + r[5], r[1] + r[6], r[7], r[8]);
		}
		g.dispose();
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bout);
		out.writeByte(frames.size());
		for (int[] r : frames) {
			for (int i = 0; i < 4; i++) {
				out.writeShort(r[i]);
			}
		}
		out.write(png(img));
		return bout.toByteArray();
	}

	/** fonts.txt: "<image id> <widths id> <size> <rrggbb> [bold] [<third id> <spacing>]". */
	void font(String[] f) throws IOException {
		int size = Integer.parseInt(f[2]);
		boolean bold = f.length > 4 && f[4].equals("bold");
		java.awt.Font awt = new java.awt.Font("DejaVu Sans", bold ? java.awt.Font.BOLD : java.awt.Font.PLAIN, size);
		BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		java.awt.FontMetrics fm = probe.createGraphics().getFontMetrics(awt);
		int first = 32, count = 224;
		int height = fm.getHeight();
		int[] widths = new int[count];
		int total = 0;
		for (int i = 0; i < count; i++) {
			widths[i] = Math.min(255, fm.charWidth((char) (first + i)));
			total += widths[i];
		}
		BufferedImage img = new BufferedImage(total, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setFont(awt);
		g.setColor(new Color(color(f[3])));
		int x = 0;
		for (int i = 0; i < count; i++) {
			g.drawString(String.valueOf((char) (first + i)), x, fm.getAscent());
			x += widths[i];
		}
		g.dispose();
		records.put(Integer.parseInt(f[0]), png(img));
		byte[] w = new byte[3 + count];
		w[0] = (byte) first;
		w[1] = (byte) count;
		w[2] = (byte) height;
		for (int i = 0; i < count; i++) {
			w[3 + i] = (byte) widths[i];
		}
		records.put(Integer.parseInt(f[1]), w);
		int third = bold ? 5 : 4;
		if (f.length > third + 1) {
			records.put(Integer.parseInt(f[third]), new byte[] {(byte) Integer.parseInt(f[third + 1])});
		}
	}

	static byte[] silence() throws IOException {
		int samples = 800;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bout);
		out.writeBytes("RIFF");
		out.writeInt(Integer.reverseBytes(36 + samples));
		out.writeBytes("WAVEfmt ");
		out.writeInt(Integer.reverseBytes(16));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeInt(Integer.reverseBytes(8000));
		out.writeInt(Integer.reverseBytes(8000));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeShort(Short.reverseBytes((short) 8));
		out.writeBytes("data");
		out.writeInt(Integer.reverseBytes(samples));
		for (int i = 0; i < samples; i++) {
			out.writeByte(128);
		}
		return bout.toByteArray();
	}

	/**
	 * resmap: u8 pack count, u8 entry count, s32 record count, 10 name bytes, entry rows, record
	 * rows (9 bytes each: signed pack or entry byte, s32 offset, s32 length), u8 key count 0, u8
	 * sub-index count 0. Entry e is pack file pk<e>, whole; records outside a pack are ur<id>.
	 */
	void write(File out) throws IOException {
		int entryCount = packs.isEmpty() ? 0 : ((TreeMap<Integer, List<Integer>>) packs).lastKey() + 1;
		int recordCount = ((TreeMap<Integer, byte[]>) records).lastKey() + 1;
		byte[][] rows = new byte[recordCount][];
		byte[][] entryRows = new byte[entryCount][];
		for (int e = 0; e < entryCount; e++) {
			List<Integer> ids = packs.get(e);
			ByteArrayOutputStream pack = new ByteArrayOutputStream();
			if (ids != null) {
				for (int id : ids) {
					byte[] data = records.get(id);
					if (data == null) {
						throw new IOException("pack " + e + " names record " + id + ", which has no source");
					}
					rows[id] = row(e, pack.size(), data.length);
					pack.write(data);
				}
				Files.write(new File(out, "pk" + e).toPath(), pack.toByteArray());
			}
			entryRows[e] = ids == null ? row(-1, 0, 0) : row(e, 0, pack.size());
		}
		for (int id = 0; id < recordCount; id++) {
			if (rows[id] == null) {
				byte[] data = records.get(id);
				rows[id] = row(-1, 0, data == null ? 0 : data.length);
				if (data != null) {
					Files.write(new File(out, "ur" + id).toPath(), data);
				}
			}
		}
		try (FileOutputStream map = new FileOutputStream(new File(out, "resmap"))) {
			DataOutputStream d = new DataOutputStream(map);
			d.writeByte(entryCount);
			d.writeByte(entryCount);
			d.writeInt(recordCount);
			d.write(new byte[10]);
			for (byte[] r : entryRows) {
				d.write(r);
			}
			for (byte[] r : rows) {
				d.write(r);
			}
			d.writeByte(0);
			d.writeByte(0);
		}
	}

	static byte[] row(int b, int offset, int length) {
		byte[] r = new byte[9];
		r[0] = (byte) b;
		for (int i = 0; i < 4; i++) {
			r[1 + i] = (byte) (offset >> (24 - 8 * i));
			r[5 + i] = (byte) (length >> (24 - 8 * i));
		}
		return r;
	}
}
