package com.welviro.oetouch.ui;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.welviro.oetouch.ui.actionbar.ActionBarConfig;
import com.welviro.sdk.NovoAccount;
import com.welviro.sdk.SessionManager;

/**
 * Shows one help document, such as "FAQ.html", as the account server serves it from
 * /oetouch/customhelppages/{name}. The page is titled with the name without its extension.
 */
public class HelpPageFragment extends PageFragment {

    private String page;

    /**
     * Must be called before the view is created.
     */
    public void setPage(String fileName) {
        this.page = fileName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            page = savedInstanceState.getString("page");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("page", page);
    }

    @Override
    protected void configureActionBar(ActionBarConfig config) {
        int extensionStart = page.lastIndexOf('.');
        config.setTitle(extensionStart >= 0 ? page.substring(0, extensionStart) : page);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The web view fetches the document itself, with the session's headers, from the data server.
        NovoAccount account = SessionManager.getInstance().getAccount();
        WebView webView = new WebView(getActivity());
        webView.loadUrl(account.getActiveBaseURL() + "/oetouch/customhelppages/" + Uri.encode(page),
                account.getHttpHeaders());
        return webView;
    }
}
