/*
 * Hosts the contact picker. It opens with the list fragment and swaps in a detail fragment when a
 * contact is chosen. It finishes with the picked e-mail address as its result. The fragments call
 * showDetail and returnEmail on it through PeopleCallbacks.
 */
package com.welviro.oetouch.ui.people;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;

import com.welviro.oetouch.R;
import com.welviro.oetouch.ui.OETActivity;

public class PeopleActivity extends OETActivity implements PeopleCallbacks {
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onSetupActivity(Bundle savedInstanceState) {
        super.onSetupActivity(savedInstanceState);

        // The list is added only on first creation; after recreation the fragment manager restores
        // the fragments itself, so adding here again would stack a second list.
        if (savedInstanceState == null) {
            FragmentTransaction fmTransaction = getSupportFragmentManager().beginTransaction();

            PeopleListFragment fragment = new PeopleListFragment();
            fmTransaction.add(android.R.id.content, fragment, "people-list");

            fmTransaction.commit();
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
        }
    }

    @Override
    public void returnEmail(String email) {
        // The caller reads the address from the "people-email" extra; the result must be set
        // before finish so that it is delivered.
        Intent result = new Intent("people-result");
        result.putExtra("people-email", email);
        setResult(Activity.RESULT_OK, result);

        finish();
    }

    @Override
    public void onBackPressed() {
        // Restores the list title that showDetail replaced with the contact name. With the detail
        // on the back stack, super pops back to the list; otherwise the activity finishes as
        // cancelled.
        setTitle(R.string.title_people);
        setResult(Activity.RESULT_CANCELED);

        super.onBackPressed();
    }

    @Override
    public void showDetail(String name, String contactId, String uri) {
        setTitle(name);

        PeopleDetailFragment fragment = new PeopleDetailFragment();
        fragment.setContact(contactId, uri);

        FragmentTransaction fmTransaction = getSupportFragmentManager().beginTransaction();
        // Slides right-to-left going forward; the last two animations play when back pops this
        // transaction.
        fmTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        fmTransaction.replace(android.R.id.content, fragment, "people-det");
        fmTransaction.addToBackStack("people-det");

        fmTransaction.commit();
    }
}
