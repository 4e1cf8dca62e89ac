/*
 * STAND-IN for the platform and account servers, not the real services: product groups (lists,
 * items, create, rename, copy, delete) kept per ship-to; shared groups are view-only.
 */
package standin;

import static standin.StandInServer.*;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class Groups {

    private Groups() {
    }

    static void register(StandInServer s) {
        s.api("GET", "/commerce/customers/{st}/productgroups", Groups::list);
        s.api("POST", "/commerce/customers/{st}/productgroups", c -> {
            ObjectNode cust = c.server.shipTo(c, c.var("st"));
            ObjectNode body = c.json();
            ObjectNode g = obj();
            g.put("id", c.server.nextId("G"));
            g.put("name", checkName(c, s(cust, "customerId"), s(body, "name"), null));
            g.put("_customer", s(cust, "customerId"));
            g.put("items", items(c, body.path("items"), arr()));
            c.server.list("productGroups").add(g);
            return view(c, g, cust, true);
        });
        s.api("GET", "/commerce/productgroups/{id}/items", Groups::items);
        s.api("POST", "/commerce/productgroups/{id}/items", c -> {
            ObjectNode g = editable(c);
            g.put("items", items(c, c.json().path("items"), (ArrayNode) g.get("items")));
            return itemList(c, g, 0);
        });
        s.api("PUT", "/commerce/productgroups/{id}/items", c -> {
            ObjectNode g = editable(c);
            g.put("items", items(c, c.json().path("items"), arr()));
            return itemList(c, g, 0);
        });
        s.api("PUT", "/commerce/productgroups/{id}/name", c -> {
            ObjectNode g = editable(c);
            g.put("name", checkName(c, s(g, "_customer"), s(c.json(), "value"), g));
            return null;
        });
        s.api("PUT", "/commerce/productgroups/{id}/customer/{st}/copy", Groups::copyGroup);
        s.api("DELETE", "/commerce/productgroups/{ids}", c -> {
            List<ObjectNode> doomed = new ArrayList<>();
            for (String id : c.var("ids").split("\\+")) {
                c.vars.put("id", id);
                doomed.add(editable(c));
            }
            for (ObjectNode g : doomed) remove(c.server.list("productGroups"), g);
            return null;
        });
    }

    /** The ship-to's groups and the shared ones; type=all adds the user's other ship-tos' groups. */
    private static Object list(Call c) {
        ObjectNode cust = c.server.shipTo(c, c.var("st"));
        boolean all = "all".equals(c.q("type")), userOnly = "user".equals(c.q("limit"));
        List<ObjectNode> customers = c.server.customersOf(c.user);
        ArrayNode out = arr();
        for (ObjectNode g : objects(c.server.list("productGroups"))) {
            String owner = s(g, "_customer");
            boolean mine = s(cust, "customerId").equals(owner);
            boolean other = !mine && owner != null && all && customers.contains(c.server.customer(owner));
            if ((mine || other || owner == null) && !(userOnly && !canEdit(c, g))) {
                out.add(view(c, g, cust, false));
            }
        }
        return wrap("items", out);
    }

    private static ObjectNode view(Call c, ObjectNode g, ObjectNode cust, boolean withItems) {
        ObjectNode v = obj();
        v.put("id", s(g, "id"));
        v.put("name", s(g, "name"));
        v.put("productCount", g.path("items").size());
        String owner = s(g, "_customer");
        if (owner != null && !owner.equals(s(cust, "customerId"))) {
            v.put("alternateCustomerName", s(c.server.customer(owner), "name"));
        }
        v.put("viewOnly", !canEdit(c, g));
        if (withItems) v.put("items", itemList(c, g, 0).get("items"));
        return v;
    }

    private static boolean canEdit(Call c, ObjectNode g) {
        String status = c.server.setting(c.user, "groupViewOnlyStatus").asText();
        return s(g, "_customer") != null && !"ViewOnly".equals(status)
                && c.server.customersOf(c.user).contains(c.server.customer(s(g, "_customer")));
    }

    private static ObjectNode group(Call c) {
        ObjectNode g = c.server.find("productGroups", "id", c.var("id"));
        if (g == null) throw new Fail(404, "No product group " + c.var("id"));
        return g;
    }

    private static ObjectNode editable(Call c) {
        ObjectNode g = group(c);
        if (!canEdit(c, g)) throw new Fail(403, "The group " + s(g, "name") + " is view only");
        return g;
    }

    private static String checkName(Call c, String owner, String name, ObjectNode self) {
        if (isBlank(name)) throw new Fail(400, "A group name is required");
        for (ObjectNode g : objects(c.server.list("productGroups"))) {
            if (g != self && owner.equals(s(g, "_customer")) && name.trim().equalsIgnoreCase(s(g, "name"))) {
                throw new Fail(409, "A group named " + name.trim() + " already exists");
            }
        }
        return name.trim();
    }

    /** Adds items to a list: a product already there takes the new quantity. */
    private static ArrayNode items(Call c, JsonNode add, ArrayNode into) {
        for (JsonNode item : add) {
            ObjectNode p = c.server.product(s(item, "id"));
            ObjectNode stored = null;
            for (ObjectNode old : objects(into)) {
                if (s(old, "id").equals(s(p, "productId"))) stored = old;
            }
            if (stored == null) {
                stored = into.addObject();
                stored.put("id", s(p, "productId"));
            }
            stored.put("quantity", Math.max(1, i(item, "quantity")));
            stored.put("defaultUom", item.has("defaultUom") ? s(item, "defaultUom") : s(p, "_salesUom"));
        }
        return into;
    }

    private static Object items(Call c) {
        return itemList(c, group(c), c.qInt("sort", 0));
    }

    /** The items with product details, sorted: 0 as kept, 1/2 description, 3/4 customer part number. */
    private static ObjectNode itemList(Call c, ObjectNode g, int sort) {
        String owner = s(g, "_customer");
        List<ObjectNode> out = new ArrayList<>();
        for (JsonNode item : g.path("items")) {
            ObjectNode p = c.server.product(s(item, "id"));
            ObjectNode v = copy(item);
            v.put("description", s(p, "description"));
            v.put("imageUrl", c.server.images.containsKey(s(p, "productId")) ? c.server.baseUrl() + API + "/images/product/." + s(p, "productId") : null);
            v.put("sellPackQty", p.path("packInfo").path("sellPackQty").asInt(1));
            if (owner != null && p.path("_custPN").has(owner)) v.put("customerPartNumber", s(p.path("_custPN"), owner));
            out.add(v);
        }
        Comparator<ObjectNode> by = sort >= 3 ? Comparator.comparing(o -> String.valueOf(s(o, "customerPartNumber")))
                : Comparator.comparing(o -> s(o, "description"));
        if (sort > 0) out.sort(sort % 2 == 0 ? by.reversed() : by);
        return wrap("items", toArray(out));
    }

    /** Copies a group (shared or another ship-to's) to a ship-to under a new name. */
    private static Object copyGroup(Call c) throws IOException {
        ObjectNode from = group(c);
        ObjectNode cust = c.server.shipTo(c, c.var("st"));
        ObjectNode g = obj();
        g.put("id", c.server.nextId("G"));
        g.put("name", checkName(c, s(cust, "customerId"), s(c.json(), "value"), null));
        g.put("_customer", s(cust, "customerId"));
        g.put("items", copy(wrap("items", from.path("items"))).get("items"));
        c.server.list("productGroups").add(g);
        return view(c, g, cust, true);
    }
}
