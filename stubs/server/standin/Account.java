/*
 * STAND-IN for the platform and account servers, not the real services: the account API's user,
 * authorization, customer search, contact, printer, help-page and video-list calls.
 */
package standin;

import static standin.StandInServer.*;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class Account {

    private Account() {
    }

    static void register(StandInServer s) {
        s.api("GET", "/commerce/users", Account::user);
        s.api("GET", "/users/{alias}/authorizations", c -> {
            own(c, c.var("alias"));
            ObjectNode a = obj();
            a.put("authorizedForLogin", !c.user.path("erp").path("authorizedForLogin").isBoolean()
                    || b(c.user.path("erp"), "authorizedForLogin"));
            return a;
        });
        s.api("GET", "/salesperson/{id}/customers", Account::searchCustomers);
        s.api("GET", "/contacts", Account::contacts);
        s.api("GET", "/environment/systems/erp/printerLocations", c -> {
            ArrayNode out = arr();
            for (ObjectNode loc : objects(c.server.list("printerLocations"))) out.add(loc);
            return wrap("printerLocations", out);
        });
        s.api("GET", "/environment/systems/erp/printerLocations/{id}/printers", Account::printers);
        s.api("GET", "/oetouch/customhelppages", c -> {
            ArrayNode names = arr();
            for (ObjectNode page : objects(c.server.list("helpPages"))) names.add(s(page, "_name"));
            return wrap("pages", names);
        });
        s.api("GET", "/oetouch/customhelppages/{name}", c -> {
            ObjectNode page = c.server.find("helpPages", "_name", c.var("name"));
            if (page == null) throw new Fail(404, "No help page " + c.var("name"));
            return new Raw("text/html; charset=utf-8", s(page, "_html").getBytes(StandardCharsets.UTF_8));
        });
        s.api("GET", "/v3/oetouch/videos", c -> {
            ArrayNode urls = arr();
            for (ObjectNode v : objects(c.server.list("videos"))) urls.add("https://www.youtube.com/watch?v=" + s(v, "id"));
            return wrap("videoUrls", urls);
        });
    }

    /** The caller's own ERP alias or identity, or 403. */
    static void own(Call c, String alias) {
        JsonNode erp = c.user.path("erp");
        if (!alias.equalsIgnoreCase(s(erp, "username")) && !alias.equalsIgnoreCase(s(erp, "userId"))) {
            throw new Fail(403, "Not authorized for user " + alias);
        }
    }

    /**
     * The session user: the account's defaults and the user's own settings, with the ship-tos and
     * the bill-to account. Staff send the chosen customer as cn and get its bill-to's ship-tos.
     */
    private static Object user(Call c) {
        StandInServer srv = c.server;
        ObjectNode u = copy(srv.db.path("userDefaults"));
        if (c.user.has("settings")) u.putAll(copy(c.user.get("settings")));
        if (!u.has("validShipVias")) u.put("validShipVias", srv.list("shipVias"));
        List<ObjectNode> shipTos;
        int index;
        if (c.isCustomer()) {
            shipTos = srv.customersOf(c.user);
            index = c.user.path("erp").path("defaultShipToIndex").asInt(0);
        } else {
            ObjectNode chosen = srv.shipTo(c, c.q("cn"));
            shipTos = new ArrayList<>();
            for (ObjectNode st : srv.customersOf(c.user)) {
                if (srv.billTo(st) == srv.billTo(chosen)) shipTos.add(st);
            }
            index = shipTos.indexOf(chosen);
        }
        if (shipTos.isEmpty()) throw new Fail(403, "No ship-to customers are set up for this user");
        u.put("shipTos", toArray(shipTos));
        u.put("defaultShipToIndex", index);
        ObjectNode billTo = srv.billTo(shipTos.get(Math.max(index, 0)));
        u.put("customerId", s(billTo, "customerId"));
        u.put("customerName", s(billTo, "name"));
        u.put("address", billTo.get("address"));
        u.put("billToPhone", s(billTo, "_phone"));
        u.put("billToEmail", s(billTo, "_email"));
        u.put("insideSalesperson", s(billTo, "insideSalesperson"));
        u.put("outsideSalesperson", s(billTo, "outsideSalesperson"));
        ArrayNode buyers = u.putArray("authorizedBuyers");
        ObjectNode contact = null;
        for (ObjectNode ct : objects(srv.list("contacts"))) {
            if (!s(billTo, "customerId").equals(s(ct, "_customer"))) continue;
            if (s(ct, "contactId").equals(s(c.user.path("erp"), "userId"))) contact = ct;
            if (b(ct, "_buyer")) {
                ObjectNode buyer = buyers.addObject();
                buyer.put("contactId", s(ct, "contactId"));
                buyer.put("buyer", s(ct, "firstName") + " " + s(ct, "lastName"));
                buyer.put("phone", s(ct.path("phones").path(0), "number"));
                buyer.put("email", s(ct.path("emails").path(0), "address"));
            }
        }
        if (contact != null) {
            u.put("contactFirstName", s(contact, "firstName"));
            u.put("contactLastName", s(contact, "lastName"));
            u.put("phone", s(contact.path("phones").path(0), "number"));
            u.put("email", s(contact.path("emails").path(0), "address"));
        } else {
            // not one of the customer's contacts: the user's own platform record
            String[] name = String.valueOf(s(c.user, "name")).split(" ", 2);
            u.put("contactFirstName", name[0]);
            u.put("contactLastName", name.length > 1 ? name[1] : "");
            u.put("phone", s(c.user, "phone"));
            u.put("email", s(c.user, "email"));
        }
        String branch = c.isCustomer() || !u.has("homeBranch") ? s(shipTos.get(Math.max(index, 0)), "shipBranch") : s(u, "homeBranch");
        if (!u.has("homeBranch")) u.put("homeBranch", branch);
        u.putObject("defaultBranch").put("id", branch);
        return u;
    }

    /** A salesperson's ship-to customers matching every keyword (id, name, address, phone). */
    private static Object searchCustomers(Call c) {
        own(c, c.var("id"));
        if (c.isCustomer()) throw new Fail(403, "Only sales staff can search customers");
        String keywords = c.q("keywords");
        if (keywords == null) throw new Fail(400, "Please narrow your search: enter a name, number or address");
        List<ObjectNode> found = new ArrayList<>();
        for (ObjectNode cust : c.server.customersOf(c.user)) {
            String text = (s(cust, "customerId") + " " + s(cust, "name") + " " + cust.path("address") + " " + cust.path("phones"))
                    .toLowerCase(Locale.US);
            boolean all = true;
            for (String k : keywords.toLowerCase(Locale.US).split("\\s+")) all &= text.contains(k);
            if (all) found.add(cust);
        }
        found.sort(Comparator.comparing(o -> s(o, "name")));
        return wrap("items", toArray(found));
    }

    /** The contacts of a ship-to's bill-to account. */
    private static Object contacts(Call c) {
        ObjectNode billTo = c.server.billTo(c.server.shipTo(c, c.q("customerId")));
        int max = c.qInt("maxresults", -1);
        ArrayNode out = arr();
        for (ObjectNode ct : objects(c.server.list("contacts"))) {
            if (!s(billTo, "customerId").equals(s(ct, "_customer")) || (max >= 0 && out.size() >= max)) continue;
            ObjectNode view = copy(ct);
            view.put("customerName", s(billTo, "name"));
            if (!view.has("address")) view.put("address", billTo.get("address"));
            out.add(view);
        }
        return wrap("items", out);
    }

    /** The printers of a location that print the asked form. */
    private static Object printers(Call c) {
        ObjectNode loc = c.server.find("printerLocations", "id", c.var("id"));
        if (loc == null) throw new Fail(404, "No printer location " + c.var("id"));
        ArrayNode out = arr();
        for (ObjectNode p : objects(c.server.list("printers"))) {
            if (s(loc, "id").equals(s(p, "_location")) && (c.q("form") == null || contains(p.path("_forms"), c.q("form")))) {
                out.add(p);
            }
        }
        ObjectNode list = wrap("printers", out);
        list.put("eclipseForms", b(loc, "_eclipseForms"));
        return list;
    }
}
