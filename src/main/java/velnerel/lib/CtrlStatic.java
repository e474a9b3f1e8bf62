/*
 * Paints a static label. An optional filled rounded background comes first. Then either the image
 * is stretched to fill the control (only when there is no title), or the title is centred and
 * split into lines at each newline.
 */
package velnerel.lib;

public class CtrlStatic extends CtrlBase{

	public Image imgStatic;
	int rgbBase=0;//transparent 
	int rgbFont=0xffffff;
	int nFntSize=defkey.FONT_SIZE;
	public CtrlStatic(){
	}
	public CtrlStatic(Image imgStatic,String strTitle){
		super();
		this.imgStatic=imgStatic;
		this.strTitle=strTitle;
	}
	public CtrlStatic setProperty(int rgbFont,int rgbBase,int nFntSize){
		this.rgbFont=rgbFont;
		this.rgbBase=rgbBase;
		this.nFntSize=nFntSize;
		return this;
	}
	@Override
	public void OnPaint(Graphics g) {
		if(!bTransparent){
			g.setColor(rgbBase);
			g.fillRoundRect(0,0,width,height);
		}
		if(strTitle==null && imgStatic!=null){
			imgStatic.forceSize(width, height);
			g.drawImage(imgStatic, 0, 0, 20);
		}
		if(strTitle!=null){
			g.setFontSize(nFntSize);
			g.setFontColor(rgbFont,bDisabled? Graphics.FNTBG_DISABLED:Graphics.FNTBG_TRANSPARENT);
			int ln=1;
			int index=strTitle.indexOf('\n');
			
			if(index<0) g.drawString(strTitle, width/2, height/2, 3);
			else {
				// Counts the lines, then starts half the block's height above the middle; for
				// "A\nB", ln is 2 and the first line sits one font height above the middle. The
				// counting loop leaves index at -1, so the do loop's search starts at 0.
				int y=height/2;
				while(index>=0){
					index=strTitle.indexOf('\n',index+1);
					ln++;
				}
				y-=(ln*g.FNT_HEIGHT)/2;
				int st=0;
				do{
					index=strTitle.indexOf('\n',index+1);
					if(index==-1){
						g.drawString(strTitle.substring(st), width/2, y, 17);
					}else{
						g.drawString(strTitle.substring(st,index),width/2, y,17);
					}
					st=index+1;
					y+=g.FNT_HEIGHT;
				}while(index>=0);
				
			}
			// Restores the default size, since later drawing on this Graphics expects it.
			g.setFontSize(defkey.FONT_SIZE);
		}
	}
}
