/*
 * Builds REST tasks for the ERP printer-location endpoint. One task lists every printer location,
 * and the other lists the printers at a single location for the sales order form.
 */
package com.welviro.oetouch.managers;

import com.welviro.oetouch.model.PrinterLocation;
import com.welviro.oetouch.model.SystemPrinter;
import com.welviro.sdk.rest.NovoRestTask;
import com.welviro.sdk.rest.ObjectRequest;
import com.welviro.sdk.tasks.NovoTask;

public abstract class PrinterManager {

	public static NovoTask getPrinterLocationsTask() {

		ObjectRequest r = ObjectRequest.GET("environment/systems/erp/printerLocations",
				PrinterLocation.PrinterLocationList.class);

		return new NovoRestTask(r);
	}


	public static NovoTask getPrintersTask(String locId) {

		// Builds the same base path as above plus "/{locId}/printers", e.g.
		// ".../printerLocations/7/printers?form=SALES.ORDER&apptype=com.welviro.oetouch", and
		// parses the response as a printer list.
		ObjectRequest r = ObjectRequest.GET("environment/systems/erp/printerLocations",
				SystemPrinter.SystemPrinterList.class)
				.appendPathComponent(locId)
				.appendPathComponent("printers")
				.addQueryParam("form", "SALES.ORDER")
				.addQueryParam("apptype", "com.welviro.oetouch");

		return new NovoRestTask(r);
	}
}
