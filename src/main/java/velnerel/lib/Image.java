package velnerel.lib;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * 비트맵 이미지 확장 포맷 관리 클래스 <br/><br/>
 * 
 * << 특징 >> <br/>
 * 
 * 1. 기본 PNG 포맷을 그대로 사용하면서 부가적인 원점좌표들을 저장할 수 있음 <br/>
 * 
 * */
public class Image implements MSNetwork.Transmittable {
	/**
	 * JPEG quality (0–100) used by send and getSignature.
	 */
	final static int DEAFULT_QUALITY = 80;

	public Bitmap bmp;
	public Bitmap shadowBmp;
	/**
	 * Logical draw size; may differ from the bitmap's pixel size, which zoom and forceSize never
	 * change.
	 */
	public float width;				// zoom應 resizeW
	public float height;			//             resizeH
	// pngx 영역
	private int[] xOff;
	private int[] yOff;
    private int nOriginCount ;

	/**
	 * Cached hash from getSignature; 0 means not yet computed.
	 */
	private int signature;
	
	public Image(){
		bmp = null;
		shadowBmp = null;
		width=0;
		height=0;
		xOff=null;
		yOff=null;
		nOriginCount=0;
		signature = 0;
	}
	
	/**
	 * Recycles both bitmaps and nulls the fields, so a repeated call does nothing.
	 */
	public void release(){
		if ( bmp != null ){
			bmp.recycle();
			bmp = null;
		}
		if ( shadowBmp != null ){
			shadowBmp.recycle();
			shadowBmp = null;
		}
		
	}
	/* Image 객체 관리 */
	/**
	 * 지정된 IMG BYTE 배열로, 대응되는 Image 객체를 생성한다<br/>
	 * 
	 * 
	 * @param imageData
	 *            이미지 데이터
	 * @param imageOffset
	 *            데이터 시작 오프셋
	 * @param imageLength
	 *            데이터 길이
	 * @return Image
	 */
	public static Image createImage(byte[] imageData, int imageOffset,
			int imageLength) {
		Image ret = new Image();
		try {	
			// pngx layout, little-endian: 4-byte signature, 4-byte origin count n, then n pairs of
			// 16-bit x,y, then plain PNG data. For n = 3 the PNG starts 8 + 3*4 = 20 bytes in.
			if (is_pngx(imageData, imageOffset)) {
				ret.nOriginCount = readIntC(imageData, imageOffset + 4);
				if ( ret.nOriginCount > 0 ){
					ret.xOff = new int[ret.nOriginCount];
					ret.yOff = new int[ret.nOriginCount];
					for (int i = 0; i < ret.nOriginCount; i++) {
						ret.xOff[i] = readShortC(imageData, imageOffset + 8 + i * 4);
						ret.yOff[i] = readShortC(imageData, imageOffset + 10 + i * 4);
					}
				}
				// Skip the header so BitmapFactory sees only the PNG part.
				imageOffset += 8 + (ret.nOriginCount * 4);
				imageLength -= 8 + (ret.nOriginCount * 4);
			}
			ret.bmp = BitmapFactory
					.decodeByteArray(imageData, imageOffset, imageLength);
			
		} catch (Exception e) {
		}		
		if ( ret.bmp == null ) {
			// Hashes the whole array, not only the decoded slice.
			Log.e("velnerel.lib", "Image decode error:hash="+Arrays.hashCode(imageData));
			return null;
		}
		ret.width = ret.bmp.getWidth();	
		ret.height = ret.bmp.getHeight();
		return ret;
	}

	public static Image createImage(int resourceId){
		Image ret = new Image();
		ret.bmp = BitmapFactory.decodeResource(GameView.mContext.getResources(), resourceId);
		ret.width = ret.bmp.getWidth();	
		ret.height = ret.bmp.getHeight();
		return ret;		
	}
	/**
	 * 지정된 InputStream 으로, 대응되는 Image 객체를 생성한다<br/>
	 * 
	 * 
	 * @param istream
	 *            원본 IMG InputStream 객체
	 * @param imageLength
	 *            이미지 데이터 길이
	 * @return Image
	 */
	public static Image createImage(InputStream istream, int imageLength)
			throws IOException {
		int toReadLen = imageLength;
		int totalReadLen = 0;
		byte[] imageData = new byte[toReadLen];
		// read may return fewer bytes than asked, so loop until imageLength bytes arrive; an early
		// end of stream throws.
		while (totalReadLen < toReadLen) {
			int bytesRead = istream.read(imageData, totalReadLen, toReadLen
					- totalReadLen);
			if (bytesRead < 0)
				throw new IOException("Image creation failed");
			totalReadLen += bytesRead;
		}

		return createImage(imageData, 0, imageLength);
	}

	/**
	 * 지정된 Android URI 으로, 대응되는 Image 객체를 생성한다<br/>
	 * 
	 * 
	 * @param imgUri
	 *            android URI
	 * @return Image
	 */
	public static Image createImage(Uri imgUri) throws IOException {
		AssetFileDescriptor fd = GameView.mContext.getContentResolver().openAssetFileDescriptor(imgUri, "r");
	    Image ret = new Image();
	    try {
	    	BitmapFactory.Options options = new BitmapFactory.Options();
	        // Decodes at 1/8 of each side, so 4000x3000 becomes 500x375 pixels.
	        options.inSampleSize = 8;
	    	ret.bmp = BitmapFactory.decodeStream(fd.createInputStream(), null, options);
	    } 
	    catch ( Exception e ) {
	    }
	    if ( ret.bmp == null ){
			Log.e("velnerel.lib", "Image decode decodeStream");
			return null;
	    }
		ret.width = ret.bmp.getWidth();	
		ret.height = ret.bmp.getHeight();	    
	    return ret;
	}
	
	/**
	 * Fits the picture into a 2*screenW by 2*barH bitmap, centered (anchor 3 sets both centering
	 * bits), then reports half the pixel size as its logical size.
	 */
	public static Image createImage(Uri imgUri,int screenW, int barH) throws IOException {
		// 임시 대신크기 사용
		Image tmp = createImage(imgUri);
		if ( tmp == null ) throw new IOException("Image creation failed");
		// Landscape or square pictures are fitted to the height, portrait ones to the width;
		// forceSize keeps the aspect ratio when one side is -1.
		if ( tmp.width >= tmp.height ){
			tmp.forceSize(-1, barH*2);
		}else{
			tmp.forceSize(screenW*2, -1);
		}
		Image ret = Image.createImage(screenW*2, barH*2);
		ret.getGraphics().drawImage(tmp, screenW, barH, Graphics.CENTER);
		ret.width = screenW;
		ret.height = barH;
		return ret;
	}
	
	public static Image createImage(Bitmap bmpO,int screenW, int barH) {
		// 임시 대신크기 사용
		Image tmp = new Image();
		tmp.bmp = bmpO;
		if ( tmp.width >= tmp.height ){
			tmp.forceSize(-1, barH*2);
		}else{
			tmp.forceSize(screenW*2, -1);
		}
		Image ret = Image.createImage(screenW*2, barH*2);
		ret.getGraphics().drawImage(tmp, screenW, barH, Graphics.CENTER);
		ret.width = screenW;
		ret.height = barH;
		return ret;
	}
	
	/**
	 * Bitmap 을 이용하여 Image 객체로 변환한다 <br/>
	 * @param bmp
	 * @return
	 */
	public static Image createImage(Bitmap bmp) {
		Image ret = new Image();
		ret.bmp = bmp;
		ret.width = ret.bmp.getWidth();	
		ret.height = ret.bmp.getHeight();
		return ret;
	}
	/**
	 * src_img 를 pRad 만큼 회전한 새 Image 를 생성한다<br/>
	 * 
	 * @param src_img
	 *            소스이미지
	 * @param pRad
	 *            회전량
	 * @return
	 */
	public static Image createImage( Image src_img, float pRad) {
		int resizeW = src_img.bmp.getWidth();
		int resizeH = src_img.bmp.getHeight();
		Image ret = Image.createImage(resizeW, resizeH);
		src_img.forceSize(src_img.width * 2, src_img.height * 2);
		Graphics g = ret.getGraphics();
		// Rotates about the center of the new bitmap.
		g.translate(resizeW/2, resizeH/2);
		g.rotate(pRad);
		g.drawImage(src_img, 0, 0, Graphics.CENTER);
		return ret;
	}

	/**
	 * src_img 과 동일한 이미지객체를 복사생성한다<br/>
	 * 
	 * @param src_img
	 *            소스이미지
	 * @return
	 */
	public static Image createImage( Image src_img) {
		int _w = src_img.bmp.getWidth();
		int _h = src_img.bmp.getHeight();
		Image ret = Image.createImage(_w, _h);
		ret.getGraphics().drawImage(src_img, 0, 0, Graphics.LEFT_TOP);
		return ret;
	}
	
	/**
	 * 메모리 공간에 빈 Image 객체를 생성한다. <br/>
	 * 
	 * 
	 * @param width
	 * @param height
	 * @return Image
	 */
	public static Image createImage(int width, int height) {
		Image ret = new Image();
		ret.bmp =  Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		ret.width = width;
		ret.height = height;
		return ret;
	}

	/**
	 * 기존의 Image 객체로부터, 단순리사이징 하여 새로운 Image 객체를 생성해낸다. <br/>
	 * 
	 * 
	 * @param img
	 *            원본 Image
	 * @param resizeW
	 *            목표 크기
	 * @param resizeH
	 *            목표 크기
	 * @return Image
	 */
	public static Image createSmartImage(Image img, int resizeW, int resizeH) {		
		Image ret = new Image();
        ret.bmp = Bitmap.createBitmap(img.bmp);
        ret.width = resizeW;
        ret.height = resizeH;
		return ret;
	}

	/**
	 * 원본 Image 으로부터, 잘라내어 새로운 Image 객체를 생성해낸다. <br/>
	 * 
	 * 
	 * @param imgSrc
	 *            원본 Image
	 * @param x
	 *            source rect x offset
	 * @param y
	 *            source rect y offset
	 * @param w
	 *            source rect width
	 * @param h
	 *            source rect height
	 * @return Image
	 */
 	public static Image createImage(Image imgSrc, int x, int y, int w, int h) {
		Image ret = new Image();
        // Only the height is clamped to the source bitmap.
        h = Math.min(h, imgSrc.bmp.getHeight());
        ret.bmp = Bitmap.createBitmap(imgSrc.bmp, x, y, w, h);
        ret.width = w;
        ret.height = h;
		return ret;
	}

	/**
	 * 원본 Graphics 으로부터, 잘라내어 새로운 Image 객체를 생성해낸다. <br/>
	 * 
	 * 
	 * @param gSrc
	 *            원본 Graphics
	 * @param x
	 *            source rect x offset
	 * @param y
	 *            source rect y offset
	 * @param w
	 *            source rect width
	 * @param h
	 *            source rect height
	 * @return Image
	 */
	public static Image createImage(Graphics gSrc, float x, float y, float w, float h) {
		Image ret = new Image();
		// Logical coordinates become pixels by dividing by rX/rY, then the canvas translation is
		// added. With rX = 2, x = 100 and translation 10, the left edge is pixel 60.
		float PosX_Scaled  = x / gSrc.rX;
		float PosY_Scaled  = y / gSrc.rY;
		Matrix m = gSrc.getMatrix();
		float[] f = new float[9];
		m.getValues(f);
		float dx = PosX_Scaled + f[Matrix.MTRANS_X];
		float dy = PosY_Scaled + f[Matrix.MTRANS_Y];
		Rect bounds = new Rect(Math.round(dx), Math.round(dy), 
				Math.round(dx+w/gSrc.rX), Math.round(dy+h/gSrc.rY));
		Rect rMax = new Rect(0, 0, gSrc._bmp.getWidth(), gSrc._bmp.getHeight());
 		// intersect clips bounds in place to the bitmap; no overlap returns null.
 		if ( bounds.intersect(rMax) ){
			ret.bmp =  Bitmap.createBitmap(gSrc._bmp, bounds.left, bounds.top, bounds.width(), bounds.height());
			// Converts the pixel size back to logical units.
			ret.width = ret.bmp.getWidth()*gSrc.rX;
			ret.height = ret.bmp.getHeight()*gSrc.rY;
			return ret;
		}
 		return null;
	}


	/**
	 * 내부 스토리지에서 지정된 파일명으로 Image를 생성한다.<br/>
	 * 
	 * 
	 * @param filename
	 *            파일명
	 * @return
	 */
	public static Image createImage(String filename)  {
		ContextWrapper cw = new ContextWrapper(GameView.mContext);
	    try {
			FileInputStream fis = cw.openFileInput(filename);
			Image ret = new Image();
			ret.bmp = BitmapFactory.decodeStream(fis);
	        fis.close();
			ret.width = ret.bmp.getWidth();
			ret.height = ret.bmp.getHeight();
	        return ret;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static Image createImage(String filename, int screenW, int barH) throws IOException {
		Image tmp = createImage(filename);
		if ( tmp == null ) throw new IOException("Image creation failed");
		if ( tmp.width >= tmp.height ){
			tmp.forceSize(-1, barH*2);
		}else{
			tmp.forceSize(screenW*2, -1);
		}
		Image ret = Image.createImage(screenW*2, barH*2);
		ret.getGraphics().drawImage(tmp, screenW, barH, Graphics.CENTER);
		ret.width = screenW;
		ret.height = barH;
		return ret;
	}
	
	/**
	 * 내부 스토리지에 지정된 파일명으로 Image 파일을 생성한다.<br/>
	 * 
	 * @param filename
	 *            파일명
	 * @return
	 */
	public boolean write2File(String filename) {
		if (bmp == null)
			return false;
		ContextWrapper cw = new ContextWrapper(GameView.mContext);
		try {
			FileOutputStream fos = cw.openFileOutput(filename, Context.MODE_PRIVATE);
			// PNG is lossless, so the quality value has no effect.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("velnerel.lib", "write2File Failed");
			return false;
		}
		return true;
	}


	
	/**
	 * Sweet 시스템의 송출 스트림에 Image 객체를 동기 출력한다. 네트워크 패킷과 같은 별도의 복잡한 로직이 필요할 경우
	 * 수동으로 구현하는 방안을 고려한다 <br/>
	 * 
	 */
	public boolean write2Stream(OutputStream ostrm, int compress) {
		if (bmp == null)
			return false;

		try {
			// 비트맵 이미지 송출
			bmp.compress(Bitmap.CompressFormat.JPEG, compress, ostrm);
			ostrm.flush();

		} catch (Exception ex) {
			Log.d("velnerel.lib", "write2Stream error:"+ex.toString());
			return false;
		}

		return true;
	}

	@Override
	public void send(OutputStream ostrm) throws IOException {
		write2Stream( ostrm, DEAFULT_QUALITY);
	}

	@Override
	public boolean receive(InputStream in_strm, int nSize)
			throws IOException {
		// don't care
		return false;
	}


	/**
	 * Computed once from the JPEG encoding; later changes to bmp do not update it, and a hash that
	 * equals 0 is recomputed on every call.
	 */
	public int getSignature() {
		if ( signature == 0 ){
			ByteArrayOutputStream ostrm = new ByteArrayOutputStream();			
			write2Stream(ostrm, DEAFULT_QUALITY);
			byte[] bytes = ostrm.toByteArray();
			signature =Arrays.hashCode(bytes);  
		}
		return signature;
	}
	

	public Graphics getGraphics(){
		return new Graphics(this.bmp);
	}

	public Image zoom( float resizeX, float resizeY ){
	this.width = this.bmp.getWidth()*resizeX;
	this.height = this.bmp.getHeight()*resizeY;
	return this;
}

	public Image forceSize( float resizeW, float resizeH ){
			// Starts from the pixel size, so one-sided resizes scale from the bitmap, not the
			// current logical size. For 200x100, forceSize(-1, 50) gives 100x50; both sides <= 0
			// gives the pixel size.
			this.width = this.bmp.getWidth();
			this.height = this.bmp.getHeight();
		
		if ( resizeW <= 0 && resizeH <= 0 ) {
			;
		} else if ( resizeW <= 0 ) {
			// 높이 기준 비율 유지
			forceHeight(resizeH); 
		} else if ( resizeH <= 0 ) {
			// 너비 기준 비율 유지
			forceWidth( resizeW);
		} else{
			this.width = resizeW;
			this.height = resizeH;
		}
		return this;
	}

	public Image forceWidth( float resizeW){
		float scale = ( resizeW / this.width );
		this.height = this.height * scale;
		this.width = resizeW;
		return this;		
	}

	public Image forceHeight( float resizeH ){
		float scale = ( resizeH / this.height );
		this.width = this.width * scale;
		this.height = resizeH;
		return this;		
	}

	public float getWidth(){
		return this.width;
	}

	public float getHeight(){
		return this.height;
	}

	public void getPoint(int nIndex, PointF pF){		
		// Indexes past the stored origins fall back to the center.
		if ( nIndex >= nOriginCount ){
			pF.set( width/2 , height/2 );
			return ;
		}
		// Scales pixel offsets to the logical size. With xOff 10, pixel width 100 and width 200, x
		// is 20.
		pF.x = xOff[nIndex] * this.width / this.bmp.getWidth();
		pF.y = yOff[nIndex] * this.height / this.bmp.getHeight();		
	}
	
	public Bitmap extractAlpha(){
		// Built lazily and cached; release recycles it.
		if ( bmp != null && shadowBmp == null ) shadowBmp = bmp.extractAlpha();
		return shadowBmp;
	}
		
	
	/**
	 * 지정된 X,Y 좌표에 대해서 이미지 HIT TEST 를 수행한다
	 * 
	 * @param pX
	 * @param pY
	 * @param anchor
	 * @return
	 */
	public boolean hitTest(float pX,float pY, int anchor) {
		// Anchor bits: 8 right, 1 horizontal center, 0x20 bottom, 2 vertical center. They shift
		// the point into image-local coordinates.
		if ( (anchor & Graphics.RIGHT) == Graphics.RIGHT ){
			pX += width;
		}else if ( (anchor & Graphics.HCENTER) == Graphics.HCENTER ){
			pX += width/2;
		}
		if ( (anchor & Graphics.BOTTOM) == Graphics.BOTTOM ){
			pY += height;
		}else if ( (anchor & Graphics.VCENTER) == Graphics.VCENTER ){
			pY += height/2;
		}
		if (pX < 0 || pX >= this.width )
			return false;
		if (pY < 0 || pY >= this.height )
			return false;

		// 픽셀 인덱스 구하기
		pX = pX * this.bmp.getWidth() / this.width; 
		pY = pY * this.bmp.getHeight() / this.height; 
		int v = this.bmp.getPixel((int)pX, (int)pY);
		// Only the value 0 (fully transparent black) counts as a miss.
		if(v == 0)
			return false;

		return true;
	}	

    private static boolean is_pngx(byte[] b,int off)
    {
        // Reads the first 4 bytes little-endian and compares them to the pngx signature.
        int code=readIntC(b,off);
        if(code==0x786E6770)
            return true;
        return false;
    }

    private static int readIntC(byte[] pbBuffer, int nOffs)
    {
        int nRet=0;
        nRet|= ((pbBuffer[nOffs+3]&0xff)<<24);
        nRet|= ((pbBuffer[nOffs+2]&0xff)<<16);
        nRet|= ((pbBuffer[nOffs+1]&0xff)<<8);
        nRet|= (pbBuffer[nOffs]&0xff);
        return nRet;
    }
    
    /**
     * Returns a signed short, so offsets range from -32768 to 32767; bytes FF FF give -1.
     */
    private static short readShortC(byte[] pbBuffer, int nOffs)
    {
    	short nRet=0;
		nRet|= ((pbBuffer[nOffs+1]&0xff)<<8);
		nRet|= (pbBuffer[nOffs]&0xff);
        return nRet;
    }

}
