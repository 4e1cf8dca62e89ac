/*
 * Lets people fragments ask their host to show details or return an e-mail.
 */
package com.welviro.oetouch.ui.people;

public interface PeopleCallbacks {
    void showDetail(String name, String contactId, String uri);

    void returnEmail(String email);
}
