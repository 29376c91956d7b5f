// Stand-in for the catalogue relay service, which can't be had: a small HTTP/1.1 server on
// 127.0.0.1:80 that builds every answer from the data in stubs/relay (pages.txt, images, files)
// and from the request, as the app's code sends and reads it. Run alone with its main, or started
// in the same JVM by the tests and the start command.
package relay;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class RelayServer implements Runnable
{
	static final File C_DIR = new File("stubs/relay");
	private static RelayServer sServer;

	/** A screen of the service: its headers in order and its rows. */
	static class Page
	{
		final LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
		final List<String> rows = new ArrayList<String>();
		String status;
	}

	private final ServerSocket mSocket;
	private final Map<String, Page> mPages;
	private final Map<String, String> mCenters = new ConcurrentHashMap<String, String>();
	private final Map<String, List<byte[]>> mUploads = new ConcurrentHashMap<String, List<byte[]>>();

	private RelayServer(ServerSocket socket) throws IOException
	{
		mSocket = socket;
		mPages = readPages(new File(C_DIR, "data/pages.txt"));
	}

	/**
	 * Starts the server once per JVM; a port already taken by it is left as it is.
	 */
	public static synchronized void start() throws IOException
	{
		if (sServer != null)
			return;
		try
		{
			sServer = new RelayServer(new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1")));
		}
		catch (BindException e)
		{
			return;
		}
		Thread t = new Thread(sServer, "relay");
		t.setDaemon(true);
		t.start();
	}

	public static void main(String[] args) throws Exception
	{
		sServer = new RelayServer(new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1")));
		System.out.println("relay stand-in on 127.0.0.1:80");
		sServer.run();
	}

	static Map<String, Page> readPages(File f) throws IOException
	{
		Map<String, Page> pages = new HashMap<String, Page>();
		Page page = null;
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
		{
			if (line.startsWith("#") || line.trim().isEmpty())
				continue;
			if (line.startsWith("page "))
				pages.put(line.substring(5).trim(), page = new Page());
			else if (line.startsWith("row "))
				page.rows.add(line.substring(4));
			else if (line.startsWith("status "))
				page.status = line.substring(7).trim();
			else
				page.headers.put(line.substring(0, line.indexOf(':')), line.substring(line.indexOf(':') + 1).trim());
		}
		return pages;
	}

	public void run()
	{
		while (true)
		{
			try
			{
				final Socket s = mSocket.accept();
				Thread t = new Thread()
				{
					public void run()
					{
						serve(s);
					}
				};
				t.setDaemon(true);
				t.start();
			}
			catch (IOException e)
			{
				return;
			}
		}
	}

	/** One connection: requests answered in turn while the client keeps it open. */
	private void serve(Socket s)
	{
		try
		{
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			while (true)
			{
				String requestLine = readLine(in);
				if (requestLine == null)
					break;
				if (requestLine.isEmpty())
					continue;
				Map<String, String> headers = new HashMap<String, String>();
				String h;
				while ((h = readLine(in)) != null && !h.isEmpty())
				{
					int ix = h.indexOf(':');
					if (ix > 0)
						headers.put(h.substring(0, ix).trim().toLowerCase(), h.substring(ix + 1).trim());
				}
				int len = headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0;
				byte[] body = in.readNBytes(len);
				String[] parts = requestLine.split(" ");
				Answer a = answer(parts[0], parts[1], headers, body);
				out.write(a.bytes());
				out.flush();
			}
		}
		catch (Exception e)
		{
		}
		try
		{
			s.close();
		}
		catch (IOException e)
		{
		}
	}

	private static String readLine(InputStream in) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != -1 && c != '\n')
		{
			if (c != '\r')
				sb.append((char)c);
		}
		return (c == -1 && sb.length() == 0) ? null : sb.toString();
	}

	/** An answer: status, headers and body. */
	static class Answer
	{
		String status = "200 OK";
		final LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
		byte[] body = new byte[0];

		Answer text(String s)
		{
			headers.put("Content-Type", "text/plain; charset=utf-8");
			body = s.getBytes(StandardCharsets.UTF_8);
			return this;
		}

		byte[] bytes()
		{
			StringBuilder sb = new StringBuilder("HTTP/1.1 " + status + "\r\n");
			for (Map.Entry<String, String> e : headers.entrySet())
				sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
			sb.append("Content-Length: ").append(body.length).append("\r\n\r\n");
			byte[] head = sb.toString().getBytes(StandardCharsets.UTF_8);
			byte[] all = new byte[head.length + body.length];
			System.arraycopy(head, 0, all, 0, head.length);
			System.arraycopy(body, 0, all, head.length, body.length);
			return all;
		}
	}

	private static Answer notFound(String what)
	{
		Answer a = new Answer().text("Not found: " + what);
		a.status = "404 Not Found";
		return a;
	}

	Answer answer(String method, String target, Map<String, String> headers, byte[] body) throws IOException
	{
		String path = target.indexOf('?') == -1 ? target : target.substring(0, target.indexOf('?'));
		Map<String, String> query = form(target.indexOf('?') == -1 ? "" : target.substring(target.indexOf('?') + 1));
		String guid = headers.containsKey("guid") ? headers.get("guid") : "";
		String host = headers.containsKey("host") ? headers.get("host") : "";
		logUsage(guid, headers);
		if (path.equals("/mlogin"))
			return new Answer();
		if (path.equals("/service/register/"))
			return new Answer().text("guid=" + UUID.randomUUID());
		if (path.equals("/umenu"))
			return screen(query.get("u"), null, null, guid);
		if (path.equals("/wwu"))
			return screen(query.get("u"), utf8(query.get("c")), null, guid);
		if (path.startsWith("/link/"))
			return new Answer().text("c=http://" + host + "/i/" + path.substring("/link/".length()) + "/");
		if (path.equals("/curl"))
			return curl(query.get("u"), guid);
		if (path.equals("/service/convert/batch.pl") && method.equals("POST"))
			return batch(form(new String(body, StandardCharsets.ISO_8859_1)).get("img"));
		if (path.equals("/service/photo/") && method.equals("POST"))
			return photo(headers.get("content-type"), body, host);
		if (path.startsWith("/files/"))
			return file(new File(C_DIR, "files/" + new File(path).getName()), "application/octet-stream");
		if (path.startsWith("/i/"))
			return html(path, query.get("uid"));
		return file(new File(C_DIR, "images/" + new File(path).getName()), "image/png");
	}

	/**
	 * Keeps the usage lines the app sends with a request ("B-Log-N" headers) in the service's
	 * usage log, target/relay-usage.log, one "GUID line" a line.
	 */
	private static synchronized void logUsage(String guid, Map<String, String> headers) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 1; headers.containsKey("b-log-" + i); i++)
			sb.append(guid).append(' ').append(headers.get("b-log-" + i)).append('\n');
		if (sb.length() > 0)
			Files.write(new File("target/relay-usage.log").toPath(), sb.toString().getBytes(StandardCharsets.UTF_8),
				java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
	}

	/** Decodes a query or form body the way the app encodes it: bytes, one per char. */
	static Map<String, String> form(String s)
	{
		Map<String, String> m = new HashMap<String, String>();
		for (String kv : s.split("&"))
		{
			int ix = kv.indexOf('=');
			if (ix > 0)
				m.put(kv.substring(0, ix), URLDecoder.decode(kv.substring(ix + 1), StandardCharsets.ISO_8859_1));
		}
		return m;
	}

	/** The text the app sent as UTF-8 bytes, one byte per char. */
	static String utf8(String s)
	{
		return s == null ? null : new String(s.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
	}

	private Answer file(File f, String type) throws IOException
	{
		if (!f.isFile())
			return notFound(f.getName());
		Answer a = new Answer();
		a.headers.put("Content-Type", f.getName().endsWith(".pdf") ? "application/pdf" : type);
		a.body = Files.readAllBytes(f.toPath());
		return a;
	}

	/**
	 * A page as a screen. The keys come after '@' in its address (or as the typed text of a
	 * smart-prefix request); only the rows that match them, or that hold the code in a column,
	 * are sent; when no row matches the keys, one row that says so. A page with a status is
	 * answered with it and its headers alone.
	 */
	Answer screen(String url, String typed, String code, String guid)
	{
		String keys = typed;
		if (url.indexOf('@') != -1)
		{
			if (keys == null)
				keys = utf8(URLDecoder.decode(url.substring(url.indexOf('@') + 1), StandardCharsets.ISO_8859_1));
			url = url.substring(0, url.indexOf('@'));
		}
		URI uri = URI.create(url);
		Page page = mPages.get(uri.getPath());
		if (page == null)
			return notFound(uri.getPath());
		List<String> rows = page.rows;
		if (uri.getPath().equals("/i/Photos/"))
			rows = photoRows(form(uri.getRawQuery() == null ? "" : uri.getRawQuery()).get("uid"));
		Answer a = new Answer();
		if (page.status != null)
		{
			a.status = page.status;
			a.headers.putAll(page.headers);
			return a;
		}
		a.headers.put("Content-Type", "text/plain; charset=utf-8");
		a.headers.put("List", "On");
		a.headers.putAll(page.headers);
		if (mCenters.containsKey(guid))
			a.headers.put("B-Search-Center", mCenters.get(guid) + ";Search centre");
		StringBuilder sb = new StringBuilder();
		for (String row : rows)
		{
			if (matches(row, keys) && (code == null || java.util.Arrays.asList(row.split("\t")).contains(code)))
				sb.append(row).append('\n');
		}
		if (sb.length() == 0 && keys != null && !keys.trim().isEmpty())
			sb.append("Nothing matches ").append(keys.trim()).append('\n');
		a.body = sb.toString().getBytes(StandardCharsets.UTF_8);
		return a;
	}

	/**
	 * Smart prefix: each typed word must begin a word of the row's text.
	 */
	static boolean matches(String row, String keys)
	{
		if (keys == null || keys.trim().isEmpty())
			return true;
		String[] words = row.split("\t")[0].toLowerCase().split("[^\\p{L}\\p{N}]+");
		for (String key : keys.toLowerCase().trim().split("\\s+"))
		{
			boolean found = false;
			for (String w : words)
				found |= w.startsWith(key);
			if (!found)
				return false;
		}
		return true;
	}

	/**
	 * What an in-app link leads to: a page of the service, or a service call.
	 */
	Answer curl(String url, String guid)
	{
		URI uri = URI.create(url);
		Map<String, String> q = form(uri.getRawQuery() == null ? "" : uri.getRawQuery());
		if (uri.getPath().startsWith("/i/"))
			return screen(url, null, null, guid);
		if (uri.getPath().equals("/service/set/") && "MapCenter".equals(q.get("name")) && q.containsKey("latlon"))
		{
			mCenters.put(guid, q.get("latlon"));
			return new Answer().text("Search centre set to " + q.get("latlon"));
		}
		if (uri.getPath().equals("/service/lookup/") && q.containsKey("BSCANDATA"))
			return screen("http://" + uri.getHost() + "/i/Catalog/", null, utf8(q.get("BSCANDATA")), guid);
		if (uri.getPath().equals("/service/hold/") && q.containsKey("title"))
		{
			String title = utf8(q.get("title")).split("\\|")[0];
			Answer a = new Answer().text("Hold placed: " + title);
			a.headers.put("B-Action", "refresh");
			return a;
		}
		return notFound(uri.getPath());
	}

	/**
	 * The batch image service: each "-geometry WxH/address" line gives that image scaled to W x H,
	 * or a redirect to the same image sent already under another line.
	 */
	Answer batch(String lines) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		Map<String, String> sent = new HashMap<String, String>();
		for (String line : lines == null ? new String[0] : lines.split("[\r\n]+"))
		{
			line = line.trim();
			if (!line.startsWith("-geometry ") || line.indexOf('/') == -1)
				continue;
			String size = line.substring("-geometry ".length(), line.indexOf('/'));
			String address = line.substring(line.indexOf('/') + 1);
			File f = new File(C_DIR, "images/" + new File(URI.create(address).getPath()).getName());
			String key = f.getName() + " " + size;
			if (sent.containsKey(key))
			{
				sb.append("<hr>").append(line).append("\n<a href=\"").append(sent.get(key)).append("\">redirect</a>\n");
				continue;
			}
			String[] wh = size.split("x");
			if (!f.isFile() || wh.length != 2)
				continue;
			BufferedImage src = ImageIO.read(f);
			BufferedImage dst = new BufferedImage(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = dst.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(src, 0, 0, dst.getWidth(), dst.getHeight(), null);
			g.dispose();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(dst, "png", png);
			sb.append("<hr>").append(line).append("\n<img src=\"data:;base64,\n")
				.append(Base64.getMimeEncoder().encodeToString(png.toByteArray())).append("\n\">\n");
			sent.put(key, line);
		}
		Answer a = new Answer();
		a.headers.put("Content-Type", "text/html");
		a.body = sb.toString().getBytes(StandardCharsets.ISO_8859_1);
		return a;
	}

	/**
	 * A photo upload (multipart: uid, pin, kind, photo): stored for the user; the answer is the
	 * address of the page that lists the user's photos.
	 */
	Answer photo(String contentType, byte[] body, String host)
	{
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
		String all = new String(body, StandardCharsets.ISO_8859_1);
		Map<String, String> fields = new HashMap<String, String>();
		for (String part : all.split(java.util.regex.Pattern.quote(boundary)))
		{
			int ixName = part.indexOf("name=\"");
			int ixBody = part.indexOf("\r\n\r\n");
			if (ixName == -1 || ixBody == -1 || !part.endsWith("\r\n"))
				continue;
			String name = part.substring(ixName + 6, part.indexOf('"', ixName + 6));
			fields.put(name, part.substring(ixBody + 4, part.length() - 2));
		}
		String uid = fields.get("uid");
		if (uid == null || uid.isEmpty() || !fields.containsKey("photo"))
			return new Answer().text("No photo");
		mUploads.computeIfAbsent(uid, k -> new ArrayList<byte[]>()).add(fields.get("photo").getBytes(StandardCharsets.ISO_8859_1));
		return new Answer().text("http://" + host + "/i/Photos/?uid=" + uid);
	}

	private List<String> photoRows(String uid)
	{
		List<String> rows = new ArrayList<String>();
		List<byte[]> photos = uid == null ? null : mUploads.get(uid);
		for (int i = 0; photos != null && i < photos.size(); i++)
			rows.add("Photo " + (i + 1) + "|" + photos.get(i).length + " bytes");
		return rows;
	}

	/** A page for a browser: its title and rows as an HTML list. */
	private Answer html(String path, String uid)
	{
		Page page = mPages.get(path);
		if (page == null)
			return notFound(path);
		List<String> rows = path.equals("/i/Photos/") ? photoRows(uid) : page.rows;
		StringBuilder sb = new StringBuilder("<html><body><h1>");
		String title = page.headers.getOrDefault("B-Title", "");
		sb.append(title.indexOf(';') == -1 ? title : title.split(";")[1]).append("</h1><ul>");
		for (String row : rows)
			sb.append("<li>").append(row.split("\t")[0].replace("|", "<br>")).append("</li>");
		sb.append("</ul></body></html>");
		Answer a = new Answer();
		a.headers.put("Content-Type", "text/html; charset=utf-8");
		a.body = sb.toString().getBytes(StandardCharsets.UTF_8);
		return a;
	}
}
