/*
 * STAND-IN for the platform and account servers, not the real services: the platform calls
 * (sign-in, accounts, licence seats, subscribers, installations, sign-up, passwords, analytics),
 * the account's token call, and the video-details look-up that stands in for YouTube's API.
 */
package standin;

import static standin.StandInServer.*;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;

final class Platform {

    /** The user name the platform keeps for itself; no sign-in ever answers with it. */
    private static final String RESERVED = "innovo";

    private Platform() {
    }

    static void register(StandInServer s) {
        s.platform("POST", "/login", c -> login(c, false));
        s.platform("POST", "/login/erp", c -> login(c, true));
        s.platform("GET", "/accounts", Platform::accounts);
        s.platform("GET", "/accounts/{id}", c -> {
            ObjectNode a = c.server.find("accounts", "accountId", c.var("id"));
            if (a == null) throw new Fail(404, "No Account exists with id " + c.var("id"));
            return account(c, a);
        });
        // The stand-in holds no licence for the app: every seat check is refused.
        s.platform("POST", "/subscriptions/{appId}/checkSeat", c -> {
            throw new Fail(403, "No licence seat is available: the subscription for " + c.var("appId")
                    + " has no seat for this user and device. Please contact your administrator.");
        });
        // The app's subscriptions by app id: the data holds none; only a test adds one.
        s.platform("GET", "/subscriptions", c -> {
            ArrayNode out = arr();
            for (ObjectNode sub : objects(c.server.list("subscriptions"))) {
                if (String.valueOf(c.q("appId")).equals(s(sub, "appId"))) out.add(sub);
            }
            return out;
        });
        s.platform("GET", "/subscribers", Platform::subscribers);
        s.platform("GET", "/productInstallations", Platform::installations);
        s.platform("POST", "/productInstallations", c -> {
            ObjectNode info = c.json();
            info.put("_id", c.server.nextId("inst-"));
            c.server.list("installations").add(info);
            return info;
        });
        s.platform("PUT", "/productInstallations/{id}", Platform::updateInstallation);
        s.platform("POST", "/requestAccess", Platform::requestAccess);
        s.platform("POST", "/requestPasswordReset", Platform::requestPasswordReset);
        s.platform("POST", "/changePassword", Platform::changePassword);
        for (String kind : new String[]{"events", "transactions", "searchTerms", "productViews", "orderapprovals"}) {
            s.platform("POST", "/" + kind, c -> record(c, kind, c.json()));
        }
        s.platform("POST", "/campaigns/{id}/appOpened", c -> record(c, "appOpened", wrap("campaignId", JSON.valueToTree(c.var("id")))));
        s.apiOpen("POST", "/security/token", Platform::token);
        s.platform("GET", "/youtube/v3/videos", Platform::videoDetails);
        s.platform("GET", "/youtube/vi/{id}/{file}", Platform::thumbnail);
    }

    //# Sign-in

    /** Credentials come in a form body, the domain in the query; /login/erp checks the ERP user name and password. */
    private static Object login(Call c, boolean erp) {
        Map<String, String> form = c.form();
        String username = isBlank(form.get("username")) ? null : form.get("username").trim();
        String password = form.get("password"), domain = c.q("domain");
        if (username == null || isBlank(password)) throw new Fail(400, "A user name and password are required");
        ObjectNode user = null;
        for (ObjectNode u : objects(c.server.list("users"))) {
            JsonNode creds = erp ? u.path("erp") : u;
            if (username.equalsIgnoreCase(s(creds, "username")) && s(creds, "password") != null
                    && (domain == null || domain.equalsIgnoreCase(s(u, "domain")))) {
                user = u;
            }
        }
        if (user == null || !password.equals(s(erp ? user.path("erp") : user, "password"))) {
            throw new Fail(401, "Invalid user name or password");
        }
        return novoUser(user);
    }

    /** The platform's NovoUser for a user of the data: its ERP alias and numeric user type. */
    static ObjectNode novoUser(ObjectNode u) {
        if (RESERVED.equalsIgnoreCase(s(u, "username"))) throw new Fail(403, "This user name is reserved");
        ObjectNode n = obj();
        n.put("_id", s(u, "_id"));
        n.put("username", s(u, "username"));
        n.put("name", s(u, "name"));
        n.put("email", s(u, "email"));
        n.put("userType", i(u, "userType"));
        ObjectNode alias = n.putArray("aliases").addObject();
        alias.put("_id", "alias-" + s(u, "_id"));
        alias.put("type", "ERP");
        alias.put("username", s(u.path("erp"), "username"));
        alias.put("userId", s(u.path("erp"), "userId"));
        n.put("subDomain", s(u, "subDomain"));
        n.put("subscriberId", s(u, "subscriberId"));
        n.put("resetPassword", b(u, "resetPassword"));
        return n;
    }

    /** Client-credentials token for an ERP user, from a form body. */
    private static Object token(Call c) {
        Map<String, String> form = c.form();
        if (!"client_credentials".equals(form.get("grant_type"))) throw new Fail(400, "unsupported_grant_type");
        boolean client = false;
        for (ObjectNode a : objects(c.server.list("accounts"))) {
            for (JsonNode k : a.path("_clients")) {
                client |= s(k, "clientId").equals(form.get("client_id")) && s(k, "secret").equals(form.get("client_secret"));
            }
        }
        if (!client) throw new Fail(401, "invalid_client: unknown client id or secret");
        String username = form.get("username");
        if (isBlank(username) || c.server.erpUser(username) == null) throw new Fail(401, "No ERP user " + username);
        ObjectNode t = obj();
        t.put("accessToken", issueToken(username));
        t.put("expiresIn", 7 * 86400);
        return t;
    }

    //# Accounts and subscriptions

    private static Object accounts(Call c) {
        ArrayNode out = arr();
        for (ObjectNode a : objects(c.server.list("accounts"))) {
            if (c.q("subDomain") != null && !c.q("subDomain").equalsIgnoreCase(s(a, "subDomain"))) continue;
            if ("true".equals(c.q("default")) && !b(a, "defaultAccount")) continue;
            out.add(account(c, a));
        }
        return out;
    }

    /** An account points at this stand-in: its own host and port, not secure. */
    private static ObjectNode account(Call c, ObjectNode a) {
        ObjectNode o = copy(a);
        o.put("host", "localhost");
        o.put("port", c.server.port());
        o.put("secure", false);
        return o;
    }

    /** Only a domain that allows guests names its subscriber (for the guest sign-in). */
    private static Object subscribers(Call c) {
        ArrayNode out = arr();
        for (ObjectNode sub : objects(c.server.list("subscribers"))) {
            if (b(sub, "_allowGuests") && sub.path("_domainName").asText().equalsIgnoreCase(c.q("domainName"))) {
                out.add(sub);
            }
        }
        return out;
    }

    //# Installations

    private static Object installations(Call c) {
        ArrayNode out = arr();
        for (ObjectNode inst : objects(c.server.list("installations"))) {
            if (same(c.q("appId"), s(inst, "appId")) && same(c.q("userId"), s(inst, "userId"))
                    && same(c.q("installationId"), s(inst, "installationId"))) {
                out.add(inst);
            }
        }
        return out;
    }

    private static boolean same(String wanted, String value) {
        return wanted == null || wanted.equals(value);
    }

    private static Object updateInstallation(Call c) throws IOException {
        ArrayNode all = c.server.list("installations");
        for (int k = 0; k < all.size(); k++) {
            if (c.var("id").equals(s(all.get(k), "_id"))) {
                ObjectNode info = c.json();
                info.put("_id", c.var("id"));
                all.set(k, info);
                return info;
            }
        }
        throw new Fail(404, "No installation " + c.var("id"));
    }

    //# Sign-up and passwords

    private static Object requestAccess(Call c) throws IOException {
        ObjectNode req = c.json();
        if (isBlank(s(req, "name")) || isBlank(s(req, "email")) || !s(req, "email").contains("@")) {
            throw new Fail(400, "A name and a valid email address are required");
        }
        if (domainSubscriber(c, s(req, "domain")) == null) throw new Fail(404, "Unknown domain " + s(req, "domain"));
        if (c.server.find("users", "email", s(req, "email")) != null) {
            throw new Fail(409, "An account already exists for " + s(req, "email"));
        }
        c.server.list("accessRequests").add(req);
        return null;
    }

    private static ObjectNode domainSubscriber(Call c, String domain) {
        return c.server.find("subscribers", "_domainName", domain);
    }

    private static Object requestPasswordReset(Call c) throws IOException {
        ObjectNode req = c.json();
        ObjectNode user = c.server.find("users", "email", s(req, "email"));
        if (user == null || (s(req, "domain") != null && !s(req, "domain").equalsIgnoreCase(s(user, "domain")))) {
            throw new Fail(404, "The email address " + s(req, "email") + " is not registered");
        }
        c.server.list("passwordResets").add(req);
        return null;
    }

    private static Object changePassword(Call c) throws IOException {
        ObjectNode req = c.json();
        ObjectNode user = c.server.find("users", "_id", s(req, "userId"));
        if (user == null) throw new Fail(404, "No user " + s(req, "userId"));
        String pwd = s(req, "newPassword");
        if (pwd == null || pwd.length() < 6) throw new Fail(400, "The new password must have at least 6 characters");
        if (pwd.equals(s(user, "password"))) throw new Fail(400, "The new password must differ from the old one");
        user.put("password", pwd);
        user.put("resetPassword", false);
        return null;
    }

    private static Object record(Call c, String kind, ObjectNode item) {
        item.put("_kind", kind);
        c.server.list("analytics").add(item);
        return null;
    }

    //# Video details, in the shape of YouTube's videos list

    private static Object videoDetails(Call c) {
        ObjectNode out = obj();
        out.put("kind", "youtube#videoListResponse");
        ArrayNode items = out.putArray("items");
        for (String id : String.valueOf(c.q("id")).split(",")) {
            ObjectNode v = c.server.find("videos", "id", id);
            if (v == null) continue;
            ObjectNode item = items.addObject();
            item.put("kind", "youtube#video");
            item.put("id", id);
            ObjectNode snippet = item.putObject("snippet");
            snippet.put("title", s(v, "title"));
            snippet.put("description", s(v, "description"));
            ObjectNode thumbs = snippet.putObject("thumbnails");
            for (String size : new String[]{"default", "medium"}) {
                ObjectNode t = thumbs.putObject(size);
                t.put("url", c.server.baseUrl() + "/youtube/vi/" + id + "/" + size + ".png");
                t.put("width", size.equals("default") ? 120 : 320);
                t.put("height", size.equals("default") ? 90 : 180);
            }
            item.putObject("contentDetails").put("duration", s(v, "duration"));
        }
        return out;
    }

    /** A plain thumbnail: one solid colour per video. */
    private static Object thumbnail(Call c) throws IOException {
        ObjectNode v = c.server.find("videos", "id", c.var("id"));
        if (v == null) throw new Fail(404, "No video " + c.var("id"));
        // The file part of the path is ignored here: both sizes get the same 120 by 90 PNG, unlike
        // YouTube, whose medium thumbnail is 320 by 180 as the listing above states.
        BufferedImage img = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
        int rgb = Integer.parseInt(s(v, "_colour"), 16);
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) img.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return new Raw("image/png", png.toByteArray());
    }
}
