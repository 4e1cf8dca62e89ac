/*
 * Contract for a response object that carries paging details for the list it holds.
 */
package com.welviro.sdk.model;

public interface PagingInfoProvider {

	public PagingInfo getPagingInfo();

}
