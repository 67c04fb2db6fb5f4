/*
 * read() does all the work. After a '>' it buffers any run of whitespace in pending. It drops that
 * run when the next byte is '<' or the end of the stream, and otherwise replays the run plus that
 * byte from pending. The bulk read and skip both go byte by byte through read(), so every path
 * strips the same way, and mark is reported as unsupported.
 */
package com.quamenix.apps.mobile.android.Trackmaster.xml;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Drops whitespace-only text between tags ("&gt;  \n  &lt;" becomes "&gt;&lt;"), so that a
 * pretty-printed file reaches the parser handlers as the app's own compact output does. Whitespace
 * after a tag that is followed by other text is kept.
 */
public class StripperInputStream extends FilterInputStream {

	/**
	 * The buffer doubles when full, so a whitespace run of any length fits; the bytes from
	 * pendingStart up to pendingEnd are still to be replayed.
	 */
	private byte[] pending = new byte[256];
	private int pendingStart;
	private int pendingEnd;
	private boolean afterTag;

	public StripperInputStream(InputStream in) {
		super(in);
	}

	@Override
	public int read() throws IOException {
		if (pendingStart < pendingEnd) {
			int c = pending[pendingStart++] & 0xff;
			// Replayed bytes update afterTag as well, so a '>' that ends a replay starts stripping
			// again.
			afterTag = (c == '>');
			return c;
		}
		int c = in.read();
		if (afterTag && isWhitespace(c)) {
			pendingStart = 0;
			pendingEnd = 0;
			while (isWhitespace(c)) {
				if (pendingEnd == pending.length) {
					byte[] larger = new byte[pending.length * 2];
					System.arraycopy(pending, 0, larger, 0, pendingEnd);
					pending = larger;
				}
				pending[pendingEnd++] = (byte) c;
				c = in.read();
			}
			// Example: ">  <" returns '<' straight after '>'. ">  x" instead returns ' ', then '
			// ', then 'x'.
			if (c == '<' || c == -1) {
				pendingEnd = 0;
			} else {
				pending[pendingEnd++] = (byte) c;
				// The first buffered whitespace byte is returned now, and the rest come from
				// pending on later calls.
				c = pending[pendingStart++] & 0xff;
			}
		}
		afterTag = (c == '>');
		return c;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		if (length == 0) {
			return 0;
		}
		int count = 0;
		while (count < length) {
			int c = read();
			if (c == -1) {
				return count == 0 ? -1 : count;
			}
			buffer[offset + count++] = (byte) c;
		}
		return count;
	}

	@Override
	public long skip(long n) throws IOException {
		long skipped = 0;
		while (skipped < n && read() != -1) {
			skipped++;
		}
		return skipped;
	}

	@Override
	public int available() throws IOException {
		// Adds the buffered bytes to the source's own estimate; stripping can make fewer bytes
		// actually arrive.
		return (pendingEnd - pendingStart) + in.available();
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	private static boolean isWhitespace(int c) {
		return c == ' ' || c == '\t' || c == '\n' || c == '\r';
	}

}
