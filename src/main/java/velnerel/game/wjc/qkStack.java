/*
 * Keeps a growable stack of reusable _action records plus a mark. Each push saves the current mark
 * in its record and pop restores it, so popping back past a setMarked undoes the mark. The
 * repetition checks compare stored hashes and look back only as far as the mark.
 */
package velnerel.game.wjc;

public class qkStack {

	int nSize;
	int nMark;
	_action []buf;

	qkStack() {

		nSize=0;
		nMark=0;
		// All 100 records are allocated up front and reused; removeAllElements only resets the
		// counters.
		buf=new _action[100];
		for(int i=0;i<100;i++)
			buf[i]=new _action();
	}

	void removeAllElements() { nSize=0; nMark=0; }

	boolean isEmpty() {
		return (nSize==0);
	}

	void push(int sp,int sv,int dp,int dv,int dhash) {
		// When full, the stack grows by 50, copying the old references and allocating fresh
		// records for the new slots.
		if(nSize==buf.length) {
			_action []nBuf=new _action[nSize+50];
			System.arraycopy(buf,0,nBuf,0,nSize);
			for(int i=0;i<50;i++) nBuf[nSize+i]=new _action();
			buf=nBuf;
		}

		buf[nSize].p=nMark;
		buf[nSize++].set(sp,sv,dp,dv,dhash);
	}

	_action pop() {
		if(nSize>0) {
			nMark=buf[--nSize].p;
			// Returns the slot's own record, which the next push overwrites, so callers must read
			// it first.
			return buf[nSize];
		}

		return null;

	}

	_action peek() {
		if(nSize>0)
			return buf[nSize-1];
		return null;
	}

	_action peek(int backward) {
		if(nSize>backward)
			return buf[nSize-1-backward];
		return null;
	}

	void setMarked() {
		nMark=nSize;
	}

	int getMarked() {
		return nMark;
	}

	/**
	 * Needs more than 6 entries. It compares the top hash with every second entry, starting three
	 * below the top and stopping at the mark, and returns true on the second match; nSize 9 with
	 * mark 0 checks slots 6, 4, 2 and 0.
	 */
	boolean hasRepeatedPosition() {
		if(nSize>6) {
			int count=0,pos=nSize-3;
			int hash=buf[nSize-1].h;

			for(;pos>=nMark;pos=pos-2) {
				if(hash==buf[pos].h && ++count>=2)
					return true;
			}
		}

		return false;
	}

	/**
	 * Compares the top with the entry four below it, e.g. slots 6 and 2 when nSize is 7.
	 */
	boolean latestHashMatchesFourBack() {
		if(nSize>6) {
			if(buf[nSize-1].h==buf[nSize-5].h)
				return true;
		}

		return false;
	}

}
