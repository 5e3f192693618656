/*
 * Stand-in server (stubs/server): the form and JSON endpoints the app calls (portal /api/*.php,
 * /home/index.php, /m/ajax/*, the carrier query /aptg/ajax/*, the SSO /skyapp/*.aspx, the media
 * gateway, avatars, short links and
 * the video site's /api/*). Each reply is computed from the state and the request; values are
 * read as ordinary GET or POST fields (url-encoded or multipart), the last one winning when a
 * name comes twice, and identity is the userId (or username) field, as on the real server.
 */
package standin;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

class Api extends HttpServlet {
    private static final long FREE_QUOTA = 6L << 30;
    private static final int FREE_CONVERTS = 3, PAID_CONVERTS = 100, LINK_DAYS = 7;

    private HttpServletRequest req;

    @Override
    protected void service(HttpServletRequest rq, HttpServletResponse resp) throws IOException {
        String route = rq.getServletPath() + (rq.getPathInfo() == null ? "" : rq.getPathInfo());
        if (route.startsWith("/avatar/") || route.startsWith("/s/") || route.startsWith("/api/download")) {
            synchronized (StandIn.class) {
                req = rq;
                File f = route.startsWith("/avatar/") ? avatar(route.substring(8), resp)
                        : route.startsWith("/s/") ? linked(route.substring(3).replaceFirst("/.*", "")) : download();
                if (f == null || !f.isFile()) {
                    resp.sendError(404);
                    return;
                }
                if (route.startsWith("/api/")) resp.setHeader("Content-Disposition", "attachment; filename=" + f.getName());
                sendFile(f, resp);
            }
            return;
        }
        Object reply;
        synchronized (StandIn.class) {
            req = rq;
            reply = reply(route);
            if (reply != null) StandIn.save();
        }
        if (reply == null) {
            resp.sendError(404);
            return;
        }
        byte[] body = (reply instanceof String ? (String) reply : Json.write(reply)).getBytes(StandardCharsets.UTF_8);
        resp.setContentType((reply instanceof String ? "text/plain" : "application/json") + "; charset=utf-8");
        resp.setContentLength(body.length); // used.php's reader sizes its buffer from it
        resp.getOutputStream().write(body);
    }

    private Object reply(String route) throws IOException {
        switch (route) {
            case "/api/uid.php": {
                String uid = uidOf(p("email"));
                return uid == null ? "" : uid;
            }
            case "/api/uemail.php": {
                String uid = uidOf(p("username"));
                return uid == null ? "" : (String) user(uid).get("email");
            }
            case "/api/used.php": {
                String uid = uidOf(p("username"));
                if (uid == null) return status("error: User not exists");
                return obj("size", used(uid), "quota", user(uid).getOrDefault("quota", FREE_QUOTA));
            }
            case "/api/mcused.php": {
                String uid = uidOf(p("username"));
                if (uid == null) return status("error: User not exists");
                return obj("convertTimes", String.valueOf(user(uid).getOrDefault("convertTimes", 0L)),
                        "convertLimit", String.valueOf(paid(uid) ? PAID_CONVERTS : FREE_CONVERTS), "isPaidUser", paid(uid));
            }
            case "/api/mcadd.php":
                return convert();
            case "/api/avatar_request.php":
                return avatarPut();
            case "/api/gcm_request.php":
            case "/api/pn2all_request.php":
                return gcm(route.contains("pn2all"));
            case "/api/user_info_request.php":
                return userInfo();
            case "/api/notification_request.php":
                return notifications();
            case "/api/publicshare_request.php":
                return links();
            case "/api/groupshare_request.php":
                return shares();
            case "/api/recycle_request.php":
                return recycle();
            case "/api/contact_request.php":
                return contacts();
            case "/api/system_group_request.php":
                return systemGroups();
            case "/api/thumbnail_request.php":
                return thumbnails();
            case "/api/sso_request.php":
            case "/skyapp/ShowPower.aspx":
            case "/skyapp/CheckPower.aspx":
            case "/skyapp/ChangePower.aspx":
                return sso(route);
            case "/home/index.php":
                return portal();
            case "/m/ajax/checkuser.php":
                return String.valueOf(uidOf(p("username")) == null);
            case "/m/ajax/checkemail.php":
                return String.valueOf(uidOf(p("email")) == null);
            case "/aptg/ajax/ifaptg.php": // 1: the number is the carrier's subscriber, who signs up on its page
                return StandIn.table("aptgSubscribers").contains(p("min")) ? "1" : "0";
            case "/sapi/media_gateway.php":
            case "/AudioGateTest/AudioServlet":
            case "/AudioGateTest/ShareData":
                return gateway(route);
            case "/api/GetMarqueeList":
                return StandIn.table("marquee");
            case "/api/getAdvertiseList":
                return StandIn.table("ads");
            case "/api/getChannelList":
                return StandIn.table("channels");
            case "/api/getvideolist":
                return videos();
            case "/api/userVideoLog":
                return playPosition();
            case "/api/fileprogress":
                return new File(StandIn.data, "www/videos/output/" + name(p("filename")) + ".mp4").isFile() ? "100" : "0";
            default:
                return null;
        }
    }

    // ---- accounts

    static Map<String, Object> user(String uid) {
        return uid == null ? null : StandIn.map(StandIn.index("users").get(uid));
    }

    /** The account id for a login given as an id or an e-mail address, or null. */
    static String uidOf(String login) {
        if (login == null) return null;
        String l = login.trim().toLowerCase(Locale.ROOT);
        Map<String, Object> users = StandIn.index("users");
        if (!l.isEmpty() && users.containsKey(l)) return l;
        for (Map.Entry<String, Object> e : users.entrySet()) {
            if (l.equalsIgnoreCase(String.valueOf(StandIn.map(e.getValue()).get("email")))) return e.getKey();
        }
        return null;
    }

    private static boolean paid(String uid) {
        return Boolean.TRUE.equals(user(uid).get("paid"));
    }

    private static long used(String uid) throws IOException {
        try (Stream<Path> walk = Files.walk(Dav.home(uid).toPath())) {
            return walk.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
        }
    }

    private Object userInfo() {
        String action = p("action");
        String uid = uidOf(action.equals("getUserIdByEmail") ? p("userEmail") : p("userId"));
        if (uid == null) return obj("status", "error", "message", "User not exists");
        Object message = action.equals("getUserNickname") ? user(uid).get("nickname")
                : action.equals("getUserEmail") ? user(uid).get("email") : action.equals("getUserIdByEmail") ? uid : null;
        return message == null ? status("error: unknown action") : obj("status", "success", "message", message);
    }

    /** /home/index.php: account creation, password reminder, e-mail validation and invite codes. */
    private Object portal() {
        String task = p("task"), name = p("name").trim().toLowerCase(Locale.ROOT), email = p("email").trim();
        Map<String, Object> u = user(uidOf(name));
        switch (task) {
            case "cloud.AccountCreate":
                if (name.isEmpty() || !name.matches("[a-z0-9._-]+") || uidOf(name) != null || uidOf(email) != null
                        || !email.contains("@") || p("password").isEmpty()) {
                    return "0";
                }
                StandIn.index("users").put(name, obj("password", p("password"), "email", email, "nickname", name,
                        "verified", false, "invite", "-1", "avatar", 0L));
                Dav.home(name);
                return "1";
            case "pwreset.RemindSend":
                if (uidOf(email) == null || !email.contains("@")) return "0";
                user(uidOf(email)).put("reminded", now(false));
                return "1";
            case "emailvalidate.emailValidated":
                return u != null && Boolean.TRUE.equals(u.get("verified")) ? "1" : "0";
            case "Invite.getInviteCode":
                return u == null ? "-1" : String.valueOf(u.get("invite"));
            case "cloud.AccountEmailUpdate":
                String owner = uidOf(email);
                if (u == null || !email.contains("@") || (owner != null && !owner.equals(uidOf(name)))) return "0";
                u.put("email", email);
                u.put("verified", false);
                return "1";
            default:
                return "0";
        }
    }

    /** The SSO service: a device is bound to the account that last signed in on it. */
    private Object sso(String route) {
        Map<String, Object> devices = StandIn.index("ssoDevices");
        String device = p("deviceid").isEmpty() ? p("deviceId") : p("deviceid");
        if (route.endsWith("ChangePower.aspx")) {
            if ("N".equalsIgnoreCase(p("status"))) devices.remove(device);
            return obj("type", devices.containsKey(device) ? "Y" : "N", "deviceid", device);
        }
        if (route.endsWith("ShowPower.aspx")) {
            String uid = uidOf(p("uid"));
            if (uid != null && !device.isEmpty() && p("pwd").equals(user(uid).get("password"))) devices.put(device, uid);
            else uid = null;
            String t = uid == null ? "N" : "Y";
            return obj("type", t, "uid", uid == null ? "" : uid, "deviceid", device, "status", t);
        }
        String bound = (String) devices.get(device);
        String asked = p("uid").isEmpty() ? p("userId") : p("uid");
        if (bound != null && !asked.isEmpty() && !bound.equals(uidOf(asked))) bound = null;
        if (route.endsWith("CheckPower.aspx")) {
            String t = bound == null ? "N" : "Y";
            return obj("type", t, "uid", bound == null ? "" : bound, "deviceid", device, "status", t);
        }
        // sso_request.php: action getAuth or checkPower
        if (bound == null) return obj("status", "fail", "userId", "", "password", "");
        String pw = (String) user(bound).get("password");
        return obj("status", "success", "userId", bound,
                "password", Base64.getEncoder().encodeToString(pw.getBytes(StandardCharsets.UTF_8)));
    }

    private Object gcm(boolean toAll) {
        Map<String, Object> devices = StandIn.index("gcmDevices");
        String hash = p("hashKey");
        switch (p("action")) {
            case "setDevice": {
                String uid = uidOf(p("userId"));
                if (uid == null || hash.isEmpty() || p("deviceId").isEmpty()) return status("error: User not exists");
                devices.put(hash, obj("uid", uid, "regId", p("deviceId")));
                return status("success");
            }
            case "delDevice":
                return status(devices.remove(hash) == null ? "error: Device not exists" : "success");
            case "updateJob": {
                Map<String, Object> job = StandIn.map(StandIn.index(toAll ? "broadcastJobs" : "pushJobs").get(p("msgId")));
                if (job.isEmpty() || !devices.containsKey(hash)) return status("error: Job not exists");
                List<Object> acked = StandIn.list(job.computeIfAbsent("acked", k -> new ArrayList<>()));
                if (!acked.contains(hash)) acked.add(hash);
                return status("success");
            }
            default:
                return status("error: unknown action");
        }
    }

    // ---- avatars

    private Object avatarPut() throws IOException {
        String uid = uidOf(p("userId"));
        File upload = uid == null ? null : new File(Dav.home(uid), ".avatar.jpg");
        if (upload == null || !upload.isFile()) return status("error: no uploaded avatar");
        File target = new File(StandIn.data, "avatars/" + uid + ".jpg");
        target.getParentFile().mkdirs();
        Files.move(upload.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        long version = ((Number) user(uid).getOrDefault("avatar", 0L)).longValue() + 1;
        user(uid).put("avatar", version);
        return obj("status", "success", "avatar", version + ".jpg");
    }

    /** The avatar file, named on the reply by its version number. */
    private static File avatar(String uid, HttpServletResponse resp) {
        File f = new File(StandIn.data, "avatars/" + uidOf(uid) + ".jpg");
        if (uidOf(uid) == null || !f.isFile()) return null;
        resp.setHeader("Content-Disposition", "attachment; filename=\"" + user(uidOf(uid)).get("avatar") + ".jpg\"");
        return f;
    }

    // ---- notifications

    private Object notifications() {
        String uid = uidOf(p("userId"));
        if (uid == null) return status("error: User not exists");
        List<Object> mine = new ArrayList<>();
        for (Object o : StandIn.table("notifications")) {
            if (uid.equals(StandIn.map(o).get("uid"))) mine.add(o);
        }
        switch (p("action")) {
            case "getNotification": {
                List<Object> list = new ArrayList<>(mine);
                list.sort((a, b) -> String.valueOf(StandIn.map(b).get("createDate"))
                        .compareTo(String.valueOf(StandIn.map(a).get("createDate")))); // newest first
                int limit = p("limit").matches("\\d+") ? Integer.parseInt(p("limit")) : list.size();
                return obj("status", "success", "notificationList", list.subList(0, Math.min(limit, list.size())));
            }
            case "getNotificationCount": {
                int unread = 0;
                for (Object o : mine) unread += "0".equals(StandIn.map(o).get("readed")) ? 1 : 0;
                return obj("status", "success", "count", String.valueOf(unread));
            }
            case "resetNotificationCount":
                for (Object o : mine) StandIn.map(o).put("readed", "1");
                return status("success");
            case "delNotification":
                for (Object o : mine) {
                    if (String.valueOf(StandIn.map(o).get("sn")).equals(p("sn"))) {
                        StandIn.table("notifications").remove(o);
                        return status("success");
                    }
                }
                return status("error: Notification not exists");
            default:
                return status("error: unknown action");
        }
    }

    // ---- short links (public shares)

    private Object links() {
        String uid = uidOf(p("userId"));
        String action = p("action");
        if (uid == null) {
            return action.equals("getMySharedItemBySourceInDealine") ? "Is Not Shared" : status("error: User not exists");
        }
        Map<String, Object> link = null;
        String token = p("token").isEmpty() ? p("target") : p("token");
        for (Object o : StandIn.table("links")) {
            Map<String, Object> l = StandIn.map(o);
            if (uid.equals(l.get("uid")) && token.equals(l.get("token"))) link = l;
        }
        switch (action) {
            case "getListByUser":
            case "getPublicShareManagerList": {
                List<Object> items = new ArrayList<>();
                for (Object o : StandIn.table("links")) {
                    Map<String, Object> l = StandIn.map(o);
                    if (!uid.equals(l.get("uid")) || "stream".equals(l.get("kind"))) continue;
                    items.add(action.equals("getListByUser")
                            ? obj("uid", uid, "sourcePath", l.get("source"), "token", l.get("token"),
                                    "insertTimeLocal", l.get("insert"), "insertTimeUtc", utc((String) l.get("insert")),
                                    "deadlineLocal", l.get("deadline"), "shortUrl", shortUrl(l), "shareLimitDays",
                                    (long) LINK_DAYS, "pwd", l.getOrDefault("pwd", "null"))
                            : obj("uid_owner", uid, "source", l.get("source"), "target", l.get("token"), "createDate",
                                    l.get("insert"), "deadline", l.get("deadline"), "shortUrl", shortUrl(l)));
                }
                return obj("status", "success", "items", items, "publicShareLimitDays", String.valueOf(LINK_DAYS));
            }
            case "insert":
            case "insertMyItem": {
                String source = clean(p("sourcePath").isEmpty() ? p("source") : p("sourcePath"));
                if (!file(uid, source).exists()) return obj("status", "error: File not exists", "property", status("error"));
                Map<String, Object> l = newLink(uid, source, "share", LINK_DAYS);
                return action.equals("insert")
                        ? obj("property", obj("status", "success", "shortUrl", shortUrl(l), "deadlineLocal", l.get("deadline")))
                        : obj("status", "success", "shortUrl", shortUrl(l));
            }
            case "getMySharedItemBySourceInDealine": {
                String source = clean(p("source"));
                for (Object o : StandIn.table("links")) {
                    Map<String, Object> l = StandIn.map(o);
                    if (uid.equals(l.get("uid")) && source.equals(l.get("source")) && live(l) && !"stream".equals(l.get("kind"))) {
                        return obj("status", "success", "shortUrl", shortUrl(l));
                    }
                }
                return "Is Not Shared";
            }
            case "updateByToken":
            case "updateDeadlineByTarget": {
                boolean ok = link != null && (p("deadline").isEmpty() || p("deadline").matches("\\d{4}-\\d\\d-\\d\\d.*"));
                if (ok && !p("deadline").isEmpty()) {
                    link.put("deadline", p("deadline").length() == 10 ? p("deadline") + " 23:59:59" : p("deadline"));
                }
                if (ok && has("pwd")) link.put("pwd", p("pwd").isEmpty() ? "null" : p("pwd"));
                if (action.equals("updateDeadlineByTarget")) return status(ok ? "success" : "error: Link not exists");
                return obj("property", status(ok ? "Update successed" : "Update failed"));
            }
            case "deleteByToken":
            case "deleteItemByTarget": {
                boolean ok = link != null && StandIn.table("links").remove(link);
                if (action.equals("deleteItemByTarget")) return status(ok ? "success" : "error: Link not exists");
                return obj("items", Arrays.asList(status(ok ? "Delete successed" : "Delete failed")));
            }
            default:
                return status("error: unknown action");
        }
    }

    private Map<String, Object> newLink(String uid, String source, String kind, int days) {
        String token = Long.toString(Long.parseLong(StandIn.next()) * 7919 + 1000, 36);
        Map<String, Object> l = obj("token", token, "uid", uid, "source", source, "kind", kind, "insert", now(false),
                "deadline", format(new Date(System.currentTimeMillis() + days * 86400000L), false), "pwd", "null");
        StandIn.table("links").add(l);
        return l;
    }

    private static boolean live(Map<String, Object> link) {
        return String.valueOf(link.get("deadline")).compareTo(now(false)) >= 0;
    }

    private String shortUrl(Map<String, Object> link) {
        String base = req.getScheme() + "://" + req.getServerName();
        int port = req.getServerPort();
        if (port != 80 && port != 443) base += ":" + port;
        return base + "/s/" + link.get("token");
    }

    /** /s/<token>: the linked file while the link lasts and, for a link with a password, with it. */
    private File linked(String token) {
        for (Object o : StandIn.table("links")) {
            Map<String, Object> l = StandIn.map(o);
            if (token.equals(l.get("token")) && live(l)) {
                Object pwd = l.getOrDefault("pwd", "null");
                if (!"null".equals(pwd) && !pwd.equals(p("pwd"))) return null;
                return file((String) l.get("uid"), (String) l.get("source"));
            }
        }
        return null;
    }

    // ---- media gateway

    /**
     * The media gateway: AudioServlet and ShareData answer a link to the file as plain text,
     * media_gateway.php answers JSON: a stream URL, a stream's state, or where a file really is.
     */
    private Object gateway(String route) {
        String dir = clean(p("dir")), path = clean(dir + "/" + p("fileName")), action = p("action");
        boolean sapi = route.startsWith("/sapi/");
        String uid = uidOf(sapi ? p("userId") : p("user"));
        if (!sapi && (uid == null || !p("password").equals(user(uid).get("password")))) return "";
        if (action.equals("checkStreamStatus")) {
            String url = p("url"), token = url.replaceFirst("^.*/s/", "").replaceFirst("/.*", "");
            File f = url.contains("/s/") && uid != null ? linked(token) : null;
            return status(f != null && f.isFile() ? "ready" : "error: no such stream");
        }
        File f = uid == null ? null : file(uid, path);
        if (f == null || !f.isFile()) return sapi ? status("error: File not exists") : "";
        if (action.equals("getGroupSharedSourcePath")) {
            String real, davRoot = new File(StandIn.data, "dav").getAbsolutePath();
            try {
                real = f.getCanonicalPath();
            } catch (IOException e) {
                real = f.getAbsolutePath();
            }
            return obj("status", "success", "fileName", real.startsWith(davRoot) ? real.substring(davRoot.length()) : path);
        }
        boolean stream = !route.endsWith("ShareData");
        String url = shortUrl(newLink(uid, path, stream ? "stream" : "share", stream ? 1 : LINK_DAYS))
                + (stream ? "/" + f.getName() : "");
        if (!sapi) return url;
        return action.endsWith("StreamUrl") ? obj("status", "success", "url", url) : status("error: unknown action");
    }

    // ---- group shares

    /** Everyone a share reaches: its users and the members of its groups ("s" marks a system group). */
    static Set<String> sharees(Map<String, Object> share) {
        Set<String> out = new LinkedHashSet<>();
        for (Object u : StandIn.list(share.get("uids"))) {
            if (uidOf((String) u) != null) out.add(uidOf((String) u));
        }
        for (Object g : StandIn.list(share.get("gids"))) {
            Map<String, Object> group = group((String) share.get("owner"), (String) g);
            for (Object m : StandIn.list(group.get("members"))) out.add((String) m);
        }
        out.remove(share.get("owner"));
        out.removeAll(StandIn.list(share.get("left")));
        return out;
    }

    /** A user group of the owner by id, or a system group for an id with an "s" in front. */
    private static Map<String, Object> group(String owner, String gid) {
        boolean system = gid.startsWith("s");
        for (Object o : system ? StandIn.table("systemGroups") : StandIn.list(StandIn.index("groups").get(owner))) {
            if (String.valueOf(StandIn.map(o).get("id")).equals(system ? gid.substring(1) : gid)) return StandIn.map(o);
        }
        return StandIn.map(null);
    }

    /** The name a share has in a sharee's GroupShared folder. */
    static String seenAs(Map<String, Object> share) {
        String source = ((String) share.get("source")).replaceAll("/+$", "");
        return source.substring(source.lastIndexOf('/') + 1) + " - [owner - " + share.get("owner") + "]";
    }

    static Map<String, Object> shareSeenAs(String uid, String name) {
        for (Object o : StandIn.table("shares")) {
            if (seenAs(StandIn.map(o)).equals(name) && sharees(StandIn.map(o)).contains(uid)) return StandIn.map(o);
        }
        return null;
    }

    private Object shares() {
        String uid = uidOf(p("userId"));
        String action = p("action");
        if (uid == null) return action.startsWith("get") && !action.equals("getGroupShareList") ? new ArrayList<>() : "false";
        String source = clean(p("source")).replaceAll("/+$", "") + "/";
        Map<String, Object> share = null;
        for (Object o : StandIn.table("shares")) {
            Map<String, Object> s = StandIn.map(o);
            if (uid.equals(s.get("owner")) && source.equals(s.get("source"))) share = s;
        }
        String target = "/" + uid + "/files" + p("source"); // the app checks its own path comes back
        switch (action) {
            case "getGroupShareManagerList": {
                List<Object> out = new ArrayList<>();
                for (Object o : StandIn.table("shares")) {
                    Map<String, Object> s = StandIn.map(o);
                    if (!uid.equals(s.get("owner"))) continue;
                    List<Object> gids = new ArrayList<>(), uids = new ArrayList<>();
                    for (Object g : StandIn.list(s.get("gids"))) {
                        gids.add(obj("gid", ((String) g).replaceFirst("^s", ""), "name", group(uid, (String) g).get("name")));
                    }
                    for (Object u : StandIn.list(s.get("uids"))) uids.add(obj("uid", u, "nickname", nickname(uid, (String) u)));
                    out.add(obj("source", s.get("source"), "gids", gids, "uids", uids, "permission", s.get("permission")));
                }
                return out;
            }
            case "getGroupShareList": {
                List<Object> groups = new ArrayList<>(), users = new ArrayList<>();
                if (share != null) {
                    for (Object g : StandIn.list(share.get("gids"))) {
                        groups.add(obj("gid", ((String) g).replaceFirst("^s", ""), "name", group(uid, (String) g).get("name")));
                    }
                    for (Object u : StandIn.list(share.get("uids"))) {
                        users.add(obj("contact", u, "nickname", nickname(uid, (String) u)));
                    }
                }
                return obj("groupNameArray", groups, "userArray", users, "permission",
                        share == null ? "0" : share.get("permission"));
            }
            case "getGroupShareByUidSharedWith":
            case "getGroupShareOwner": {
                List<Object> out = new ArrayList<>();
                for (Object o : StandIn.table("shares")) {
                    Map<String, Object> s = StandIn.map(o);
                    if (!sharees(s).contains(uid)) continue;
                    if (action.equals("getGroupShareOwner")) {
                        if (seenAs(s).equals(p("folder"))) out.add(obj("uid_owner", s.get("owner")));
                    } else {
                        out.add(obj("target", "/" + uid + "/files" + Dav.SHARED + "/" + seenAs(s), "permissions",
                                s.get("permission")));
                    }
                }
                return out;
            }
            case "updateGroupShare": {
                if (!file(uid, source).isDirectory()) return "false";
                if (share == null) {
                    share = obj("owner", uid, "source", source, "gids", null, "uids", null, "permission", "1");
                    StandIn.table("shares").add(share);
                }
                share.remove("left");
                share.put("gids", split(p("gids"), ";"));
                share.put("uids", split(p("uids"), ";"));
                if (StandIn.list(share.get("gids")).isEmpty() && StandIn.list(share.get("uids")).isEmpty()) {
                    StandIn.table("shares").remove(share);
                }
                return "true";
            }
            case "updatePermission":
                if (share == null || !p("permission").matches("[0-3]")) return "false";
                share.put("permission", p("permission"));
                return Json.write(target);
            case "removeGroupShare":
                if (share == null) return "false";
                StandIn.table("shares").remove(share);
                return Json.write(target);
            default:
                return status("error: unknown action");
        }
    }

    // ---- contacts and groups

    private static List<Object> contactsOf(String uid) {
        return StandIn.list(StandIn.index("contacts").computeIfAbsent(uid, k -> new ArrayList<>()));
    }

    private static List<Object> groupsOf(String uid) {
        return StandIn.list(StandIn.index("groups").computeIfAbsent(uid, k -> new ArrayList<>()));
    }

    /** The name the user gave a contact, else the contact's own nickname. */
    private static String nickname(String uid, String contact) {
        for (Object o : contactsOf(uid)) {
            if (contact.equals(StandIn.map(o).get("id"))) return (String) StandIn.map(o).get("nickname");
        }
        return uidOf(contact) == null ? contact : (String) user(uidOf(contact)).get("nickname");
    }

    private static List<Object> people(String uid, List<Object> ids) {
        List<Object> out = new ArrayList<>();
        for (Object id : ids) {
            if (uidOf((String) id) == null) continue;
            out.add(obj("nickname", nickname(uid, (String) id), "contact", id, "email", user((String) id).get("email")));
        }
        return out;
    }

    private Object contacts() {
        String uid = uidOf(p("userId"));
        String action = p("action");
        if (uid == null) return action.startsWith("get") ? new ArrayList<>() : Json.write("User not exists");
        String contact = p("contactId"), name = p("groupName");
        Map<String, Object> group = null;
        for (Object o : groupsOf(uid)) {
            Map<String, Object> g = StandIn.map(o);
            if (name.equals(g.get("name")) || (!p("groupId").isEmpty() && p("groupId").equals(g.get("id")))) group = g;
        }
        switch (action) {
            case "getContactList": {
                List<Object> ids = new ArrayList<>();
                for (Object o : contactsOf(uid)) ids.add(StandIn.map(o).get("id"));
                return people(uid, ids);
            }
            case "getGroupList": {
                List<Object> out = new ArrayList<>();
                for (Object o : groupsOf(uid)) out.add(obj("groupName", StandIn.map(o).get("name"), "groupId", StandIn.map(o).get("id")));
                return out;
            }
            case "getContactListByGroup":
                if (group == null && !p("groupId").isEmpty()) group = group(uid, "s" + p("groupId"));
                return people(uid, group == null ? new ArrayList<>() : StandIn.list(group.get("members")));
            case "addContact": {
                String id = uidOf(contact);
                if (id == null || id.equals(uid)) return Json.write("User not exists");
                for (Object o : contactsOf(uid)) {
                    if (id.equals(StandIn.map(o).get("id"))) return Json.write("User already in your contact list");
                }
                String nick = p("contactNickname").isEmpty() ? (String) user(id).get("nickname") : p("contactNickname");
                contactsOf(uid).add(obj("id", id, "nickname", nick));
                return "true";
            }
            case "delContact": {
                boolean found = contactsOf(uid).removeIf(o -> contact.equals(StandIn.map(o).get("id")));
                for (Object o : groupsOf(uid)) StandIn.list(StandIn.map(o).get("members")).remove(contact);
                return found ? "true" : "false";
            }
            case "renameContactNickname":
                for (Object o : contactsOf(uid)) {
                    if (contact.equals(StandIn.map(o).get("id"))) {
                        StandIn.map(o).put("nickname", p("contactNickname"));
                        return Json.write(p("contactNickname"));
                    }
                }
                return "false";
            case "updateContactInGroup": {
                if (group == null) return "false";
                List<Object> members = new ArrayList<>();
                for (Object id : split(contact, ";")) {
                    if (uidOf((String) id) != null) members.add(uidOf((String) id));
                }
                group.put("members", members);
                return "true";
            }
            case "addGroup":
                if (group != null || name.trim().isEmpty()) return "false";
                groupsOf(uid).add(obj("id", StandIn.next(), "name", name, "members", new ArrayList<>()));
                return "true";
            case "renameGroup":
                if (group == null || p("newGroupName").trim().isEmpty()) return "false";
                group.put("name", p("newGroupName"));
                return Json.write(p("newGroupName"));
            case "delGroup":
                return String.valueOf(group != null && groupsOf(uid).remove(group));
            default:
                return status("error: unknown action");
        }
    }

    private Object systemGroups() {
        String uid = uidOf(p("userId"));
        List<Object> out = new ArrayList<>();
        if (p("action").equals("getContactListBySystemGroupId")) {
            Map<String, Object> g = group(uid, "s" + p("dpid"));
            return obj("result", people(uid == null ? "" : uid, StandIn.list(g.get("members"))));
        }
        for (Object o : StandIn.table("systemGroups")) {
            Map<String, Object> g = StandIn.map(o);
            if (uid == null || StandIn.list(g.get("members")).contains(uid)) {
                out.add(obj("systemGroupName", g.get("name"), "systemGroupId", g.get("id")));
            }
        }
        return obj("result", out);
    }

    // ---- recycle bin: recycled items are kept under recycle/<sn>/<name>

    private Object recycle() throws IOException {
        String uid = uidOf(p("userId"));
        String action = p("action");
        if (uid == null) return status("error: User not exists");
        switch (action) {
            case "recycle":
            case "moveToRecycle": {
                List<Object> ok = new ArrayList<>(), failed = new ArrayList<>();
                String dir = clean(p("dir"));
                for (Object name : split(action.equals("recycle") ? p("files") : p("src"), action.equals("recycle") ? "|" : ";")) {
                    File f = file(uid, dir + "/" + name);
                    String sn = StandIn.next();
                    File bin = new File(StandIn.data, "recycle/" + sn + "/" + f.getName());
                    if (!f.exists() || name.toString().contains("/") || Files.isSymbolicLink(f.toPath())
                            || !bin.getParentFile().mkdirs() || !f.renameTo(bin)) {
                        failed.add(name);
                        continue;
                    }
                    ok.add(name);
                    StandIn.table("recycle").add(obj("sn", sn, "uid", uid, "source", clean(dir + "/" + name),
                            "time", now(false), "dir", bin.isDirectory()));
                }
                if (action.equals("recycle")) return status(failed.isEmpty() && !ok.isEmpty() ? "success" : "error: File not exists");
                return obj("returnArray", obj("success", ok, "error", failed));
            }
            case "getRecList": {
                List<Object> items = new ArrayList<>();
                for (Object o : StandIn.table("recycle")) {
                    Map<String, Object> item = StandIn.map(o);
                    if (!uid.equals(item.get("uid"))) continue;
                    if (p("sn").isEmpty()) {
                        items.add(recycled(item, ""));
                    } else if (p("sn").equals(item.get("sn"))) {
                        String inner = p("assignPath").replaceAll("/+$", "");
                        File[] children = new File(binFile(item), inner).listFiles();
                        if (children == null) children = new File[0];
                        Arrays.sort(children);
                        for (File c : children) items.add(recycled(item, inner + "/" + c.getName()));
                    }
                }
                return obj("status", "success", "items", items);
            }
            case "getRecycleList": {
                List<Object> list = new ArrayList<>();
                for (Object o : StandIn.table("recycle")) {
                    Map<String, Object> item = StandIn.map(o);
                    if (uid.equals(item.get("uid"))) list.add(obj("originPath", item.get("source"), "recycledDate", ((String) item.get("time")).replace(' ', 'T')));
                }
                return obj("recycleList", list);
            }
            case "revertRecycle":
            case "deleteRecycle": {
                for (Object o : StandIn.table("recycle")) {
                    Map<String, Object> item = StandIn.map(o);
                    if (uid.equals(item.get("uid")) && p("originPath").equals(item.get("source"))
                            && p("recycledDate").equals(((String) item.get("time")).replace(' ', 'T'))) {
                        return obj("status", "success", "result", String.valueOf(
                                restoreOrDelete(uid, (String) item.get("sn"), "", action.equals("revertRecycle"))));
                    }
                }
                return obj("status", "success", "result", "false");
            }
            case "revRec":
            case "delRec": {
                if (!has("sn") && action.equals("delRec")) {
                    for (Iterator<Object> it = StandIn.table("recycle").iterator(); it.hasNext();) {
                        Map<String, Object> item = StandIn.map(it.next());
                        if (uid.equals(item.get("uid"))) {
                            delete(binFile(item).getParentFile());
                            it.remove();
                        }
                    }
                    return obj("status", "success", "items", true);
                }
                List<Object> sns = split(p("sn"), "|"), paths = Arrays.asList((Object[]) p("assignPath").split("\\|", -1));
                boolean ok = !sns.isEmpty();
                for (int i = 0; i < sns.size(); i++) {
                    ok &= restoreOrDelete(uid, (String) sns.get(i), i < paths.size() ? (String) paths.get(i) : "",
                            action.equals("revRec"));
                }
                String verb = action.equals("revRec") ? "Revert" : "Delete";
                return obj("items", Arrays.asList(status(verb + (ok ? " success" : " failed"))));
            }
            default:
                return status("error: unknown action");
        }
    }

    private static File binFile(Map<String, Object> item) {
        String source = (String) item.get("source");
        return new File(StandIn.data, "recycle/" + item.get("sn") + "/" + source.substring(source.lastIndexOf('/') + 1));
    }

    /** A recycle-list row for a recycled item ("" inner) or for a path inside a recycled folder. */
    private static Map<String, Object> recycled(Map<String, Object> item, String inner) {
        File f = new File(binFile(item), inner);
        String source = clean(item.get("source") + inner);
        String dirname = source.substring(0, source.lastIndexOf('/'));
        return obj("ifFromDb", inner.isEmpty(), "sn", item.get("sn"), "sourcePath", source, "assignPath", inner,
                "recycleTimeLocal", item.get("time"), "recycleTimeUtc", utc((String) item.get("time")),
                "sizeHuman", human(f.isDirectory() ? 0 : f.length()), "isDir", String.valueOf(f.isDirectory()),
                "dirname", dirname.isEmpty() ? "/" : dirname, "basename", f.getName());
    }

    private static boolean restoreOrDelete(String uid, String sn, String inner, boolean restore) throws IOException {
        for (Object o : StandIn.table("recycle")) {
            Map<String, Object> item = StandIn.map(o);
            if (!uid.equals(item.get("uid")) || !sn.equals(item.get("sn")) || inner.contains("..")) continue;
            File f = new File(binFile(item), inner);
            if (!f.exists()) return false;
            if (restore) {
                File back = file(uid, item.get("source") + inner);
                back.getParentFile().mkdirs();
                if (back.exists() || !f.renameTo(back)) return false;
            } else {
                delete(f);
            }
            if (!binFile(item).exists()) {
                delete(binFile(item).getParentFile());
                StandIn.table("recycle").remove(o);
            }
            return true;
        }
        return false;
    }

    private static void delete(File f) throws IOException {
        if (!f.exists()) return;
        try (Stream<Path> walk = Files.walk(f.toPath())) {
            walk.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    // ---- media conversion (MediaWizard) and thumbnails

    private Object convert() throws IOException {
        String uid = uidOf(p("username"));
        if (uid == null) return "0";
        long times = ((Number) user(uid).getOrDefault("convertTimes", 0L)).longValue();
        File source = file(uid, p("file"));
        if (times >= (paid(uid) ? PAID_CONVERTS : FREE_CONVERTS) || !source.isFile()) return "0";
        File folder = file(uid, p("folder").isEmpty() ? "/MediaWizard/" : p("folder"));
        folder.mkdirs();
        String name = source.getName(), type = name(p("devicetype"));
        int dot = name.lastIndexOf('.');
        String out = (dot > 0 ? name.substring(0, dot) : name) + (type.isEmpty() ? "" : "_" + type) + (dot > 0 ? name.substring(dot) : "");
        // The "conversion" is a plain byte-for-byte copy of the source, named after it with the
        // device type added before the extension. For example, clip.mp4 with devicetype tv gives
        // clip_tv.mp4 in /MediaWizard/. Nothing is transcoded here, unlike a media conversion
        // service, which writes the file out in another format. Only the per-user convertTimes
        // count and its limit are enforced.
        Files.copy(source.toPath(), new File(folder, out).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        user(uid).put("convertTimes", times + 1);
        return "1";
    }

    /** Lists a folder's pictures and videos, making <dir>/.thumbs/<name>.jpg for each picture. */
    private Object thumbnails() throws IOException {
        String uid = uidOf(p("userId"));
        File dir = uid == null ? null : file(uid, p("dir"));
        List<Object> out = new ArrayList<>();
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) return out;
        Arrays.sort(files);
        for (File f : files) {
            String n = f.getName().toLowerCase(Locale.ROOT);
            String type = n.matches(".*\\.(jpe?g|png|gif|bmp)") ? "image" : n.matches(".*\\.(mp4|3gp|mov|m4v)") ? "video" : null;
            if (type == null || !f.isFile()) continue;
            File thumb = new File(dir, ".thumbs/" + f.getName() + ".jpg");
            BufferedImage image = null;
            if (thumb.lastModified() < f.lastModified()) {
                // a video gets a plain dark frame: the server has no video decoder
                image = type.equals("image") ? ImageIO.read(f) : new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
            }
            if (image != null) {
                double scale = Math.min(1.0, 120.0 / Math.max(image.getWidth(), image.getHeight()));
                int w = Math.max(1, (int) (image.getWidth() * scale)), h = Math.max(1, (int) (image.getHeight() * scale));
                BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                small.getGraphics().drawImage(image.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
                thumb.getParentFile().mkdirs();
                ImageIO.write(small, "jpg", thumb);
            }
            out.add(obj("path", clean(p("dir") + "/" + f.getName()), "type", type, "size", String.valueOf(f.length()),
                    "modifyTime", format(new Date(f.lastModified()), false)));
        }
        return out;
    }

    // ---- the video site

    private Object videos() {
        String action = p("action");
        String uid = uidOf(p("user"));
        List<Object> out = new ArrayList<>();
        for (Object o : StandIn.table("videos")) {
            Map<String, Object> v = StandIn.map(o);
            String access = String.valueOf(v.get("access"));
            if (action.equals("getGroupAssign")) {
                for (Object g : StandIn.list(v.get("groups"))) {
                    Map<String, Object> group = group("", "s" + g);
                    if (uid != null && StandIn.list(group.get("members")).contains(uid)) out.add(video(v, group.get("name")));
                }
            } else if (action.equals("getAll") || (action.equals("getGuestAllow") && access.equals("guest"))
                    || (action.equals("getUserAllow") && (access.equals("guest") || access.equals("user")))) {
                out.add(video(v, null));
            }
        }
        return out;
    }

    private static Map<String, Object> video(Map<String, Object> v, Object groupName) {
        String cfile = (String) v.get("cfile"), types = (String) v.get("types");
        Map<String, Object> row = obj("username", v.get("username"), "title", v.get("title"), "content", v.get("content"),
                "file", v.get("file"), "time", v.get("time"), "playurl",
                StandIn.state.get("videoBase") + cfile + "_" + types.split(",")[0] + ".mp4", "cfile", cfile, "thumb",
                v.get("thumb"), "length", v.get("length"), "last_modified", v.get("last_modified"), "types", types,
                "allow_download", v.get("allow_download"), "file_download", complementary(v) != null ? "1" : "0",
                "play_times", v.get("play_times"));
        if (groupName != null) row.put("groupname", groupName);
        return row;
    }

    private static File complementary(Map<String, Object> v) {
        File f = new File(StandIn.data, "www/videos/files/" + name(String.valueOf(v.get("complementary"))));
        return v.get("complementary") != null && f.isFile() ? f : null;
    }

    private Object playPosition() {
        String uid = uidOf(p("user"));
        String key = uid + "|" + p("filename");
        if (uid == null || p("filename").isEmpty()) return "error: unknown user or file";
        if (p("action").equals("setPlayPosition")) {
            if (!p("currentPosition").matches("\\d+(\\.\\d+)?")) return "error: bad position";
            StandIn.index("playPositions").put(key, p("currentPosition"));
            return "success";
        }
        Object at = StandIn.index("playPositions").get(key);
        return at == null ? "error: no position" : (String) at;
    }

    /** /api/download: a converted video (<cfile>_<type>) or a video's complementary file. */
    private File download() {
        if (p("action").equals("getVideo")) return new File(StandIn.data, "www/videos/output/" + name(p("filename")) + ".mp4");
        for (Object o : StandIn.table("videos")) {
            if (p("filename").equals(StandIn.map(o).get("cfile"))) return complementary(StandIn.map(o));
        }
        return null;
    }

    // ---- helpers

    /** A field's value; when a name comes twice (query and body, or twice in a body) the last one. */
    private String p(String name) {
        String[] values = req.getParameterValues(name);
        return values == null ? "" : values[values.length - 1];
    }

    private boolean has(String name) {
        return req.getParameterValues(name) != null;
    }

    /** A path in a user's tree, given with or without the WebDAV prefix. */
    static String clean(String path) {
        String p = path.replaceFirst("^(https?://[^/]*)?/dav/(web|thumb)dav\\.php", "").replaceAll("/+", "/");
        return p.startsWith("/") ? p : "/" + p;
    }

    static File file(String uid, String path) {
        String p = clean(path);
        return p.contains("/../") || p.endsWith("/..") ? new File(StandIn.data, "none") : new File(Dav.home(uid), p);
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** A bare file name (no folders), for names that pick files on the server. */
    private static String name(String s) {
        return s.replaceAll(".*[/\\\\]", "");
    }

    private static List<Object> split(String s, String sep) {
        List<Object> out = new ArrayList<>();
        for (String part : s.split(java.util.regex.Pattern.quote(sep))) {
            if (!part.trim().isEmpty()) out.add(part.trim());
        }
        return out;
    }

    private static void sendFile(File f, HttpServletResponse resp) throws IOException {
        String type = Files.probeContentType(f.toPath());
        resp.setContentType(type == null ? "application/octet-stream" : type);
        resp.setContentLengthLong(f.length());
        Files.copy(f.toPath(), resp.getOutputStream());
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> status(String s) {
        return obj("status", s);
    }

    private static String now(boolean utc) {
        return format(new Date(), utc);
    }

    private static String format(Date d, boolean utc) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (utc) f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    private static String utc(String local) {
        try {
            return format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(local), true);
        } catch (Exception e) {
            return local;
        }
    }

    private static String human(long bytes) {
        if (bytes < 1024) return bytes + " B";
        int unit = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.ROOT, "%.1f %sB", bytes / Math.pow(1024, unit), "KMGT".charAt(unit - 1));
    }
}
