// Small working replacement for Smack 3.4's org.jivesoftware.smackx.receipts.DeliveryReceiptManager (smackx 3.2.1 lacks it): only the request call the app makes.
package org.jivesoftware.smackx.receipts;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;

public class DeliveryReceiptManager {

	/** Adds a XEP-0184 receipt request, <request xmlns='urn:xmpp:receipts'/>, to the message. */
	public static void addDeliveryReceiptRequest(Message message) {
		message.addExtension(new PacketExtension() {
			public String getElementName() {
				return "request";
			}

			public String getNamespace() {
				return "urn:xmpp:receipts";
			}

			public String toXML() {
				return "<request xmlns='urn:xmpp:receipts'/>";
			}
		});
	}
}
