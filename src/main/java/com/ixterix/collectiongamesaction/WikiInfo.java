/*
 * Holds one ROM list entry: download URL, game name and type, and display title, subtext and icon
 * URL, set and read through plain accessors.
 */
package com.ixterix.collectiongamesaction;

public class WikiInfo {
    private String game_url;
    private String game_name;
    private String game_type;
    private String title;
    private String sub_text;
    private String icon_url;

    public WikiInfo() {

    }

    /**
     * Two entries are equal when both game name and game type match; URL, title, subtext and icon
     * are ignored, so the same game listed with different artwork still compares equal.
     */
    @Override
    public boolean equals(Object obj) {
        WikiInfo wikiInfo = (WikiInfo) obj;
        return this.game_name.equals(wikiInfo.game_name) && this.game_type.equals(wikiInfo.game_type);
    }

    public void setGameUrl(String url) {
        this.game_url = url;
    }

    public void setGameName(String name) {
        this.game_name = name;
    }

    public void setGameType(String type) {
        this.game_type = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubText(String subText) {
        this.sub_text = subText;
    }

    public void setIconUrl(String iconUrl) {
        this.icon_url = iconUrl;
    }

    public String getGameUrl() {
        return this.game_url;
    }

    public String getGameName() {
        return this.game_name;
    }

    public String getGameType() {
        return this.game_type;
    }

    public String getTitle() {
        return this.title;
    }

    public String getSubText() {
        return this.sub_text;
    }

    public String getIconUrl() {
        return this.icon_url;
    }
}
