/*
 * Tracks a screen's state and its current scene, with a stack so a state can call another and
 * return to it. dispatch runs each frame: it counts frames since the last change and resets the
 * scene, the popup's children and the input scene whenever the state changes. Input reaches the
 * popup dialog only while the current scene equals the input scene.
 */
package velnerel.game.wjc;

import java.util.Stack;

import velnerel.lib.CtrlPopup;
import velnerel.lib.Graphics;
import velnerel.lib.defkey;

public class MainBase {
	int nState, nLastState = -1;
	int nScene, nLastScene;
	int nInputScene = 1;
	Stack<Integer> stkState = new Stack<Integer>();
	CtrlPopup dlg = new CtrlPopup() {
		@Override
		public void OnPaint(Graphics g) {
			super.OnPaint(g);
			OnRedrawBackground(g);
		}
	};
	public void callState(int nState) {
		// The current state is pushed so that returnState can restore it; resetState clears the
		// stack.
		stkState.push(this.nState);
		this.nState = nState;
	}
	public boolean returnState() {
		if(stkState.isEmpty()) return false;
		nState = stkState.pop();
		return true;
	}
	public void resetState(int nState) {
		nLastState = -1;
		nScene = 0;
		this.nState = nState;
		stkState.removeAllElements();
	}
	
	int nAniTicker;
	void dispatch(Graphics g) {
		// The ticker is incremented before the change check, so on the first frame of a new state
		// or scene it reads 0.
		nAniTicker++;
		if(nState != nLastState) {
			nScene = nLastScene = 0;
			nAniTicker = 0;
			nLastState = nState;
			dlg.removeChildren();
			nInputScene = 1;
		}
		else if(nScene != nLastScene) {
			nAniTicker = 0;
			nLastScene = nScene;
		}
	}
	void setInputScene(int nInputScene) {
		this.nInputScene = nInputScene;
	}

	void OnInput(int nInput) {
		// Input arriving in any other scene is dropped.
		if(nScene == nInputScene) {
			// key 28 skips to the closing scene
			if(nInput == defkey.KEY_CLR) {
				nScene = 999;
			}
			else
				dlg.onInput(nInput);
		}
	}
	public void OnRedrawBackground(Graphics g) {
	}
}
