package bandserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The in-memory state of the stand-in band server (see BandServer): accounts and tokens, bands
 * and their members, messages, availability, events, songs, setlists, push ids, analytics and
 * uploaded files.
 *
 * Everything is held in JDK types only (maps, lists, strings, numbers, byte arrays) under one
 * root map that BandServer keeps in the system properties, so a copy of this class loaded by
 * another class loader (Robolectric's sandbox) reads and writes the same state. Each stored
 * object is a map whose keys are the JSON member names the app reads:
 * - member: id, name, email, password, earlyAdopter, bands (list of band urls), pushIds
 * - band: name, url, messages (id, text, name, email, timestamp), availability (email to
 *   date to "available"/"unavailable"), events (yyyy-MM-dd to list of id, name, time, notes,
 *   setlist, type), songs (id, name), setlists (id, title, entries: id, setlistId, songId,
 *   songName)
 * - file (key host + path): url, type, bytes, timestamp, band, and email (a profile picture) or
 *   songId (a song file)
 * Every method takes the root's lock.
 */
public final class Store {

    private final Map<String, Object> root;

    Store(Map<String, Object> root) {
        this.root = root;
        synchronized (root) {
            if (!root.containsKey("seq")) {
                // One id sequence for everything; a member is always made first, so no message
                // gets id 1 (the app fetches the full list with since=1).
                root.put("seq", new AtomicLong());
                root.put("clock", new AtomicLong());
                root.put("members", new LinkedHashMap<String, Map<String, Object>>());
                root.put("tokens", new LinkedHashMap<String, String>());
                root.put("bands", new LinkedHashMap<String, Map<String, Object>>());
                root.put("files", new LinkedHashMap<String, Map<String, Object>>());
                root.put("analytics", new ArrayList<String>());
                root.put("reminders", new ArrayList<String>());
            }
        }
    }

    public Object lock() {
        return root;
    }

    @SuppressWarnings("unchecked")
    private <T> T at(String key) {
        return (T) root.get(key);
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(Map<String, Object> o, String key) {
        return (List<Map<String, Object>>) o.get(key);
    }

    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> o = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    private long nextId() {
        return this.<AtomicLong>at("seq").incrementAndGet();
    }

    /** Milliseconds now, but always after the last one given, so file timestamps never clash. */
    private long tick() {
        long now = System.currentTimeMillis();
        return this.<AtomicLong>at("clock").updateAndGet(last -> Math.max(last + 1, now));
    }

    private static Map<String, Object> byId(List<Map<String, Object>> items, long id) {
        for (Map<String, Object> item : items) {
            if (((Long) item.get("id")) == id) {
                return item;
            }
        }
        return null;
    }

    // Accounts

    /** Makes the band, its first member (an early adopter) and a token; null if the email is taken. */
    public String register(String bandName, String nickname, String email, String password) {
        synchronized (root) {
            if (member(email) != null) {
                return null;
            }
            Map<String, Object> member = newMember(nickname, email, password, true);
            addBand(member, bandName);
            return newToken(email);
        }
    }

    /** A new token for the member, or null when the email or password is wrong. */
    public String login(String email, String password) {
        synchronized (root) {
            Map<String, Object> member = member(email);
            if (member == null || !member.get("password").equals(password)) {
                return null;
            }
            return newToken(email);
        }
    }

    public Map<String, Object> member(String email) {
        synchronized (root) {
            return this.<Map<String, Map<String, Object>>>at("members").get(email);
        }
    }

    public Map<String, Object> memberByToken(String token) {
        synchronized (root) {
            String email = token == null ? null : this.<Map<String, String>>at("tokens").get(token);
            return email == null ? null : member(email);
        }
    }

    /** Records a password reminder for a known email; false for an unknown one. */
    public boolean remindPassword(String email) {
        synchronized (root) {
            if (member(email) == null) {
                return false;
            }
            this.<List<String>>at("reminders").add(email);
            return true;
        }
    }

    public List<String> reminders() {
        return at("reminders");
    }

    private Map<String, Object> newMember(String name, String email, String password, boolean earlyAdopter) {
        Map<String, Object> member = obj("id", nextId(), "name", name, "email", email, "password", password,
                "earlyAdopter", earlyAdopter, "bands", new ArrayList<String>(), "pushIds", new ArrayList<String>());
        this.<Map<String, Map<String, Object>>>at("members").put(email, member);
        return member;
    }

    private String newToken(String email) {
        String token = UUID.randomUUID().toString();
        this.<Map<String, String>>at("tokens").put(token, email);
        return token;
    }

    @SuppressWarnings("unchecked")
    public static List<String> bandsOf(Map<String, Object> member) {
        return (List<String>) member.get("bands");
    }

    public void updateName(Map<String, Object> member, String name) {
        synchronized (root) {
            member.put("name", name);
        }
    }

    @SuppressWarnings("unchecked")
    public void addPushId(Map<String, Object> member, String pushId) {
        synchronized (root) {
            List<String> pushIds = (List<String>) member.get("pushIds");
            if (!pushIds.contains(pushId)) {
                pushIds.add(pushId);
            }
        }
    }

    public void logAnalytic(String what) {
        synchronized (root) {
            this.<List<String>>at("analytics").add(what);
        }
    }

    public List<String> analytics() {
        return at("analytics");
    }

    // Bands and members

    public Map<String, Object> band(String url) {
        synchronized (root) {
            return this.<Map<String, Map<String, Object>>>at("bands").get(url);
        }
    }

    /** The member's band with this url, else the member's first band, else null. */
    public Map<String, Object> currentBand(Map<String, Object> member, String url) {
        synchronized (root) {
            List<String> bands = bandsOf(member);
            if (url != null && bands.contains(url)) {
                return band(url);
            }
            return bands.isEmpty() ? null : band(bands.get(0));
        }
    }

    /** Makes a band with a url made from its name, and adds the member to it. */
    public Map<String, Object> addBand(Map<String, Object> member, String name) {
        synchronized (root) {
            String base = name.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
            base = base.isEmpty() ? "band" : base;
            String url = base;
            for (int i = 2; band(url) != null; i++) {
                url = base + "-" + i;
            }
            Map<String, Object> band = obj("name", name, "url", url, "messages", new ArrayList<>(),
                    "availability", new LinkedHashMap<String, Map<String, String>>(),
                    "events", new TreeMap<String, List<Map<String, Object>>>(), "songs", new ArrayList<>(),
                    "setlists", new ArrayList<>());
            this.<Map<String, Map<String, Object>>>at("bands").put(url, band);
            bandsOf(member).add(url);
            return band;
        }
    }

    /** Deletes the band and its data; its members keep their other bands. */
    public void deleteBand(Map<String, Object> band) {
        synchronized (root) {
            String url = (String) band.get("url");
            this.<Map<String, Map<String, Object>>>at("bands").remove(url);
            for (Map<String, Object> member : this.<Map<String, Map<String, Object>>>at("members").values()) {
                bandsOf(member).remove(url);
            }
            this.<Map<String, Map<String, Object>>>at("files").values().removeIf(f -> url.equals(f.get("band")));
        }
    }

    /** The band's members in the order they joined the server. */
    public List<Map<String, Object>> members(Map<String, Object> band) {
        synchronized (root) {
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> member : this.<Map<String, Map<String, Object>>>at("members").values()) {
                if (bandsOf(member).contains(band.get("url"))) {
                    found.add(member);
                }
            }
            return found;
        }
    }

    /**
     * Adds the member with this email to the band, first making an account (not an early adopter,
     * with a password the server sets) if there is none; null if already in the band.
     */
    public Map<String, Object> invite(Map<String, Object> band, String name, String email) {
        synchronized (root) {
            Map<String, Object> member = member(email);
            if (member == null) {
                member = newMember(name, email, UUID.randomUUID().toString().substring(0, 8), false);
            } else if (bandsOf(member).contains(band.get("url"))) {
                return null;
            }
            bandsOf(member).add((String) band.get("url"));
            return member;
        }
    }

    public boolean removeMember(Map<String, Object> band, long id) {
        synchronized (root) {
            Map<String, Object> member = byId(members(band), id);
            return member != null && bandsOf(member).remove(band.get("url"));
        }
    }

    // Messages and availability

    public Map<String, Object> addMessage(Map<String, Object> band, Map<String, Object> member, String text) {
        synchronized (root) {
            Map<String, Object> message = obj("id", nextId(), "text", text, "name", member.get("name"),
                    "email", member.get("email"), "timestamp", String.valueOf(System.currentTimeMillis()));
            list(band, "messages").add(message);
            return message;
        }
    }

    /** The band's messages with an id above since, oldest first. */
    public List<Map<String, Object>> messages(Map<String, Object> band, long since) {
        synchronized (root) {
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> message : list(band, "messages")) {
                if ((Long) message.get("id") > since) {
                    found.add(message);
                }
            }
            return found;
        }
    }

    /** Per member email: date (yyyy-MM-dd) to "available" or "unavailable". */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, String>> availability(Map<String, Object> band) {
        return (Map<String, Map<String, String>>) band.get("availability");
    }

    /** Status "available" or "unavailable" sets the day; "" removes it. */
    public void setAvailability(Map<String, Object> band, String email, String date, String status) {
        synchronized (root) {
            Map<String, String> days = availability(band).computeIfAbsent(email, k -> new TreeMap<>());
            if (status.isEmpty()) {
                days.remove(date);
            } else {
                days.put(date, status);
            }
        }
    }

    // Events

    /** Date (yyyy-MM-dd) to that day's events, in date order. */
    @SuppressWarnings("unchecked")
    public Map<String, List<Map<String, Object>>> events(Map<String, Object> band) {
        return (Map<String, List<Map<String, Object>>>) band.get("events");
    }

    /** Creates an event (id null) or replaces the one with this id; null if there is none. */
    public Map<String, Object> saveEvent(Map<String, Object> band, Long id, String date, String name, String time,
                                         String notes, String setlist, String type) {
        synchronized (root) {
            if (id != null && !deleteEvent(band, id)) {
                return null;
            }
            Map<String, Object> event = obj("id", id == null ? nextId() : id, "name", name, "time", time,
                    "notes", notes, "setlist", setlist, "type", type);
            events(band).computeIfAbsent(date, k -> new ArrayList<>()).add(event);
            return event;
        }
    }

    public boolean deleteEvent(Map<String, Object> band, long id) {
        synchronized (root) {
            for (Iterator<List<Map<String, Object>>> days = events(band).values().iterator(); days.hasNext(); ) {
                List<Map<String, Object>> day = days.next();
                if (day.remove(byId(day, id))) {
                    if (day.isEmpty()) {
                        days.remove();
                    }
                    return true;
                }
            }
            return false;
        }
    }

    // Songs and setlists

    public Map<String, Object> addSong(Map<String, Object> band, String name) {
        synchronized (root) {
            Map<String, Object> song = obj("id", nextId(), "name", name);
            list(band, "songs").add(song);
            return song;
        }
    }

    /** Deletes the song, its setlist entries and its uploaded file. */
    public boolean deleteSong(Map<String, Object> band, long id) {
        synchronized (root) {
            if (!list(band, "songs").remove(byId(list(band, "songs"), id))) {
                return false;
            }
            for (Map<String, Object> setlist : list(band, "setlists")) {
                list(setlist, "entries").removeIf(e -> (Long) e.get("songId") == id);
            }
            this.<Map<String, Map<String, Object>>>at("files").values()
                    .removeIf(f -> band.get("url").equals(f.get("band")) && Long.valueOf(id).equals(f.get("songId")));
            return true;
        }
    }

    public Map<String, Object> addSetlist(Map<String, Object> band, String title) {
        synchronized (root) {
            Map<String, Object> setlist = obj("id", nextId(), "title", title, "entries", new ArrayList<>());
            list(band, "setlists").add(setlist);
            return setlist;
        }
    }

    public boolean deleteSetlist(Map<String, Object> band, long id) {
        synchronized (root) {
            return list(band, "setlists").remove(byId(list(band, "setlists"), id));
        }
    }

    /** Appends the song to the setlist; null if either is not the band's. */
    public Map<String, Object> addEntry(Map<String, Object> band, long setlistId, long songId) {
        synchronized (root) {
            Map<String, Object> setlist = byId(list(band, "setlists"), setlistId);
            Map<String, Object> song = byId(list(band, "songs"), songId);
            if (setlist == null || song == null) {
                return null;
            }
            Map<String, Object> entry = obj("id", nextId(), "setlistId", setlistId, "songId", songId,
                    "songName", song.get("name"));
            list(setlist, "entries").add(entry);
            return entry;
        }
    }

    public boolean deleteEntry(Map<String, Object> band, long id) {
        synchronized (root) {
            for (Map<String, Object> setlist : list(band, "setlists")) {
                if (list(setlist, "entries").remove(byId(list(setlist, "entries"), id))) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Puts the setlist's entries in the order of these ids (entries not named keep their order after them). */
    public boolean reorder(Map<String, Object> band, long setlistId, List<Long> entryIds) {
        synchronized (root) {
            Map<String, Object> setlist = byId(list(band, "setlists"), setlistId);
            if (setlist == null) {
                return false;
            }
            List<Map<String, Object>> entries = list(setlist, "entries");
            List<Map<String, Object>> ordered = new ArrayList<>();
            for (long id : entryIds) {
                Map<String, Object> entry = byId(entries, id);
                if (entry == null || ordered.contains(entry)) {
                    return false;
                }
                ordered.add(entry);
            }
            entries.removeAll(ordered);
            ordered.addAll(entries);
            entries.clear();
            entries.addAll(ordered);
            return true;
        }
    }

    // Uploaded files

    /**
     * Stores the bytes put to host + path. A path /profile/{band}/{email}.jpg is that member's
     * profile picture, /com.zallevik.songs/{band}/{songId}.mp3 is that song's file.
     */
    public Map<String, Object> putFile(String host, String path, String url, String type, byte[] bytes) {
        synchronized (root) {
            Map<String, Object> file = obj("url", url, "type", type, "bytes", bytes, "timestamp", tick());
            String[] parts = path.split("/");
            if (parts.length == 4 && parts[1].equals("profile") && parts[3].endsWith(".jpg")) {
                file.put("band", parts[2]);
                file.put("email", parts[3].substring(0, parts[3].length() - 4));
            } else if (parts.length == 4 && parts[1].equals("com.zallevik.songs") && parts[3].matches("\\d+\\.mp3")) {
                file.put("band", parts[2]);
                file.put("songId", Long.valueOf(parts[3].substring(0, parts[3].length() - 4)));
            }
            this.<Map<String, Map<String, Object>>>at("files").put(host + path, file);
            return file;
        }
    }

    /** The file stored at host + path, or null. */
    public Map<String, Object> file(String hostAndPath) {
        synchronized (root) {
            return this.<Map<String, Map<String, Object>>>at("files").get(hostAndPath);
        }
    }

    /** The band's profile pictures and song files, oldest first. */
    public List<Map<String, Object>> files(Map<String, Object> band) {
        synchronized (root) {
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> file : this.<Map<String, Map<String, Object>>>at("files").values()) {
                if (band.get("url").equals(file.get("band"))) {
                    found.add(file);
                }
            }
            found.sort((a, b) -> Long.compare((Long) a.get("timestamp"), (Long) b.get("timestamp")));
            return found;
        }
    }
}
