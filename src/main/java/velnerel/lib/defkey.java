/*
 * Shared constants and tunable values: key codes, bit layouts for packed pointer events, store
 * identifiers, layout sizes and button colours. The pointer helpers split an int whose top byte
 * holds event flags and whose low 24 bits hold two 12-bit coordinates.
 */
package velnerel.lib;

public class defkey 
{
	/**
	 * These values equal the Android KeyEvent codes: 24 and 25 are volume up and down, 19 to 22
	 * the D-pad, 62 space, 66 enter, 82 menu and 28 clear.
	 */
	public static final int KEY_VOL_UP   = 24;
	public static final int KEY_VOL_DOWN = 25;
	
	public static final int KEY_FIRE   = 62;
	public static final int KEY_CLR    = 28;
	public static final int KEY_COMR   = 66;
	public static final int KEY_COML   = 82;
	
	public static final int KEY_UP     = 19;
	public static final int KEY_DOWN   = 20;
	public static final int KEY_LEFT   = 21;
	public static final int KEY_RIGHT  = 22;
	
	public static final int CHAT_KEY = 1;

	/**
	 * The top byte of these codes equals POINTER_KEY, so POINTER_PARAM on either one returns
	 * POINTER_KEY.
	 */
	public static final int KEY_PGUP        = 0x01000400;	//Page Up
	public static final int KEY_PGDN        = 0x01000401;   //Page Down

	
	/**
	 * 7 to 16 and 17, 18 equal KeyEvent's digit, star and pound codes, so a digit's value is
	 * KEY_NUM0 plus the digit.
	 */
	public static final int KEY_NUM0    = 7;
	public static final int KEY_NUM1    = 8;
	public static final int KEY_NUM2    = 9;
	public static final int KEY_NUM3    = 10;
	public static final int KEY_NUM4    = 11;
	public static final int KEY_NUM5    = 12;
	public static final int KEY_NUM6    = 13;
	public static final int KEY_NUM7    = 14;
	public static final int KEY_NUM8    = 15;
	public static final int KEY_NUM9    = 16;

	public static final int KEY_STAR    = 17;
	public static final int KEY_POUND   = 18;
	

	public static final int KEY_CALL     = 5;
	public static final int KEY_CLOSE    = 0x010003FF;
	

	
	

	
/*--------------------------------------------------------------------------*/
/*             POINTER CONSTant DEFINITION                                  */	
	
	public static final int POINTER_NULL=			0x80000000;
	public static final int POINTER_KEY=			0x01000000;	/*	00000001	*/
	public static final int POINTER_PRESSED=		0x02000000;	/*	00000010	*/
	public static final int POINTER_DRAGGED=		0x04000000;	/*	00000100	*/
	public static final int POINTER_RELEASED=	    0x08000000;	/*	00001000	*/
	public static final int POINTER_LONGCLICK=    	0x10000000;	/*	00010000	*/
	public static final int POINTER_WORKAREA=	    0x40000000;	/*	01000000	*/
	public static final int POINTER_IM=				0x20000000;	
	/**
	 * Equals PRESSED | DRAGGED | RELEASED | LONGCLICK (0x02 + 0x04 + 0x08 + 0x10 = 0x1E), so
	 * masking with it tests for any touch phase but not POINTER_KEY.
	 */
	public static final int POINTER_EVENT=		    0x1E000000;	/*	00011110*/
	
	public static final int POINTER_LONGCLICK_TIME = 1000;
	
	public static final int CT_TSTORE = 0;
	public static final int CT_OZ     = 1;
	public static final int CT_OLLE   = 2;
	public static final int CT_iStore = 3;
	
	/**
	 * Mutable at runtime; holds one of the CT_ values and starts at CT_TSTORE.
	 */
	public static int COMM_TYPE = CT_TSTORE;
	
/*--------------------------------------------------------------------------*/

	public static final int POINTER_PARAM(int x)
	{    return (x)&0xff000000; }

	/**
	 * Strips the flag byte: for 0x02003064 the value is 0x003064.
	 */
	public static final int POINTER_VALUE(int x)
	{    return (x)&0x00ffffff; }

/*--------------------------------------------------------------------------*/

	public static final int POINTER_X(int x)
	{    return ((x)&0x000fff); }

	/**
	 * Reads bits 12 to 23; packing x 100 and y 200 as (200<<12)|100 = 819300 gives back 200 here
	 * and 100 from POINTER_X.
	 */
	public static final int POINTER_Y(int y)
	{    return (((y)&0x000fff000)>>12); }

/*--------------------------------------------------------------------------*/

	public static final int SCROLL_BAR_SIZE = 13;
	
	public static final int SCROLL_TOKEN_SIZE = 4;

	/**
	 * These sizes are not final, so code elsewhere can change them at runtime.
	 */
	public static int KEYBOARD_SIZE = 120;

	public static int FINGER_POINT_SIZE = 8;

	public static int FONT_SIZE = 15;

    public static int RandomSeed = 1;

    /**
     * Colours are 0xRRGGBB with no alpha byte.
     */
    public static final int BUTTON_STATIC_COLOR = 0x000000;
    public static final int BUTTON_STATIC_ALERTCOLOR = 0xff0000;
    public static final int BUTTON_FOCUSED_COLOR = 0xff942b;
    public static final int BUTTON_UNFOCUSED_COLOR = 0xa04f00;
    public static final int BUTTON_BASE_COLOR 	= 0x000000;
}
