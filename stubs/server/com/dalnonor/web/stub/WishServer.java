/*
 * A small in-memory stand-in for the app's server, written for this project's runs and tests.
 * It answers every endpoint WishConfig names with ActionResult JSON as the app reads it, keeps
 * users, sessions, wishes, comments and photos in memory (photo files in a temp folder) and
 * serves the photos back at their fileUrl and suoUrl. Start it with WishServer.start(port) or
 * main(port); it listens on 127.0.0.1 only.
 */
package com.dalnonor.web.stub;

import com.alibaba.fastjson.JSON;
import com.dalnonor.web.bean.ActionResult;
import com.dalnonor.web.bean.CommentBean;
import com.dalnonor.web.bean.PhotoBean;
import com.dalnonor.web.bean.UserBean;
import com.dalnonor.web.bean.WishBean;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * An in-memory HTTP back end that keeps users, sessions, wishes, comments and rocked lists in maps
 * and writes uploaded photos, plus a shrunken JPEG copy of each, to a temp folder. Every exchange
 * goes through handle: a photos/ path is served straight from that folder, and any other path is
 * looked up in endpoints, parsed into a Request from the query and form or multipart body, checked
 * for a session and answered as fastjson-serialised ActionResult JSON. Only account/ endpoints
 * work without a session, so a client registers or logs in first and sends the returned session id
 * as sessionId. Users, wishes, comments and photos all draw ids from one counter, lastId.
 */
public class WishServer {
	/** Longest side of the smaller copy (suoUrl) of each photo. */
	private static final int SUO_SIZE = 200;
	/** Lifetime of a wish posted without one: a day. */
	private static final long DEFAULT_SHELF = 24L * 60 * 60 * 1000;
	/**
	 * Group 1 is the file name inside photoDir, e.g. "photos/12_s.jpg" gives "12_s.jpg"; only
	 * all-digit names, with an optional "_s", match, as storePhotos writes them.
	 */
	private static final Pattern PHOTO_FILE = Pattern.compile("photos/([0-9]+(_s)?\\.[a-z0-9]+)");

	/**
	 * me is the session's user id; handle lets it be null only for account/ paths.
	 */
	private interface Endpoint {
		ActionResult<Object> answer(Request r, Long me) throws IOException;
	}

	private record Upload(String fileName, byte[] bytes) {
	}

	/**
	 * Query fields go in first and body fields after, so a body field overwrites a query field of
	 * the same name.
	 */
	private static class Request {
		final Map<String, String> fields = new HashMap<>();
		final List<Upload> files = new ArrayList<>();

		/**
		 * An empty value counts as absent, so "nickname=" reads as null here.
		 */
		String get(String name) {
			String value = fields.get(name);
			return value == null || value.isEmpty() ? null : value;
		}

		/**
		 * A present but non-numeric value throws NumberFormatException, which handle turns into a
		 * "bad number" answer.
		 */
		long number(String name, long otherwise) {
			String value = get(name);
			return value == null ? otherwise : Long.parseLong(value);
		}
	}

	/** A stored wish and what the server knows about it beyond the bean. */
	private static class Wish {
		final WishBean bean;
		final Set<Long> likers = new HashSet<>();
		final List<CommentBean> comments = new ArrayList<>(); // newest first
		/**
		 * Time of creation, or of the last like or comment; listWish compares it with
		 * lastTimestamp.
		 */
		long changed;
		/**
		 * Set by comment and cleared only when the owner opens the wish through getWish.
		 */
		boolean newComment; // a comment by someone else that the owner has not opened yet

		Wish(WishBean bean) {
			this.bean = bean;
			this.changed = bean.getDateCreated().getTime();
		}

		long owner() {
			return bean.getUserId();
		}
	}

	private final HttpServer http;
	private final Path photoDir;
	private final Map<String, Endpoint> endpoints = new HashMap<>();
	private final Random random = new Random();
	private long lastId;
	private final Map<Long, UserBean> users = new HashMap<>();
	private final Map<Long, String> passwords = new HashMap<>();
	private final Map<String, Long> userByImsi = new HashMap<>();
	/**
	 * Session id to user id; newSession only stores ids of users already in users.
	 */
	private final Map<String, Long> sessions = new HashMap<>();
	private final Map<Long, Wish> wishes = new HashMap<>();
	private final Map<Long, CommentBean> comments = new HashMap<>();
	/** user id -> (rocked wish id -> time rocked) */
	private final Map<Long, Map<Long, Long>> rocked = new HashMap<>();
	private final List<String> feedback = new ArrayList<>();
	/** Each feedback stored is logged here too, as a server logs what it receives. */
	private static final Logger FEEDBACK_LOG = Logger.getLogger(WishServer.class.getName() + ".feedback");

	private WishServer(int port) throws IOException {
		photoDir = Files.createTempDirectory("wish-server");
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		// One context catches every path; routing is done by handle through the endpoints map,
		// whose keys carry no leading slash.
		http.createContext("/", this::handle);
		endpoints.put("account/register", this::register);
		endpoints.put("account/login", this::login);
		endpoints.put("user/get", this::getUser);
		endpoints.put("user/modify", this::modifyUser);
		endpoints.put("user/postProfilePhoto", this::postProfilePhoto);
		endpoints.put("user/feedback", this::feedback);
		endpoints.put("wish/post", this::postWish);
		endpoints.put("wish/get", this::getWish);
		endpoints.put("wish/list", this::listWish);
		endpoints.put("wish/listMy", this::listMy);
		endpoints.put("wish/listRocked", this::listRocked);
		endpoints.put("wish/rocking", this::rocking);
		endpoints.put("wish/like", this::like);
		endpoints.put("wish/remove", this::remove);
		endpoints.put("wish/comment", this::comment);
		endpoints.put("wish/comment/list", this::listComments);
		endpoints.put("wish/comment/get", this::getComment);
	}

	/** Starts a server on 127.0.0.1 at the port (0: any free port). */
	public static WishServer start(int port) throws IOException {
		WishServer server = new WishServer(port);
		server.http.start();
		return server;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** Stops the server and deletes its photo files. */
	public void stop() {
		// Stop with no delay; listFiles gives null when the folder cannot be listed, and the loop
		// then does nothing.
		http.stop(0);
		File[] files = photoDir.toFile().listFiles();
		for (File f : files == null ? new File[0] : files) {
			f.delete();
		}
		photoDir.toFile().delete();
	}

	public static void main(String[] args) throws IOException {
		WishServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		System.out.println("http://127.0.0.1:" + server.getPort() + "/");
	}

	// ---- HTTP ----

	/** HttpServer runs every exchange on its one dispatcher thread; synchronized all the same. */
	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			// Dropping the leading slash turns "/wish/get" into the key "wish/get".
			String path = ex.getRequestURI().getPath().substring(1);
			Matcher photo = PHOTO_FILE.matcher(path);
			// A photo path whose file does not exist falls through to the endpoint lookup and so
			// ends in a 404.
			if (photo.matches() && Files.exists(photoDir.resolve(photo.group(1)))) {
				String type = URLConnection.guessContentTypeFromName(path);
				send(ex, type == null ? "application/octet-stream" : type,
						Files.readAllBytes(photoDir.resolve(photo.group(1))));
				return;
			}
			Endpoint endpoint = endpoints.get(path);
			if (endpoint == null) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			Request r = read(ex);
			// With no sessionId, get gives null and the lookup gives null, because newSession
			// never stores a null key.
			Long me = sessions.get(r.get("sessionId"));
			ActionResult<Object> result;
			try {
				// A missing session on a non-account path is still an HTTP 200, with the failure
				// only in the JSON.
				result = me == null && !path.startsWith("account/") ? fail("unknown session")
						: endpoint.answer(r, me);
			} catch (NumberFormatException e) {
				result = fail("bad number: " + e.getMessage());
			}
			send(ex, "application/json;charset=UTF-8",
					JSON.toJSONString(result).getBytes(StandardCharsets.UTF_8));
		} finally {
			// Closing in finally releases the exchange on the 404, the photo and the exception
			// paths alike.
			ex.close();
		}
	}

	private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// A zero length makes HttpServer use chunked encoding instead of a fixed length; an empty
		// body still comes out empty.
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** Query fields, then form fields or multipart parts (files: parts with a filename). */
	private static Request read(HttpExchange ex) throws IOException {
		Request r = new Request();
		parseForm(ex.getRequestURI().getRawQuery(), r.fields);
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		// Takes the boundary with or without quotes, e.g. `multipart/form-data; boundary="abc"`
		// gives abc.
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
		if (type != null && type.startsWith("multipart/form-data") && boundary.find()) {
			parseMultipart(body, boundary.group(1), r);
		} else {
			// ISO-8859-1 maps each byte to one char, so %-escapes reach URLDecoder intact and are
			// decoded there as UTF-8.
			parseForm(new String(body, StandardCharsets.ISO_8859_1), r.fields);
		}
		return r;
	}

	private static void parseForm(String form, Map<String, String> fields) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			// A pair with no '=' gets the value "", which Request.get treats as absent; URLDecoder
			// also turns '+' into a space.
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
					URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	private static void parseMultipart(byte[] body, String boundary, Request r) {
		// Prefixing CRLF lets the first boundary, which opens the body with no CRLF before it,
		// match the same "\r\n--boundary" delimiter as the later ones.
		byte[] data = new byte[body.length + 2];
		data[0] = '\r';
		data[1] = '\n';
		System.arraycopy(body, 0, data, 2, body.length);
		byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(data, delimiter, 0);
		while (at >= 0) {
			// Skips the CRLF after an ordinary delimiter or the "--" after the closing one; after
			// the closing one no header end follows, so the loop returns.
			int start = at + delimiter.length + 2; // past "\r\n" or the closing "--"
			int headers = indexOf(data, headEnd, start);
			// Example: data "\r\n--B\r\nContent-Disposition: form-data;
			// name=\"a\"\r\n\r\nhi\r\n--B--" gives content "hi", since the next delimiter includes
			// the CRLF before it.
			int next = headers < 0 ? -1 : indexOf(data, delimiter, headers + headEnd.length);
			if (next < 0) {
				return;
			}
			String head = new String(data, start, headers - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(data, headers + headEnd.length, next);
			String name = attribute(head, "name");
			String fileName = attribute(head, "filename");
			// Any part with a filename, even an empty one, becomes an Upload; a part with neither
			// attribute is dropped.
			if (fileName != null) {
				r.files.add(new Upload(fileName, content));
			} else if (name != null) {
				r.fields.put(name, new String(content, StandardCharsets.UTF_8));
			}
			at = next;
		}
	}

	private static String attribute(String head, String key) {
		// Requiring ';' or a space before the key keeps a search for "name" from matching inside
		// "filename"; unquoted values are not found.
		Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		// Plain byte-by-byte search from `from`; gives -1 when part is longer than what is left.
		outer: for (int i = from; i <= data.length - part.length; i++) {
			for (int j = 0; j < part.length; j++) {
				if (data[i + j] != part[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static ActionResult<Object> ok(String message, Object data) {
		ActionResult<Object> result = new ActionResult<>();
		result.setStatus(true);
		result.setMessage(message);
		result.setData(data);
		return result;
	}

	/**
	 * Status and data are never set here, so they keep ActionResult's defaults.
	 */
	private static ActionResult<Object> fail(String message) {
		ActionResult<Object> result = new ActionResult<>();
		result.setMessage(message);
		return result;
	}

	/**
	 * The same millisecond clock as Wish.changed and the rocked times, so it fits listWish's
	 * lastTimestamp filter.
	 */
	private static String now() {
		return String.valueOf(System.currentTimeMillis());
	}

	private long nextId() {
		// Pre-increment makes 1 the first id.
		return ++lastId;
	}

	// ---- photos ----

	/** Stores the request's files as photos; null when one of them is not an image. */
	private List<PhotoBean> storePhotos(Request r, long me) throws IOException {
		List<PhotoBean> photos = new ArrayList<>();
		for (Upload upload : r.files) {
			// ImageIO.read gives null when no installed reader recognises the bytes.
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(upload.bytes()));
			if (image == null) {
				return null;
			}
			long id = nextId();
			// Keeps an extension of one to five letters or digits, lowercased: "Cat.PNG" with id 7
			// is stored as "7.png"; with no extension it becomes "7.jpg". The bytes are written
			// unchanged.
			Matcher ext = Pattern.compile("\\.([A-Za-z0-9]{1,5})$").matcher(upload.fileName());
			String file = id + "." + (ext.find() ? ext.group(1).toLowerCase() : "jpg");
			Files.write(photoDir.resolve(file), upload.bytes());

			// Only shrinks, never enlarges: 800x600 gives scale 0.25 and 200x150, 100x50 keeps
			// scale 1, and 1000x2 gives 200x1 because the max(1, …) below keeps each side at least
			// one pixel.
			double scale = Math.min(1.0, (double) SUO_SIZE / Math.max(image.getWidth(), image.getHeight()));
			int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
			int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
			// RGB without alpha suits JPEG; drawing on a white background fills transparent pixels
			// white.
			BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = small.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(image, 0, 0, w, h, java.awt.Color.WHITE, null);
			g.dispose();
			// The small copy is always a JPEG, whatever the original's type.
			String suo = id + "_s.jpg";
			ImageIO.write(small, "jpg", photoDir.resolve(suo).toFile());

			PhotoBean photo = new PhotoBean();
			photo.setId(id);
			photo.setFileUrl("photos/" + file);
			photo.setSuoUrl("photos/" + suo);
			photo.setPhotoName(upload.fileName());
			photo.setUserId(me);
			photo.setSize((long) upload.bytes().length);
			photo.setWidth(image.getWidth());
			photo.setHeight(image.getHeight());
			photo.setDateCreated(new Date());
			photos.add(photo);
		}
		return photos;
	}

	// ---- account and user ----

	private String newSession(long userId) {
		// A random UUID without hyphens: 32 hex characters.
		String id = UUID.randomUUID().toString().replace("-", "");
		sessions.put(id, userId);
		return id;
	}

	private ActionResult<Object> register(Request r, Long me) {
		// Only a nickname is required; email, password and imsi are optional, and a repeated imsi
		// is rebound to the newest user.
		if (r.get("nickname") == null) {
			return fail("nickname needed");
		}
		UserBean user = new UserBean();
		user.setId(nextId());
		user.setNickname(r.get("nickname"));
		user.setEmail(r.get("email"));
		user.setDateCreated(new Date());
		users.put(user.getId(), user);
		if (r.get("imsi") != null) {
			userByImsi.put(r.get("imsi"), user.getId());
		}
		if (r.get("password") != null) {
			passwords.put(user.getId(), r.get("password"));
		}
		// The session id travels in the message after "registered:"; the data is the user.
		return ok("registered:" + newSession(user.getId()), user);
	}

	private ActionResult<Object> login(Request r, Long me) {
		Long id = null;
		// When imsi is given it alone decides, and an unknown imsi fails without trying email and
		// password.
		if (r.get("imsi") != null) {
			id = userByImsi.get(r.get("imsi"));
		} else if (r.get("email") != null && r.get("password") != null) {
			for (UserBean u : users.values()) {
				// If several users match, the last one met in HashMap order wins.
				if (r.get("email").equals(u.getEmail()) && r.get("password").equals(passwords.get(u.getId()))) {
					id = u.getId();
				}
			}
		}
		return id == null ? fail("unknown user") : ok("logged in:" + newSession(id), users.get(id));
	}

	private ActionResult<Object> getUser(Request r, Long me) {
		// With no userId the caller's own profile is returned.
		UserBean user = users.get(r.number("userId", me));
		return user == null ? fail("no such user") : ok("ok", user);
	}

	private ActionResult<Object> modifyUser(Request r, Long me) {
		// handle guarantees me is set and newSession only serves stored users, so user is found;
		// only non-empty fields change.
		UserBean user = users.get(me);
		if (r.get("nickname") != null) {
			user.setNickname(r.get("nickname"));
		}
		if (r.get("gender") != null) {
			user.setGender(r.get("gender"));
		}
		if (r.get("district") != null) {
			user.setDistrict(r.get("district"));
		}
		if (r.get("email") != null) {
			user.setEmail(r.get("email"));
		}
		return ok("ok", user);
	}

	private ActionResult<Object> postProfilePhoto(Request r, Long me) throws IOException {
		List<PhotoBean> photos = storePhotos(r, me);
		if (photos == null || photos.isEmpty()) {
			return fail("an image is needed");
		}
		UserBean user = users.get(me);
		// Only the first image becomes the profile photo; any further uploads are stored as files
		// all the same.
		user.setProfilePhoto(photos.get(0));
		user.setProfilePhotoId(photos.get(0).getId());
		return ok("ok", photos.get(0));
	}

	private ActionResult<Object> feedback(Request r, Long me) {
		if (r.get("content") == null) {
			return fail("content needed");
		}
		feedback.add(me + " <" + r.get("email") + ">: " + r.get("content"));
		FEEDBACK_LOG.info(feedback.get(feedback.size() - 1));
		return ok("ok", null);
	}

	// ---- wishes ----

	/** The wish as the caller sees it: liked by them, new comments if they own it. */
	private WishBean seen(Wish w, long me) {
		// Writes per-caller flags onto the shared bean; handle is synchronized, so the bean is
		// serialised before another request can rewrite them.
		w.bean.setLiked(w.likers.contains(me));
		w.bean.setHasNewComment(w.newComment && w.owner() == me);
		// Lists carry no comments; getWish puts its own slice back afterwards.
		w.bean.setComments(null);
		return w.bean;
	}

	private Map<Long, Long> rockedBy(long me) {
		return rocked.computeIfAbsent(me, k -> new HashMap<>());
	}

	private static <T> List<T> page(List<T> all, Request r, int otherwise) {
		// Clamps to the list: with 25 items, startIndex 20 and numResults 10 give items 20 to 24;
		// negative values count as 0.
		int from = (int) Math.min(all.size(), Math.max(0, r.number("startIndex", 0)));
		int to = (int) Math.min(all.size(), from + Math.max(0, r.number("numResults", otherwise)));
		// A copy, so later changes to the source list do not reach the page.
		return new ArrayList<>(all.subList(from, to));
	}

	private List<WishBean> seenPage(List<Wish> all, Request r, long me) {
		return page(all, r, 10).stream().map(w -> seen(w, me)).collect(Collectors.toList());
	}

	private ActionResult<Object> postWish(Request r, Long me) throws IOException {
		List<PhotoBean> photos = storePhotos(r, me);
		if (photos == null) {
			return fail("not an image");
		}
		if (r.get("content") == null && photos.isEmpty()) {
			return fail("content or photos needed");
		}
		Date now = new Date();
		// isAnonymous holds only for the exact text "true"; bad longitude, latitude or shelf
		// values throw NumberFormatException; shelf defaults to DEFAULT_SHELF in milliseconds.
		WishBean bean = new WishBean(nextId(), r.get("content"), null, me, "true".equals(r.get("isAnonymous")),
				r.get("anonymousName"), now, 0, 0, decimal(r.get("longitude")), decimal(r.get("latitude")),
				r.get("location"), r.number("shelf", DEFAULT_SHELF), now);
		bean.setPhotos(photos);
		bean.setHasPhoto(!photos.isEmpty());
		bean.setUser(users.get(me));
		// Wish reads dateCreated for its changed time, so the bean must have it set first.
		Wish w = new Wish(bean);
		wishes.put(bean.getId(), w);
		return ok("ok", seen(w, me));
	}

	private static Float decimal(String value) {
		return value == null ? null : Float.valueOf(value);
	}

	private ActionResult<Object> getWish(Request r, Long me) {
		Wish w = wishes.get(r.number("wishId", -1));
		if (w == null) {
			return fail("no such wish");
		}
		// me is non-null here, so comparing it with the long owner id unboxes it safely; the owner
		// opening the wish clears the new-comment flag.
		if (w.owner() == me) {
			w.newComment = false;
		}
		WishBean bean = seen(w, me);
		// Comments are kept newest first, so this is the 20 newest.
		bean.setComments(new ArrayList<>(w.comments.subList(0, Math.min(20, w.comments.size()))));
		return ok("ok", bean);
	}

	/** The caller's list: own wishes and rocked ones, newest commented first. */
	private ActionResult<Object> listWish(Request r, Long me) {
		// The default of Long.MIN_VALUE lets every wish through.
		long since = r.number("lastTimestamp", Long.MIN_VALUE);
		Map<Long, Long> mine = rockedBy(me);
		List<Wish> list = wishes.values().stream()
				.filter(w -> w.owner() == me || mine.containsKey(w.bean.getId()))
				.filter(w -> Math.max(w.changed, mine.getOrDefault(w.bean.getId(), 0L)) > since)
				.sorted(Comparator.comparing((Wish w) -> w.bean.getDateCommented())
						.thenComparing(w -> w.bean.getId()).reversed())
				.collect(Collectors.toList());
		return ok(now(), seenPage(list, r, me));
	}

	private ActionResult<Object> listMy(Request r, Long me) {
		// Ids only grow, so sorting by id descending puts the newest wish first.
		List<Wish> list = wishes.values().stream().filter(w -> w.owner() == me)
				.sorted(Comparator.comparing((Wish w) -> w.bean.getId()).reversed())
				.collect(Collectors.toList());
		return ok(now(), seenPage(list, r, me));
	}

	private ActionResult<Object> listRocked(Request r, Long me) {
		Map<Long, Long> mine = rockedBy(me);
		// Ids of wishes deleted since being rocked are skipped; the rest are ordered by rock time,
		// latest first.
		List<Wish> list = mine.keySet().stream().map(wishes::get).filter(w -> w != null)
				.sorted(Comparator.comparing((Wish w) -> mine.get(w.bean.getId())).reversed())
				.collect(Collectors.toList());
		return ok(now(), seenPage(list, r, me));
	}

	/** A random live wish of another user that is not on the caller's list yet. */
	private ActionResult<Object> rocking(Request r, Long me) {
		long now = System.currentTimeMillis();
		Map<Long, Long> mine = rockedBy(me);
		List<Wish> live = wishes.values().stream()
				.filter(w -> w.owner() != me && !mine.containsKey(w.bean.getId()))
				.filter(w -> w.bean.getDateCreated().getTime() + w.bean.getShelf() > now)
				.collect(Collectors.toList());
		if (live.isEmpty()) {
			return fail("no wish to rock");
		}
		Wish w = live.get(random.nextInt(live.size()));
		// The rock time puts the wish on the caller's list and keeps it out of later rocking
		// answers.
		mine.put(w.bean.getId(), now);
		return ok("ok", seen(w, me));
	}

	private ActionResult<Object> like(Request r, Long me) {
		Wish w = wishes.get(r.number("wishId", -1));
		if (w == null) {
			return fail("no such wish");
		}
		// Set.add returns false on a repeat, so each user can like a wish once.
		if (!w.likers.add(me)) {
			return fail("liked already");
		}
		w.bean.setLikeCount(w.bean.getLikeCount() + 1);
		// Updating changed lets listWish return the wish again after a lastTimestamp.
		w.changed = System.currentTimeMillis();
		return ok("ok", null);
	}

	/** Takes the wish off the caller's list; deletes it when the caller wrote it. */
	private ActionResult<Object> remove(Request r, Long me) {
		Wish w = wishes.get(r.number("wishId", -1));
		if (w == null) {
			return fail("no such wish");
		}
		if (w.owner() == me) {
			// The owner's removal also drops its comments from the comment index; other users'
			// rocked maps keep the id, which listRocked then skips.
			wishes.remove(w.bean.getId());
			w.comments.forEach(c -> comments.remove(c.getId()));
			return ok("ok", null);
		}
		// A non-owner can only drop a wish they rocked.
		return rockedBy(me).remove(w.bean.getId()) != null ? ok("ok", null) : fail("not on your list");
	}

	// ---- comments ----

	private ActionResult<Object> comment(Request r, Long me) throws IOException {
		Wish w = wishes.get(r.number("wishId", -1));
		if (w == null) {
			return fail("no such wish");
		}
		List<PhotoBean> photos = storePhotos(r, me);
		if (photos == null) {
			return fail("not an image");
		}
		if (r.get("content") == null && photos.isEmpty()) {
			return fail("content or photos needed");
		}
		Date now = new Date();
		CommentBean c = new CommentBean();
		c.setId(nextId());
		c.setContent(r.get("content"));
		c.setUserId(me);
		c.setWishId(w.bean.getId());
		c.setDateCreated(now);
		c.setPhotos(photos);
		c.setUserBean(users.get(me));
		// Inserting at the front keeps comments newest first, as getWish and listComments expect.
		w.comments.add(0, c);
		comments.put(c.getId(), c);
		w.bean.setCommentCount(w.bean.getCommentCount() + 1);
		w.bean.setDateCommented(now);
		w.changed = now.getTime();
		// The owner's own comments never raise the flag, and |= keeps it raised until the owner
		// opens the wish.
		w.newComment |= w.owner() != me;
		return ok("ok", c);
	}

	private ActionResult<Object> listComments(Request r, Long me) {
		Wish w = wishes.get(r.number("wishId", -1));
		// Pages default to 20 comments, newest first.
		return w == null ? fail("no such wish") : ok(now(), page(w.comments, r, 20));
	}

	private ActionResult<Object> getComment(Request r, Long me) {
		// Comments of a removed wish are gone from this index too.
		CommentBean c = comments.get(r.number("commentId", -1));
		return c == null ? fail("no such comment") : ok("ok", c);
	}
}
