package com.wellaren.data.forum;

/**
 * What the app knows of one forum module: the server's config, the signed-in user (null when
 * signed out) and the last statistics.
 */
public final class ForumAccountState {

    public static final class User {
        public long userId;
        public String userName;
        public String avatarUrl;
    }

    /** The server's switches, each "1" (on) or "0". */
    public static final class Config {
        public String signUpEnabled;
        public String guestPeopleEnabled;
        public String guestSearchEnabled;
        public String messagesEnabled;
        public String conversationsEnabled;
        public String peopleHidden;
    }

    public final long moduleId;
    public volatile User user;
    public volatile Config config;
    public volatile ForumStatistics statistics;

    public ForumAccountState(long moduleId) {
        this.moduleId = moduleId;
    }

    public boolean isSignedIn() {
        return user != null;
    }

    public boolean supportsMessages() {
        return config != null && "1".equals(config.messagesEnabled);
    }

    public boolean supportsConversations() {
        return config != null && "1".equals(config.conversationsEnabled);
    }

    public boolean isPeopleHidden() {
        return config != null && "1".equals(config.peopleHidden);
    }

    public boolean canGuestSearch() {
        return config != null && "1".equals(config.guestSearchEnabled);
    }
}
