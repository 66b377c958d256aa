/*
 * Stand-in for the app's remote server (its API half): answers the api/kwb_api/*.php paths the
 * app calls, from both generations of screens, over the seed data in data.json, and keeps what the app
 * writes while it runs (users and SMS codes, guests, comments, collections, likes, tutor bookings,
 * bespeaks, call counts, profile edits and their pictures). Replies are {"status":1,"data":...}
 * in the shapes the screens parse; status 0 when nothing is found. Where two versions of a screen
 * read one path (mechanism_list, mechanism_info, activity_list, activity_info), each record
 * carries both versions' keys.
 */
package com.quanebex.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class Api {

	/**
	 * Records per page in page(): page 1 covers list indexes 0 to 9, page 2 covers 10 to 19, and
	 * so on.
	 */
	static final int PAGE_SIZE = 10;
	/**
	 * Download address that checkAppver hands out as v_url when the server's version is newer than
	 * the caller's.
	 */
	static final String V_URL = "http://www.app-server.example" + StubServer.DOWNLOAD_PATH;
	/**
	 * Prefix that webLink puts in front of an event's "web" path to make the event's page address.
	 */
	static final String SERVER = "http://www.app-server.example/";

	/**
	 * Seed lists read once from data.json in the constructor and never reassigned; the handlers
	 * build new objects for replies (schoolRecord, eventRecord, tutorRecord, copy) instead of
	 * handing these out.
	 */
	private final List<JSONObject> schools, teachers, tutors, events, classes, messages, ads, areas, categories, tutorTypes;
	/**
	 * Course id to display name, built in the constructor as the tutor type's tt_name followed by
	 * the course name; for example, type "A" with course "3":"B" gives 3 → "AB". tutorRecord uses
	 * it to spell out a tutor's courses.
	 */
	private final Map<Integer, String> courseNames = new HashMap<Integer, String>();
	/**
	 * Area id to area name, used only by tutorInfo to build tu_area_str from a tutor's "areas"
	 * ids.
	 */
	private final Map<Integer, String> areaNames = new HashMap<Integer, String>();
	/**
	 * Fixed when the Api is built, so event dates from date() and the day inside tutor order
	 * numbers stay on the start day even if the server runs past midnight; messagePage reads
	 * LocalDate.now() instead.
	 */
	private final LocalDate today = LocalDate.now();
	/**
	 * Epoch seconds at start-up. Seed comment times and message times are counted back from it in
	 * whole days of 86400 seconds.
	 */
	private final long startSeconds = System.currentTimeMillis() / 1000;
	/**
	 * Source of the last digit of guest ids and of SMS codes.
	 */
	private final Random random = new Random();

	// What the app writes while the server runs.
	private final Map<String, String> codes = new HashMap<String, String>();
	/**
	 * Holds the same objects as usersById, so a nickname or picture set by userEdit through
	 * usersById also shows in userApi's next reply for that mobile.
	 */
	private final Map<String, JSONObject> usersByMobile = new LinkedHashMap<String, JSONObject>();
	private final Map<Integer, JSONObject> usersById = new HashMap<Integer, JSONObject>();
	private final Set<String> guests = new HashSet<String>();
	private final List<JSONObject> comments = new ArrayList<JSONObject>();
	private final List<JSONObject> collections = new ArrayList<JSONObject>();
	/**
	 * Event id to the callers (who() strings) that liked it while the server runs; likeCount adds
	 * the set's size to the event's seed "likes".
	 */
	private final Map<Integer, Set<String>> likes = new HashMap<Integer, Set<String>>();
	/**
	 * Tutor bookings, each holding who, tu_id, to_no and to_time, written and read only by
	 * tutorOrder.
	 */
	private final List<JSONObject> orders = new ArrayList<JSONObject>();
	private final List<JSONObject> bespeaks = new ArrayList<JSONObject>();
	/**
	 * Calls to tel_count.php per school id; a missing key means zero calls.
	 */
	private final Map<Integer, Integer> telCounts = new HashMap<Integer, Integer>();
	/**
	 * Uploaded picture bytes keyed by their uploads/user/ path, filled by userEdit and served
	 * through upload().
	 */
	private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	/**
	 * Every counter starts at 1, so 0 is never a real id: collectionId uses 0 to mean "not
	 * collected", and u_id 0 finds no user.
	 */
	private int nextUserId = 1, nextCommentId = 1, nextCollectionId = 1, nextOrderNo = 1, nextGuest = 1, nextUpload = 1;

	/**
	 * Any missing key or wrong type in data.json raises JSONException here. It is rethrown as
	 * IllegalStateException naming data.json, so bad seed data stops the server at start-up
	 * instead of failing one request later.
	 */
	Api(String json) {
		try {
			JSONObject d = new JSONObject(json);
			schools = list(d, "schools");
			teachers = list(d, "teachers");
			tutors = list(d, "tutors");
			events = list(d, "events");
			classes = list(d, "classes");
			messages = list(d, "messages");
			ads = list(d, "ads");
			areas = list(d, "areas");
			categories = list(d, "categories");
			tutorTypes = list(d, "tutor_types");
			for (JSONObject a : areas) {
				areaNames.put(a.getInt("id"), a.getString("name"));
			}
			for (JSONObject tt : tutorTypes) {
				// Each tutor type's "courses" object maps course id strings to names. The keys are
				// parsed to Integer so they match the int ids in a tutor's "courses" array.
				JSONObject cs = tt.getJSONObject("courses");
				for (Iterator<String> it = cs.keys(); it.hasNext();) {
					String k = it.next();
					courseNames.put(Integer.valueOf(k), tt.getString("tt_name") + cs.getString(k));
				}
			}
			// Seed comments are numbered oldest first, so a higher id is a newer comment, as for added ones.
			List<JSONObject> seed = list(d, "comments");
			// Sorts by days_ago from largest to smallest before numbering. For example, seed
			// comments with days_ago 30 and 2 get ids 1 and 2, so "highest id" picks the newer one
			// in mechanismInfo and in the id sort of commentApi.
			seed.sort(Comparator.comparingInt((JSONObject c) -> -c.optInt("days_ago")));
			for (JSONObject c : seed) {
				JSONObject m = new JSONObject();
				m.put("id", nextCommentId++);
				m.put("obj_type", "mechanism");
				m.put("obj_id", c.getInt("m_id"));
				m.put("nickname", c.getString("nickname"));
				m.put("user_pic", c.getString("user_pic"));
				m.put("comm_content", c.getString("content"));
				// Seed time is start time minus whole days. The 86400L literal keeps the product
				// in long; days_ago 2 gives 172800 seconds before start.
				m.put("on_time", startSeconds - c.getInt("days_ago") * 86400L);
				comments.add(m);
			}
		} catch (JSONException e) {
			throw new IllegalStateException("data.json: " + e.getMessage(), e);
		}
	}

	/**
	 * Copies a JSON array of objects into a mutable list; getJSONObject throws JSONException if an
	 * element is not an object, which the constructor turns into its data.json error.
	 */
	private static List<JSONObject> list(JSONObject d, String key) throws JSONException {
		JSONArray a = d.getJSONArray(key);
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (int i = 0; i < a.length(); i++) {
			l.add(a.getJSONObject(i));
		}
		return l;
	}

	/** The JSON reply for api/kwb_api/<name>.php, or null for a path the API does not have. */
	synchronized String answer(String name, StubServer.Req r) {
		try {
			// answer is synchronized, as are codeFor, upload, telCount(int) and messagePage, so
			// requests never interleave their changes to the counters, maps and lists. A
			// JSONException from a handler comes only from malformed seed data or reply building,
			// so it is rethrown unchecked.
			switch (name) {
			case "app_index": return appIndex(r);
			case "check_appver": return checkAppver(r);
			case "guest_login": return guestLogin(r);
			case "send_code": return sendCode(r);
			case "user_api": return userApi(r);
			case "user_edit": return userEdit(r);
			case "course_category": return courseCategory(r);
			case "course_category_v2": return courseCategoryV2(r);
			case "mechanism_list": return mechanismList(r);
			case "mechanism_info": return mechanismInfo(r);
			case "teacher_info": return teacherInfo(r);
			case "tel_count": return telCount(r);
			case "comment_api": return commentApi(r);
			case "collection_api": return collectionApi(r);
			case "collection_select": return collectionSelect(r);
			case "tutor_course": return tutorCourse(r);
			case "tutor_list": return tutorList(r);
			case "tutor_info": return tutorInfo(r);
			case "tutor_order": return tutorOrder(r);
			case "activity_list": return activityList(r);
			case "activity_info": return activityInfo(r);
			case "activity_like": return activityLike(r);
			case "bespeak_api": return bespeakApi(r);
			case "search_api": return searchApi(r);
			case "search_index": return searchIndex(r);
			case "system_msg_list": return systemMsgList(r);
			case "course_list": return courseList(r);
			default: return null;
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	// ------------------------------------------------------------------ replies

	private static String reply(int status, Object data) throws JSONException {
		// Status 1 means found or done and 0 means nothing found. Some handlers also use 2 for an
		// unknown object or action and 3, with a message, for a repeated like or bespeak.
		return new JSONObject().put("status", status).put("data", data).toString();
	}

	private static String ok(Object data) throws JSONException {
		return reply(1, data);
	}

	private static String none() throws JSONException {
		return reply(0, "");
	}

	/** The caller: a signed-in user by u_id, a guest by user_name (the guest id). */
	private static String who(StubServer.Req r) {
		// A positive u_id gives "u" plus the id, for example "u5"; otherwise "g" plus user_name.
		// The prefixes keep a user key from ever equalling a guest key. These strings key
		// collections, likes, orders and bespeaks.
		int uid = r.getInt("u_id", 0);
		return uid > 0 ? "u" + uid : "g" + r.get("user_name");
	}

	// ------------------------------------------------------------------ start, users

	private String appIndex(StubServer.Req r) throws JSONException {
		// ad_list is keyed by ad_id, and each ad is copied so the reply object is not the seed
		// object.
		JSONObject adList = new JSONObject();
		for (JSONObject ad : ads) {
			adList.put(String.valueOf(ad.getInt("ad_id")), copy(ad));
		}
		// activity_id and msg_id are the highest event and message ids. activity_count counts
		// events with endDay ≥ 0, which covers events not yet ended and events with no end.
		int open = 0, maxEvent = 0, maxMsg = 0;
		for (JSONObject e : events) {
			maxEvent = Math.max(maxEvent, e.getInt("id"));
			if (endDay(e) >= 0) {
				open++;
			}
		}
		for (JSONObject m : messages) {
			maxMsg = Math.max(maxMsg, m.getInt("id"));
		}
		return ok(new JSONObject().put("ad_list", adList).put("activity_id", maxEvent).put("msg_id", maxMsg)
				.put("tutor_count", tutors.size()).put("course_count", schools.size()).put("activity_count", open));
	}

	private String checkAppver(StubServer.Req r) throws JSONException {
		// A missing or empty appver is treated as "1.0".
		String appver = r.get("appver").isEmpty() ? "1.0" : r.get("appver");
		// If the server's version is not newer than the caller's, the reply is status 0, meaning
		// no update; otherwise it sends v_limit, v_num and v_url.
		if (compareVersions(StubServer.versionNum(), appver) <= 0) {
			return none();
		}
		return ok(new JSONObject().put("v_limit", StubServer.versionLimit()).put("v_num", StubServer.versionNum())
				.put("v_url", V_URL));
	}

	/**
	 * Compares dot-separated numbers piece by piece, counting missing or non-numeric pieces as 0.
	 * "1.10" against "1.9" compares 10 with 9 and is positive; "1.0" against "1" is 0.
	 */
	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? parseIntOr(x[i], 0) : 0, q = i < y.length ? parseIntOr(y[i], 0) : 0;
			if (p != q) {
				return Integer.compare(p, q);
			}
		}
		return 0;
	}

	private String guestLogin(StubServer.Req r) throws JSONException {
		// The guest id is "guest", then 100000 plus a running counter, then one random digit; the
		// first call gives "guest100001" followed by a digit from 0 to 9. Because of the counter,
		// no two ids are the same.
		String id = "guest" + (100000 + nextGuest++) + random.nextInt(10);
		guests.add(id);
		return ok(new JSONObject().put("guest_id", id));
	}

	private String sendCode(StubServer.Req r) throws JSONException {
		String mobile = r.get("mobile").trim();
		if (mobile.isEmpty()) {
			return none();
		}
		// nextInt(9000) gives 0 to 8999, so the code runs from 1000 to 9999. It replaces any
		// earlier code for the same mobile and is printed to standard output, since no SMS is
		// sent.
		String code = String.valueOf(1000 + random.nextInt(9000));
		codes.put(mobile, code);
		System.out.println("[StubServer] SMS code for " + mobile + ": " + code);
		return ok("");
	}

	/**
	 * Latest code sent to a mobile, or null. It is synchronized so it sees codes written by
	 * sendCode under the same lock.
	 */
	synchronized String codeFor(String mobile) {
		return codes.get(mobile);
	}

	private String userApi(StubServer.Req r) throws JSONException {
		String mobile = r.get("mobile").trim();
		// Both the mobile and the submitted code are trimmed, and the code must equal the latest
		// one sent. The code stays stored after use, so the same code signs in again.
		String code = codes.get(mobile);
		if (code == null || !code.equals(r.get("code").trim())) {
			return none();
		}
		JSONObject u = usersByMobile.get(mobile);
		// The first sign-in for a mobile creates the user. The nickname ends with the last four
		// characters of the mobile, for example "13800001234" gives "…1234"; Math.max keeps a
		// mobile shorter than four characters whole.
		if (u == null) {
			int uid = nextUserId++;
			u = new JSONObject().put("uid", uid).put("username", mobile)
					.put("nickname", "用户" + mobile.substring(Math.max(0, mobile.length() - 4)))
					.put("user_pic", "uploads/user/default.png");
			usersByMobile.put(mobile, u);
			usersById.put(uid, u);
		}
		return ok(copy(u));
	}

	private String userEdit(StubServer.Req r) throws JSONException {
		// Only a signed-in user can edit; u_id 0 or an unknown id gives status 0.
		JSONObject u = usersById.get(r.getInt("u_id", 0));
		if (u == null) {
			return none();
		}
		// An empty nickname leaves the current nickname unchanged.
		if (!r.get("nickname").isEmpty()) {
			u.put("nickname", r.get("nickname"));
		}
		byte[] pic = r.files.get("user_pic");
		if (pic != null && pic.length > 0) {
			// A non-empty picture gets a new path: uid 3 with the first upload since start gives
			// "uploads/user/3_1.jpg". nextUpload is shared by all users, so every path is new and
			// older pictures stay reachable.
			String path = "uploads/user/" + u.getInt("uid") + "_" + nextUpload++ + ".jpg";
			uploads.put(path, pic);
			u.put("user_pic", path);
		}
		// The reply holds the current picture and nickname whether or not either changed.
		return ok(new JSONObject().put("user_pic", u.getString("user_pic")).put("nickname", u.getString("nickname")));
	}

	/** A picture uploaded through user_edit.php, by its path (no leading slash), or null. */
	synchronized byte[] upload(String path) {
		return uploads.get(path);
	}

	// ------------------------------------------------------------------ schools

	private String courseCategory(StubServer.Req r) throws JSONException {
		// Category id to category name, for every category.
		JSONObject data = new JSONObject();
		for (JSONObject c : categories) {
			data.put(String.valueOf(c.getInt("id")), c.getString("name"));
		}
		return ok(data);
	}

	private String courseCategoryV2(StubServer.Req r) throws JSONException {
		// A cc_id of 0 or below merges the subs of all categories; if two categories share a sub
		// key, the later category's name wins. Status 0 when no category matched.
		int cc = r.getInt("cc_id", 0);
		JSONObject data = new JSONObject();
		for (JSONObject c : categories) {
			if (cc <= 0 || c.getInt("id") == cc) {
				JSONObject subs = c.getJSONObject("subs");
				for (Iterator<String> it = subs.keys(); it.hasNext();) {
					String k = it.next();
					data.put(k, subs.getString(k));
				}
			}
		}
		return data.length() == 0 ? none() : ok(data);
	}

	/**
	 * Linear search over the seed schools; null when no school has the id.
	 */
	private JSONObject school(int id) throws JSONException {
		for (JSONObject s : schools) {
			if (s.getInt("id") == id) {
				return s;
			}
		}
		return null;
	}

	/** The first event of the school that has not ended, or null. */
	private JSONObject openEvent(int schoolId) throws JSONException {
		// Events are scanned in data.json order, so if a school has several open events, the first
		// one listed is chosen.
		for (JSONObject e : events) {
			if (e.getInt("m_id") == schoolId && endDay(e) >= 0) {
				return e;
			}
		}
		return null;
	}

	/** One school as the lists read it: the old keys and the new keys. */
	private JSONObject schoolRecord(JSONObject s) throws JSONException {
		// Labels go out under both name_list and m_keywords, and the picture under both m_list_pic
		// and m_list. is_activity is 1 when openEvent finds a running event.
		JSONObject o = new JSONObject();
		o.put("m_id", s.getInt("id"));
		o.put("m_name", s.getString("name"));
		o.put("address", s.getString("address"));
		o.put("name_list", s.getString("labels"));
		o.put("m_keywords", s.getString("labels"));
		o.put("m_list_pic", s.getString("pic"));
		o.put("m_list", s.getString("pic"));
		o.put("m_gps", s.getString("gps"));
		o.put("hits", s.getInt("hits"));
		o.put("m_score", s.getString("score"));
		o.put("m_authentication", s.getInt("auth"));
		o.put("m_list_label", s.getString("label"));
		o.put("is_activity", openEvent(s.getInt("id")) != null ? 1 : 0);
		o.put("area", s.getString("area"));
		o.put("street", s.getString("street"));
		o.put("cc_id", s.getInt("cc_id"));
		o.put("c_id", s.getInt("c_id"));
		return o;
	}

	private String mechanismList(StubServer.Req r) throws JSONException {
		// Each filter matches any school when its value is empty or 0. The area filter also
		// matches any school for 附近, and the street filter for any street containing 全部 or 附近.
		// Since && binds tighter than ||, each line of the condition is one filter, and one
		// failing filter drops the school.
		String area = r.get("area"), street = r.get("street");
		int cc = r.getInt("cc_id", 0), c = r.getInt("c_id", 0), near = r.getInt("near", 0), metres = r.getInt("m", 0);
		// location is "lng,lat". If it cannot be parsed, here is null and no distance filter or
		// distance sort happens, even with near=1.
		double[] here = lngLat(r.get("location"));
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject s : schools) {
			JSONObject o = schoolRecord(s);
			if (!area.isEmpty() && !area.equals("附近") && !area.equals(s.getString("area"))
					|| !street.isEmpty() && !street.contains("全部") && !street.contains("附近") && !street.equals(s.getString("street"))
					|| cc > 0 && cc != s.getInt("cc_id") || c > 0 && c != s.getInt("c_id")) {
				continue;
			}
			// With near=1, each kept school gets its distance in whole metres, and schools farther
			// than m metres are dropped when m is above 0.
			if (near == 1 && here != null) {
				double d = distance(here, lngLat(s.getString("gps")));
				if (metres > 0 && d > metres) {
					continue;
				}
				o.put("distance", (int) Math.round(d));
			}
			list.add(o);
		}
		// Nearby lists go nearest first. Other lists sort by order1, default hits, with "score"
		// mapped to the m_score key; order is descending unless order2 is ASC in any letter case.
		if (near == 1 && here != null) {
			sort(list, "distance", true);
		} else {
			String field = r.get("order1").isEmpty() ? "hits" : r.get("order1");
			sort(list, field.equals("score") ? "m_score" : field, r.get("order2").equalsIgnoreCase("ASC"));
		}
		return page(list, r.getInt("page", 1), "m_id");
	}

	private String mechanismInfo(StubServer.Req r) throws JSONException {
		JSONObject s = school(r.getInt("m_id", 0));
		if (s == null) {
			return none();
		}
		int id = s.getInt("id");
		JSONObject o = schoolRecord(s);
		// The caller's collection id for this school, or 0.
		o.put("is_collection", collectionId(who(r), "mechanism", id));
		JSONObject latest = null;
		// The newest comment is the one with the highest id, which holds for seed and added
		// comments alike because of the constructor's numbering.
		for (JSONObject c : comments) {
			if (c.getString("obj_type").equals("mechanism") && c.getInt("obj_id") == id
					&& (latest == null || c.getInt("id") > latest.getInt("id"))) {
				latest = c;
			}
		}
		// When there is no comment, the key holds "" rather than an object; teacher and ac_info
		// below follow the same rule.
		o.put("comment", latest == null ? "" : new JSONObject().put("user_pic", latest.getString("user_pic"))
				.put("nickname", latest.getString("nickname")).put("comm_content", latest.getString("comm_content"))
				.put("on_time", latest.getLong("on_time")));
		JSONObject team = new JSONObject();
		for (JSONObject t : teachers) {
			if (t.getInt("m_id") == id) {
				// Teachers of this school, keyed by mt_id.
				team.put(String.valueOf(t.getInt("mt_id")), new JSONObject().put("mt_id", t.getInt("mt_id"))
						.put("mt_name", t.getString("name")).put("mt_face", t.getString("face")));
			}
		}
		o.put("teacher", team.length() == 0 ? "" : team);
		o.put("memo", s.getString("intro"));
		o.put("course_memo", s.getString("course_memo"));
		JSONObject pics = new JSONObject();
		// The pics array is turned into an object keyed "0", "1", … in array order.
		JSONArray pa = s.getJSONArray("pics");
		for (int i = 0; i < pa.length(); i++) {
			pics.put(String.valueOf(i), pa.getString(i));
		}
		o.put("pic_arr", pics);
		o.put("tel", s.getString("tel"));
		JSONObject e = openEvent(id);
		o.put("ac_info", e == null ? "" : new JSONObject().put("ac_id", e.getInt("id")).put("ac_name", e.getString("name"))
				.put("url", webLink(e)));
		return ok(o);
	}

	private String teacherInfo(StubServer.Req r) throws JSONException {
		int id = r.getInt("mt_id", 0);
		for (JSONObject t : teachers) {
			if (t.getInt("mt_id") == id) {
				JSONObject s = school(t.getInt("m_id"));
				// A null "exp" in the seed is sent as JSON null, and a teacher whose school id
				// matches no school gets "" as mechanism.
				return ok(new JSONObject().put("mt_id", id).put("mt_name", t.getString("name"))
						.put("mt_face", t.getString("face")).put("memo", t.getString("memo"))
						.put("mechanism", s == null ? "" : s.getString("name")).put("cc_name", t.getString("cc_name"))
						.put("exp", t.isNull("exp") ? JSONObject.NULL : t.getString("exp")));
			}
		}
		return none();
	}

	private String telCount(StubServer.Req r) throws JSONException {
		int id = r.getInt("m_id", 0);
		if (school(id) == null) {
			return none();
		}
		// The count starts at 1 on a school's first call and goes up by one per call; unknown
		// schools give status 0 and are not counted.
		int n = telCounts.containsKey(id) ? telCounts.get(id) + 1 : 1;
		telCounts.put(id, n);
		return ok(new JSONObject().put("m_id", id).put("count", n));
	}

	/** Test hook: how often tel_count.php was called for a school. */
	public synchronized int telCount(int schoolId) {
		return telCounts.containsKey(schoolId) ? telCounts.get(schoolId) : 0;
	}

	private String commentApi(StubServer.Req r) throws JSONException {
		// obj_type defaults to mechanism when it is missing or empty.
		String type = r.get("obj_type").isEmpty() ? "mechanism" : r.get("obj_type");
		int objId = r.getInt("obj_id", 0);
		// type=add needs non-empty trimmed text and an existing object. The author comes from
		// u_id; without a known user, the fixed guest nickname and an empty picture are used. The
		// reply data is the new comment's id.
		if (r.get("type").equals("add")) {
			String text = r.get("comm_content").trim();
			if (text.isEmpty() || !exists(type, objId)) {
				return none();
			}
			JSONObject u = usersById.get(r.getInt("u_id", 0));
			JSONObject c = new JSONObject().put("id", nextCommentId++).put("obj_type", type).put("obj_id", objId)
					.put("nickname", u == null ? "游客" : u.getString("nickname"))
					.put("user_pic", u == null ? "" : u.getString("user_pic")).put("comm_content", text)
					.put("on_time", System.currentTimeMillis() / 1000);
			comments.add(c);
			return ok(c.getInt("id"));
		}
		// Listing: on_time goes out as a string, newest id first, paged 10 at a time.
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject c : comments) {
			if (c.getString("obj_type").equals(type) && c.getInt("obj_id") == objId) {
				list.add(new JSONObject().put("id", c.getInt("id")).put("nickname", c.getString("nickname"))
						.put("user_pic", c.getString("user_pic")).put("comm_content", c.getString("comm_content"))
						.put("on_time", String.valueOf(c.getLong("on_time"))));
			}
		}
		sort(list, "id", false);
		return page(list, r.getInt("page", 1), "id");
	}

	// ------------------------------------------------------------------ collections

	private boolean exists(String type, int id) throws JSONException {
		// Only these three types exist; any other type gives false, so comment add, collection add
		// and bespeak refuse it.
		switch (type) {
		case "mechanism": return school(id) != null;
		case "activity": return event(id) != null;
		case "tutor": return tutor(id) != null;
		default: return false;
		}
	}

	/**
	 * Linear search over all collections; 0 means none, since collection ids start at 1.
	 */
	private int collectionId(String who, String type, int objId) throws JSONException {
		for (JSONObject c : collections) {
			if (c.getString("who").equals(who) && c.getString("type").equals(type) && c.getInt("obj_id") == objId) {
				return c.getInt("id");
			}
		}
		return 0;
	}

	private String collectionApi(StubServer.Req r) throws JSONException {
		// add answers status 2 for an unknown object, status 0 with the existing id when the
		// caller already collected it, and status 1 with the new id otherwise.
		if (r.get("ac").equals("add")) {
			String type = r.get("obj_type");
			int objId = r.getInt("obj_id", 0);
			if (!exists(type, objId)) {
				return reply(2, "");
			}
			int have = collectionId(who(r), type, objId);
			if (have != 0) {
				return reply(0, have);
			}
			int id = nextCollectionId++;
			collections.add(new JSONObject().put("id", id).put("who", who(r)).put("type", type).put("obj_id", objId));
			return ok(new JSONObject().put("id", id));
		}
		if (r.get("ac").equals("del")) {
			// id is a comma list such as "3,7". Pieces that do not parse become -1, which matches
			// no collection; status 0 when nothing was removed.
			Set<Integer> ids = new HashSet<Integer>();
			for (String s : r.get("id").split(",")) {
				ids.add(parseIntOr(s.trim(), -1));
			}
			int removed = 0;
			for (Iterator<JSONObject> it = collections.iterator(); it.hasNext();) {
				if (ids.contains(it.next().getInt("id"))) {
					it.remove();
					removed++;
				}
			}
			return removed > 0 ? ok("") : none();
		}
		// Any ac other than add or del gives status 2.
		return reply(2, "");
	}

	private String collectionSelect(StubServer.Req r) throws JSONException {
		String type = r.get("obj_type"), who = who(r);
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject c : collections) {
			if (!c.getString("who").equals(who) || !c.getString("type").equals(type)) {
				continue;
			}
			int objId = c.getInt("obj_id");
			// Types other than mechanism and activity are built as tutor records. Only stored
			// entries whose type equals the asked obj_type get here, and add only stores existing
			// types.
			JSONObject o = type.equals("mechanism") ? schoolRecord(school(objId))
					: type.equals("activity") ? eventRecord(event(objId), who) : tutorRecord(tutor(objId));
			// "id" is set to the collection id, so the list is keyed by collection id and sorted
			// newest collection first.
			list.add(o.put("id", c.getInt("id")));
		}
		sort(list, "id", false);
		return keyed(list, "id");
	}

	// ------------------------------------------------------------------ tutors

	private JSONObject tutor(int id) throws JSONException {
		for (JSONObject t : tutors) {
			if (t.getInt("id") == id) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Tutor types keyed by id, each with a course_list keyed by course id and holding tc_name.
	 */
	private String tutorCourse(StubServer.Req r) throws JSONException {
		JSONObject data = new JSONObject();
		for (JSONObject tt : tutorTypes) {
			JSONObject list = new JSONObject();
			JSONObject cs = tt.getJSONObject("courses");
			for (Iterator<String> it = cs.keys(); it.hasNext();) {
				String k = it.next();
				list.put(k, new JSONObject().put("tc_name", cs.getString(k)));
			}
			data.put(String.valueOf(tt.getInt("id")),
					new JSONObject().put("id", tt.getInt("id")).put("tt_name", tt.getString("tt_name")).put("course_list", list));
		}
		return ok(data);
	}

	/** One tutor as the lists read it. */
	private JSONObject tutorRecord(JSONObject t) throws JSONException {
		// Course names follow the order of the tutor's "courses" array.
		List<String> names = new ArrayList<String>();
		JSONArray cs = t.getJSONArray("courses");
		for (int i = 0; i < cs.length(); i++) {
			names.add(courseNames.get(cs.getInt(i)));
		}
		int exp = t.getInt("exp");
		JSONObject o = new JSONObject();
		o.put("tu_id", t.getInt("id"));
		o.put("tu_no", t.getInt("no"));
		o.put("tu_name", t.getString("name"));
		o.put("tu_pic", t.getString("pic"));
		o.put("tu_price", t.getString("price"));
		o.put("tu_exp", exp);
		// An exp of 0 or below sends str_exp and tu_exp_str as JSON null; 5 sends "5" and "5年".
		o.put("str_exp", exp > 0 ? String.valueOf(exp) : JSONObject.NULL);
		o.put("tu_exp_str", exp > 0 ? exp + "年" : JSONObject.NULL);
		o.put("tu_course_str", String.join(",", names));
		// course_third holds the first three names only when there are more than three, for
		// example the first three of four; with three or fewer it is "".
		o.put("course_third", names.size() > 3 ? String.join(",", names.subList(0, 3)) : "");
		o.put("auth_card", t.getInt("auth_card"));
		o.put("auth_cert", t.getInt("auth_cert"));
		o.put("hits", t.getInt("hits"));
		return o;
	}

	private static boolean contains(JSONArray a, int v) throws JSONException {
		for (int i = 0; i < a.length(); i++) {
			if (a.getInt(i) == v) {
				return true;
			}
		}
		return false;
	}

	private String tutorList(StubServer.Req r) throws JSONException {
		int course = r.getInt("course", 0), area = r.getInt("area", 0);
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject t : tutors) {
			// A course or area of 0 matches any tutor; otherwise the tutor's "courses" or "areas"
			// array must contain that id.
			if (course > 0 && !contains(t.getJSONArray("courses"), course) || area > 0 && !contains(t.getJSONArray("areas"), area)) {
				continue;
			}
			list.add(tutorRecord(t));
		}
		String field = r.get("order1");
		// Only tu_price and tu_exp can be chosen as sort fields. Any other order1 sorts by hits,
		// most first, and ignores order2.
		if (field.equals("tu_price") || field.equals("tu_exp")) {
			sort(list, field, r.get("order2").equalsIgnoreCase("ASC"));
		} else {
			sort(list, "hits", false);
		}
		return page(list, r.getInt("page", 1), "tu_id");
	}

	private String tutorInfo(StubServer.Req r) throws JSONException {
		JSONObject t = tutor(r.getInt("tu_id", 0));
		if (t == null) {
			return none();
		}
		// Area ids become names through areaNames, in the tutor's array order.
		List<String> areaList = new ArrayList<String>();
		JSONArray as = t.getJSONArray("areas");
		for (int i = 0; i < as.length(); i++) {
			areaList.add(areaNames.get(as.getInt(i)));
		}
		// Detail adds to the list record; a null "grade" in the seed is sent as JSON null.
		JSONObject o = tutorRecord(t);
		o.put("tu_memo", t.getString("memo"));
		o.put("tu_area_str", String.join(",", areaList));
		o.put("tu_plan", t.getString("plan"));
		o.put("tu_identity", t.getInt("identity"));
		o.put("tu_identity_str", t.getString("identity_str"));
		o.put("tu_school", t.getString("school"));
		o.put("tu_subject", t.getString("subject"));
		o.put("tu_grade_str", t.isNull("grade") ? JSONObject.NULL : t.getString("grade"));
		o.put("tu_work", t.getString("work"));
		o.put("tu_sex", t.getString("sex"));
		o.put("is_collection", collectionId(who(r), "tutor", t.getInt("id")));
		return ok(o);
	}

	private String tutorOrder(StubServer.Req r) throws JSONException {
		String who = who(r);
		// type=order books a tutor; any other type lists the caller's bookings.
		if (r.get("type").equals("order")) {
			int tuId = r.getInt("tu_id", 0);
			if (tutor(tuId) == null) {
				return reply(2, "");
			}
			// Only one booking per caller and tutor; a repeat gives status 0 and keeps the first
			// booking.
			for (JSONObject o : orders) {
				if (o.getString("who").equals(who) && o.getInt("tu_id") == tuId) {
					return none();
				}
			}
			// The order number is "TO", the start day as yyyyMMdd, and the counter padded to four
			// digits, so the third booking ends in "0003". After 9999 the padding grows to five
			// digits.
			String no = "TO" + today.format(DateTimeFormatter.BASIC_ISO_DATE) + String.format("%04d", nextOrderNo++);
			orders.add(new JSONObject().put("who", who).put("tu_id", tuId).put("to_no", no)
					.put("to_time", System.currentTimeMillis() / 1000));
			return ok(new JSONObject().put("to_no", no));
		}
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject o : orders) {
			if (o.getString("who").equals(who)) {
				// Each booking is the tutor's list record plus to_no and to_time as a string,
				// sorted newest first and keyed by to_no.
				JSONObject t = tutorRecord(tutor(o.getInt("tu_id")));
				list.add(t.put("to_no", o.getString("to_no")).put("to_time", String.valueOf(o.getLong("to_time"))));
			}
		}
		sort(list, "to_time", false);
		return keyed(list, "to_no");
	}

	// ------------------------------------------------------------------ events

	private JSONObject event(int id) throws JSONException {
		for (JSONObject e : events) {
			if (e.getInt("id") == id) {
				return e;
			}
		}
		return null;
	}

	/** Days until the event ends: 0 on its last day or when it has no dates, below 0 once ended. */
	private static int endDay(JSONObject e) throws JSONException {
		// "end" in the seed is a day count relative to today, used as is, and a missing or null
		// end counts as 0.
		return e.isNull("end") ? 0 : e.getInt("end");
	}

	private String date(JSONObject e, String key) throws JSONException {
		// Offset days from today as yyyy-MM-dd, so a "start" of -3 gives the date three days
		// before the start day; a missing or null key gives "".
		return e.isNull(key) ? "" : today.plusDays(e.getInt(key)).toString();
	}

	private int likeCount(JSONObject e) throws JSONException {
		// Seed likes plus the number of distinct callers who liked the event since start-up.
		Set<String> s = likes.get(e.getInt("id"));
		return e.getInt("likes") + (s == null ? 0 : s.size());
	}

	/** One event as the lists read it: the old keys and the new keys. */
	private JSONObject eventRecord(JSONObject e, String who) throws JSONException {
		JSONObject s = school(e.getInt("m_id"));
		Set<String> liked = likes.get(e.getInt("id"));
		JSONObject o = new JSONObject();
		o.put("ac_id", e.getInt("id"));
		o.put("ac_name", e.getString("name"));
		o.put("m_id", e.getInt("m_id"));
		o.put("m_name", s.getString("name"));
		o.put("m_face", s.getString("pic"));
		o.put("m_keywords", s.getString("labels"));
		o.put("address", e.getString("address"));
		o.put("ac_pic", e.getString("pic"));
		o.put("ac_price", e.getString("price"));
		o.put("start_date", date(e, "start"));
		o.put("end_date", date(e, "end"));
		o.put("end_day", endDay(e));
		o.put("likes", likeCount(e));
		// is_like is 1 only when this caller is in the event's like set.
		o.put("is_like", liked != null && liked.contains(who) ? 1 : 0);
		o.put("url", webLink(e));
		return o;
	}

	/** The event's own web page, for the few events that have one; "" means the app shows it natively. */
	private static String webLink(JSONObject e) throws JSONException {
		return e.has("web") ? SERVER + e.getString("web") : "";
	}

	/** Events still open first, newest first within each group. */
	private List<JSONObject> sortedEvents(String who) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject e : events) {
			list.add(eventRecord(e, who));
		}
		// Events that have not ended get key 0 and ended ones (end_day below 0) get 1, then ac_id
		// descends. Open 4, ended 5 and open 2 come out as 4, 2, 5.
		list.sort(Comparator.comparingInt((JSONObject o) -> o.optInt("end_day") < 0 ? 1 : 0)
				.thenComparing(Comparator.comparingInt((JSONObject o) -> o.optInt("ac_id")).reversed()));
		return list;
	}

	private String activityList(StubServer.Req r) throws JSONException {
		return page(sortedEvents(who(r)), r.getInt("page", 1), "ac_id");
	}

	private String activityInfo(StubServer.Req r) throws JSONException {
		JSONObject e = event(r.getInt("ac_id", 0));
		if (e == null) {
			return none();
		}
		// Detail is the list record plus the event's extra seed text and the caller's collection
		// id.
		JSONObject o = eventRecord(e, who(r));
		o.put("date_memo", e.getString("date_memo"));
		o.put("is_collection", collectionId(who(r), "activity", e.getInt("id")));
		o.put("memo", e.getString("memo"));
		o.put("ac_tips", e.getString("tips"));
		o.put("ac_gps", e.getString("gps"));
		o.put("tel", e.getString("tel"));
		return ok(o);
	}

	private String activityLike(StubServer.Req r) throws JSONException {
		JSONObject e = event(r.getInt("ac_id", 0));
		if (e == null) {
			return none();
		}
		// An event's like set is created on its first like.
		Set<String> s = likes.get(e.getInt("id"));
		if (s == null) {
			s = new HashSet<String>();
			likes.put(e.getInt("id"), s);
		}
		// Set.add returns false when this caller already liked the event, which gives status 3
		// with a message; otherwise the reply holds the new total.
		if (!s.add(who(r))) {
			return reply(3, "您已经赞过了");
		}
		return ok(new JSONObject().put("likes", likeCount(e)));
	}

	private String bespeakApi(StubServer.Req r) throws JSONException {
		String type = r.get("type");
		int objId = r.getInt("obj_id", 0);
		// Only existing schools and events can be bespoken; anything else gives status 2.
		if (!type.equals("mechanism") && !type.equals("activity") || !exists(type, objId)) {
			return reply(2, "");
		}
		for (JSONObject b : bespeaks) {
			// One bespeak per caller, type and object; a repeat gives status 3 and stores nothing.
			if (b.getString("who").equals(who(r)) && b.getString("type").equals(type) && b.getInt("obj_id") == objId) {
				return reply(3, "您已经预约过了");
			}
		}
		bespeaks.add(new JSONObject().put("who", who(r)).put("type", type).put("obj_id", objId).put("tel", r.get("tel"))
				.put("name", r.get("name")).put("sex", r.get("sex")));
		return ok("");
	}

	// ------------------------------------------------------------------ search, messages, classes

	private static boolean matches(String keywords, String... fields) {
		// Empty keywords match everything. Otherwise a record matches when any non-null field
		// contains the keywords as an exact, case-sensitive substring.
		if (keywords.isEmpty()) {
			return true;
		}
		for (String f : fields) {
			if (f != null && f.contains(keywords)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Category name and sub-category name joined by a comma, so a search can hit them. optString
	 * gives "" when the sub id is missing, and an unknown category gives "".
	 */
	private String categoryNames(JSONObject s) throws JSONException {
		for (JSONObject c : categories) {
			if (c.getInt("id") == s.getInt("cc_id")) {
				return c.getString("name") + "," + c.getJSONObject("subs").optString(String.valueOf(s.getInt("c_id")));
			}
		}
		return "";
	}

	private List<JSONObject> findSchools(String k) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject s : schools) {
			if (matches(k, s.getString("name"), s.getString("address"), s.getString("labels"), s.getString("area"),
					s.getString("street"), categoryNames(s))) {
				list.add(schoolRecord(s));
			}
		}
		sort(list, "hits", false);
		return list;
	}

	private String searchApi(StubServer.Req r) throws JSONException {
		// All whitespace is removed from the keywords, so "a b" searches for "ab".
		String k = r.get("keywords").replaceAll("\\s+", "");
		List<JSONObject> list = new ArrayList<JSONObject>();
		String key;
		// type picks the records and the key they are keyed by; an unknown type gives status 2.
		switch (r.get("type")) {
		case "mechanism":
			list = findSchools(k);
			key = "m_id";
			break;
		case "tutor":
			for (JSONObject t : tutors) {
				JSONObject o = tutorRecord(t);
				if (matches(k, t.getString("name"), o.getString("tu_course_str"), t.getString("memo"), t.getString("school"),
						t.getString("work"))) {
					list.add(o);
				}
			}
			sort(list, "hits", false);
			key = "tu_id";
			break;
		case "activity":
			for (JSONObject o : sortedEvents(who(r))) {
				if (matches(k, o.getString("ac_name"), o.getString("m_name"), o.getString("address"))) {
					list.add(o);
				}
			}
			key = "ac_id";
			break;
		default:
			return reply(2, "");
		}
		// With a page parameter the results are paged 10 at a time; without one they all come in a
		// single reply. Both ways the results are numbered.
		return r.params.containsKey("page") ? page(list, r.getInt("page", 1), key) : keyed(list, key);
	}

	private String searchIndex(StubServer.Req r) throws JSONException {
		String k = r.get("keywords").replaceAll("\\s+", "");
		// Schools are ranked by hits and only events not yet ended are kept, ranked by likes, most
		// first; each list is numbered, then cut to its first six.
		List<JSONObject> ss = findSchools(k);
		numberOrder(ss);
		List<JSONObject> es = new ArrayList<JSONObject>();
		for (JSONObject o : sortedEvents(who(r))) {
			if (o.getInt("end_day") >= 0 && matches(k, o.getString("ac_name"), o.getString("m_name"), o.getString("address"))) {
				es.add(o);
			}
		}
		sort(es, "likes", false);
		numberOrder(es);
		// Status 0 only when both lists are empty.
		if (ss.isEmpty() && es.isEmpty()) {
			return none();
		}
		// Unlike the other lists, these are JSON arrays in rank order, not objects keyed by id.
		return ok(new JSONObject().put("m_list", new JSONArray(ss.subList(0, Math.min(6, ss.size()))))
				.put("ac_list", new JSONArray(es.subList(0, Math.min(6, es.size())))));
	}

	private String systemMsgList(StubServer.Req r) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject m : messages) {
			// start_time is a string of epoch seconds counted back from start-up by days_ago.
			list.add(new JSONObject().put("id", m.getInt("id")).put("title", m.getString("title"))
					.put("start_time", String.valueOf(startSeconds - m.getInt("days_ago") * 86400L)));
		}
		// Newest id first, with all messages in one reply.
		sort(list, "id", false);
		return keyed(list, "id");
	}

	/** One message's page, system_msg_info.php?id=N (no path in the app names one), or null. */
	synchronized String messagePage(StubServer.Req r) {
		try {
			// The shown date is LocalDate.now() minus days_ago, not the fixed today field. Title
			// and body are put into the page as they stand in the seed.
			int id = r.getInt("id", 0);
			for (JSONObject m : messages) {
				if (m.getInt("id") == id) {
					String day = LocalDate.now().minusDays(m.getInt("days_ago")).toString();
					return "<html><head><meta charset=\"utf-8\"/><title>" + m.getString("title") + "</title></head><body><h3>"
							+ m.getString("title") + "</h3><p>" + day + "</p><p>" + m.getString("body") + "</p></body></html>";
				}
			}
			// null when no message has the id.
			return null;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Every class whose school lies in the asked area and street, in one reply. */
	private String courseList(StubServer.Req r) throws JSONException {
		String area = r.get("area"), street = r.get("street");
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject c : classes) {
			JSONObject s = school(c.getInt("m_id"));
			// An empty area or street matches any school; otherwise the match must be exact, with
			// no special handling for 附近 or 全部 as in mechanismList.
			if (!area.isEmpty() && !area.equals(s.getString("area")) || !street.isEmpty() && !street.equals(s.getString("street"))) {
				continue;
			}
			list.add(new JSONObject().put("mc_id", c.getInt("mc_id")).put("mc_name", c.getString("mc_name"))
					.put("m_id", c.getInt("m_id")).put("address", s.getString("address")).put("teacher", c.getString("teacher"))
					.put("mc_price", c.getString("price")).put("mc_pic", c.getString("pic")));
		}
		// Not paged: every matching class comes in one reply, keyed by mc_id.
		return keyed(list, "mc_id");
	}

	// ------------------------------------------------------------------ lists

	/** Sorts by a record key, numerically when both values are numbers. */
	private static void sort(List<JSONObject> list, final String key, boolean asc) {
		// optString gives "" for a missing key. When both values parse as numbers they compare
		// numerically, so 9 comes before 10; otherwise they compare as strings, so "" comes before
		// any digit. List.sort is stable, so equal keys keep their earlier order in both
		// directions.
		Comparator<JSONObject> c = (a, b) -> {
			String x = a.optString(key), y = b.optString(key);
			try {
				return Double.compare(Double.parseDouble(x), Double.parseDouble(y));
			} catch (NumberFormatException e) {
				return x.compareTo(y);
			}
		};
		list.sort(asc ? c : c.reversed());
	}

	/** Sets "order" (and "ac_order") to each record's 1-based rank, which the screens sort pages by. */
	private static void numberOrder(List<JSONObject> list) throws JSONException {
		for (int i = 0; i < list.size(); i++) {
			// page numbers the whole list before cutting it, so ranks run on across pages: the
			// first record of page 2 has order 11.
			list.get(i).put("order", i + 1);
			if (list.get(i).has("ac_id")) {
				list.get(i).put("ac_order", i + 1);
			}
		}
	}

	/** Page n (from 1) of 10 records, as an object keyed by id; status 0 when the page is empty. */
	private static String page(List<JSONObject> list, int n, String idKey) throws JSONException {
		numberOrder(list);
		// Page 0 or a negative page gives a negative start, which is clamped to 0, so it behaves
		// as page 1. With 23 records, page 3 holds indexes 20 to 22 and page 4 gives status 0.
		int from = Math.max(0, (n - 1) * PAGE_SIZE);
		if (from >= list.size()) {
			return none();
		}
		return byId(list.subList(from, Math.min(list.size(), from + PAGE_SIZE)), idKey);
	}

	/** All records, numbered, as an object keyed by id; status 0 when there are none. */
	private static String keyed(List<JSONObject> list, String idKey) throws JSONException {
		numberOrder(list);
		return byId(list, idKey);
	}

	/**
	 * Each record is keyed by the string form of its idKey value, and a later record with the same
	 * value replaces an earlier one.
	 */
	private static String byId(List<JSONObject> list, String idKey) throws JSONException {
		if (list.isEmpty()) {
			return none();
		}
		JSONObject data = new JSONObject();
		for (JSONObject o : list) {
			data.put(o.getString(idKey), o);
		}
		return ok(data);
	}

	private static JSONObject copy(JSONObject o) throws JSONException {
		// Round trip through text, so changes to the copy do not reach the seed object.
		return new JSONObject(o.toString());
	}

	private static int parseIntOr(String s, int def) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * Turns "lng,lat" into [lng, lat]. Fewer than two parts or a part that is not a number gives
	 * null, and parts after the second are ignored.
	 */
	private static double[] lngLat(String s) {
		String[] p = s.split(",");
		if (p.length < 2) {
			return null;
		}
		try {
			return new double[] {Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Metres between two "lng,lat" points. */
	private static double distance(double[] a, double[] b) {
		// Haversine formula on a sphere of radius 6371000 m, with index 0 as longitude and index 1
		// as latitude; two points 0.001° of latitude apart come out about 111 m apart.
		double la1 = Math.toRadians(a[1]), la2 = Math.toRadians(b[1]);
		double dLa = la2 - la1, dLo = Math.toRadians(b[0] - a[0]);
		double h = Math.sin(dLa / 2) * Math.sin(dLa / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dLo / 2) * Math.sin(dLo / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
	}
}
