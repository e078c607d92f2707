package dev.invar;

/**
 * Runs a site task that carries a string, picked by kind.
 */
public final class SiteTask implements Runnable {
    public final int kind;
    public final NativeViews.Site site;
    public final String name;

    public SiteTask(NativeViews.Site site, String name, int kind) {
        this.kind = kind;
        this.site = site;
        this.name = name;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                NativeViews.siteLoadUrl(site, name);
                break;
        }
    }
}
