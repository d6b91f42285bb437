// Stand-in for the org.cny.awf HTTP framework, which no registry serves: base of upload part streams.
package org.cny.awf.net.http;

import java.io.InputStream;

public abstract class PIS extends InputStream {
}
