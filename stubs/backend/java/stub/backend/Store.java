/*
 * Stand-in for the app's backend server (the real one cannot be reached here): the data and the
 * work of each route. Everything lives in memory, seeded at start from backend-seed.json (with the
 * pictures it names under backend-files/), and every answer is computed from that state.
 * Answers use the envelope {state, description, data}.
 */
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import stub.backend.Http.Part;
import stub.backend.Http.Req;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Answers each backend route from maps held in memory and fills in the {state, description, data}
 * envelope through ok, fail and env. seeded() finds the seed file and then its pictures on the
 * class path or under the biyab.stubData folder, and load turns it into cities, categories, users,
 * places and comments. Seeded ids go through bump, so next, which starts each prefix at 1001,
 * hands out later ids past them. The route methods are synchronized on the store and share its
 * maps; register needs a code from requestCode that is under ten minutes old, and a place is
 * listed only once setAddress has given it a geo point. Write routes with no read route of their
 * own log an entry through record, and tests read those entries back with requests(kind).
 */
public final class Store {

    private static final Logger LOG = Logger.getLogger("stub.backend");
    static final String SEED = "backend-seed.json", FILES = "backend-files/";
    static final long CODE_LIFETIME_MS = 10 * 60 * 1000;

    static final class City { String id, name, provinceId; }
    static final class Category { String id, name, icon, parentId; boolean main; }
    static final class Slide { String id, picture; List<String> categories; }
    static final class Contact { String id, typeId, usageId, value; }
    static final class Comment { String id, pelak, user, text, date; }
    static final class Code { String code; long at; }

    static final class User {
        String code, mobile, name = "", family = "", sexId = "", birthYear = "", cityId = "", avatar = "", password = "";
        List<String> favorites = new ArrayList<>();
    }

    static final class Place {
        String pelak, name, addressId = "", cityId = "", address = "", geoPoint = "", registeredBy = "", owner = "", created;
        List<String> categories = new ArrayList<>(), media = new ArrayList<>();
        List<Contact> contacts = new ArrayList<>();
        Map<String, Integer> ratings = new LinkedHashMap<>();
    }

    /** A stored file (seed picture or upload), served back under Files/{id}/{name}. */
    public static final class StoredFile {
        public final String id, name, contentType;
        public final byte[] bytes;

        StoredFile(String id, String name, String contentType, byte[] bytes) {
            this.id = id;
            this.name = name;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    private final SecureRandom random = new SecureRandom();
    volatile String base = "http://127.0.0.1/v1/";
    private int pageSize = 10, categoryPageSize = 12;
    private JsonObject app = new JsonObject();
    private final Map<String, String> provinces = new LinkedHashMap<>(), contactTypes = new LinkedHashMap<>();
    private final Map<String, City> cities = new LinkedHashMap<>();
    private final Map<String, Category> categories = new LinkedHashMap<>();
    private final Map<String, JsonArray> dataValues = new LinkedHashMap<>();
    private final List<Slide> slides = new ArrayList<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>(), sms = new HashMap<>(), seedFiles = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, Place> places = new LinkedHashMap<>();
    private final List<Comment> comments = new ArrayList<>();
    private final Map<String, StoredFile> files = new HashMap<>();
    private final List<JsonObject> requests = new ArrayList<>();
    private final Map<String, Integer> counters = new HashMap<>();

    // ------------------------------------------------------------------ seed

    /** Loads the seed from the class path (test resources) or else from stubs/backend/data. */
    public static Store seeded() throws IOException {
        Store s = new Store();
        try (InputStream in = open(SEED)) {
            s.load(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        }
        return s;
    }

    private static InputStream open(String name) throws IOException {
        InputStream in = Store.class.getResourceAsStream("/" + name);
        if (in != null) return in;
        File f = new File(System.getProperty("biyab.stubData", "stubs/backend/data"), name);
        if (!f.isFile()) throw new IOException("backend stand-in: no " + name + " on the class path nor at " + f);
        return new FileInputStream(f);
    }

    private void load(JsonObject seed) throws IOException {
        pageSize = seed.has("page_size") ? seed.get("page_size").getAsInt() : pageSize;
        categoryPageSize = seed.has("category_page_size") ? seed.get("category_page_size").getAsInt() : categoryPageSize;
        app = seed.getAsJsonObject("app");
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("contact_types").entrySet())
            contactTypes.put(e.getKey(), e.getValue().getAsString());
        for (JsonElement pe : seed.getAsJsonArray("provinces")) {
            JsonObject p = pe.getAsJsonObject();
            provinces.put(s(p, "id"), s(p, "name"));
            for (JsonElement ce : p.getAsJsonArray("cities")) {
                City c = new City();
                c.id = s(ce.getAsJsonObject(), "id");
                c.name = s(ce.getAsJsonObject(), "name");
                c.provinceId = s(p, "id");
                cities.put(c.id, c);
            }
        }
        for (JsonElement ce : seed.getAsJsonArray("categories")) {
            JsonObject c = ce.getAsJsonObject();
            Category l1 = category(c, "", "");
            for (JsonElement child : c.getAsJsonArray("children")) category(child.getAsJsonObject(), l1.id, l1.icon);
        }
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("data_values").entrySet())
            dataValues.put(e.getKey(), e.getValue().getAsJsonArray());
        for (JsonElement se : seed.getAsJsonArray("slides")) {
            Slide sl = new Slide();
            sl.id = s(se.getAsJsonObject(), "id");
            sl.picture = seedFile(s(se.getAsJsonObject(), "picture"));
            sl.categories = strings(se.getAsJsonObject().getAsJsonArray("categories"));
            slides.add(sl);
        }
        for (JsonElement ue : seed.getAsJsonArray("users")) {
            JsonObject j = ue.getAsJsonObject();
            User u = new User();
            u.code = bump(s(j, "user_code"));
            u.mobile = s(j, "mobile");
            u.name = s(j, "name");
            u.family = s(j, "family");
            u.sexId = s(j, "sex_id");
            u.birthYear = s(j, "birth_year");
            u.cityId = s(j, "city_id");
            u.avatar = s(j, "avatar").isEmpty() ? "" : seedFile(s(j, "avatar"));
            u.favorites = strings(j.getAsJsonArray("favorite_categories"));
            users.put(u.code, u);
        }
        for (JsonElement pe : seed.getAsJsonArray("places")) {
            JsonObject j = pe.getAsJsonObject();
            Place p = new Place();
            p.pelak = bump(s(j, "pelak"));
            p.name = s(j, "name");
            p.categories = strings(j.getAsJsonArray("categories"));
            p.cityId = s(j, "city_id");
            p.address = s(j, "address");
            p.geoPoint = s(j, "geo_point");
            p.addressId = next("A");
            p.registeredBy = s(j, "registered_by");
            p.owner = s(j, "owner");
            p.created = s(j, "created");
            for (String phone : strings(j.getAsJsonArray("phones"))) p.contacts.add(contact("4", "", phone));
            for (JsonElement so : j.getAsJsonArray("social"))
                p.contacts.add(contact("1", s(so.getAsJsonObject(), "usage_id"), s(so.getAsJsonObject(), "value")));
            for (String pic : strings(j.getAsJsonArray("pictures"))) p.media.add(seedFile(pic));
            for (JsonElement r : j.getAsJsonArray("ratings")) p.ratings.put(next("seed-rating-"), r.getAsInt());
            places.put(p.pelak, p);
        }
        for (JsonElement ce : seed.getAsJsonArray("comments")) {
            JsonObject j = ce.getAsJsonObject();
            Comment c = new Comment();
            c.id = next("C");
            c.pelak = s(j, "pelak");
            c.user = s(j, "user");
            c.text = s(j, "text");
            c.date = s(j, "date");
            comments.add(c);
        }
        seedFile(s(app, "download_file"));
    }

    private Category category(JsonObject j, String parentId, String parentIcon) throws IOException {
        Category c = new Category();
        c.id = s(j, "id");
        c.name = s(j, "name");
        c.parentId = parentId;
        c.icon = j.has("icon") ? seedFile(s(j, "icon")) : parentIcon;
        c.main = j.has("main") && j.get("main").getAsBoolean();
        categories.put(c.id, c);
        return c;
    }

    /** Stores a picture of the seed once and returns its file id. */
    private String seedFile(String name) throws IOException {
        String id = seedFiles.get(name);
        if (id != null) return id;
        try (InputStream in = open(FILES + name)) {
            id = next("F");
            files.put(id, new StoredFile(id, name, contentType(name), Http.readAll(in)));
        }
        seedFiles.put(name, id);
        return id;
    }

    // ------------------------------------------------------------------ helpers

    private static String s(JsonObject j, String key) {
        JsonElement e = j.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static List<String> strings(JsonArray a) {
        List<String> out = new ArrayList<>();
        if (a != null) for (JsonElement e : a) out.add(e.getAsString());
        return out;
    }

    /** Builds an object from key/value pairs; null values are left out, others become strings. */
    static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v != null) j.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : new JsonPrimitive(String.valueOf(v)));
        }
        return j;
    }

    static JsonObject env(String state, String description, JsonElement data) {
        JsonObject j = new JsonObject();
        j.addProperty("state", state);
        j.addProperty("description", description);
        j.add("data", data == null ? JsonNull.INSTANCE : data);
        return j;
    }

    static JsonObject ok(String description, JsonElement data) {
        return env("ok", description, data);
    }

    static JsonObject fail(String state, String description) {
        return env(state, description, null);
    }

    private static JsonPrimitive str(String s) {
        return new JsonPrimitive(s);
    }

    private String next(String prefix) {
        Integer n = counters.get(prefix);
        n = n == null ? 1001 : n + 1;
        counters.put(prefix, n);
        return prefix + n;
    }

    /** Keeps the counter of an id's prefix past a seeded id such as P1032. */
    private String bump(String id) {
        int i = id.length();
        while (i > 0 && Character.isDigit(id.charAt(i - 1))) i--;
        if (i < id.length()) {
            int n = Integer.parseInt(id.substring(i));
            Integer c = counters.get(id.substring(0, i));
            if (c == null || c < n) counters.put(id.substring(0, i), n);
        }
        return id;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static int page(Req r) {
        try {
            return Math.max(1, Integer.parseInt(r.p("page")));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /** {records, total} of one page, or null past the last page (how the app's lists end). */
    private static JsonObject paged(List<JsonObject> all, int page, int size) {
        int from = (page - 1) * size;
        if (from >= all.size()) return null;
        JsonArray records = new JsonArray();
        for (JsonObject j : all.subList(from, Math.min(all.size(), from + size))) records.add(j);
        return o("records", records, "total", all.size());
    }

    private static JsonObject all(List<JsonObject> list) {
        JsonArray records = new JsonArray();
        for (JsonObject j : list) records.add(j);
        return o("records", records, "total", list.size());
    }

    /** "lat,lng" (spaces allowed) as two doubles, or null. */
    static double[] point(String s) {
        String[] p = s.split(",");
        if (p.length != 2) return null;
        try {
            double lat = Double.parseDouble(p[0].trim()), lng = Double.parseDouble(p[1].trim());
            return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[]{lat, lng} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Great-circle distance in metres. */
    static double metres(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static Double number(String s) {
        try {
            return s.isEmpty() ? null : Double.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? digits(x[i]) : 0, i < y.length ? digits(y[i]) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    private static int digits(String s) {
        String d = s.replaceAll("\\D", "");
        return d.isEmpty() ? 0 : Integer.parseInt(d);
    }

    static String contentType(String name) {
        String ext = extension(name);
        switch (ext) {
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "mp4": return "video/mp4";
            case "3gp": return "video/3gpp";
            case "apk": return "application/vnd.android.package-archive";
            default: return "application/octet-stream";
        }
    }

    static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    private static boolean isImage(String name) {
        return contentType(name).startsWith("image/");
    }

    String fileUrl(String id) {
        StoredFile f = files.get(id);
        try {
            return f == null ? "" : base + "Files/" + id + "/" + URLEncoder.encode(f.name, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private User who(Req r) {
        String code = tokens.get(r.token());
        return code == null ? null : users.get(code);
    }

    private String newToken(User u) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 16; i++) b.append(String.format("%02x", random.nextInt(256)));
        tokens.put(b.toString(), u.code);
        return b.toString();
    }

    private static String displayName(User u) {
        String n = u == null ? "" : (u.name + " " + u.family).trim();
        return n.isEmpty() ? "Biyab user" : n;
    }

    private void record(String kind, Req r, Object... kv) {
        JsonObject j = o(kv);
        j.addProperty("kind", kind);
        User u = who(r);
        j.addProperty("user_code", u == null ? r.p("user_code") : u.code);
        j.addProperty("date", now());
        requests.add(j);
    }

    /** The categories named by a comma list, or null if one is unknown. */
    private List<String> categoryIds(String csv) {
        List<String> ids = Http.list(csv);
        for (String id : ids) if (!categories.containsKey(id)) return null;
        return ids;
    }

    private List<Place> placesWhere(java.util.function.Predicate<Place> test) {
        List<Place> out = new ArrayList<>();
        for (Place p : places.values()) if (!p.geoPoint.isEmpty() && test.test(p)) out.add(p);
        return out;
    }

    /** A place that has its address (so it can be shown), or null. */
    private Place listed(String pelak) {
        Place p = places.get(pelak);
        return p == null || p.geoPoint.isEmpty() ? null : p;
    }

    private List<Comment> commentsWhere(java.util.function.Predicate<Comment> test) {
        List<Comment> out = new ArrayList<>();
        for (Comment c : comments) if (test.test(c)) out.add(c);
        Collections.sort(out, new Comparator<Comment>() {
            public int compare(Comment a, Comment b) {
                int c = b.date.compareTo(a.date);
                return c != 0 ? c : Integer.compare(digits(b.id), digits(a.id));
            }
        });
        return out;
    }

    // ------------------------------------------------------------------ JSON of the models

    private JsonObject categoryJson(Category c) {
        Category parent = categories.get(c.parentId);
        return o("id", c.id, "name", c.name, "level", c.parentId.isEmpty() ? "1" : "2", "url", fileUrl(c.icon),
                "parent_id", c.parentId, "parent_name", parent == null ? "" : parent.name,
                "dataKey_id", c.id, "dataKey_name", c.name);
    }

    private JsonArray categoriesJson(List<String> ids) {
        JsonArray a = new JsonArray();
        for (String id : ids) if (categories.containsKey(id)) a.add(categoryJson(categories.get(id)));
        return a;
    }

    private String average(Place p) {
        if (p.ratings.isEmpty()) return "0";
        double sum = 0;
        for (int v : p.ratings.values()) sum += v;
        return String.format(Locale.US, "%.1f", sum / p.ratings.size());
    }

    private int commentCount(String pelak) {
        int n = 0;
        for (Comment c : comments) if (c.pelak.equals(pelak)) n++;
        return n;
    }

    /** A place in list form (records of Nearby, MyCollections and the user's comments). */
    private JsonObject placeJson(Place p, double[] from) {
        Category l2 = p.categories.isEmpty() ? null : categories.get(p.categories.get(0));
        Category l1 = l2 == null ? null : categories.get(l2.parentId.isEmpty() ? l2.id : l2.parentId);
        City city = cities.get(p.cityId);
        JsonArray pictures = new JsonArray();
        for (String id : p.media) if (isImage(files.get(id).name)) pictures.add(fileUrl(id));
        double[] at = point(p.geoPoint);
        return o("pelak", p.pelak, "name", p.name, "address", p.address, "city", city == null ? "" : city.name,
                "geo_point", p.geoPoint,
                "distance_point", from == null || at == null ? "" : String.valueOf(Math.round(metres(from, at))),
                "level1_id", l1 == null ? "" : l1.id, "level1_name", l1 == null ? "" : l1.name,
                "level2_id", l2 == null ? "" : l2.id, "level2_name", l2 == null ? "" : l2.name,
                "levels_2", categoriesJson(p.categories),
                "rate", o("average", average(p), "count", p.ratings.size()),
                "comments_count", commentCount(p.pelak),
                "url_pictures", pictures.size() == 0 ? null : pictures);
    }

    /** A place in detail form (InfoBiyab). */
    private JsonObject placeDetail(Place p) {
        JsonObject j = placeJson(p, null);
        City city = cities.get(p.cityId);
        JsonArray addresses = new JsonArray();
        addresses.add(o("id", p.addressId, "province_id", city == null ? "" : city.provinceId, "city_id", p.cityId,
                "city_name", city == null ? "" : city.name, "address", p.address, "geo_point", p.geoPoint));
        JsonArray images = new JsonArray(), contacts = new JsonArray();
        for (String id : p.media) images.add(o("id", id, "url", fileUrl(id), "type", extension(files.get(id).name)));
        for (Contact c : p.contacts) contacts.add(contactJson(c));
        j.add("addresses", addresses);
        j.add("categories", categoriesJson(p.categories));
        if (images.size() > 0) j.add("url_images", images);
        if (contacts.size() > 0) j.add("contacts", contacts);
        return j;
    }

    private JsonObject contactJson(Contact c) {
        String usageName = "";
        JsonArray social = dataValues.get("socialnet_address");
        if (social != null) for (JsonElement e : social)
            if (s(e.getAsJsonObject(), "id").equals(c.usageId)) usageName = s(e.getAsJsonObject(), "name");
        return o("id", c.id, "type_id", c.typeId, "type_name", contactTypes.get(c.typeId), "usage_id", c.usageId,
                "usage_name", usageName, "value", c.value);
    }

    private Contact contact(String typeId, String usageId, String value) {
        Contact c = new Contact();
        c.id = next("K");
        c.typeId = typeId;
        c.usageId = usageId;
        c.value = value;
        return c;
    }

    private JsonObject userJson(User u, String token, boolean isNew) {
        City city = cities.get(u.cityId);
        JsonArray favorites = new JsonArray();
        for (String id : u.favorites)
            if (categories.containsKey(id)) favorites.add(o("dataKey_id", id, "dataKey_name", categories.get(id).name));
        return o("user_code", u.code, "access_token", token, "expire_in", token == null ? null : "86400",
                "is_new", isNew ? "1" : "0", "mobile", u.mobile, "name", u.name, "family", u.family,
                "sex_id", u.sexId, "birth_year", u.birthYear,
                "province_id", city == null ? "" : city.provinceId,
                "province_name", city == null ? "" : provinces.get(city.provinceId),
                "city_id", u.cityId, "city_name", city == null ? "" : city.name,
                "avatar", o("url", u.avatar.isEmpty() ? "" : fileUrl(u.avatar), "type", u.avatar.isEmpty() ? "" : extension(files.get(u.avatar).name)),
                "access", new JsonArray(), "favorite_categories", favorites);
    }

    private JsonObject commentJson(Comment c) {
        User u = users.get(c.user);
        return o("id", c.id, "text", c.text, "user", displayName(u), "date", c.date,
                "url", u == null || u.avatar.isEmpty() ? "" : fileUrl(u.avatar));
    }

    // ------------------------------------------------------------------ for tests

    /** The text of the last SMS sent to a phone (its digits are the login code), or null. */
    public synchronized String lastSms(String phone) {
        return sms.get(phone);
    }

    /** For tests of the update check: the version offered and the oldest one still accepted. */
    public synchronized void setVersions(String latest, String min) {
        app.addProperty("latest_version", latest);
        app.addProperty("min_version", min);
    }

    /** Write requests that have no read route of their own: kind "report", "ownership", "edit", "feedback". */
    public synchronized List<JsonObject> requests(String kind) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject j : requests) if (s(j, "kind").equals(kind)) out.add(j.deepCopy());
        return out;
    }

    public synchronized StoredFile file(String id) {
        return files.get(id);
    }

    // ------------------------------------------------------------------ account

    synchronized JsonObject requestCode(Req r) {
        String phone = r.path("phone");
        if (!phone.matches("09\\d{9}")) return env("invalid_phone", "Enter a mobile number such as 09121234567", str(""));
        Code c = new Code();
        c.code = String.valueOf(10000 + random.nextInt(90000));
        c.at = System.currentTimeMillis();
        codes.put(phone, c);
        String text = "Your Biyab login code is " + c.code;
        sms.put(phone, text);
        LOG.info("SMS to " + phone + ": " + text);
        return ok("A login code was sent by SMS", str(""));
    }

    synchronized JsonObject register(Req r) {
        String phone = r.path("phone");
        Code c = codes.get(phone);
        if (c == null) return fail("no_code", "Ask for a login code first");
        if (System.currentTimeMillis() - c.at > CODE_LIFETIME_MS) {
            codes.remove(phone);
            return fail("expired_code", "The code has expired; ask for a new one");
        }
        if (!c.code.equals(r.p("confirm_code"))) return fail("wrong_code", "The code is not correct");
        codes.remove(phone);
        User u = null;
        for (User x : users.values()) if (x.mobile.equals(phone)) u = x;
        boolean isNew = u == null;
        if (isNew) {
            u = new User();
            u.code = next("U");
            u.mobile = phone;
            users.put(u.code, u);
        }
        return ok(isNew ? "Welcome to Biyab" : "Welcome back", userJson(u, newToken(u), isNew));
    }

    synchronized JsonObject changePassword(Req r) {
        User u = users.get(r.path("user_code"));
        if (u == null) return fail("not_found", "No such user");
        if (r.p("new_password").isEmpty()) return fail("err", "The new password is empty");
        u.password = r.p("new_password");
        return ok("The password was changed", userJson(u, newToken(u), false));
    }

    synchronized JsonObject editProfile(Req r) {
        User u = users.get(r.path("user_code"));
        if (u == null) return fail("not_found", "No such user");
        String sex = r.p("sex_id"), year = r.p("birth_year");
        if (!sex.matches("|1|2")) return fail("err", "Pick man or woman");
        if (!year.matches("|1[34]\\d\\d")) return fail("err", "The birth year is not valid");
        if (r.has("name")) u.name = r.p("name");
        if (r.has("family")) u.family = r.p("family");
        if (r.has("sex_id")) u.sexId = sex;
        if (r.has("birth_year")) u.birthYear = year;
        return ok("Your profile was saved", str(""));
    }

    synchronized JsonObject editFavorites(Req r) {
        User u = users.get(r.path("user_code"));
        if (u == null) return fail("not_found", "No such user");
        List<String> ids = categoryIds(r.p("categories"));
        if (ids == null) return fail("err", "Unknown category");
        u.favorites = ids;
        return ok("Your favourite categories were saved", str(""));
    }

    synchronized JsonObject changeLocation(Req r) {
        User u = users.get(r.path("user_code"));
        if (u == null) return fail("not_found", "No such user");
        if (!cities.containsKey(r.p("city"))) return fail("err", "Pick a city");
        u.cityId = r.p("city");
        return ok("Your city was saved", str(""));
    }

    /** Stores the first file of a multipart request; null if there is none or its kind is not allowed. */
    private StoredFile upload(Req r) {
        Part part = null;
        for (Part p : r.files) if (part == null || p.field.equals("files[]")) part = p;
        if (part == null || !extension(part.filename).matches("jpg|jpeg|png|gif|webp|mp4|3gp")) return null;
        String id = next("F");
        String type = contentType(part.filename);
        StoredFile f = new StoredFile(id, part.filename, type.equals("application/octet-stream") ? part.contentType : type, part.bytes);
        files.put(id, f);
        return f;
    }

    synchronized JsonObject uploadAvatar(Req r) {
        User u = users.get(r.path("user_code"));
        if (u == null) return fail("not_found", "No such user");
        StoredFile f = upload(r);
        if (f == null) return fail("err", "Send a jpg, png or mp4 file");
        if (r.p("is_avatar").equals("1")) u.avatar = f.id;
        JsonObject data = userJson(u, null, false);
        data.addProperty("file_url", fileUrl(f.id));
        return ok("Your picture was saved", data);
    }

    // ------------------------------------------------------------------ app

    synchronized JsonObject checkUpdate(Req r) {
        if (!r.p("package_name").equals(s(app, "package_name"))) return fail("not_found", "Unknown app");
        String current = r.p("current_version"), latest = s(app, "latest_version");
        boolean valid = current.isEmpty() || compareVersions(current, s(app, "min_version")) >= 0;
        boolean newer = !current.isEmpty() && compareVersions(latest, current) > 0;
        String text = !valid ? "This version is no longer supported; please install version " + latest
                : newer ? "Version " + latest + " is available" : "You have the latest version";
        return ok(text, o("current_version_is_valid", valid ? "1" : "0", "new_version", latest,
                "download_url", fileUrl(seedFiles.get(s(app, "download_file")))));
    }

    synchronized JsonObject changeLog(Req r) {
        if (!r.p("package_name").equals(s(app, "package_name"))) return env("not_found", "Unknown app", new JsonArray());
        return ok("", app.getAsJsonArray("change_log").deepCopy());
    }

    synchronized JsonObject about(Req r) {
        if (!r.p("package_name").equals(s(app, "package_name"))) return fail("not_found", "Unknown app");
        return ok("", o("about", s(app, "about")));
    }

    synchronized JsonObject feedback(Req r) {
        if (r.p("message").isEmpty()) return fail("err", "Write a message first");
        String id = next("R");
        record("feedback", r, "id", id, "message", r.p("message"));
        return ok("Thank you, your message was sent", o("id", id));
    }

    // ------------------------------------------------------------------ reference data

    synchronized JsonObject locations(Req r) {
        String in = r.p("input_type"), value = r.p("input_value"), out = r.p("output_type");
        List<JsonObject> records = new ArrayList<>();
        for (City c : cities.values()) {
            boolean match = in.equals("country_id") ? value.equals("1")
                    : in.equals("province_id") ? c.provinceId.equals(value)
                    : in.equals("city_id") && c.id.equals(value);
            if (!match) continue;
            if (out.equals("city"))
                records.add(o("city_id", c.id, "city_name", c.name, "province_id", c.provinceId, "province_name", provinces.get(c.provinceId)));
            else if (out.equals("province")) {
                JsonObject p = o("province_id", c.provinceId, "province_name", provinces.get(c.provinceId));
                if (!records.contains(p)) records.add(p);
            } else return fail("err", "Unknown output_type");
        }
        return ok("", all(records));
    }

    synchronized JsonObject categories(Req r) {
        String type = r.p("type"), parent = r.p("level1_id");
        List<JsonObject> records = new ArrayList<>();
        for (Category c : categories.values()) {
            boolean level1 = c.parentId.isEmpty();
            if (type.equals("main") ? c.main : type.equals("1") ? level1
                    : type.equals("2") && !level1 && (parent.isEmpty() || c.parentId.equals(parent)))
                records.add(categoryJson(c));
        }
        if (type.equals("main")) return ok("", all(records));
        if (!type.equals("1") && !type.equals("2")) return fail("err", "Unknown category type");
        return ok("", paged(records, page(r), categoryPageSize));
    }

    synchronized JsonObject dataValues(Req r) {
        JsonArray values = dataValues.get(r.p("group_data"));
        return values == null ? env("not_found", "Unknown group", new JsonArray()) : ok("", values.deepCopy());
    }

    /** The slides, those on the user's favourite categories first. */
    synchronized JsonObject slides(Req r) {
        User u = users.get(r.path("user_code"));
        JsonArray first = new JsonArray(), rest = new JsonArray();
        for (Slide sl : slides) {
            JsonArray data = new JsonArray();
            boolean favourite = false;
            for (String id : sl.categories) {
                Category c = categories.get(id), parent = c == null ? null : categories.get(c.parentId);
                if (c == null) continue;
                favourite |= u != null && u.favorites.contains(id);
                data.add(o("id", c.id, "name", c.name, "parent_id", c.parentId, "parent_name", parent == null ? "" : parent.name));
            }
            StoredFile f = files.get(sl.picture);
            (favourite ? first : rest).add(o("id", sl.id, "url", fileUrl(sl.picture), "url_type", "image",
                    "type", extension(f.name), "data", data));
        }
        first.addAll(rest);
        return ok("", first);
    }

    // ------------------------------------------------------------------ place lists

    synchronized JsonObject nearby(Req r) {
        final double[] from = point(r.p("gps"));
        if (from == null) return fail("err", "Send gps as lat,lng");
        final Double distance = number(r.p("distance")), min = number(r.p("rate_min")), max = number(r.p("rate_max"));
        final List<String> wanted = Http.list(r.p("category_id"));
        final String text = r.p("collection_name").toLowerCase(Locale.ROOT);
        List<Place> found = placesWhere(p -> {
            double[] at = point(p.geoPoint);
            if (at == null || distance != null && distance > 0 && metres(from, at) > distance) return false;
            double avg = Double.parseDouble(average(p));
            if (min != null && avg < min || max != null && avg > max) return false;
            if (!wanted.isEmpty()) {
                boolean any = false;
                for (String id : p.categories) {
                    Category c = categories.get(id);
                    any |= wanted.contains(id) || c != null && wanted.contains(c.parentId);
                }
                if (!any) return false;
            }
            if (text.isEmpty() || p.name.toLowerCase(Locale.ROOT).contains(text) || p.address.toLowerCase(Locale.ROOT).contains(text))
                return true;
            for (String id : p.categories)
                if (categories.containsKey(id) && categories.get(id).name.toLowerCase(Locale.ROOT).contains(text)) return true;
            return false;
        });
        Collections.sort(found, Comparator.comparingDouble((Place p) -> metres(from, point(p.geoPoint))).thenComparing(p -> p.pelak));
        List<JsonObject> records = new ArrayList<>();
        for (Place p : found) records.add(placeJson(p, from));
        return ok("", paged(records, page(r), pageSize));
    }

    synchronized JsonObject myCollections(Req r) {
        final String code = r.path("user_code"), type = r.p("type");
        if (!users.containsKey(code)) return fail("not_found", "No such user");
        if (!type.equals("owner") && !type.equals("register")) return fail("err", "type is owner or register");
        List<Place> mine = placesWhere(p -> (type.equals("owner") ? p.owner : p.registeredBy).equals(code));
        Collections.sort(mine, Comparator.comparing((Place p) -> p.created).reversed());
        List<JsonObject> records = new ArrayList<>();
        for (Place p : mine) {
            JsonObject j = placeJson(p, null);
            j.addProperty("pps_date", p.created);
            records.add(j);
        }
        return ok("", paged(records, page(r), pageSize));
    }

    synchronized JsonObject myComments(Req r) {
        final String code = r.path("user_code");
        if (!users.containsKey(code)) return fail("not_found", "No such user");
        List<JsonObject> records = new ArrayList<>();
        for (Comment c : commentsWhere(c -> c.user.equals(code) && listed(c.pelak) != null)) {
            JsonObject j = placeJson(places.get(c.pelak), null);
            j.addProperty("pps_id", c.id);
            j.addProperty("pps_text", c.text);
            j.addProperty("pps_date", c.date);
            records.add(j);
        }
        return ok("", paged(records, page(r), pageSize));
    }

    // ------------------------------------------------------------------ one place

    synchronized JsonObject info(Req r) {
        Place p = listed(r.path("pelak"));
        return p == null ? fail("not_found", "No such place") : ok("", placeDetail(p));
    }

    synchronized JsonObject comments(Req r) {
        final String pelak = r.path("pelak");
        if (listed(pelak) == null) return fail("not_found", "No such place");
        List<JsonObject> all = new ArrayList<>();
        for (Comment c : commentsWhere(c -> c.pelak.equals(pelak))) all.add(commentJson(c));
        JsonObject page = paged(all, page(r), pageSize);
        return ok("", page != null ? page : o("records", new JsonArray(), "total", all.size()));
    }

    synchronized JsonObject sendComment(Req r) {
        Place p = listed(r.path("pelak"));
        if (p == null) return fail("not_found", "No such place");
        if (r.p("message").isEmpty()) return fail("err", "Write your comment first");
        User u = who(r);
        Comment c = new Comment();
        c.id = next("C");
        c.pelak = p.pelak;
        c.user = u == null ? "" : u.code;
        c.text = r.p("message");
        c.date = now();
        comments.add(c);
        String text = "Your comment was saved";
        return env("success_pps_insert", text, env("ok", text, str(c.id)));
    }

    synchronized JsonObject rate(Req r) {
        Place p = listed(r.path("pelak"));
        if (p == null) return fail("not_found", "No such place");
        if (!r.p("rate").matches("[1-5]")) return fail("err", "Pick one to five stars");
        User u = who(r);
        p.ratings.put(u == null ? next("anonymous-") : u.code, Integer.parseInt(r.p("rate")));
        return ok("Thank you for rating", str(average(p)));
    }

    synchronized JsonObject suggestion(Req r) {
        Place p = listed(r.path("pelak"));
        if (p == null) return fail("not_found", "No such place");
        record("report", r, "pelak", p.pelak, "suggest_id", r.p("suggest_id"), "description", r.p("description"));
        return ok("Thank you, your report was sent", str(""));
    }

    // ------------------------------------------------------------------ register and edit a place

    synchronized JsonObject createPlace(Req r) {
        String name = r.p("name");
        if (name.isEmpty() || name.length() > 60) return fail("err", "Give the place a name of up to 60 letters");
        List<String> ids = categoryIds(r.p("category_id"));
        if (ids == null || ids.isEmpty()) return fail("err", "Pick at least one known category");
        Place p = new Place();
        p.pelak = next("P");
        p.name = name;
        p.categories = ids;
        User u = who(r);
        p.registeredBy = u == null ? "" : u.code;
        p.created = now();
        places.put(p.pelak, p);
        return ok("The place was saved; now give its address", o("pelak", p.pelak, "name", p.name));
    }

    /** Checks and applies geo_point, city_id and address; null when done, else the failure. */
    private JsonObject setAddress(Place p, Req r) {
        if (point(r.p("geo_point")) == null) return fail("err", "Pick the place on the map");
        if (!cities.containsKey(r.p("city_id"))) return fail("err", "Pick a city");
        if (r.p("address").isEmpty()) return fail("err", "Write the address");
        p.geoPoint = r.p("geo_point").replace(" ", "");
        p.cityId = r.p("city_id");
        p.address = r.p("address");
        if (p.addressId.isEmpty()) p.addressId = next("A");
        return null;
    }

    synchronized JsonObject address(Req r) {
        Place p = places.get(r.path("pelak"));
        if (p == null) return fail("not_found", "No such place");
        JsonObject failed = setAddress(p, r);
        return failed != null ? failed : ok("The address was saved", o("pelak", p.pelak, "name", p.name));
    }

    synchronized JsonObject addContact(Req r) {
        Place p = places.get(r.path("pelak"));
        if (p == null) return fail("not_found", "No such place");
        String type = r.p("type_id"), usage = r.p("usage_id");
        if (!contactTypes.containsKey(type)) return fail("err", "Unknown contact type");
        if (r.p("value").isEmpty()) return fail("err", "The contact is empty");
        if (type.equals("1")) {
            boolean known = false;
            for (JsonElement e : dataValues.get("socialnet_address")) known |= s(e.getAsJsonObject(), "id").equals(usage);
            if (!known) return fail("err", "Pick a social network");
        }
        p.contacts.add(contact(type, type.equals("1") ? usage : "", r.p("value")));
        return ok("The contact was saved", o("pelak", p.pelak, "name", p.name));
    }

    synchronized JsonObject uploadPlaceFile(Req r) {
        Place p = places.get(r.path("pelak"));
        if (p == null) return fail("not_found", "No such place");
        StoredFile f = upload(r);
        if (f == null) return fail("err", "Send a jpg, png or mp4 file");
        p.media.add(f.id);
        if (p.registeredBy.isEmpty() && users.containsKey(r.p("user_code"))) p.registeredBy = r.p("user_code");
        return ok("The file was uploaded", o("file_url", fileUrl(f.id)));
    }

    synchronized JsonObject ownership(Req r) {
        Place p = places.get(r.path("pelak"));
        if (p == null) return fail("not_found", "No such place");
        User u = who(r);
        String code = u != null ? u.code : p.registeredBy;
        if (code.isEmpty()) return fail("unauthorized", "Log in first");
        if (!p.owner.isEmpty() && !p.owner.equals(code)) return fail("already_owned", "This place already has an owner");
        p.owner = code;
        record("ownership", r, "pelak", p.pelak, "owner", code);
        return ok("Your ownership request was registered", str(""));
    }

    synchronized JsonObject editPlace(Req r) {
        Place p = places.get(r.path("pelak"));
        if (p == null) return fail("not_found", "No such place");
        List<String> ids = categoryIds(r.p("category_id"));
        if (ids == null || ids.isEmpty()) return fail("err", "Pick at least one known category");
        if (r.p("name").length() > 60) return fail("err", "The name is too long");
        if (!r.p("name").isEmpty()) p.name = r.p("name");
        p.categories = ids;
        record("edit", r, "pelak", p.pelak, "what", "collection", "name", p.name, "category_id", r.p("category_id"));
        return ok("Your changes were saved", str(""));
    }

    synchronized JsonObject editAddress(Req r) {
        Place p = places.get(r.path("pelak"));
        if (p == null) return fail("not_found", "No such place");
        if (!p.addressId.equals(r.path("address_id"))) return fail("not_found", "No such address");
        JsonObject failed = setAddress(p, r);
        if (failed != null) return failed;
        record("edit", r, "pelak", p.pelak, "what", "address", "geo_point", p.geoPoint, "city_id", p.cityId, "address", p.address);
        return ok("The address was saved", str(""));
    }

    synchronized JsonObject deleteContact(Req r) {
        Place p = places.get(r.path("pelak"));
        if (p == null) return fail("not_found", "No such place");
        for (Contact c : p.contacts)
            if (c.id.equals(r.path("contact_id"))) {
                p.contacts.remove(c);
                record("edit", r, "pelak", p.pelak, "what", "delete_contact", "contact_id", c.id);
                return ok("The contact was deleted", str(""));
            }
        return fail("not_found", "No such contact");
    }

    synchronized JsonObject deleteFile(Req r) {
        Place p = places.get(r.path("pelak"));
        if (p == null) return fail("not_found", "No such place");
        String id = r.path("attachmentFilesID");
        if (!p.media.remove(id)) return fail("not_found", "No such file");
        if (!seedFiles.containsValue(id)) files.remove(id);
        record("edit", r, "pelak", p.pelak, "what", "delete_file", "file_id", id);
        return ok("The file was deleted", str(""));
    }
}
