/*
 * Identifies pages. Home through Settings are drawer menu entries, and Other marks pushed pages,
 * which navigateTo refuses to open directly.
 */
package com.welviro.oetouch.ui.navigation;

public enum PageId {

    ////////////////////////////////////////////////////////////////////////////////////
    // LEFT DRAWER MENU ITEM /////////
    Home,
    Promos,
    Shop,
    Cart,
    Branches,
    Groups,
    ReorderPad,
    QuickPad,
    Account,
    Photos,
    Videos,
    Help,
    Logout,
    Approval,
    Settings,

    ////////////////////////////////////////////////////////////////////////////////////
    // MISCELLANEOUS ///////////////
    Other

}
