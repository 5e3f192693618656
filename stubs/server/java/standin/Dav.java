/*
 * Stand-in server (stubs/server): the WebDAV file store at /dav/webdav.php and /dav/thumbdav.php.
 * Basic auth picks the user; Tomcat's WebdavServlet does the protocol on that user's folder
 * dav/<user>/. Own code adds only what the app needs beyond it:
 * - GroupShared/: each folder shared with the user appears there as "<name> - [owner - <uid>]",
 *   a link to the owner's folder, made from the shares in the state; deleting a link stops the
 *   share reaching that user, the links are not otherwise changed over WebDAV, and a download-only
 *   share takes no writes;
 * - a PROPFIND of a missing path answers 207 with no response for it (Slide's client throws on
 *   404 and reads "no matching response" as "does not exist").
 * - hrefs carry no trailing slash: Slide's client names each child after the href's last segment.
 * - the Depth header is read without regard to case (Slide sends "Infinity").
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.catalina.WebResourceSet;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;

class Dav extends HttpServlet {
    static final String SHARED = "/GroupShared";
    private static final Set<String> READS = new HashSet<>(Arrays.asList("GET", "HEAD", "OPTIONS", "PROPFIND"));
    private final Map<String, WebdavServlet> trees = new ConcurrentHashMap<>();

    /** The user's folder, with the folders every account has. */
    static File home(String uid) {
        File home = new File(StandIn.data, "dav/" + uid);
        new File(home, SHARED).mkdirs();
        return home;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String uid = login(req.getHeader("Authorization"));
        if (uid == null) {
            resp.setHeader("WWW-Authenticate", "Basic realm=\"webdav.php\"");
            resp.sendError(401);
            return;
        }
        String path = req.getPathInfo() == null ? "/" : req.getPathInfo();
        String method = req.getMethod();
        synchronized (StandIn.class) {
            links(uid);
        }
        if (method.equals("PROPFIND") && !new File(home(uid), path).exists()) {
            byte[] body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><D:multistatus xmlns:D=\"DAV:\"/>"
                    .getBytes(StandardCharsets.UTF_8);
            resp.setStatus(207);
            resp.setContentType("text/xml; charset=utf-8");
            resp.setContentLength(body.length);
            resp.getOutputStream().write(body);
            return;
        }
        if (method.equals("DELETE") && path.matches(SHARED + "/[^/]+/?")) {
            leave(uid, path.substring(SHARED.length() + 1).replaceAll("/$", ""), resp);
            return;
        }
        if (!READS.contains(method) && !writable(uid, method.equals("COPY") ? null : path, req.getHeader("Destination"))) {
            resp.sendError(403);
            return;
        }
        tree(uid).service(new HttpServletRequestWrapper(req) {
            @Override
            public String getHeader(String name) {
                String value = super.getHeader(name);
                return "Depth".equalsIgnoreCase(name) && value != null ? value.toLowerCase() : value;
            }
        }, resp);
    }

    /** Deleting a GroupShared link is how a user stops a share reaching them. */
    private static void leave(String uid, String name, HttpServletResponse resp) throws IOException {
        synchronized (StandIn.class) {
            Map<String, Object> share = Api.shareSeenAs(uid, name);
            if (share == null) {
                resp.sendError(404);
                return;
            }
            StandIn.list(share.get("uids")).remove(uid);
            share.put("left", StandIn.list(share.get("left")));
            StandIn.list(share.get("left")).add(uid);
            StandIn.save();
            links(uid);
        }
        resp.setStatus(204);
    }

    /** The account named by a Basic header (id or e-mail) when its password matches. */
    static String login(String header) {
        if (header == null || !header.startsWith("Basic ")) return null;
        String[] pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8)
                .split(":", 2);
        synchronized (StandIn.class) {
            String uid = Api.uidOf(pair[0]);
            return uid != null && pair.length == 2 && pair[1].equals(Api.user(uid).get("password")) ? uid : null;
        }
    }

    private static boolean writable(String uid, String path, String destination) {
        for (String p : new String[] {path, destination}) {
            if (p == null) continue;
            int at = p.indexOf(SHARED + "/");
            if (at < 0) continue;
            String[] parts = p.substring(at + SHARED.length() + 1).split("/", 2);
            if (parts.length < 2 || parts[1].isEmpty()) return false; // the link itself
            synchronized (StandIn.class) {
                Map<String, Object> share = Api.shareSeenAs(uid, Api.decode(parts[0]));
                if (share == null || "1".equals(share.get("permission")) || "0".equals(share.get("permission"))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Makes GroupShared/ hold one link for each folder shared with the user, and nothing else. */
    static void links(String uid) throws IOException {
        File dir = new File(home(uid), SHARED);
        Set<String> wanted = new HashSet<>();
        for (Object o : StandIn.table("shares")) {
            Map<String, Object> share = StandIn.map(o);
            File source = new File(home((String) share.get("owner")), (String) share.get("source"));
            if (!Api.sharees(share).contains(uid) || !source.isDirectory()) continue;
            String name = Api.seenAs(share);
            wanted.add(name);
            Path link = new File(dir, name).toPath();
            if (!Files.exists(link, LinkOption.NOFOLLOW_LINKS)) Files.createSymbolicLink(link, source.getAbsoluteFile().toPath());
        }
        for (File f : dir.listFiles()) {
            if (!wanted.contains(f.getName()) && Files.isSymbolicLink(f.toPath())) f.delete();
        }
    }

    private WebdavServlet tree(String uid) throws ServletException {
        WebdavServlet tree = trees.get(uid);
        if (tree != null) return tree;
        final File home = home(uid);
        final StandardRoot root = new StandardRoot(StandIn.context) {
            @Override
            protected WebResourceSet createMainResourceSet() {
                return new DirResourceSet(this, "/", home.getAbsolutePath(), "/");
            }
        };
        root.setCachingAllowed(false);
        root.setAllowLinking(true);
        try {
            root.start();
        } catch (Exception e) {
            throw new ServletException(e);
        }
        tree = new WebdavServlet() {
            @Override
            public void init() throws ServletException {
                super.init();
                resources = root;
            }

            @Override
            protected String rewriteUrl(String path) {
                return super.rewriteUrl(path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path);
            }
        };
        tree.init(config(getServletConfig()));
        trees.put(uid, tree);
        return tree;
    }

    private static ServletConfig config(final ServletConfig dav) {
        final Map<String, String> params = new HashMap<>();
        params.put("readonly", "false");
        params.put("listings", "true");
        return new ServletConfig() {
            public String getServletName() {
                return dav.getServletName();
            }

            public ServletContext getServletContext() {
                return dav.getServletContext();
            }

            public String getInitParameter(String name) {
                return params.get(name);
            }

            public Enumeration<String> getInitParameterNames() {
                return java.util.Collections.enumeration(params.keySet());
            }
        };
    }
}
