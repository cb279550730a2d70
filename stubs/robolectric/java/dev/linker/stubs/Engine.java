/*
 * Stands for the daemon that the native library runs: one in-process engine a home directory. It
 * answers the local API that LinkerApi calls through Manager.call, brings the tunnel up when
 * LinkerVpnService calls Linkerkit.startTunnel, and while that tunnel is open relays the mixed
 * port's HTTP CONNECT requests straight to their targets, recording each connection. Nodes,
 * subscriptions, the selection, the mode and the settings live in memory and in the home
 * directory's tunnel.json (written once there are nodes); rules, overrides, modules and nicknames
 * are read from that file's profile sections on each use, modules worked out from their text (given
 * there, or fetched from their source).
 */
package dev.linker.stubs;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import dev.linker.linkerkit.Host;
import dev.linker.linkerkit.InterfaceListener;
import dev.linker.linkerkit.Platform;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Engine {
    static final String VERSION = "stub-1";
    static final String PROXY = "Proxy";
    static final String AUTO = "Auto";
    static final String DIRECT = "DIRECT";
    static final String REJECT = "REJECT";
    private static final int TEST_TIMEOUT_MS = 5_000;
    private static final int DIAL_TIMEOUT_MS = 10_000;
    private static final List<String> RULE_TYPES = List.of("DOMAIN", "DOMAIN-SUFFIX", "DOMAIN-KEYWORD", "IP-CIDR");
    /** A module's own settings, kept from the profile; the rest is worked out from its text. */
    private static final List<String> MODULE_KEYS = List.of("name", "description", "source", "enabled", "via");
    /** Module sections taken whole as skipped blocks, with their codes; others but Rule, Host and General: "section". */
    private static final Map<String, String> MODULE_SKIPS = Map.of("script", "script", "mitm", "mitm",
        "url rewrite", "rewrite", "header rewrite", "rewrite", "panel", "panel", "proxy", "proxy", "proxy group", "proxy_group");
    /** The process's engine: an app has one home directory, so another one means another app. */
    private static Engine current;

    private final String home;
    private final File config;
    private final Map<String, Node> nodes = new LinkedHashMap<>();
    private final Map<String, JSONObject> subs = new LinkedHashMap<>();
    private final Map<String, Probe> probes = new HashMap<>();
    private final List<Conn> conns = new ArrayList<>();
    /** Bytes relayed: {time ms, up, down} for the last second. */
    private final Deque<long[]> meter = new ArrayDeque<>();
    private final JSONObject settings = new JSONObject();
    private String mode = "rule";
    private String selected = AUTO;
    /** Auto's member in use; last_switch tells when and why it last changed. */
    private String autoPick;
    private JSONObject lastSwitch;
    private String lastError;
    private int connIds;
    private volatile Host host;
    /** What the host last reported of the underlying network. */
    private volatile String network;
    private Tun tun;

    /** The engine of homeDir, loaded from its tunnel.json; the one of another home is shut first. */
    static synchronized Engine of(String homeDir) {
        String home = new File(homeDir).getAbsolutePath();
        if (current == null || !current.home.equals(home)) {
            Tun t = current != null ? current.tun : null;
            if (t != null) t.close();
            current = new Engine(home);
        }
        return current;
    }

    private Engine(String home) {
        this.home = home;
        config = new File(home, "tunnel.json");
        try {
            settings.put("mixed_port", 0).put("android", new JSONObject().put("per_app", "off").put("apps", new JSONArray()));
            JSONObject o = profile();
            for (JSONObject n : objects(o.optJSONArray("nodes"))) add(Node.parse(n.optString("link"), n.optString("source", "manual")));
            for (JSONObject s : objects(o.optJSONArray("subscriptions"))) subs.put(s.getString("name"), s);
            mode = o.optString("mode", mode);
            selected = o.optString("selected", selected);
            if (o.optJSONObject("settings") != null) merge(settings, o.getJSONObject("settings"));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
        autoPick = autoNow();
    }

    /** The manager's handle: the host the engine calls back. */
    Engine attach(Host host) {
        this.host = host;
        return this;
    }

    void networkChanged() {
        network = host.networkJSON();
    }

    /** One local API call, answered with a status and a JSON body. */
    Reply call(String method, String path, byte[] body) {
        int status = 200;
        Object out;
        try {
            out = route(method, path, body == null || body.length == 0 ? new JSONObject() : new JSONObject(new String(body, UTF_8)));
        } catch (ApiError e) {
            status = e.status;
            out = error(e.code, e.getMessage());
        } catch (JSONException | IllegalArgumentException e) {
            status = 400;
            out = error("api.bad_request", message(e));
        } catch (Exception e) {
            status = 500;
            out = error("api.internal", message(e));
        }
        return new Reply(status, out.toString().getBytes(UTF_8));
    }

    private Object route(String method, String path, JSONObject body) throws Exception {
        Map<String, String> query = new HashMap<>();
        int q = path.indexOf('?');
        if (q >= 0) {
            for (String kv : path.substring(q + 1).split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) query.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), UTF_8));
            }
            path = path.substring(0, q);
        }
        switch (method + " " + path) {
            case "GET /v1/status": return status();
            case "GET /v1/traffic": return traffic();
            case "GET /v1/delays": return delays();
            case "POST /v1/core/start": return start();
            case "POST /v1/core/stop": return stop();
            case "POST /v1/mode": return setMode(body.getString("mode"));
            case "POST /v1/groups/select": return select(body.getString("group"), body.getString("member"));
            case "GET /v1/regions": return regions();
            case "GET /v1/nodes": return nodeList();
            case "POST /v1/nodes/import": return importNodes(body.getString("text"));
            case "POST /v1/test": return test(body);
            case "GET /v1/requests":
                return requests(query.get("state"), query.get("q"), Integer.parseInt(query.getOrDefault("limit", "200")));
            case "POST /v1/connections/close": return closeConnections(body);
            case "GET /v1/subscriptions": return subscriptions();
            case "POST /v1/subscriptions/add": return addSubscription(body);
            case "POST /v1/subscriptions/update": return updateSubscriptions(body.optJSONArray("names"));
            case "POST /v1/subscriptions/remove": return removeSubscriptions(body.getJSONArray("names"));
            case "GET /v1/settings": return settings();
            case "PATCH /v1/settings": return patchSettings(body);
            case "GET /v1/rules": return rules();
            case "GET /v1/overrides": return overrides();
            case "GET /v1/modules": return modules();
            default: throw new ApiError(404, "api.not_found", "no route " + method + " " + path);
        }
    }

    // ---- status, groups, mode -------------------------------------------------

    private synchronized JSONObject status() throws IOException, JSONException {
        JSONObject nicknames = profile().optJSONObject("nicknames");
        return new JSONObject()
            .put("version", VERSION)
            .put("running", tun != null)
            .put("mode", mode)
            .put("nodes", nodes.size())
            .put("groups", new JSONArray().put(proxyGroup()).put(autoGroup()))
            .put("nicknames", nicknames != null ? nicknames : new JSONObject())
            .put("last_error", lastError);
    }

    /** The select group: Auto, every node, DIRECT. */
    private JSONObject proxyGroup() throws JSONException {
        JSONArray members = new JSONArray().put(AUTO);
        for (String n : nodes.keySet()) members.put(n);
        return new JSONObject().put("name", PROXY).put("type", "select").put("members", members.put(DIRECT)).put("selected", selected);
    }

    /** The url-test group over the nodes, with each member's score from its tests. */
    private JSONObject autoGroup() throws JSONException {
        JSONObject scores = new JSONObject();
        JSONObject unhealthy = new JSONObject();
        for (String n : nodes.keySet()) {
            Probe p = probes.get(n);
            scores.put(n, p != null ? p.score() : new JSONObject().put("samples", 0));
            if (p != null && p.down()) unhealthy.put(n, "health check failed: " + p.last.error());
        }
        return new JSONObject().put("name", AUTO).put("type", "url-test").put("members", new JSONArray(nodes.keySet()))
            .put("selected", autoPick).put("now", autoPick).put("scores", scores).put("unhealthy", unhealthy)
            .put("last_switch", lastSwitch);
    }

    /** The node whose last test measured the lowest delay, else the first node. */
    private String autoNow() {
        String best = null;
        for (String n : nodes.keySet()) {
            Probe p = probes.get(n);
            if (p != null && !p.down() && (best == null || p.last.ms() < probes.get(best).last.ms())) best = n;
        }
        return best != null ? best : nodes.isEmpty() ? null : nodes.keySet().iterator().next();
    }

    /** Moves Auto to its current pick, noting the switch when the old member is still there. */
    private void repick() throws JSONException {
        String now = autoNow();
        if (autoPick != null && now != null && !now.equals(autoPick) && nodes.containsKey(autoPick)) {
            boolean failover = probes.containsKey(autoPick) && probes.get(autoPick).down();
            lastSwitch = new JSONObject().put("from", autoPick).put("to", now)
                .put("reason", failover ? autoPick + " is down (health check failed)" : now + " is faster")
                .put("failover", failover).put("at", now());
        }
        autoPick = now;
    }

    /** A removed node can't stay selected: Proxy falls back to Auto. */
    private void reselect() throws JSONException {
        if (!selected.equals(AUTO) && !selected.equals(DIRECT) && !nodes.containsKey(selected)) selected = AUTO;
        repick();
    }

    private synchronized JSONObject setMode(String m) throws IOException, ApiError, JSONException {
        if (!List.of("rule", "global", "direct").contains(m)) throw new ApiError(400, "mode.unknown", "no mode " + m);
        mode = m;
        save();
        return new JSONObject().put("mode", mode);
    }

    private synchronized JSONObject select(String group, String member) throws IOException, ApiError, JSONException {
        if (group.equals(AUTO)) throw new ApiError(400, "group.auto", AUTO + " picks its member itself");
        if (!group.equals(PROXY)) throw new ApiError(404, "group.unknown", "no group " + group);
        if (!strings(proxyGroup().getJSONArray("members")).contains(member)) {
            throw new ApiError(404, "member.unknown", "no member " + member + " in " + group);
        }
        selected = member;
        save();
        return new JSONObject().put("group", group).put("selected", selected);
    }

    // ---- nodes, delays ----------------------------------------------------------

    private synchronized JSONObject nodeList() throws JSONException {
        JSONArray a = new JSONArray();
        for (Node n : nodes.values()) a.put(n.json());
        return new JSONObject().put("nodes", a);
    }

    private synchronized JSONObject regions() throws JSONException {
        JSONObject o = new JSONObject();
        for (Node n : nodes.values()) {
            if (n.country != null || n.city != null) o.put(n.name, new JSONObject().put("country", n.country).put("city", n.city));
        }
        return o;
    }

    private synchronized JSONObject importNodes(String text) throws IOException, JSONException {
        JSONArray imported = new JSONArray();
        for (Node n : parseLines(text, "manual")) {
            add(n);
            imported.put(n.name);
        }
        reselect();
        save();
        return new JSONObject().put("imported", imported);
    }

    private void add(Node n) {
        if (n != null) nodes.put(n.name, n);
    }

    private static List<Node> parseLines(String text, String source) {
        Map<String, Node> out = new LinkedHashMap<>();
        for (String line : text.split("\r?\n")) {
            Node n = Node.parse(line.trim(), source);
            if (n != null) out.put(n.name, n);
        }
        return new ArrayList<>(out.values());
    }

    private synchronized JSONObject delays() throws JSONException {
        JSONObject d = new JSONObject();
        for (String n : nodes.keySet()) {
            if (probes.containsKey(n)) d.put(n, probes.get(n).delay());
        }
        return new JSONObject().put("delays", d);
    }

    /** Measures a TCP connect to each named node, or to every node of a group, all at once. */
    private JSONObject test(JSONObject body) throws Exception {
        List<Node> targets = new ArrayList<>();
        synchronized (this) {
            if (body.has("group")) {
                String g = body.getString("group");
                if (!g.equals(PROXY) && !g.equals(AUTO)) throw new ApiError(404, "group.unknown", "no group " + g);
                targets.addAll(nodes.values());
            } else {
                for (String name : strings(body.getJSONArray("names"))) {
                    if (!nodes.containsKey(name)) throw new ApiError(404, "node.unknown", "no node " + name);
                    targets.add(nodes.get(name));
                }
            }
        }
        Outcome[] out = new Outcome[targets.size()];
        Thread[] threads = new Thread[targets.size()];
        for (int i = 0; i < threads.length; i++) {
            int k = i;
            threads[i] = new Thread(() -> out[k] = probe(targets.get(k)), "probe");
            threads[i].start();
        }
        for (Thread t : threads) t.join();
        synchronized (this) {
            JSONObject delays = new JSONObject();
            for (int i = 0; i < out.length; i++) {
                String name = targets.get(i).name;
                if (!nodes.containsKey(name)) continue;
                Probe p = probes.computeIfAbsent(name, k -> new Probe());
                p.add(out[i]);
                delays.put(name, p.delay());
            }
            repick();
            return new JSONObject().put("delays", delays);
        }
    }

    private static Outcome probe(Node n) {
        try (Socket s = new Socket()) {
            long t0 = System.nanoTime();
            s.connect(new InetSocketAddress(n.host, n.port), TEST_TIMEOUT_MS);
            // Rounded up, so a connect that took anything at all reads as at least 1 ms.
            return new Outcome((int) ((System.nanoTime() - t0 + 999_999) / 1_000_000), null, null);
        } catch (IOException e) {
            return failure(e);
        }
    }

    private static Outcome failure(IOException e) {
        String text = message(e);
        String code = e instanceof UnknownHostException ? "conn.dns"
            : e instanceof SocketTimeoutException ? "conn.timeout"
            : e instanceof NoRouteToHostException || text.contains("unreachable") ? "conn.unreachable"
            : e instanceof ConnectException ? "conn.refused"
            : "conn.failed";
        return new Outcome(0, text, code);
    }

    // ---- subscriptions ----------------------------------------------------------

    private synchronized JSONArray subscriptions() throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject s : subs.values()) {
            a.put(new JSONObject().put("name", s.getString("name")).put("nodes", count(s.getString("name")))
                .put("updated_at", s.opt("updated_at")).put("last_error", s.opt("last_error")).put("failures", s.optInt("failures")));
        }
        return a;
    }

    private int count(String source) {
        return (int) nodes.values().stream().filter(n -> n.source.equals(source)).count();
    }

    private JSONObject addSubscription(JSONObject body) throws Exception {
        String name = body.getString("name").trim();
        synchronized (this) {
            if (name.isEmpty() || body.getString("url").trim().isEmpty()) {
                throw new ApiError(400, "sub.invalid", "a subscription needs a name and a URL");
            }
            if (subs.containsKey(name)) throw new ApiError(409, "sub.exists", "subscription " + name + " exists");
            subs.put(name, new JSONObject().put("name", name).put("url", body.getString("url").trim())
                .put("group", body.optString("group", PROXY)).put("interval", body.optString("interval")).put("failures", 0));
            save();
        }
        if (body.optBoolean("update", true)) fetch(List.of(name));
        synchronized (this) {
            return new JSONObject().put("name", name).put("nodes", count(name));
        }
    }

    private JSONObject updateSubscriptions(JSONArray names) throws Exception {
        List<String> list;
        synchronized (this) {
            list = names == null ? new ArrayList<>(subs.keySet()) : known(names);
        }
        fetch(list);
        return new JSONObject().put("updated", new JSONArray(list));
    }

    private synchronized JSONObject removeSubscriptions(JSONArray names) throws IOException, ApiError, JSONException {
        for (String name : known(names)) {
            subs.remove(name);
            nodes.values().removeIf(n -> n.source.equals(name));
        }
        reselect();
        save();
        return new JSONObject().put("removed", names);
    }

    private List<String> known(JSONArray names) throws ApiError {
        for (String name : strings(names)) {
            if (!subs.containsKey(name)) throw new ApiError(404, "sub.unknown", "no subscription " + name);
        }
        return strings(names);
    }

    /** Fetches each subscription again; its nodes replace the ones it had, or its failure is noted. */
    private void fetch(List<String> names) throws Exception {
        List<String> failed = new ArrayList<>();
        for (String name : names) {
            String url;
            synchronized (this) {
                if (!subs.containsKey(name)) continue;
                url = subs.get(name).getString("url");
            }
            List<Node> got = null;
            String error;
            try {
                got = download(url, name);
                error = got.isEmpty() ? "no nodes at " + url : null;
            } catch (Exception e) {
                error = message(e);
            }
            synchronized (this) {
                JSONObject s = subs.get(name);
                if (s == null) continue;
                if (error == null) {
                    nodes.values().removeIf(n -> n.source.equals(name));
                    for (Node n : got) add(n);
                    s.put("updated_at", now()).put("failures", 0).remove("last_error");
                    reselect();
                } else {
                    s.put("last_error", error).put("failures", s.optInt("failures") + 1);
                    failed.add(name + ": " + error);
                }
                save();
            }
        }
        if (!failed.isEmpty()) throw new ApiError(502, "sub.fetch", String.join("; ", failed));
    }

    /** The node lines at url, plain or base64-encoded. */
    private static List<Node> download(String url, String source) throws IOException {
        String text = get(url);
        if (!text.contains("://")) {
            text = new String(Base64.getMimeDecoder().decode(text.trim().replace('-', '+').replace('_', '/')), UTF_8);
        }
        return parseLines(text, source);
    }

    /** The text at url; a status other than 2xx fails. */
    private static String get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(TEST_TIMEOUT_MS);
        c.setReadTimeout(DIAL_TIMEOUT_MS);
        try {
            if (c.getResponseCode() / 100 != 2) throw new IOException("HTTP " + c.getResponseCode());
            return new String(c.getInputStream().readAllBytes(), UTF_8);
        } finally {
            c.disconnect();
        }
    }

    // ---- settings ---------------------------------------------------------------

    /** The settings; mixed_port is the port in use while the tunnel runs. */
    private synchronized JSONObject settings() throws JSONException {
        JSONObject o = new JSONObject(settings.toString());
        if (tun != null) o.put("mixed_port", tun.server.getLocalPort());
        return o;
    }

    private synchronized JSONObject patchSettings(JSONObject patch) throws IOException, JSONException {
        merge(settings, patch);
        save();
        return settings();
    }

    private static void merge(JSONObject into, JSONObject patch) throws JSONException {
        for (String k : strings(patch.names())) {
            Object v = patch.get(k);
            if (v instanceof JSONObject && into.opt(k) instanceof JSONObject) {
                merge(into.getJSONObject(k), (JSONObject) v);
            } else {
                into.put(k, v);
            }
        }
    }

    // ---- the profile: rules, overrides, modules -------------------------------------

    /** The profile's own rules (a final MATCH,Proxy added when it has none) and what enabled overrides add. */
    private synchronized JSONObject rules() throws IOException, JSONException {
        JSONObject profile = profile();
        List<JSONObject> own = new ArrayList<>();
        for (String line : strings(profile.optJSONArray("rules"))) own.add(rule(line, "manual"));
        int last = own.size();
        for (int i = own.size() - 1; i >= 0; i--) if (isFinal(own.get(i))) last = i;
        if (last == own.size()) own.add(rule("MATCH," + PROXY, "final"));
        JSONArray added = new JSONArray();
        for (JSONObject o : objects(profile.optJSONArray("overrides"))) {
            JSONObject ops = o.optJSONObject("rules");
            if (!o.optBoolean("enabled", true) || !active(o) || ops == null) continue;
            String name = o.optString("name");
            for (String line : strings(ops.optJSONArray("delete"))) {
                for (JSONObject r : own) if (r.getString("line").equals(line.trim()) && !r.has("removed_by")) r.put("removed_by", name);
            }
            // Prepended rules go first, appended ones just before the catch-all.
            for (String line : strings(ops.optJSONArray("prepend"))) added.put(rule(line, "override").put("override", name).put("before", 0));
            for (String line : strings(ops.optJSONArray("append"))) added.put(rule(line, "override").put("override", name).put("before", last));
        }
        return new JSONObject().put("rules", new JSONArray(own)).put("overrides", added);
    }

    /** The rules in force, in order: each added rule before its place, removed and unreadable rules left out. */
    private List<JSONObject> rulesInForce() throws IOException, JSONException {
        JSONObject book = rules();
        List<JSONObject> own = objects(book.getJSONArray("rules"));
        List<JSONObject> added = objects(book.getJSONArray("overrides"));
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i <= own.size(); i++) {
            for (JSONObject a : added) if (a.getInt("before") == i) out.add(a);
            if (i < own.size() && !own.get(i).has("removed_by")) out.add(own.get(i));
        }
        out.removeIf(r -> r.has("error"));
        return out;
    }

    /** One rule line "TYPE,VALUE,POLICY" (MATCH: "MATCH,POLICY"), with what is wrong with it. */
    private JSONObject rule(String line, String source) throws JSONException {
        String[] f = line.trim().split("\\s*,\\s*");
        String type = f[0].toUpperCase(Locale.ROOT);
        boolean fin = type.equals("MATCH") || type.equals("FINAL");
        String value = fin || f.length < 2 ? "" : f[1];
        String policy = f.length > (fin ? 1 : 2) ? f[fin ? 1 : 2] : "";
        List<String> policies = new ArrayList<>(List.of(PROXY, AUTO, DIRECT, REJECT));
        policies.addAll(nodes.keySet());
        String error = !fin && !RULE_TYPES.contains(type) ? "unsupported rule type " + type
            : !fin && value.isEmpty() ? "missing value"
            : policy.isEmpty() ? "missing policy"
            : !policies.contains(policy) ? "unknown policy " + policy
            : type.equals("IP-CIDR") && inCidr(null, value) == null ? "bad CIDR " + value
            : null;
        return new JSONObject().put("type", type).put("value", value).put("policy", policy).put("line", line.trim())
            .put("source", source).put("error", error);
    }

    private static boolean isFinal(JSONObject rule) throws JSONException {
        return rule.getString("type").equals("MATCH") || rule.getString("type").equals("FINAL");
    }

    private static boolean matches(JSONObject rule, String host, InetAddress ip) throws JSONException {
        String v = rule.getString("value").toLowerCase(Locale.ROOT);
        String h = host.toLowerCase(Locale.ROOT);
        switch (rule.getString("type")) {
            case "DOMAIN": return h.equals(v);
            case "DOMAIN-SUFFIX": return h.equals(v) || h.endsWith("." + v);
            case "DOMAIN-KEYWORD": return h.contains(v);
            case "IP-CIDR": return ip != null && Boolean.TRUE.equals(inCidr(ip, v));
            default: return true;
        }
    }

    /** Whether ip lies in cidr ("address/bits", IP literals only); null when cidr is not one. With ip null: valid or null. */
    private static Boolean inCidr(InetAddress ip, String cidr) {
        try {
            String[] p = cidr.split("/", 2);
            if (!p[0].contains(":") && !p[0].matches("[0-9.]+")) return null;
            byte[] net = InetAddress.getByName(p[0]).getAddress();
            int bits = p.length > 1 ? Integer.parseInt(p[1]) : net.length * 8;
            if (bits < 0 || bits > net.length * 8) return null;
            if (ip == null) return true;
            byte[] a = ip.getAddress();
            if (a.length != net.length) return false;
            for (int i = 0; i < bits; i++) if ((((a[i / 8] ^ net[i / 8]) >> (7 - i % 8)) & 1) != 0) return false;
            return true;
        } catch (IOException | NumberFormatException e) {
            return null;
        }
    }

    /** An override applies to everything, or to one subscription while that one exists. */
    private boolean active(JSONObject override) {
        String scope = override.optString("scope", "all");
        return scope.equals("all") || scope.startsWith("subscription:") && subs.containsKey(scope.substring("subscription:".length()));
    }

    private synchronized JSONObject overrides() throws IOException, JSONException {
        JSONObject profile = profile();
        List<String> own = new ArrayList<>();
        for (String line : strings(profile.optJSONArray("rules"))) own.add(line.trim());
        JSONArray out = new JSONArray();
        for (JSONObject o : objects(profile.optJSONArray("overrides"))) {
            JSONArray warnings = new JSONArray();
            String scope = o.optString("scope", "all");
            if (!active(o)) warnings.put(new JSONObject().put("code", "override.scope_missing").put("text", "no " + scope));
            JSONObject ops = o.optJSONObject("rules");
            for (String line : strings(ops != null ? ops.optJSONArray("delete") : null)) {
                if (!own.contains(line.trim())) warnings.put(new JSONObject().put("code", "override.no_match").put("text", "no rule " + line.trim()));
            }
            out.put(new JSONObject().put("name", o.optString("name")).put("scope", scope).put("enabled", o.optBoolean("enabled", true))
                .put("active", active(o)).put("rules", ops).put("nodes", o.opt("nodes")).put("groups", o.opt("groups"))
                .put("warnings", warnings));
        }
        return new JSONObject().put("overrides", out);
    }

    /** The profile's modules, each worked out from its text: the profile's "text", else fetched from an http(s) source. */
    private JSONObject modules() throws IOException, JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject m : objects(profile().optJSONArray("modules"))) {
            JSONObject o = new JSONObject().put("remote", m.optString("source").matches("(?i)https?://.+"));
            for (String k : MODULE_KEYS) if (m.has(k)) o.put(k, m.get(k));
            String text = m.optString("text");
            try {
                if (!m.has("text") && o.getBoolean("remote")) text = get(m.getString("source"));
            } catch (IOException e) {
                o.put("last_error", message(e));
            }
            out.put(module(o, text));
        }
        return new JSONObject().put("modules", out);
    }

    /**
     * A module's text read into o: [Rule] lines the rule reader reads are its rules, others left out (a
     * final rule skipped); [Host] "name = IP" lines count as hosts, "name = server:IP" as DNS settings;
     * [General] settings and every other section are skipped, with the code the app words them by.
     */
    private synchronized JSONObject module(JSONObject o, String text) throws JSONException {
        JSONArray rules = new JSONArray();
        JSONArray leftOut = new JSONArray();
        JSONArray skipped = new JSONArray();
        int hosts = 0;
        int dns = 0;
        String section = "";
        JSONObject block = null;
        String[] lines = text.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("//")) continue;
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1).trim();
                String code = List.of("rule", "host", "general").contains(section.toLowerCase(Locale.ROOT)) ? null
                    : MODULE_SKIPS.getOrDefault(section.toLowerCase(Locale.ROOT), "section");
                block = code == null ? null : new JSONObject().put("section", section).put("lines", 0).put("code", code);
                if (block != null) skipped.put(block);
                continue;
            }
            if (block != null) {
                block.put("lines", block.getInt("lines") + 1);
                continue;
            }
            int eq = line.indexOf('=');
            String key = eq < 0 ? line : line.substring(0, eq).trim();
            String value = eq < 0 ? "" : line.substring(eq + 1).trim();
            String code = null;
            switch (section.toLowerCase(Locale.ROOT)) {
                case "rule":
                    JSONObject r = rule(line, "module");
                    if (isFinal(r)) code = "final";
                    else (r.isNull("error") ? rules : leftOut).put(r.getString("line"));
                    break;
                case "host":
                    boolean server = value.startsWith("server:");
                    if (server) key = value.substring(7).trim();
                    if (inCidr(null, server ? key : value) == null) code = server ? "dns_server" : "host_mapping";
                    else if (server) dns++;
                    else hosts++;
                    break;
                case "general":
                    code = key.toLowerCase(Locale.ROOT).contains("dns") ? "general_dns" : "general";
                    break;
                default:
                    code = "section";
            }
            if (code != null) skipped.put(new JSONObject().put("section", section).put("line", i + 1).put("code", code).put("key", key));
        }
        return o.put("rules", rules).put("left_out", leftOut).put("skipped", skipped).put("hosts", hosts).put("dns_policy", dns);
    }

    // ---- tunnel -------------------------------------------------------------------

    private JSONObject start() throws Exception {
        synchronized (this) {
            if (nodes.isEmpty()) throw new ApiError(400, "core.no_nodes", "no nodes to connect through");
        }
        try {
            host.startVPN();
        } catch (Exception e) {
            synchronized (this) {
                lastError = message(e);
            }
            throw new ApiError(500, "core.start", message(e));
        }
        synchronized (this) {
            return new JSONObject().put("running", tun != null);
        }
    }

    private JSONObject stop() throws Exception {
        host.stopVPN();
        synchronized (this) {
            return new JSONObject().put("running", tun != null);
        }
    }

    /** Opens the TUN through platform, follows the default interface and opens the mixed port. */
    synchronized Tun startTunnel(Platform platform) throws Exception {
        if (nodes.isEmpty()) throw new IllegalStateException("no nodes in " + config);
        if (tun != null) tun.close();
        Tun t = new Tun(platform);
        try {
            platform.openTun(tunOptions().toString());
            platform.startDefaultInterfaceMonitor(t);
            t.server = new ServerSocket(settings.optInt("mixed_port"), 50, InetAddress.getLoopbackAddress());
        } catch (Exception e) {
            lastError = message(e);
            t.close();
            throw e;
        }
        tun = t;
        lastError = null;
        Thread accept = new Thread(t::accept, "mixed-port");
        accept.setDaemon(true);
        accept.start();
        return t;
    }

    /** The TUN options: address, routes, DNS, MTU and the per-app lists from the settings. */
    private synchronized JSONObject tunOptions() throws JSONException {
        JSONObject android = settings.optJSONObject("android");
        String perApp = android != null ? android.optString("per_app") : "off";
        JSONObject o = new JSONObject()
            .put("mtu", 9000)
            .put("inet4_address", new JSONArray().put("172.19.0.1/30"))
            .put("auto_route", true)
            .put("dns_servers", new JSONArray().put("172.19.0.2"));
        if (perApp.equals("include") || perApp.equals("exclude")) o.put(perApp + "_packages", android.optJSONArray("apps"));
        return o;
    }

    /** A running tunnel: the platform it opened its TUN through, and the mixed port. */
    final class Tun implements InterfaceListener {
        final Platform platform;
        ServerSocket server;
        /** What the default-interface monitor last reported. */
        volatile String iface;
        volatile String dns;
        private boolean closed;

        Tun(Platform platform) {
            this.platform = platform;
        }

        void reload() throws Exception {
            platform.openTun(tunOptions().toString());
        }

        void close() {
            List<Conn> open = new ArrayList<>();
            synchronized (Engine.this) {
                if (closed) return;
                closed = true;
                if (tun == this) tun = null;
                for (Conn c : conns) if (c.active) open.add(c);
            }
            try {
                platform.closeDefaultInterfaceMonitor(this);
            } catch (Exception ignored) {
                // the monitor is gone with the service
            }
            quietly(server);
            for (Conn c : open) c.close();
        }

        @Override
        public void updateDefaultInterface(String interfaceName, boolean expensive, boolean constrained) {
            iface = interfaceName;
        }

        @Override
        public void updateDNSServers(String dnsServersJSON) {
            dns = dnsServersJSON;
        }

        private void accept() {
            while (true) {
                try {
                    Socket client = server.accept();
                    Thread t = new Thread(() -> relay(this, client), "mixed-conn");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException closed) {
                    return;
                }
            }
        }
    }

    // ---- the mixed port: connections ---------------------------------------------------

    /** One CONNECT request: resolved, matched, recorded, then relayed both ways until the client closes. */
    private void relay(Tun t, Socket client) {
        try (client) {
            String[] req = readHead(client.getInputStream()).split(" ");
            OutputStream out = client.getOutputStream();
            if (req.length < 3 || !req[0].equals("CONNECT") || req[1].lastIndexOf(':') < 0) {
                reply(out, "405 Method Not Allowed");
                return;
            }
            int colon = req[1].lastIndexOf(':');
            String host = req[1].substring(0, colon).replace("[", "").replace("]", "");
            int port = Integer.parseInt(req[1].substring(colon + 1));
            InetAddress ip = null;
            Outcome failed = null;
            try {
                ip = InetAddress.getByName(host);
            } catch (UnknownHostException e) {
                failed = failure(e);
            }
            Conn c = record(host, ip, port, owner(t.platform, client));
            c.client = client;
            // A rejected target needs no address, so a rejection outranks a failed lookup.
            if (c.chain.get(c.chain.size() - 1).equals(REJECT)) failed = new Outcome(0, "rejected by rule", "conn.rejected");
            try (Socket target = new Socket()) {
                c.target = target;
                if (failed == null) {
                    try {
                        target.connect(new InetSocketAddress(ip, port), DIAL_TIMEOUT_MS);
                        protect(t.platform, target);
                    } catch (IOException e) {
                        failed = failure(e);
                    }
                }
                if (failed != null) {
                    finish(c, failed);
                    reply(out, failed.code().equals("conn.rejected") ? "403 Forbidden" : "502 Bad Gateway");
                    return;
                }
                reply(out, "200 Connection established");
                Thread up = new Thread(() -> pump(c, client, target, true), "mixed-up");
                up.setDaemon(true);
                up.start();
                pump(c, target, client, false);
                up.join();
            } finally {
                finish(c, null);
            }
        } catch (IOException | JSONException | RuntimeException | InterruptedException e) {
            // the client went away before its request was read
        }
    }

    /** Records a new connection, with the rule and chain the mode and the rules in force give it. */
    private synchronized Conn record(String host, InetAddress ip, int port, String process) throws IOException, JSONException {
        String rule = mode.equals("global") ? "GLOBAL" : DIRECT;
        String policy = mode.equals("global") ? PROXY : DIRECT;
        if (mode.equals("rule")) {
            for (JSONObject r : rulesInForce()) {
                if (matches(r, host, ip)) {
                    rule = r.getString("type") + (r.getString("value").isEmpty() ? "" : "," + r.getString("value"));
                    policy = r.getString("policy");
                    break;
                }
            }
        }
        // The chain follows Proxy to its pick and Auto to its node.
        List<String> chain = new ArrayList<>();
        for (String p = policy; p != null; p = p.equals(PROXY) ? selected : p.equals(AUTO) ? autoPick : null) chain.add(p);
        Conn c = new Conn(String.valueOf(++connIds), host, ip != null ? ip.getHostAddress() : null, port, process, rule, chain);
        conns.add(c);
        return c;
    }

    private synchronized void finish(Conn c, Outcome failed) {
        if (!c.active) return;
        c.active = false;
        c.end = now();
        if (failed != null) {
            c.error = failed.error();
            c.code = failed.code();
        }
    }

    private void pump(Conn c, Socket from, Socket to, boolean up) {
        byte[] buf = new byte[16 * 1024];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buf)) > 0; ) {
                // Counted before it is passed on, so a peer that has the bytes finds them counted.
                (up ? c.up : c.down).addAndGet(n);
                synchronized (this) {
                    meter.add(new long[] {System.currentTimeMillis(), up ? n : 0, up ? 0 : n});
                }
                out.write(buf, 0, n);
            }
        } catch (IOException closed) {
            // closed from the other side, or by connections/close
        }
        // The client closing ends the connection; the target closing is passed on for the client to close.
        if (up) {
            c.close();
        } else {
            try {
                to.shutdownOutput();
            } catch (IOException closed) {
                // the client is gone already
            }
        }
    }

    private synchronized JSONObject traffic() throws JSONException {
        long since = System.currentTimeMillis() - 1000;
        while (!meter.isEmpty() && meter.peekFirst()[0] < since) meter.removeFirst();
        long up = 0;
        long down = 0;
        for (long[] m : meter) {
            up += m[1];
            down += m[2];
        }
        return new JSONObject().put("up_bps", up).put("down_bps", down);
    }

    private synchronized JSONObject requests(String state, String q, int limit) throws JSONException {
        JSONArray out = new JSONArray();
        String query = q == null ? "" : q.toLowerCase(Locale.ROOT);
        for (int i = conns.size() - 1; i >= 0 && out.length() < limit; i--) {
            Conn c = conns.get(i);
            if ("active".equals(state) && !c.active || "closed".equals(state) && c.active) continue;
            if (!query.isEmpty() && !c.matches(query)) continue;
            out.put(c.json());
        }
        return new JSONObject().put("requests", out);
    }

    private JSONObject closeConnections(JSONObject body) throws ApiError, JSONException {
        List<Conn> hit = new ArrayList<>();
        synchronized (this) {
            for (Conn c : conns) if (body.optBoolean("all") ? c.active : c.id.equals(body.optString("id"))) hit.add(c);
            if (!body.optBoolean("all") && hit.isEmpty()) throw new ApiError(404, "conn.unknown", "no connection " + body.optString("id"));
        }
        for (Conn c : hit) c.close();
        return new JSONObject().put("closed", hit.size());
    }

    /** The app owning the client's socket, when the platform can tell. */
    private static String owner(Platform p, Socket client) {
        try {
            if (!p.findsConnectionOwners()) return null;
            JSONArray names = new JSONObject(p.connectionOwnerJSON(6, client.getInetAddress().getHostAddress(), client.getPort(),
                client.getLocalAddress().getHostAddress(), client.getLocalPort())).optJSONArray("package_names");
            return names != null && names.length() > 0 ? names.getString(0) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Keeps an outbound socket off the tunnel, when the platform binds sockets. */
    private static void protect(Platform p, Socket s) throws IOException {
        int fd = p.protectsSockets() ? descriptor(s) : -1;
        if (fd < 0) return;
        try {
            p.protect(fd);
        } catch (Exception e) {
            throw new IOException("protect: " + message(e), e);
        }
    }

    /** The descriptor number of a connected socket, found through /proc (Linux); -1 where there is none. */
    private static int descriptor(Socket s) {
        String local = String.format(":%04X", s.getLocalPort());
        String remote = String.format(":%04X", s.getPort());
        try {
            String inode = null;
            for (String table : List.of("/proc/net/tcp", "/proc/net/tcp6")) {
                for (String line : Files.readAllLines(Path.of(table))) {
                    String[] f = line.trim().split("\\s+");
                    if (f.length > 9 && f[1].endsWith(local) && f[2].endsWith(remote)) inode = "socket:[" + f[9] + "]";
                }
            }
            File[] fds = new File("/proc/self/fd").listFiles();
            for (File fd : fds != null && inode != null ? fds : new File[0]) {
                if (Files.isSymbolicLink(fd.toPath()) && Files.readSymbolicLink(fd.toPath()).toString().equals(inode)) {
                    return Integer.parseInt(fd.getName());
                }
            }
        } catch (IOException | RuntimeException e) {
            // no /proc here
        }
        return -1;
    }

    private static String readHead(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        while (b.length() < 4 || !b.substring(b.length() - 4).equals("\r\n\r\n")) {
            int c = in.read();
            if (c < 0 || b.length() > 8192) throw new EOFException("no request head");
            b.append((char) c);
        }
        return b.substring(0, b.indexOf("\r\n"));
    }

    private static void reply(OutputStream out, String status) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\n\r\n").getBytes(ISO_8859_1));
        out.flush();
    }

    /** One relayed connection. */
    final class Conn {
        final String id;
        final String host;
        final String ip;
        final int port;
        final String process;
        final String rule;
        final List<String> chain;
        final String start = now();
        final AtomicLong up = new AtomicLong();
        final AtomicLong down = new AtomicLong();
        boolean active = true;
        String end;
        String error;
        String code;
        volatile Socket client;
        volatile Socket target;

        Conn(String id, String host, String ip, int port, String process, String rule, List<String> chain) {
            this.id = id;
            this.host = host;
            this.ip = ip;
            this.port = port;
            this.process = process;
            this.rule = rule;
            this.chain = chain;
        }

        boolean matches(String q) {
            if (host.toLowerCase(Locale.ROOT).contains(q) || rule.toLowerCase(Locale.ROOT).contains(q)) return true;
            for (String c : chain) if (c.toLowerCase(Locale.ROOT).contains(q)) return true;
            return false;
        }

        JSONObject json() throws JSONException {
            return new JSONObject().put("id", id).put("host", host).put("dest_ip", ip).put("dest_port", String.valueOf(port))
                .put("network", "tcp").put("process", process).put("rule", rule).put("chain", new JSONArray(chain))
                .put("upload", up.get()).put("download", down.get()).put("start", start).put("end", end).put("active", active)
                .put("error", error).put("error_code", code);
        }

        void close() {
            quietly(client);
            quietly(target);
        }
    }

    // ---- state on disk ------------------------------------------------------------------

    /** tunnel.json as it stands, or an empty profile. */
    private JSONObject profile() throws IOException, JSONException {
        return config.exists() ? new JSONObject(new String(Files.readAllBytes(config.toPath()), UTF_8)) : new JSONObject();
    }

    /** Writes the engine's own sections into tunnel.json, keeping the profile's; nothing until there are nodes. */
    private void save() throws IOException, JSONException {
        if (nodes.isEmpty() && !config.exists()) return;
        JSONArray list = new JSONArray();
        for (Node n : nodes.values()) list.put(new JSONObject().put("link", n.link).put("source", n.source));
        JSONObject o = profile().put("nodes", list).put("subscriptions", new JSONArray(subs.values()))
            .put("mode", mode).put("selected", selected).put("settings", settings);
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), o.toString(2).getBytes(UTF_8));
    }

    // ---- small things -------------------------------------------------------------------

    private static String now() {
        return OffsetDateTime.now().truncatedTo(ChronoUnit.MILLIS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    private static String message(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    private static JSONObject error(String code, String message) {
        return new JSONObject(Map.of("message", message, "code", code));
    }

    private static void quietly(java.io.Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    private static List<JSONObject> objects(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) if (a.optJSONObject(i) != null) out.add(a.optJSONObject(i));
        return out;
    }

    private static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optString(i));
        return out;
    }

    /** A share-link node: scheme://[user@]host:port[?params][#name]. */
    static final class Node {
        final String link;
        final String source;
        final String name;
        final String type;
        final String host;
        final int port;
        final Map<String, String> params;
        final String country;
        final String city;

        private Node(String link, String source, String name, String type, String host, int port, Map<String, String> params) {
            this.link = link;
            this.source = source;
            this.name = name;
            this.type = type;
            this.host = host;
            this.port = port;
            this.params = params;
            this.country = params.get("country");
            this.city = params.get("city");
        }

        /** The node on one line, or null when the line is no share link. */
        static Node parse(String line, String source) {
            int s = line.indexOf("://");
            if (s <= 0 || !line.substring(0, s).matches("[A-Za-z][A-Za-z0-9+.-]*")) return null;
            String rest = line.substring(s + 3);
            String name = null;
            int hash = rest.indexOf('#');
            if (hash >= 0) {
                name = decode(rest.substring(hash + 1));
                rest = rest.substring(0, hash);
            }
            Map<String, String> params = new HashMap<>();
            int q = rest.indexOf('?');
            if (q >= 0) {
                for (String kv : rest.substring(q + 1).split("&")) {
                    int eq = kv.indexOf('=');
                    if (eq > 0) params.put(decode(kv.substring(0, eq)), decode(kv.substring(eq + 1)));
                }
                rest = rest.substring(0, q);
            }
            String hostPort = rest.substring(rest.lastIndexOf('@') + 1).replaceAll("/.*", "");
            int colon = hostPort.lastIndexOf(':');
            if (colon <= 0) return null;
            String host = hostPort.substring(0, colon).replace("[", "").replace("]", "");
            int port;
            try {
                port = Integer.parseInt(hostPort.substring(colon + 1));
            } catch (NumberFormatException e) {
                return null;
            }
            if (host.isEmpty() || port < 1 || port > 65535) return null;
            return new Node(line, source, name == null || name.isEmpty() ? hostPort : name,
                line.substring(0, s).toLowerCase(Locale.ROOT), host, port, params);
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, UTF_8);
            } catch (IllegalArgumentException e) {
                return s;
            }
        }

        /** As GET /v1/nodes lists it: name, type, source, transport, tls. */
        JSONObject json() throws JSONException {
            JSONObject o = new JSONObject().put("name", name).put("type", type).put("source", source);
            if (params.containsKey("type")) o.put("transport", new JSONObject().put("type", params.get("type")));
            String security = params.getOrDefault("security", "");
            if (security.equals("tls") || security.equals("reality")) {
                JSONObject tls = new JSONObject().put("enabled", true);
                if (security.equals("reality")) tls.put("reality", new JSONObject().put("enabled", true));
                o.put("tls", tls);
            }
            return o;
        }
    }

    /** A node's test history. */
    static final class Probe {
        int samples;
        int oks;
        int fails;
        int okMs;
        Outcome last;

        void add(Outcome o) {
            samples++;
            last = o;
            if (o.error() == null) {
                oks++;
                fails = 0;
                okMs = o.ms();
            } else {
                fails++;
            }
        }

        boolean down() {
            return last.error() != null;
        }

        JSONObject delay() throws JSONException {
            return down() ? new JSONObject().put("error", last.error()).put("error_code", last.code()) : new JSONObject().put("ms", last.ms());
        }

        /** 100 times the success rate, less a point for each 20 ms of the last good delay. */
        JSONObject score() throws JSONException {
            double rate = (double) oks / samples;
            JSONObject o = new JSONObject().put("score", Math.max(0, Math.round(rate * 100 - okMs / 20.0)))
                .put("success_rate", rate).put("samples", samples).put("few", samples < 3).put("down", down())
                .put("failures", fails);
            if (okMs > 0) o.put("latency_ms", okMs);
            if (down()) o.put("down_reason", "check");
            return o;
        }
    }

    /** A connect's result: milliseconds, or the error text and code. */
    record Outcome(int ms, String error, String code) {
    }

    /** A status and body, the object behind a Response. */
    static final class Reply {
        final long status;
        final byte[] body;

        Reply(long status, byte[] body) {
            this.status = status;
            this.body = body;
        }
    }

    /** A failure the API answers with a status and {"message","code"}. */
    static final class ApiError extends Exception {
        final int status;
        final String code;

        ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }
}
