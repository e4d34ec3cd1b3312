/*
 * Build-time data packer: java src/main/packer/ResourcePacker.java <dataDir> <outDir>
 * Reads every *.txt under <dataDir> (sorted by path) and writes <outDir>/res.bin (124 entries),
 * <outDir>/g0.bin (the boot pack) and <outDir>/r<id>.bin (externals), in the formats read by
 * unnamed.ResourceManager (big-endian, no compression).
 *
 * Text format (one resource per block):
 *   # comment: a # starts a comment anywhere on a line (in strings blocks only at the start of a line)
 *   $NAME = value                   a named number, usable later as $NAME (any file sorted after it too)
 *   @<id> <kind> <args> [ext|inline] starts resource <id> (1..123). Kinds:
 *     int W | short W | byte W      table of width W: following lines hold numbers, each line a multiple
 *                                   of W of them (rows = count / W). Types 4 / 3 / 2.
 *     image W H COLOUR...           a W x H PNG filled with COLOUR (0xRRGGBB, or 0xAARRGGBB with alpha); with
 *                                   n colours it is cut into n equal bands from top to bottom (the frames of a
 *                                   one-per-row strip of table 67), band i filled with colour i.
 *     strings                       string blob: lines "<textId> <text>" ("\n" = newline); written as a
 *                                   byte table (w = length <= 32767, h = 1) holding DataOutputStream short count,
 *                                   then count x writeUTF, index = text id, missing ids = "".
 *     midi PROGRAM                  a MIDI file (type 0) with the General MIDI instrument PROGRAM, playing the
 *                                   following note numbers (60 = middle C, 0 = rest) as eighth notes; byte table.
 *     atan N | sine N               short table 1 x N computed: round(atan(i/16)*512/pi),
 *                                   round(1024*sin(i*2pi/1024)).
 *   Placement: default = member of boot pack 0 (/g0.bin, present before res.bin is read);
 *   "inline" = stored in res.bin; "ext" = only in /r<id>.bin (res.bin says 0x80|type).
 *   Number tokens: decimal, negative, 0x hex (may exceed 0x7FFFFFFF), $NAME, 'c' (a char code),
 *   op:param = op | param<<10, op:a:b = op | a<<10 | b<<21 (actions/conditions),
 *   S<row>.<frame> = packed sprite 0x80000000 | frame<<16 | row (rows of sprite table 67).
 * Id 0 is the pack-0 member list, built here. Every id not defined gets an empty byte table (inline).
 */
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import javax.imageio.ImageIO;
import javax.sound.midi.*;

public class ResourcePacker {
	static final int COUNT = 124;
	static final byte[][] payload = new byte[COUNT][]; // type short + data
	static final String[] place = new String[COUNT];
	static final Map<String, Long> names = new HashMap<>();

	public static void main(String[] args) throws Exception {
		Path in = Paths.get(args[0]), out = Paths.get(args[1]);
		List<Path> files;
		try (Stream<Path> s = Files.walk(in)) {
			// Sorted paths fix the order, so a $NAME works in any file sorted after its
			// definition.
			files = s.filter(p -> p.toString().endsWith(".txt")).sorted().collect(Collectors.toList());
		}
		for (Path f : files) parse(f);
		Files.createDirectories(out);
		List<Integer> pack = new ArrayList<>();
		// Pack members are kept in id order. res.bin and g0.bin both start with this list, and
		// g0.bin then holds the payloads in the same order.
		for (int id = 1; id < COUNT; id++) if (payload[id] != null && place[id].equals("pack")) pack.add(id);
		ByteArrayOutputStream ids = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(ids);
		d.writeShort(pack.size());
		for (int id : pack) d.writeShort(id);
		try (DataOutputStream res = open(out.resolve("res.bin")); DataOutputStream g0 = open(out.resolve("g0.bin"))) {
			res.writeShort(COUNT);
			res.writeShort(12);
			res.write(ids.toByteArray());
			g0.write(ids.toByteArray());
			for (int id = 1; id < COUNT; id++) {
				byte[] p = payload[id];
				// An undefined id becomes an empty byte table: type 2, width 0, height 0.
				if (p == null) { res.writeShort(2); res.writeShort(0); res.writeShort(0); continue; }
				switch (place[id]) {
				// res.bin keeps only the 0x40 marker; the payload goes to g0.bin.
				case "pack": res.writeShort(0x40); g0.write(p); break;
				case "inline": res.write(p); break;
				default: // ext
					// p[1] is the low byte of the type short, so an ext int table is marked 0x84.
					res.writeShort(0x80 | p[1]);
					try (DataOutputStream r = open(out.resolve("r" + id + ".bin"))) { r.write(p); }
				}
			}
		}
		System.out.println("ResourcePacker: " + files.size() + " files, " + pack.size() + " pack-0 members -> " + out);
	}

	static DataOutputStream open(Path p) throws IOException {
		return new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(p)));
	}

	static void parse(Path file) throws Exception {
		List<String> lines = Files.readAllLines(file);
		int i = 0;
		while (i < lines.size()) {
			String where = file + ":" + (i + 1);
			String line = strip(lines.get(i++));
			if (line.isEmpty()) continue;
			try {
				if (isName(line)) {
					String[] kv = line.substring(1).split("=", 2);
					// A later definition of the same name replaces the earlier one for the lines
					// after it.
					names.put(kv[0].trim(), num(kv[1].trim()));
					continue;
				}
				if (!line.startsWith("@")) throw new IllegalArgumentException("expected @<id>: " + line);
				String[] h = line.substring(1).trim().split("\\s+");
				int id = (int) num(h[0]);
				if (id <= 0 || id >= COUNT) throw new IllegalArgumentException("id out of 1..123: " + id);
				if (payload[id] != null) throw new IllegalArgumentException("id defined twice: " + id);
				String kind = h[1], last = h[h.length - 1];
				// Placement is the last header word; any other word means pack 0.
				place[id] = last.equals("ext") || last.equals("inline") ? last : "pack";
				List<String> body = new ArrayList<>();
				// A block ends at the next @ header or $NAME = line. Its lines pass on raw, so
				// strings blocks keep their '#'.
				while (i < lines.size() && !strip(lines.get(i)).startsWith("@") && !isName(strip(lines.get(i)))) {
					body.add(lines.get(i++));
				}
				payload[id] = build(kind, h, body);
			} catch (Exception e) {
				throw new IllegalArgumentException(where + ": " + e.getMessage(), e);
			}
		}
	}

	static boolean isName(String line) {
		return line.startsWith("$") && line.contains("=");
	}

	static String strip(String s) {
		int c = s.indexOf('#');
		return (c >= 0 ? s.substring(0, c) : s).trim();
	}

	static byte[] build(String kind, String[] h, List<String> body) throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bo);
		switch (kind) {
		case "int": case "short": case "byte": {
			int w = (int) num(h[2]);
			List<Long> v = new ArrayList<>();
			for (String l : body) {
				String s = strip(l);
				if (s.isEmpty()) continue;
				String[] t = s.split("\\s+");
				// Each line must hold whole rows.
				if (t.length % w != 0) throw new IllegalArgumentException("row of " + t.length + " values, width " + w + ": " + s);
				for (String x : t) v.add(num(x));
			}
			int type = kind.equals("int") ? 4 : kind.equals("short") ? 3 : 2;
			check(w, 1, 32767); check(v.size() / w, 0, 32767);
			o.writeShort(type); o.writeShort(w); o.writeShort(v.size() / w);
			for (long x : v) {
				// Shorts accept -32768..65535 and bytes -128..255, so unsigned values fit. Ints
				// keep their low 32 bits, so 0xFFFFFFFF writes -1.
				if (type == 4) o.writeInt((int) x);
				else if (type == 3) { check(x, -32768, 65535); o.writeShort((int) x); }
				else { check(x, -128, 255); o.writeByte((int) x); }
			}
			break;
		}
		case "image": {
			int w = (int) num(h[2]), ht = (int) num(h[3]);
			// Colours are the header words after W and H, less a trailing placement word: "@5
			// image 8 8 0xff0000 ext" has one colour.
			int n = h.length - (place[(int) num(h[0])].equals("pack") ? 4 : 5);
			long[] c = new long[n];
			boolean alpha = false;
			for (int k = 0; k < n; k++) {
				c[k] = num(h[4 + k]);
				// Alpha is used when any colour has bits above 24 or is negative.
				alpha |= c[k] > 0xFFFFFFL || c[k] < 0;
				if (c[k] >= 0 && c[k] <= 0xFFFFFFL) c[k] |= 0xFF000000L; // plain RGB is opaque
			}
			BufferedImage img = new BufferedImage(w, ht, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
			// Row y takes band y*n/ht: with 12 rows and 3 colours, the bands are rows 0-3, 4-7 and
			// 8-11.
			for (int y = 0; y < ht; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, (int) c[y * n / ht]);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(img, "png", png);
			// Image layout: type 1, an int byte count, then the PNG bytes.
			o.writeShort(1); o.writeInt(png.size()); o.write(png.toByteArray());
			break;
		}
		case "strings": {
			TreeMap<Integer, String> texts = new TreeMap<>();
			for (String l : body) {
				String s = l.trim();
				// In strings blocks '#' starts a comment only at the start of a line, so texts may
				// contain it.
				if (s.isEmpty() || s.startsWith("#")) continue;
				String[] kv = s.split("\\s+", 2);
				int tid = (int) num(kv[0]);
				if (texts.put(tid, kv.length > 1 ? kv[1].replace("\\n", "\n") : "") != null) throw new IllegalArgumentException("text id twice: " + tid);
			}
			ByteArrayOutputStream sb = new ByteArrayOutputStream();
			DataOutputStream so = new DataOutputStream(sb);
			// The count is the highest id + 1: ids 0 and 2 give three texts with "" in between.
			int n = texts.isEmpty() ? 0 : texts.lastKey() + 1;
			so.writeShort(n);
			for (int t = 0; t < n; t++) so.writeUTF(texts.getOrDefault(t, ""));
			// The whole blob must fit a byte-table width of 32767.
			check(sb.size(), 0, 32767);
			o.writeShort(2); o.writeShort(sb.size()); o.writeShort(1); o.write(sb.toByteArray());
			break;
		}
		case "atan": case "sine": {
			int n = (int) num(h[2]);
			o.writeShort(3); o.writeShort(1); o.writeShort(n);
			for (int k = 0; k < n; k++) {
				// atan steps by 1/16. sine uses 1024 steps a turn whatever N is, so entry 256 is
				// 1024.
				double v = kind.equals("atan") ? Math.atan(k / 16.0) * 512 / Math.PI : 1024 * Math.sin(k * 2 * Math.PI / 1024);
				o.writeShort((int) Math.round(v));
			}
			break;
		}
		case "midi": {
			// With 4 ticks a quarter note, 2 ticks make an eighth; a rest also advances 2 ticks.
			Sequence seq = new Sequence(Sequence.PPQ, 4);
			Track tr = seq.createTrack();
			tr.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, (int) num(h[2]), 0), 0));
			long tick = 0;
			for (String l : body) {
				String s = strip(l);
				if (s.isEmpty()) continue;
				for (String n : s.split("\\s+")) {
					int note = (int) num(n);
					if (note > 0) {
						tr.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, note, 96), tick));
						tr.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, note, 0), tick + 2));
					}
					tick += 2;
				}
			}
			ByteArrayOutputStream mid = new ByteArrayOutputStream();
			MidiSystem.write(seq, 0, mid);
			o.writeShort(2); o.writeShort(mid.size()); o.writeShort(1); o.write(mid.toByteArray());
			break;
		}
		default: throw new IllegalArgumentException("unknown kind " + kind);
		}
		return bo.toByteArray();
	}

	static void check(long x, long lo, long hi) {
		if (x < lo || x > hi) throw new IllegalArgumentException("value " + x + " out of range");
	}

	static long num(String t) {
		if (t.startsWith("$")) {
			Long v = names.get(t.substring(1));
			if (v == null) throw new IllegalArgumentException("undefined name " + t);
			return v;
		}
		// Order matters: names, then 'c', then S<row>.<frame>, then colon forms, then plain
		// numbers. The parts of S and colon forms may themselves be names.
		if (t.length() == 3 && t.charAt(0) == '\'' && t.charAt(2) == '\'') return t.charAt(1);
		if (t.startsWith("S") && t.contains(".")) {
			String[] rf = t.substring(1).split("\\.");
			// The (int) cast leaves the value negative: S2.3 is 0x80030002, which fits int tables
			// but fails the short and byte range checks.
			return (int) (0x80000000L | num(rf[1]) << 16 | num(rf[0]));
		}
		if (t.contains(":")) {
			String[] p = t.split(":");
			// 3:5 gives 3 | 5 << 10 = 5123, and 3:5:2 adds 2 << 21 for 4199427.
			long v = num(p[0]) | num(p[1]) << 10;
			return (int) (p.length > 2 ? v | num(p[2]) << 21 : v);
		}
		boolean neg = t.startsWith("-");
		String u = neg ? t.substring(1) : t;
		// Hex goes through Long, so values above 0x7FFFFFFF parse; a leading "-" applies to hex
		// too.
		long v = u.startsWith("0x") || u.startsWith("0X") ? Long.parseLong(u.substring(2), 16) : Long.parseLong(u);
		return neg ? -v : v;
	}
}
