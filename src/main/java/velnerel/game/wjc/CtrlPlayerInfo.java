package velnerel.game.wjc;

import android.graphics.Path;
import android.graphics.RectF;

import java.util.Locale;

import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlButton;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.Image;
import velnerel.lib.defkey;

/**
 * Player panel showing the name slot, clock and piece counts. Tournament mode counts tLeft down
 * with 30-second extensions; otherwise tUsed counts up.
 */
public class CtrlPlayerInfo extends CtrlBase {
    private long tLeft;// Count-down total
    private long tUsed = 0;// Total time spent (real time)
    private long tInit = 0;// initial time
    public boolean bTourMode = false;
    public int nExtendLeft;
    public int nInitExtendLeft;
    public boolean bElapse = false;
    long tLastElapsed = 0;
    long tLastLeft = 0;
    int nLastExtendLeft = 0;
    s_player player;
    CtrlBoard board;
    public boolean bSide;
    RectF rcTimeBox = new RectF();
    CtrlButton btnResume;

    public int nClientVersion = 0;
    /**
     * Static, so one pause stops the clocks of every player panel at once.
     */
    static boolean bPaused;

    public CtrlPlayerInfo(s_player player, CtrlBoard board, boolean bSide) {

        bTransparent = true;
        this.player = player;
        this.board = board;
        this.bSide = bSide;

        btnResume = new CtrlButton(mGameView.mContext.getResources().getDrawable(android.R.drawable.ic_media_play), null, false);
        btnResume.registerClickHandler(new CtrlButton.ClickHandler() {
            @Override
            public void onClick(CtrlBase cntr) {
                onResume();
            }
        }).setBounds(0, 0, 36, 36).bVisible = false;
        // The resume button stays hidden and disabled until OnPaint finds a paused AI turn.
        btnResume.bDisabled = true;
        addChild(btnResume);

    }

    void onResume() {
        btnResume.bVisible = false;
        btnResume.bDisabled = true;
    }

    /**
     * Set the parameters for calculating time
     */
    synchronized void setTimeParam(long tTime, int nTotalSlice) {
        // tTime is the main time in ms, and nTotalSlice is the number of 30-second extensions.
        tLeft = tInit = tTime;
        nInitExtendLeft = nExtendLeft = nTotalSlice;
        tUsed = 0;
    }

    synchronized long getTimeLeft() {
        return tLeft;
    }

    /**
     * Only network games use this. Each started 30 s slice past tInit consumes one extension and
     * rewinds tUsed to that slice's start. Example: tInit 60000, tUsed 95000 gives nSlice 2, tLeft
     * 30000 and tUsed 90000.
     */
    synchronized void netTimeSync(long dt) {
        tUsed += dt;

        if (player.isNetRemote() || player.isNetLocal()) {
            if (tUsed < tInit) {
                tLeft = tInit - tUsed;
            } else if (tUsed >= tInit) {
                int nSlice = (int) (tUsed - tInit) / 30000 + 1;
                nExtendLeft = nInitExtendLeft - nSlice;
                tLeft = 30 * 1000;
                tUsed = tInit + (nSlice - 1) * 30 * 1000;
            }
        }
    }


    /**
     * Returns the seconds spent on the turn, counting each consumed extension as 30 s. Example:
     * tLastLeft 10000, one extension used, tLeft 25000 gives -15 + 30 = 15.
     */
    synchronized int startThinking(boolean bStart) {
        if (bStart) {
            bElapse = true;
            tLastLeft = 0;
            tLastElapsed = 0;
            nLastExtendLeft = nExtendLeft;
        } else {
            if (player.isNetLocal()) {
                // round the local time left to whole seconds when the turn ends
                tLeft = (long) (Math.ceil(tLeft / 1000.0) * 1000);
            }

            // Once any extension has been used, ending a turn refills the clock to a full 30 s
            // slice.
            if (nInitExtendLeft > nExtendLeft && tLeft >= 0 && tLeft < 30 * 1000)
                tLeft = 30 * 1000;
            bElapse = false;
        }
        invalidate();
        return (int) ((tLastLeft - tLeft) / 1000) + (nLastExtendLeft - nExtendLeft) * 30;
    }

    public CtrlBase setBounds(int x, int y, int w, int h) {
        // Centers the 36x36 resume button in the panel.
        btnResume.x = w / 2 - 18;
        btnResume.y = h / 2 - 18;
        return super.setBounds(x, y, w, h);
    }

    /**
     * time progression
     *
     * @return invalidation status
     */
    public synchronized boolean elapsed() {
        // Returns true only when the shown second changed, so the caller repaints only then.
        if (!bElapse || bPaused)
            return false;
        long dt = mGameView.getDT();
        boolean bInv = false;
        if (player.isNetLocal() || player.isNetRemote()) {
            // using real timing in network game.
            long now = System.currentTimeMillis();
            // The first tick of a turn has no previous timestamp, so it records the start and
            // tLastLeft instead of subtracting.
            if (tLastElapsed != 0)
                dt = now - tLastElapsed;
            else
                tLastLeft = tLeft;
            tLastElapsed = now;
        }
        if (bTourMode) {
            // The slow path runs once per whole-second change, or at zero, so each announcement
            // fires once.
            if ((int) (tLeft / 1000) != (int) (tLeft - dt) / 1000 || tLeft == 0) {
                tLeft -= dt;
                invalidateRect(rcTimeBox);
                bInv = true;
                // The last 10 seconds are announced. At zero an extension is consumed and the
                // clock resets to 30 s; with none left the time expires.
                if (tLeft <= 10 * 1000) {
                    if (!player.isNetRemote()) {
                        if (tLeft <= 0)
                            if (nExtendLeft > 0) {
                                nExtendLeft--;
                                String str;
                                if (nExtendLeft == 0)
                                    str = Misc.getString(R.string.tour_last30secExtend);
                                else
                                    str = Misc.getString(R.string.tour_30secExtend, nExtendLeft);
                                board.setBoardMessage(str, true);
                                GameView.doSpeech(str, Locale.KOREA, true);
                                tLeft = 30 * 1000;
                            } else {
                                board.eventHandler.OnTimeExpired(this);
                            }
                        else {
                            String str = Integer.toString((int) (tLeft / 1000));
                            board.setBoardMessage(str, true);
                            GameView.doSpeech(str, true);
                        }
                    } else {
                        // network mode. data provided by peer.
                        if (tLeft <= 0 && nExtendLeft > 0) {
                            nExtendLeft--;
                            tLeft = 30 * 1000;
                        }
                        // simulate timeover at local end.
                        if (tLastLeft > 0 && tLeft <= 0)
                            board.eventHandler.OnTimeExpired(this);

                    }
                }
            } else
                tLeft -= dt;
            // Clamped so the display and isTimeouted() never see negative time.
            if (tLeft < 0)
                tLeft = 0;
        } else {
            if (tUsed / 1000 != (tUsed + dt) / 1000) {
                invalidateRect(rcTimeBox);
                bInv = true;
            }
            tUsed += dt;
        }
        return bInv;
    }

    public boolean isTimeouted() {
        // True only when the clock is at zero, no extensions remain and tUsed has recorded time.
        return tLeft <= 0 && tUsed > 0 && nExtendLeft == 0;
    }

    public void OnPaint(Graphics g) {

        // A paused AI turn dims the panel and shows the resume button.
        boolean bPausedAi = bElapse && bPaused && player.isAI();
        if (bPausedAi)
            g.setAlpha(0x40);

        Misc.drawEmbedFrame(g, new RectF(1, 1, width - 1, height - 1), bElapse ? 0xffff942b : 0xff000000);
        CtrlPlayerInfo.drawTourSlot(g, 4, player, 5, 5, width - 10, null);

        g.setFontSize(width < 180 ? 9f : 10);
        g.setFontColor(0x00ffffff, 0xffffffff);
        rcTimeBox.set(5, 31, width - 5, 47);
        if (bTourMode) {
            String str = Misc.getString(R.string.tour_timeleft) + " " + getTimeString(Math.max(0, tLeft));
            g.drawString(str, 5, 32, 20);
            g.drawString(Misc.getString(R.string.tour_30secExtend, nExtendLeft), width - 5, 32, 24);
        } else {
            String str = Misc.getString(R.string.tour_timeused) + " " + getTimeString(tUsed);
            g.drawString(str, 5, 32, 20);
        }
        // Draws the AI search progress as currentMoveIndex of totalMoves; the totalMoves > 0 check avoids dividing by
        // zero.
        if (bElapse && player.isAI() && board.ai.totalMoves > 0) {
            g.setColor(0x000000);
            g.fillRect(5, 31, width, 2);
            g.setColor(0xff942b);
            g.fillRect(5, 31, board.ai.currentMoveIndex * width / board.ai.totalMoves, 2);
        }
        drawAlivePiece(g, bSide, 3, height - 7);

        g.setFontSize(defkey.FONT_SIZE);
        if (bPausedAi) {
            g.setAlpha(255);
            btnResume.bVisible = true;
            btnResume.bDisabled = false;
        } else {
            btnResume.bVisible = false;
            btnResume.bDisabled = true;
        }
    }

    /**
     * Example: 3725000 ms gives hours 1, minutes 2 and seconds 5.
     */
    String getTimeString(long t) {
        int nSec = (int) (t / 1000);
        int nMinute = nSec / 60;
        String str = nMinute / 60 + ":";
        str += Graphics.FLString(nMinute % 60, 2) + ":";
        str += Graphics.FLString(nSec % 60, 2);
        return str;
    }

    /**
     * Image ids are n * 256 plus the side base 0x900 or 0x100. The row is scaled to fit width - 6
     * and never enlarged.
     */
    void drawAlivePiece(Graphics g, boolean bMe, float x, float y) {
        int nCount = board.getState().WIDTH - 1;
        int id;
        float w;
        if (bMe) {
            id = 0x900;
        } else {
            id = 0x100;
        }
        g.setFontSize(12);
        String str;
        float w2 = 0, cx;
        int n;
        for (n = 0; n < nCount; n++) {
            w = board.getState().getImage(n * 256 + id).getWidth();
            w2 += w;
        }
        float scale = Math.min(1f, (width - 6) / w2);
        for (n = 0; n < nCount; n++) {
            w = g.drawImageR(board.getState().getImage(n * 256 + id), x, y, scale, 36);
            if (board.isEdit()) {
                if (board.canAdd(n * 256 + id)) {
                    g.setFontColor(0x0000ff00, 0xfffffffe);
                    str = "+";
                } else {
                    g.setFontColor(0x00ff0000, 0xfffffffe);
                    str = "x";
                }
            } else {
                g.setFontColor(0x00ffffff, 0xfffffffe);
                str = Integer.toString(board.countType(n * 256 + id));
            }
            cx = x + w / 2;
            g.drawString(str, cx, y, 3);
            x += w;
        }
        g.setFontSize(24);
        g.setFontColor(0x00ffffff, 0xffffffff);
        g.drawString(Integer.toString(board.calcScore(bMe)), width - 5, 42, 24);
    }

    /**
     * Returns the piece id under the pointer, or 0 when none is hit.
     */
    int getHotType(int fpx, int fpy) {
        float w;
        int nCount = board.getState().WIDTH - 1;
        int id;
        if (bSide) {
            id = 0x900;
        } else {
            id = 0x100;
        }
        int n;
        float x = 3, y = 3;
        for (n = 0; n < nCount; n++) {
            Image img = board.getState().getImage(n * 256 + id);
            w = img.getWidth();
            if (img.hitTest(fpx - x, fpy - (height - y), 36))
                return n * 256 + id;
            x += w;
        }
        return 0;
    }

    static void drawTourSlot(Graphics g, int limit, s_player player, int x, int y, int w, Tournament.TourInfo sched) {
        RectF rc = new RectF(x, y, x + w, y + 24);

        // High nibble is the round index; a low nibble of 7 or less marks the right side.
        int nIndex = (player.nPosition & 0xf0) >> 4;
        boolean bRight = (player.nPosition & 0xf) <= 7;
        // Past the limit only a location label is drawn, and nothing at all beyond round 3.
        if (nIndex > limit) {
            if (nIndex > 3)
                return;
            Misc.drawEmbedFrame(g, rc, bRight ? 0xff808080 : 0xffff0000);
            g.setFontColor(0x00ffffff, bRight ? 0xfffffff9 : 0xfffffffd);
            g.drawString(Misc.getStringArray(bRight ? R.array.tour_loc : R.array.tour_loc1, nIndex),
                    rc.centerX(), rc.centerY(), 3);
            return;
        }
        int clr = 0xffffffff;
        if (sched != null && (sched.idNextBattle[0] == player.idDB || sched.idNextBattle[1] == player.idDB))
            clr = 0xff00ff00;

        // Clips the scrolling name and face to the rounded slot. The clip is restored before the
        // frame is drawn.
        g.reserveClip();
        Path path = new Path();
        path.addRoundRect(rc, 3, 3, Path.Direction.CW);
        g.clipPath(path);
        g.setFontColor(0xffffffff, bRight ? 0xfffffff9 : 0xfffffffd);
        Misc.drawScrollString(g, player.strName, rc.left + 24, rc.centerY(), rc.width() - 24);
        if (player.imgFace != null) {

            player.imgFace.forceWidth(24);
            if (!bRight)
                g.setRedImageColorFilter();
            g.drawImage(player.imgFace, x, y, 20);
            g.resetImageColorFilter();
        }
        g.recoverClip();
        if (sched != null) {
            if (bRight)
                Misc.drawEmbedFrame2(g, rc, clr);
            else
                Misc.drawEmbedFrame(g, rc, 0xff800000);
        } else {
            Misc.drawEmbedFrame(g, rc, 0xff000000);
        }
    }


    @Override
    protected boolean pointerPressed(int fpx, int fpy) {
        if (inRect(fpx, fpy) && board.isEdit()) {
            int hotType = getHotType(fpx, fpy);
            if (hotType > 0)
                board.importDrag(getScreenX(fpx), getScreenY(fpy), hotType);
            // In edit mode a press inside the panel is consumed even when no piece is hit.
            return true;
        }
        return false;
    }

}
