/*
 * Re-exports the SDK's generated styleable arrays and indexes from R under the same names, for the
 * content host and status view custom attributes.
 */
package com.welviro.sdk;

/**
 * The SDK's styleable attributes (res/values/attrs.xml).
 */
public final class SdkStyleables {
    /**
     * Each int[] is the attribute set to pass to obtainStyledAttributes; the int fields named
     * after it are indexes into the returned TypedArray, not attribute ids.
     */
    public static final int[] ContentHost = R.styleable.ContentHost;
    public static final int ContentHost_emptyCaption = R.styleable.ContentHost_emptyCaption;
    public static final int ContentHost_emptyImage = R.styleable.ContentHost_emptyImage;
    public static final int ContentHost_errorCaption = R.styleable.ContentHost_errorCaption;
    public static final int ContentHost_errorImage = R.styleable.ContentHost_errorImage;
    public static final int[] ContentHostLP = R.styleable.ContentHostLP;
    public static final int ContentHostLP_layout_contentStatus = R.styleable.ContentHostLP_layout_contentStatus;
    public static final int[] ContentStatusView = R.styleable.ContentStatusView;
    public static final int ContentStatusView_captionText = R.styleable.ContentStatusView_captionText;
    public static final int ContentStatusView_imageSrc = R.styleable.ContentStatusView_imageSrc;
    public static final int[] ContentStatusViewLP = R.styleable.ContentStatusViewLP;
    /**
     * Index of the platform android:layout_gravity attribute, which the generated set includes
     * beside the SDK's own attributes.
     */
    public static final int ContentStatusViewLP_android_layout_gravity = R.styleable.ContentStatusViewLP_android_layout_gravity;
    public static final int ContentStatusViewLP_layout_statusViewPos = R.styleable.ContentStatusViewLP_layout_statusViewPos;
}
