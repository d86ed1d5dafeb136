package com.calviren.dc.utils.xmpp;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

/**
 * 类说明：XMPP连接管理(单例)，持有当前用户的Smack连接
 */
public class XmppConnectionUtil {
	// Server address; defaults to the XMPP server on this machine.
	private static final String HOST = System.getProperty("calviren.xmpp.host", "127.0.0.1");
	private static final int PORT = Integer.getInteger("calviren.xmpp.port", 5222);
	public static final String DOMAIN = System.getProperty("calviren.xmpp.domain", "localhost");

	private static XmppConnectionUtil instance;
	private XMPPConnection connection;

	public static synchronized XmppConnectionUtil getInstance() {
		if (instance == null) {
			instance = new XmppConnectionUtil();
		}
		return instance;
	}

	/**
	 * Null until login succeeds; callers check isConnected() and isAuthenticated().
	 */
	public XMPPConnection getConnection() {
		return connection;
	}

	/**
	 * Connects and logs in without sending presence, so the server keeps offline messages until
	 * available presence is sent. Blocks: call it on a worker thread.
	 */
	public XMPPConnection login(String username, String password) throws XMPPException {
		ConnectionConfiguration config = new ConnectionConfiguration(HOST, PORT, DOMAIN);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		config.setSendPresence(false);
		XMPPConnection conn = new XMPPConnection(config);
		conn.connect();
		conn.login(username, password);
		connection = conn;
		return conn;
	}

	/**
	 * Closes the connection on a worker thread (disconnect writes to the socket).
	 */
	public void disconnect() {
		final XMPPConnection conn = connection;
		connection = null;
		if (conn != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					conn.disconnect();
				}
			}).start();
		}
	}
}
