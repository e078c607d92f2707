/*
 * Keeps a mirror of the editor's text and selection (main fields), the app's last reported text
 * (app fields), a native view generation and an epoch base, and turns each incoming Snapshot into
 * a Decision. onViewSwitched arms a pending generation; until a snapshot with that viewGen reaches
 * apply, apply only refreshes the app mirror and returns NONE. apply then compares the snapshot
 * with the stored main state, updates it and picks show, hide, restart, selection update or
 * nothing. syncFromEditable and recordLocalEdit feed the editor side back into the same main
 * fields between snapshots.
 */
package dev.invar;

/**
 * Decision core for the app's IME session.
 *
 * <p>This class decides what IME lifecycle action should follow a snapshot.
 */
final class ImeSession {
    /**
     * State as last acted on; apply overwrites it on activation, and on deactivation resets it to
     * empty text, zero selection and session 0.
     */
    String mainText = "";
    int mainSelStart;
    int mainSelEnd;
    boolean mainActive;
    boolean mainCatching;
    int mainImeAction;
    int mainSession;
    /** The epoch state carried by the most recently executed IME lifecycle action. */
    int epochSentBase;

    /**
     * Text the app side last reported; apply refreshes it from non-catching snapshots, even while
     * the editor mirror is held back.
     */
    String appText = "";
    int appSelStart;
    int appSelEnd;

    /** Non-zero while waiting for the first snapshot of a switched view. */
    int pendingViewSyncGen;

    /** Generation of the current native view. */
    int currentViewGen = 1;

    public ImeSession() {
    }

    /**
     * Requires matching sessions; an actionType of 0 passes for any menu type, otherwise it must
     * equal contextMenuType exactly, so 2 against 3 is refused.
     */
    public static boolean allowsTextMenuAction(int bridgeSession, int mainSession,
            int actionType, int contextMenuType)
    {
        return bridgeSession == mainSession &&
                (actionType == 0 || contextMenuType == actionType);
    }

    public boolean isAwaitingViewSync() { return pendingViewSyncGen != 0; }

    /**
     * Compares only with the current generation, not the pending one, so during a switch both
     * checks use the generation set by onViewSwitched.
     */
    public boolean isStaleViewSnapshot(Snapshot snapshot) {
        return snapshot.viewGen != currentViewGen;
    }

    /** Advance the generation of the native view and block requests until its snapshot arrives. */
    public void onViewSwitched(int viewGeneration, int currentEpoch) {
        currentViewGen = viewGeneration;
        pendingViewSyncGen = viewGeneration;
        epochSentBase = currentEpoch;
    }

    /** Mirror the editor's text and selection, clamping the selection to the text. */
    public void syncFromEditable(String bridgeText, int selStart, int selEnd) {
        mainText = bridgeText == null ? "" : bridgeText;
        int len = mainText.length();
        // Start and end are clamped separately and are not reordered: with "abc", selStart 5
        // becomes 3 and selEnd -1 becomes 0.
        mainSelStart = Math.max(0, Math.min(selStart, len));
        mainSelEnd = Math.max(0, Math.min(selEnd, len));
    }

    /** Record a local edit when it belongs to the active, non-catching session. */
    public void recordLocalEdit(int bridgeSession, String bridgeText,
            int selStart, int selEnd)
    {
        // Edits from another session, a catching session or while inactive are dropped so they
        // cannot overwrite the mirror.
        if (mainActive && !mainCatching && mainSession == bridgeSession)
            syncFromEditable(bridgeText, selStart, selEnd);
    }

    /**
     * Repeats the checks apply makes before its action-change branch: e.g. mainImeAction 2 to 3
     * gives true, but 2 to 4 gives false because a change involving 4 reactivates instead.
     */
    public boolean willRestartSameEpochEditorForActionChange(Snapshot u) {
        if (u.viewGen != currentViewGen) return false;
        if (pendingViewSyncGen != 0) return false;
        if (!u.active || !mainActive || u.catching || mainCatching) return false;
        if (u.session != mainSession || u.letGo) return false;
        boolean mainGo = mainImeAction == 4;
        boolean updateGo = u.imeAction == 4;
        return mainGo == updateGo && u.imeAction != mainImeAction;
    }

    /**
     * True when the given epoch differs from the last acted-on epoch and the
     * taken epoch has not caught up with it.
     */
    public boolean isInFlightInEpoch(int nowEpoch, int takenEpoch) {
        // With epochSentBase 5: now 7 and taken 6 gives true; taken 7 or now 5 gives false.
        return nowEpoch != epochSentBase && takenEpoch != nowEpoch;
    }

    /**
     * Checks in a fixed order: view generation, inactive snapshot, activation, action change,
     * in-flight or catching, then content follow-up; the first match returns.
     */
    public Decision apply(Snapshot update,
                          int nowEpoch,
                          boolean isNewText,
                          boolean isEpochContentFollowUp,
                          boolean isNewViewport,
                          boolean stayPassive,
                          boolean isEpochProgress,
                          boolean textInputServedByFocusedView,
                          boolean focusedViewCurrentlyTapping,
                          boolean inputConnectionCurrentlyFindable)
    {
        // Read once so the branch below does not see the reset made inside it.
        boolean awaitingViewSync = pendingViewSyncGen != 0;
        boolean viewSynced = false;
        if (awaitingViewSync) {
            if (update.viewGen != pendingViewSyncGen) {
                // Snapshot from another view: only refresh the app-side text mirror.
                if (update.active && !update.catching && update.session == mainSession) {
                    appText = update.text;
                    appSelStart = update.selStart;
                    appSelEnd = update.selEnd;
                }
                return new Decision(Action.NONE, false, false, false);
            }
            // Clearing the pending generation and resetting the epoch base ends the switch; later
            // snapshots go through the normal stale check.
            pendingViewSyncGen = 0;
            epochSentBase = nowEpoch;
            // The first snapshot of the new view always (re)activates the editor.
            viewSynced = true;
        } else {
            if (update.viewGen != currentViewGen) {
                // Stale snapshot from a previous view.
                return new Decision(Action.NONE, false, false, false);
            }
        }

        // Captured before the fields change, because the hide/show/restart choice depends on the
        // state before this snapshot.
        boolean wasActive = mainActive;
        if (!update.active) {
            mainActive = false;
            mainCatching = false;
            mainImeAction = 0;
            mainSession = 0;
            appText = ""; appSelStart = 0; appSelEnd = 0;
            mainText = ""; mainSelStart = 0; mainSelEnd = 0;
            // The base moves to now so later epochs are judged against the deactivation point.
            epochSentBase = nowEpoch;
            // Hiding happens only on the active-to-inactive edge; repeated inactive snapshots
            // yield NONE.
            if (wasActive) {
                return new Decision(Action.HIDE_KEYBOARD, false, true, false);
            }
            return new Decision(Action.NONE, false, false, false);
        }
        boolean sessionChanged = update.session != mainSession;
        boolean endpointChanged = sessionChanged ||
                update.catching != mainCatching;
        boolean actionChanged = update.imeAction != mainImeAction;
        // True only when exactly one of the two action values is 4.
        boolean actionKindChanged = (mainImeAction == 4) != (update.imeAction == 4);
        // Never set on the first snapshot of a new view or when the editor was inactive.
        boolean retryShowOnTap = !viewSynced && wasActive &&
                ImeRequest.retryOnTap(
                        isEpochProgress,
                        textInputServedByFocusedView,
                        focusedViewCurrentlyTapping,
                        inputConnectionCurrentlyFindable
                );
        // Any of these makes the snapshot rebind the editor rather than adjust it.
        boolean activationState = viewSynced || !wasActive || endpointChanged ||
                actionKindChanged || update.letGo;
        if (activationState) {
            mainActive = true;
            mainCatching = update.catching;
            mainImeAction = update.imeAction;
            mainSession = update.session;
            // A catching session starts with empty text in both mirrors and gets a new catcher
            // generation.
            if (update.catching) {
                appText = ""; appSelStart = 0; appSelEnd = 0;
                mainText = ""; mainSelStart = 0; mainSelEnd = 0;
                mainCatcherGen += 1;
            } else {
                appText = update.text;
                appSelStart = update.selStart; appSelEnd = update.selEnd;
                mainText = appText;
                mainSelStart = appSelStart; mainSelEnd = appSelEnd;
            }
            // A fresh activation or a session swap starts a new epoch base.
            if (!wasActive || sessionChanged) epochSentBase = nowEpoch;
            // SHOW_KEYBOARD only from inactive; otherwise the existing connection is restarted.
            return new Decision(
                    wasActive ? Action.RESTART_INPUT : Action.SHOW_KEYBOARD,
                    retryShowOnTap, true, false);
        }
        if (!update.catching) {
            appText = update.text;
            appSelStart = update.selStart; appSelEnd = update.selEnd;
        }
        // Computed before the action branch, but only used after it, so an action change restarts
        // even while in flight.
        boolean inFlight = isInFlightInEpoch(nowEpoch, update.taken);
        if (actionChanged) {
            mainImeAction = update.imeAction;
            // With stayPassive the editor mirror keeps its old text while the app mirror already
            // took the new one.
            if (!update.catching && !stayPassive) {
                mainText = update.text;
                mainSelStart = update.selStart; mainSelEnd = update.selEnd;
            }
            return new Decision(Action.RESTART_INPUT, retryShowOnTap, true, false);
        }
        // In flight, the editor mirror stays as is so an older snapshot cannot overwrite newer
        // local edits.
        if (inFlight || update.catching) return new Decision(Action.NONE, retryShowOnTap, false, false);
        mainText = update.text;
        mainSelStart = update.selStart; mainSelEnd = update.selEnd;
        // New text in an epoch follow-up restarts on a new viewport, otherwise updates the
        // editable in place.
        if (isNewText && isEpochContentFollowUp)
            return isNewViewport
                    ? new Decision(Action.RESTART_INPUT, retryShowOnTap, true, false)
                    : new Decision(Action.UPDATE_SELECTION, retryShowOnTap, false, true);
        return new Decision(Action.NONE, retryShowOnTap, false, false);
    }

    /** Incremented each time a catching session is activated. */
    int mainCatcherGen;

    /**
     * Immutable view of app-side state for one apply call; taken is compared with the current
     * epoch.
     */
    public static final class Snapshot {
        final boolean active;
        final boolean catching;
        final int imeAction;
        final int session;
        final boolean letGo;
        final String text;
        final int selStart;
        final int selEnd;
        final int taken;

        /** The native View generation this snapshot was delivered on. */
        final int viewGen;

        public Snapshot(boolean active, boolean catching, int imeAction,
                        int session, boolean letGo,
                        String text, int selStart, int selEnd, int taken, int viewGen) {
            this.active = active;
            this.catching = catching;
            this.imeAction = imeAction;
            this.session = session;
            this.letGo = letGo;
            // A null text is stored as "", so apply never copies null into the mirrors.
            this.text = text != null ? text : "";
            this.selStart = selStart;
            this.selEnd = selEnd;
            this.taken = taken;
            this.viewGen = viewGen;
        }

        /**
         * Defaults viewGen to 1, matching the initial currentViewGen, so such snapshots pass the
         * stale check until a view switch.
         */
        public Snapshot(boolean active, boolean catching, int imeAction,
                        int session, boolean letGo,
                        String text, int selStart, int selEnd, int taken) {
            this(active, catching, imeAction, session, letGo, text,
                    selStart, selEnd, taken, 1);
        }
    }

    /**
     * Immutable result; the caller acts on action and the three flags.
     */
    public static final class Decision {
        final Action action;
        final boolean retryShowOnTap;
        final boolean invalidateConnection;

        /** Update the editable in place instead of rebinding the connection. */
        final boolean syncEditableInPlace;

        public Decision(Action action, boolean retryShowOnTap, boolean invalidateConnection,
                boolean syncEditableInPlace) {
            this.action = action;
            this.retryShowOnTap = retryShowOnTap;
            this.invalidateConnection = invalidateConnection;
            this.syncEditableInPlace = syncEditableInPlace;
        }
    }

    public enum Action { NONE, SHOW_KEYBOARD, HIDE_KEYBOARD, RESTART_INPUT, UPDATE_SELECTION }
}
