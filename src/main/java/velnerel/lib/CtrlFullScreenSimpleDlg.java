/*
 * Shows a full-screen popup with a rich text box centred on it; a selection in that box dismisses
 * it. Every instance pushes itself onto the static stack when created and pops off when closed. On
 * the first paint it plays the popup sound, fits the box to short text and grabs the screen area
 * behind it. Later paints redraw that area. OnSelChange only sets bClose; the next OnPaint
 * performs the close and reports msg.nSelect to the close listener.
 */
package velnerel.lib;

import java.util.Stack;

public class CtrlFullScreenSimpleDlg extends CtrlBase {
	
	public MSEventHandler iHandler;
	
	public static final int _DialogWidth = (304+32);
	
	private boolean bClose = false;
	
	private int nDefaultMusic;
	public static Stack<CtrlFullScreenSimpleDlg> stack = new Stack<CtrlFullScreenSimpleDlg>();
	
	private MSEventHandler onCloseHandler; 
	public CtrlFullScreenSimpleDlg(){
		stack.push(this);
		setBounds(0,0,GameView.ASW, GameView.ASH);
		// The box is 326 px wide and starts 5 px right of a 336 px column centred on the screen.
		msg = new CtrlRichTextBox(width/2 - _DialogWidth/2+5, 12, 326, height-24, true){
			@Override
			public boolean OnSelChange(int selected) {
				super.OnSelChange(selected);
				CtrlFullScreenSimpleDlg.this.bClose = true;
				CtrlFullScreenSimpleDlg.this.msg.setVisible(false);
				return true;
			}
		};
		msg.setDefaultColor(0xffffff, Graphics.FNTBG_FLOAT);
		addChild(msg);
	}
	
	/**
	 * pop removes the top entry, so dialogs must close in reverse order of creation for the stack
	 * to stay matched.
	 */
	private void onClose(){
		parent.removeChild(this);		
		stack.pop();
		if(imgBackground != null)
			imgBackground.release();
		
		if(onCloseHandler != null)
			onCloseHandler.onResult(msg.nSelect);
	
	}
	
	public void setOnCloseListener(MSEventHandler onCloseHandler){
		this.onCloseHandler = onCloseHandler;
	}			

	public void addImage(Image[] images){
		msg.setImgEmbed(images.clone());
	}

	@Override
	public void setText(String text){
		msg.setText(text);
	}

    public void setPopupSound(int nDefaultMusic){
    	this.nDefaultMusic = nDefaultMusic; 
    }
	
	private void playDefaultMusic(){
		if(nDefaultMusic > 0)
			mGameView.playEffect(nDefaultMusic);
	}
	
	private CtrlRichTextBox msg;
	private void onStart(Graphics g){
		playDefaultMusic();
		// Text shorter than the screen is centred vertically, and the box gets 6 px extra height.
		if(msg.getActualHeight() < height){
			msg.setBounds(msg.x, height/2 - msg.getActualHeight()/2,
					msg.width, msg.getActualHeight() + 6);
		}
		
		// Captures a 12 px margin around the box; later paints draw this image back as the
		// dialog's backdrop.
		imgBackground = g.getImage(msg.x-12, msg.y-12, msg.width+24, msg.height+24);
	}
	
	@Override
	public void OnPaint(Graphics g) {
		if(imgBackground == null){
			onStart(g);
		}else{
			g.drawImage(imgBackground, msg.x-12, msg.y-12, 20);
		}
			
		// Repaints continuously so a pending close is handled on the next frame.
		invalidate();
		
		if(bClose) {
			bClose = false;
			onClose();
			return;
		}
		
		g.setColor(0xffffff);
		g.line_paint.setStrokeWidth(2);
		g.drawRoundRect(msg.x-9, msg.y-9, msg.width + 18, msg.height + 18, 10, 10);
	}

}
