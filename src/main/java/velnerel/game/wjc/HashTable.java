/*
 * Keeps Ai_hash entries in one fixed array sorted by descending hash and finds them by binary
 * search. updateHash inserts a new hash in order or merges it into an existing entry, and near
 * capacity it overwrites a probed slot instead. seekHash returns an entry only when its stored
 * depths satisfy the caller's. The stack-style methods share nSize with the sorted ones.
 */
package velnerel.game.wjc;

public class HashTable {
	boolean bModified = false;
	int nSize = 0;
	Ai_hash tps[];
	HashTable(int size){
		tps = new Ai_hash[size];
	}

	/** tps가 비워주워졌으므로 실제로 할당해주는 작업을 해주어야 함 */
	void instanciate(){
		for (int i = 0; i < tps.length; i++)
			tps[i] = new Ai_hash();
	}

	/** nSize만 줄여주는 것도 가능하지만 혹시 몰라서 null작업을 해준다 */
	void removeAllElements()
	{
		for (int i = 0; i < nSize; i++)
			tps[i] = null;
		nSize = 0;
	}
	boolean isEmpty(){ return nSize == 0; }
	/**
	 * Hands out a preallocated entry, so instanciate must have run; after removeAllElements these
	 * slots are null.
	 */
	Ai_hash push(){ return tps[nSize++]; }
	void push(Ai_hash p){
		// Ignores the entry when the array is full.
		if (nSize != tps.length) tps[nSize++] = p;
	}
	Ai_hash pop(){ return nSize > 0 ? tps[--nSize] : null; }
	Ai_hash peek(){ return nSize > 0 ? tps[nSize - 1] : null; }
	Ai_hash peek(int offset){
		return nSize > offset ? tps[nSize - 1 - offset] : null;
	}
	void insert(int index, Ai_hash newval){
		// No capacity check; updateHash only inserts while nSize is below length - 1.
		System.arraycopy(tps, index, tps, index + 1, nSize - index);
		tps[index] = newval;
		nSize++;
	}
	
	void updateHash(Ai_hash p){
		bModified = true;
		int i, r = nSize - 1, l = 0;
		if (r < 0){
			push(p);
			return;
		}
		int hash;
		do {
			i = (l + r) / 2;
			hash = tps[i].hash;
			if (hash == p.hash){
				// A same-hash entry changes only if the new one was searched at least as deep;
				// then -1 keeps the higher value, 0 averages (10 + 7 >> 1 = 8, since + binds
				// first), 1 overwrites, and other depths copy both depths and average.
				if (p.nSeekedDepth >= tps[i].nSeekedDepth)
					switch (p.nDepth){
						case -1:
							if (tps[i].value < p.value)
								tps[i] = p;
							break;
						case 0:
							tps[i].value = tps[i].value + p.value >> 1;
							break;
						case 1:
							tps[i].value = p.value;
							break;
						default:
							tps[i].nDepth = p.nDepth;
							tps[i].nSeekedDepth = p.nSeekedDepth;
							tps[i].value = tps[i].value + p.value >> 1;
							break;
					}
				return;
			}
			// Larger hashes sit at lower indices.
			if (hash < p.hash)
				r = i - 1;
			else
				l = i + 1;
		} while (l <= r);
		if (nSize >= tps.length - 1){
			// Near capacity, the last probed slot is replaced instead of inserting.
			if (p.nSeekedDepth >= tps[i].nSeekedDepth) tps[i] = p;
			return;
		}
		if (hash > p.hash) insert(i + 1, p);
		else insert(i, p);
	}

	Ai_hash seekHash(Ai_hash h){
		int r = nSize - 1, l = 0, i;
		if (r < 0) return null;
		while (l <= r) {
			i = (l + r) / 2;
			int ch = tps[i].hash;
			if (ch == h.hash){
				// A matching hash whose entry is too deep or was searched too shallowly returns
				// null.
				if (tps[i].nDepth <= h.nDepth && tps[i].nSeekedDepth >= h.nSeekedDepth)
					return tps[i];
				return null;
			}
			if (ch < h.hash)
				r = i - 1;
			else 
				l = i + 1;
		}
		return null;
	}

	Ai_hash seekHash(int hash, int nDepth, int nSeekedDepth){
		int r = nSize - 1, l = 0, i;
		if (r < 0) return null;
		while (l <= r) {
			i = (l + r) / 2;
			int ch = tps[i].hash;
			if (ch == hash){
				if (tps[i].nDepth <= nDepth && tps[i].nSeekedDepth >= nSeekedDepth)
					return tps[i];
				return null;
			}
			if (ch < hash)
				r = i - 1;
			else 
				l = i + 1;
		}
		return null;
	}
}
