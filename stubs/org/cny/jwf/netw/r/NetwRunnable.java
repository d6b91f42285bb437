// Stand-in for the outside framework's NetwRunnable: the connect, read and reconnect loop of the IM client.
package org.cny.jwf.netw.r;

import java.io.EOFException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class NetwRunnable implements Runnable {

	/** What the loop reports to its owner. */
	public interface Evn {
		void begCon(NetwRunnable nr) throws Exception;

		void onCon(NetwRunnable nr, Netw nw) throws Exception;

		void onLine(NetwRunnable nr, Netw nw, String line) throws Exception;

		void onErr(NetwRunnable nr, Throwable e);

		void onRecon();

		void endRun();
	}

	protected final Evn evn;
	protected final String host;
	protected final int port;
	protected final long retry;
	protected volatile boolean running = true;
	protected volatile Netw nw;

	public NetwRunnable(Evn evn, String host, int port, long retry) {
		this.evn = evn;
		this.host = host;
		this.port = port;
		this.retry = retry;
	}

	@Override
	public void run() {
		while (running) {
			try {
				evn.begCon(this);
				Socket s = new Socket();
				s.connect(new InetSocketAddress(host, port), 5000);
				nw = new Netw(s);
				if (!running) {
					nw.close();
					break;
				}
				evn.onCon(this, nw);
				String line;
				while ((line = nw.readLine()) != null) {
					evn.onLine(this, nw, line);
				}
				throw new EOFException("connection closed");
			} catch (Throwable e) {
				if (nw != null) {
					nw.close();
				}
				evn.onErr(this, e);
			}
			if (!running) {
				break;
			}
			try {
				Thread.sleep(retry);
			} catch (InterruptedException e) {
			}
			if (running) {
				evn.onRecon();
			}
		}
		evn.endRun();
	}

	public void stop() {
		running = false;
		Netw n = nw;
		if (n != null) {
			n.close();
		}
	}
}
