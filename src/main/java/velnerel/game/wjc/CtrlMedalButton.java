package velnerel.game.wjc;

import velnerel.lib.CtrlButton;
import velnerel.lib.Graphics;
import velnerel.lib.MathExt;

public class CtrlMedalButton extends CtrlButton {

    boolean bNew;
    boolean bSet;
    float dy = 0;

    public CtrlMedalButton(int medalId, boolean bNew, boolean bSet) {
        this.bNew = bNew;
        this.bSet = bSet;
        // Medal ids are offset by 256, so id - 256 gives back the medal index when drawing.
        this.id = 256 + medalId;
    }

    public void OnPaint(Graphics g) {
        // While pressed the icon eases down toward 3 pixels, and it springs back to 0 on release.
        if (bPushed)
            dy = MathExt.approach(dy, 3, 2f, 0.1f);
        else
            dy = MathExt.approach(dy, 0, 1f, 0.1f);
        float cx = width / 2;
        float cy = (int) (height / 2 + dy);
        png.drawGeneralImage(g, 5, bSet ? 1 : 0, cx, cy, 40, -1, 3);
        if (bSet) {
            png.drawGeneralImage(g, 7, id - 256, cx, cy - 1, 28, -1, 3);
            if (bNew)
                png.drawGeneralImage(g, 5, 2, cx - 20, cy - 20, 10, -1, 20);
        }
        // Repainting every frame keeps the easing running.
        invalidate();
    }

}
