package velnerel.lib;

import java.util.Stack;

/**
 * Pushes its child list onto a stack so new content can be shown, then brings back the last saved
 * children; restoring with an empty stack does nothing.
 */
public class CtrlPopup extends CtrlBase {

	Stack<CtrlBase> firstChildStack = new Stack<CtrlBase>();
   
	public void saveChildren() {
		firstChildStack.push(child);
		this.child = null;
	}

	public void restoreChildren() {
		if(firstChildStack.isEmpty()) return;
		removeChildren();
		this.child = firstChildStack.pop();
		invalidate();
	}
   
	@Override
    public void OnPaint(Graphics g) {
    }
	
}
