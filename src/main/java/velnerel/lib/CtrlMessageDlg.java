/*
 * A dialog showing a rich-text message, an optional text input and OK or Cancel buttons chosen by
 * bit flags. Children are added in a fixed order (message, then input, then buttons), and
 * getActualHeight and recalcLayout count on that order to find the buttons by index. Clicks call
 * OnOK or OnCancel, empty hooks for subclasses to fill in.
 */
package velnerel.lib;

import velnerel.game.wjc.Misc;

public class CtrlMessageDlg extends CtrlBase {
	static final int BTN_OK = 1;
	static final int BTN_CANCEL = 2;
	/**
	 * Equals 3, adding both buttons.
	 */
	static final int BTN_OKCANCEL = BTN_OK|BTN_CANCEL;
	CtrlRichTextBox msg;
	CtrlEdit edit;
	
	public CtrlMessageDlg(String strMessage, int fButtons) {
		addMsg(strMessage);
		addButtons(fButtons);
	}

	public CtrlMessageDlg(String strMessage, String strDefault, int nMaxLen, int fButtons) {
		addMsg(strMessage);
		addInput(strDefault, nMaxLen);
		addButtons(fButtons);
	}

	private void addMsg(String strMessage) {
		msg = new CtrlRichTextBox(true, 310);
		msg.setText(strMessage);
		msg.setDefaultColor(0xff942b, 0x00000000);
		addChild(msg);
	}

	private void addInput(String strDefault, int nMaxLen) {
		edit = new CtrlEdit(strDefault, nMaxLen);
		edit.setFontSize(12);
		edit.bShadow = false;
		addChild(edit);
	}

	private void addButtons(int fButtons) {
		if((fButtons&BTN_OK) == BTN_OK) {
			addChild(new CtrlButton(png.loadImageAsDrawable("imgCommon", 20), Misc.getString(android.R.string.ok), false)
        	.registerClickHandler(new CtrlButton.ClickHandler() {
                @Override
                public void onClick(CtrlBase sender) {
                	OnOK();
                }
            })).setID(BTN_OK);
		}

		if((fButtons&BTN_CANCEL) == BTN_CANCEL) {
			addChild(new CtrlButton(png.loadImageAsDrawable("imgCommon", 21), Misc.getString(android.R.string.cancel), false)
	        	.registerClickHandler(new CtrlButton.ClickHandler() {
	                @Override
	                public void onClick(CtrlBase sender) {
	                	OnCancel();
	                }
	            })).setID(BTN_CANCEL);
		}
	}
	
	public String getInputString() {
		// Returns null when there is no input field or its text is empty.
		if(edit!=null && edit.strTitle!=null && edit.strTitle.length()!=0)
			return edit.strTitle;
		return null;
	}
	
	@Override
	public int getActualHeight() {
		final int EDGE_H = 8;
		int msgH = msg.getActualHeight();
		// Example: message 40 gives 64, an input raises it to 96, and buttons to 130.
		int h = msgH + 16 /*예비 */ + EDGE_H;
		int i=0;
		if(edit != null) {
			h += 32;
			i++;
		}

		// i counts the input, plus one for the message; any further child means a button row.
		if(countChild()>i+1)
			h += 34;

		return h;
	}
	
	@Override
	public void recalcLayout() {
		int EDGE_H = 4;
		int iTotal = countChild();
		int i=1;
		int top = EDGE_H;
		msg.setBounds(EDGE_H, top, width-2*EDGE_H, msg.getActualHeight()+16);
		top += msg.height;
		if(edit != null) { 
			edit.setBounds(EDGE_H, top+EDGE_H, width-2*EDGE_H, 24);
			i++;
		}

		if((iTotal) > i) {
			// Buttons share the width minus 6 evenly along the bottom; width 300 with two buttons
			// gives 147 each.
			int dw = (width-2*3)/(iTotal-i);
			int cx = 0;
			for(;i<iTotal;i++) {
				CtrlBase ctrl = getChildByIndex(i);
				if(ctrl!=null) {
					ctrl.setBounds(cx+EDGE_H-1, height-EDGE_H-30, dw-1, 30);
					cx+=dw;
				}
			}
		}

		super.recalcLayout();
	}
	
	 @Override
	 public void OnPaint(Graphics g) {
		 g.setColor(0);
		 g.fillRoundRect(1, 1, width-3, height-3, 5, 5);
		 g.setColor(0xff942b);
		 g.drawRoundRect(1, 1, width-3, height-3, 5, 5);
	 }
     
	public void OnCancel() {
	}

	public void OnOK() {
	}

}
