/*
 * Stand-in for the label service that remote/HttpRequest talks to (its server can't be had here):
 * a small HTTP server on 127.0.0.1 that answers the app's requests from a data file of accounts,
 * personas, projects with their sites, and test setups (labelservice.json beside this file).
 * Point the app at it with the system property labellink.url_base set to baseUrl().
 * Run alone: java labelservice.LabelService [data file] [port]
 */
package labelservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LabelService {
    public static final String DATA_FILE = "stubs/label-service/labelservice.json";

    private final JSONObject mData;
    private final HttpServer mServer;

    public LabelService(File dataFile, int port) throws IOException, JSONException {
        mData = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/v1/", this::handle);
        mServer.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/v1/";
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws Exception {
        LabelService service = new LabelService(new File(args.length > 0 ? args[0] : DATA_FILE),
                args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(service.baseUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            String path = exchange.getRequestURI().getPath().substring("/v1/".length());
            String[] parts = path.split("/");
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (path.equals("users/login") && exchange.getRequestMethod().equals("POST")) {
                answer = login(auth, readBody(exchange.getRequestBody()));
            } else {
                JSONObject persona = authorizedPersona(auth);
                if (persona == null) {
                    answer = null;
                } else if (path.equals("projects")) {
                    answer = projects(persona, query);
                } else if (parts.length == 3 && parts[0].equals("projects") && parts[2].equals("sites")) {
                    answer = sites(persona, parts[1]);
                } else if (path.equals("testsetups")) {
                    answer = testSetups(persona, query.get("project_id"));
                } else {
                    throw new IllegalArgumentException("Unknown request " + path);
                }
            }
            if (answer == null) {
                status = 401;
                answer = new JSONObject().put("message", "Not authorized");
            }
        } catch (Exception e) {
            status = (e instanceof IllegalArgumentException) ? 404 : 400;
            answer = new JSONObject();
            try {
                answer.put("message", String.valueOf(e.getMessage()));
            } catch (JSONException ignored) {
            }
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Right API key and credentials: the account's personas; otherwise null (401). */
    private JSONObject login(String auth, String body) throws JSONException {
        if (!encode(mData.getString("api_key") + ":" + mData.getString("api_password")).equals(auth)) {
            return null;
        }
        String credentials = decode(new JSONObject(body).getString("value"));
        JSONArray accounts = mData.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (credentials.equals(account.getString("user") + ":" + account.getString("password"))) {
                JSONArray personas = new JSONArray();
                JSONArray ids = account.getJSONArray("personas");
                for (int j = 0; j < ids.length(); j++) {
                    JSONObject persona = find("personas", ids.getString(j));
                    personas.put(new JSONObject()
                            .put("id", persona.getString("id"))
                            .put("remember_token", persona.getString("remember_token"))
                            .put("organization", new JSONObject().put("name", persona.getString("organization"))));
                }
                return new JSONObject().put("personas", personas);
            }
        }
        return null;
    }

    /** The persona whose "brother-<id>:<token>" is the Base64 authorization, or null. */
    private JSONObject authorizedPersona(String auth) throws JSONException {
        if (auth == null) {
            return null;
        }
        String credentials = decode(auth);
        JSONArray personas = mData.getJSONArray("personas");
        for (int i = 0; i < personas.length(); i++) {
            JSONObject persona = personas.getJSONObject(i);
            if (credentials.equals("brother-" + persona.getString("id") + ":" + persona.getString("remember_token"))) {
                return persona;
            }
        }
        return null;
    }

    /** The persona's projects, filtered by status and search, sorted by order, paged by offset and limit. */
    private JSONObject projects(JSONObject persona, Map<String, String> query) throws JSONException {
        String status = query.get("status");
        String search = query.getOrDefault("search", "").toLowerCase(Locale.ROOT);
        List<JSONObject> found = new ArrayList<>();
        JSONArray projects = mData.getJSONArray("projects");
        for (int i = 0; i < projects.length(); i++) {
            JSONObject project = projects.getJSONObject(i);
            if (project.getString("persona").equals(persona.getString("id"))
                    && (status == null || project.getString("status").equals(status))
                    && (project.getString("name").toLowerCase(Locale.ROOT).contains(search)
                        || project.getString("customer").toLowerCase(Locale.ROOT).contains(search))) {
                found.add(project);
            }
        }
        String[] order = query.getOrDefault("order", "updated_at:asc").split(":");
        Comparator<JSONObject> comparator = Comparator.comparing(p -> p.optString(order[0]));
        found.sort(order.length > 1 && order[1].equals("desc") ? comparator.reversed() : comparator);

        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", String.valueOf(found.size())));
        JSONArray items = new JSONArray();
        for (int i = offset; i < Math.min(found.size(), offset + limit); i++) {
            JSONObject project = found.get(i);
            items.put(item("projects/" + project.getString("id"), project.getString("id"), project.getString("name"),
                    project.getString("customer"), project.getJSONArray("sites").length()));
        }
        return new JSONObject().put("items", items);
    }

    private JSONObject sites(JSONObject persona, String projectId) throws JSONException {
        JSONObject project = ownProject(persona, projectId);
        JSONArray sites = project.getJSONArray("sites");
        JSONArray items = new JSONArray();
        for (int i = 0; i < sites.length(); i++) {
            JSONObject site = sites.getJSONObject(i);
            items.put(item("projects/" + projectId + "/sites/" + site.getString("id"), site.getString("id"),
                    site.getString("name"), project.getString("customer"), 0));
        }
        return new JSONObject().put("items", items);
    }

    /** The test setups with a label set of the given project or site, which must be the persona's. */
    private JSONObject testSetups(JSONObject persona, String projectId) throws JSONException {
        if (!owns(persona, projectId)) {
            throw new IllegalArgumentException("No project " + projectId);
        }
        JSONArray items = new JSONArray();
        JSONArray setups = mData.getJSONArray("testsetups");
        for (int i = 0; i < setups.length(); i++) {
            JSONArray labelSets = setups.getJSONObject(i).getJSONArray("label_sets");
            for (int j = 0; j < labelSets.length(); j++) {
                if (labelSets.getJSONObject(j).getString("project_id").equals(projectId)) {
                    items.put(setups.getJSONObject(i));
                    break;
                }
            }
        }
        return new JSONObject().put("items", items);
    }

    /** True when the ID is one of the persona's projects or one of their sites. */
    private boolean owns(JSONObject persona, String id) throws JSONException {
        JSONArray projects = mData.getJSONArray("projects");
        for (int i = 0; i < projects.length(); i++) {
            JSONObject project = projects.getJSONObject(i);
            if (project.getString("persona").equals(persona.getString("id"))) {
                if (project.getString("id").equals(id)) {
                    return true;
                }
                JSONArray sites = project.getJSONArray("sites");
                for (int j = 0; j < sites.length(); j++) {
                    if (sites.getJSONObject(j).getString("id").equals(id)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private JSONObject ownProject(JSONObject persona, String projectId) throws JSONException {
        JSONObject project = find("projects", projectId);
        if (!project.getString("persona").equals(persona.getString("id"))) {
            throw new IllegalArgumentException("No project " + projectId);
        }
        return project;
    }

    private JSONObject find(String list, String id) throws JSONException {
        JSONArray array = mData.getJSONArray(list);
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getString("id").equals(id)) {
                return array.getJSONObject(i);
            }
        }
        throw new IllegalArgumentException("No " + list + " " + id);
    }

    private static JSONObject item(String href, String id, String name, String customer, int children)
            throws JSONException {
        return new JSONObject().put("href", href).put("id", id).put("name", name)
                .put("customer", customer).put("num_children", children);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        return body.toString(StandardCharsets.UTF_8);
    }

    private static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String decode(String base64) {
        try {
            return new String(Base64.getDecoder().decode(base64.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }
}
