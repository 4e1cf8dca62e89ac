/*
 * Carries a product's specification rows and document links as two lists that may be null when the
 * server sends none. Each TechSpec row pairs a title with a value, and each ExternalLink pairs a
 * title with a url. The outer type is a Parcelable so it can pass between screens, and the two
 * nested row types are plain JSON models that travel inside it.
 */
package com.welviro.oetouch.model;

import android.os.Parcelable;

import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.JsonParcelable;

import org.codehaus.jackson.annotate.JsonIgnore;

import java.util.List;

/**
 * A product's technical specifications and links to outside documents.
 */
@JsonModel
public class ProductSpecifications extends JsonParcelable {

    @JsonIgnore
    public static final Parcelable.Creator<ProductSpecifications> CREATOR =
            JsonParcelable.creatorFor(ProductSpecifications.class);

    private List<TechSpec> techSpecs;
    private List<ExternalLink> externalLinks;

    public List<ExternalLink> getExternalLinks() { return externalLinks; }
    public List<TechSpec> getTechSpecs() { return techSpecs; }

    public void setExternalLinks(List<ExternalLink> externalLinks) { this.externalLinks = externalLinks; }
    public void setTechSpecs(List<TechSpec> techSpecs) { this.techSpecs = techSpecs; }

    @JsonModel
    public static class TechSpec {
        private String title;
        private String value;

        public String getTitle() { return title; }
        public String getValue() { return value; }

        public void setTitle(String title) { this.title = title; }
        public void setValue(String value) { this.value = value; }
    }

    @JsonModel
    public static class ExternalLink {
        private String title;
        private String url;

        public String getTitle() { return title; }
        public String getUrl() { return url; }

        public void setTitle(String title) { this.title = title; }
        public void setUrl(String url) { this.url = url; }
    }
}
