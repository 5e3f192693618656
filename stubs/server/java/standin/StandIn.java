/*
 * Stand-in server (stubs/server) for the school cloud server the app talks to, which can't be had.
 * One embedded Tomcat on 127.0.0.1: https on 443 and 8443, http on 80 and 8080, one context for
 * every host name in stubs/server/hosts. It serves the WebDAV file store (Dav), the form and JSON
 * endpoints (Api) and the static files of the data folder's www/ (probe page, help, version files,
 * the video site's files). Its state lives in a data folder, copied from stubs/server/seed on the
 * first start: state.json (accounts, shares, links, recycle bin, contacts, groups, notifications,
 * devices, videos, play positions), dav/<user>/ (each user's files), recycle/, avatars/, www/.
 *
 * Tests call start(dataDir) and stop(); the start command runs main(dataDir).
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.modeler.Registry;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;

public final class StandIn {
    /** Set while a stand-in runs in this JVM, whichever class loader started it. */
    private static final String RUNNING = "standin.running";
    private static final String SERVER_DIR = System.getProperty("standin.dir", "stubs/server");

    private static Tomcat tomcat;
    static File data;
    static Context context;
    static Map<String, Object> state;

    private StandIn() {
    }

    public static void main(String[] args) throws Exception {
        start(new File(args.length > 0 ? args[0] : "target/standin-data"));
        tomcat.getServer().await();
    }

    /** Starts the server on the data folder, seeding it first if it has no state; idempotent. */
    public static synchronized void start(File dataDir) throws Exception {
        if (tomcat != null || System.getProperty(RUNNING) != null) return;
        data = dataDir.getAbsoluteFile();
        File stateFile = new File(data, "state.json");
        if (!stateFile.exists()) copy(new File(SERVER_DIR, "seed").toPath(), data.toPath());
        load();
        Registry.disableRegistry();
        Tomcat t = new Tomcat();
        t.setBaseDir(new File(data, "tomcat").getPath());
        for (int port : new int[] {80, 8080, 443, 8443}) t.getService().addConnector(connector(port, port % 1000 == 443));
        t.setConnector(t.getService().findConnectors()[0]);
        Context ctx = t.addContext("", new File(data, "www").getPath());
        context = ctx;
        ctx.setAllowCasualMultipartParsing(true);
        ctx.setRequestCharacterEncoding("UTF-8");
        ctx.setResponseCharacterEncoding("UTF-8");
        Wrapper files = Tomcat.addServlet(ctx, "files", new DefaultServlet());
        files.addMapping("/");
        Tomcat.addServlet(ctx, "dav", new Dav()).addMapping("/dav/webdav.php/*");
        ctx.addServletMappingDecoded("/dav/thumbdav.php/*", "dav");
        Wrapper api = Tomcat.addServlet(ctx, "api", new Api());
        for (String p : new String[] {"/api/*", "/skyapp/*", "/home/*", "/m/ajax/*", "/aptg/ajax/*", "/sapi/*", "/AudioGateTest/*",
                "/avatar/*", "/s/*"}) {
            api.addMapping(p);
        }
        ctx.addMimeMapping("mp4", "video/mp4");
        ctx.addMimeMapping("mp3", "audio/mpeg");
        ctx.addMimeMapping("jpg", "image/jpeg");
        ctx.addMimeMapping("html", "text/html");
        ctx.addMimeMapping("txt", "text/plain");
        t.start();
        tomcat = t;
        System.setProperty(RUNNING, data.getPath());
    }

    public static synchronized void stop() throws Exception {
        if (tomcat == null) return;
        tomcat.stop();
        tomcat.destroy();
        tomcat = null;
        System.clearProperty(RUNNING);
    }

    /** For tests only: the stand-in answers every account unpaid unless a test says otherwise. */
    public static synchronized void setPaid(String uid, boolean paid) {
        Api.user(uid).put("paid", paid);
        save();
    }

    private static Connector connector(int port, boolean https) {
        Connector c = new Connector("org.apache.coyote.http11.Http11NioProtocol");
        c.setPort(port);
        c.setProperty("address", "127.0.0.1");
        // names such as "x - [owner - bob]" and the "|" lists reach the server unencoded
        c.setProperty("relaxedPathChars", "[]|{}^`\"<>");
        c.setProperty("relaxedQueryChars", "[]|{}^`\"<>");
        if (https) {
            c.setScheme("https");
            c.setSecure(true);
            c.setProperty("SSLEnabled", "true");
            SSLHostConfig host = new SSLHostConfig();
            SSLHostConfigCertificate cert = new SSLHostConfigCertificate(host, SSLHostConfigCertificate.Type.UNDEFINED);
            cert.setCertificateKeystoreFile(new File(SERVER_DIR, "keystore.p12").getAbsolutePath());
            cert.setCertificateKeystorePassword("changeit");
            cert.setCertificateKeystoreType("PKCS12");
            cert.setCertificateKeyAlias("standin");
            host.addCertificate(cert);
            // Robolectric puts Conscrypt first among the providers; keep the server on the JDK's own
            host.setKeyManagerAlgorithm("SunX509");
            host.setTruststoreAlgorithm("SunX509");
            c.addSslHostConfig(host);
        }
        return c;
    }

    @SuppressWarnings("unchecked")
    static synchronized void load() throws IOException {
        state = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(new File(data, "state.json").toPath()),
                StandardCharsets.UTF_8));
        for (String uid : ((Map<String, Object>) state.get("users")).keySet()) Dav.home(uid);
    }

    static synchronized void save() {
        try {
            Files.write(new File(data, "state.json").toPath(), Json.write(state).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> walk = Files.walk(from)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return o == null ? new LinkedHashMap<>() : (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return o == null ? new ArrayList<>() : (List<Object>) o;
    }

    /** The named list in the state, created if missing. */
    static List<Object> table(String name) {
        return list(state.computeIfAbsent(name, k -> new ArrayList<>()));
    }

    /** The named map in the state, created if missing. */
    static Map<String, Object> index(String name) {
        return map(state.computeIfAbsent(name, k -> new LinkedHashMap<>()));
    }

    static synchronized String next() {
        long n = ((Number) state.getOrDefault("seq", 100L)).longValue() + 1;
        state.put("seq", n);
        return String.valueOf(n);
    }
}
