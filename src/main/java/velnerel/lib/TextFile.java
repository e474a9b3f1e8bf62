/*
 * Holds a text asset or stream in a StringBuffer and reads it scene by scene, with nFilePos as the
 * one cursor that the readers and parsers move. A scene starts at '<' followed by its number and
 * optional '+'-separated numbers ending the header line. readScene finds the scene through
 * findScene, parses those numbers into arg with moveTo and getLong, and leaves the cursor on the
 * next line. readNextLine and readWholeSceneText then return text up to the next '<', and
 * doAutoLineFeed wraps that text to a pixel width. nTotalChar must track every edit of strText.
 */
package velnerel.lib;

import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

public class TextFile {
	public static final int TYPE_DLG=0;
	public static final int TYPE_MISC=1;
	public static final int TYPE_TALK=2;
	public static final int TYPE_HELP=3;

	static String[] strType={"txtDlg/","txtMisc/","txtTalk/","txtHelp/"};

    /**
     * When true, findScene takes the first scene with the requested number; when false it picks
     * one of the matches at random.
     */
    boolean bQuickSearch=true;
    int nFilePos;
    public int nParamCount;
    public int nTotalChar;
    public StringBuffer strText = null;
    /**
     * Holds up to 30 header numbers of the current scene, and during a non-quick search the
     * candidate scene positions.
     */
    private long[] arg = new long[30];
    private Rect bounds=new Rect();
    private char[] _text=new char[1];
    public static float rxAdjust=1;

    public void create() {
        strText = new StringBuffer();
        nTotalChar = 0;
        nFilePos = 0;
    }
    private boolean read(String fullname){
        try{
            byte[] buffer;
            int size;
            InputStream is = GameView.mContext.getAssets().open(fullname);
            // The whole asset is read with a single read into a buffer sized by available(), then
            // decoded as UTF-8.
            size = is.available();
            buffer = new byte[size];
            is.read(buffer);
            is.close();
            String str=new String(buffer,"utf-8" );
            strText = new StringBuffer(str);
            Dos2Unix();
        }catch (Exception e) {
			Log.d("TextFile", "Error openning file " + fullname);
            return false;
        }
        getTextInfo();
        nFilePos=0;
        return true;
    }

    /**
     * Deletes the '\r' of each "\r\n"; after the deletion the '\n' sits at pos, so pos++ steps
     * past it before the next search.
     */
    private void Dos2Unix(){
        int pos=0;
        while((pos=strText.indexOf("\r\n",pos))>=0){
            strText.deleteCharAt(pos);
            pos++;
        }
    }
    // 多國語言 
    public boolean read(int type,int index) {
        String lang = Locale.getDefault().getLanguage();
        // For TYPE_TALK, index 7 and language "zh", the tries are "zh/txtTalk/7.txt",
        // "en/txtTalk/7.txt", then "txtTalk/7.txt".
        String filename = strType[type] + index + ".txt";
        //第1優先找目前語言比如zh
        if(read(lang+"/"+filename)) return true;
        //第2優先找預設英文
        if(read("en/"+filename)) return true;
        //第3優先找無語言子目錄的檔案
        return read(filename);
    }

    public boolean read(InputStream is, int size, boolean bAndroid) {
        byte[] buffer = new byte[size];
        int start = 0;
        int read = 0;
        // Reads until size bytes arrive or the stream ends; a short stream gives a shorter string,
        // and only a read exception returns false.
        while (size > 0) {
            try {
                read = is.read(buffer, start, size);
            } catch (Exception e) {
                return false;
            }
            if (read < 0) break;
            start += read;
            size -= read;
        }
        try {
            String str = new String(buffer, 0, start, "utf-8");
            if (bAndroid)
            {
                // Line breaks are dropped and ';' becomes a newline. The entities are decoded only
                // afterwards, so "&#59&" survives as a literal ';'.
                str = str.replace("\r\n", "");
                str = str.replace(";", "\n");
                str = str.replace("&#47&", "/");
                str = str.replace("&#59&", ";");
                str = str.replace("&#60&", "<");
            }
            strText = new StringBuffer(str);
        } catch (Exception e) {
        }
        // A decoding failure leaves strText unchanged, yet the cursor is still reset and true
        // returned.
        nFilePos = 0;
        getTextInfo();
        return true;
    }

    public void clear(){
        nTotalChar=0;
        nFilePos=0;
        strText.setLength(0);
    }

    /**
     * Inserts at the cursor, not at the end, so an append lands at nFilePos; a non-append first
     * clears text and cursor. strText must already exist through create or a read.
     */
    public void setText(String str,boolean bAppend) {
        if(!bAppend) clear();
        strText.insert(nFilePos, str);
        nTotalChar = strText.length();
        getTextInfo();
    }

    public void refresh(){
        nFilePos=0;
    }
    public void getTextInfo(){
        nTotalChar = strText.length() ;
        // Ensures non-empty text ends with '\n', so the last line ends like every other for the
        // line scanners.
        if(nTotalChar>0 && strText.lastIndexOf("\n")!=nTotalChar-1){
            strText.append('\n');
            nTotalChar++;
        }
    }

    public int getIntArg(int idx) {
        return (int) arg[idx];
    }

    public long getLongArg(int idx) {
        return arg[idx];
    }

    /**
     * Collects the digits from pos up to '+', '\n', '>' or '&', skipping other characters, and
     * negates the result if a '-' appears anywhere; "1-2+" gives -12. The cursor moves to the
     * terminator only when one is found.
     */
    public long getLong(int pos) {
        char c;
        long num = 0;
        boolean hasMinusSign=false;
        for (; pos < nTotalChar; pos++) {
            c = strText.charAt(pos);
            if (c == '+' || c == '\n' || c=='>' || c=='&') {
                nFilePos = pos;
                break;
            }
            if(c=='-') hasMinusSign=true;
            if (c >= '0' && c <= '9') {
                c -= '0';
                num = num * 10 + c;
            }
        }
        return hasMinusSign? -num : num;
    }

    /**
     * Reads an unsigned run of digits; "12&" gives 12, and a non-digit at pos gives 0.
     */
    public int getParam(int pos) {
        char c;
        int num = 0;
        for (; pos < nTotalChar; pos++) {
            c = strText.charAt(pos);
            if (c < '0' || c > '9') break;
            c -= '0';
            num = num * 10 + c;
        }
        return num;
    }

    /**
     * Searches the current line from the cursor. On a match the cursor lands just after cc; on a
     * newline it lands one before it, so locate(1) still finds that newline; at the end it lands
     * at nTotalChar.
     */
    boolean moveTo(char cc) {
        int i, k;

        for (i = nFilePos; i < nTotalChar; i++) {
            k = strText.charAt(i);
            if (k == '\n') {
                nFilePos = i - 1;
                return false;
            }
            if (k == cc) {
                nFilePos = i + 1;
                return true;
            }
        }

        nFilePos = i;
        return false;
    }

    private int findScene(int n) {
        long val;
        int i = 0, start = 0, idx = -1;

        if (n < -1 || strText.length() == 0) return 0;

        // With -1 the search starts at the cursor and only checks whether the next '<' header is
        // numbered 0.
        if (n == -1) start = nFilePos;
        String str = "<";

        while ((start = strText.indexOf(str, start)) >= 0) {
            start++;
            val = getLong(start);

            if (n == -1) {
                //the n^th text is loaded/ready. here is to check if next if another text.
                return val == 0 ? start - 1 : idx;    //if another text-scene is found, return its start address, else return -1
            }

            if (val == n) {
                if (bQuickSearch) {
                    return start - 1;
                }

                //else
                arg[i++] = start - 1;
            }
        }

        if (i > 0) {
            Random r = new Random();
            r.setSeed(Calendar.getInstance().getTime().getTime());
            // The seed is the current time in milliseconds; the absolute remainder picks an index
            // from 0 to i-1 among the matches.
            return (int) arg[Math.abs(r.nextInt() % i)];       //0~n
        }

        return -1;
    }

    private void locate(int l) {
        int i, k = 0;

        // Moves the cursor just past the l-th newline at or after it; with fewer newlines the
        // cursor stays put.
        for (i = nFilePos; (i = strText.indexOf("\n", i)) >= 0; ) {
            k++;
            i++;
            if (l > k) continue;
            nFilePos = i;
            return;
        }
    }

    //計行方法
    public int countLine(int pos) {
        char k;
        int l = 0;
        final int CHAR_NewLine = '\n';
        final int CHAR_LeftArrow = '<';
        // Counts the newlines from pos up to the first '<', that is, the lines left in the current
        // scene.
        for (int i = pos; i < nTotalChar; i++) {
            k = strText.charAt(i);
            if (k == CHAR_NewLine) l++;
            if (k == CHAR_LeftArrow) break;
        }
        return l;
    }

    public void removeLine(int l) {
        int i;
        for (i = 0; ; ) {
            i = strText.indexOf("\n", i);
            if (i < 0) return;
            i++;
            l--;
            if (l > 0) continue;
            // delete(0, i-1) keeps the newline that ended the l-th line: for "a\nb\nc\n" and l=2
            // the result is "\nc\n". Both 0 and 1 cut at the first newline, and nFilePos is not
            // adjusted.
            strText.delete(0, i-1);
            nTotalChar=strText.length();
            return;
        }
    }
    public boolean readNextScene(){
        return readScene(-1);
    }
    public boolean readScene(int n) {
        nParamCount = 0;
        if (n < -1) {
            nFilePos=0;
            return true;
        }
        if ((nFilePos = findScene(n)) == -1) {
            nFilePos=0;
            return false;
        }

        // arg is cleared only after findScene, because a non-quick search stores candidate
        // positions in it.
        for (int i = 0; i < arg.length; i++)
            arg[i] = 0;

        // For header "<5+10+-3" read as scene 5: moveTo steps past each '+', getLong stops on the
        // next '+' or the newline, and the newline ends the loop, giving arg[0]=10, arg[1]=-3,
        // nParamCount=2.
        while (moveTo('+'))
            arg[nParamCount++] = getLong(nFilePos);

        locate(1);         //find next line if exists. ex:"\n"->"\nabc..."
        return true;
    }

    public boolean insertLineFeed(int idx){
        strText.insert(idx,'\n');
        nTotalChar++;
        return true;
    }
    public boolean insertDash(int idx){
        strText.insert(idx,'\u002D');
        nTotalChar++;
        return true;
    }

    private float getTextWidth(String str,Paint p){
        return p.measureText(str)*rxAdjust;
    }

    /**
     * Adds each character of the scene to s and compares l plus the width of s with max. On
     * overflow it either inserts a '\n' (bInsertTxt) and steps back so the loop meets it as a
     * newline, or counts a virtual break and rereads the overflowing character on a new line.
     * Returns the number of line breaks counted.
     */
    public int doAutoLineFeed(Paint p, int max, int delta, int xSlide, boolean bInsertTxt, boolean bScaleText, boolean bInsertHIndent) {

        int i, idx = 0, bkpt = 0, n = 0, l = 0, bTag = 0;
        char k;
        String s = "";
        max -= 10; //offset
        for (i = nFilePos; i < nTotalChar; i++) {
            k = strText.charAt(i);
            if (k == '<') {
                break;
            }
            if (k == '\n') {
                idx++;
                // n is a line budget set by an &v or &V tag and reduced by delta per line; once it
                // reaches 0, the offset l from &h or &V no longer applies.
                n -= delta;
                s = "";
                if (n <= 0)
                {
                    l = 0;
                }
                bkpt = 0;
                continue;
            }
            if (bScaleText) {
                // '&' toggles tag mode, and characters inside a tag are not measured. After an
                // opening '&', the characters ',', '.' and '&' add '<', '>' and '&' to the
                // measured text.
                if (k == '&') {
                    bTag ^= 1;
                    if (bTag != 0) //有tag
                    {
                        switch (strText.charAt(i + 1)) {
                            case ',':
                                s+="<";
                                break;
                            case '.':
                                s+=">";
                                break;
                            case '&':
                                s+="&";
                                break;
                            case 'h':         //keyword for horizontal alignment
                                l = getParam(i + 2);
                                s="";
                                break;
                            case 'v':         //keyword for vertical alignment
                                n = getParam(i + 2);
                                break;
                            case 'V':         //keyword for alignment - vertical align + lower 3 EMs
                                l += 4;
                                n = getParam(i + 2);
                                break;
                            case 'n':         //keyword for line feed
                                // "&n&" is removed. With a line budget left, the budget is spent
                                // as breaks, inserted only with bInsertTxt; otherwise a single
                                // '\n' replaces the tag. i-- makes the next pass read the
                                // character now at i.
                                strText.delete(i, i + 3);
                                nTotalChar -= 3;
                                if (n > 0) {
                                    while (n > 0) {
                                        if (bInsertTxt) {
                                            insertLineFeed(i);
                                            i++;
                                        }
                                        n -= delta;
                                        idx++;
                                    }
                                    s = "";
                                    n = 0;
                                    l = 0;
                                    bkpt = 0;
                                } else {
                                    insertLineFeed(i);
                                }
                                i--;
                                bTag=0;
                                continue;   //this statement directly goes to next for-loop
                            case 'S':
                                break;
                            default:
                                break;
                        }
                    }
                    // After a closing '&', a pending break point moves past the tag, so the tag
                    // stays with the text that follows it.
                    if (bTag == 0){
                        if(bkpt!=0 && bkpt<i) bkpt=i+1;      //純tag行不要變單語Chunk
                    }
                    continue;
                }

                if (bTag != 0){
                    continue;
                }

            }

            // An opening bracket or quote becomes the break point, so it moves to the next line
            // together with what it encloses.
            switch (k)      // add to string s for measure text width
            {
                case '(':
                case '[':
                case '{':
                case '“':   //大角括號
                    bkpt = i;
                    break;
            }
            s += k;

            if (l + getTextWidth(s, p) > max)
            {
                // With smart indent, a break point more than 6 characters back and no hanging
                // indent hyphenates instead. Two dashes go in before the previous character unless
                // the next one opens a bracket; otherwise the wrap rewinds to the break point.
                if (bkpt > 0 && ArmActivity.bSmarLineIndent) {
                    //前後同一句段落或配對hypen壞分句
                    if(i-bkpt>6 && !bInsertHIndent){
                        if(bInsertTxt && i+2<nTotalChar){
                            if("“([{".indexOf(strText.charAt(i+1))<0){
                                int dashPos = i - 1;
                                insertDash(dashPos);
                                insertDash(dashPos);
                            }
                        }
                    }
                    else {
                        i = bkpt;
                    }
                }
                if (bInsertTxt)
                {
                    insertLineFeed(i);
                    i--;
                }
                else
                {
                    //copied from '\n' block:
                    idx++;
                    n -= delta;
                    if (n <= 0) l = 0;
                    i--;
                    s = "";
                }
                bkpt = 0;
                continue;
            }
            // After a space, punctuation or a closing bracket, the next character is the break
            // point.
            if (" ;.,)]}”\n".indexOf(k) >= 0) bkpt = i+1;

        }
        return idx;
    }

    public String readWholeSceneText() {

        String str = null;
        int end = strText.indexOf("<", nFilePos);

        if (end < 0) end = strText.length();

        // Returns the text from the cursor up to the next '<' or the end, or null if that span is
        // empty; the cursor moves to that '<'.
        if (nFilePos < end) str = strText.substring(nFilePos, end);
        nFilePos = end;
        return str;
    }

    public void replace(String s, int start, int end) {
        strText.replace(start, end, s);
        getTextInfo();
    }

    public String readNextLine() {
        int i = nFilePos;

        if (i >= nTotalChar) return null;
        if (strText.charAt(i) == '<') return null;

        int end = strText.indexOf("<", nFilePos);

        int enter = strText.indexOf("\n", nFilePos);
        if (enter >= 0) {
            // A '<' before the next newline means the scene ends on this line, so null is returned
            // and the cursor stays put.
            if (end >= 0 && end < enter) return null;
            nFilePos = enter + 1;     //變成下一行開始
            return strText.substring(i, enter);
        }
        // A last line without a newline is returned whole, and the cursor moves to the end.
        nFilePos = nTotalChar;
        return strText.substring(i);
    }

    @Override
    public String toString() {
        return strText.toString();
    }
}
