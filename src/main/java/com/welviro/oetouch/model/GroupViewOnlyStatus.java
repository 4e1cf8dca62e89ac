/*
 * Three access levels declared in rising order: view only, edit, then create as well.
 */
package com.welviro.oetouch.model;

/**
 * What the user may do with product groups: only view them, edit them, or also create new ones.
 */
public enum GroupViewOnlyStatus {
    ViewOnly,
    NotViewOnly,
    CanCreateNew
}
