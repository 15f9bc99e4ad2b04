/*
 * Stand-in for the image search server and the picture hosts that PRGrabber, PictureResult and
 * clx.dm.Test reach: a small HTTP server (JDK's com.sun.net.httpserver) over a folder of pictures.
 * /search finds the pictures whose file names hold a phrase of q and answers in the shape of the
 * results page that PRGrabber parses; /thumb/PATH serves a thumbnail scaled down from PATH; any
 * other path serves that file of the folder, answering "Range: bytes=N-" with 206.
 * Usage: java -cp target/classes server.PictureServer [folder] [port]  (stubs/pictures, 80)
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class PictureServer {
	public static final int PAGE_SIZE = 4;
	static final int THUMB_SIZE = 120;
	private static final Pattern PHRASE = Pattern.compile("\"([^\"]+)\"");

	private final File root;
	private final HttpServer http;
	private final Map<String, int[]> sizes = new ConcurrentHashMap<>();
	private final Map<String, byte[]> thumbs = new ConcurrentHashMap<>();

	public PictureServer(File root, int port) throws IOException {
		this.root = root.getCanonicalFile();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", this::handle);
	}

	public void start() {
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		File folder = new File(args.length > 0 ? args[0] : "stubs/pictures");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
		new PictureServer(folder, port).start();
		System.out.println("Serving " + folder + " on port " + port);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.equals("/search")) {
				search(ex);
			} else if (path.startsWith("/thumb/")) {
				File f = file(path.substring("/thumb".length()));
				if (f == null) {
					send(ex, 404, "text/plain", new byte[0], 0);
				} else {
					send(ex, 200, "image/jpeg", thumbnail(f), range(ex));
				}
			} else {
				File f = file(path);
				if (f == null) {
					send(ex, 404, "text/plain", new byte[0], 0);
				} else {
					send(ex, 200, "image/jpeg", Files.readAllBytes(f.toPath()), range(ex));
				}
			}
		} finally {
			ex.close();
		}
	}

	/**
	 * q holds quoted phrases joined by OR; iar:t in tbs keeps tall pictures and iar:w wide ones, as
	 * PRGrabber tells them apart (wide when the width is larger); start pages the results.
	 */
	private void search(HttpExchange ex) throws IOException {
		Map<String, String> params = new HashMap<>();
		for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
			int eq = pair.indexOf('=');
			params.put(eq < 0 ? pair : pair.substring(0, eq),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		List<String> phrases = new ArrayList<>();
		// Only quoted phrases in q are read. A picture matches when a phrase occurs in its file
		// name, with dashes and underscores read as spaces. A real web image search also matches
		// unquoted words and looks beyond file names.
		Matcher m = PHRASE.matcher(params.getOrDefault("q", ""));
		while (m.find()) {
			phrases.add(m.group(1).toLowerCase(Locale.ROOT));
		}
		List<String> tbs = Arrays.asList(params.getOrDefault("tbs", "").split(","));
		boolean tall = tbs.contains("iar:t");
		boolean wide = tbs.contains("iar:w");
		int start = Integer.parseInt(params.getOrDefault("start", "0"));

		Map<String, File> pictures = pictures();
		List<String> found = new ArrayList<>();
		for (String name : pictures.keySet()) {
			String words = new File(name).getName().toLowerCase(Locale.ROOT).replace('-', ' ').replace('_', ' ');
			int[] wh = size(name);
			boolean isWide = wh[0] > wh[1];
			if (phrases.stream().anyMatch(words::contains) && !(tall && isWide) && !(wide && !isWide)) {
				found.add(name);
			}
		}

		String host = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
		StringBuilder page = new StringBuilder("<html><body>\n");
		for (int i = Math.max(start, 0); i < Math.min(start + PAGE_SIZE, found.size()); i++) {
			String name = found.get(i);
			int[] wh = size(name);
			String desc = new File(name).getName().replaceFirst("\\.[^.]*$", "").replace('-', ' ');
			page.append("<a href=\"/imgres?imgurl=").append(host).append(name)
					.append("&amp;w=").append(wh[0]).append("&amp;h=").append(wh[1])
					.append("&amp;sz=").append(pictures.get(name).length() / 1024)
					.append("\"><img src=\"").append(host).append("thumb/").append(name)
					.append("\"></a><font face=arial_sans-serif size=-1>").append(desc).append("<br></font>\n");
		}
		if (start + PAGE_SIZE < found.size()) {
			page.append("<span>Next</span>\n");
		}
		page.append("</body></html>\n");
		send(ex, 200, "text/html", page.toString().getBytes(StandardCharsets.UTF_8), 0);
	}

	/** The folder's pictures by their path inside it, sorted. */
	private Map<String, File> pictures() {
		Map<String, File> all = new TreeMap<>();
		collect(root, all);
		return all;
	}

	private void collect(File dir, Map<String, File> all) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				collect(f, all);
			} else if (f.getName().toLowerCase(Locale.ROOT).matches(".*\\.(jpe?g|png)")) {
				all.put(root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/'), f);
			}
		}
	}

	private int[] size(String name) throws IOException {
		int[] wh = sizes.get(name);
		if (wh == null) {
			BufferedImage img = ImageIO.read(new File(root, name));
			wh = new int[] { img.getWidth(), img.getHeight() };
			sizes.put(name, wh);
		}
		return wh;
	}

	private byte[] thumbnail(File f) throws IOException {
		byte[] data = thumbs.get(f.getPath());
		if (data == null) {
			BufferedImage img = ImageIO.read(f);
			double scale = Math.min(1.0, (double) THUMB_SIZE / Math.max(img.getWidth(), img.getHeight()));
			int w = Math.max(1, (int) (img.getWidth() * scale));
			int h = Math.max(1, (int) (img.getHeight() * scale));
			BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = small.createGraphics();
			g.drawImage(img, 0, 0, w, h, null);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(small, "jpg", out);
			data = out.toByteArray();
			thumbs.put(f.getPath(), data);
		}
		return data;
	}

	/** The folder's file at that URL path, or null outside the folder or missing. */
	private File file(String path) throws IOException {
		File f = new File(root, URLDecoder.decode(path, StandardCharsets.UTF_8)).getCanonicalFile();
		return f.isFile() && f.getPath().startsWith(root.getPath() + File.separator) ? f : null;
	}

	/** N of "Range: bytes=N-", or 0 for the whole body. */
	private static long range(HttpExchange ex) {
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range == null || !range.startsWith("bytes=")) {
			return 0;
		}
		// Only the start N is read: a "bytes=N-M" request still gets everything from N to the end
		// of the body, unlike a standard HTTP server, which stops at M.
		return Long.parseLong(range.substring("bytes=".length(), range.indexOf('-')));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body, long from) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if (status == 200 && ex.getRequestHeaders().containsKey("Range")) {
			if (from >= body.length) {
				ex.sendResponseHeaders(416, -1);
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
			status = 206;
		}
		long length = body.length - from;
		ex.sendResponseHeaders(status, length == 0 ? -1 : length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body, (int) from, (int) length);
		}
	}
}
