/*
 * Keeps the state of one order edit in a single parcelable State. setOrderRelease resets it and
 * seeds each line's overrides from the line. The add methods create a new line with id "N" that
 * the items page collects through the one-shot getters, and removeLine records deletions.
 * createOverrides, applyOverrides and discardChanges run a header edit, and saveState and
 * restoreState carry the whole State across activity recreation under one Bundle key.
 */
package com.welviro.oetouch.ui.orderedit;

import android.os.Bundle;
import android.os.Parcelable;

import com.welviro.oetouch.model.Order;
import com.welviro.oetouch.model.OrderLine;
import com.welviro.oetouch.model.OrderLineOverrides;
import com.welviro.oetouch.model.OrderOverrides;
import com.welviro.oetouch.model.OrderRelease;
import com.welviro.oetouch.model.ProductUOMTable;
import com.welviro.sdk.util.JsonParcelable;

import org.codehaus.jackson.annotate.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of one order edit, shared by the pages of OrderEditActivity: the release being
 * edited (each line carrying its overrides, starting at the line's own values), the lines removed
 * from it, the header overrides being edited, and a line just added that the items page still has
 * to show and send.
 */
public class OrderEditController {

    /**
     * Everything the controller holds, parcelled as one value in the activity's saved state.
     */
    public static class State extends JsonParcelable {
        /**
         * Creator built by JsonParcelable for State; it is JSON-ignored so it is not written as a
         * field.
         */
        @JsonIgnore
        public static final Parcelable.Creator<State> CREATOR = JsonParcelable.creatorFor(State.class);

        private OrderRelease release;
        private List<OrderLine> removedLines = new ArrayList<>();
        private OrderOverrides editedOverrides;
        /**
         * pendingLine and focusLine point at the same new line, and each getter clears only its
         * own field.
         */
        private OrderLine pendingLine;
        private OrderLine focusLine;
    }

    /**
     * Never null: restoreState only replaces it with a non-null saved State.
     */
    private State state = new State();

    public OrderRelease getOrderRelease() {
        return state.release;
    }

    public Order getOrder() {
        return state.release != null ? state.release.getOrder() : null;
    }

    /**
     * Replaces the release, as the server now has it: removed lines and edits in progress are
     * dropped, and each line gets overrides equal to its own values.
     */
    public void setOrderRelease(OrderRelease release) {
        // A fresh State drops removed lines, pending lines and any header edit before the new
        // release is stored, even when the release is null.
        state = new State();
        state.release = release;
        if (release == null) {
            return;
        }
        if (release.getOrderLines() == null) {
            // A missing line list becomes an empty one, so later code can iterate without null
            // checks.
            release.setOrderLines(new ArrayList<OrderLine>());
        }
        for (OrderLine line : release.getOrderLines()) {
            // Overrides are overwritten with the line's current values, discarding whatever
            // overrides the line came with.
            line.setLineOverrides(overridesOf(line));
        }
    }

    private static OrderLineOverrides overridesOf(OrderLine line) {
        OrderLineOverrides overrides = new OrderLineOverrides();
        overrides.setLineItemId(line.getLineItemId());
        // The quantity is cast to int, so a fractional order quantity is truncated, e.g. 2.5
        // becomes 2.
        overrides.setQuantity((int) line.getOrderQuantity());
        overrides.setPrice(line.getUnitPrice());
        // comment lines hold their text in the description
        overrides.setProductComment(line.isOrderCommentLine() ? line.getProductDescription()
                : line.getProductComment());
        overrides.setBasisName(line.getBasisName());
        overrides.setFormula(line.getFormula());
        overrides.setGpCogs(line.getGpCogs());
        overrides.setGpComm(line.getGpComm());
        return overrides;
    }

    // region lines

    /**
     * A new line ("N") for the product, waiting to be shown and sent by the items page.
     */
    public void addProductLine(String productId, String description, String imageUrl, int quantity,
                               ProductUOMTable.UOM uom) {
        OrderLine line = new OrderLine();
        line.setProductId(productId);
        line.setProductDescription(description);
        line.setThumbnailURL(imageUrl);
        line.setOrderQuantity(quantity);
        if (uom != null) {
            line.setOrderUom(uom.getUom());
            // A UOM without a quantity counts as 1; with a null uom neither field is set.
            line.setOrderUomQty(uom.getQuantity() != null ? uom.getQuantity() : 1);
        }
        addNewLine(line);
    }

    /**
     * A new order comment line ("C") holding the text.
     */
    public void addComment(String text) {
        OrderLine line = new OrderLine();
        // The text goes into the description, which overridesOf copies into the product comment
        // when the line reports itself as a comment line.
        line.setProductId("C");
        line.setProductDescription(text);
        addNewLine(line);
    }

    private void addNewLine(OrderLine line) {
        // Every added line gets the id "N" before its overrides are built, so the overrides carry
        // that id too.
        line.setLineItemId("N");
        line.setLineOverrides(overridesOf(line));
        // A second add before the getters run replaces the earlier line, which is then never
        // handed out.
        state.pendingLine = line;
        state.focusLine = line;
    }

    /**
     * The new line to add to the list, handed out once.
     */
    public OrderLine getPendingLine() {
        OrderLine line = state.pendingLine;
        // Cleared on read: a second call returns null until another line is added.
        state.pendingLine = null;
        return line;
    }

    /**
     * The new line to send, handed out once.
     */
    public OrderLine getFocusLine() {
        OrderLine line = state.focusLine;
        state.focusLine = null;
        return line;
    }

    /**
     * Keeps a line taken out of the release, so the next update deletes it.
     */
    public void removeLine(OrderLine line) {
        state.removedLines.add(line);
    }

    public List<OrderLine> getRemovedLines() {
        return state.removedLines;
    }

    // endregion

    // region header

    /**
     * Starts a header edit from the applied overrides, else the order's own values. An edit in
     * progress is kept, as the header page is built again when the note page closes.
     */
    public OrderOverrides createOverrides() {
        // Calls after the first return the same object until applyOverrides or discardChanges
        // clears it.
        if (state.editedOverrides != null) {
            return state.editedOverrides;
        }
        // Precondition: a release with an order has been set; otherwise order is null here and the
        // next line throws.
        Order order = getOrder();
        OrderOverrides applied = order.getOrderOverrides();
        if (applied == null) {
            applied = new OrderOverrides();
        }
        OrderOverrides edited = new OrderOverrides();
        // Each field takes the applied override when it is non-null, else the order's value, e.g.
        // an applied PO of null and an order PO of "A1" gives "A1".
        edited.setCustomerPo(firstSet(applied.getCustomerPo(), order.getCustomerPo()));
        edited.setReleaseNumber(firstSet(applied.getReleaseNumber(), order.getReleaseNumber()));
        edited.setRequiredDate(firstSet(applied.getRequiredDate(), order.getRequestedDate()));
        edited.setShipVia(firstSet(applied.getShipVia(), order.getShipVia()));
        edited.setOrderStatus(firstSet(applied.getOrderStatus(), order.getOrderStatus()));
        edited.setShippingInstructions(firstSet(applied.getShippingInstructions(), order.getShippingInstructions()));
        edited.setInternalNotes(firstSet(applied.getInternalNotes(), order.getInternalNotes()));
        state.editedOverrides = edited;
        return edited;
    }

    private static <T> T firstSet(T value, T fallback) {
        return value != null ? value : fallback;
    }

    public OrderOverrides getEditedOverrides() {
        return state.editedOverrides;
    }

    /**
     * The header edit becomes the order's overrides, which the next update sends.
     */
    public void applyOverrides() {
        if (state.editedOverrides != null) {
            getOrder().setOrderOverrides(state.editedOverrides);
            // Applying clears the edit, so the next createOverrides builds from the values just
            // applied.
            state.editedOverrides = null;
        }
    }

    public void discardChanges() {
        state.editedOverrides = null;
    }

    // endregion

    public void saveState(Bundle outState) {
        outState.putParcelable("order_edit_state", state);
    }

    public void restoreState(Bundle savedInstanceState) {
        State saved = savedInstanceState.getParcelable("order_edit_state");
        if (saved != null) {
            state = saved;
        }
    }
}
