/*
 * Holds a notification text and its wait time in timer seconds; neither changes after
 * construction.
 */
package com.ixterix.plugin;

class Message {

    private int mWaitTime;
    private String mText;

    Message(String text, int waitTime) {
        mText = text;
        mWaitTime = waitTime;
    }

    String getText() {
        return mText;
    }

    int getWaitTime() {
        return mWaitTime;
    }
}
