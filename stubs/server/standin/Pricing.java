/*
 * STAND-IN for the platform and account servers, not the real services: prices, costs and
 * availability worked out from the product data for a ship-to, a quantity and a branch.
 */
package standin;

import static standin.StandInServer.*;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A product has three pricing bases per price UOM: "List" (_list), "Sell" (_price, or the
 * quantity break the quantity reaches) and "Cost" (_cogs). A ship-to prices on one basis through
 * a formula ("*0.95", "-10%", "+25%", "+1.50"); without one it pays the Sell price.
 */
final class Pricing {

    static final String[] BASES = {"List", "Sell", "Cost"};
    private static final Pattern FORMULA = Pattern.compile("\\s*([*xX/+-])?\\s*(\\d+(?:\\.\\d+)?)\\s*(%)?\\s*");

    private Pricing() {
    }

    /** One product's price for a ship-to at a quantity (in base units). */
    static final class Quote {
        String basis, formula, uom;
        int perQty;
        double price, unitPrice, list, cogs, comm;

        double cogsGP() {
            return gp(price, cogs);
        }

        double commGP() {
            return gp(price, comm);
        }
    }

    static Quote quote(ObjectNode p, ObjectNode cust, double baseQty) {
        Quote q = new Quote();
        q.basis = cust != null && cust.has("_basis") ? s(cust, "_basis") : "Sell";
        q.formula = cust != null && cust.has("_formula") ? s(cust, "_formula") : "*1";
        q.perQty = Math.max(1, i(p, "_pricePerQty"));
        q.uom = s(p, "_priceUom");
        q.list = d(p, "_list");
        q.cogs = d(p, "_cogs");
        q.comm = d(p, "_comm");
        q.price = money(formula(basisValue(p, q.basis, baseQty), q.formula));
        q.unitPrice = round(q.price / q.perQty, 4);
        return q;
    }

    /** The value of a basis per price UOM at a quantity; NaN for an unknown basis. */
    static double basisValue(ObjectNode p, String basis, double baseQty) {
        switch (basis) {
            case "List":
                return d(p, "_list");
            case "Cost":
                return d(p, "_cogs");
            case "Sell":
                double price = d(p, "_price");
                for (JsonNode brk : p.path("_breaks")) {
                    if (baseQty >= brk.get(0).asDouble()) price = brk.get(1).asDouble();
                }
                return price;
            default:
                return Double.NaN;
        }
    }

    /** Applies a pricing formula to a value; NaN when the formula can't be read. */
    static double formula(double value, String formula) {
        Matcher m = FORMULA.matcher(formula == null ? "" : formula);
        if (!m.matches()) return Double.NaN;
        double n = Double.parseDouble(m.group(2));
        String op = m.group(1) == null ? "*" : m.group(1);
        boolean pct = m.group(3) != null;
        switch (op) {
            case "/":
                return n == 0 ? Double.NaN : value / n;
            case "+":
                return pct ? value * (1 + n / 100) : value + n;
            case "-":
                return pct ? value * (1 - n / 100) : value - n;
            default:
                return pct ? value * n / 100 : value * n;
        }
    }

    static double gp(double price, double cost) {
        return price == 0 ? 0 : round((price - cost) / price * 100, 1);
    }

    static ObjectNode priceNode(Quote q) {
        ObjectNode o = obj();
        o.put("price", q.price);
        o.put("unitPrice", q.unitPrice);
        o.put("uom", q.uom);
        o.put("pricePerQty", q.perQty);
        o.put("listPrice", q.list);
        return o;
    }

    static ObjectNode costNode(Quote q) {
        ObjectNode o = obj();
        o.put("cogs", q.cogs);
        o.put("comm", q.comm);
        o.put("cogsGP", q.cogsGP());
        o.put("commGP", q.commGP());
        return o;
    }

    /** The quantity breaks as the ship-to pays them. */
    static ArrayNode breaks(ObjectNode p, ObjectNode cust) {
        ArrayNode out = arr();
        for (JsonNode brk : p.path("_breaks")) {
            Quote q = quote(p, cust, brk.get(0).asDouble());
            ObjectNode o = out.addObject();
            o.put("breakPoint", brk.get(0).asInt() + "+");
            o.put("price", q.price);
            o.put("priceUom", q.uom);
            o.put("extPrice", money(q.unitPrice * brk.get(0).asDouble()));
        }
        return out;
    }

    //# Availability

    static int stock(ObjectNode p, String branch) {
        return p.path("_stock").path(String.valueOf(branch)).asInt();
    }

    static String branchName(StandInServer srv, String id) {
        ObjectNode b = srv.find("branches", "id", id);
        return b == null ? "branch " + id : s(b, "name");
    }

    /**
     * Availability of a quantity at a branch as {type, comment}: 1 in stock, 2 part in stock, 3
     * from another branch (when expediting) or special order, 4 out of stock.
     */
    static Object[] availability(StandInServer srv, ObjectNode p, double baseQty, String branch, boolean expedite) {
        String lowest = s(p.path("uomTable").path("uoms").path(0), "uom");
        if (b(p, "_nonstock")) return new Object[]{3, "Special order item: ships in about 10 days"};
        int stock = stock(p, branch);
        if (stock >= baseQty) return new Object[]{1, "In stock at " + branchName(srv, branch)};
        if (expedite) {
            for (ObjectNode other : objects(srv.list("branches"))) {
                if (stock(p, s(other, "id")) >= baseQty) return new Object[]{3, "Ships from " + s(other, "name")};
            }
        }
        if (stock > 0) return new Object[]{2, "Only " + stock + " " + lowest + " in stock at " + branchName(srv, branch)};
        String when = p.has("_restockDate")
                ? ", expected " + new SimpleDateFormat("MMM d", Locale.US).format(new Date(p.get("_restockDate").asLong())) : "";
        return new Object[]{4, "Out of stock at " + branchName(srv, branch) + when};
    }
}
