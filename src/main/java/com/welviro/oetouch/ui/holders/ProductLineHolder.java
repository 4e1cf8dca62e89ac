/*
 * Shared row logic for product and order-line rows: image, description, unit and extended price,
 * availability, ship availability, quantity and customer part number. Subclasses set labels, price
 * mode and which optional views show, and then call the protected bind helpers. The optional
 * outlets are null-checked, but the bind helpers use the image, price and availability views
 * without checks. The hide-pricing setting is read once in the constructor and is not read again
 * here.
 */
package com.welviro.oetouch.ui.holders;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.SettingsManager;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.model.ProductAvailability;
import com.welviro.oetouch.ui.views.AddToCartIcon;
import com.welviro.oetouch.util.DateFormatter;
import com.welviro.oetouch.util.ProductTextFormatter;
import com.welviro.oetouch.util.images.ImageLoader;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;

import java.util.Date;

public class ProductLineHolder extends BaseRowHolder {

    /**
     * Chooses which price views setPriceMode shows: UnitPrice shows only priceView, ExtendedPrice
     * only extPriceView, and Both shows both.
     */
    public enum PriceMode {
        UnitPrice,
        ExtendedPrice,
        Both
    }

    @UIOutlet(R.id.prod_img_view)
    protected ImageView imageView;

    @UIOutlet(R.id.prod_desc_view)
    protected TextView descView;

    @UIOutlet(R.id.prod_price_view)
    protected TextView priceView;

    @UIOutlet(value = R.id.ext_price_view, required = false)
    protected TextView extPriceView;

    @UIOutlet(R.id.prod_avail_view)
    protected TextView availView;

    @UIOutlet(value = R.id.ship_avail_view, required = false)
    protected TextView shipAvailView;

    @UIOutlet(value = R.id.qty_view, required = false)
    protected TextView qtyView;

    @UIOutlet(value = R.id.add_to_cart_button, required = false)
    protected View addToCartView;

    @UIOutlet(value = R.id.cust_po_view, required = false)
    protected TextView customerPartNumberView;

    /**
     * Taken from the row view and used for colors, resources and the formatter calls.
     */
    protected Context context;
    protected PriceMode priceMode;
    /**
     * Read once at construction; this holder never re-reads it, so it keeps the value it had when
     * created.
     */
    protected boolean pricesHidden;
    /**
     * Format resources that wrap formatted text. Subclasses may swap the availability and long
     * price labels, as OrderLineHolder does.
     */
    protected int availLabelRes;
    protected int longPriceLabelRes;
    protected int extPriceLabelRes;
    protected ImageLoader imageLoader;
    protected int imageSizePx;

    public ProductLineHolder(View convertView, ImageLoader imageLoader, int imageSizePx) {
        super(convertView);
        this.imageLoader = imageLoader;
        this.imageSizePx = imageSizePx;
        this.context = convertView.getContext();
        priceMode = PriceMode.UnitPrice;
        availLabelRes = R.string.full_avail_label;
        longPriceLabelRes = R.string.long_price_label;
        extPriceLabelRes = R.string.ext_price_label;
        pricesHidden = SettingsManager.loadSettings(convertView.getContext()).isHidePricing();

        // Only an ImageButton add-to-cart view gets its icon adjusted; any other view type is left
        // as laid out.
        if (addToCartView instanceof ImageButton) {
            AddToCartIcon.fixIcon(convertView.getContext(), (ImageButton) addToCartView);
        }
    }

    public void setAvailLabelRes(int availLabelRes) {
        this.availLabelRes = availLabelRes;
    }

    public void setLongPriceLabelRes(int longPriceLabelRes) {
        this.longPriceLabelRes = longPriceLabelRes;
    }

    public void setQtyVisible(boolean visible) {
        if (null != qtyView) {
            qtyView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setShipAvailVisible(boolean visible) {
        if (null != shipAvailView) {
            shipAvailView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setAddToCartVisible(boolean visible) {
        if (null != addToCartView) {
            addToCartView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setAvailVisible(boolean visible) {
        if (null != availView) {
            availView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Delegates to the shared ImageLoader with this holder's target size.
     */
    protected void loadImage(String url) {
        imageLoader.loadImage(url, imageView, imageSizePx);
    }

    /**
     * ProductTextFormatter.isAvailableQty picks the color. The -1 that bindAvail passes for
     * missing data goes through the same check.
     */
    private void applyAvailColor(int availCount) {
        int colorId = ProductTextFormatter.isAvailableQty(availCount) ?
                R.color.app_avail : R.color.app_not_avail;
        int color = UIUtils.getColor(context, colorId);
        availView.setTextColor(color);
    }

    public void setPriceMode(PriceMode priceMode) {
        this.priceMode = priceMode;

        // The defaults cover UnitPrice: price shown, extended price hidden. The switch only
        // changes the other two modes.
        int extPriceVis = View.GONE;
        int priceVis = View.VISIBLE;

        switch (priceMode) {
            case ExtendedPrice:
                priceVis = View.GONE;
                extPriceVis = View.VISIBLE;
                break;
            case Both:
                extPriceVis = View.VISIBLE;
                break;
        }

        if (null != priceView) {
            priceView.setVisibility(priceVis);
        }

        if (null != extPriceView) {
            extPriceView.setVisibility(extPriceVis);
        }
    }

    protected void setDescription(String description) {
        if (null != descView) {
            descView.setText(description);
        }
    }

    protected void bindPrice(Product product) {
        if (pricesHidden) {
            // With prices hidden the label resource is shown without calling the formatter.
            // Otherwise the formatter gets the same label to fall back on.
            priceView.setText(R.string.hidden_price_label);
        } else {
            CharSequence price = ProductTextFormatter.priceText(product, context, longPriceLabelRes, R.string.hidden_price_label);
            priceView.setText(price);
        }
    }

    protected void bindShipAvail(Product product) {

        if (null == shipAvailView) {
            return;
        }

        String id = product.getProductId();
        if (id.equals("452")) {

        }


        String text = ProductTextFormatter.shipText(product);
        // Empty or null text hides the view, so a recycled row doesn't keep another product's ship
        // text.
        if (StringUtils.isNullOrEmpty(text)) {
            shipAvailView.setVisibility(View.GONE);
        } else {
            shipAvailView.setVisibility(View.VISIBLE);
            shipAvailView.setText(text);
        }
    }

    public void bindQuantity(int quantity, String uom) {
        if (null != qtyView) {
            Resources res = qtyView.getResources();
            // Formats order_qty_label with the quantity and the unit, e.g. 5 and "EA". Nothing
            // happens when the layout has no quantity view.
            String formatted = res.getString(R.string.order_qty_label, quantity, uom);
            qtyView.setText(formatted);
        }
    }

    protected void bindUnitPrice(Double unitPrice, String uom) {
        if (pricesHidden) {
            priceView.setText(R.string.hidden_price_label);
        } else {
            CharSequence price = ProductTextFormatter.getUnitPriceText(unitPrice, uom, context, longPriceLabelRes, R.string.hidden_price_label);
            priceView.setText(price);
        }
    }

    protected void bindExtPrice(Double extendedPrice) {
        if (null != extPriceView) {
            // Resets both price views to the mode's default visibility first, because the branches
            // below may hide the extended view on a recycled row.
            setPriceMode(priceMode);
            // A null or zero extended price counts as no price. With pricing hidden, Both mode
            // hides the view; the other modes show the hidden label in it.
            if (null != extendedPrice && extendedPrice != 0) {
                if (pricesHidden) {
                    if (priceMode == PriceMode.Both) {
                        extPriceView.setVisibility(View.GONE);
                    } else {
                        extPriceView.setText(R.string.hidden_price_label);
                    }
                } else {
                    Resources res = context.getResources();
                    String formattedPrice = res.getString(extPriceLabelRes, DateFormatter.formatCurrency(extendedPrice));
                    extPriceView.setText(formattedPrice);
                }
            } else {
                // With no extended price, Both mode removes the view, while the single-price modes
                // keep it visible with the hidden label.
                if (priceMode == PriceMode.Both) {
                    extPriceView.setVisibility(View.GONE);
                }
                extPriceView.setText(R.string.hidden_price_label);
            }
        }
    }

    /**
     * The text is wrapped in availLabelRes unless the formatter marks the product as unlabeled,
     * and empty text hides the view. The color step runs either way, with -1 when the product or
     * its availability is missing.
     */
    protected void bindAvail(Product product) {
        Resources res = availView.getResources();
        String avail;

        if (ProductTextFormatter.isUnlabeledAvail(product)) {
            avail = ProductTextFormatter.availabilityText(product, context);
        } else {
            avail = ProductTextFormatter.availabilityText(product, context);
            if (StringUtils.isNullOrEmpty(avail)) {
                avail = null;
            } else {
                avail = res.getString(availLabelRes, avail);
            }
        }

        if (StringUtils.isNullOrEmpty(avail)) {
            availView.setVisibility(View.GONE);
        } else {
            availView.setText(avail);
            availView.setVisibility(View.VISIBLE);
        }

        ProductAvailability availability;
        // Stays -1 unless the product and its availability are present.
        int quantity = -1;

        if (null != product) {
            availability = product.getAvailability();
            if (null != availability) {
                quantity = availability.getQuantity();
            }
        }

        applyAvailColor(quantity);
    }

    /**
     * Follows the same steps as bindAvail, but starts from a raw quantity, unit, arrival date and
     * custom message instead of a Product; order lines use this path.
     */
    protected void bindAvailFromQty(int quantity, String uom, Date arrivalDate, String customMessage) {
        Resources res = availView.getResources();
        String avail;

        if (ProductTextFormatter.isUnlabeledQtyAvail(quantity)) {
            avail = ProductTextFormatter.getQtyAvailText(quantity, uom, arrivalDate, customMessage, context);
        } else {
            avail = ProductTextFormatter.getQtyAvailText(quantity, uom, arrivalDate, customMessage, context);
            if (StringUtils.isNullOrEmpty(avail)) {
                avail = null;
            } else {
                avail = res.getString(availLabelRes, avail);
            }
        }

        if (StringUtils.isNullOrEmpty(avail)) {
            availView.setVisibility(View.GONE);
        } else {
            availView.setText(avail);
            availView.setVisibility(View.VISIBLE);
        }

        applyAvailColor(quantity);
    }

    protected void bindCustomerPartNumber(String customerPartNumber) {
        if (null != customerPartNumberView) {
            // An empty or null part number hides the view; otherwise the number is shown through
            // the your_pn format.
            if (!StringUtils.isNullOrEmpty(customerPartNumber)) {
                customerPartNumberView.setVisibility(View.VISIBLE);
                String formatStr = context.getResources().getString(R.string.your_pn, customerPartNumber);
                customerPartNumberView.setText(formatStr);
            } else {
                customerPartNumberView.setVisibility(View.GONE);
            }
        }
    }
}
