package velnerel.lib;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * 이미지 캐시 저장소 클래스<br/>
 * 
 * MSR 파일에 등록된 이미지들을 키(파일 인덱스/이름과 이미지 인덱스의 조합)로 메모리에 캐시해두고,
 * 이후 같은 키로 빠르게 접근/출력되게 한다.<br/><br/>
 * 
 * 1. 각각의 이미지들은 prepareImages / drawGeneralImage 호출 시 캐시에 자동으로 적재된다. <br/>
 * 2. 캐시된 이미지들은 마지막 사용 시각을 기록하며, releaseSomeImage 는 가장 오래전에 사용된 이미지를 해제한다. <br/>
 * 3. 캐시 항목은 개별클래스("_img")를 통해서 관리한다.
 * <br/>
 * */
public class ImagePool {
	private static int INITIAL_SIZE = 50;

    protected String[] strMSR;
    public MSR msr = null;

	// 내부변수
    private _img imgCache[] = new _img[INITIAL_SIZE];
	private int nCacheSize = 0;
	private boolean bSortRequired = false;
	
	/****************************** 채링 정렬 엔진 *******************************************/
	private class _img {
		private Image img;
		int dwKey;		
		/**
		 * Milliseconds since initPNG, stored as int; it wraps negative about 24.8 days after that.
		 */
		int nUsed;

		_img(int dwKey, Image img) {
			this.img = img;
			this.dwKey = dwKey;
			nUsed = (int)(System.currentTimeMillis() - tStarted);
		}
		
		Image getImage() {
			nUsed = (int)(System.currentTimeMillis() - tStarted);
			return img;
		}
	}	

	private long tStarted=0;
	
	public void initPNG( MSR msr ){
		this.msr = msr;
		tStarted=System.currentTimeMillis();
	}

	private void addElement(_img entry) {
		// Grows while one slot is still free, so the array is never completely full.
		if (nCacheSize == imgCache.length - 1) {
			_img newPool[] = new _img[nCacheSize + 50];
			System.arraycopy(imgCache, 0, newPool, 0, nCacheSize);
			imgCache = newPool;
		}
		imgCache[nCacheSize++] = entry;
	}

	/**
	 * Shifting keeps the relative order, so a sorted array stays sorted and bSortRequired is left
	 * alone.
	 */
	private void removeElementAt(int idx) {
		System.arraycopy(imgCache, idx + 1, imgCache, idx, imgCache.length
				- idx - 1);
		imgCache[--nCacheSize] = null;
	}
	
	private void removeAllElements(){
		imgCache = new _img[INITIAL_SIZE];
		nCacheSize = 0;
	}

	// dwKey 내림차순 정렬
	private void qksort(int lo0, int hi0) {
		int lo = lo0;
		int hi = hi0;
		if (lo >= hi)
			return;
		// Three-way partition: keys above the pivot move to the front, equal keys sit in the
		// middle and are skipped by the recursion.
		int mid = imgCache[(lo + hi) >> 1].dwKey;
		int gt = lo;
		while (lo <= hi) {
			if (imgCache[hi].dwKey < mid) {
				--hi;
				continue;
			}
			_img tmp;
			tmp = imgCache[lo];
			imgCache[lo] = imgCache[hi];
			imgCache[hi] = tmp;
			if (imgCache[lo].dwKey > mid) {
				tmp = imgCache[gt];
				imgCache[gt] = imgCache[lo];
				imgCache[lo] = tmp;
				++gt;
			}
			++lo;
		}
		--gt;
		qksort(lo0, gt);
		++hi;
		qksort(hi, hi0);
	}

	private int Search(int dwKey) {
		int nStart = 0;
		int nEnd = 0;
		// Small caches are scanned linearly without sorting.
		if (nCacheSize < 8) {
			for (int i = 0; i < nCacheSize; i++) {
				if (imgCache[i].dwKey == dwKey)
					return i;
			}
			return -1;
		}

		if (bSortRequired) {
			qksort(0, nCacheSize - 1);
			bSortRequired = false;
		}
		nEnd = nCacheSize - 1;

		do {
			int nMid = (nStart + nEnd) >> 1;
			int k = imgCache[nMid].dwKey;			
			if (k == dwKey)
				return nMid;
			// The array is descending, so a smaller key means the target lies to the left.
			if (k < dwKey)
				nEnd = nMid - 1;
			else
				nStart = nMid + 1;
		} while (nStart <= nEnd);

		return -1;
	}
	
	boolean isCachedImage(Image img) {		 
		for ( int i = 0 ; i<nCacheSize ; i++ ){
			if ( imgCache[i].img == img ) return true;
		}
		return false;
	}
	
	void memoryControl(float fRatio) {		
		// For example, fRatio 0.5 with 10 entries evicts up to 5, and at least one entry always
		// stays.
		int nTarget = (int)(fRatio * nCacheSize);
		while ( nCacheSize > 1 && nTarget-- > 0 ){
			releaseSomeImage();
		}
	}
	
	boolean releaseSomeImage() {		 
		if ( nCacheSize == 0 ) return false;
		int nMinUsed = Integer.MAX_VALUE;
		int nMinIndex=-1;
		for ( int i = 0 ; i<nCacheSize ; i++ ){
			_img img =  imgCache[i];
			if ( nMinUsed > img.nUsed ){
				nMinUsed = img.nUsed;
				nMinIndex = i;
			}
		}
		if ( nMinIndex >= 0 ) {
			// Drops only the cache reference; the bitmap is not recycled because callers may still
			// hold it.
			removeElementAt(nMinIndex);
			System.gc();
		}
		return true;
	}
	
	private Image loadImage(MSR msr, int nChunkIndex, int dwKey){
		Image img=null;
		int nTries=3;
		// Up to 3 attempts; each OutOfMemoryError evicts the least recently used entry first.
		while ( img== null && nTries-- > 0 ){
			try {
				img = msr.loadChunkImage(nChunkIndex);
			}
			catch (java.lang.OutOfMemoryError e) {
				releaseSomeImage();
			}
		}			
		if ( img != null ) addElement(new _img(dwKey, img));
		bSortRequired = true;
		return img;				
	}	
	
	/**
	 * 생성된 Image 객체를 특정키를 이용하여 캐시에 저장한다. <br/>
	 * 
	 * @param dwKey
	 * @param img
	 * */
	public void storeImage(int dwKey, Image img) {
		int nKeyIndex = Search(dwKey);
		if (nKeyIndex < 0) {
			addElement(new _img(dwKey, img));
			bSortRequired = true;
		}else{
			// Replaces the image but keeps the old last-use time.
			imgCache[nKeyIndex].img = img;			
		}
	}
	
	/**
	 * 캐시된 이미지를 전부 제거한다.<br/>
	 * 
	 */
	public void releaseAllImage() {
		removeAllElements();
		// Requires initPNG to have set msr.
		msr.closeChunkFile();
		System.gc();
	}

	private boolean drawCachedImage(Graphics g, int dwKey, float pposx, float pposy, int flags ){
		int nKeyIndex = Search(dwKey);
		if (nKeyIndex >= 0) {
			Image tmp = imgCache[nKeyIndex].getImage();
			g.drawImage(tmp, pposx, pposy, flags);
			return true;
		}else 
			return false;
	}

	private boolean drawCachedImage(Graphics g, int dwKey, float pposx, float pposy, int width, int height, int flags ){
		int nKeyIndex = Search(dwKey);
		if (nKeyIndex >= 0) {
			Image tmp = imgCache[nKeyIndex].getImage();
			tmp.forceSize(width, height);
			g.drawImage(tmp, pposx, pposy, flags);
			return true;
		}else
			return false;
	}
	
	private Image loadCachedImage(int dwKey ){
		int nKeyIndex = Search(dwKey);
		if (nKeyIndex >= 0) {
			return imgCache[nKeyIndex].getImage();
		}else
			return null;
	}
	
	public Image getCache(int index){
		// index is a raw array position, which sorting or eviction can shift.
		if ( index >=0 ) return imgCache[index].getImage();
		else
			return null;
	}

	public Image prepareImages( int nMSRFileIndex, int nMSRIndex ){
		// MSR 파일 Index와 MSR 이미지 Index로부터 Key 생성
		int dwKey = ( nMSRFileIndex << 16 )|nMSRIndex;
		// 생성된 Key로 image 로드 시도
		Image img = loadCachedImage( dwKey );
		if ( img != null )
			return img;
		// image 로드 실패시, MSR 파일 열기
		msr.openChunkFile( strMSR[nMSRFileIndex] );
		// 이미지 로드 시도
		img = loadImage(msr,nMSRIndex, dwKey );
		return img;		
	}

	/**
	 * Not cached; the caller owns the returned image.
	 */
	public Image prepareDisposable( int nMSRFileIndex, int nMSRIndex ){
		// 캐시를 거치지 않고 MSR 파일 열기
		msr.openChunkFile( strMSR[nMSRFileIndex] );
		// 이미지 로드 시도
		return msr.loadChunkImage(nMSRIndex);
	}
	
	public Image prepareImages(String strMSRFileName, int nMSRIndex ){
		// MSR 파일 Index와 MSR 이미지 Index로부터 Key 생성
		int dwKey = (strMSRFileName.hashCode() << 16 )|nMSRIndex;
		// 생성된 Key로 image 로드 시도
		Image img = loadCachedImage( dwKey );
		if ( img != null )
			return img;
		// image 로드 실패시, MSR 파일 열기
		msr.openChunkFile( strMSRFileName );
		// 이미지 로드 시도
		img = loadImage(msr, nMSRIndex, dwKey );
		return img;		
	}

	public Drawable loadImageAsDrawable( int nMSRFileIndex, int nMSRIndex ){
		// MSR 파일 Index와 MSR 이미지 Index로부터 Key 생성
		int dwKey = ( nMSRFileIndex << 16 )|nMSRIndex;
		// 생성된 Key로 image 로드 시도
		Image img = loadCachedImage( dwKey );
		// A freshly loaded image is not added to the cache here.
		if ( img == null ){// 생성된 Key로 image 로드 실패시, MSR 파일 열기 이미지 로드 시도
			msr.openChunkFile( strMSR[nMSRFileIndex] );
			img = msr.loadChunkImage(nMSRIndex);
		}
		return new BitmapDrawable(img.bmp);
	}

	Drawable loadImageAsDrawable( String strMSRFileName, int nMSRIndex ){
		// MSR 파일 Index와 MSR 이미지 Index로부터 Key 생성
		int dwKey = (strMSRFileName.hashCode() << 16 )|nMSRIndex;
		// 생성된 Key로 image 로드 시도
		Image img = loadCachedImage( dwKey );
		if ( img == null ){// 생성된 Key로 image 로드 실패시, MSR 파일 열기 이미지 로드 시도
			msr.openChunkFile( strMSRFileName );
			img = msr.loadChunkImage(nMSRIndex);
		}
		return new BitmapDrawable(img.bmp);
	}
	
	public void drawGeneralImage( Graphics g, int nMSRFileIndex, int nMSRIndex,float x, float y, int anchor){	
		// The first int is used as the file index, giving the same key layout as prepareImages, so
		// both share cache entries.
		int dwKey = ( nMSRFileIndex << 16 )|nMSRIndex;
		if ( drawCachedImage( g, dwKey,  x, y,  anchor ) ) return ;
		msr.openChunkFile( strMSR[nMSRFileIndex] );
		Image img = loadImage(msr, nMSRIndex, dwKey);
		g.drawImage(img, x, y, anchor);
		
	}

	public void drawGeneralImage( Graphics g, int nMSRFileIndex, int nMSRIndex,float x, float y, int width, int height, int anchor){	
		int dwKey = ( nMSRFileIndex << 16 )|nMSRIndex;
		if ( drawCachedImage( g, dwKey,  x, y, width, height, anchor ) ) return ;
		msr.openChunkFile( strMSR[nMSRFileIndex] );
		Image img = loadImage(msr, nMSRIndex, dwKey);
		img.forceSize(width, height);
		g.drawImage(img, x, y, anchor);
		
	}	
	
	public void drawGeneralImage( Graphics g, String strMSRFileName, int nMSRIndex,float x, float y, int anchor){	
		int dwKey = ( strMSRFileName.hashCode() << 16 )|nMSRIndex;
		if ( drawCachedImage( g, dwKey,  x, y,  anchor ) ) return ;
		msr.openChunkFile( strMSRFileName );
		Image img = loadImage(msr, nMSRIndex, dwKey);
		g.drawImage(img, x, y, anchor);
		
	}	
	public void drawGeneralImage( Graphics g, String strMSRFileName, int nMSRIndex,float x, float y, int width,int height, int anchor){	
		int dwKey = ( strMSRFileName.hashCode() << 16 )|nMSRIndex;
		if ( drawCachedImage( g, dwKey,  x, y,  width,  height, anchor ) ) return ;
		msr.openChunkFile( strMSRFileName );
		Image img = loadImage(msr, nMSRIndex, dwKey);
		img.forceSize(width, height);
		g.drawImage(img, x, y, anchor);
	}
}
