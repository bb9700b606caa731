/*
 * Stand-in data set for the servers in this folder (the real file host cannot be had here):
 * users, public and private folders, and files of several types whose bytes are made at start,
 * with their MD5, sizes and ISO-8601 dates.
 */
package stubserver;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Fills three insertion-ordered maps, keyed by id, once in the static initializer, so every lookup
 * and scan sees the same records in the order they are added. File contents come from a Random
 * seeded with the id's hashCode, so each file's bytes and MD5 match on every run. The query
 * helpers scan the maps linearly. Root folders have a null parentId and so never appear among any
 * folder's children. Category numbers and type names map to MIME checks; the type "program" joins
 * categories 8 and 6, and any other number or name matches nothing.
 */
public final class StubData {
    public static final class User {
        public final String id, firstName, lastName, email, plan, rootFolderId, created, lastLogin;
        public final long totalSpace;

        public User(String id, String firstName, String lastName, String email, String plan, String rootFolderId, String created, String lastLogin, long totalSpace) {
            this.id = id; this.firstName = firstName; this.lastName = lastName; this.email = email; this.plan = plan;
            this.rootFolderId = rootFolderId; this.created = created; this.lastLogin = lastLogin; this.totalSpace = totalSpace;
        }
    }

    public static final class Folder {
        public final String id, name, ownerId, parentId, description, modified;
        public final boolean isPublic;

        Folder(String id, String name, String ownerId, String parentId, boolean isPublic, String description, String modified) {
            this.id = id; this.name = name; this.ownerId = ownerId; this.parentId = parentId; this.isPublic = isPublic;
            this.description = description; this.modified = modified;
        }
    }

    public static final class File {
        public final String id, name, mimeType, folderId, ownerId, modified, description, md5;
        public final int downloads, monthlyDownloads;
        public final byte[] bytes;

        public File(String id, String name, String mimeType, String folderId, String ownerId, String modified, int downloads, int monthlyDownloads, int size) {
            this.id = id; this.name = name; this.mimeType = mimeType; this.folderId = folderId; this.ownerId = ownerId;
            this.modified = modified; this.downloads = downloads; this.monthlyDownloads = monthlyDownloads;
            this.description = "A " + mimeType + " file named " + name;
            this.bytes = new byte[size];
            new Random(id.hashCode()).nextBytes(bytes);
            this.md5 = md5(bytes);
        }

        public boolean isType(String prefix) {
            return mimeType.startsWith(prefix);
        }
    }

    public static final Map<String, User> USERS = new LinkedHashMap<>();
    public static final Map<String, Folder> FOLDERS = new LinkedHashMap<>();
    public static final Map<String, File> FILES = new LinkedHashMap<>();

    static {
        user(new User("u1alice", "Alice", "Walker", "alice@example.com", "Premium", "fAlice01", "2016-04-02T09:15:00Z", "2017-03-01T14:05:09Z", 100L * 1024 * 1024 * 1024));
        user(new User("u2bob", "Bob", "Stone", null, "Free", "fBob0001", "2015-11-20T18:00:00Z", "2017-02-11T07:30:00Z", 15L * 1024 * 1024 * 1024));
        folder(new Folder("fAlice01", "Alice Shared", "u1alice", null, true, "Everything Alice shares", "2017-02-27T10:00:00Z"));
        folder(new Folder("fMusic02", "Alice Music", "u1alice", "fAlice01", true, "Songs", "2017-02-20T10:00:00Z"));
        folder(new Folder("fSecret3", "Alice Secret", "u1alice", "fAlice01", false, "Not for you", "2017-02-21T10:00:00Z"));
        folder(new Folder("fBob0001", "Bob Files", "u2bob", null, true, "Bob's uploads", "2017-01-05T08:00:00Z"));
        file(new File("aud00001", "Summer Song.mp3", "audio/mpeg", "fMusic02", "u1alice", "2017-02-20T11:00:00Z", 420, 40, 30000));
        file(new File("aud00002", "Winter Song.mp3", "audio/mpeg", "fMusic02", "u1alice", "2017-02-19T11:00:00Z", 310, 55, 28000));
        file(new File("vid00001", "Holiday Video.mp4", "video/mp4", "fAlice01", "u1alice", "2017-02-26T12:00:00Z", 900, 12, 60000));
        file(new File("img00001", "Mountain Photo.jpg", "image/jpeg", "fAlice01", "u1alice", "2017-02-25T12:00:00Z", 150, 90, 20000));
        file(new File("doc00001", "Report.pdf", "application/pdf", "fAlice01", "u1alice", "2017-02-24T12:00:00Z", 75, 5, 15000));
        file(new File("zip00001", "Archive Pack.zip", "application/zip", "fAlice01", "u1alice", "2017-02-23T12:00:00Z", 60, 7, 25000));
        file(new File("unk00001", "Strange Data.xyz", "application/x-xyz", "fAlice01", "u1alice", "2017-02-22T12:00:00Z", 3, 1, 5000));
        for (int i = 1; i <= 7; i++) {
            file(new File("txt0000" + i, "Notes " + i + ".txt", "text/plain", "fAlice01", "u1alice", "2017-01-0" + i + "T08:00:00Z", 10 + i, i, 1000 + i * 100));
        }
        file(new File("vid00002", "Bob Trailer.mp4", "video/mp4", "fBob0001", "u2bob", "2017-01-06T09:00:00Z", 500, 30, 40000));
        file(new File("apk00001", "Bob Game.apk", "application/vnd.android.package-archive", "fBob0001", "u2bob", "2017-01-07T09:00:00Z", 1200, 300, 35000));
    }

    private static void user(User user) { USERS.put(user.id, user); }

    private static void folder(Folder folder) { FOLDERS.put(folder.id, folder); }

    private static void file(File file) { FILES.put(file.id, file); }

    public static List<File> filesIn(String folderId) {
        List<File> out = new ArrayList<>();
        for (File f : FILES.values()) if (f.folderId.equals(folderId)) out.add(f);
        return out;
    }

    public static List<Folder> childrenOf(String folderId) {
        List<Folder> out = new ArrayList<>();
        for (Folder f : FOLDERS.values()) if (folderId.equals(f.parentId)) out.add(f);
        return out;
    }

    public static long usedSpace(String ownerId) {
        long used = 0;
        for (File f : FILES.values()) if (f.ownerId.equals(ownerId)) used += f.bytes.length;
        return used;
    }

    /** The category ids of R.array.categoryid: 0 all, 1 music, 2 videos, 3 photos, 4 documents, 5 archives, 6 programs, 8 mobile. */
    public static boolean inCategory(File f, int category) {
        switch (category) {
            case 0: return true;
            case 1: return f.isType("audio/");
            case 2: return f.isType("video/");
            case 3: return f.isType("image/");
            case 4: return f.isType("text/") || f.mimeType.equals("application/pdf");
            case 5: return f.mimeType.equals("application/zip");
            case 6: return f.mimeType.equals("application/x-xyz");
            case 8: return f.mimeType.equals("application/vnd.android.package-archive");
            default: return false;
        }
    }

    /** The file types of R.array.filetype. */
    public static boolean ofFileType(File f, String type) {
        switch (type) {
            case "video": return inCategory(f, 2);
            case "music": return inCategory(f, 1);
            case "image": return inCategory(f, 3);
            case "document": return inCategory(f, 4);
            case "archive": return inCategory(f, 5);
            case "program": return inCategory(f, 8) || inCategory(f, 6);
            default: return false;
        }
    }

    public static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private StubData() {}
}
