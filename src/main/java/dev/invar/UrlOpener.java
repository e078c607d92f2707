/*
 * Chooses how to open a web URL from the packages that resolve it, the known browsers, the default
 * browser and a verified-app-link test. Browsers are deduplicated and filtered first. The
 * resolvers are then split into non-browser apps that pass the test and browsers that resolved.
 * When this app itself resolves the URL, a browser order is picked: the default browser alone if
 * it is a known browser, else the resolving browsers, else all known browsers. The plan is APP if
 * any app remains, BROWSER if any browser is known, and NONE otherwise.
 */
package dev.invar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

final class UrlOpener {

    public enum Kind { NONE, APP, BROWSER }

    /**
     * Result of plan: its kind, whether verified app links are tried first, the candidate app
     * packages and the fallback browsers, the lists held as read-only views.
     */
    public static final class Plan {
        final Kind kind;

        final boolean tryVerifiedFirst;

        final List<String> appPackages;

        final List<String> browserPackages;

        public Plan(Kind kind, boolean tryVerifiedFirst,
                 List<String> appPackages, List<String> browserPackages) {
            this.kind = kind;
            this.tryVerifiedFirst = tryVerifiedFirst;
            this.appPackages = Collections.unmodifiableList(appPackages);
            this.browserPackages = Collections.unmodifiableList(browserPackages);
        }

    }

    /**
     * Lower-cases with Locale.ROOT so the result does not depend on the device locale: "HTTPS"
     * gives "https", while "ftp" or null gives null.
     */
    public static String webScheme(String scheme) {
        if (scheme == null) return null;
        String s = scheme.toLowerCase(Locale.ROOT);
        if ("https".equals(s) || "http".equals(s)) return s;
        return null;
    }

    private UrlOpener() {}

    public static Plan plan(String ownPackage,
                         List<String> resolvers,
                         Collection<String> browsers,
                         String defaultBrowser,
                         Predicate<String> verifiedAppLink) {
        // Known browsers in first-seen order with duplicates removed, leaving out null, empty,
        // "android" and this app's own package.
        Set<String> browserSet = new HashSet<>();
        List<String> browserOrder = new ArrayList<>();
        if (browsers != null) {
            for (String b : browsers) {
                if (b == null || b.isEmpty() || "android".equals(b)
                        || b.equals(ownPackage)) {

                    continue;
                }
                if (browserSet.add(b)) browserOrder.add(b);
            }
        }

        List<String> apps = new ArrayList<>();
        List<String> browsersSeen = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        boolean seesOwn = false;
        if (resolvers != null) {
            for (String r : resolvers) {
                if (r == null || r.isEmpty() || "android".equals(r)) continue;
                // When the own package resolves the URL, that fact is recorded and the package is
                // not kept as a candidate.
                if (r.equals(ownPackage)) { seesOwn = true; continue; }
                if (browserSet.contains(r)) {
                    if (!browsersSeen.contains(r)) browsersSeen.add(r);
                    continue;
                }
                // seen.add runs first, so the predicate is consulted once per distinct package; a
                // null predicate accepts all.
                if (seen.add(r) && (verifiedAppLink == null || verifiedAppLink.test(r))) {
                    apps.add(r);
                }
            }
        }

        // Verified links are suggested first only when this app does not itself resolve the URL.
        boolean tryVerifiedFirst = !seesOwn;

        List<String> orderedBrowsers = Collections.emptyList();
        // A browser order is chosen only when the own package resolves the URL; otherwise the list
        // stays empty. Example: own "me", resolvers [me, b1, x], browsers [b1, b2], no default
        // gives apps [x], browsers [b1], kind APP.
        if (seesOwn && !browserSet.isEmpty()) {
            if (defaultBrowser != null && !defaultBrowser.isEmpty()
                    && !"android".equals(defaultBrowser)
                    && !defaultBrowser.equals(ownPackage)
                    && browserSet.contains(defaultBrowser)) {
                orderedBrowsers = Collections.singletonList(defaultBrowser);
            } else {
                orderedBrowsers = !browsersSeen.isEmpty() ? browsersSeen : browserOrder;
            }
        }

        if (!apps.isEmpty()) {
            return new Plan(Kind.APP, tryVerifiedFirst, apps, orderedBrowsers);
        }
        // BROWSER is returned whenever any browser is known, even if none resolved this URL, and
        // such a plan never tries verified links first.
        if (!browsersSeen.isEmpty() || !browserSet.isEmpty()) {
            return new Plan(Kind.BROWSER, /*tryVerifiedFirst*/false,
                    Collections.emptyList(), orderedBrowsers);
        }
        return new Plan(Kind.NONE, false,
                Collections.emptyList(), Collections.emptyList());
    }
}
