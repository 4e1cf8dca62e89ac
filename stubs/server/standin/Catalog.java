/*
 * STAND-IN for the platform and account servers, not the real services: the catalogue calls
 * (product search and detail, drills, promos, branches, branch availability, product images).
 */
package standin;

import static standin.StandInServer.*;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Catalog {

    private static final String NARROW = "Please narrow your search";
    private static final int PAGE = 10;

    private Catalog() {
    }

    static void register(StandInServer s) {
        s.api("GET", "/commerce/products", Catalog::products);
        s.api("GET", "/commerce/products/{pn}", Catalog::product);
        s.api("GET", "/commerce/drills", c -> drills(c, null));
        s.api("GET", "/commerce/drills/{id}", c -> drills(c, c.var("id")));
        s.api("GET", "/sales/promos", Catalog::promos);
        s.api("GET", "/sales/customers/{st}/branches", c -> {
            c.server.shipTo(c, c.var("st"));
            return wrap("items", c.server.list("branches"));
        });
        s.api("GET", "/sales/customers/{st}/products/{pn}/branchavail", Catalog::branchAvail);
        s.api("PUT", "/images/product/{pn}", Catalog::uploadImage);
        s.apiOpen("GET", "/images/product/{pn}", c -> {
            Raw img = c.server.images.get(c.var("pn").replaceFirst("^\\.", ""));
            if (img == null) throw new Fail(404, "No image for " + c.var("pn"));
            return img;
        });
    }

    //# Products

    /** A product search: by part numbers (pns), or by search text, drill, promo or past orders. */
    private static Object products(Call c) {
        StandInServer srv = c.server;
        ObjectNode cust = c.q("cn") == null ? null : srv.shipTo(c, c.q("cn"));
        Set<String> include = new HashSet<>(Arrays.asList(String.valueOf(c.q("include")).split(",")));
        Map<String, long[]> history = include.contains("reorderpad") ? history(srv, cust) : null;
        List<ObjectNode> found = new ArrayList<>();
        if (c.q("pns") != null) {
            for (String pn : c.q("pns").split(",")) {
                ObjectNode p = srv.find("products", "productId", pn.trim());
                if (p != null) found.add(p);
            }
        } else {
            String search = c.q("search"), drill = c.q("drill"), promo = c.q("promoid");
            String[] tokens = search == null ? new String[0] : search.toLowerCase(Locale.US).split("\\s+");
            boolean shortText = Arrays.stream(tokens).allMatch(t -> t.length() < 2);
            if (drill == null && promo == null && (search == null ? history == null : shortText)) {
                throw new Fail(400, NARROW + ": enter at least two letters or choose a category");
            }
            Set<String> drills = drill == null ? null : subDrills(srv, drill);
            JsonNode promoItems = promo == null ? null : activePromo(srv, promo).path("_products");
            for (ObjectNode p : objects(srv.list("products"))) {
                String id = s(p, "productId");
                if (drills != null && !overlaps(p.path("_drills"), drills)) continue;
                if (promoItems != null && !contains(promoItems, id)) continue;
                if (history != null && !history.containsKey(id)) continue;
                if (relevance(p, cust, tokens) < 0) continue;
                found.add(p);
            }
            found.sort(sort(srv, c.qInt("sortby", 4), cust, tokens, history));
        }
        int start = Math.max(0, c.qInt("startindex", 0)), max = c.qInt("maxresults", PAGE);
        int end = max < 0 ? found.size() : Math.min(found.size(), start + max);
        ArrayNode products = arr();
        for (ObjectNode p : found.subList(Math.min(start, end), end)) {
            products.add(view(c, p, cust, include, c.q("reltype"), history));
        }
        ObjectNode list = wrap("products", products);
        ObjectNode paging = list.putObject("pagingInfo");
        paging.put("startIndex", start);
        paging.put("endIndex", start + products.size() - 1);
        paging.put("maxResults", max < 0 ? found.size() : max);
        paging.put("totalItems", found.size());
        return list;
    }

    /** One product by id, part number or UPC, with all it can include. */
    private static Object product(Call c) {
        StandInServer srv = c.server;
        ObjectNode cust = c.q("cn") == null ? null : srv.shipTo(c, c.q("cn"));
        String pn = c.var("pn");
        ObjectNode p = c.q("upc") != null ? srv.find("products", "upc", c.q("upc")) : null;
        for (String field : new String[]{"productId", "partNumber", "upc"}) {
            if (p == null) p = srv.find("products", field, pn);
        }
        if (p == null) throw new Fail(404, "Product " + pn + " was not found");
        Set<String> include = new HashSet<>(Arrays.asList(String.valueOf(c.q("include")).split(",")));
        return view(c, p, cust, include, c.q("reltype"), include.contains("reorderpad") ? history(srv, cust) : null);
    }

    /** A product as the ship-to sees it, with the parts the include list asks for. */
    static ObjectNode view(Call c, ObjectNode p, ObjectNode cust, Set<String> include, String reltype, Map<String, long[]> history) {
        StandInServer srv = c.server;
        ObjectNode v = copy(p);
        String id = s(p, "productId");
        if (cust != null && p.path("_custPN").has(s(cust, "customerId"))) {
            v.put("customerPartNumber", s(p.path("_custPN"), s(cust, "customerId")));
        }
        if (srv.images.containsKey(id)) {
            String url = srv.baseUrl() + API + "/images/product/." + id;
            v.put("thumbnailURL", url);
            v.put("imageURL", url);
        }
        if (!include.contains("specs")) v.remove("specifications");
        if (!include.contains("pack")) v.remove("packInfo");
        v.with("uomTable").putObject("defaultUoms").put("Sales", s(p, "_salesUom"));
        if (include.contains("avail")) {
            ObjectNode avail = v.putObject("availability");
            int qty = Pricing.stock(p, cust == null ? null : s(cust, "shipBranch"));
            avail.put("quantity", qty);
            avail.put("uom", s(p.path("uomTable").path("uoms").path(0), "uom"));
            if (qty == 0 && p.has("_restockDate")) avail.put("availDate", p.get("_restockDate"));
        }
        if (include.contains("price")) {
            Pricing.Quote q = Pricing.quote(p, cust, 1);
            v.put("price", Pricing.priceNode(q));
            v.put("qtyBreaks", Pricing.breaks(p, cust));
            if (!c.isCustomer()) v.put("cost", Pricing.costNode(q));
        }
        if (include.contains("related")) {
            ArrayNode related = v.putArray("relatedProducts"), required = v.putArray("requiredProducts");
            for (JsonNode r : p.path("_related")) {
                if (reltype != null && !"ALL".equalsIgnoreCase(reltype) && !contains(JSON.valueToTree(reltype.split(",")), s(r, "type"))) {
                    continue;
                }
                ObjectNode other = srv.find("products", "productId", s(r, "productId"));
                // A required product is listed with the required ones only.
                boolean isRequired = "REQ".equals(s(r, "type"));
                ObjectNode rp = (isRequired ? required : related).addObject();
                rp.put("productId", s(r, "productId"));
                rp.put("productType", s(r, "type"));
                rp.put("required", isRequired);
                rp.put("shouldPrompt", b(r, "prompt"));
                rp.put("quantity", Math.max(1, i(r, "quantity")));
                if (include.contains("reldet") && other != null) {
                    rp.put("description", s(other, "description"));
                    rp.put("imageUrl", srv.images.containsKey(s(r, "productId")) ? srv.baseUrl() + API + "/images/product/." + s(r, "productId") : null);
                }
            }
        }
        if (history != null && history.containsKey(id)) {
            ObjectNode info = v.putObject("reorderPadInfo");
            info.put("lastDate", history.get(id)[0]);
            info.put("lastQty", history.get(id)[1]);
        }
        return v;
    }

    /** How well a product matches the search words (-1: not all of them), favouring part numbers. */
    private static int relevance(ObjectNode p, ObjectNode cust, String[] tokens) {
        String ids = (s(p, "productId") + " " + s(p, "partNumber") + " " + s(p, "upc") + " " + s(p, "catalogNumber") + " "
                + (cust == null ? "" : p.path("_custPN").path(s(cust, "customerId")).asText())).toLowerCase(Locale.US);
        String words = (s(p, "description") + " " + s(p, "_brand")).toLowerCase(Locale.US);
        int n = 0;
        for (String t : tokens) {
            if (!ids.contains(t) && !words.contains(t)) return -1;
            n += (" " + words).contains(" " + t) ? 2 : 1;
            if ((" " + ids + " ").contains(" " + t + " ")) n += 5;
        }
        return n;
    }

    /** The product order for a sortby code (ProductSort's sort values). */
    private static Comparator<ObjectNode> sort(StandInServer srv, int code, ObjectNode cust, String[] tokens, Map<String, long[]> history) {
        Comparator<ObjectNode> byDesc = Comparator.comparing(p -> s(p, "description"));
        Map<String, Double> popular = popularity(srv);
        Comparator<ObjectNode> byPopular = Comparator.comparing(p -> -popular.getOrDefault(s(p, "productId"), 0.0));
        String branch = cust == null ? null : s(cust, "shipBranch");
        switch (code) {
            case 1:
                return Comparator.<ObjectNode>comparingInt(p -> -Pricing.stock(p, branch)).thenComparing(byDesc);
            case 2:
            case 3:
                Comparator<ObjectNode> byPrice = Comparator.comparingDouble(p -> Pricing.quote(p, cust, 1).unitPrice);
                return (code == 2 ? byPrice : byPrice.reversed()).thenComparing(byDesc);
            case 5:
                return byDesc.reversed();
            case 6:
                return Comparator.<ObjectNode, String>comparing(p -> s(p, "_brand")).thenComparing(byDesc);
            case 7:
                return byPopular.thenComparing(byDesc);
            case 8:
            case 9:
                Comparator<ObjectNode> byLast = Comparator.comparingLong(p -> history == null ? 0 : history.getOrDefault(s(p, "productId"), new long[2])[0]);
                return (code == 8 ? byLast : byLast.reversed()).thenComparing(byDesc);
            case 10:
                return Comparator.<ObjectNode>comparingInt(p -> -relevance(p, cust, tokens)).thenComparing(byPopular).thenComparing(byDesc);
            default:
                return byDesc;
        }
    }

    /** Units ordered per product over all orders. */
    private static Map<String, Double> popularity(StandInServer srv) {
        Map<String, Double> m = new HashMap<>();
        for (ObjectNode rel : objects(srv.list("orders"))) {
            for (JsonNode line : rel.path("orderLines")) m.merge(s(line, "productId"), d(line, "orderQuantity"), Double::sum);
        }
        return m;
    }

    /** A ship-to's past orders per product: {last order date, quantity then}. */
    static Map<String, long[]> history(StandInServer srv, ObjectNode cust) {
        Map<String, long[]> m = new HashMap<>();
        if (cust == null) return m;
        for (ObjectNode rel : objects(srv.list("orders"))) {
            JsonNode order = rel.path("order");
            if (!s(cust, "customerId").equals(s(order, "shipToCustomerId")) || "bid".equals(s(rel, "_type"))) continue;
            long date = order.path("orderDate").asLong();
            for (JsonNode line : rel.path("orderLines")) {
                long[] last = m.get(s(line, "productId"));
                if (s(line, "productId") != null && (last == null || last[0] < date)) {
                    m.put(s(line, "productId"), new long[]{date, (long) d(line, "orderQuantity")});
                }
            }
        }
        return m;
    }

    private static boolean overlaps(JsonNode values, Set<String> set) {
        for (JsonNode v : values) {
            if (set.contains(v.asText())) return true;
        }
        return false;
    }

    //# Drills and promos

    private static Set<String> subDrills(StandInServer srv, String id) {
        if (srv.find("drills", "id", id) == null) throw new Fail(404, "No category " + id);
        Set<String> ids = new HashSet<>(List.of(id));
        for (int size = 0; size != ids.size(); ) {
            size = ids.size();
            for (ObjectNode d : objects(srv.list("drills"))) {
                if (ids.contains(s(d, "_parent"))) ids.add(s(d, "id"));
            }
        }
        return ids;
    }

    private static Object drills(Call c, String parent) {
        StandInServer srv = c.server;
        if (c.q("cn") != null) srv.shipTo(c, c.q("cn"));
        if (parent != null) subDrills(srv, parent);
        ArrayNode out = arr();
        for (ObjectNode d : objects(srv.list("drills"))) {
            if (parent == null ? d.has("_parent") : !parent.equals(s(d, "_parent"))) continue;
            ObjectNode v = copy(d);
            int subs = 0;
            for (ObjectNode sub : objects(srv.list("drills"))) {
                if (s(d, "id").equals(s(sub, "_parent"))) subs++;
            }
            v.put("subDrillCount", subs);
            out.add(v);
        }
        return wrap("items", out);
    }

    private static ObjectNode activePromo(StandInServer srv, String family) {
        ObjectNode promo = srv.find("promos", "family", family);
        long now = now();
        if (promo == null || promo.path("_startDate").asLong() > now || promo.path("_endDate").asLong() < now) {
            throw new Fail(404, "No current promotion " + family);
        }
        return promo;
    }

    private static Object promos(Call c) {
        ArrayNode out = arr();
        for (ObjectNode promo : objects(c.server.list("promos"))) {
            try {
                activePromo(c.server, s(promo, "family"));
            } catch (Fail expired) {
                continue;
            }
            ObjectNode v = copy(promo);
            v.put("productCount", promo.path("_products").size());
            out.add(v);
        }
        return wrap("items", out);
    }

    //# Branches and images

    /** Each branch's stock of a product; a special-order item has none. */
    private static Object branchAvail(Call c) {
        c.server.shipTo(c, c.var("st"));
        ObjectNode p = c.server.product(c.var("pn"));
        ArrayNode out = arr();
        if (!b(p, "_nonstock")) {
            for (ObjectNode br : objects(c.server.list("branches"))) {
                ObjectNode a = out.addObject();
                a.put("branch", s(br, "id"));
                for (String f : new String[]{"name", "phone", "address"}) a.put(f, br.get(f));
                int qty = Pricing.stock(p, s(br, "id"));
                a.put("availQty", qty);
                a.put("availUom", s(p.path("uomTable").path("uoms").path(0), "uom"));
                if (qty == 0 && p.has("_restockDate")) a.put("availDate", p.get("_restockDate"));
            }
        }
        return wrap("items", out);
    }

    /** Stores the "imageData" part of a multipart upload as the product's image. */
    private static Object uploadImage(Call c) {
        ObjectNode p = c.server.product(c.var("pn").replaceFirst("^\\.", ""));
        byte[] data = c.body;
        String type = "image/png";
        int b = c.contentType.indexOf("boundary=");
        if (b >= 0) {
            String body = new String(c.body, StandardCharsets.ISO_8859_1);
            String boundary = "--" + c.contentType.substring(b + 9).replace("\"", "").trim();
            data = null;
            for (String part : body.split(boundary)) {
                int headEnd = part.indexOf("\r\n\r\n");
                if (headEnd < 0 || !part.substring(0, headEnd).contains("name=\"imageData\"")) continue;
                String head = part.substring(0, headEnd);
                int t = head.indexOf("Content-Type:");
                if (t >= 0) type = head.substring(t + 13).split("\r\n")[0].trim();
                String content = part.substring(headEnd + 4);
                data = content.substring(0, content.lastIndexOf("\r\n")).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        if (data == null || data.length == 0) throw new Fail(400, "No image in the upload (field imageData)");
        c.server.images.put(s(p, "productId"), new Raw(type, data));
        return null;
    }
}
