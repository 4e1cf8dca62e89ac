/*
 * Lets the user walk down a tree of categories, one level per page. Each page loads the children
 * of its parentDrill through DrillManager, with null meaning the top level, and lists them.
 * Tapping an entry that has children pushes another CategoryPage with that entry as parent, while
 * tapping one without children pushes a ProductSearchPage limited to it. setParentDrill must be
 * called before the page is pushed, and the saved bundle keeps the value across recreation.
 */
package com.welviro.oetouch.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.DrillManager;
import com.welviro.oetouch.model.Drill;
import com.welviro.oetouch.ui.actionbar.ActionBarConfig;
import com.welviro.oetouch.ui.search.SearchController;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.ui.views.ContentHost;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.UIOutlet;

import java.util.List;

/**
 * A page for viewing the categories hierarchy
 */
public class CategoryPage extends PageFragment
        implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<List<Drill>> {

    @UIOutlet(R.id.title_view)
    private TextView titleView;

    @UIOutlet(R.id.list_view)
    private ListView listView;

    private ArrayAdapter<Drill> adapter;

    /**
     * Null for the top level, where the title shows a select-category prompt instead of a category
     * name.
     */
    private Drill parentDrill;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onCreate has already restored parentDrill by now, so the loader created here fetches the
        // right level.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the level this page shows; without it a recreated page would fall back to
            // the top level.
            parentDrill = savedInstanceState.getParcelable("parent_drill");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflatePage(inflater, container, R.layout.simple_titled_list, R.id.content_host);

        // Configure the content host
        ContentHost contentHost = getContentHost();
        contentHost.setEmptyCaption(R.string.no_products_found);
        contentHost.setEmptyImage(R.drawable.ic_search_empty);
        contentHost.setErrorCaption(R.string.title_prod_search_error);

        if (parentDrill == null) {
            titleView.setText(R.string.section_select_category);
        }
        else {
            titleView.setText(parentDrill.getDescription());
        }

        // ArrayAdapter renders each Drill through its toString in R.layout.simple_list_item.
        adapter = new ArrayAdapter<>(getActivity(), R.layout.simple_list_item);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        getContentHost().setContentSource(adapter);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Drill drill = (Drill)listView.getItemAtPosition(position);

        // A count above zero means the entry has deeper levels, so a count of 3 opens another
        // category page and a count of 0 opens the product search.
        if (drill.getSubDrillCount() > 0) {
            openSubCategory(drill);
        }
        else {
            openProductSearch(drill);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (parentDrill != null) {
            outState.putParcelable("parent_drill", parentDrill);
        }
    }

    public void setParentDrill(Drill parentDrill) {
        this.parentDrill = parentDrill;
    }

    @Override
    protected void configureActionBar(ActionBarConfig config) {
        config.setTitleRes(R.string.title_shop);
        config.setMenuRes(R.menu.standard);
        config.setMode(SearchController.SearchType.Products);
    }

    @Override
    @NonNull
    public Loader<List<Drill>> onCreateLoader(int id, Bundle args) {
        // The indicator is started each time a loader is created and stopped again in
        // onLoadFinished or onLoaderReset.
        getContentHost().startLoading();
        return DrillManager.loadDrills(getActivity(), parentDrill);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<Drill>> loader, List<Drill> data) {

        // Success is judged by the loader's error alone, so an empty result still counts as
        // success and replaces the adapter's items.
        if (NovoLoader.getError(loader) == null) {
            getContentHost().stopLoading();
            CollectionUtils.setArrayAdapterItems(adapter, data);
        }
        else {
            getContentHost().showError();
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<Drill>> loader) {
        getContentHost().stopLoading();
        // Detaches the adapter from the list rather than clearing it.
        listView.setAdapter(null);
    }

    private void openProductSearch(Drill drill) {
        // Open the product search page
        ProductSearchPage.SearchInfo searchInfo = new ProductSearchPage.SearchInfo();
        // The search is filtered by the category id, and the category name goes along with it.
        searchInfo.setSearchDrill(drill.getId());
        searchInfo.setSearchDrillName(drill.getDescription());

        ProductSearchPage productSearchPage = new ProductSearchPage();
        productSearchPage.setSearchInfo(searchInfo);
        getNavigator().pushPage(productSearchPage);
    }

    private void openSubCategory(Drill parentDrill) {
        // Open the category page with the selected drill as the parent.
        CategoryPage categoryPage = new CategoryPage();
        // The new page loads the children of the tapped entry when it starts.
        categoryPage.setParentDrill(parentDrill);

        getNavigator().pushPage(categoryPage);
    }
}
