/*
 * Two stateless predicates that decide whether a tap should retry showing the input method and
 * whether to show it now.
 */
package dev.invar;

final class ImeRequest {
    public ImeRequest() {
    }

    public static boolean retryOnTap(
            boolean readerFocused,
            boolean insertApplied,
            boolean keepPageFocus,
            boolean reopenRequested) {
        return readerFocused
                && !insertApplied
                && (!keepPageFocus || reopenRequested);
    }

    public static boolean showNow(
            int attempt,
            boolean windowFocused,
            boolean focusOwner,
            boolean showing,
            boolean readerFocused) {
        // Below attempt 30 focus and showing state are ignored; from attempt 30 on, the reader
        // must also own focus or already be showing.
        return readerFocused
                && windowFocused
                && (attempt < 30 || focusOwner || showing);
    }
}
