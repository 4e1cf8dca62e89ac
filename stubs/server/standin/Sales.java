/*
 * STAND-IN for the platform and account servers, not the real services: cart pricing, price
 * changes, saved carts, orders (search, detail, submittal, edits, email, print), approval
 * requests and AR, all worked out from and kept in the data.
 */
package standin;

import static standin.StandInServer.*;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class Sales {

    private static final String[] AGES = {"Future", "Current", "Thirty", "Sixty", "Ninety", "OneTwenty"};

    private Sales() {
    }

    static void register(StandInServer s) {
        for (ObjectNode rel : objects(s.list("orders"))) {
            ObjectNode cust = s.customer(s(rel.path("order"), "shipToCustomerId"));
            for (ObjectNode line : objects(rel.path("orderLines"))) priceLine(s, line, cust, true);
            header(s, rel, cust);
        }
        s.api("POST", "/sales/customers/{st}/cart/reprice", Sales::reprice);
        s.api("POST", "/sales/cart/changePrice", Sales::changePrice);
        s.api("PUT", "/sales/cart/savedCart", c -> {
            Account.own(c, String.valueOf(c.q("user")));
            ObjectNode cart = c.json();
            c.server.db.with("savedCarts").put(s(c.user.path("erp"), "username").toLowerCase(), cart);
            return cart;
        });
        s.api("GET", "/sales/users/{alias}/cart/savedCart", c -> {
            Account.own(c, c.var("alias"));
            JsonNode cart = c.server.db.path("savedCarts").get(s(c.user.path("erp"), "username").toLowerCase());
            return cart != null ? cart : wrap("savedCartItems", arr());
        });
        s.api("GET", "/sales/customers/{st}/orders", Sales::searchOrders);
        s.api("POST", "/sales/customers/{st}/orders", Sales::submit);
        s.api("GET", "/sales/orders/{o}/releases/{r}", c -> {
            ObjectNode rel = release(c, c.var("o"), c.var("r"));
            ObjectNode out = copy(rel);
            if (!"YES".equalsIgnoreCase(c.q("subtotals"))) {
                ArrayNode lines = (ArrayNode) out.get("orderLines");
                for (int k = lines.size() - 1; k >= 0; k--) {
                    if (b(lines.get(k), "subtotalLine")) lines.remove(k);
                }
            }
            return out;
        });
        s.api("PUT", "/sales/orders/{o}/releases/{r}/updateOrderLines", c -> update(c, true));
        s.api("PUT", "/sales/orders/{o}/releases/{r}/updateOrderHeader", c -> update(c, false));
        s.api("PUT", "/sales/orders/{id}/sendemail", Sales::email);
        s.api("POST", "/sales/orders/{id}/printorder", Sales::print);
        s.api("GET", "/approvals", c -> approvals(c));
        s.api("GET", "/approvals/approvalrequest/{id}", c -> approvalRequest(approval(c)));
        s.api("PUT", "/approvals/orderapproval", Sales::requestApproval);
        s.api("GET", "/approvals/{id}/sendapproval", c -> {
            ObjectNode a = approval(c);
            a.putNull("denyReason");
            a.put("_sent", i(a, "_sent") + 1);
            return null;
        });
        s.api("DELETE", "/approvals/{id}/approval", c -> {
            remove(c.server.list("approvals"), approval(c));
            return approvals(c);
        });
        s.api("GET", "/ar/customers/{st}/summary", Sales::arSummary);
    }

    //# Cart

    /** Prices cart items (quantities in base units) at the ship-to's branch, or the one to ship from. */
    private static Object reprice(Call c) throws IOException {
        StandInServer srv = c.server;
        ObjectNode cust = srv.shipTo(c, c.var("st"));
        ObjectNode body = c.json();
        String branch = s(body, "shipBranch");
        ArrayNode out = arr();
        for (JsonNode item : body.path("items")) {
            // Comment and other lines without a product get no price.
            ObjectNode p = srv.find("products", "productId", s(item, "productId"));
            if (p == null) continue;
            int qty = item.path("quantity").asInt(0) > 0 ? i(item, "quantity") : 1;
            Pricing.Quote q = Pricing.quote(p, cust, qty);
            ObjectNode o = out.addObject();
            o.put("cartId", s(item, "cartId"));
            o.put("productId", s(p, "productId"));
            o.put("price", q.price);
            o.put("priceUom", q.uom);
            o.put("unitPrice", q.unitPrice);
            o.put("pricePerQty", q.perQty);
            if (!c.isCustomer()) {
                o.put("cogsCost", q.cogs);
                o.put("commCost", q.comm);
                o.put("cogsGP", q.cogsGP());
                o.put("commGP", q.commGP());
                o.put("unitCogsCost", round(q.cogs / q.perQty, 4));
                o.put("unitCommCost", round(q.comm / q.perQty, 4));
                o.put("currentBasis", q.basis);
                o.put("currentFormula", q.formula);
                o.put("basisNames", JSON.valueToTree(Pricing.BASES));
            }
            Object[] avail = Pricing.availability(srv, p, qty, branch != null ? branch : s(cust, "shipBranch"), branch != null);
            o.put("availType", (Integer) avail[0]);
            o.put("availComment", (String) avail[1]);
            if (s(item, "parentCartId") != null) {
                o.put("description", s(p, "description"));
                o.put("quantity", qty);
                o.put("defaultUom", s(p, "_salesUom"));
                o.put("defaultQty", uomQty(p, s(p, "_salesUom")));
                o.put("sellPackQty", p.path("packInfo").path("sellPackQty").asInt(1));
                o.put("lowestUom", s(p.path("uomTable").path("uoms").path(0), "uom"));
            }
        }
        return wrap("items", out);
    }

    static int uomQty(ObjectNode p, String uom) {
        for (JsonNode u : p.path("uomTable").path("uoms")) {
            if (s(u, "uom").equals(uom)) return i(u, "quantity");
        }
        return 1;
    }

    /**
     * Works out a price change (a price, a gross profit on COGS or commission cost, or a basis and
     * formula); refuses it for users who may not change prices and for prices under cost.
     */
    private static Object changePrice(Call c) throws IOException {
        StandInServer srv = c.server;
        ObjectNode req = c.json();
        ObjectNode cust = srv.shipTo(c, s(req, "customerId"));
        ObjectNode p = srv.product(s(req, "productId"));
        Pricing.Quote q = Pricing.quote(p, cust, Math.max(1, i(req, "quantity")));
        double cogs = d(req, "cogsCost") > 0 ? d(req, "cogsCost") : q.cogs;
        double comm = d(req, "commCost") > 0 ? d(req, "commCost") : q.comm;
        ObjectNode out = copy(req);
        String refusal = null;
        double price;
        if (!srv.setting(c.user, "priceChangeAllowed").asBoolean()) {
            refusal = "You are not allowed to change prices";
            price = q.price;
        } else if (has(req, "priceOverride")) {
            price = d(req, "priceOverride");
        } else if (has(req, "gpOverride")) {
            double gp = d(req, "gpOverride");
            price = gp >= 100 ? Double.NaN : (b(req, "costTypeIsCOGS") || !req.has("costTypeIsCOGS") ? cogs : comm) / (1 - gp / 100);
            if (gp >= 100) refusal = "The gross profit must be under 100%";
        } else {
            String basis = s(req, "basis") != null ? s(req, "basis") : q.basis;
            price = Pricing.formula(Pricing.basisValue(p, basis, Math.max(1, i(req, "quantity"))), s(req, "formula") != null ? s(req, "formula") : q.formula);
            if (Double.isNaN(price)) refusal = "The pricing basis or formula " + basis + " " + s(req, "formula") + " can't be used";
            out.put("basis", basis);
        }
        if (refusal == null && price < cogs) {
            refusal = String.format(Locale.US, "The price %.2f is under cost (%.2f)", price, cogs);
        }
        out.put("changeAllowed", refusal == null);
        out.put("message", refusal);
        if (refusal == null) {
            price = money(price);
            out.put("updatedPrice", price);
            out.put("updatedUnitPrice", round(price / q.perQty, 4));
            out.put("updatedGPCogsCost", Pricing.gp(price, cogs));
            out.put("updatedGPCommCost", Pricing.gp(price, comm));
        }
        return out;
    }

    //# Orders

    private static Object searchOrders(Call c) {
        StandInServer srv = c.server;
        ObjectNode cust = srv.shipTo(c, c.var("st"));
        int type = c.qInt("ordertype", 3);
        List<ObjectNode> customers = new ArrayList<>();
        String only = c.q("searchst");
        if (type == 4 && c.qInt("arCustType", 1) == 2 || "-1".equals(only)) {
            for (ObjectNode st : srv.customersOf(c.user)) {
                if (srv.billTo(st) == srv.billTo(cust)) customers.add(st);
            }
        } else {
            customers.add(only != null ? srv.shipTo(c, only) : cust);
        }
        Long from = parseDate(c.q("stdt")), to = parseDate(c.q("edt"));
        long asOf = c.q("arAsOfDate") != null ? parseDate(c.q("arAsOfDate")) : now();
        String text = lower(c.q("searchtext")), item = lower(c.q("itemtext"));
        ArrayNode out = arr();
        for (ObjectNode rel : objects(srv.list("orders"))) {
            ObjectNode order = (ObjectNode) rel.get("order");
            String kind = s(rel, "_type");
            if (!customers.contains(srv.customer(s(order, "shipToCustomerId")))) continue;
            if (type == 0 && !kind.equals("bid") || type == 1 && !kind.equals("open")
                    || (type == 2 || type == 4) && !kind.equals("invoice")) continue;
            long date = order.path("orderDate").asLong();
            if (from != null && date < days(from) * 86_400_000L || to != null && date > (days(to) + 1) * 86_400_000L) continue;
            if (text != null && !matchesOrder(order, c.qInt("searchtype", 3), text)) continue;
            if (item != null && !matchesLine(srv, rel, c.qInt("itemtype", 3), item)) continue;
            ObjectNode v = copy(order);
            if (type == 4) {
                long shipped = order.path("shipDate").asLong(date);
                if (d(order, "balance") <= 0 || shipped > asOf) continue;
                v.put("arAge", AGES[age(shipped, asOf)]);
            }
            out.add(v);
        }
        return wrap("items", out);
    }

    private static String lower(String s) {
        return s == null ? null : s.toLowerCase(Locale.US);
    }

    /** Matches an order id or release id (0), customer PO (1), release number (2) or any (3). */
    private static boolean matchesOrder(JsonNode order, int field, String text) {
        String[] fields = {"orderReleaseId", "customerPo", "releaseNumber"};
        for (int k = 0; k < fields.length; k++) {
            if ((field == k || field == 3) && String.valueOf(s(order, fields[k])).toLowerCase(Locale.US).contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Lines by customer part number (0), catalogue number (1), description words (2) or product id (3). */
    private static boolean matchesLine(StandInServer srv, ObjectNode rel, int type, String text) {
        for (JsonNode line : rel.path("orderLines")) {
            ObjectNode p = srv.find("products", "productId", s(line, "productId"));
            String value = type == 0 ? s(line, "customerPartNumber") : type == 1 ? s(p, "catalogNumber")
                    : type == 2 ? s(line, "productDescription") : s(line, "productId");
            if (value != null && (type == 2 ? value.toLowerCase(Locale.US).contains(text) : value.equalsIgnoreCase(text))) {
                return true;
            }
        }
        return false;
    }

    /** The AR age of an invoice on a date, in AGES: Future, Current (to 30 days), Thirty, ... OneTwenty. */
    private static int age(long invoiced, long asOf) {
        long days = days(asOf) - days(invoiced);
        return days < 0 ? 0 : (int) Math.min(5, 1 + (Math.max(0, days - 1)) / 30);
    }

    private static ObjectNode release(Call c, String orderId, String releaseId) {
        for (ObjectNode rel : objects(c.server.list("orders"))) {
            JsonNode o = rel.path("order");
            if (orderId.equalsIgnoreCase(s(o, "orderId")) && releaseId.equalsIgnoreCase(s(o, "orderReleaseId"))) {
                c.server.shipTo(c, s(o, "shipToCustomerId"));
                return rel;
            }
        }
        throw new Fail(404, "No order " + orderId + " release " + releaseId);
    }

    /** Prices a line from the product data unless its price was overridden; comment lines stay. */
    static void priceLine(StandInServer srv, ObjectNode line, ObjectNode cust, boolean keepPrice) {
        ObjectNode p = srv.find("products", "productId", s(line, "productId"));
        if (p == null) {
            line.put("extendedPrice", 0.0);
            return;
        }
        if (!line.has("orderUom")) line.put("orderUom", s(p, "_salesUom"));
        if (!line.has("orderUomQty")) line.put("orderUomQty", uomQty(p, s(line, "orderUom")));
        double base = d(line, "orderQuantity") * Math.max(1, i(line, "orderUomQty"));
        Pricing.Quote q = Pricing.quote(p, cust, base);
        if (!keepPrice || !has(line, "unitPrice")) {
            line.put("unitPrice", q.unitPrice);
            line.put("priceOverride", false);
        }
        double unit = d(line, "unitPrice");
        line.put("productDescription", s(p, "description"));
        line.put("priceUom", q.uom);
        line.put("defaultUom", s(p, "_salesUom"));
        line.put("sellPackQty", p.path("packInfo").path("sellPackQty").asInt(1));
        if (p.path("_custPN").has(s(cust, "customerId"))) line.put("customerPartNumber", s(p.path("_custPN"), s(cust, "customerId")));
        line.put("extendedPrice", money(unit * base));
        line.put("cogsCost", q.cogs);
        line.put("commCost", q.comm);
        line.put("gpCogs", Pricing.gp(unit * q.perQty, q.cogs));
        line.put("gpComm", Pricing.gp(unit * q.perQty, q.comm));
        line.put("basisName", q.basis);
        line.put("formula", q.formula);
        line.put("basisNames", JSON.valueToTree(Pricing.BASES));
        if (!line.has("availType")) {
            Object[] avail = Pricing.availability(srv, p, base, s(cust, "shipBranch"), false);
            line.put("availType", (Integer) avail[0]);
            line.put("availComment", (String) avail[1]);
            line.put("availQuantity", Pricing.stock(p, s(cust, "shipBranch")));
            line.put("availUom", s(p.path("uomTable").path("uoms").path(0), "uom"));
        }
    }

    /** Fills an order's names and totals: lines, bill-to tax rate and the ship via's freight. */
    private static void header(StandInServer srv, ObjectNode rel, ObjectNode cust) {
        ObjectNode o = (ObjectNode) rel.get("order");
        ObjectNode billTo = srv.billTo(cust);
        o.put("shipToCustomerName", s(cust, "name"));
        o.put("billToCustomerId", s(billTo, "customerId"));
        o.put("billToCustomerName", s(billTo, "name"));
        if (!o.has("shipBranch")) o.put("shipBranch", s(cust, "shipBranch"));
        double subtotal = 0;
        for (JsonNode line : rel.path("orderLines")) {
            subtotal += d(line, "extendedPrice");
            // an unshipped release ships its whole quantity
            if (!"invoice".equals(s(rel, "_type"))) ((ObjectNode) line).put("shipQuantity", line.get("orderQuantity"));
        }
        ObjectNode via = srv.find("shipVias", "id", s(o, "shipVia"));
        double freight = via == null ? 0 : d(via, "_freight");
        o.put("subtotalAmount", money(subtotal));
        o.put("taxAmount", money(subtotal * d(billTo, "_taxRate")));
        o.put("freightAmount", freight);
        o.put("total", money(subtotal + d(o, "taxAmount") + freight + d(o, "handlingAmount") - d(o, "discountAmount")));
        String kind = s(rel, "_type");
        if (!o.has("balance")) o.put("balance", kind.equals("invoice") ? d(o, "total") : 0.0);
        boolean expired = kind.equals("bid") && days(now()) - days(o.path("orderDate").asLong()) > 30;
        o.put("expiredBid", expired);
        o.put("allowQuoteApproval", kind.equals("bid") && !expired);
        o.put("editNotAllowed", !kind.equals("open") && !kind.equals("bid"));
        o.put("updateOrderCompare", String.valueOf(i(o, "updateOrderCompare") + 1));
    }

    /**
     * Stores an order submittal as a new order (or bid, for a "B" status), priced from the product
     * data; an overridden price stands only for users who may change prices.
     */
    private static Object submit(Call c) throws IOException {
        StandInServer srv = c.server;
        ObjectNode cust = srv.shipTo(c, c.var("st"));
        ObjectNode sub = c.json();
        if (srv.setting(c.user, "disableOrderSubmit").asBoolean()) throw new Fail(403, "Order submittal is turned off for this user");
        ObjectNode rel = newRelease(c, cust, sub);
        ObjectNode o = (ObjectNode) rel.get("order");
        String rule = srv.setting(c.user, "poRelRequired").asText();
        if ((rule.equals("P") || rule.equals("B")) && isBlank(s(sub, "customerPo"))) throw new Fail(400, "A customer PO is required");
        if ((rule.equals("R") || rule.equals("B")) && isBlank(s(sub, "releaseNumber"))) throw new Fail(400, "A release number is required");
        String status = s(sub, "orderStatus");
        boolean known = status == null;
        for (JsonNode valid : srv.setting(c.user, "validStatuses")) {
            known |= valid.asText().equalsIgnoreCase(status) || valid.asText().startsWith(status + "-");
        }
        if (!known) throw new Fail(400, "Unknown order status " + status);
        if (s(sub, "shipVia") != null && srv.find("shipVias", "id", s(sub, "shipVia")) == null) {
            throw new Fail(400, "Unknown ship via " + s(sub, "shipVia"));
        }
        int number = 100100;
        for (ObjectNode other : objects(srv.list("orders"))) {
            number = Math.max(number, Integer.parseInt(s(other.path("order"), "orderId").replaceAll("\\D", "")));
        }
        String id = "S" + (number + 1);
        o.put("orderId", id);
        o.put("orderReleaseId", id + ".001");
        o.put("orderStatus", status);
        o.put("orderDate", now());
        o.put("_bidFollowupDate", sub.get("bidFollowupDate"));
        o.put("_bidFollowupNotes", s(sub, "bidFollowupNotes"));
        rel.put("_type", status != null && status.startsWith("B") ? "bid" : "open");
        header(srv, rel, cust);
        srv.list("orders").add(rel);
        ObjectNode conf = obj();
        conf.put("orderId", id);
        conf.put("orderReleaseId", id + ".001");
        conf.put("orderType", s(rel, "_type").equals("bid") ? "Bid" : "Order");
        return conf;
    }

    /** A release from an order submittal's header and priced lines. */
    private static ObjectNode newRelease(Call c, ObjectNode cust, ObjectNode sub) {
        StandInServer srv = c.server;
        ObjectNode rel = obj();
        ObjectNode o = rel.putObject("order");
        o.put("shipToCustomerId", s(cust, "customerId"));
        o.put("shipBranch", s(sub, "shipBranch") != null ? s(sub, "shipBranch") : s(cust, "shipBranch"));
        o.put("salesBranch", s(sub, "homeBranch") != null ? s(sub, "homeBranch") : s(cust, "shipBranch"));
        o.put("writer", s(c.user.path("erp"), "username"));
        String name = (emptyIfNull(s(sub, "orderByFirstName")) + " " + emptyIfNull(s(sub, "orderByLastName"))).trim();
        o.put("orderedBy", s(sub, "orderByOverride") != null ? s(sub, "orderByOverride") : name);
        for (String[] f : new String[][]{{"shipVia", "shipVia"}, {"customerPo", "customerPo"}, {"releaseNumber", "releaseNumber"},
                {"shipInstr", "shippingInstructions"}, {"internalNotes", "internalNotes"}}) {
            o.put(f[1], s(sub, f[0]));
        }
        o.put("requestedDate", sub.get("requiredDate"));
        o.putArray("shipments");
        o.put("_shippingAddress", sub.get("shippingAddress"));
        boolean mayOverride = srv.setting(c.user, "priceChangeAllowed").asBoolean();
        ArrayNode lines = rel.putArray("orderLines");
        int priced = 0;
        for (JsonNode in : sub.path("orderLines")) {
            ObjectNode line = lines.addObject();
            for (String f : new String[]{"lineItemId", "parentLineItemId", "productId", "productDescription", "orderQuantity",
                    "orderUom", "orderUomQty", "productComment", "thumbnailURL", "unitPrice"}) {
                if (has(in, f)) line.put(f, in.get(f));
            }
            if (isBlank(s(line, "lineItemId"))) line.put("lineItemId", String.valueOf(lines.size()));
            boolean stocked = srv.find("products", "productId", s(in, "productId")) != null;
            if (stocked && d(in, "orderQuantity") <= 0) throw new Fail(400, "Line " + s(line, "lineItemId") + " has no quantity");
            if (stocked) priced++;
            line.put("priceOverride", mayOverride && b(in, "priceOverride"));
            priceLine(srv, line, cust, b(line, "priceOverride"));
        }
        if (priced == 0) throw new Fail(400, "The order has no items");
        return rel;
    }

    /**
     * Applies an edited release: line overrides (quantity, price, basis and formula, comment,
     * delete) and new lines, or the header overrides, where a bid with a non-bid status becomes an
     * order. A release changed since it was read is refused with 409.
     */
    private static Object update(Call c, boolean lines) throws IOException {
        StandInServer srv = c.server;
        ObjectNode rel = release(c, c.var("o"), c.var("r"));
        ObjectNode o = (ObjectNode) rel.get("order");
        ObjectNode draft = c.json();
        if (b(o, "editNotAllowed")) throw new Fail(409, "Order " + s(o, "orderId") + " can no longer be changed");
        String seen = s(draft.path("order"), "updateOrderCompare");
        if (seen != null && !seen.equals(s(o, "updateOrderCompare"))) {
            throw new Fail(409, "Order " + s(o, "orderId") + " was changed by someone else: review it and try again");
        }
        ObjectNode cust = srv.customer(s(o, "shipToCustomerId"));
        boolean mayOverride = srv.setting(c.user, "priceChangeAllowed").asBoolean();
        if (lines) {
            ArrayNode stored = (ArrayNode) rel.get("orderLines");
            int next = stored.size();
            for (ObjectNode line : objects(stored)) next = Math.max(next, line.path("lineItemId").asInt());
            for (JsonNode in : draft.path("orderLines")) {
                JsonNode ov = in.path("lineOverrides");
                ObjectNode line = null;
                for (ObjectNode old : objects(stored)) {
                    if (s(old, "lineItemId").equals(s(in, "lineItemId"))) line = old;
                }
                if ("N".equals(s(in, "lineItemId")) || line == null && s(in, "lineItemId") == null) {
                    line = stored.addObject();
                    line.put("lineItemId", String.valueOf(++next));
                    for (String f : new String[]{"productId", "productDescription", "orderQuantity", "orderUom", "orderUomQty", "productComment"}) {
                        if (has(in, f)) line.put(f, in.get(f));
                    }
                } else if (line == null) {
                    throw new Fail(404, "Order " + s(o, "orderId") + " has no line " + s(in, "lineItemId"));
                }
                if (b(ov, "deleteProduct")) {
                    remove(stored, line);
                    continue;
                }
                if (i(ov, "quantity") > 0) line.put("orderQuantity", i(ov, "quantity"));
                if (has(ov, "productComment")) line.put("productComment", s(ov, "productComment"));
                if (b(ov, "clearPrice")) line.put("priceOverride", false);
                ObjectNode p = srv.find("products", "productId", s(line, "productId"));
                if (mayOverride && p != null && has(ov, "price")) {
                    line.put("unitPrice", d(ov, "price"));
                    line.put("priceOverride", true);
                } else if (mayOverride && p != null && has(ov, "formula")) {
                    String basis = has(ov, "basisName") ? s(ov, "basisName") : "Sell";
                    double price = Pricing.formula(Pricing.basisValue(p, basis, d(line, "orderQuantity")), s(ov, "formula"));
                    if (Double.isNaN(price)) throw new Fail(400, "The pricing formula " + s(ov, "formula") + " can't be used");
                    line.put("unitPrice", round(price / Math.max(1, i(p, "_pricePerQty")), 4));
                    line.put("priceOverride", true);
                }
                line.remove("availType");
                priceLine(srv, line, cust, b(line, "priceOverride"));
            }
        }
        // both updates carry the header's overrides (the line update only those that changed)
        JsonNode ov = draft.path("order").path("orderOverrides");
        for (String[] f : new String[][]{{"customerPo", "customerPo"}, {"releaseNumber", "releaseNumber"}, {"shipVia", "shipVia"},
                {"orderStatus", "orderStatus"}, {"shippingInstructions", "shippingInstructions"}, {"internalNotes", "internalNotes"},
                {"requiredDate", "requestedDate"}}) {
            if (has(ov, f[0])) o.put(f[1], ov.get(f[0]));
        }
        String status = s(o, "orderStatus");
        // a header update of a bid is the customer's approval of the quote; a non-bid status also
        // makes an order of it
        if ("bid".equals(s(rel, "_type")) && (!lines || status != null && !status.startsWith("B"))) {
            if (!b(o, "allowQuoteApproval")) throw new Fail(409, "Bid " + s(o, "orderId") + " has expired");
            if (status == null || status.startsWith("B")) {
                for (JsonNode valid : srv.setting(c.user, "validStatuses")) {
                    if (!valid.asText().startsWith("B")) {
                        o.put("orderStatus", valid.asText());
                        break;
                    }
                }
            }
            rel.put("_type", "open");
            o.put("orderDate", now());
        }
        header(srv, rel, cust);
        return rel;
    }

    private static ObjectNode releaseById(Call c, String id) {
        for (ObjectNode rel : objects(c.server.list("orders"))) {
            JsonNode o = rel.path("order");
            if (id.equalsIgnoreCase(s(o, "orderReleaseId")) || id.equalsIgnoreCase(s(o, "orderId"))) {
                return release(c, s(o, "orderId"), s(o, "orderReleaseId"));
            }
        }
        throw new Fail(404, "No order " + id);
    }

    private static Object email(Call c) throws IOException {
        if (!c.server.setting(c.user, "emailAllowed").asBoolean()) throw new Fail(403, "Emailing orders is turned off for this user");
        ObjectNode rel = releaseById(c, c.var("id"));
        ObjectNode msg = c.json();
        String to = String.valueOf(s(msg, "emailAddress"));
        for (String address : to.split("[,;]")) {
            if (!address.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "Not a valid email address: " + address.trim());
        }
        msg.put("subject", "Order " + s(rel.path("order"), "orderReleaseId"));
        c.server.list("outbox").add(msg);
        return null;
    }

    private static Object print(Call c) {
        ObjectNode rel = releaseById(c, c.var("id"));
        String printer = c.q("printer"), location = c.q("printerlocation");
        if (printer == null) throw new Fail(400, "No printer is chosen: choose one in Settings");
        ObjectNode p = c.server.find("printers", "id", printer);
        if (p == null || location != null && !location.equals(s(p, "_location"))) throw new Fail(404, "No printer " + printer);
        ObjectNode job = obj();
        job.put("printer", printer);
        job.put("orderReleaseId", s(rel.path("order"), "orderReleaseId"));
        c.server.list("printJobs").add(job);
        return null;
    }

    //# Approvals: a user under order approval asks for approval instead of submitting

    private static ObjectNode approvals(Call c) {
        ArrayNode out = arr();
        for (ObjectNode a : objects(c.server.list("approvals"))) {
            if (s(c.user, "_id").equals(s(a, "_user"))) {
                ObjectNode v = out.addObject();
                for (String f : new String[]{"approvalId", "date", "time", "denyReason"}) v.put(f, a.get(f));
            }
        }
        return wrap("approvals", out);
    }

    private static ObjectNode approval(Call c) {
        ObjectNode a = c.server.find("approvals", "approvalId", c.var("id"));
        if (a == null || !s(c.user, "_id").equals(s(a, "_user"))) throw new Fail(404, "No approval " + c.var("id"));
        return a;
    }

    private static ObjectNode approvalRequest(ObjectNode a) {
        ObjectNode out = obj();
        out.put("approvalId", s(a, "approvalId"));
        out.put("products", a.get("products"));
        return out;
    }

    private static Object requestApproval(Call c) throws IOException {
        StandInServer srv = c.server;
        if (!srv.setting(c.user, "useOrderApproval").asBoolean()) throw new Fail(403, "Orders of this user need no approval");
        JsonNode sub = c.json().path("order");
        if (!sub.isObject()) throw new Fail(400, "An order to approve is required");
        ObjectNode cust = srv.shipTo(c, s(sub, "customerId") != null ? s(sub, "customerId") : s(srv.customersOf(c.user).get(0), "customerId"));
        ObjectNode rel = newRelease(c, cust, (ObjectNode) sub);
        ObjectNode a = obj();
        a.put("approvalId", srv.nextId("AP"));
        a.put("date", now());
        a.put("time", new SimpleDateFormat("h:mm a", Locale.US).format(new Date()));
        a.putNull("denyReason");
        a.put("_user", s(c.user, "_id"));
        a.put("_order", rel);
        ArrayNode products = a.putArray("products");
        for (JsonNode line : rel.path("orderLines")) {
            if (srv.find("products", "productId", s(line, "productId")) == null) continue;
            ObjectNode item = products.addObject();
            item.put("productId", s(line, "productId"));
            item.put("description", s(line, "productDescription"));
            item.put("url", s(line, "thumbnailURL"));
            item.put("quantity", i(line, "orderQuantity"));
            item.put("uom", s(line, "orderUom"));
            item.put("uomQty", i(line, "orderUomQty"));
            item.put("price", d(line, "extendedPrice"));
        }
        srv.list("approvals").add(a);
        return approvalRequest(a);
    }

    //# AR

    /**
     * Open balances by age on a date, for a ship-to (customerType 1) or its whole bill-to account
     * (2), with open orders and the bill-to's credit.
     */
    private static Object arSummary(Call c) {
        StandInServer srv = c.server;
        ObjectNode cust = srv.shipTo(c, c.var("st"));
        boolean billTo = c.qInt("customerType", 1) == 2;
        long asOf = c.q("asOfDate") != null ? parseDate(c.q("asOfDate")) : now();
        double[] aged = new double[AGES.length];
        double open = 0;
        for (ObjectNode rel : objects(srv.list("orders"))) {
            JsonNode o = rel.path("order");
            ObjectNode st = srv.customer(s(o, "shipToCustomerId"));
            if (billTo ? srv.billTo(st) != srv.billTo(cust) : st != cust) continue;
            if ("invoice".equals(s(rel, "_type")) && o.path("shipDate").asLong() <= asOf) {
                aged[age(o.path("shipDate").asLong(), asOf)] += d(o, "balance");
            } else if ("open".equals(s(rel, "_type"))) {
                open += d(o, "total");
            }
        }
        ObjectNode sum = obj();
        double total = 0;
        for (int k = 0; k < AGES.length; k++) {
            sum.put(Character.toLowerCase(AGES[k].charAt(0)) + AGES[k].substring(1), money(aged[k]));
            total += aged[k];
        }
        sum.put("balance", money(total));
        sum.put("openOrderTotal", money(open));
        ObjectNode account = srv.billTo(cust);
        sum.put("creditLimit", d(account, "_creditLimit"));
        sum.put("availableCredit", money(d(account, "_creditLimit") - total - open));
        return sum;
    }
}
