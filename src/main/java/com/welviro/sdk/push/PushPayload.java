/*
 * Carries the fields of a push message's data map as strings plus a parsed type, and passes them
 * between components as a Parcelable. fromRemoteMessage fills it from the message data.
 * writeToParcel and readFromParcel must keep the same seven-field order, with type first.
 */
package com.welviro.sdk.push;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class PushPayload implements Parcelable {

	/**
	 * Stays Unknown when the message has no data map or no recognised type.
	 */
	private PushType type = PushType.Unknown;

	private String alert, campaignId, orderId, username, poNumber, deliveryTime;

	public String getAlert() {
		return alert;
	}

	public String getOrderId() {
		return orderId;
	}

	public PushType getType() {
		return type;
	}

	public void setPoNumber(String poNumber) {
		this.poNumber = poNumber;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes the type's text value, which parseType turns back into the enum on read;
		// Unknown's own value also matches Unknown there.
		dest.writeString(type.value);
		// Null fields are written as empty strings, so a payload read back from a parcel holds ""
		// where the original held null.
		dest.writeString(orEmpty(alert));
		dest.writeString(orEmpty(campaignId));
		dest.writeString(orEmpty(orderId));
		dest.writeString(orEmpty(username));
		dest.writeString(orEmpty(poNumber));
		dest.writeString(orEmpty(deliveryTime));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	private String orEmpty(String s) {
		if (s == null) {
			return "";
		} else {
			return s;
		}
	}

	/**
	 * Copies each known key from the message data; a missing key leaves its field null.
	 */
	public static PushPayload fromRemoteMessage(RemoteMessage remoteMessage) {
		PushPayload payload = new PushPayload();
		Map<String, String> data = remoteMessage.getData();
		if(data != null){
			payload.setType(parseType(data.get("type")));
			payload.setAlert(data.get("alert"));
			payload.setCampaignId(data.get("campaignId"));
			payload.setOrderId(data.get("orderId"));
			payload.setUsername(data.get("username"));
			payload.setPoNumber(data.get("poNumber"));
			payload.setDeliveryTime(data.get("deliveryTime"));
		}
		return payload;
	}

	/**
	 * Matches without regard to case against each enum value in declaration order, so "ORDER"
	 * yields Order; null or any unmatched text yields Unknown.
	 */
	private static PushType parseType(String typeFromPayload) {
		if (typeFromPayload == null) {
			return PushType.Unknown;
		}
		for (PushType t : PushType.values()) {
			if (t.matches(typeFromPayload)) {
				return t;
			}
		}
		return PushType.Unknown;
	}

	public void setAlert(String alert) {
		this.alert = alert;
	}

	public void setDeliveryTime(String deliveryTime) {
		this.deliveryTime = deliveryTime;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public static Creator<PushPayload> CREATOR = new Creator<PushPayload>() {
		@Override
		public PushPayload createFromParcel(Parcel source) {
			return readFromParcel(source);
		}

		@Override
		public PushPayload[] newArray(int size) {
			// A negative size yields an empty array instead of an exception.
			return new PushPayload[Math.max(size, 0)];
		}
	};

	/**
	 * Reads the fields in exactly the order writeToParcel wrote them; changing only one side
	 * shifts every later field.
	 */
	private static PushPayload readFromParcel(Parcel source) {
		PushPayload payload = new PushPayload();
		payload.type = parseType(source.readString());
		payload.alert = source.readString();
		payload.campaignId = source.readString();
		payload.orderId = source.readString();
		payload.username = source.readString();
		payload.poNumber = source.readString();
		payload.deliveryTime = source.readString();
		return payload;
	}

	public void setType(PushType type) {
		this.type = type;
	}

	public String getCampaignId() {
		return campaignId;
	}

	public void setCampaignId(String campaignId) {
		this.campaignId = campaignId;
	}

	public enum PushType {
		Campaign("campaign"),
		Order("order"),
		Error("error"),
		Unknown("<unknown>");

		private String value;

		PushType(String newValue) {
			value = newValue;
		}

		/**
		 * A null argument never matches, since equalsIgnoreCase returns false for null.
		 */
		public boolean matches(String other) {
			return value != null && value.equalsIgnoreCase(other);
		}
	}

}
