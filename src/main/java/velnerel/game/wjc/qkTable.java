/*
 * Stores hash and value pairs in a fixed array of preallocated _ev entries. updateHash keeps them
 * in descending hash order so seekHash can binary-search them, while both push forms append at the
 * end without reordering.
 */
package velnerel.game.wjc;

public class qkTable {

	int nSize;
	_ev []tps;

	public static class _ev {

		int h;
		int v;
	}

	qkTable(int size) {

		nSize=0;
		tps=new _ev[size];
		for(int i=0;i<size;i++)
			tps[i]=new _ev();
	}

	void removeAllElements() { nSize=0; }

	boolean isEmpty() {
		return (nSize==0);
	}

	/**
	 * Hands out the next preallocated slot for the caller to fill, or null when the table is full.
	 */
	_ev push() {

		if(nSize>=tps.length) return null;

		nSize++;
		return tps[nSize-1];
	}

	void push(_ev e) {

		if(nSize==tps.length)
			return;

		tps[nSize].h=e.h;
		tps[nSize].v=e.v;
		nSize++;
	}

	/**
	 * Needs nSize below the array length, since it takes the spare object at tps[nSize].
	 */
	void insert(int n,_ev e) {
		// reuse the spare slot so that shifted entries stay distinct objects
		_ev spare=tps[nSize];
		System.arraycopy(tps,n,tps,n+1,nSize-n);
		tps[n]=spare;

		tps[n].h=e.h;
		tps[n].v=e.v;
		nSize++;
	}

	// entries are kept sorted by hash in descending order
	void updateHash(_ev e) {
		int n=0,h=0,l=0,up;

		l=0; up=nSize-1;
		if(up<0) { push(e); return; }
		do {
			n=(l+up)/2; h=tps[n].h;
			// An existing hash only has its value overwritten.
			if(h==e.h) { tps[n].v=e.v; return; }
			if(h<e.h) up=n-1;
			else l=n+1;
		} while(l<=up);

		// Inserts stop one short of capacity, which keeps the spare slot that insert needs.
		if(nSize>=tps.length-1) return;

		// After the search, n is the last probed entry; the new entry goes after it if that hash
		// is larger, else at n. For [9,5,2] and hash 4 the search probes 5 then 2 and inserts at
		// 2, giving [9,5,4,2].
		if(h>e.h) insert(n+1,e);
		else insert(n,e);
	}

	_ev seekHash(int hash) {

		int n,h,l=0,up;

		up=nSize-1;
		if(up<0) return null;
		do {
			n=(l+up)/2; h=tps[n].h;
			// Returns the stored entry itself, so writes to it change the table.
			if(h==hash) return tps[n];
			if(h<hash) up=n-1;
			else l=n+1;
		} while(l<=up);

		return null;
	}
}
