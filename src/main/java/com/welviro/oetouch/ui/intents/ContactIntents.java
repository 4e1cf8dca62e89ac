/*
 * Turns a Contact into an insert intent for the system contacts app, which opens its editor
 * prefilled rather than saving directly. buildInsertIntent writes the name, company and title, the
 * postal address and then one list of phone and email data rows, all as extras on a single intent.
 * Phone and email entries become ContentValues rows holding a MIME type, the value and a type code
 * mapped from the entry's type name; entries with an empty value are dropped. Optional fields are
 * written only when non-empty, except the name, which is always set, possibly as an empty string.
 */
package com.welviro.oetouch.ui.intents;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;

import com.welviro.oetouch.model.Address;
import com.welviro.oetouch.model.Contact;
import com.welviro.oetouch.model.Email;
import com.welviro.oetouch.model.Phone;
import com.welviro.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactIntents {

    /**
     * contact must not be null; its address may be null, in which case no postal extras are added.
     */
    public static Intent buildInsertIntent(Contact contact) {
        Intent intent = new Intent();
        intent.setAction(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);

        putName(contact, intent);
        putCompanyAndTitle(contact, intent);
        putPostalAddress(contact.getAddress(), intent);
        putContactData(contact, intent);

        return intent;
    }

    private static void addEmailValues(List<Email> emails,
            List<ContentValues> contactData) {

        // A null list adds nothing; elements must be non-null, since buildEmailValues reads each
        // address directly.
        if (emails == null) {
            return;
        }

        ContentValues values;

        for (Email email : emails) {
            values = buildEmailValues(email);
            // Entries without an address come back null and are skipped, so they never reach the
            // contacts app as blank rows.
            if (values != null) {
                contactData.add(values);
            }
        }
    }

    private static void addPhoneValues(List<Phone> phones,
            List<ContentValues> contactData) {

        // Mirrors addEmailValues: a null list adds nothing and entries without a number are
        // skipped.
        if (phones == null) {
            return;
        }

        ContentValues values;

        for (Phone phone : phones) {
            values = buildPhoneValues(phone);
            if (values != null) {
                contactData.add(values);
            }
        }
    }

    /**
     * One data row: MIMETYPE marks it as an email row, TYPE holds the mapped code and DATA holds
     * the address; a null or empty address yields null instead.
     */
    private static ContentValues buildEmailValues(Email email) {

        if (StringUtils.isNullOrEmpty(email.getAddress())) {
            return null;
        }

        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE,
            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);

        values.put(ContactsContract.CommonDataKinds.Email.TYPE,
            emailTypeCode(email.getType()));

        values.put(ContactsContract.CommonDataKinds.Email.DATA,
            email.getAddress());

        return values;
    }

    /**
     * Same row shape as buildEmailValues, but with the phone MIME type, the NUMBER column and a
     * phone type code.
     */
    private static ContentValues buildPhoneValues(Phone phone) {
        if (StringUtils.isNullOrEmpty(phone.getNumber())) {
            return null;
        }

        ContentValues values = new ContentValues();
        values.put(
            ContactsContract.Data.MIMETYPE,
            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);

        values.put(
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            phone.getNumber());

        values.put(
            ContactsContract.CommonDataKinds.Phone.TYPE,
            phoneTypeCode(phone.getType()));

        return values;
    }

    /**
     * Phones are added before emails, and the DATA extra is set even when the list ends up empty.
     */
    private static void putContactData(Contact contact, Intent intent) {
        ArrayList<ContentValues> contactData = new ArrayList<>();
        addPhoneValues(contact.getPhones(), contactData);
        addEmailValues(contact.getEmails(), contactData);
        intent.putParcelableArrayListExtra(
            ContactsContract.Intents.Insert.DATA,
            contactData);
    }

    /**
     * Case-insensitive mapping of a free-text type name: "work" and "Business" both give
     * TYPE_WORK, while null, empty or unknown names such as "personal" fall back to TYPE_OTHER.
     */
    private static int emailTypeCode(String typeName) {

        if (StringUtils.isNullOrEmpty(typeName)) {
            return ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
        }

        if ("HOME".equalsIgnoreCase(typeName)) {
            return ContactsContract.CommonDataKinds.Email.TYPE_HOME;
        }

        if ("MOBILE".equalsIgnoreCase(typeName)) {
            return ContactsContract.CommonDataKinds.Email.TYPE_MOBILE;
        }

        if ("WORK".equalsIgnoreCase(typeName)) {
            return ContactsContract.CommonDataKinds.Email.TYPE_WORK;
        }

        if ("BUSINESS".equalsIgnoreCase(typeName)) {
            return ContactsContract.CommonDataKinds.Email.TYPE_WORK;
        }

        return ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
    }

    /**
     * The company comes from the customer name; each extra is written only when its value is
     * non-empty.
     */
    private static void putCompanyAndTitle(Contact contact, Intent intent) {
        String company = contact.getCustomerName();
        String title = contact.getTitle();

        if (!StringUtils.isNullOrEmpty(company)) {
            intent.putExtra(ContactsContract.Intents.Insert.COMPANY, company);
        }

        if (!StringUtils.isNullOrEmpty(title)) {
            intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, title);
        }
    }

    /**
     * First and last name are joined with one space only when both are present: "Ann" and "Lee"
     * give "Ann Lee", null and "Lee" give "Lee". NAME is written even when both are missing, as an
     * empty string.
     */
    private static void putName(Contact contact, Intent intent) {
        String firstName = contact.getFirstName();
        String lastName = contact.getLastName();

        StringBuilder builder = new StringBuilder();

        if (!StringUtils.isNullOrEmpty(firstName)) {
            builder.append(firstName);
        }

        if (!StringUtils.isNullOrEmpty(lastName)) {
            if (builder.length() > 0) {
                builder.append(" "); // separate first and last name with a space
            }
            builder.append(lastName);
        }

        intent.putExtra(ContactsContract.Intents.Insert.NAME, builder.toString());
    }

    /**
     * Like emailTypeCode but for phones: "CELL" and "MOBILE" both map to TYPE_MOBILE, "FAX" to
     * TYPE_FAX_WORK and "MAIN" to TYPE_MAIN; null, empty or unknown names give TYPE_OTHER.
     */
    private static int phoneTypeCode(String typeName) {

        if (StringUtils.isNullOrEmpty(typeName)) {
            return ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
        }

        if ("HOME".equalsIgnoreCase(typeName)) {
            return ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
        }

        if ("MOBILE".equalsIgnoreCase(typeName)) {
            return ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
        }

        if ("CELL".equalsIgnoreCase(typeName)) {
            return ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
        }

        if ("WORK".equalsIgnoreCase(typeName)) {
            return ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
        }

        if ("FAX".equalsIgnoreCase(typeName)) {
            return ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
        }

        if ("MAIN".equalsIgnoreCase(typeName)) {
            return ContactsContract.CommonDataKinds.Phone.TYPE_MAIN;
        }

        return ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
    }

    private static void putPostalAddress(Address contactAddress, Intent intent) {

        if (contactAddress == null) {
            return;
        }

        List<String> addressLines = new ArrayList<>();

        if (!StringUtils.isNullOrEmpty(contactAddress.getAddressLine1())) {
            addressLines.add(contactAddress.getAddressLine1());
        }

        if (!StringUtils.isNullOrEmpty(contactAddress.getAddressLine2())) {
            addressLines.add(contactAddress.getAddressLine2());
        }

        addressLines.add(String.format("%s, %s  %s",
            StringUtils.emptyIfNull(contactAddress.getLocality()),
            StringUtils.emptyIfNull(contactAddress.getRegion()),
            StringUtils.emptyIfNull(contactAddress.getPostalCode())
        ));

        // The lines are passed to makeString with a newline separator to form one multi-line
        // POSTAL value.
        String address = StringUtils.makeString(addressLines, "\n");

        intent.putExtra(ContactsContract.Intents.Insert.POSTAL, address);
        // The address is always filed as a work address, whatever kind it is.
        intent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE,
            ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
    }
}
