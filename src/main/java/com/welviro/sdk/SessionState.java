/*
 * Lists the session states, each with a flag value whose bit 9 marks it as open.
 */
package com.welviro.sdk;

public enum SessionState {
    Created (0),
    CreatedTokenLoaded(1),

    Open (514),
    OpenActivated (515),
    OpenRecalled (516),
    OpenDisconnected (517),
    ClosedLoginFailed (262),
    Closed (263);

    static final int FLAG_OPEN          = 1 << 9;

    int flags;

    SessionState(int flags) {

        this.flags = flags;
    }

    public boolean isOpen() {
        // FLAG_OPEN is 512. Open(514), OpenActivated(515), OpenRecalled(516) and
        // OpenDisconnected(517) have that bit set, while Created(0), CreatedTokenLoaded(1),
        // ClosedLoginFailed(262) and Closed(263) do not.
        return (this.flags & SessionState.FLAG_OPEN) != 0;
    }
}
