/*
 * Contract for a response object that exposes a list of items of type I.
 */
package com.welviro.sdk.model;

import java.util.List;

public interface ItemsContainer<I> {

	public List<I> getItems();

}
