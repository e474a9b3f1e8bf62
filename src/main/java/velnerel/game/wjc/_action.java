/*
 * Holds one qkStack record: two value pairs, a hash h compared by the repetition checks, and p,
 * the mark saved at push.
 */
package velnerel.game.wjc;

class _action {

	int p;	//push 시점의 마크

	int sp;
	int sv;	//누가
	int dp;
	int dv;	//죽었는지
	int h;

	_action(int sp,int sv,int dp,int dv,int dhash) {
		this.sp=sp;
		this.sv=sv;
		this.dp=dp;
		this.dv=dv;
		h=dhash;
	}
	_action() {}
	/**
	 * Overwrites a reused instance in place, so pushing never allocates.
	 */
	void set(int sp,int sv,int dp,int dv,int dhash) {
		this.sp=sp;
		this.sv=sv;
		this.dp=dp;
		this.dv=dv;
		h=dhash;
	}
}
