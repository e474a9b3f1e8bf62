package velnerel.lib;

/**
 * Horizontal slider from nMin to nMax in steps of nStep. A press or drag moves the knob to the
 * pointer and calls OnSelChange with the stepped value; nSelect holds the value.
 */
public class CtrlDragBar extends CtrlBase {
	private int nMin, nMax, nStep;
	private static final int KNOB = 12;

	public CtrlDragBar(int min, int max, int step, int value)
	{
		nMin = min;
		nMax = max;
		nStep = Math.max(1, step);
		nSelect = value;
		bTransparent = true;
	}

	public void OnSelChange(int v)
	{
		nSelect = v;
	}

	private int valueAt(int px)
	{
		float f = (float)(px - KNOB) / Math.max(1, width - 2*KNOB);
		int v = nMin + Math.round(f * (nMax - nMin) / nStep) * nStep;
		return Math.max(nMin, Math.min(nMax, v));
	}

	public void OnPaint(Graphics g)
	{
		int cy = height/2;
		g.setColor(0x808080);
		g.fillRoundRect(KNOB, cy-3, width-2*KNOB, 6, 3, 3);
		float kx = KNOB + (float)(nSelect - nMin) * (width - 2*KNOB) / Math.max(1, nMax - nMin);
		g.setColor(0x68E8F4);
		g.fillRoundRect(KNOB, cy-3, kx-KNOB, 6, 3, 3);
		g.setColor(GameView.IsDragging(this) ? 0xFFFFFF : 0xC0C0C0);
		g.fillRoundRect(kx-KNOB, cy-KNOB, 2*KNOB, 2*KNOB, KNOB, KNOB);
	}

	protected boolean pointerPressed(int px, int py)
	{
		if (!inRect(px, py)) return false;
		GameView.setDraggingAnchor(this);
		OnSelChange(valueAt(px));
		invalidate();
		return true;
	}

	protected boolean pointerDragged(int px, int py)
	{
		if (!GameView.IsDragging(this)) return false;
		OnSelChange(valueAt(px));
		invalidate();
		return true;
	}

	protected boolean pointerReleased(int px, int py)
	{
		if (!GameView.IsDragging(this)) return false;
		GameView.setDraggingAnchor(null);
		invalidate();
		return true;
	}
}
