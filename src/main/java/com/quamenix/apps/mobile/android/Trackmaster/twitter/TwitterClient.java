/*
 * Posts a status update through the jtwitter library using stored credentials, then tells each
 * registered listener whether the post succeeded. Callers set the username, password, additional
 * text and source through the setters before sending. send does nothing, and notifies no one,
 * unless username, password and additional text are all non-null. sendThread runs the same send on
 * a new thread, so in that case the listeners are called on that thread.
 */
package com.quamenix.apps.mobile.android.Trackmaster.twitter;

import java.util.ArrayList;
import java.util.Iterator;

import winterwell.jtwitter.Twitter;

/**
 * Send a Twitter message
 * 
 */
public class TwitterClient {
    
    private boolean active = false;
    
    private String username;
    private String password;
    private String additionalText;
    private String source;

    /**
     * Listeners are kept in the order they were added. Adding the same one twice makes it get
     * called twice.
     */
    private ArrayList<TwitterListener> twitterListeners = new ArrayList<TwitterListener>();
    
    public boolean isActive() {
        return active;
    }
    
    public void setActive(boolean active) {
        this.active = active;
    }
    
    public String getUsername() {
        return username;
    }
    
    public void setUsername(String username) {
        this.username = username;
    }
    
    public String getPassword() {
        return password;
    }
    
    public void setPassword(String password) {
        this.password = password;
    }
    
    public String getAdditionalText() {
        return additionalText;
    }
    
    public void setAdditionalText(String additionalText) {
        this.additionalText = additionalText;
    }

    /**
     * @return Returns the source.
     */
    public String getSource() {
        return source;
    }

    /**
     * @param source The source to set.
     */
    public void setSource(String source) {
        this.source = source;
    }

    public void addTwitterListener(TwitterListener twitterListener) {
        twitterListeners.add(twitterListener);
    }
    
    public void removeTwitterListener(TwitterListener twitterListener) {
        twitterListeners.remove(twitterListener);
    }
    
    /**
     * Calls the listeners in the order they were added, on whatever thread calls this method.
     */
    public void fireTwitterEvent(boolean success) {
        Iterator<TwitterListener> iter = twitterListeners.iterator();
        while (iter.hasNext()) {
            TwitterListener twitterListener = iter.next();
            twitterListener.onTwitterUpdate(success);
        }
    }
    
    public void sendThread(String twitterText) {
        new SendTwitterThread(twitterText).start();
    }
    
    public void send(String twitterText) {
        // An empty additional text passes this check; only null values block the post.
        if (username != null && password != null && additionalText != null) {
            Twitter twitter = new Twitter(username, password);
            twitter.setSource(source);
            // Builds the message from the text and one space. If the additional text has non-blank
            // content, it adds another space and that text. For "run" and "#go" the result is "run
            // #go". With blank additional text it is "run " with a trailing space.
            StringBuffer twitterBuffer = new StringBuffer(twitterText);
            twitterBuffer.append(" ");
            if (additionalText != null
                    && additionalText.trim().length() != 0) {
                twitterBuffer.append(" ");
                twitterBuffer.append(additionalText);
            }
            try {
                twitter.updateStatus(twitterBuffer.toString());
                fireTwitterEvent(true);
            } catch (Exception e) {
                fireTwitterEvent(false);
            }
        }
    }

    class SendTwitterThread extends Thread {
        private String twitterText;
        public SendTwitterThread(String twitterText) {
            this.twitterText = twitterText;
        }
        public void run() {
            send(twitterText);
        }
    }
    
}
