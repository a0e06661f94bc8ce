// StandIn: a stand-in for the two servers the Project Teams app talks to, the Sydavio ID sign-in
// service ("NID": form requests on /login, /users/..., /logout, /signup, /orgs) and the company
// server ("Mobile" web services: JSON POSTs to /RemoteWeb/<RequestType>), answering over HTTPS on
// localhost:443 from stubs/data.json. Every answer is computed from the request and that data;
// changes (sign-ups, terms acceptances, connections) live in memory only. One log line per request.
// Start: bash stubs/run.sh  (= java -cp stubs/.work/json-20250517.jar stubs/StandIn.java stubs/data.json)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.json.JSONArray;
import org.json.JSONObject;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.function.Function;
import java.util.regex.Pattern;

public class StandIn {
    static JSONObject data;
    static final Map<String, Set<String>> acceptedProjects = new HashMap<>(); // host user (lower case) -> project ids
    static final Set<String> acceptedOrgTerms = new HashSet<>();               // host users (lower case)

    // Wire shapes: string fields and boolean fields of each element class (missing values go out as "" / false).
    static final String CONTACT_S = "Address AddressType City State Zip Country CompanyId ContactId DepartmentName DisciplineList EmailAddress FaxNumber JobTitle FirstName LastName NoteText OfficeLocationId PhoneNumberHome PhoneNumberMobile PhoneNumberWork",
            CONTACT_B = "NixUser ShowInContactLists UseOfficeAddress",
            COMPANY_S = "CompanyId CompanyName DisciplineList NoteText SpecSectionList WebUrl", COMPANY_B = "HasOfficeLocations ShowInCompanyLists",
            OFFICE_S = "OfficeLocationId CompanyId LocationName Address AddressType City State Zip Country PhoneNumber FaxNumber", OFFICE_B = "PrimaryLocation",
            PROJECT_S = "ProjectId ProjectName ProjectNumber ProjectDescription Client ClientProjectNumber ProjectAddressStreet ProjectAddressCity ProjectAddressState ProjectAddressZip ProjectAddressCountry ProjectLatitude ProjectLongitude ProjectCode ProjectEmailAddress",
            PROJECT_B = "IsFavorite";

    /** An answer: HTTP code, JSON body, and who asked (for the log). */
    record Reply(int code, JSONObject body, String who) {}

    public static void main(String[] args) throws Exception {
        Path dataFile = Path.of(args.length > 0 ? args[0] : "stubs/data.json").toAbsolutePath();
        data = new JSONObject(Files.readString(dataFile));
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dataFile.getParent().resolve(".work/localhost.p12").toFile())) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StandIn::serve);
        server.start();
        System.out.println("StandIn: serving https://localhost:443 from " + dataFile);
    }

    static void serve(HttpExchange ex) {
        Reply r;
        String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (StandIn.class) {
                if (path.toLowerCase().startsWith("/remoteweb/")) {
                    JSONObject req = json(new String(body, StandardCharsets.UTF_8));
                    r = req == null ? new Reply(400, new JSONObject().put("Status", 400).put("StatusDescription", "Body is not a JSON object"), "")
                            : mobile(path.substring(path.lastIndexOf('/') + 1), req);
                } else {
                    Map<String, String> form = parseForm(ex.getRequestURI().getRawQuery());
                    form.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
                    r = nid(ex.getRequestMethod() + " " + path, form, ex.getRequestHeaders().getFirst("Authorization"));
                }
            }
        } catch (Exception e) {
            r = new Reply(500, new JSONObject().put("Status", 500).put("StatusDescription", "Stand-in error: " + e), e.toString());
        }
        try {
            byte[] out = r.body().toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(r.code(), out.length);
            ex.getResponseBody().write(out);
        } catch (Exception e) {
            System.out.println("StandIn: could not answer: " + e);
        } finally {
            ex.close();
        }
        System.out.printf("%s %s %s -> %d %s%s%n", LocalTime.now().truncatedTo(ChronoUnit.MILLIS), ex.getRequestMethod(), path, r.code(),
                r.body().has("Status") ? "Status " + r.body().get("Status") + " " : "", r.who() == null ? "" : r.who());
        System.out.flush();
    }

    // ---------------------------------------------------------------- NID (Sydavio ID service)

    static Reply nid(String call, Map<String, String> form, String token) {
        JSONObject me = (token == null || token.isBlank()) ? null
                : find(data.getJSONArray("nidUsers"), u -> u.has("password") && u.getString("password").equals(token.trim()));
        String who = me == null ? "" : me.getString("email");
        switch (call) {
            case "POST /login": {
                JSONObject u = nidUser(form.get("email"));
                if (u == null || !u.has("password") || !u.getString("password").equals(form.get("password")))
                    return new Reply(401, new JSONObject().put("Status", 3).put("StatusDescription", "Invalid e-mail or password"), form.get("email"));
                return new Reply(200, new JSONObject().put("logout", false).put("user", userInfo(u)), u.getString("email"));
            }
            case "POST /signup": {
                for (String f : List.of("email", "name_first", "name_last"))
                    if (form.getOrDefault(f, "").isBlank()) return new Reply(400, desc("Missing field: " + f), "");
                String email = form.get("email").trim();
                if (nidUser(email) != null) return new Reply(400, desc("A Sydavio ID with this e-mail already exists"), email);
                String base = "nid-" + email.toLowerCase().replaceAll("@.*", "").replaceAll("[^a-z0-9]+", "-"), id = base;
                for (int n = 2; nidUserById(id) != null; n++) id = base + "-" + n;
                data.getJSONArray("nidUsers").put(new JSONObject().put("id", id).put("email", email)
                        .put("name_first", form.get("name_first").trim()).put("name_last", form.get("name_last").trim())
                        .put("in_directory", false).put("terms_valid", false).put("nfid_plus", 0)
                        .put("connections", new JSONObject()).put("suggestions", new JSONArray())); // no password: the real service mails one
                return new Reply(201, new JSONObject(), email + " (new " + id + ")");
            }
        }
        if (!Set.of("GET /users/user", "GET /users/terms", "POST /users/terms", "POST /logout", "POST /orgs").contains(call))
            return new Reply(404, desc("Not found"), who);
        if (me == null) return new Reply(401, desc("Not signed in"), "");
        switch (call) {
            case "GET /users/user": {
                JSONObject u = nidUser(form.get("user"));
                return u == null ? new Reply(404, desc("No such user"), who) : new Reply(200, new JSONObject().put("user", userInfo(u)), who);
            }
            case "GET /users/terms":
                return new Reply(200, new JSONObject().put("terms", data.getString("idTerms")), who);
            case "POST /users/terms":
                me.put("terms_valid", true).put("ts_terms", form.getOrDefault("ts_terms", ""));
                return new Reply(200, new JSONObject(), who);
            case "POST /logout":
                return new Reply(200, new JSONObject().put("logout", true).put("message", "Logged out"), who);
            default: { // POST /orgs
                String text = form.getOrDefault("search", "").toLowerCase();
                JSONArray found = new JSONArray();
                for (JSONObject org : list(data.getJSONArray("organizations")))
                    if (org.getString("name").toLowerCase().contains(text)) found.put(connectionInfo(org, me));
                return new Reply(200, new JSONObject().put("organizations", found), who);
            }
        }
    }

    /** UserInfoWithSuggestions1000 of a NID user. */
    static JSONObject userInfo(JSONObject u) {
        JSONObject info = new JSONObject();
        for (String f : "id name_first name_last email company description website".split(" ")) info.put(f, u.optString(f, ""));
        info.put("in_directory", u.optBoolean("in_directory")).put("terms_valid", u.optBoolean("terms_valid")).put("nfid_plus", u.optLong("nfid_plus"));
        info.put("address", u.has("address") ? u.get("address") : JSONObject.NULL);
        JSONArray connections = new JSONArray(), suggestions = new JSONArray();
        for (String orgId : new TreeSet<>(u.getJSONObject("connections").keySet())) connections.put(connectionInfo(org(orgId), u));
        for (Object orgId : u.getJSONArray("suggestions")) {
            JSONObject org = org((String) orgId);
            suggestions.put(new JSONObject().put("id", org.getString("id")).put("name", org.getString("name")).put("app", org.getString("app"))
                    .put("auth_url", org.getString("auth_url")).put("claimed", u.getJSONObject("connections").has(org.getString("id"))));
        }
        return info.put("connections", connections).put("suggestions", suggestions);
    }

    /** ConnectionInfo1000 of an organization as seen by a NID user. */
    static JSONObject connectionInfo(JSONObject org, JSONObject u) {
        JSONObject c = new JSONObject();
        for (String f : "id name app app_version auth_url host_role".split(" ")) c.put(f, org.getString(f));
        String host = u.getJSONObject("connections").optString(org.getString("id"), "");
        return c.put("host_username", host).put("connected", !host.isEmpty()).put("enterprise_subscription", org.optLong("enterprise_subscription"));
    }

    // ---------------------------------------------------------------- Mobile (company server)

    static final Set<String> MOBILE_TYPES = Set.of("GetSupportedVersionRequest", "MobileNIDAssociateUserHostRequest", "MobileGetMyProjectsRequest",
            "MobileGetTimestampRequest", "AcceptedTermsAndConditionsRequest", "MobileGetProjectTeamContacts_AWESOMERequest",
            "MobileGetProjectTeamCompanies_AWESOMERequest", "MobileGetProjectTeamOfficeLocations_AWESOMERequest", "MobileGetProjectTeamMembers_AWESOMERequest",
            "MobileGetProjectTeamGroupMembers_AWESOMERequest", "MobileGetProjectTeamGroups_AWESOMERequest");

    static Reply mobile(String type, JSONObject req) {
        if (!MOBILE_TYPES.contains(type)) return new Reply(404, desc("Not found"), "");
        if (type.equals("GetSupportedVersionRequest")) {
            boolean ok = false;
            JSONArray versions = req.optJSONArray("ClientVersions");
            for (int i = 0; versions != null && i < versions.length(); i++) ok |= versions.optInt(i) == 1000;
            return ok(new JSONObject().put("SupportedVersion", ok ? 1000 : -1), "");
        }
        JSONObject host = hostUser(req.optString("UserToken", ""));
        if (type.equals("MobileNIDAssociateUserHostRequest")) return associate(host, req);
        if (host == null) return new Reply(401, new JSONObject().put("Status", 401).put("StatusDescription", "Invalid user token"), "");
        String who = host.getString("username"), me = who.toLowerCase();
        List<JSONObject> asked = new ArrayList<>();
        JSONArray ids = req.optJSONArray("ProjectIds");
        for (JSONObject p : visibleProjects(host))
            for (int i = 0; ids != null && i < ids.length(); i++) if (p.getString("ProjectId").equals(ids.optString(i))) asked.add(p);
        switch (type) {
            case "MobileGetMyProjectsRequest": {
                List<JSONObject> projects = new ArrayList<>();
                for (JSONObject p : visibleProjects(host)) projects.add(projectInfo(p, me));
                JSONObject c = contact(host.getString("contact"));
                JSONObject mine = new JSONObject().put("Company", companyName(c)).put("Internal", host.optBoolean("internal"));
                for (String f : "ContactId EmailAddress FirstName LastName PhoneNumberMobile PhoneNumberWork".split(" ")) mine.put(f, c.optString(f, ""));
                JSONObject r = new JSONObject().put("MyContactInfo", mine).put("IsInternalUser", host.optBoolean("internal"))
                        .put("TermsAndConditions", org(host.getString("org")).getString("terms"));
                return ok(page(r, "MyProjects", projects, "ProjectName", req), who);
            }
            case "MobileGetTimestampRequest":
                return ok(new JSONObject().put("Timestamp", System.currentTimeMillis() / 1000), who);
            case "AcceptedTermsAndConditionsRequest":
                if (ids == null || ids.length() == 0) acceptedOrgTerms.add(me);
                for (JSONObject p : asked) acceptedProjects.computeIfAbsent(me, k -> new HashSet<>()).add(p.getString("ProjectId"));
                return ok(new JSONObject(), who);
            case "MobileGetProjectTeamMembers_AWESOMERequest":
                return team(req, "Members", "MemberIds", "ProjectTeamMemberId", members(asked), who);
            case "MobileGetProjectTeamGroups_AWESOMERequest":
                return team(req, "Groups", "GroupIds", "ProjectTeamGroupId", groups(asked, false), who);
            case "MobileGetProjectTeamGroupMembers_AWESOMERequest":
                return team(req, "GroupMembers", "GroupMemberIds", "ProjectTeamGroupMemberId", groups(asked, true), who);
        }
        // Contacts, companies and office locations: the team members' contacts plus the user's own.
        Set<String> contactIds = new TreeSet<>(List.of(host.getString("contact")));
        for (JSONObject m : members(asked)) contactIds.add(m.getString("ContactId"));
        Set<String> companyIds = new TreeSet<>();
        for (String id : contactIds) companyIds.add(contact(id).optString("CompanyId", ""));
        switch (type) {
            case "MobileGetProjectTeamContacts_AWESOMERequest":
                return team(req, "Contacts", "ContactIds", "ContactId", select("contacts", "ContactId", contactIds, CONTACT_S, CONTACT_B), who);
            case "MobileGetProjectTeamCompanies_AWESOMERequest":
                return team(req, "Companies", "CompanyIds", "CompanyId", select("companies", "CompanyId", companyIds, COMPANY_S, COMPANY_B), who);
            case "MobileGetProjectTeamOfficeLocations_AWESOMERequest":
                return team(req, "OfficeLocations", "OfficeLocationIds", "OfficeLocationId", select("officeLocations", "CompanyId", companyIds, OFFICE_S, OFFICE_B), who);
            default:
                throw new IllegalStateException(type);
        }
    }

    static Reply associate(JSONObject host, JSONObject req) {
        if (host == null) return ok(new JSONObject().put("Status", 3).put("StatusDescription", "Invalid user name or password"), "");
        String who = host.getString("username");
        JSONObject u = nidUserById(req.optString("Id"));
        if (u == null) return ok(new JSONObject().put("Status", 3).put("StatusDescription", "Unknown Sydavio ID user"), who);
        u.getJSONObject("connections").put(host.getString("org"), who);
        JSONObject c = contact(host.getString("contact"));
        JSONObject r = new JSONObject().put("Username", who).put("Company", companyName(c)).put("InternalUser", host.optBoolean("internal"))
                .put("NeedToAcceptTermsAndConditions", host.optBoolean("needsTerms") && !acceptedOrgTerms.contains(who.toLowerCase()))
                .put("TermsAndConditions", org(host.getString("org")).getString("terms"));
        for (String f : "FirstName LastName ContactId EmailAddress PhoneNumberMobile PhoneNumberWork".split(" ")) r.put(f, c.optString(f, ""));
        return ok(r, who + " <- " + u.getString("email"));
    }

    static JSONObject projectInfo(JSONObject p, String hostUser) {
        JSONObject r = shape(p, PROJECT_S, PROJECT_B);
        boolean accepted = acceptedProjects.getOrDefault(hostUser, Set.of()).contains(p.getString("ProjectId"));
        return r.put("NeedToAcceptTermsAndConditions", p.optBoolean("NeedToAcceptTermsAndConditions") && !accepted)
                .put("EnterpriseSubscription", p.optLong("EnterpriseSubscription", 0)).put("FavoriteDisplayOrder", p.optInt("FavoriteDisplayOrder", -1))
                .put("ServerName", URI.create(org(p.getString("org")).getString("auth_url")).getHost());
    }

    static List<JSONObject> members(List<JSONObject> projects) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : projects) {
            JSONObject team = p.optJSONObject("team", new JSONObject());
            for (String id : team.keySet())
                out.add(new JSONObject().put("ProjectTeamMemberId", id).put("ContactId", team.getString(id))
                        .put("NixUser", contact(team.getString(id)).optBoolean("NixUser"))
                        .put("PrimaryContact", p.optJSONArray("primary", new JSONArray()).toList().contains(id)));
        }
        return out;
    }

    /** The groups of these projects, or (groupMembers) their group members. */
    static List<JSONObject> groups(List<JSONObject> projects, boolean groupMembers) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : projects)
            for (JSONObject g : list(p.optJSONArray("groups", new JSONArray()))) {
                if (!groupMembers) out.add(new JSONObject().put("ProjectTeamGroupId", g.getString("ProjectTeamGroupId")).put("GroupName", g.getString("GroupName")));
                else for (String id : g.getJSONObject("members").keySet())
                    out.add(new JSONObject().put("ProjectTeamGroupMemberId", id).put("ProjectTeamGroupId", g.getString("ProjectTeamGroupId"))
                            .put("ProjectTeamMemberId", g.getJSONObject("members").getString(id)));
            }
        return out;
    }

    /** A paged team answer: Changed<name> holds the items, Unchanged<idsName> is empty. */
    static Reply team(JSONObject req, String name, String idsName, String idKey, List<JSONObject> items, String who) {
        return ok(page(new JSONObject().put("Unchanged" + idsName, new JSONArray()), "Changed" + name, items, idKey, req), who);
    }

    /** Sorts items by sortKey (natural order: digit runs compare as numbers, so ptm-tower-2 < ptm-tower-10) and puts the page [Offset, Offset+Limit) under key, with NextOffset (-1 on the last page). */
    static JSONObject page(JSONObject reply, String key, List<JSONObject> items, String sortKey, JSONObject req) {
        items.sort(Comparator.comparing(o -> Pattern.compile("\\d+").matcher(o.optString(sortKey))
                .replaceAll(m -> "0".repeat(Math.max(0, 12 - m.group().length())) + m.group())));
        int limit = req.optInt("Limit", 100) > 0 ? req.optInt("Limit", 100) : 100;
        int from = (int) Math.min(Math.max(0, req.optLong("Offset", 0)), items.size()), to = Math.min(from + limit, items.size());
        return reply.put(key, new JSONArray(items.subList(from, to))).put("NextOffset", to < items.size() ? to : -1);
    }

    // ---------------------------------------------------------------- data look-ups and helpers

    static JSONObject hostUser(String token) {
        int semi = token.indexOf(';');
        if (semi < 0) return null;
        String name = token.substring(0, semi).trim(), password = token.substring(semi + 1);
        return find(data.getJSONArray("hostUsers"), h -> h.getString("username").equalsIgnoreCase(name) && h.getString("password").equals(password));
    }

    static List<JSONObject> visibleProjects(JSONObject host) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : list(data.getJSONArray("projects")))
            if (p.getString("org").equals(host.getString("org")))
                for (Object v : p.getJSONArray("visibleTo")) if (((String) v).equalsIgnoreCase(host.getString("username"))) out.add(p);
        return out;
    }

    /** Wire shapes of the records in data[array] whose field `key` is one of `values`. */
    static List<JSONObject> select(String array, String key, Set<String> values, String strings, String booleans) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : list(data.getJSONArray(array))) if (values.contains(o.optString(key, ""))) out.add(shape(o, strings, booleans));
        return out;
    }

    /** Copies the named string and boolean fields (missing: "" / false), plus Roles when it is a contact. */
    static JSONObject shape(JSONObject src, String strings, String booleans) {
        JSONObject out = new JSONObject();
        for (String f : strings.split(" ")) out.put(f, src.optString(f, ""));
        for (String f : booleans.split(" ")) out.put(f, src.optBoolean(f, false));
        if (strings.equals(CONTACT_S)) out.put("Roles", src.optJSONArray("Roles", new JSONArray()));
        return out;
    }

    static JSONObject nidUser(String email) {
        return email == null ? null : find(data.getJSONArray("nidUsers"), u -> u.getString("email").equalsIgnoreCase(email.trim()));
    }

    static JSONObject nidUserById(String id) { return find(data.getJSONArray("nidUsers"), u -> u.getString("id").equals(id)); }

    static JSONObject org(String id) { return find(data.getJSONArray("organizations"), o -> o.getString("id").equals(id)); }

    static JSONObject contact(String id) {
        JSONObject c = find(data.getJSONArray("contacts"), o -> o.getString("ContactId").equals(id));
        return c != null ? c : new JSONObject().put("ContactId", id);
    }

    static String companyName(JSONObject contact) {
        JSONObject co = find(data.getJSONArray("companies"), o -> o.getString("CompanyId").equals(contact.optString("CompanyId")));
        return co == null ? "" : co.optString("CompanyName", "");
    }

    static List<JSONObject> list(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    static JSONObject find(JSONArray a, Function<JSONObject, Boolean> test) {
        for (JSONObject o : list(a)) if (test.apply(o)) return o;
        return null;
    }

    static Reply ok(JSONObject body, String who) {
        if (!body.has("Status")) body.put("Status", 0).put("StatusDescription", "");
        return new Reply(200, body, who);
    }

    static JSONObject json(String s) {
        try { return s.isBlank() ? new JSONObject() : new JSONObject(s); } catch (Exception e) { return null; }
    }

    static JSONObject desc(String text) { return new JSONObject().put("StatusDescription", text); }

    static Map<String, String> parseForm(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isBlank()) return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }
}
