package velnerel.game.wjc;

import velnerel.lib.MS_RMS;

public class Ai_hash {
    short nPly;
    byte nSeekedDepth;
    byte nDepth;
    int hash;
    int value;

    Ai_hash() {
    }

    /**
     * The first int packs nPly in the low 16 bits, nSeekedDepth in bits 16-23 and nDepth in the
     * top byte; save() writes the same layout.
     */
    Ai_hash(MS_RMS rms) {
        int i = rms.readInt();
        nPly = (short) (i & 0x0000ffff);
        nSeekedDepth = (byte) ((i >> 16) & 0x000000ff);
        nDepth = (byte) ((i >> 24) & 0x000000ff);
        hash = rms.readInt();
        value = rms.readInt();
    }

    public void save(MS_RMS rms) {
        rms.writeInt((((int) nDepth) << 24) | (((int) nSeekedDepth) << 16) | ((int) nPly));
        rms.writeInt(hash);
        rms.writeInt(value);
    }

};
