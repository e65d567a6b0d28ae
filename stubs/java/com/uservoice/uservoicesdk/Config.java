/*
 * Stand-in for the UserVoice SDK's Config (help-desk service), which no registry serves: it keeps
 * the help site that UserVoice.launchUserVoice opens.
 */
package com.uservoice.uservoicesdk;

public class Config {

    private final String mSite;
    private int mForumId;

    public Config(String site) {
        mSite = site;
    }

    /**
     * The forum id is stored but never read here, unlike UserVoice, which opens that forum.
     */
    public void setForumId(int forumId) {
        mForumId = forumId;
    }

    String getSite() {
        return mSite;
    }
}
