// Stand-in for the host platform: Tips, a tip shown beside a control: its type, title and content.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {
    private String type;
    private LocaleString title;
    private LocaleString content;
    private boolean showIcon;
    private String link;

    public Tips() {
    }

    public Tips(String type, LocaleString title, LocaleString content, boolean showIcon, String link) {
        this.type = type;
        this.title = title;
        this.content = content;
        this.showIcon = showIcon;
        this.link = link;
    }

    public String getType() {
        return type;
    }

    public LocaleString getTitle() {
        return title;
    }

    public LocaleString getContent() {
        return content;
    }

    public boolean isShowIcon() {
        return showIcon;
    }

    public String getLink() {
        return link;
    }
}
