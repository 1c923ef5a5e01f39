/*
 * Stand-in for the online game catalogue site (www.worldofspectrum.org: category lists, search,
 * entry pages, downloads, inlays and screens) and for the app's update file
 * (update.syravio.cz/marvin/version.txt), which can't be reached here. It listens on
 * 127.0.0.1:80; the run's hosts file (stubs/hosts) points both host names there. Every answer is
 * built from the request and the data in catalogue.txt beside this file.
 *
 * By hand, from the project root:  java stubs/catalogue/CatalogueServer.java [data file]
 */
package catalogue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class CatalogueServer {
	static class Game {
		String id, name, publisher, year, category, desc;
		String[] files;

		/** The name as the site's file names spell it: letters and digits only */
		String base() {
			return name.replaceAll("[^A-Za-z0-9]", "");
		}

		String letter() {
			char c = Character.toLowerCase(name.charAt(0));
			return c >= 'a' && c <= 'z' ? "" + c : "1";
		}
	}

	final List<Game> games = new ArrayList<>();
	/** The update file's text: version, "\r\n", message. Tests may set other text. */
	public volatile String update;
	/** Answers sent so far */
	public volatile int answered;
	HttpServer server;

	public CatalogueServer(String dataFile) throws IOException {
		for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|", -1);
			if (f[0].equals("update"))
				update = f[1] + "\r\n" + f[2];
			else if (f[0].equals("game")) {
				Game g = new Game();
				g.id = f[1];
				g.name = f[2];
				g.publisher = f[3];
				g.year = f[4];
				g.category = f[5];
				g.desc = f[6];
				g.files = f[7].isEmpty() ? new String[0] : f[7].split(" ");
				games.add(g);
			}
		}
	}

	/** Starts a server on 127.0.0.1:80 with the data in stubs/catalogue/catalogue.txt */
	public static CatalogueServer start() throws IOException {
		return new CatalogueServer("stubs/catalogue/catalogue.txt").listen();
	}

	public CatalogueServer listen() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", this::answer);
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new CatalogueServer(args.length > 0 ? args[0] : "stubs/catalogue/catalogue.txt").listen();
		System.out.println("Catalogue stand-in listening on 127.0.0.1:80");
	}

	void answer(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			Matcher m;
			if (path.equals("/marvin/version.txt") && update != null)
				send(ex, "text/plain; charset=ISO-8859-1", update.getBytes(StandardCharsets.ISO_8859_1));
			else if (path.equals("/infoseekid.cgi") && find(q.get("id")) != null)
				html(ex, entry(find(q.get("id"))));
			else if (path.equals("/infoseek.cgi") && q.containsKey("regexp"))
				html(ex, search(q.get("regexp"), q.containsKey("fast")));
			else if ((m = Pattern.compile("/(games|textadv|education|utilities)/([a-z1])\\.html|/(demos|misc)\\.html")
					.matcher(path)).matches())
				html(ex, list(m.group(1) != null ? m.group(1) : m.group(3), m.group(2)));
			else if ((m = Pattern.compile("/pub/sinclair/.*/(([^/]+)\\.(tap|z80|tzx))\\.zip").matcher(path)).matches()
					&& file(m.group(1) + ".zip") != null)
				send(ex, "application/zip", zip(m.group(1), file(m.group(1) + ".zip"), m.group(3)));
			else if ((m = Pattern.compile("/pics/inlays/.*/([^/]+)\\.jpg").matcher(path)).matches()
					&& byBase(m.group(1)) != null)
				send(ex, "image/jpeg", image(byBase(m.group(1)), 64, 90, BufferedImage.TYPE_INT_RGB, "jpg"));
			else if (path.equals("/showscreen.cgi") && q.containsKey("screen")
					&& (m = Pattern.compile("screens/.*/([^/]+)\\.gif").matcher(q.get("screen"))).matches()
					&& byBase(m.group(1)) != null)
				send(ex, "image/gif", image(byBase(m.group(1)), 256, 192, BufferedImage.TYPE_BYTE_INDEXED, "gif"));
			else
				send(ex, "text/html; charset=ISO-8859-1", page("Not found", "<P>No such page: " + esc(path) + "</P>"), 404);
		} finally {
			ex.close();
			answered++;
		}
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null)
			for (String p : raw.split("&")) {
				int i = p.indexOf('=');
				q.put(URLDecoder.decode(i < 0 ? p : p.substring(0, i), StandardCharsets.ISO_8859_1),
						i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), StandardCharsets.ISO_8859_1));
			}
		return q;
	}

	Game find(String id) {
		for (Game g : games)
			if (g.id.equals(id))
				return g;
		return null;
	}

	Game byBase(String base) {
		for (Game g : games)
			if (g.base().equals(base))
				return g;
		return null;
	}

	Game file(String name) {
		for (Game g : games)
			for (String f : g.files)
				if (f.equals(name))
					return g;
		return null;
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String facts(Game g) {
		return g.year + "  " + esc(g.publisher) + "  " + esc(g.desc);
	}

	/** A page with the site's head and a footer, so lists go on well after their last entry */
	static byte[] page(String title, String body) {
		return ("<HTML><HEAD><TITLE>" + esc(title) + "</TITLE></HEAD>\n<BODY>\n<H2>" + esc(title) + "</H2>\n" + body
				+ "\n<HR>\n<P><FONT SIZE=-1>This archive keeps the software, the inlays and the screens of the"
				+ " ZX Spectrum and its clones. Files are offered with the permission of their copyright holders;"
				+ " corrections and new entries are welcome. Every page of the archive is built from its database"
				+ " each time it is asked for, so lists and entries show the latest state.</FONT></P>\n</BODY></HTML>\n")
				.getBytes(StandardCharsets.ISO_8859_1);
	}

	/** A category's list, one letter's games, or all of them where the category has one page */
	byte[] list(String cat, String letter) {
		StringBuilder b = new StringBuilder("<P>\n");
		for (Game g : games)
			if (g.category.equals(cat) && (letter == null || letter.equals(g.letter())))
				b.append("<A HREF=\"/infoseekid.cgi?id=").append(g.id).append("\">").append(esc(g.name))
						.append("</A> ").append(facts(g)).append("<BR>\n");
		return page(cat + (letter == null ? "" : " - " + letter.toUpperCase()), b + "</P>");
	}

	/** Games whose name matches the expression: the result list, or the entry itself when one
	 * game matches and the list was not asked for ("fast") */
	byte[] search(String regexp, boolean fast) {
		List<Game> found = new ArrayList<>();
		try {
			Pattern p = Pattern.compile(regexp, Pattern.CASE_INSENSITIVE);
			for (Game g : games)
				if (p.matcher(g.name).find())
					found.add(g);
		} catch (RuntimeException e) {
		}
		if (found.size() == 1 && !fast)
			return entry(found.get(0));
		StringBuilder b = new StringBuilder("<TABLE>\n");
		for (Game g : found)
			b.append("<TR><TD><A HREF=\"/infoseek.cgi?regexp=^").append(g.name.replaceAll("[^A-Za-z0-9 ]", "."))
					.append("$\">").append(esc(g.name)).append("</A></TD><TD>").append(g.year).append("</TD><TD>")
					.append(esc(g.publisher)).append("</TD></TR>\n");
		return page("Search: " + regexp, b + "</TABLE>\n<P>" + found.size() + " entries found</P>");
	}

	byte[] entry(Game g) {
		String dir = g.category + "/" + g.letter() + "/";
		StringBuilder b = new StringBuilder("<TABLE>\n<TR><TD COLSPAN=2><FONT SIZE=+1><A HREF=\"/infoseekid.cgi?id=")
				.append(g.id).append("\" TITLE=\"Get direct link to this entry\">").append(esc(g.name))
				.append("</A></FONT></TD></TR>\n<TR><TD>Full title</TD><TD>").append(esc(g.name))
				.append("</TD></TR>\n<TR><TD>Year of release</TD><TD>").append(g.year)
				.append("</TD></TR>\n<TR><TD>Publisher</TD><TD>").append(esc(g.publisher))
				.append("</TD></TR>\n<TR><TD>Description</TD><TD>").append(esc(g.desc)).append("</TD></TR>\n</TABLE>\n");
		if (g.files.length > 0) {
			b.append("<TABLE>\n<TR><TD>Download</TD></TR>\n");
			for (String f : g.files)
				b.append("<TR><TD><A HREF=\"/pub/sinclair/").append(dir).append(f).append("\">").append(f)
						.append("</A></TD></TR>\n");
			b.append("</TABLE>\n<IMG SRC=\"pics/inlays/").append(dir).append(g.base())
					.append(".jpg\">\n<A HREF=\"/showscreen.cgi?screen=screens/load/").append(g.letter()).append("/")
					.append(g.base()).append(".gif\">Loading screen</A>\n");
		}
		return page(g.name, b.toString());
	}

	/** A zip holding one file (e.g. "ManicMiner.tap") of the given kind */
	static byte[] zip(String name, Game g, String kind) throws IOException {
		byte[] tap = tap(g);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		if (kind.equals("z80"))
			data.write(z80(g));
		else if (kind.equals("tzx")) {
			// TZX 1.20: "standard speed data" blocks holding the tape's blocks, 1 s pause after each
			data.write("ZXTape!\u001a\u0001\u0014".getBytes(StandardCharsets.ISO_8859_1));
			for (int i = 0; i < tap.length; i += 2 + (tap[i] & 0xff) + ((tap[i + 1] & 0xff) << 8)) {
				data.write(new byte[] { 0x10, (byte) 0xe8, 0x03 });
				data.write(tap, i, 2 + (tap[i] & 0xff) + ((tap[i + 1] & 0xff) << 8));
			}
		} else
			data.write(tap);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(out)) {
			z.putNextEntry(new ZipEntry(name));
			z.write(data.toByteArray());
		}
		return out.toByteArray();
	}

	/** A tape: header and data block of a BASIC program, 10 PRINT "<name>", that runs at line 10 */
	static byte[] tap(Game g) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		line.write(0xf5); // PRINT
		line.write(("\"" + g.name + "\"").getBytes(StandardCharsets.ISO_8859_1));
		line.write(0x0d);
		byte[] prog = new byte[4 + line.size()];
		prog[1] = 10;
		prog[2] = (byte) line.size();
		prog[3] = (byte) (line.size() >> 8);
		System.arraycopy(line.toByteArray(), 0, prog, 4, line.size());
		byte[] header = new byte[18];
		byte[] title = String.format("%-10.10s", g.name).getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(title, 0, header, 2, 10);
		header[12] = header[16] = (byte) prog.length;
		header[13] = header[17] = (byte) (prog.length >> 8);
		header[14] = 10;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		block(out, header);
		byte[] data = new byte[prog.length + 1];
		data[0] = (byte) 0xff;
		System.arraycopy(prog, 0, data, 1, prog.length);
		block(out, data);
		return out.toByteArray();
	}

	/** One tape block: length word, the bytes (flag first), XOR checksum */
	static void block(ByteArrayOutputStream out, byte[] b) {
		out.write(b.length + 1);
		out.write((b.length + 1) >> 8);
		byte x = 0;
		for (byte c : b)
			x ^= c;
		out.write(b, 0, b.length);
		out.write(x);
	}

	/** A 48k version 1 snapshot, uncompressed: the name at 0x8002 behind a JR $ loop at 0x8000
	 * where PC points, the screen's paper in a colour of the game */
	static byte[] z80(Game g) {
		byte[] s = new byte[30 + 49152];
		s[7] = (byte) 0x80; // PC 0x8000
		s[9] = (byte) 0xff; // SP 0xFF00
		s[12] = 2; // border 1, not compressed
		s[29] = 1; // IM 1
		for (int a = 0x5800; a < 0x5b00; a++)
			s[30 + a - 0x4000] = (byte) ((Integer.parseInt(g.id) % 7 + 1) << 3);
		s[30 + 0x4000] = 0x18;
		s[30 + 0x4001] = (byte) 0xfe;
		byte[] n = g.name.getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(n, 0, s, 30 + 0x4002, n.length);
		return s;
	}

	/** An inlay or screen: the game's colour with bands, as jpg or gif */
	static byte[] image(Game g, int w, int h, int type, String format) throws IOException {
		BufferedImage img = new BufferedImage(w, h, type);
		Graphics2D gr = img.createGraphics();
		gr.setColor(new Color(g.name.hashCode() & 0xffffff));
		gr.fillRect(0, 0, w, h);
		gr.setColor(Color.WHITE);
		for (int y = 0; y < h; y += 16)
			gr.fillRect(0, y, w, 4);
		gr.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		return out.toByteArray();
	}

	static void html(HttpExchange ex, byte[] body) throws IOException {
		send(ex, "text/html; charset=ISO-8859-1", body);
	}

	static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		send(ex, type, body, 200);
	}

	static void send(HttpExchange ex, String type, byte[] body, int status) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(body);
		}
	}
}
