// Stand-in for the outside framework's Netw: one live IM connection carrying one JSON object a line.
package org.cny.jwf.netw.r;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class Netw {
	protected final Socket sock;
	protected final BufferedReader in;
	protected final OutputStream out;

	public Netw(Socket sock) throws IOException {
		this.sock = sock;
		this.in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
		this.out = sock.getOutputStream();
	}

	/** The next line, or null at the end of the stream. */
	public String readLine() throws IOException {
		return in.readLine();
	}

	public synchronized void writeLine(String line) throws IOException {
		out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	public void close() {
		try {
			sock.close();
		} catch (IOException e) {
		}
	}
}
