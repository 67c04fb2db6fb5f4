// Stand-in for JTwitter's Twitter client (winterwell.jtwitter, not served; a sign-in service):
// no network. Blank credentials fail the sign-in; otherwise each status is kept in POSTED,
// where a run can read what was posted.
package winterwell.jtwitter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Twitter {

	/** Every status posted in this process, oldest first, as "user: text". */
	public static final List<String> POSTED = Collections.synchronizedList(new ArrayList<String>());

	private final String name, password;
	private String source;

	public Twitter(String name, String password) {
		this.name = name;
		this.password = password;
	}

	/**
	 * Unlike JTwitter, which sends this name as the posting app with each status, this stub stores
	 * it and never reads it.
	 */
	public void setSource(String source) {
		this.source = source;
	}

	/** Throws TwitterException when the name or password is blank. */
	public void updateStatus(String statusText) {
		if (name == null || name.trim().length() == 0 || password == null || password.trim().length() == 0) {
			throw new TwitterException("Sign-in failed: blank name or password");
		}
		POSTED.add(name + ": " + statusText);
	}

	public static class TwitterException extends RuntimeException {
		public TwitterException(String message) {
			super(message);
		}
	}
}
